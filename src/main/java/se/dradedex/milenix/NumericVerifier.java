package se.dradedex.milenix;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Lets the focus leave a text field only when it holds a whole number of 0 or more.
 */
public class NumericVerifier extends InputVerifier {

    /**
     * Tells whether the component's text is a whole number of 0 or more.
     * @param input the text component
     * @return true if the text, trimmed, is such a number
     */
    public boolean verify(JComponent input) {
        if (!(input instanceof JTextComponent)) return false;
        try {
            return Integer.parseInt(((JTextComponent)input).getText().trim()) >= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
