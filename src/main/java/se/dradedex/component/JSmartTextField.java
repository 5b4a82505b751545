package se.dradedex.component;

import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * A text field with a Cut, Copy, Paste, Delete and Select All menu on right-click.
 */
public class JSmartTextField extends JTextField {

    /**
     * Creates an empty text field.
     */
    public JSmartTextField() {
        new JSmartTextComponentSupport(this);
    }

    /**
     * Creates an empty text field with the given number of columns.
     * @param columns the number of columns
     */
    public JSmartTextField(int columns) {
        super(columns);
        new JSmartTextComponentSupport(this);
    }

    /**
     * Gets the right-click menu, so that callers can add their own items to it.
     * @return the menu shown on right-click
     */
    public JPopupMenu getPopupMenu() {
        return getComponentPopupMenu();
    }
}
