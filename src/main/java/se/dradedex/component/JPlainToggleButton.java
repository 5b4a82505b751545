package se.dradedex.component;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

/**
 * A flat toggle button: no border, no background and no focus mark, only its icons.
 */
public class JPlainToggleButton extends JToggleButton {

    /**
     * Creates a flat toggle button showing the given icon.
     * @param icon the icon
     */
    public JPlainToggleButton(Icon icon) {
        super(icon);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setMargin(new Insets(0, 0, 0, 0));
    }

    /**
     * Sets the border that spaces the icon. The button paints no border of its own, so only the
     * insets of the given border count.
     * @param border the border
     */
    public void setRealBorder(Border border) {
        setBorder(border);
    }
}
