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
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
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
import se.dradedex.util.httpClient.HttpConnection;
import se.dradedex.util.httpClient.HttpResponse;
import se.dradedex.util.httpClient.ModuleException;

/**
 * Class that combines the sign in dialog and the authentication logic.
 */
public class SignInManager {

	private static SignInManager theInstance;
	private MileNixFrame parent;
	private JSignInDialog theDialog;
	private boolean signedIn;
	private boolean confirmedSignedIn;

	/**
	 * The action of signing in.
	 */
	Action signInAction = new AbstractAction(Msg.get("ui.signIn"), Icons.getIcon("big.signIn")) {
		public void actionPerformed(ActionEvent e) {
			theDialog.setVisible(false);
			JPreferencesWindow prefs = parent.preferencesWindow;
			theDialog.doNotShowAgain.setSelected(false);
			prefs.doNotShowSigninAgain.setSelected(false);
			boolean rememberMe = theDialog.rememberMe.isSelected();
			prefs.rememberSignIn.setSelected(rememberMe);
			prefs.backgroundSignInOnStart.setSelected(rememberMe);
			if (rememberMe) {
				prefs.userName.setText(getUserName());
				prefs.password.setText(getPassword());
			}
			else {
				prefs.password.setText("");
			}
			prefs.savePreferences();
			doSignIn();
		}
	};
	
