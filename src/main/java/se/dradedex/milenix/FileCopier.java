/*
 * Copies a list of files and folders into an album's folder on a daemon worker thread while the
 * calling thread blocks, showing a modal progress dialog only if the work lasts longer than 1500
 * ms. The worker first walks the inputs to count items and sum bytes, then copies plain files and
 * recursive folder contents, adding to a running byte total and queueing progress updates on the
 * Swing event thread. Aborting sets a flag that the size and copy walks check, ending the worker
 * with an exception it swallows. The caller and the worker share the done flag under this object's
 * monitor; the worker sets it and notifies, and copyFiles then returns the copied paths.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import se.dradedex.component.JPlainButton;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.DataSizeFormatter;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.Platform;
import se.dradedex.util.Stopwatch;

/**
 * Handles copying of files to an album folder.
 */
public class FileCopier {
    /**
     * Used by both the size walk and the copy walk, so nested entries skipped while copying are
     * also left out of the byte total.
     */
    private static MileNixFileFilter mileNixFilter = new MileNixFileFilter();
    private JFrame parentWindow;
    private JCopyDialog dialog;
    private boolean aborted;
    private boolean done;
    /**
     * When false, any input whose name already exists in the album stops the whole copy with an
     * IOException.
     */
    private boolean allowDuplicates = false;
    /**
     * Replaced at the start of each copy run and handed back to the caller by copyFiles.
     */
    private List<File> copiedFiles = new ArrayList<File>();
    private int items;
    private long processedBytes;
    private long totalBytes;
    private Stopwatch timer = new Stopwatch();

    public FileCopier(JFrame parentWindow) {
    	this.parentWindow = parentWindow;
        dialog = new JCopyDialog(parentWindow, Msg.get("ui.copy"));
    }

