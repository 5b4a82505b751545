// Stand-in for JDIC's org.jdesktop.jdic.init.JdicManager (not on Maven Central). The stand-in
// tray works on java.awt.SystemTray, which needs no native libraries, so there is nothing to set up.
package org.jdesktop.jdic.init;

/**
 * Sets up the native side of the desktop integration classes.
 */
public class JdicManager {
    private static final JdicManager manager = new JdicManager();

    /**
     * Returns the one manager.
     */
    public static JdicManager getManager() {
        return manager;
    }

    /**
     * Prepares the native libraries; java.awt.SystemTray needs none.
     */
    public void initShareNative() {
    }
}
