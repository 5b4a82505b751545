package se.dradedex.component;

import javax.swing.JComboBox;

/**
 * The combo box of the main settings panel. It keeps the standard children of its look and
 * feel, so its arrow button stays component 0 for callers that listen to it.
 */
public class JSmartComboBox extends JComboBox {

    /**
     * Creates an empty combo box.
     */
    public JSmartComboBox() {
    }
}
