/*
 * Lets the user either add a blank account profile or activate a server account from a typed user
 * name and password. The isExisting flag ties the two radio buttons, the credentials panel and the
 * OK action together. Selecting one mode adds or removes the panel, and okAction branches on the
 * same flag. Activation posts the form to the chosen activation URL in a SlowOperation and reads
 * result, message, htmlMessage, account and requireConfirmation elements from the reply. An
 * account element becomes a new AccountProfile, which is added to the wizard and then connected.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.httpClient.HttpConnection;
import se.dradedex.util.httpClient.HttpResponse;

/**
 * Dialog the publish wizard opens to add an account. It can add a blank profile to be edited
 * later, or activate a My MileNix account on the server using the typed user name and password. The
 * owner must be a JPublishWizard, because the actions cast getOwner() to it.
 */
@SuppressWarnings("serial")
public class JAddAccountDialog extends JSmartDialog {
    /**
     * True while the blank-profile mode is chosen. Both radio listeners return early when the flag
     * already matches their mode, so the credentials panel is added or removed at most once per
     * switch.
     */
    private boolean isExisting = true;
    /**
     * Set in the constructor before init, because init reads it to add the title suffix, and
     * postPage and activateAccount read it to log the reply and pick the URL.
     */
    private boolean altActivationUrl;
    private MileNixFrameIcons icons = MileNixFrameIcons.getInstance();

    private JLabel tipLabel = new JLabel(Msg.getString("ui.signupTipLabel"));;

    private JRadioButton addExisting = new JRadioButton(Msg.getString("publish.useExisting"));
    private JRadioButton addMyMileNix = new JRadioButton(Msg.getString("publish.useMyMileNix"));

    // New add group and add it
    private ButtonGroup addType = new ButtonGroup() {{
        add(addExisting);
        add(addMyMileNix);

        // Matches the initial isExisting = true, so the addMyMileNix click at the end of init
        // passes its guard and adds the panel.
        addExisting.setSelected(true);
    }};

    // MyMileNixAccount things
    ControlPanel myjalbumPanel = new ControlPanel(Msg.getString("publish.myMileNixAccount"));
    JLabel userNameLabel = new JLabel(Msg.getString("ui.userName"));
    JTextField userName = new JSmartTextField(16);
    JLabel passwordLabel = new JLabel(Msg.getString("ui.password"));
    JPasswordField password = new JPasswordField(16);
    JTextPane moreInfoPane = new JTextPane();

    // Actions
    Action okAction = new AbstractAction(Msg.getString("ok")) {
        // In blank-profile mode the new profile is added and the dialog hides at once. In
        // activation mode the dialog stays open until postPage hides it on success, so a failure
        // leaves the typed credentials in place.
        public void actionPerformed(ActionEvent e) {
            if (isExisting) {
                // Simply add the account (will be edited)
                ((JPublishWizard) getOwner()).accountsStep.addAccount(new AccountProfile(
                        Msg.getString("publish.NewAccount")));
                JAddAccountDialog.this.setVisible(false);
            } else {
                // Activate the account using the given data
                activateAccount();
            }
        }
    };
    Action cancelAction = new AbstractAction(Msg.getString("cancel")) {
        public void actionPerformed(ActionEvent e) {
            JAddAccountDialog.this.setVisible(false);
        }
    };

    public JAddAccountDialog(JPublishWizard parent, boolean modal, boolean altActivationUrl)
            throws ElementException, IOException {

        super(parent, modal);

        // Must be assigned before init runs, since init appends " - Test" to the title when this
        // flag is set.
        this.altActivationUrl = altActivationUrl;
        if (altActivationUrl) {
            System.out.println("Using alt signup URL at "
                    + MileNixSite.getInstance().getMyMileNixAltActivationUrl());
        }

        init(parent);
    }

