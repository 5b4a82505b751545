package se.dradedex.component;

import java.awt.Insets;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A flat button: no border, no background and no focus mark, only its icon.
 */
public class JPlainButton extends JButton {

    /**
     * Creates a flat button showing the given icon, and the rollover icon under the mouse.
     * @param icon the icon
     * @param rolloverIcon the icon shown under the mouse
     */
    public JPlainButton(Icon icon, Icon rolloverIcon) {
        super(icon);
        setRolloverIcon(rolloverIcon);
        flatten();
    }

    /**
     * Creates a flat button whose properties come from the given action.
     * @param a the action
     * @param showText false to leave the action's text off the button
     */
    public JPlainButton(Action a, boolean showText) {
        super(a);
        setHideActionText(!showText);
        flatten();
    }

    private void flatten() {
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setMargin(new Insets(0, 0, 0, 0));
    }
}
