package se.dradedex.milenix;

import java.awt.Component;

/**
 * The panel that edits one album object at a time. Plugins add their own tabs to it and are told
 * which object is being edited.
 */
public interface EditPanel {

    /**
     * Adds a tab beside the edit panel's own property tabs.
     */
    void addCustomTab(String title, Component c);

    /**
     * Removes a tab added with {@link #addCustomTab addCustomTab}.
     */
    void removeCustomTab(Component c);

    /**
     * Adds a listener that is told each time another object is edited.
     */
    void addEditListener(EditListener l);

    /**
     * Removes a listener added with {@link #addEditListener addEditListener}.
     */
    void removeEditListener(EditListener l);
}
