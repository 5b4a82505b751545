package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.dradedex.util.DataSizeFormatter;

/**
 * Shows the status of the signed-in user's account at the program's web site: user name and
 * used space of the quota. Hidden until a status is known.
 */
public class JAccountStatusPanel extends JPanel {
    private AccountManager.AccountStatus status;
    private JLabel label = new JLabel();

    /**
     * Reads the status of the signed-in user's account again, in the background.
     */
    public Action updateAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            new Thread("Account status updater") {
                public void run() {
                    try {
                        SignInManager sim = SignInManager.getInstance();
                        setStatus(AccountManager.getMilenixAccountStatus(sim.getUserName(), sim.getPassword()));
                    } catch (Exception ex) {
                        ex.printStackTrace(System.err);
                    }
                }
            }.start();
        }
    };

    /**
     * Creates the hidden panel.
     */
    public JAccountStatusPanel() {
        super(new BorderLayout());
        label.setHorizontalAlignment(JLabel.RIGHT);
        add(label);
        setVisible(false);
    }

    /**
     * Returns the last known status, or null.
     */
    public AccountManager.AccountStatus getStatus() {
        return status;
    }

    /**
     * Shows the given status.
     */
    public void setStatus(AccountManager.AccountStatus status) {
        this.status = status;
        String text = status.get("username");
        if (status.get("used") != null && status.get("quota") != null)
            text += "  " + DataSizeFormatter.format(Long.parseLong(status.get("used"))) + " / "
                    + DataSizeFormatter.format(Long.parseLong(status.get("quota")));
        label.setText(text);
        setVisible(true);
    }
}
