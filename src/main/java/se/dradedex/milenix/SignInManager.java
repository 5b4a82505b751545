/*
 * Runs the user's sign-in flow through one lazily created instance. A custom undecorated modal
 * dialog collects a user name and password. The sign-in action copies the dialog's choices into
 * the preferences window and saves them, then doSignIn marks the user signed in at once and checks
 * the credentials on a daemon thread. That thread fetches the account status, shows it on the
 * frame through the event thread and fires a "signIn" property change. It then reconciles the
 * stored account profiles and runs any pending onConfirmedSignIn callback, while an authentication
 * failure puts the toolbar back to sign-in and reopens the dialog. getInstance(MileNixFrame) must
 * run before the no-argument getInstance.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Platform;
import se.dradedex.util.httpClient.HttpConnection;
import se.dradedex.util.httpClient.HttpResponse;
import se.dradedex.util.httpClient.ModuleException;

/**
 * A class that manages the sign in process.
 * A single instance of this class exists during the lifetime of a MileNix instance.
 */
public class SignInManager {
    /**
     * Null until the first getInstance(MileNixFrame) call, which creates it.
     */
    private static SignInManager theInstance;
    /**
     * Frame whose preferencesWindow, actions, toolbars, status panel and settings window are read
     * and changed throughout.
     */
    private MileNixFrame parent;
    /**
     * Created by getDialog on the first showDialog; both actions and the failure path read it, and
     * the actions fire only from buttons inside it.
     */
    private JSignInDialog theDialog;
    /**
     * These fields belong to the outer class but are placed in the dialog's layout; getUserName
     * and getPassword read them, so a background sign-in works without the dialog ever being
     * built.
     */
    private JTextField userName = new JSmartTextField(10);
    private JPasswordField password = new JPasswordField(10);
    /**
     * Set to true as soon as sign-in starts, before the server answers; cleared by sign-out, by a
     * confirmed close of the dialog, or by an authentication failure.
     */
    private boolean signedIn;
    /**
     * Has the sign in been confirmed by the background authenticator.
     */
    private boolean confirmedSignedIn;
    /**
     * Created by the first listener registration; until then firePropertyChange does nothing.
     */
    private PropertyChangeSupport changeSupport;
    /**
     * One-shot callback: the background thread reads it, clears it and posts it to the event
     * thread once checking is done; a confirmed close of the dialog clears it so it never runs.
     */
    private Runnable onConfirmedSignIn;
    private Action signInAction = new AbstractAction(Msg.get("ui.signIn"), Icons.getIcon("big.signIn")) {
        public void actionPerformed(ActionEvent e) {
            // Goes through the overridden setVisible, so outside Mac OS X it still waits for the
            // frame to be visible and takes a screen capture even while hiding.
            theDialog.setVisible(false);

            JPreferencesWindow prefs = parent.preferencesWindow;
            // Signing in clears "do not show again" in both the dialog and the preferences, so the
            // prompt can appear again later.
            theDialog.doNotShowAgain.setSelected(false);
            prefs.doNotShowSigninAgain.setSelected(false);
            // Remember me sets both the stored-credentials flag and background sign-in on the next
            // start; when it is unticked only the stored password is blanked and the stored user
            // name is kept.
            boolean rememberMe = theDialog.rememberMe.isSelected();
            prefs.rememberSignIn.setSelected(rememberMe);
            prefs.backgroundSignInOnStart.setSelected(rememberMe);
            if (rememberMe) {
                prefs.userName.setText(getUserName());
                prefs.password.setText(getPassword());
            } else {
                prefs.password.setText("");
            }
            // Saved before doSignIn, so these choices persist even if authentication later fails.
            prefs.savePreferences();

            doSignIn();
        }
    };
    private Action closeAction = new AbstractAction(Msg.get("ui.noThanks")) {
        public void actionPerformed(ActionEvent e) {
            Tracer.getInstance().trace("close signin clicked");

            // Give the user a chance to cancel this attempt
            JTextPane info = new JTextPane();
            info.setEditable(false);
            info.setContentType("text/html");
            // The text embeds the widgets URL as a link; the listener opens activated links in the
            // system browser and shows the IOException message if that fails.
            String text = Msg.get("ui.whySignInInfo", MileNixSite.getInstance().getWidgetsUrl());
            info.setText("<html><body><font face=\"sansserif\" size=4>"+text+"</font></body></html>");

            info.setOpaque(false);
            info.addHyperlinkListener(new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                        try {
                            BrowserLauncher.openURL(e.getURL().toExternalForm());
                        } catch (IOException ex) {
                            JOptionPane.showMessageDialog(theDialog, ex.getMessage(), Msg.get("wiz.openFailed"), JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            });
            // The empty label adds a gap, and the dialog's own doNotShowAgain checkbox is
            // embedded, so the tick is read back from that checkbox below.
            Object[] objs = new Object[]{
                    info, new JLabel(""), theDialog.doNotShowAgain
            };
            int answer = JOptionPane.showConfirmDialog(theDialog, objs, Msg.get("ui.closeSignInWindow"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
            // Any answer other than Yes, including closing the confirm box, leaves the sign-in
            // dialog open and changes nothing.
            if (answer != JOptionPane.YES_OPTION) {
                return;
            }

            // Confirmed close: the user counts as not signed in, and the pending callback is
            // dropped so it never runs.
            signedIn = false;
            theDialog.setVisible(false);
            onConfirmedSignIn = null;
            Tracer.getInstance().trace("close signin confirmed");

            JPreferencesWindow prefs = parent.preferencesWindow;
            prefs.doNotShowSigninAgain.setSelected(theDialog.doNotShowAgain.isSelected());
            boolean rememberMe = theDialog.rememberMe.isSelected();
            prefs.rememberSignIn.setSelected(rememberMe);
            // Declining always turns off background sign-in on start; without remember me the
            // stored credentials are blanked, and with it they are left as they were.
            prefs.backgroundSignInOnStart.setSelected(false);
            if (!rememberMe) {
                prefs.userName.setText("");
                prefs.password.setText("");
            }
            prefs.savePreferences();
        }
    };

    /**
     * Private, so instances come only from getInstance; the credential fields are pre-filled from
     * the preferences window so onStart can sign in without the dialog.
     */
    private SignInManager(MileNixFrame frame) {
        parent = frame;

        JPreferencesWindow prefs = parent.preferencesWindow;
        userName.setText(prefs.userName.getText());
        password.setText(prefs.password.getText());
    }

    /**
     * The frame passed on the first call is kept; frames passed on later calls are ignored.
     */
    public static SignInManager getInstance(MileNixFrame parent) {
        if (theInstance == null) {
            theInstance = new SignInManager(parent);
        }
        return theInstance;
    }
    /**
     * Throws RuntimeException if the frame-taking overload has not run yet.
     */
    public static SignInManager getInstance() {
        if (theInstance == null) {
            throw new RuntimeException("SignInManager not initialized");
        }
        return theInstance;
    }

    /**
     * Keeps the user name but wipes the password from the field and the preferences and turns off
     * background sign-in; it then hides the account status and disables the backlinks option,
     * which only a confirmed account that is not free, or is a donor, enables.
     */
    void doSignOut() {
        Tracer.getInstance().trace("signout");
        JPreferencesWindow prefs = parent.preferencesWindow;
        prefs.backgroundSignInOnStart.setSelected(false);
        prefs.password.setText("");
        password.setText("");
        prefs.savePreferences();
        signedIn = false;
        confirmedSignedIn = false;
        parent.accountStatusPanel.setVisible(false);
        parent.settingsWindow.excludeBacklinks.setEnabled(false);

        // PropertyChangeSupport skips an event only when old and new are equal and non-null, so
        // true to false always reaches listeners.
        firePropertyChange("signIn", true, false);
    }

    /**
     * The toolbar button switches to sign-out, labelled with the typed user name, before the
     * server has confirmed anything; verification happens on the thread below.
     */
    private void doSignIn() {
        Tracer.getInstance().trace("signin");
        signedIn = true;
        parent.actions.signOutAction.putValue(Action.NAME, Msg.get("ui.signOutUser", getUserName()));
        parent.frameToolbars.signInOutButton.setAction(parent.actions.signOutAction);

        // Run the authentication in the background.
        Thread backgroundThread = new Thread("Background authenticator"){
            public void run() {
                try {
                    try {
                        // Blocking network call off the event thread. An IOException here is only
                        // logged and the code still marks the sign-in confirmed and reconciles
                        // accounts, while an AuthenticationException skips all of that.
                        final AccountManager.AccountStatus status = AccountManager.getMilenixAccountStatus(getUserName(), getPassword());
                        final String username = status.get("username");
                        try {
                            // invokeAndWait holds this thread until the frame shows the status, so
                            // the account reconciliation below runs after listeners have had the
                            // signIn event.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    // The server's user name replaces the typed one, so the
                                    // account lookup and the sign-out label below use the server's
                                    // form.
                                    if (username != null) {
                                        setUserName(username);
                                        parent.actions.signOutAction.putValue(Action.NAME, Msg.get("ui.signOutUser", getUserName()));
                                    }
                                    parent.accountStatusPanel.setStatus(status);
                                    parent.accountStatusPanel.setVisible(true);
                                    // Fired on the event thread, so listeners can update Swing
                                    // components directly.
                                    firePropertyChange("signIn", false, true);
                                    parent.settingsWindow.excludeBacklinks.setEnabled(!status.isFree() || status.isDonor());
                                }
                            });
                        } catch (Exception ex1) {
                            ex1.printStackTrace(System.err);
                        }
                    } catch (IOException ex) {
                        // Account status can not be obtained.
                        ex.printStackTrace(System.err);
                    }

                    confirmedSignedIn = true;
                    final AccountManager mgr = AccountManager.getInstance();
                    // Activate the account if we have no accounts at all,
                    // or if this user has no account while other My.MileNix accounts exist.
                    AccountProfile existing = mgr.findMileNixAccountByUserName(getUserName());
                    // Activation runs when the manager has no accounts, or when
                    // findMileNixAccountByUserName finds nothing and getFirstMyjalbumAccount finds
                    // something; for example an empty manager activates. The boolean result of
                    // activateMilenixAccount is ignored.
                    if (!mgr.hasAccounts() || (existing == null && mgr.getFirstMyjalbumAccount() != null)) {
                        activateMilenixAccount(mgr);
                    } else {
                        if (existing != null) {
                            // A stored profile whose FTP password differs from the one just used
                            // is updated to it; a failed save is only logged.
                            if (!existing.getFtpPassword().equals(getPassword())) {
                                existing.setFtpPassword(getPassword());
                                try {
                                    mgr.saveAccounts();
                                } catch(Exception ex) {
                                    ex.printStackTrace(System.err);
                                }
                            }
                            AccountProfile previouslySelected = mgr.findAccountByName(
                                MileNixContext.getInstance().getEngine().getAccountProfileName());
                            // If the engine's selected profile is a different Myjalbum-type
                            // profile, the selection moves to this user's profile and markAsClean
                            // is called on the frame.
                            if (previouslySelected != null && !previouslySelected.equals(existing) && previouslySelected.isMyjalbum()) {
                                // Switch to this user's account if another My.MileNix account was selected.
                                parent.getEngine().setAccountProfileName(existing.getName());
                                parent.markAsClean();
                            }
                        }
                    }

                    // Read and cleared before posting, so a callback set by setOnConfirmedSignIn
                    // runs no more than once.
                    Runnable confirmed = onConfirmedSignIn;
                    onConfirmedSignIn = null;
                    if (confirmed != null) {
                        SwingUtilities.invokeLater(confirmed);
                    }
                } catch (AuthenticationException ex) {
                    // Failure path: the user no longer counts as signed in and the toolbar button
                    // goes back to the sign-in action.
                    signedIn = false;
                    parent.frameToolbars.signInOutButton.setAction(parent.actions.signInAction);
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                // The exception message is looked up as a message key under "ui.",
                                // and then the dialog is shown again for another attempt.
                                JOptionPane.showMessageDialog(theDialog, Msg.get("ui." + ex.getMessage()), Msg.get("ui.signIn"),
                                        JOptionPane.INFORMATION_MESSAGE);
                                showDialog();
                            }
                        });
                    } catch (Exception ex1) {
                        ex1.printStackTrace(System.err);
                    }
                }
            }
        };
        backgroundThread.setDaemon(true); // So that this thread does not keep the application alive.
        backgroundThread.start();
    }

    // If an account can be created, activate it and return true
    private boolean activateMilenixAccount(AccountManager manager) {
        // Posts the user name, password, interface language and confirmed=true to the activation
        // URL. A non-200 status becomes an IOException, which the catch below swallows without
        // logging, so the method returns false.
        try {
            Map data = new HashMap();
            data.put("userName", getUserName());
            data.put("password", getPassword());
            data.put("language", Config.getConfig().getInterpretedLanguage());
            data.put("confirmed", "true");
            HttpConnection conn = new HttpConnection(MileNixSite.getTrueInstance().getMyMileNixActivationUrl());
            HttpResponse resp = conn.Post(data);
            System.out.println("Response from authetication: " + resp.getContentAsString());
            if (resp.getStatusCode() != 200) {
                throw new IOException(Msg.get("wiz.httpError") + " " + resp.getStatusCode() + ": " + resp.getReasonLine());
            }
            String doc = resp.getContentAsString();
            // The reply must contain a result element, or it is treated as a script error; that
            // RuntimeException is caught by the last catch, logged, and false is returned. A
            // missing account element means no account was created.
            String result = Elements.contentOfElement("result", doc);
            Element account = Elements.getElementByName("account", doc, false);
            if (result == null) {
                throw new RuntimeException("Script error. Please contact hosting@mail.example:"+'\n'+doc);
            }
            if (account == null) {
                return false;
            }

            // The account element's attributes build the new profile: ftpServer goes to the
            // constructor and BeanBinder.setProperties applies the attribute map, and then the
            // profile is added and the accounts are saved.
            Map attributes = account.getAttributes();
            AccountProfile newProfile = new AccountProfile((String) attributes.get("ftpServer"));
            BeanBinder.setProperties(newProfile, attributes);
            manager.addAccount(newProfile);
            manager.saveAccounts();
            return true;
        } catch (ModuleException ex) {
            ex.printStackTrace(System.err);
        } catch (MalformedURLException ex) {
            ex.printStackTrace(System.err);
        } catch (ElementException ex) {
            ex.printStackTrace(System.err);
        } catch (IOException ex) {
            // Activation failed.
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
        return false;
    }

    /**
     * The method that is invoked when starting MileNix.
     * It logs in on the background, if the user has chosen so in the preferences.
     */
    public void onStart() {
        // Runs only when the preference is ticked; this path never creates the dialog.
        JPreferencesWindow prefs = parent.preferencesWindow;
        if (prefs.backgroundSignInOnStart.isSelected()) {
            Tracer.getInstance().trace("bg signin");
            doSignIn();
        }
    }

    /**
     * True from the moment sign-in starts; isConfirmedSignedIn tells whether the background check
     * finished without an authentication error, and it also becomes true when the status fetch
     * failed with an IOException.
     */
    public boolean isSignedIn() {
        return signedIn;
    }
    public boolean isConfirmedSignedIn() {
        return confirmedSignedIn;
    }

    /**
     * Trimmed, so spaces typed around the name never reach the server or the account lookups.
     */
    public String getUserName() {
        return userName.getText().trim();
    }
    public void setUserName(String userName) {
        this.userName.setText(userName);
    }
    /**
     * Turns the field's char array into a String on each call.
     */
    public String getPassword() {
        return new String(password.getPassword());
    }
    public void setPassword(String password) {
        this.password.setText(password);
    }

    /**
     * Builds the dialog only once; the frame's sign-in action is disabled while it is being built.
     */
    private synchronized JSignInDialog getDialog() {
        if (theDialog == null) {
            parent.actions.signInAction.setEnabled(false);
            theDialog = new JSignInDialog(parent);
            parent.actions.signInAction.setEnabled(true);
        }
        return theDialog;
    }

    public void showDialog() {
        Tracer.getInstance().trace("signin presented");
        getDialog();
        // Centers on the frame when the frame is showing, otherwise on the screen; for example a
        // 400x300 dialog on a 1920x1080 screen goes to (760, 390).
        if (parent.isShowing()) {
            MileNixFrame.centerRelativeTo(theDialog, parent);
        } else {
            Toolkit tk = Toolkit.getDefaultToolkit();
            Dimension screenSize = tk.getScreenSize();
            Dimension frameSize = theDialog.getSize();
            theDialog.setLocation(((screenSize.width - frameSize.width) / 2),
                ((screenSize.height - frameSize.height) / 2));
        }
        // The dialog is modal, so this call blocks until the dialog is hidden.
        theDialog.setVisible(true);
    }

    /**
     * Replaces any earlier callback; it runs once after the next background check, unless the
     * dialog is closed first.
     */
    public void setOnConfirmedSignIn(Runnable r) {
        onConfirmedSignIn = r;
    }

    /**
     * Add a PropertyChangeListener to the listener list.
     * The listener is registered for all properties.
     * @param listener The PropertyChangeListener to be added
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        // A null listener is ignored.
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Remove a PropertyChangeListener from the listener list.
     * This removes a PropertyChangeListener that was registered for all properties.
     *
     * @param listener The PropertyChangeListener to be removed
     */
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        // Nothing is registered yet, or a null listener was given, so there is nothing to remove.
        if (listener == null || changeSupport == null) {
            return;
        }
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Add a PropertyChangeListener for a specific property.  The
     * listener will be invoked only when a call on firePropertyChange
     * names that specific property.
     *
     * @param propertyName The name of the property to listen on.
     * @param listener The PropertyChangeListener to be added
     */
    public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }
    /**
     * Report a bound property change to any registered listeners.
     * @param propertyName The name of the property that was changed.
     * @param oldValue The old value of the property.
     * @param newValue The new value of the property.
     */
    protected void firePropertyChange(String propertyName,
                                      Object oldValue, Object newValue) {
        // No listener has been registered yet, so no one needs notifying.
        if (changeSupport == null) {
            return;
        }
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * Modal, undecorated sign-in window whose size comes from its background image; its buttons
     * use the two outer actions, and its checkboxes start from the preferences.
     */
    public class JSignInDialog extends JDialog {
        JSmartBackgroundPanel backgroundPanel = new JSmartBackgroundPanel();
        JLabel userNameLabel = new JLabel(Msg.get("ui.userName"));
        JLinkLabel signupLink = new JLinkLabel(MileNixSite.getInstance().getSignupUrl(), Msg.get("ui.noUserName"));
        JLabel passwordLabel = new JLabel(Msg.get("ui.password"));
        JLinkLabel forgotPasswordLink =
            new JLinkLabel(MileNixSite.getInstance().getForgotPasswordUrl(), Msg.get("ui.forgotPassword"),
                Msg.get("ui.forgotPasswordToolTip"));
        /**
         * Ticked by default, but init overwrites it from the preferences.
         */
        JCheckBox rememberMe = new JCheckBox(Msg.get("ui.rememberMe"), true);
        JButton signInButton = new JButton(signInAction);
        JCheckBox doNotShowAgain = new JCheckBox(Msg.get("ui.doNotShowAgain"));
        JButton noThanksButton = new JButton(closeAction);
        JLinkLabel whySignInLink = new JLinkLabel(MileNixSite.getInstance().getWhySignInUrl(), Msg.get("ui.whySignIn"));

        public JSignInDialog(JFrame frame) {
            super(frame, true);
            init();
        }

        public void setVisible(boolean visible) {
            // Block here until the parent has been made visible, then capture the
            // screen area behind the dialog to use as its background.
            if (!"Mac OS X".equals(System.getProperty("os.name"))) {
                try {
                    Robot rbt = new Robot();
                    while (!parent.isVisible()) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException ex) {
                            // Ok. Keep trying
                        }
                    }
                    // Captures the screen under the dialog's current bounds; the background panel
                    // paints this first, so the transparent parts of the image show the desktop.
                    backgroundPanel.bg = rbt.createScreenCapture(getBounds());
                } catch (AWTException ex) {
                    // Screen capture not supported on this platform; no captured background.
                }
            }
            super.setVisible(visible);
        }

        private void init() {
            getRootPane().putClientProperty("apple.awt.draggableWindowBackground", "false");

            // Undecorated with a fully transparent background colour (alpha 0), so the image alone
            // gives the window its look.
            setUndecorated(true);
            rememberMe.setOpaque(false);
            doNotShowAgain.setOpaque(false);
            setBackground(new Color(255, 255, 255, 0));

            final ImageIcon icon = new ImageIcon(getClass().getResource("images/signinwindow.png"));
            Dimension iconSize = new Dimension(icon.getIconWidth(), icon.getIconHeight());
            // The window starts at the image's exact size.
            setSize(iconSize);
            addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // Custom close spot, a 22x20 box 34 px in from the right edge and 34 px down;
                    // with a width of 400 it covers x 366 to 387 and y 34 to 53. closeAction
                    // ignores its event argument, so null is passed.
                    Rectangle hitArea = new Rectangle(getWidth()-34, 34, 22, 20);
                    if (hitArea.contains(e.getPoint())) {
                        closeAction.actionPerformed(null);
                    }
                }
            });

            JPreferencesWindow prefs = parent.preferencesWindow;
            // Checkbox states come from the preferences each time the dialog is built.
            rememberMe.setSelected(prefs.rememberSignIn.isSelected());
            doNotShowAgain.setSelected(prefs.doNotShowSigninAgain.isSelected());

            backgroundPanel.setBackground(new Color(255, 255, 255, 0));
            backgroundPanel.setBackgroundImage(icon.getImage());
            backgroundPanel.setOpaque(true);
            getContentPane().add(backgroundPanel);

            setLargerFont(userNameLabel);
            setLargerFont(userName);
            setLargerFont(passwordLabel);
            setLargerFont(password);
            if (Platform.isMac()) {
                setSmallerFont(signupLink);
                setSmallerFont(forgotPasswordLink);
            }

            JPanel c = new JMyPanel();
            c.setLayout(new BorderLayout());
            // Empty border of 30 px at the top, 36 px at the bottom and right, and none on the
            // left.
            c.setBorder(BorderFactory.createEmptyBorder(30, 0, 36, 36));
            backgroundPanel.add(c);

            JPanel topContainer = new JMyPanel();
            topContainer.setLayout(new BorderLayout());
            topContainer.setPreferredSize(new Dimension(200, 80));
            JPanel centeredLabelPanel = new JMyPanel();
            GridBagLayout gridbag = new GridBagLayout();
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.CENTER;
            gridbag.setConstraints(centeredLabelPanel, constraints);
            centeredLabelPanel.setLayout(gridbag);
            c.add(topContainer, BorderLayout.NORTH);

            JPanel fieldsContainer = new JMyPanel();
            fieldsContainer.setPreferredSize(new Dimension(300, 140));
            if (Platform.isMac()) {
                fieldsContainer.setLayout(new RiverLayout(5, 3));
            } else {
                fieldsContainer.setLayout(new RiverLayout(5, 4));
            }
            // The outer class's shared userName and password fields are placed here, between their
            // labels and links.
            fieldsContainer.add("p right", userNameLabel);
            fieldsContainer.add(userName);
            fieldsContainer.add("br", signupLink);
            fieldsContainer.add("p", passwordLabel);
            fieldsContainer.add(password);
            fieldsContainer.add("br", forgotPasswordLink);
            c.add(fieldsContainer, BorderLayout.CENTER);

            JPanel emptyPanel = new JMyPanel();
            emptyPanel.setPreferredSize(new Dimension(0, 140));
            // Fixed 140 px tall, zero-width filler on the west side.
            c.add(emptyPanel, BorderLayout.WEST);

            JPanel southContainer = new JMyPanel();
            southContainer.setPreferredSize(new Dimension(260, 55));
            southContainer.setLayout(new RiverLayout(1, 2));
            southContainer.add("p right", rememberMe);
            southContainer.add(new JLabel("    "));
            southContainer.add(signInButton);
            c.add(southContainer, BorderLayout.SOUTH);

            // Pressing Enter triggers sign-in.
            getRootPane().setDefaultButton(signInButton);

            // The font is set before pack, so the larger button size is included in the layout.
            setLargerFont(signInButton);
            pack();
        }
    }

    private static void setLargerFont(JComponent comp) {
        Font f = comp.getFont();
        // Fixed 15 pt, whatever the current size.
        comp.setFont(f.deriveFont(15.0f));
    }
    private static void setSmallerFont(JComponent comp) {
        Font f = comp.getFont();
        // Two points below the current size; for example 13 pt becomes 11 pt.
        comp.setFont(f.deriveFont(f.getSize2D() - 2));
    }

    /**
     * Paints the captured screen at the origin, then the image centered and reduced by the insets,
     * then the normal component painting.
     */
    static class JSmartBackgroundPanel extends JPanel {
        Image bg;
        Image image;

        public void setBackgroundImage(Image im) {
            image = im;
        }

        public void paintComponent(Graphics g) {
            if (bg != null) {
                g.drawImage(bg, 0, 0, null);
            }
            if (image != null) {
                int iw = image.getWidth(null);
                int ih = image.getHeight(null);
                int cw = getWidth();
                int ch = getHeight();
                // Centering offsets; for example a 300x200 image in a 400x260 panel with no border
                // is drawn at (50, 30).
                int ix = (cw - iw) / 2;
                int iy = (ch - ih) / 2;
                Insets border = getInsets();
                // Insets shrink the drawn size and shift it right and down by the left and top
                // insets.
                iw -= border.left + border.right;
                ih -= border.top + border.bottom;
                ix += border.left;
                iy += border.top;
                g.drawImage(image, ix, iy, iw, ih, null);
            }
            super.paintComponent(g);
        }

        /**
         * Never smaller than the image in either dimension, so pack on the dialog keeps the whole
         * image visible.
         */
        public Dimension getPreferredSize() {
            if (image == null) {
                return super.getPreferredSize();
            } else {
                Dimension sp = super.getPreferredSize();
                int width = image.getWidth(null);
                int height = image.getHeight(null);
                return new Dimension(Math.max(width, sp.width), Math.max(height, sp.height));
            }
        }
    }
    /**
     * Transparent container, so the background panel's captured screen and image show through it.
     */
    class JMyPanel extends JPanel {
        public JMyPanel() {
            setOpaque(false);
            setBackground(new Color(255, 255, 255, 0));
        }
    }
}
