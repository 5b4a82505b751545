package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import se.dradedex.component.JSmartDialog;

/**
 * Runs operation() on this thread while a modal dialog blocks the caller; the dialog closes when
 * the operation ends.
 */
public abstract class SlowOperation extends Thread {

	/** The label to show info about the operation */
	private JLabel label;

	/**
	 * The label icon, 16x16 image typically in a series of blinking icons to
	 * indicate that something is going on
	 */
	private Icon icon;

	/** Alternative icon in the series of icons */
	private Icon altIcon;

	/** Flag to indicate if the thread is still alive */
	private boolean alive = true;

	/** Flag to indicate if the operation was aborted */
	private boolean aborted = false;

	/** The result of the operation */
	private Object result;

	/** Throwable caught while running the operation */
	private Throwable throwable;

	/**
	 * The dialog used to show info and a abort button
	 */
	protected JSmartDialog dialog;

	/** Action to abort the operation */
	protected Action abortAction = new AbstractAction(Msg.getString("abort")) {
		public void actionPerformed(ActionEvent e) {
			// Set before abort(), so launch returns false and ignores any failure the abort then
			// causes.
			aborted = true;
			abort();
		}
	};

	/**
	 * Launches and runs the operation
	 * 
	 * @param parent
	 *            The dialog parent
	 * @param messageLabel
	 *            The label to indicate what is going on
	 * @param title
	 *            The dialog title
	 * @return true if the operation finished normaly, false if it was aborted
	 * @throws Throwable
	 *             if the operation failed, the Throwable holds the reason for
	 *             this failure
	 */
	public boolean launch(Dialog parent, final JLabel messageLabel, String title) throws Throwable {
		return launch(parent, messageLabel, null, title);
	}

	/**
	 * Launches and runs the operation
	 * 
	 * @param parent
	 *            The dialog parent
	 * @param messageLabel
	 *            The label to indicate what is going on. Its icon is used as
	 *            blinking icon (if it actually has a icon).
	 * @param altIcon
	 *            Alternative icon to display in the message label when blinking
	 *            (if messageLabel has icon)
	 * @param title
	 *            The dialog title
	 * @return true if the operation finished normaly, false if it was aborted
	 * @throws Throwable
	 *             if the operation failed, the Throwable holds the reason for
	 *             this failure
	 */
	public boolean launch(Dialog parent, final JLabel messageLabel, Icon altIcon, String title) throws Throwable {
		this.label = messageLabel;
		this.altIcon = altIcon;
		// Modal, so setVisible(true) below blocks until run() hides the dialog.
		dialog = new JSmartDialog(parent, true) {
			{
				setTitle(title);
				JComponent c = (JComponent) getContentPane();
				c.setLayout(new BorderLayout());
				c.setBorder(new EmptyBorder(20, 20, 14, 20));

				c.add(SlowOperation.this.label, BorderLayout.CENTER);
				registerActions(SlowOperation.this.abortAction);

				SlowOperation.this.icon = SlowOperation.this.label.getIcon();
				if (SlowOperation.this.icon != null) {
					if (SlowOperation.this.altIcon == null) {
						// With no alternative icon, a transparent image of the same size makes the
						// icon blink on and off.
						BufferedImage bi = new BufferedImage(SlowOperation.this.icon.getIconWidth(),
								SlowOperation.this.icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
						SlowOperation.this.altIcon = new ImageIcon(bi);
					}

					startBlinker();
				}
			}
		};

		start();

		dialog.pack();
		dialog.setVisible(true);

		// An aborted operation's failure is not rethrown; getThrowable still returns it.
		if (throwable != null && !aborted)
			throw throwable;

		return !aborted;
	}

	/**
	 * Gets the Throwable caught while running the operation
	 * 
	 * @return the Throwable, or null if the operation did not fail
	 */
	public Throwable getThrowable() {
		return throwable;
	}

	/**
	 * Sets the result of the operation
	 * 
	 * @param result
	 */
	public void setResult(Object result) {
		this.result = result;
	}

	public Object getResult() {
		return result;
	}

	/**
	 * Runs the operation
	 */
	@Override
	public void run() {
		try {
			operation();
		} catch (Throwable t) {
			// Kept here and rethrown by launch on the caller's thread.
			throwable = t;
		}
		// Clearing alive lets the blinker stop within about one second.
		alive = false;
		dialog.setVisible(false);
		dialog.dispose();
	}

	/**
	 * Performs the slow operation.
	 * 
	 * @throws Throwable
	 *             if something goes wrong it is thrown
	 */
	public abstract void operation() throws Throwable;

	/**
	 * This method is called when the abort button is pressed.
	 */
	public abstract void abort();

	/**
	 * Swaps icons every 500 ms. The loop checks alive only after restoring the original icon, so
	 * it normally ends showing that icon.
	 */
	private void startBlinker() {
		Thread blinkerThread = new Thread("Blinker thread") {
			public void run() {
				try {
					while (alive) {
						sleep(500);
						label.setIcon(altIcon);
						sleep(500);
						label.setIcon(icon);
					}
				} catch (InterruptedException e) {
					// Just leave...
				}
			}
		};
		blinkerThread.start();
	}
}