    /**
     * Copies the files and directories in the list to the album
     * represented by the parentObject and returns a list of the
     * copied files.
     */
    public List<File> copyFiles(final List<File> files, final AlbumObject parentObject) {
        // Any exception except an abort is shown on the event thread; in every case the dialog is
        // then hidden and the waiting caller is released.
        Thread copierThread = new Thread("copier") {
            public void run() {
                try {
                    doCopyFiles(files, parentObject);
                } catch (OperationAbortedException ex) {
                    // The user aborted the copy operation. Simply quit
                } catch (final Exception ex) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            Debug.showFriendlyErrorDialog(parentWindow, ex);
                        }
                    });
                }
                // notify must be called while holding the monitor the caller waits on, and done is
                // set under that lock so the caller's checks see it.
                synchronized (FileCopier.this) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            dialog.setVisible(false);
                        }
                    });
                	done = true;
                    FileCopier.this.notify();
                }
            }
        };
        // A daemon thread does not keep the JVM running if the application exits mid-copy.
        copierThread.setDaemon(true);
        // Reset before the worker starts so a true left from an earlier call cannot skip the wait.
        done = false;
        copierThread.start();
        // The worker's notify ends this wait early; if it finished even before the wait began, the
        // done check below still sees it.
        synchronized (this) {
        	try {
                // Only show dialog if copying takes more than 1500ms
                wait(1500);
            } catch (InterruptedException e) {
            }
        }
        if (!done) {
        	dialog.pack();
            dialog.pack();
            dialog.setLocationRelativeTo(parentWindow);
            // A modal dialog blocks here until hidden, by the worker or the abort button; the loop
            // below then waits for the worker if it is not yet finished.
            dialog.setVisible(true);
        	// Here we wait until the copy operation is done...
            synchronized (this) {
                // Looping on done covers spurious wakeups and interrupts, which are ignored.
                while (!done) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        return copiedFiles;
    }

    /**
     * Copies the files and directories in the list to the album
     * represented by parent
     */
    private void doCopyFiles(List<File> files, AlbumObject parent) throws IOException, OperationAbortedException {
    	copiedFiles = new ArrayList<File>();
        aborted = false;
        items = 0;
        processedBytes = 0;
        totalBytes = 0;
        timer.reset();
        File dest = parent.getFile();
        dialog.setHeader(Msg.get("ui.calculatingSize") + "...");
        totalBytes = calculateTotalSize(files);
        // items now holds the count from the size pass, including entries inside folders.
        dialog.setHeader(Msg.get("ui.copyingItems", items, dest.getName()));
    	timer.start();
        for (File f : files) {
        	// Files earlier in the list have already been copied when this throws, and they stay
        	// in place.
        	if (!allowDuplicates && parent.containsName(f.getName())) {
        		throw new IOException(Msg.get("edit.objectAlreadyExists", f.getName()));
        	}
            if (f.isDirectory()) {
            	// Copying a folder into itself or into one of its own subfolders would keep
            	// finding the new copy while recursing.
            	if (f.equals(parent.getFile()) || IO.isSubdirectoryOf(parent.getFile(), f)) { //Trying to copy a folder into itself
                    throw new IOException(Msg.get("ui.invalidFolderCopyError", f.getName()));
                }
                // Folders are recorded before their contents are copied, plain files only after a
                // successful copy.
                copiedFiles.add(new File(dest, f.getName()));
                copyDir(f, dest);
            } else {
                copyPlainFile(f, dest);
                copiedFiles.add(new File(dest, f.getName()));
            }
        }
    }

    private void copyDir(File src, File dest) throws IOException {
        File dir = new File(dest, src.getName());
        dir.mkdir();
        // listFiles returns null if src cannot be listed, leaving the new folder empty.
        File[] files = src.listFiles(mileNixFilter);
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    copyDir(f, dir);
                } else {
                    copyPlainFile(f, dir);
                }
            }
        }
    }

    private void copyPlainFile(File src, File dest) throws IOException {
        // Abort is only checked between files, so a file being copied is finished first; the
        // exception unwinds through copyDir and doCopyFiles.
        if (aborted) {
            throw new OperationAbortedException();
        }
        IO.copyFile(src, dest);
        // Only the source's own length counts, so copied thumbnails do not move the progress bar.
        processedBytes += src.length();
        // Files the filter accepts only for having an icon bring their thumbnail file along when
        // one exists.
        if (!FileFilters.isFileSupported(src)) {
            File thumbFile = IO.thumbFile(src);
            if (thumbFile.exists()) {
                IO.copyFile(thumbFile, dest);
            }
        }
        // Swing components may only be touched on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateProgress();
		}
		});
    }

    public void abort() {
        aborted = true;
    }

    public boolean isAllowDuplicates() {
		return allowDuplicates;
	}

	public void setAllowDuplicates(boolean allowDuplicates) {
		this.allowDuplicates = allowDuplicates;
	}

	/**
	 * Every top-level entry counts as an item and top-level plain files are sized without the
	 * filter.
	 */
	private long calculateTotalSize(List<File> files) {
        long size = 0;
        for (File f : files) {
            items++;
            size += f.isDirectory() ? calculateDirSize(f) : f.length();
        }
        return size;
    }

    private long calculateDirSize(File dir) {
        long size = 0;
        if (aborted) {
            throw new OperationAbortedException();
        }
        File[] files = dir.listFiles(mileNixFilter);
        if (files != null) {
            for(File f : files) {
                items++;
                if (f.isDirectory()) {
                    size += calculateDirSize(f);
                } else {
                    size += f.length();
                }
            }
        }
        return size;
    }

    /**
     * Filters out files that are unsupported by MileNix
     */
    private static class MileNixFileFilter implements FileFilter {
        public boolean accept(File f) {
            return f.isDirectory() || FileFilters.isFileSupported(f) || FileFilters.hasIcon(f);
        }
    }

    /**
     * Example: 30 MB of 120 MB processed after 6000 ms gives 25%, a projected total of 24000 ms
     * and 18 seconds left.
     */
    public void updateProgress() {
    	// Skipped for empty input to avoid dividing by zero.
    	if (totalBytes > 0) {
        	dialog.setPercentDone((int)(100 * processedBytes / totalBytes));
        }
    	String timeLeftString = "";
    	long elapsed = timer.getMillis();
    	// Only show this after 3 seconds of processing...
    	if (elapsed > 3000 && processedBytes > 0) {
    		long totalMillis = totalBytes * elapsed / processedBytes;
    		// The cast applies before the division; estimates under one second are shown as one
    		// second.
    		int secsLeft = (int) (totalMillis - elapsed) / 1000;
    		if (secsLeft < 1) {
    			secsLeft = 1;
    		}
    		timeLeftString = " - " + formatTimeLeft(secsLeft);
    	}
        dialog.lowerLabel.setText(Msg.get("progress.processingInfo2", DataSizeFormatter.format(processedBytes), DataSizeFormatter.format(totalBytes)) + timeLeftString);
    }

    /**
     * Integer division truncates: 4000 seconds gives 1 hour, exactly 3600 falls to the minute
     * branch as 60 minutes, and 90 gives 1 minute.
     */
    private static String formatTimeLeft(int secsLeft) {
    	String unit;
		int value;
		if (secsLeft > 3600) {
			value = secsLeft / 3600;
			unit = value > 1 ? "ui.hours" : "ui.hour";
		} else if (secsLeft > 60) {
			value = secsLeft / 60;
			unit = value > 1 ? "ui.minutes" : "ui.minute";
		} else {
			value = secsLeft;
			unit = value > 1 ? "ui.seconds" : "ui.second";
		}
    	return Msg.get("ui.timeEstimate", value, Msg.get(unit));
	}

    /**
     * Shows the header, a 0 to 100 progress bar, an abort button and a byte-count line with the
     * time estimate.
     */
    private class JCopyDialog extends JDialog {
        JLabel upperLabel = new JLabel();
        JLabel icon = new JLabel(Icons.getIcon("large.documents"));
        JProgressBar progressBar = new JProgressBar(0, 100);
        JButton abortButton = new JPlainButton(Icons.getIcon("small.abort"), Icons.getIcon("small.abort1"));
        JLabel lowerLabel = new JLabel(" ");

        public JCopyDialog(JFrame owner, String title) {
            // Modal, so setVisible(true) blocks the copyFiles caller until it is hidden.
            super(owner, title, true);
            init();
        }

        private void init() {
        	setResizable(false);
        	addWindowListener(new WindowAdapter() {
        		public void windowClosing(WindowEvent event) {
        			// Closing the window only raises the flag; the worker stops at the next file
        			// or folder it checks.
        			abort();
        		}
        	});
            abortButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                abort();
            }});
            if (Platform.isMac()) {
                setSmallerFont(upperLabel);
                setSmallerFont(lowerLabel);
            }
            JPanel outer = new JPanel(new BorderLayout(8, 0));
            outer.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 2));
            setContentPane(outer);
            outer.add(icon, BorderLayout.WEST);
            JPanel content = new JPanel(new RiverLayout());
            outer.add(content, BorderLayout.CENTER);
            content.add("hfill", upperLabel);
            content.add("br hfill", progressBar);
            // No "br", so the abort button sits on the same row as the progress bar.
            content.add("", abortButton);
            content.add("br hfill", lowerLabel);
            // Gives the dialog a sensible width of about 400 pixels
            setMinimumSize(new Dimension(400, 1));
        }

        public void setHeader(String s) {
            upperLabel.setText(s);
        }

        public void setPercentDone(int percent) {
            progressBar.setValue(percent);
        }

        private void setSmallerFont(JComponent comp) {
            Font f = comp.getFont();
            // Shrinks the current font by one point, keeping its family and style.
            comp.setFont(f.deriveFont(f.getSize2D() - 1f));
        }
    }
}
