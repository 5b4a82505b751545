package se.dradedex.component;

import javax.swing.JToggleButton;

import se.dradedex.util.Platform;

/**
 * The toggle version of JIconButton: a toggle button of the regular size under OS X.
 */
public class JIconToggleButton extends JToggleButton {

    /**
     * Creates a toggle button with no text and no icon.
     */
    public JIconToggleButton() {
        if (Platform.isMac()) putClientProperty("JComponent.sizeVariant", "regular");
    }
}
