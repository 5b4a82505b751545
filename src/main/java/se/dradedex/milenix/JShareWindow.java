/*
 * Manages a list of album shares and the embedded web server through a ShareBean, which holds the
 * shares, the server settings and the running state. Construction builds the actions, wires the
 * buttons and layout, then loads saved settings into the bean and the settings dialog and selects
 * the last share. Selecting a share copies its fields into the editing controls and the security
 * dialog; update and remove build a Share from those controls, change the bean's list, refresh the
 * JList and save settings. Start and stop run the server, refresh the shown URL and add or remove
 * a tray icon.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.sbbi.upnp.messages.UPNPResponseException;

import org.jdesktop.jdic.tray.SystemTray;
import org.mortbay.util.MultiException;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextComponentSupport;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.event.StatusListener;
import se.dradedex.net.Share;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Debug;

/**
 * Implements StatusListener so that status messages from the bean are echoed to standard out and
 * the parent's status bar.
 */
public class JShareWindow extends JSmartDialog implements StatusListener {
	MileNixFrame parent;
	ShareBean shareBean = new ShareBean();

	// **** ACTIONS ****
	Action closeAction;
	Action startAction;
	Action stopAction;
	Action settingsAction;

	// **** LOCAL ****
	Action shareCurrentAlbumAction;
	Action updateShareAction;
	Action removeShareAction;
	Action securitySettingsAction;

	// **** UI ONLY ****
	Action copyURLAction;

	// **** ICONS ****
	MileNixTrayIcon trayIcon;
	ImageIcon copyIcon, addShareIcon, deleteShareIcon;
	ImageIcon infoIcon;
	ImageIcon startIcon, stopIcon, settingsIcon;

	// **** UI COMPONENTS ****
	JLabel infoLabel = new JLabel();

	// Selected Share
	JButton shareCurrentAlbumButton;
	ControlPanel currentShare = new ControlPanel();

	JCheckBox active = new JCheckBox();
	JButton securitySettingsButton;

	JLabel localPathLabel = new JLabel();
	JTextField localPath = new JSmartTextField();
	JLabel uriLabel = new JLabel();
	JTextField uri = new JSmartTextField();
	JLabel urlLabel = new JLabel();
	JLinkLabel url = new JLinkLabel("");
	JButton copyURLButton;

	JButton updateShareButton;	
	JButton removeShareButton;

	// Shares List
	JLabel sharesLabel = new JLabel();
	/**
	 * Its entries are always set from shareBean.getShares().toArray(), so a JList index is also an
	 * index into the bean's share list.
	 */
	JList sharesList = new JList();
	JScrollPane sharesScrollPane = new JScrollPane(sharesList);

	// Server Control
	ControlPanel serverControl = new ControlPanel();
	/**
	 * Grouping the two toggle buttons makes start and stop mutually exclusive, so selecting one
	 * deselects the other.
	 */
	ButtonGroup serverControlButtons = new ButtonGroup();

	// **** LOCAL ****
	JToggleButton startButton;
	JToggleButton stopButton;
	JButton settingsButton;

	JWebServerSettingsDialog settingsDialog;
	JShareSecuritySettingsDialog securityDialog;