    @SuppressWarnings("unchecked")
    private void postPage(final URL url, final Map data) throws Throwable {

        // Runs the HTTP post through SlowOperation so it goes through launch with a progress
        // label. The response is stored with setResult and read back after launch returns.
        SlowOperation activateOp = new SlowOperation() {
            HttpConnection conn = null;

            public void operation() throws Throwable {
                conn = new HttpConnection(url);

                HttpResponse resp = conn.Post(data);
                setResult(resp);
            }

            public void abort() {
                conn.abortConnection();
            }
        };
        // The dialog is the parent, and the label and icons come from the wizard's accounts step.
        // The reply is only examined when launch returns true.
        boolean done = activateOp.launch(JAddAccountDialog.this, new JLabel(
                Msg.getString("publish.communicating") + " " + "...",
                ((JPublishWizard) getOwner()).accountsStep.serverIcon,
                JLabel.LEADING), ((JPublishWizard) getOwner()).accountsStep.serverConnectionIcon,
                Msg.getString("publish.myMileNixHosting"));

        if (done) {
            HttpResponse resp = (HttpResponse) activateOp.getResult();

            // Any status other than 200 becomes an IOException carrying the code and reason line.
            // activateAccount catches it and shows it in an error box.
            if (resp.getStatusCode() != 200) {
                // Handle an error recieved from the server...
                throw new IOException(Msg.getString("wiz.httpError") + " "
                        + resp.getStatusCode() + ": " + resp.getReasonLine());
            }

            String doc = resp.getContentAsString();
            if (altActivationUrl) {
                System.out.println("Result from server:" + "\n" + doc);
            }

            // A reply with no result element is treated as a server-side script failure, and the
            // raw reply is put into the error text.
            String result = contentOfElement("result", doc);
            if (result == null) {
                throw new Exception("Script error. Please contact support@service.example:"
                        + "\n" + doc);
            }

            String message = contentOfElement("message", doc);
            String htmlMessage = contentOfElement("htmlMessage", doc);
            Element account = Elements.getElementByName("account", doc, false);
            String confirmationText = contentOfElement("requireConfirmation",
                    doc);

            // For "ok", a plain message and an HTML message can both appear, in that order. If the
            // HTML dialog was confirmed and the reply asked for confirmation, the same map is
            // re-posted with confirmed=true. That nested call handles its own reply completely
            // before this reply's account element is looked at.
            if (result.equals("ok")) {
                if (message != null) {
                    JOptionPane.showMessageDialog(JAddAccountDialog.this,
                            message, Msg.getString("wiz.signupOkTitle"),
                            JOptionPane.INFORMATION_MESSAGE);
                }

                if (htmlMessage != null) {
                    JHyperTextDialog dialog = new JHyperTextDialog(
                            JAddAccountDialog.this, Msg
                                    .getString("publish.myMileNixHosting"),
                            htmlMessage, JOptionPane.INFORMATION_MESSAGE,
                            confirmationText);
                    dialog.setVisible(true);
                    if (dialog.isOkPressed() && confirmationText != null) {
                        data.put("confirmed", "true");
                        postPage(url, data);
                    }
                }

                if (account != null) {
                    // Set the account up an connect them!
                    Map attributes = account.getAttributes();
                    AccountProfile newProfile = new AccountProfile(
                            (String) attributes.get("ftpServer"));
                    BeanBinder.setProperties(newProfile, attributes);

                    // The order is add, hide, then connect. The connect action runs with a null
                    // event on the profile the accounts step now holds.
                    JPublishWizard publishWizard = (JPublishWizard) getOwner();
                    publishWizard.accountsStep.addAccount(newProfile);
                    setVisible(false);
                    publishWizard.accountsStep.connectAction
                            .actionPerformed(null);
                }
            } else if (result.equals("fail")) {
                if (message != null) {
                    JOptionPane.showMessageDialog(JAddAccountDialog.this,
                            message, Msg.getString("publish.myMileNixHosting"),
                            JOptionPane.ERROR_MESSAGE);
                } else {
                    JHyperTextDialog dialog = new JHyperTextDialog(
                            JAddAccountDialog.this, Msg
                                    .getString("publish.myMileNixHosting"),
                            htmlMessage, JOptionPane.ERROR_MESSAGE);
                    dialog.setVisible(true);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void activateAccount() {
        try {
            URL url = new URL(
                    altActivationUrl ? MileNixSite.getInstance()
                            .getMyMileNixAltActivationUrl() : MileNixSite
                            .getInstance().getMyMileNixActivationUrl());
            // Keys are userName, password and language. postPage may later add confirmed to this
            // same map.
            Map data = new HashMap();
            data.put("userName", userName.getText());
            data.put("password", new String(password.getPassword()));
            String language = Config.getConfig().getLanguage();
            // The configured language "default" means the JVM's user.language property, for
            // example "sv", is sent instead.
            if (language.equals("default")) {
                language = System.getProperty("user.language");
            }
            data.put("language", language);

            postPage(url, data);
        } catch (Throwable t) {
            // Catches Throwable, so HTTP status errors, missing-result errors and URL or parsing
            // errors all end up as one error box with the exception's message.
            JOptionPane.showMessageDialog(JAddAccountDialog.this, t.getMessage(),
                    Msg.getString("publish.myMileNixHosting"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private static String contentOfElement(String name, String doc)
            throws ElementException {
        // Returns the element's content, or null when the reply has no element of that name.
        // Callers use null to mean the element is absent.
        Element el = Elements.getElementByName(name, doc, false);
        return el != null ? el.getContent() : null;
    }

    private void manageDisabling() {
        // Each field needs at least two characters. For example, "ab" and "xy" enable OK, while
        // "a" with any password keeps it off.
        okAction.setEnabled(userName.getText().length() > 1
                && password.getPassword().length > 1);
    }

    /**
     * Builds the layout and wires the listeners. It finishes by clicking addMyMileNix, so the
     * dialog opens in activation mode with OK off until both fields qualify.
     */
    private void init(JDialog parent) throws IOException, ElementException {
        this.setTitle(Msg.getString("publish.addAccount"));
        if (altActivationUrl) {
            this.setTitle(getTitle() + " - Test");
        }

        // Looks the tip icon up from the shared icon singleton held in the icons field.
        tipLabel.setIcon(icons.tipIcon);

        // Show or hide the myjalbum panel depending on the chosen radio button
        addExisting.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Going back to blank-profile mode needs no credentials, so OK is re-enabled
                // unconditionally after the panel is removed.
                if (isExisting) {
                    return;
                }
                isExisting = true;
                JComponent c = (JComponent) getContentPane();
                c.remove(myjalbumPanel);

                pack();
                okAction.setEnabled(true);
            }
        });

        addMyMileNix.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (!isExisting) {
                    return;
                }
                isExisting = false;
                JComponent c = (JComponent) getContentPane();
                // The RiverLayout constraint "br hfill" puts the panel on a new row stretched
                // across the width. pack resizes the dialog to fit.
                c.add("br hfill", myjalbumPanel);

                pack();
                userName.requestFocus();
                // Called after the mode switch so OK reflects whatever text is already in the
                // fields, not the earlier mode's enabled state.
                manageDisabling();
            }
        });

        // Add key listeners to text fields and manage the button enabling
        userName.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                // Re-checks on every key release, so OK follows each character typed or deleted.
                manageDisabling();
            }
        });

