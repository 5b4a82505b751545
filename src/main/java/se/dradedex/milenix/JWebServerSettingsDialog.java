/*
 * Dialog for web server settings: port, host name, auto-start, port mapping and a logging mode
 * with its date format and log file name. Callers show it and then check `isOkPressed`. Each call
 * to `setVisible(true)` clears that flag and refreshes which logging fields are enabled. Only the
 * OK button sets the flag, so Cancel or closing the window leaves it false. Field values are not
 * copied anywhere, so the caller reads them from the components.
 */
package se.dradedex.milenix;

import java.awt.Container;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.JComponentHolder;

public class JWebServerSettingsDialog extends JDialog implements JComponentHolder {
    JButton okButton;
    JButton cancelButton;
    JTextField port;
    JTextField hostName;
    JLabel hostNameLabel;
    /**
     * True only when the dialog was closed with OK since it was last shown.
     */
    private boolean okPressed;
    ControlPanel logging;
    JRadioButton noLogging;
    JRadioButton consoleLogging;
    JRadioButton fileLogging;
    JTextField logDateFormat;
    JTextField logFileName;
    JLabel logDateFormatLabel;
    JLabel logFileNameLabel;

    JLabel portLabel = new JLabel(Msg.getString("share.port"));
    JCheckBox autoStart;
    JCheckBox doPortMapping;
    ButtonGroup logType;
    ActionListener logTypeListener;

    public JWebServerSettingsDialog(Frame owner, boolean modal) throws HeadlessException {
        super(owner, modal);
        port=new JSmartTextField(5);
        hostNameLabel = new JLabel(Msg.getString("share.hostName"));
        hostName=new JSmartTextField(15);
        autoStart=new JCheckBox(Msg.getString("share.autoStart"));
        doPortMapping=new JCheckBox(Msg.getString("share.doPortMapping"));
        logging = new ControlPanel(Msg.getString("share.loggingBorder"));
        logType = new ButtonGroup();
        noLogging = new JRadioButton(Msg.getString("share.noLogging"));
        consoleLogging = new JRadioButton(Msg.getString("share.consoleLogging"));
        fileLogging = new JRadioButton(Msg.getString("share.fileLogging"));
        logDateFormatLabel = new JLabel(Msg.getString("share.logDateFormat"));
        logDateFormat = new JSmartTextField();
        logFileNameLabel = new JLabel(Msg.getString("share.logFileName"));
        logFileName = new JSmartTextField();
        okButton=new JButton(Msg.getString("ok"));
        cancelButton=new JButton(Msg.getString("cancel"));
        try {
            jbInit();
            setLocationRelativeTo(owner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isOkPressed() {
        return okPressed;
    }

    private void jbInit() throws Exception {
        this.setTitle(Msg.getString("share.settingsTitle"));
        Action nameBasedVHostAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                System.out.println(e);
            }
        };
        // Each mode gets a command string, so the chosen mode can be read from the button group's
        // selection as `no`, `console` or `file`.
        noLogging.setActionCommand("no");
        consoleLogging.setActionCommand("console");
        fileLogging.setActionCommand("file");
        // Putting the buttons in one group makes the three modes mutually exclusive.
        logType.add(noLogging);
        logType.add(consoleLogging);
        logType.add(fileLogging);
        logTypeListener = new
        ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The date format is enabled for any mode other than none, and the file name only
                // for file logging. For example, console gives date format on and file name off.
                // If no button is selected, the date format is enabled and the file name disabled.
                logDateFormat.setEnabled(!noLogging.isSelected());
                logDateFormatLabel.setEnabled(!noLogging.isSelected());
                logFileName.setEnabled(fileLogging.isSelected());
                logFileNameLabel.setEnabled(fileLogging.isSelected());
            }
        };
        noLogging.addActionListener(logTypeListener);
        consoleLogging.addActionListener(logTypeListener);
        fileLogging.addActionListener(logTypeListener);
        hostNameLabel.setToolTipText(Msg.getString("share.hostNameToolTip"));
        hostName.setToolTipText(Msg.getString("share.hostNameToolTip"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The flag is set before hiding, so a modal caller sees it as soon as
                // `setVisible(true)` returns.
                okPressed=true;
                setVisible(false);
            }
        });

        getRootPane().setDefaultButton(okButton);

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Cancel only hides the dialog, so `okPressed` stays false.
                setVisible(false);
            }
        });

        Container c=getContentPane();
        c.setLayout(new RiverLayout());
        c.add("br",portLabel);
        c.add("tab",port);
        c.add("br",hostNameLabel);
        c.add("tab",hostName);
        c.add("br",autoStart);
        c.add("br",doPortMapping);
        logging.add(noLogging);
        logging.add("br",consoleLogging);
        logging.add("br",fileLogging);
        logging.add("p",logDateFormatLabel);
        logging.add("tab hfill",logDateFormat);
        logging.add("br",logFileNameLabel);
        logging.add("tab hfill",logFileName);
        c.add("p hfill",logging);
        c.add("p center",okButton);
        c.add(cancelButton);
        this.pack();
    }

    /**
     * Showing the dialog resets the flag and reruns the logging listener. The listener is needed
     * because selecting a radio button from code does not fire action events, so the enabled
     * states could otherwise be stale. Hiding, including from the OK button, goes through here
     * without touching the flag.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            // The listener ignores its event, so null is fine here.
            logTypeListener.actionPerformed(null);
            okPressed=false;
        }
        super.setVisible(visible);
    }

}
