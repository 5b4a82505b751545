package se.dradedex.component;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A large tool button showing its icon and text left aligned, for buttons stretched across a
 * panel.
 */
public class JSmartButton extends JButton {

    /**
     * Creates a button whose properties come from the given action.
     * @param a the action
     */
    public JSmartButton(Action a) {
        super(a);
        setHorizontalAlignment(LEFT);
    }
}