	/**
	 * Any exception from jbInit is only printed, so the dialog can be left partly built.
	 */
	public JShareWindow(MileNixFrame parent) {
		super(parent);
		this.parent = parent;
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		// Registered before settings are loaded or the server is started, so status from those
		// steps reaches the status bar.
		shareBean.addStatusListener(this);

		// Get icons
		addShareIcon = new ImageIcon(MileNixFrame.class.getResource("images/book_blue_add.png"));
		deleteShareIcon = new ImageIcon(MileNixFrame.class.getResource("images/book_blue_delete.png"));
		copyIcon = new ImageIcon(JSmartTextComponentSupport.class.getResource("images/copy.png"));
		infoIcon = new ImageIcon(MileNixFrame.class.getResource("images/information.png"));
		startIcon = new ImageIcon(MileNixFrame.class.getResource("images/media_play_green.png"));
		stopIcon = new ImageIcon(MileNixFrame.class.getResource("images/media_stop_red.png"));
		settingsIcon = new ImageIcon(MileNixFrame.class.getResource("images/preferences.png"));
		
		// Actions
		closeAction = new AbstractAction("closeAction") {
			public void actionPerformed(ActionEvent e) {
				JShareWindow.this.setVisible(false);
			}
		};

		// The event is null when this is run from code (settings restart, sharing the current
		// album), and then no tray balloon message is shown.
		startAction = new AbstractAction("startAction", startIcon) {
			public void actionPerformed(ActionEvent e) {
				boolean startServer = true;
				BeanBinder.setProperties(shareBean, JShareWindow.this); // Set shareBean parameters from current Share UI

				setCursor(new Cursor(Cursor.WAIT_CURSOR));
				try {
					shareBean.start();
					startButton.setSelected(true);
					updateURL();

					// Show the tray message only when triggered by a real UI event
					addTrayIcon(e != null);
				} catch (MultiException ex) {
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					stopButton.setSelected(true);

					// Clearing this skips the port mapping and the access test below when the
					// server did not start.
					startServer = false;
					// Did we get a bind exception?
					if (ex.getException(0) instanceof BindException) {
						JOptionPane.showMessageDialog(JShareWindow.this, MessageFormat.format(Msg.getString("share.bindErrorInfo"), shareBean.getPort()), Msg.getString("share.shareAlbum"), JOptionPane.ERROR_MESSAGE);
					} else {
						Debug.showErrorDialog(parent, ex);
					}
				} catch (Exception ex) {
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					stopButton.setSelected(true);

					startServer = false;
					Debug.showErrorDialog(parent, ex);
				}
				
				// After a successful start, port mapping is ensured if enabled, then an access
				// test decides whether a firewall warning is shown.
				if (startServer) {
					try {
						if (shareBean.isDoPortMapping()) {
							shareBean.ensurePortMapping();
						}
						if (!shareBean.albumAccessTest()) {
							JOptionPane.showMessageDialog(JShareWindow.this, Msg.getString("share.softwareFirewallInfo"), Msg.getString("share.shareAlbum"), JOptionPane.WARNING_MESSAGE);
						}
					} catch (Exception ex) {
						// Now, lets try to access the album again
						if (!shareBean.albumAccessTest())
							try {
								// If mapping or the test threw, the test is run once more and, if
								// it still fails, a port-forwarding hint with the port and this
								// host's address is shown; a failure to get that address is
								// ignored.
								JOptionPane.showMessageDialog(JShareWindow.this, MessageFormat.format(Msg.getString("share.portForwardingInfo"), shareBean.getPort(), InetAddress.getLocalHost().getHostAddress()),
										Msg.getString("share.shareAlbum"), JOptionPane.WARNING_MESSAGE);
							} catch (IOException e1) {
							}
					} finally {
						// The wait cursor is reset here only on the success path; the failure
						// paths above reset it themselves.
						setCursor(new Cursor(Cursor.DEFAULT_CURSOR));						
					}
				}
			}
		};

		// Stopping makes updateURL show the not-running text and disables copying, then drops the
		// tray icon.
		stopAction = new AbstractAction("stopAction", stopIcon) {
			public void actionPerformed(ActionEvent e) {
				try {
					setCursor(new Cursor(Cursor.WAIT_CURSOR));
					shareBean.stop();
					updateURL();
					removeTrayIcon();
				} catch (Exception ex) {
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					Debug.showErrorDialog(parent, ex);
				}
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		};

		// The dialog is first filled from the bean so it shows the current values; nothing changes
		// unless OK is pressed.
		settingsAction = new AbstractAction("settingsAction", settingsIcon) {
			public void actionPerformed(ActionEvent e) {
				try {
					BeanBinder.getProperties(shareBean, settingsDialog);
					settingsDialog.setVisible(true);

					if (settingsDialog.isOkPressed()) {
						boolean running = shareBean.isRunning();
						
						// The server is stopped before the new values are copied in, so it shuts
						// down under the settings it was started with.
						if (running) stopAction.actionPerformed(null); // Stop server
						BeanBinder.setProperties(shareBean, settingsDialog);
						shareBean.setLogger();
						
						// Restarting through startAction copies this window's values into the bean
						// again and, with a null event, shows no tray message.
						if (running) startAction.actionPerformed(null); // Restart server
						shareBean.saveSettings();
					}
				} catch (Exception ex) {
					Debug.showErrorDialog(JShareWindow.this, ex);
				}
			}
		};

		// Runs before the share name and path are read from the engine; the name is "/" plus the
		// last component of the engine directory, so a directory ending in "summer" gives
		// "/summer".
		shareCurrentAlbumAction = new AbstractAction("shareCurrentAlbumAction") {
			public void actionPerformed(ActionEvent e) {
				parent.ui2Engine();
				uri.setText("/" + (new File(parent.engine.getDirectory())).getName());
				File dir = parent.engine.getInterpretedOutputDirectory();
				localPath.setText(dir.getAbsolutePath());
				active.setSelected(true);
				// Stores the share through the normal update path, then starts the server so the
				// share is reachable.
				updateShareAction.actionPerformed(null);
				startAction.actionPerformed(null);
				JOptionPane.showMessageDialog(parent, Msg.getString("share.shareCurrentAlbumInfo"), Msg.getString("share.shareAlbum"), JOptionPane.INFORMATION_MESSAGE);
			}
		};
		
		// Copies whatever URL text is shown; the action stays disabled while the server is not
		// running.
		copyURLAction = new AbstractAction(null, copyIcon) {
			public void actionPerformed(ActionEvent e) {
				StringSelection stringSelection = new StringSelection(url.getText());
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(stringSelection, null);
			}
		};

		// Security values come from the security dialog, which updateCurrentShare fills when a
		// share is selected.
		updateShareAction = new AbstractAction("updateShareAction") {
			public void actionPerformed(ActionEvent e) {
				try {
					Share updatedShare = new Share(localPath.getText(), uri.getText(), active.isSelected());
					
					// Set security settings
					updatedShare.passwordProtect = securityDialog.passwordProtect.isSelected();
					updatedShare.userName = securityDialog.userName.getText();
					updatedShare.password = securityDialog.password.getText();

					// Normalizes the name and writes it back to the field; on failure the list is
					// left unchanged and the message is shown.
					validateShareUri(updatedShare);
					uri.setText(updatedShare.uri);
					
					List shares = shareBean.getShares();
					// Removing an element equal to the new Share (by Share.equals) and adding it
					// again replaces that entry and moves it to the end of the list; without a
					// match the share is simply appended.
					shares.remove(updatedShare);
					shares.add(updatedShare);
					shareBean.setShares(shares);
					sharesList.setListData(shares.toArray());
					updateURL();
					shareBean.saveSettings();
				} catch (IOException ex) {
					Debug.showErrorDialog(parent, ex);
				} catch (ValidationFailedException ex) {
					System.err.println("Err: " + ex);
					JOptionPane.showMessageDialog(JShareWindow.this, ex.getLocalizedMessage(),Msg.getString("share.shareAlbum"), JOptionPane.ERROR_MESSAGE);
				}
			}
		};

		// Also triggered by the Delete key in the list; the Share is rebuilt from the fields and
		// removed by equality, and settings are saved even if nothing matched.
		removeShareAction = new AbstractAction("removeShareAction") {
			public void actionPerformed(ActionEvent e) {
				List shares = shareBean.getShares();
				Share share = new Share(localPath.getText(), uri.getText(), active.isSelected());
				shares.remove(share);
				shareBean.setShares(shares);
				sharesList.setListData(shares.toArray());
				try {
					shareBean.saveSettings();
				} catch (IOException ex) {
					Debug.showErrorDialog(parent, ex);
				}
			}
		};

		securitySettingsAction = new AbstractAction("securitySettingsAction", settingsIcon) {
			public void actionPerformed(ActionEvent e) {
                securityDialog.setVisible(true);		
				
                // Store 'password protect' for current share
                Share share = getCurrentShare();
                // Only the password-protect flag is stored on the selected share here; user name
                // and password are taken from the dialog when update runs.
                if (share != null) share.passwordProtect = securityDialog.passwordProtect.isSelected();
			}
		};

		// Add an action listener to load url in case the label is clicked
		url.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
								
				// If loopback access failed but access via proxy worked, offer to open the album via the local address instead
				if (!shareBean.loopbackAccessOk && shareBean.accessViaProxyOk) {
					int answer = JOptionPane.showConfirmDialog(JShareWindow.this, Msg.getString("share.loopbackAccessInfo"), Msg.getString("share.shareAlbum"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
					if (answer == JOptionPane.YES_OPTION) {
						try {
							BrowserLauncher.openURL(getFinalLocalURL(uri.getText()));
						} catch (Exception ex) {
							Debug.showErrorDialog(JShareWindow.this, ex);
						}
					}
				} else {
					try {
						BrowserLauncher.openURL(url.getURL());
					} catch (IOException e1) {
						Debug.showErrorDialog(JShareWindow.this, e1);
					}					
				}
			}
		});

		// **** UI COMPONENTS ****
		shareCurrentAlbumButton = new JButton(shareCurrentAlbumAction);
		shareCurrentAlbumButton.setIcon(addShareIcon);

		copyURLButton = new JButton(copyURLAction);
		// Enabled by updateURL once the server runs and a URL could be built.
		copyURLAction.setEnabled(false); // We cannot copy anything with no url yet!
		
		updateShareButton = new JButton(updateShareAction);

		removeShareButton = new JButton(removeShareAction);
		removeShareButton.setIcon(deleteShareIcon);

		securitySettingsButton = new JButton(securitySettingsAction);

		// **** LOCAL ****
		startButton = new JToggleButton(startAction);
		stopButton = new JToggleButton(stopAction);
		
		serverControlButtons.add(startButton);
		serverControlButtons.add(stopButton);
		
		settingsButton = new JButton(settingsAction);
		settingsDialog = new JWebServerSettingsDialog(parent, true);
		securityDialog = new JShareSecuritySettingsDialog(parent, true);

		// The window starts in the stopped state until the server is started.
		stopButton.setSelected(true);
		sharesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		sharesList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				updateCurrentShare();
			}
		});
		sharesList.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DELETE) {
					removeShareAction.actionPerformed(null);
				}
			}
		});

		// **** COMMON ****
		registerActions(closeAction);
		// Must follow creation of all actions, since setTexts assigns their names.
		setTexts();

		Container content = getContentPane();
		content.setLayout(new RiverLayout());

		Font boldFont = sharesLabel.getFont().deriveFont(Font.BOLD);
		sharesLabel.setFont(boldFont);
		content.add("br hfill", sharesLabel);
		content.add(infoLabel);
		content.add("br", shareCurrentAlbumButton);
		content.add(removeShareButton);
		sharesScrollPane.setPreferredSize(new Dimension(370, 130));
		content.add("br vtop hfill", sharesScrollPane);
		
		serverControl.setUseExtraSpace(false);
		serverControl.add(startButton);
		serverControl.add(stopButton);
		serverControl.add("br", settingsButton);
		content.add("", serverControl);

		currentShare.add(uriLabel);
		currentShare.add("tab hfill", uri);
		currentShare.add(securitySettingsButton);
		currentShare.add(active);
		currentShare.add("br", localPathLabel);
		currentShare.add("tab hfill", localPath);
		currentShare.add("br", urlLabel);
		currentShare.add("tab", url);
		currentShare.add(copyURLButton);
		currentShare.add("hfill", new JLabel());
		currentShare.add(updateShareButton);
		content.add("br hfill", currentShare);

		// Load shares and add to share list
		shareBean.loadSettings();
		BeanBinder.getProperties(shareBean, settingsDialog);
		List shares = shareBean.getShares();
		sharesList.setListData(shares.toArray());
		
		// Select last share (if any)
		int index = sharesList.getModel().getSize() - 1;
		if (index >= 0) sharesList.setSelectedIndex(index);
	}

	private static class ValidationFailedException extends Exception {
		private String description;
		
		ValidationFailedException(String description) {
			this.description = description;
		}
		
		public String getLocalizedMessage() {
			return description;
		}
	}
	
	/**
	 * Example: "albums//summer/" becomes "/albums//summer/", then "/albums/summer/", then
	 * "/albums/summer". An empty name or "/" ends as "", so its length is at most 1 and it is
	 * rejected; the share's uri is rewritten even then.
	 */
	private void validateShareUri(Share share) throws ValidationFailedException {
		String uri = "/" + share.uri; // Make sure share name starts with "/"
		uri = uri.replaceAll("/+", "/"); // Replace multiple "/" with a single one
		uri = uri.replaceAll("/$", ""); // Remove trailing "/"
		share.uri = uri;
		
		if (uri.length() <= 1) {
			throw new ValidationFailedException(Msg.getString("ui.shareNameError"));
		}
	}

	/**
	 * Returns early when an icon exists, so repeated starts add a single icon; any failure,
	 * including a missing tray library, is only printed.
	 */
	private void addTrayIcon(boolean showMsg) {
		if (trayIcon != null) return;
		
		try {
			// Get tray icon system, and add icon
			SystemTray tray = SystemTray.getDefaultSystemTray();
			trayIcon = new MileNixTrayIcon(parent);
			tray.addTrayIcon(trayIcon);
			
			// Show initial message from tray icon
			if (showMsg) trayIcon.displayMessage(Msg.getString("trayIcon.title"), Msg.getString("trayIcon.message"), 0);
		} catch (Throwable t) {
			System.err.println("Tray Icon trouble: " + t.toString());
		}
	}
	
	/**
	 * Clearing the field lets the next start add a fresh icon.
	 */
	private void removeTrayIcon() {
		if (trayIcon != null) {
			SystemTray tray = SystemTray.getDefaultSystemTray();
			tray.removeTrayIcon(trayIcon);
			trayIcon = null;
		}
	}
	
	/**
	 * Returns null when nothing is selected; otherwise depends on the JList and the bean's list
	 * sharing the same order.
	 */
	private Share getCurrentShare() {
		List shares = shareBean.getShares();
		int index = sharesList.getSelectedIndex();
		if (index >= 0) return (Share) shares.get(index);
		return null;
	}
	
	private void updateCurrentShare() {
		Share share = getCurrentShare();
		if (share != null) {
			uri.setText(share.uri);
			localPath.setText(share.localPath);
			active.setSelected(share.active);
			securityDialog.passwordProtect.setSelected(share.passwordProtect);
			securityDialog.userName.setText(share.userName);
			securityDialog.password.setText(share.password);
			// Running the dialog's action with a null event refreshes its controls to match the
			// restored flag.
			securityDialog.passwordProtectAction.actionPerformed(null); // Update UI components
			updateURL();
		}
	}

	/**
	 * Sets every visible text from Msg, so calling it again relabels the window.
	 */
	public void setTexts() {
		setTitle(Msg.getString("ui.sharePanel"));
		infoLabel.setIcon(infoIcon);
		infoLabel.setToolTipText(Msg.getString("share.infoLabel"));
		sharesLabel.setText(Msg.getString("share.sharesList"));

		shareCurrentAlbumAction.putValue(Action.NAME, Msg.getString("share.shareCurrentAlbum"));
		updateShareAction.putValue(Action.NAME, Msg.getString("share.update"));
		removeShareAction.putValue(Action.NAME, Msg.getString("remove"));
		securitySettingsAction.putValue(Action.NAME, Msg.getString("share.securitySettings"));
		
		serverControl.setTitle(Msg.getString("share.serverControlBorder"));
		closeAction.putValue(Action.NAME, Msg.getString("close"));		
		startAction.putValue(Action.NAME, Msg.getString("share.start"));
		stopAction.putValue(Action.NAME, Msg.getString("share.stop"));
		settingsAction.putValue(Action.NAME, Msg.getString("share.settings"));

		currentShare.setTitle(Msg.getString("share.currentShareBorder"));
		active.setText(Msg.getString("share.active"));
		uriLabel.setText(Msg.getString("share.name"));
		localPathLabel.setText(Msg.getString("share.localPath"));
		urlLabel.setText(Msg.getString("share.url"));
		copyURLAction.putValue(Action.SHORT_DESCRIPTION, Msg.getString("share.urlToolTip"));
	}
	
	private String getFinalURL(String uri) throws IOException, UPNPResponseException {

		//Make sure shareName ends with a '/'
		if (!uri.endsWith("/")) uri += "/";
		
		int port = shareBean.getPort();
		String portStr = ( port == 80 ? "" : ":" + port );
		
		return "http://" + (shareBean.getHostName().length() > 0 ? shareBean.getHostName() : shareBean.getExternalAddress()) + portStr + uri.replaceAll(" ", "%20");
	}

	/**
	 * Same construction as getFinalURL, but with this host's local address.
	 */
	private String getFinalLocalURL(String uri) throws IOException, UPNPResponseException {

		//Make sure shareName ends with a '/'
		if (!uri.endsWith("/")) uri += "/";
		
		int port = shareBean.getPort();
		String portStr = ( port == 80 ? "" : ":" + port );
		
		return "http://" + InetAddress.getLocalHost().getHostAddress() + portStr + uri.replaceAll(" ", "%20");
	}

	/**
	 * While running, a failure to build the URL is ignored, leaving the previous text and copy
	 * state in place.
	 */
	private void updateURL() {
		// Set full URL to share
		if (shareBean.isRunning()) {
			try {
				url.setText(getFinalURL(uri.getText()));
				url.setURL(getFinalURL(uri.getText()));
				copyURLAction.setEnabled(true);
			} catch (UPNPResponseException e) {
			} catch (IOException e) {
			}
		} else {
			url.setText("Web server not running");
			url.setURL(null);
			copyURLAction.setEnabled(false);
		}
	}
	
	public void statusChanged(String msg) {
		System.out.println(msg);
		parent.statusBar.setText(msg);
	}
	
	/**
	 * Lets the main frame enable or disable sharing of the current album.
	 */
	public void setShareCurrentEnabled(boolean enabled) {
		shareCurrentAlbumAction.setEnabled(enabled);
	}
	
}
