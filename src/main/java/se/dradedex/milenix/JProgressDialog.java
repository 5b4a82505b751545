/*
 * A progress dialog for album generation that receives start and finish events for each image from
 * the thread that fires them, and posts every widget update to the Swing thread with invokeLater.
 * Pause works by blocking the firing thread in wait() inside the synchronized start callback until
 * the pause button is released or the user aborts, either of which calls notifyAll. Aborting sets
 * a flag that each later event passes on through abortProcessing. When the processed count reaches
 * the total, the dialog switches to a finished state showing a Close button and the elapsed time,
 * and from then on the callbacks do nothing. Showing the dialog through updateStateAndSetVisible
 * resets this state for the next run.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import se.dradedex.component.JIconToggleButton;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.Stopwatch;

public class JProgressDialog extends JDialog implements AlbumBeanListener {
	private JPanel thePanel = new JPanel();
	private JPanel mainPanel = new JPanel();
	private JPanel buttonPanel = new JPanel();
	private JButton abortOrCloseButton = new JButton();
	private JButton viewAlbumButton = new JButton();
	private JToggleButton pauseButton = new JIconToggleButton();
	private JLabel directory = new JLabel();
	private JProgressBar progressBar = new JProgressBar();
	private JLabel file = new JLabel();
	private JLabel timeInfo = new JLabel();
	private Stopwatch timer = new Stopwatch();
	/**
	 * Set by abort, close or window closing while work is unfinished, and cleared each time the
	 * dialog is shown again.
	 */
	boolean abort = false;
	/**
	 * Set only on the Swing thread in setDialogToFinishedState; once true, the listener callbacks
	 * return at once and closing no longer sets abort.
	 */
	private boolean finished = false;
	/**
	 * Used to centre the dialog, and cast to MileNixFrame when the preview button is built.
	 */
	private Window parent;

	/**
	 * Goes through init, which builds the full set of buttons, preview and pause included.
	 */
	public JProgressDialog(Frame parent, String title, boolean modal) {
		super(parent, title, modal);
		this.parent = parent;
		init();
	}

	/**
	 * Defaults abortOnly to true, so only the abort/close button is built.
	 */
	public JProgressDialog(Dialog parent, String title, boolean modal) {
		this(parent, title, modal, true);
	}

	public JProgressDialog(Dialog parent, String title, boolean modal, boolean abortOnly) {
		super(parent, title, modal);
		this.parent = parent;
		try {
			initComponents(abortOnly);
			pack();
			setResizable(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void init() {
		try {
			initComponents(false);
			pack();
			setResizable(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Unless abortOnly is set, the parent is cast to MileNixFrame to borrow its preview action.
	 */
	private void initComponents(boolean abortOnly) throws Exception {
		thePanel.setLayout(new BorderLayout());
		if (!abortOnly) {
			viewAlbumButton.setAction(((MileNixFrame) parent).actions.viewAlbumAction);
			viewAlbumButton.setText(Msg.getString("ui.preview"));
			viewAlbumButton.setIcon(new ImageIcon(JProgressDialog.class.getResource("images/earth_view.png")));
			// Runs alongside the borrowed preview action; it closes the dialog only after the run
			// has finished, so previewing mid-run leaves the dialog open.
			viewAlbumButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent actionEvent) {
					if (finished) {
						dispose();
					}
				}
			});
			getRootPane().setDefaultButton(viewAlbumButton);
			pauseButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					pauseButton_actionPerformed(e);
				}
			});
			pauseButton.setText(Msg.getString("progress.pause"));
			pauseButton.setIcon(new ImageIcon(MileNixFrame.class.getResource("images/media_pause.png")));
		}
		abortOrCloseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				abortOrClosePerformed(e);
			}
		});
		abortOrCloseButton.setText(Msg.getString("abort"));
		abortOrCloseButton.setIcon(new ImageIcon(MileNixFrame.class.getResource("images/media_stop.png")));
		Dimension preferredSize = abortOrCloseButton.getPreferredSize();
		// Widens the button by a quarter, for example 80 px becomes 100 px, keeping its height.
		abortOrCloseButton.setPreferredSize(new Dimension((int) (preferredSize.width * 1.25),
				preferredSize.height));
		buttonPanel.setLayout(new RiverLayout());
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		mainPanel.setLayout(new RiverLayout());
		directory.setText(Msg.getString("progress.processingInfo"));
		file.setText(Msg.getString("progress.fileInfo"));
		timeInfo.setText(Msg.getString("progress.estimatedTimeLeftInfo"));
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				this_windowClosing(e);
			}
		});
		getContentPane().add(thePanel);
		thePanel.add(mainPanel, BorderLayout.CENTER);
		mainPanel.add(directory, null);
		mainPanel.add("br", file);
		mainPanel.add("br", Box.createRigidArea(new Dimension(4, 4)));
		mainPanel.add("br hfill", progressBar);
		mainPanel.add("br", Box.createRigidArea(new Dimension(4, 4)));
		mainPanel.add("br", timeInfo);
		thePanel.add(buttonPanel, BorderLayout.SOUTH);
		if (!abortOnly) {
			buttonPanel.add("center", viewAlbumButton);
			buttonPanel.add(pauseButton);
		}
		buttonPanel.add("center", abortOrCloseButton);
		// Bound on the layered pane with WHEN_IN_FOCUSED_WINDOW so Escape acts as abort/close
		// wherever focus sits; the null event is never read.
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		JComponent pane = getLayeredPane();
		Action closeAction = new AbstractAction("close") {
			@Override
			public void actionPerformed(ActionEvent e) {
				abortOrClosePerformed(null);
			}
		};
		pane.registerKeyboardAction(closeAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Pads to two digits: 7 gives "07", 42 gives "42".
	 */
	private static String twoDigits(int x) {
		if (x < 10) {
			return "0" + x;
		} else {
			return "" + x;
		}
	}

	/**
	 * 3725 seconds gives hours 1, minutes 2, seconds 5, so "1:02:05"; hours are not padded.
	 */
	private static String timerFormat(int secs) {
		int hours = secs / 3600;
		int minutes = (secs % 3600) / 60;
		int seconds = secs % 60;
		return hours + ":" + twoDigits(minutes) + ":" + twoDigits(seconds);
	}

	@Override
	public synchronized void imageProcessingStarted(final AlbumBeanEvent e) {
		if (finished)
			return;
		if (pauseButton.isSelected()) {
			try {
				wait();
			} catch (InterruptedException ex) {
			}
		}
		// Shows the dialog on the first event of a run, which also resets its state.
		if (!isVisible() && !abort) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateStateAndSetVisible(true);
				}
			});
		}
		if (abort) {
			e.abortProcessing();
		}
		SwingUtilities.invokeLater(new Runnable() { // Ensure on Swing thread
					@Override
					public void run() {
						// The timer is stopped after a reset, so this block runs on the first
						// event of a run: it starts timing and fills in the initial counts.
						if (!timer.isRunning()) {
							timer.start();
							directory.setText(Msg.getString("progress.processingInfo"));
							directory.setVisible(true);
							file.setText(e.msg);
							file.setVisible(true);
							if (!progressBar.isIndeterminate()) {
								progressBar.setValue(e.processedFiles);
								progressBar.setMaximum(e.totalFiles);
								progressBar.setStringPainted(true);
								progressBar.setString(MessageFormat.format(
										Msg.getString("progress.processingInfo2"), new Integer(
												e.processedFiles), new Integer(e.totalFiles)));
							}
						}
						directory.setText(Msg.getString("progress.processingInfo") + " "
								+ e.directory);
						file.setText(e.msg);
					}
				});
	}

	@Override
	public synchronized void imageProcessingFinished(final AlbumBeanEvent e) {
		if (finished)
			return;
		if (abort) {
			e.abortProcessing();
		}
		SwingUtilities.invokeLater(new Runnable() { // Ensure on Swing thread
					@Override
					public void run() {
						final int processedImages = e.processedFiles;
						// Only moves forward, so an event carrying a count no higher than the
						// bar's current value changes nothing. This also means processedImages is
						// at least 1 below, since the bar value is never negative.
						if (progressBar.getValue() < processedImages) {
							if (!progressBar.isIndeterminate()) {
								progressBar.setValue(processedImages);
								progressBar.setMaximum(e.totalFiles);
								progressBar.setStringPainted(true);
								progressBar.setString(MessageFormat.format(
										Msg.getString("progress.processingInfo2"), new Integer(
												processedImages), new Integer(e.totalFiles)));
							}
							if (processedImages < e.totalFiles) {
								long elapsed = timer.getMillis();
								// Scales elapsed time linearly: 10 of 40 files in 30000 ms gives
								// 120000 ms total, 90000 ms left, shown as "0:01:30".
								long totalMillis = e.totalFiles * elapsed / processedImages;
								int secsLeft = (int) (totalMillis - elapsed) / 1000;
								timeInfo.setText(Msg.getString("progress.estimatedTimeLeftInfo")
										+ " " + timerFormat(secsLeft));
							} else {
								// Reached once the processed count equals the total.
								setDialogToFinishedState();
							}
						}
					}
				});
	}

	void setDialogToFinishedState() {
		final JDialog theDialog = this;
		SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Two finish requests can both be queued before either runs; the second
						// one returns here.
						if (finished) { // Happening while waiting for
										// SwingUtilities.invokeLater
							return;
						}
						finished = true;
						progressBar.setIndeterminate(false);
						progressBar.setValue(progressBar.getMaximum());
						pauseButton.setEnabled(false);
						abortOrCloseButton.setText(Msg.getString("close"));
						directory.setVisible(false);
						file.setText(Msg.getString("ui.albumGenerationDone"));
						timer.stop();
						long secsElapsed = timer.getMillis() / 1000;
						timeInfo.setText(Msg.getString("progress.timeElapsedInfo") + " "
								+ timerFormat((int) secsElapsed));
						// On Mac an unfocused dialog is hidden and shown again to raise it; on
						// other platforms toFront and requestFocus are used.
						if (MileNix.isMac()) {
							if (!theDialog.isFocused()) {
								// Re-show the dialog to bring it to front
								theDialog.setVisible(false);
								theDialog.setVisible(true);
							}
						} else {
							theDialog.toFront();
							theDialog.requestFocus();
						}
					}
				});
	}

	@Override
	public void errorOccured(Throwable t, File f) {
	}

	/**
	 * Hides the dialog first. If the run is unfinished, it also sets abort and releases pause so
	 * that a thread waiting in imageProcessingStarted wakes up, sees the flag and passes it on.
	 * After a finished run this only closes the dialog.
	 */
	synchronized void abortOrClosePerformed(ActionEvent e) {
		updateStateAndSetVisible(false);
		if (!finished) {
			abort = true;
			pauseButton.setSelected(false);
			notifyAll();
		}
	}

	/**
	 * Stopping the timer keeps paused time out of the estimate. Selecting the button does not
	 * block anything by itself: the firing thread blocks at its next start event. Deselecting it
	 * restarts the timer and wakes that thread.
	 */
	synchronized void pauseButton_actionPerformed(ActionEvent e) {
		if (pauseButton.isSelected()) {
			timer.stop();
		} else {
			timer.start();
			notifyAll();
		}
	}

	public void setIndeterminate(boolean b) {
		progressBar.setIndeterminate(b);
	}

	/**
	 * Centres the dialog on the parent: a parent at (100,50) sized 800x600 with a 400x200 dialog
	 * gives (300,250). It then clears labels, bar, timer and flags, and restores the abort caption
	 * before showing.
	 */
	public void updateStateAndSetVisible(boolean visible) {
		if (visible) {
			pauseButton.setSelected(false);
			pauseButton.setEnabled(true);
			Dimension parentSize = parent.getSize();
			Dimension mySize = getSize();
			Point loc = parent.getLocation();
			setLocation(loc.x + (parentSize.width - mySize.width) / 2, loc.y
					+ (parentSize.height - mySize.height) / 2);
			directory.setText(" ");
			file.setText(" ");
			timeInfo.setText(" ");
			progressBar.setValue(0);
			progressBar.setString("");
			timer.reset();
			abort = false;
			finished = false;
			abortOrCloseButton.setText(Msg.getString("abort"));
			abortOrCloseButton.setIcon(new ImageIcon(MileNixFrame.class.getResource("images/media_stop.png")));
		}
		super.setVisible(visible);
	}

	/**
	 * Sets the abort flag and wakes a paused processing thread; it sees the flag on its next event.
	 */
	synchronized void this_windowClosing(WindowEvent e) {
		// Unlike abortOrClosePerformed it does not hide the dialog itself; the JDialog default
		// close operation hides it.
		if (!finished) {
			abort = true;
			pauseButton.setSelected(false);
			notifyAll();
		}
	}
}
