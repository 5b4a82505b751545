package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes the look and feel combo's action events to the preferences window.
 */
class JPrefsPanel_lookAndFeel_actionAdapter implements ActionListener {
    private JPreferencesWindow adaptee;

    JPrefsPanel_lookAndFeel_actionAdapter(JPreferencesWindow adaptee) {
        this.adaptee = adaptee;
    }

    /**
     * Hands the event to JPreferencesWindow.lookAndFeel_actionPerformed.
     */
    public void actionPerformed(ActionEvent e) {
        adaptee.lookAndFeel_actionPerformed(e);
    }
}
