// Stand-in for the commercial Alloy look and feel (com.incors.plaf.alloy), which cannot be had here.
// It is the plain Metal look and feel; no licence code is made or checked.
package com.incors.plaf.alloy;

import java.awt.Window;

import javax.swing.SwingUtilities;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The look and feel the program selects by this class name: Metal under another name.
 */
public class AlloyLookAndFeel extends MetalLookAndFeel {
    /**
     * Takes a setting of the commercial look and feel; Metal has no such settings, so it is ignored.
     */
    public static void setProperty(String key, String value) {
    }

    /**
     * Updates the components of every open window to the look and feel now installed.
     */
    public static void updateAllUIs() {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
            SwingUtilities.updateComponentTreeUI(windows[i]);
        }
    }
}
