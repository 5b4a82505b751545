/*
 * Dialog for share security settings: a checkbox switches protection on, which enables the
 * user-name and password fields. OK only hides the dialog, so whoever opened it reads the checkbox
 * and fields afterwards. The fields are created in the constructor before `jbInit`, because
 * `jbInit` and the checkbox action use them.
 */
package se.dradedex.milenix;

import java.awt.Container;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.JComponentHolder;

public class JShareSecuritySettingsDialog extends JDialog implements JComponentHolder {
    JButton okButton;
    JCheckBox passwordProtect;
    Action passwordProtectAction;
    JTextField password;
    JLabel passwordLabel;
    JTextField userName;
    JLabel userNameLabel = new JLabel(Msg.getString("ui.userName"));

    public JShareSecuritySettingsDialog(Frame owner, boolean modal) throws HeadlessException {
        super(owner, modal);
        passwordLabel=new JLabel(Msg.getString("ui.password"));
        userName=new JSmartTextField(12);
        password=new JSmartTextField();
        okButton=new JButton(Msg.getString("ok"));
        try {
            // An exception while building the dialog is printed and swallowed, so the constructor
            // still returns a dialog.
            jbInit();
            // This runs after `jbInit` has packed the dialog, so its size is known when it is
            // centred on the owner.
            setLocationRelativeTo(owner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        this.setTitle(Msg.getString("share.securitySettingsTitle"));
        // Enables both fields only while the checkbox is ticked, and disables them when it is
        // cleared.
        passwordProtectAction=new AbstractAction(Msg.getString("share.passwordProtect")) {
            public void actionPerformed(ActionEvent e) {
                userName.setEnabled(passwordProtect.isSelected());
                password.setEnabled(passwordProtect.isSelected());
            }
        };
        passwordProtect=new JCheckBox(passwordProtectAction);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });

        // Enter presses OK.
        getRootPane().setDefaultButton(okButton);

        Container c=getContentPane();
        // The strings passed to `add` are layout constraints read by RiverLayout.
        c.setLayout(new RiverLayout());
        c.add("br",passwordProtect);
        c.add("p",userNameLabel);
        c.add("tab hfill",userName);
        c.add("br",passwordLabel);
        c.add("tab hfill",password);
        c.add("p center",okButton);
        pack();
        // The listener ignores its event, so null is fine here. The call brings the fields in line
        // with the checkbox, which starts unticked, so the fields start disabled.
        passwordProtectAction.actionPerformed(null);
    }
}
