package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes the language combo's action events to the preferences window.
 */
class JPrefsPanel_language_actionAdapter implements ActionListener {
    private JPreferencesWindow adaptee;

    JPrefsPanel_language_actionAdapter(JPreferencesWindow adaptee) {
        this.adaptee = adaptee;
    }

    /**
     * Hands the event to JPreferencesWindow.language_actionPerformed.
     */
    public void actionPerformed(ActionEvent e) {
        adaptee.language_actionPerformed(e);
    }
}
