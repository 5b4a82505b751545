// Stand-in for JDIC's org.jdesktop.jdic.tray.TrayIcon (not on Maven Central); wraps a
// java.awt.TrayIcon and shows a Swing popup menu for it.
package org.jdesktop.jdic.tray;

import java.awt.AWTEventMulticaster;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * An icon in the system tray with a tooltip caption, a popup menu and balloon messages. Every
 * click with the first mouse button is passed on as an ActionEvent stamped with the click's time.
 */
public class TrayIcon {
    private static final java.awt.TrayIcon.MessageType[] MESSAGE_TYPES = {
            java.awt.TrayIcon.MessageType.INFO, java.awt.TrayIcon.MessageType.ERROR,
            java.awt.TrayIcon.MessageType.WARNING, java.awt.TrayIcon.MessageType.NONE };

    final java.awt.TrayIcon awtIcon;
    private ActionListener actionListener;
    private JPopupMenu popupMenu;
    // An undecorated window at the mouse that owns the popup menu while it is shown.
    private final JDialog invoker = new JDialog();

    /**
     * Creates a tray icon showing the icon, with the caption as its tooltip.
     */
    public TrayIcon(Icon icon, String caption) {
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics g = image.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        awtIcon = new java.awt.TrayIcon(image, caption);
        awtIcon.setImageAutoSize(true);
        invoker.setUndecorated(true);
        invoker.setSize(1, 1);
        awtIcon.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                showPopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }

            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 && actionListener != null) {
                    actionListener.actionPerformed(new ActionEvent(TrayIcon.this,
                            ActionEvent.ACTION_PERFORMED, null, e.getWhen(), 0));
                }
            }
        });
    }

    /**
     * Sets the menu shown when the icon is clicked with the popup button.
     */
    public void setPopupMenu(JPopupMenu menu) {
        popupMenu = menu;
        menu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                invoker.setVisible(false);
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
                invoker.setVisible(false);
            }
        });
    }

    /**
     * Adds a listener that gets an ActionEvent for each click on the icon.
     */
    public void addActionListener(ActionListener l) {
        actionListener = AWTEventMulticaster.add(actionListener, l);
    }

    /**
     * Shows a balloon message at the icon.
     *
     * @param type 0 information, 1 error, 2 warning, 3 plain
     */
    public void displayMessage(String caption, String text, int type) {
        awtIcon.displayMessage(caption, text, MESSAGE_TYPES[type]);
    }

    private void showPopup(MouseEvent e) {
        if (popupMenu != null && e.isPopupTrigger()) {
            // A tray icon's mouse events are in screen coordinates.
            invoker.setLocation(e.getX(), e.getY());
            invoker.setVisible(true);
            popupMenu.show(invoker, 0, 0);
        }
    }
}
