package se.dradedex.component;

import javax.swing.JLabel;

/**
 * A label whose long text wraps at a given width; its height follows from the wrapping.
 */
public class WrappableJLabel extends JLabel {

    private String text;

    /**
     * Creates a label showing the given text.
     * @param text the text
     */
    public WrappableJLabel(String text) {
        super(text);
        this.text = text;
    }

    /**
     * Sets the width at which the text wraps.
     * @param width the width in pixels
     */
    public void setPreferredWidth(int width) {
        setText("<html><div style='width:" + width + "px'>" + text + "</div></html>");
    }
}
