/*
 * Shows a modal dialog asking the user to support the program, and decides from stored user
 * preferences whether it should appear. shouldShow returns false for recorded supporters, for a
 * program version not newer than the one the user suppressed, for accounts that are donors or not
 * free (recording them as supporters), and within 24 hours of the last showing. The donate button,
 * the later button and window closing each call onClosing first, which saves the suppression
 * version when the checkbox is ticked and always saves the time shown.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

import se.dradedex.component.RiverLayout;
import se.dradedex.component.WrappableJLabel;
import se.dradedex.util.Debug;
import se.dradedex.util.VersionNumber;

public class JDonateDialog extends JDialog {

	private static final String SUPRESS_DONATE_DIALOG_FOR = "supressDonateDialogFor";
	private static final String DONATE_DIALOG_LAST_SHOWN = "donateDialogLastShown";
	private static final String MILENIX_SUPPORTER = "mileNixSupporter";

	JCheckBox dontShowAgain = new JCheckBox(Msg.get("ui.dontShowAgain"));

	Action donateAction = new AbstractAction(Msg.get("ui.donate")) {
		
		public void actionPerformed(ActionEvent e) {
			// Runs before the browser is opened so the choice and timestamp are saved even if
			// opening the URL fails.
			onClosing();
			try {
				// Stays null when nobody is signed in and no account profile exists, in which case
				// the URL carries no cid parameter.
				String cid = null;
				SignInManager sim = SignInManager.getInstance();
				if (sim.isSignedIn()) {
					cid = AccountManager.getCid(sim.getUserName(), sim.getPassword());
				} else {
					AccountProfile profile = AccountManager.getInstance().getFirstMyjalbumAccount();
					
					if (profile != null) {
						cid = AccountManager.getCid(profile);
					}
				}
				
				// With a cid of 42 the URL becomes the supporting URL plus
				// "?referrer=milenixDonateDialog&cid=42".
				BrowserLauncher.openURL(MileNixSite.getInstance().getSupportingUrl()+"?referrer=milenixDonateDialog"+(cid != null ? ("&cid="+cid) : ""));
				// Reached only if the browser opened; on IOException the dialog stays open behind
				// the error dialog.
				setVisible(false);
			} catch (IOException ex) {
				Debug.showErrorDialog(JDonateDialog.this, ex);
			}
		}
	};

	Action laterAction = new AbstractAction(Msg.get("ui.later")) {
		
		public void actionPerformed(ActionEvent e) {
			onClosing();
			setVisible(false);
		}
	};

	public JDonateDialog(MileNixFrame owner) {
		// Modal, so a caller's setVisible(true) blocks until one of the actions hides the dialog.
		super(owner, Msg.get("ui.supportingMileNixMenu"), true);
		init();
	}

	private void onClosing() {
		// Record the user's choice and when the dialog was last shown.
		try {
			Preferences prefs = Preferences.userNodeForPackage(JDonateDialog.class);
			if (dontShowAgain.isSelected()) {
				// Record that we don't want to bother the user until the program version changes.
				prefs.put(SUPRESS_DONATE_DIALOG_FOR, AlbumBean.getInternalVersion());
			}
			// Written on every close, ticked or not, so shouldShow waits a full day before
			// offering the dialog again.
			prefs.putLong(DONATE_DIALOG_LAST_SHOWN, new Date().getTime());
		} catch (Throwable t) {
			// Preferences not available.
			System.err.println(t);
		}
		
	}
	private void init() {
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				onClosing();
			}
		});

		JPanel panel = new JLogoPanel(Icons.getImage("decorations.dorhandstanding"));
		setContentPane(panel);
		panel.setLayout(new BorderLayout());
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		buttonPanel.setOpaque(false);
		buttonPanel.add(new JButton(laterAction));
		JButton donateButton = new JButton(donateAction);
		// Pressing Enter triggers the donate action.
		getRootPane().setDefaultButton(donateButton);
		buttonPanel.add(donateButton);
		panel.add(buttonPanel, BorderLayout.SOUTH);
		
		JPanel centerPanel = new JPanel(new RiverLayout());
		centerPanel.setOpaque(false);
		WrappableJLabel message = new WrappableJLabel(Msg.get("ui.donateInfo"));
		message.setPreferredWidth(360);
		centerPanel.add("hfill vfill", message);
		centerPanel.add("p", dontShowAgain);
		panel.add(centerPanel, BorderLayout.CENTER);
		
		// The 110-pixel left inset keeps the text and buttons clear of the picture that JLogoPanel
		// paints at the bottom left.
		panel.setBorder(BorderFactory.createEmptyBorder(4, 110, 10, 10));
		pack();
		setLocationRelativeTo(getParent());
	}

	public static boolean isSupporter() {
		try {
			Preferences prefs = Preferences.userNodeForPackage(JDonateDialog.class);
			return prefs.getBoolean(MILENIX_SUPPORTER, false);
		} catch (Throwable t) {
			// Preferences not available.
		}
		return false;
	}
	
	public static boolean shouldShow() {
		// Is the user registered as a supporter?
		try {
			Preferences prefs = Preferences.userNodeForPackage(JDonateDialog.class);
			if (prefs.getBoolean(MILENIX_SUPPORTER, false)) {
				return false;
			}
			
			// With nothing stored, the default "1.0" lets any newer internal version pass the next
			// check.
			String supressedVersion = prefs.get(SUPRESS_DONATE_DIALOG_FOR, "1.0");
			
			// Stored 2.1 with running 2.1 hides the dialog; running 2.2 shows it again, so ticking
			// the checkbox lasts only until the version changes.
			if (new VersionNumber(AlbumBean.getInternalVersion()).compareTo(new VersionNumber(supressedVersion)) <= 0) {
				return false;
			}

			// Is the user a donator?
			AccountManager.AccountStatus status = MileNixContext.getInstance().getFrame().accountStatusPanel.getStatus();
			if (status != null && (status.isDonor() || !status.isFree())) {
				// A Donor! User is a donator! :-)
				prefs.putBoolean(MILENIX_SUPPORTER, true); // Don't ask next time.
				return false;
			}
			
			long lastShown = prefs.getLong(DONATE_DIALOG_LAST_SHOWN, 0);
			
			// Only show this now and then.
			if (new Date().getTime() - lastShown < 24 * 60 * 60 * 1000) {
				return false; // But not too often.
			}
			
			return true;
		} catch (Throwable t) {
			// Preferences not available.
		}
		return false;
	}
	
	private static class JLogoPanel extends JPanel {
		Image image;

		public JLogoPanel(Image im) {
			image = im;
		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			getInsets();
			// Places the image's bottom edge on the panel's bottom edge at x = 0, so it stays
			// anchored as the dialog grows.
			g.drawImage(image, 0, getHeight() - image.getHeight(null), null);
		}
	}
}
