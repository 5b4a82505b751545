package se.dradedex.component.buttonbar;

import java.awt.Component;

import javax.swing.JTabbedPane;

/**
 * A pane of pages chosen from a bar of icon buttons along its left side.
 */
public class JButtonBarPane extends JTabbedPane {

    /**
     * Creates an empty pane.
     */
    public JButtonBarPane() {
        super(LEFT);
    }

    /**
     * Gets the index of the page showing the given component.
     * @param c the component
     * @return the index, or -1 if c is no page of this pane
     */
    public int indexOfTab(Component c) {
        return indexOfComponent(c);
    }
}
