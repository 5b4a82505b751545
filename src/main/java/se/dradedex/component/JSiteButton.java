package se.dradedex.component;

import javax.swing.JButton;

/**
 * A flat button in web-page style: its plain background colour fills it, with no gradient and no
 * focus mark.
 */
public class JSiteButton extends JButton {

    /**
     * Creates a site button with no text.
     */
    public JSiteButton() {
        setContentAreaFilled(false);
        setOpaque(true);
        setFocusPainted(false);
    }
}
