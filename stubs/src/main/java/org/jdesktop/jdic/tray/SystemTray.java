// Stand-in for JDIC's org.jdesktop.jdic.tray.SystemTray (not on Maven Central); hands on to
// java.awt.SystemTray.
package org.jdesktop.jdic.tray;

import java.awt.AWTException;

/**
 * The desktop's notification area, where tray icons are shown.
 */
public class SystemTray {
    private static final SystemTray defaultTray = new SystemTray();

    /**
     * Returns the desktop's tray.
     *
     * @throws UnsupportedOperationException when the desktop has no tray
     */
    public static SystemTray getDefaultSystemTray() {
        if (!java.awt.SystemTray.isSupported()) {
            throw new UnsupportedOperationException("The desktop has no system tray");
        }
        return defaultTray;
    }

    /**
     * Shows the icon in the tray.
     *
     * @throws UnsupportedOperationException when the tray refuses the icon
     */
    public void addTrayIcon(TrayIcon trayIcon) {
        try {
            java.awt.SystemTray.getSystemTray().add(trayIcon.awtIcon);
        } catch (AWTException e) {
            throw new UnsupportedOperationException(e.getMessage());
        }
    }

    /**
     * Takes the icon out of the tray.
     */
    public void removeTrayIcon(TrayIcon trayIcon) {
        java.awt.SystemTray.getSystemTray().remove(trayIcon.awtIcon);
    }
}
