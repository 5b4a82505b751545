package se.dradedex.component;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/**
 * Runs onChange whenever a watched button changes state, whether by the user or by code, and
 * once when the button is added.
 */
public abstract class StateMonitor {

    /**
     * Called after a watched button changed state.
     */
    public abstract void onChange();

    /**
     * Watches the given button and calls onChange once now.
     * @param b the button
     * @return this monitor
     */
    public StateMonitor add(AbstractButton b) {
        b.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                onChange();
            }
        });
        onChange();
        return this;
    }

    /**
     * Enables or disables the given components.
     * @param enabled true to enable
     * @param comps the components
     */
    protected void enable(boolean enabled, JComponent... comps) {
        for (int i = 0; i < comps.length; i++) comps[i].setEnabled(enabled);
    }
}
