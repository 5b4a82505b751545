package se.dradedex.component;

import javax.swing.JTextArea;

/**
 * A text area with a Cut, Copy, Paste, Delete and Select All menu on right-click.
 */
public class JSmartTextArea extends JTextArea {

    /**
     * Creates an empty text area.
     */
    public JSmartTextArea() {
        new JSmartTextComponentSupport(this);
    }

    /**
     * Creates an empty text area of the given size.
     * @param rows the number of rows
     * @param columns the number of columns
     */
    public JSmartTextArea(int rows, int columns) {
        super(rows, columns);
        new JSmartTextComponentSupport(this);
    }

    /**
     * Creates a text area showing the given text.
     * @param text the text
     */
    public JSmartTextArea(String text) {
        super(text);
        new JSmartTextComponentSupport(this);
    }
}
