package se.dradedex.milenix;

import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Shows short tips to the user, each tip only once.
 */
public class TipOfTheDay {
    private static final Preferences prefs = Preferences.userNodeForPackage(TipOfTheDay.class);

    /**
     * Shows the tip in a window that does not block, unless it has been shown before.
     * @param htmlTip the tip, as HTML or plain text
     */
    public static void showInBackground(final String htmlTip) {
        final String key = "tip." + Integer.toHexString(htmlTip.hashCode());
        if (prefs.getBoolean(key, false))
            return;
        prefs.putBoolean(key, true);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JOptionPane pane = new JOptionPane(htmlTip.startsWith("<html>") ? htmlTip : "<html>" + htmlTip,
                        JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, MileNixFrameIcons.getInstance().tipIcon);
                JDialog dialog = pane.createDialog(MileNix.mainFrame, Msg.getString("tip.title"));
                dialog.setModal(false);
                dialog.setVisible(true);
            }
        });
    }
}