        password.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                manageDisabling();
            }
        });

        // Make the html pane look nice
        moreInfoPane.setContentType("text/html");
        moreInfoPane.setOpaque(false);
        moreInfoPane.setEditable(false);

        // Fills the info URL into the publish.moreInfo text before it is wrapped as HTML for the
        // pane.
        String info = MessageFormat.format(
                Msg.getString("publish.moreInfo"), MileNixSite.getInstance()
                        .getMyMileNixInfoUrl());
        moreInfoPane.setText("<html><body>"
                + "<font face=\"sansserif\" size=3>" + info + "</font>"
                + "</body></html>");

        moreInfoPane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Only clicks open the browser. Hover events (ENTERED and EXITED) are ignored.
                if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                    try {
                        BrowserLauncher.openURL(e.getURL().toExternalForm());
                    } catch (IOException ex) {
                        JOptionPane.showMessageDialog(JAddAccountDialog.this, ex
                                .getMessage(), Msg.getString("wiz.openFailed"),
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });

        // Add to panel
        JComponent c = (JComponent) getContentPane();
        c.setLayout(new RiverLayout());

        // "br" starts a new line, "p" a new paragraph and "tab" aligns to the next tab stop in
        // RiverLayout.
        c.add("br", tipLabel);
        c.add("p", addExisting);
        c.add("br", addMyMileNix);

        myjalbumPanel.add("br", userNameLabel);
        myjalbumPanel.add("tab", userName);
        myjalbumPanel.add("br", passwordLabel);
        myjalbumPanel.add("tab", password);
        myjalbumPanel.add("p", moreInfoPane);

        // Register the actions
        registerActions(okAction, cancelAction);

        // Packs the layout without the credentials panel first. The click below then adds the
        // panel and packs again.
        pack();

        // Trigger the myjalbum radio button
        addMyMileNix.doClick();
    }
}