	/**
	 * Closes the sign in dialog without signing in, after asking the user to confirm.
	 */
	Action closeAction = new AbstractAction(Msg.get("ui.noThanks")) {
		public void actionPerformed(ActionEvent e) {
			JTextPane info = new JTextPane();
			info.setContentType("text/html");
			info.setOpaque(false);
			info.setEditable(false);
			String text = Msg.get("ui.whySignInInfo", MileNixSite.getInstance().getWidgetsUrl());
			info.setText("<html><body><font face=\"sansserif\" size=4>" + text + "</font></body></html>");
			info.addHyperlinkListener(new HyperlinkListener() {
				public void hyperlinkUpdate(HyperlinkEvent e) {
					if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
						try {
							BrowserLauncher.openURL(e.getURL().toExternalForm());
						}
						catch (IOException ex) {
							JOptionPane.showMessageDialog(theDialog, ex.getMessage(),
										Msg.get("wiz.openFailed"), JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			});
			Object[] objs = new Object[]{
				info, new JLabel(""), theDialog.doNotShowAgain};
			int answer = JOptionPane.showConfirmDialog(theDialog, objs,
					Msg.get("ui.closeSignInWindow"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
			if (answer != JOptionPane.YES_OPTION) {
				return;
			}
			signedIn = false;
			theDialog.setVisible(false);
			JPreferencesWindow prefs = parent.preferencesWindow;
			prefs.doNotShowSigninAgain.setSelected(theDialog.doNotShowAgain.isSelected());
			boolean rememberMe = theDialog.rememberMe.isSelected();
			prefs.rememberSignIn.setSelected(rememberMe);
			prefs.backgroundSignInOnStart.setSelected(false);
			// We should not remember this sign in
			if (!rememberMe) {
				prefs.userName.setText("");
				prefs.password.setText("");
			}
			prefs.savePreferences();
		}
	};
	
	/**
	 * Create a SignInManager.
	 */
	private SignInManager(MileNixFrame frame) {
		parent = frame;
		theDialog = new JSignInDialog(frame);
	}

	/**
	 * Get the one and only SignInManager instance.
	 */
	public static SignInManager getInstance(MileNixFrame parent) {
		if (theInstance == null) {
			theInstance = new SignInManager(parent);
		}
		return theInstance;
	}

	/**
	 * Sign out the current user.
	 */
	void doSignOut() {
		JPreferencesWindow prefs = parent.preferencesWindow;
		prefs.backgroundSignInOnStart.setSelected(false);
		prefs.password.setText("");
		theDialog.password.setText("");
		prefs.savePreferences();
		signedIn = false;
		confirmedSignedIn = false;
	}
	
	/**
	 * We have done all the UI handling, and now we want the real sign in action.
	 */
	private void doSignIn() {
		signedIn = true;
		parent.actions.signOutAction.putValue(Action.NAME, Msg.get("ui.signOutUser", getUserName()));
		parent.toolBars.signInOutButton.setAction(parent.actions.signOutAction);
		Thread backgroundThread = new Thread("Background authenticator") {
			public void run() {
				try {
					// Sign in to My mileNix. While the service can't confirm the user, the user
					// stays signed in but no account profile is changed.
					if (!authenticate()) {
						return;
					}
					confirmedSignedIn = true;

					// Check if we need to create or change My mileNix account profile.
					AccountManager mgr = AccountManager.getInstance();
					if (!mgr.hasAccounts()) {
						// This is a first run of mileNix. We want to add My mileNix as a connection config.
						activateMilenixAccount(mgr);
					}
					else {
					    // This is probably not a first run, since the user has some account.
					    // If one of the accounts is a My mileNix account, we want to be sure
					    // that it has the same password as we have when signing in.
						AccountProfile existing = mgr.findMileNixAccountByUserName(getUserName());
						if (existing != null) {
							if (!existing.getFtpPassword().equals(getPassword())) {
								existing.setFtpPassword(getPassword());
								try {
									mgr.saveAccounts();
								} catch (Exception ex) {
									ex.printStackTrace(System.err);
								}
							}
							// Some commands are disabled if the selected account profile is
							// not a My mileNix account. So in some situations we might want
							// to select the My mileNix account profile for the user.
							// But we also want to be able to switch freely between My mileNix
							// accounts and other accounts.
							// To accomplish this, when we sign in, if the user has selected
							// some account that is not a My mileNix account, don't change it.
							// But if it is a My mileNix account, change to the one with the
							// matching user name.
							AccountProfile previouslySelected =
								mgr.findAccountByName(MileNixContext.getInstance().getEngine().getAccountProfileName());
							if (previouslySelected != null &&
								!previouslySelected.equals(existing) &&
								previouslySelected.isMyjalbum()) {
								parent.getEngine().setAccountProfileName(existing.getName());
								parent.markAsClean();
							}
						}
					}
				}
				catch (RuntimeException ex) {
					ex.printStackTrace(System.err);
					signedIn = false;
					confirmedSignedIn = false;
					parent.toolBars.signInOutButton.setAction(parent.actions.signInAction);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(theDialog, ex.getMessage(),
														  Msg.get("ui.signIn"), JOptionPane.ERROR_MESSAGE);
						}
					});
				}
				catch (AuthenticationException ex) {
					signedIn = false;
					parent.toolBars.signInOutButton.setAction(parent.actions.signInAction);
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(theDialog, Msg.get("ui." + ex.getMessage()),
															  Msg.get("ui.signIn"), JOptionPane.INFORMATION_MESSAGE);
								showDialog();
							}
						});
					}
					catch (Exception ex1) {
						ex1.printStackTrace(System.err);
					}
				}
			}
		};
		backgroundThread.setDaemon(true);
		backgroundThread.start();
	}

	/**
	 * Verify user name and password using the provided Web service.
	 * @return false if the service could not be asked or gave no answer
	 */
	private boolean authenticate() throws AuthenticationException {
		try {
			// Build the data sent to the Web service.
			Map data = new HashMap();
			URL url = new URL(MileNixSite.getInstance().getVerifyCidUrl());
			data.put("cid", AccountManager.getCid(getUserName(), getPassword()));
			String language = Config.getConfig().getLanguage();
			if (language.equals("default")) {
				language = System.getProperty("user.language");
			}
			data.put("language", language);
			HttpConnection conn = new HttpConnection(url);
			HttpResponse resp = conn.Post(data);
			if (resp.getStatusCode() != 200) {
				throw new IOException(Msg.get("wiz.httpError") + " " + resp.getStatusCode() + ": " + resp.getReasonLine());
			}

			String doc = resp.getContentAsString();

			// Parse result from Web service
			String result = Elements.contentOfElement("result", doc);
			String errorCode = Elements.contentOfElement("errorCode", doc);

			if (result == null) {
				throw new RuntimeException("Script error. Please contact hosting@service.example:\n" + doc);
			}
			if ("ok".equals(result)) {
				return true;
			} else {
				throw new AuthenticationException(errorCode);
			}
		}
		catch (ElementException ex) {
			ex.printStackTrace(System.err);
		}
		catch (MalformedURLException ex) {
			ex.printStackTrace(System.err);
		}
		catch (IOException ex) {
			// Web server is gone for now.
		}
		catch (ModuleException ex) {
			ex.printStackTrace(System.err);
		}
		return false;
	}

	/**
	 * This is called when we don't have any account profiles. We will activate
	 * the My mileNix account and then use that detail to set up an account profile.
	 */
	private boolean activateMilenixAccount(AccountManager manager) {
		try {
			URL url = new URL(MileNixSite.getTrueInstance().getMyMileNixActivationUrl());
			Map data = new HashMap();
			data.put("userName", getUserName());
			data.put("password", getPassword());
			String language = Config.getConfig().getLanguage();
			if (language.equals("default")) {
				language = System.getProperty("user.language");
			}
			data.put("language", language);
			data.put("confirmed", "true");
			HttpConnection conn = new HttpConnection(url);
			HttpResponse resp = conn.Post(data);
			System.out.println("Response from authetication: " + resp.getContentAsString());
			if (resp.getStatusCode() != 200) {
				throw new IOException(Msg.get("wiz.httpError") + " " + resp.getStatusCode() + ": " + resp.getReasonLine());
			}

			String doc = resp.getContentAsString();

			String result = Elements.contentOfElement("result", doc);
			Element account = Elements.getElementByName("account", doc, false);

			if (result == null) {
				throw new RuntimeException("Script error. Please contact hosting@service.example:\n" + doc);
			}
			if (account == null) {
				return false;
			}
			Map attributes = account.getAttributes();
			AccountProfile newProfile = new AccountProfile((String) attributes.get("ftpServer"));
			BeanBinder.setProperties(newProfile, attributes);
			manager.addAccount(newProfile);
			return true;
		}
		catch (ModuleException ex) {
			ex.printStackTrace(System.err);
		}
		catch (MalformedURLException ex) {
			ex.printStackTrace(System.err);
		}
		catch (ElementException ex) {
			ex.printStackTrace(System.err);
		}
		catch (IOException ex) {
			// Web server is gone for now.
		}
		return false;
	}

	/**
	 * Called when mileNix is about to start. We might want to sign in.
	 */
	public void onStart() {
		JPreferencesWindow prefs = parent.preferencesWindow;
		if (prefs.backgroundSignInOnStart.isSelected()) {
			doSignIn();
		}
		else if (!prefs.doNotShowSigninAgain.isSelected()) {
			if (!("Mac OS X".equals(System.getProperty("os.name")))) {
				try {
					Thread.sleep(500L);
				}
				catch (InterruptedException ex) {}
			}
			showDialog();
		}
		else {
			signedIn = false;
		}
	}

	public boolean isSignedIn() {
		return signedIn;
	}

	public boolean isConfirmedSignedIn() {
		return confirmedSignedIn;
	}

	public String getUserName() {
		return theDialog.userName.getText();
	}

	public void setUserName(String userName) {
		theDialog.userName.setText(userName);
	}

	public String getPassword() {
		return new String(theDialog.password.getPassword());
	}

	public void setPassword(String password) {
		theDialog.password.setText(password);
	}

	public JSignInDialog getDialog() {
		return theDialog;
	}

	/**
	 * Center the dialog on the parent window and open it.
	 */
	public void showDialog() {
		if (parent.isShowing()) {
			MileNixFrame.centerRelativeTo(theDialog, parent);
		}
		else {
			Toolkit tk = Toolkit.getDefaultToolkit();
			Dimension screenSize = tk.getScreenSize();
			Dimension frameSize = theDialog.getSize();
			theDialog.setLocation((screenSize.width-frameSize.width)/2, (screenSize.height-frameSize.height)/2);
		}
		theDialog.setVisible(true);
	}
	
	/**
	 * The sign in dialog.
	 */
	public class JSignInDialog extends JDialog {
		
		JSmartBackgroundPanel backgroundPanel = new JSmartBackgroundPanel();
		JLabel userNameLabel = new JLabel(Msg.get("ui.userName"));
		JTextField userName = new JSmartTextField(10);
		JLinkLabel signupLink = new JLinkLabel(MileNixSite.getInstance().getSignupUrl(), Msg.get("ui.noUserName"));
		JLabel passwordLabel = new JLabel(Msg.get("ui.password"));
		JPasswordField password = new JPasswordField(10);
		JLinkLabel forgotPasswordLink = new JLinkLabel(MileNixSite.getInstance().getForgotPasswordUrl(),
				Msg.get("ui.forgotPassword"),
				Msg.get("ui.forgotPasswordToolTip"));
		JCheckBox rememberMe = new JCheckBox(Msg.get("ui.rememberMe"), true);
		JButton signInButton = new JButton(signInAction);
		JCheckBox doNotShowAgain = new JCheckBox(Msg.get("ui.doNotShowAgain"));
		JButton noThanksButton = new JButton(closeAction);
		JLinkLabel whySignInLink = new JLinkLabel(MileNixSite.getInstance().getWhySignInUrl(), Msg.get("ui.whySignIn"));
		
		public JSignInDialog(MileNixFrame frame) {
			super(frame, true);
			init();
		}
		
		/**
		 * Need a special setVisible method since we want to do a screen capture.
		 */
		public void setVisible(boolean visible) {
			if (visible && !("Mac OS X".equals(System.getProperty("os.name")))) {
				Robot rbt;
				try {
					rbt = new Robot();
					backgroundPanel.bg = rbt.createScreenCapture(getBounds());
				}
				catch (AWTException ex) {}
			}
			super.setVisible(visible);
			if (visible) {
				userName.requestFocusInWindow();
			}
		}
		
		private void init() {
			getRootPane().putClientProperty("apple.awt.draggableWindowBackground", "false");
			setUndecorated(true);
			rememberMe.setOpaque(false);
			doNotShowAgain.setOpaque(false);
			setBackground(new Color(255, 255, 255, 0));
			ImageIcon icon = new ImageIcon(getClass().getResource("images/signinwindow.png"));
			Dimension iconSize = new Dimension(icon.getIconWidth(), icon.getIconHeight());
			setSize(iconSize);
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// Clicking the close area in the upper left corner triggers the close action.
					Rectangle hitArea = new Rectangle(30, 25, 35, 19);
					if (hitArea.contains(e.getPoint())) {
						closeAction.actionPerformed(null);
					}
				}
			});
			JPreferencesWindow prefs = parent.preferencesWindow;
			userName.setText(prefs.userName.getText());
			password.setText(prefs.password.getText());
			rememberMe.setSelected(prefs.rememberSignIn.isSelected());
			doNotShowAgain.setSelected(prefs.doNotShowSigninAgain.isSelected());

			backgroundPanel.setBackground(new Color(255, 255, 255, 0));
			backgroundPanel.setBackgroundImage(icon.getImage());
			backgroundPanel.setOpaque(true);
			getContentPane().add(backgroundPanel);
			
			// Make fonts bigger!
			setLargerFont(userNameLabel);
			setLargerFont(userName);
			setLargerFont(passwordLabel);
			setLargerFont(password);
			setLargerFont(rememberMe);
			if (MileNix.isMac()) {
				setSmallerFont(signupLink);
				setSmallerFont(forgotPasswordLink);
			}
			
			JPanel c = new JMyPanel(); // Main content pane
			c.setLayout(new BorderLayout());
			c.setBorder(BorderFactory.createEmptyBorder(16, 100, 36, 36));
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
			centeredLabelPanel.setPreferredSize(new Dimension(144, 38));
			JLabel welcomeLabel = new JLabel(Msg.get("ui.welcomeTo"));
			welcomeLabel.setFont(welcomeLabel.getFont().deriveFont(Font.PLAIN, 17));
			welcomeLabel.setForeground(new Color(74, 132, 48));
			centeredLabelPanel.add(welcomeLabel);
			topContainer.add(centeredLabelPanel, BorderLayout.WEST);
			c.add(topContainer, BorderLayout.NORTH);
			
			JPanel fieldsContainer = new JMyPanel();
			fieldsContainer.setPreferredSize(new Dimension(300, 140));
			if (MileNix.isMac()) {
				fieldsContainer.setLayout(new RiverLayout(5, 3));
			}
			else {
				fieldsContainer.setLayout(new RiverLayout(5, 4));
			}

			fieldsContainer.add("p right", userNameLabel);
			fieldsContainer.add(userName);
			fieldsContainer.add("br", signupLink);
			fieldsContainer.add("p", passwordLabel);
			fieldsContainer.add(password);
			fieldsContainer.add("br", forgotPasswordLink);
			c.add(fieldsContainer, BorderLayout.CENTER);

			// Empty panel used as a spacer on the left side.
			JPanel emptyPanel = new JMyPanel();
			emptyPanel.setPreferredSize(new Dimension(40, 140));
			c.add(emptyPanel, BorderLayout.WEST);
			
			JPanel southContainer = new JMyPanel();
			southContainer.setPreferredSize(new Dimension(260, 55));
			southContainer.setLayout(new RiverLayout(1, 2));
			southContainer.add("p right", rememberMe);
			southContainer.add(signInButton);
			c.add(southContainer, BorderLayout.SOUTH);
			
			getRootPane().setDefaultButton(signInButton);
			setLargerFont(signInButton);
			pack();
		}
	}

	/**
	 * Make the font a bit bigger.
	 */
	private static void setLargerFont(JComponent comp) {
		Font f = comp.getFont();
		comp.setFont(f.deriveFont(15f));
	}
	
	/**
	 * Make the font smaller.
	 */
	private static void setSmallerFont(JComponent comp) {
		Font f = comp.getFont();
		comp.setFont(f.deriveFont(f.getSize2D()-2f));
	}
	
	/**
	 * Transparent panel used for the undecorated dialog.
	 */
	class JMyPanel extends JPanel {
		public JMyPanel() {
			setOpaque(false);
			setBackground(new Color(255, 255, 255, 0));
		}
	}
	
	/**
	 * A panel that paints a screen capture and a centered background image.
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
				int ix = (cw-iw)/2;
				int iy = (ch-ih)/2;
				Insets border = getInsets();
				iw -= (border.left + border.right);
				ih -= (border.top + border.bottom);
				ix += border.left;
				iy += border.top;
				g.drawImage(image, ix, iy, iw, ih, null);
			}
			super.paintComponent(g);
		}
		
		public Dimension getPreferredSize() {
			if (image == null) {
				return super.getPreferredSize();
			}
			Dimension sp = super.getPreferredSize();
			int width = image.getWidth(null);
			int height = image.getHeight(null);
			return new Dimension(Math.max(width, sp.width), Math.max(height, sp.height));
		}
		
	}

	/**
	 * Exception used when user didn't authenticate.
	 */
	class AuthenticationException extends Exception {

		public AuthenticationException(String s) {
			super(s);
		}
	}
}
