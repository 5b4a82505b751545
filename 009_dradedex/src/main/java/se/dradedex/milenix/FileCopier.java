/*
 * Copies a list of files and folders into an album object's folder on a background daemon thread
 * while the calling thread blocks until that copy ends. The caller waits up to 1.5 seconds and, if
 * the copy is still running, shows a modal progress dialog whose abort button and close box set a
 * flag that the worker checks before each file and while sizing folders. The worker first totals
 * bytes and item counts, then copies each entry, recursing into folders through one shared filter,
 * and posts progress updates to the Swing event thread. The destination paths gathered in
 * copiedFiles are what the caller gets back.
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
 * Copies files in step so they can be aborted. A custom dialog with a progress
 * bar and an abort button is shown during the copy.
 * 
 */
public class FileCopier {
    /**
     * Accepts folders and files that FileFilters reports as supported or as having an icon; sizing
     * and copying both use it, so the byte totals cover the same entries that get copied.
     */
    private static MileNixFileFilter mileNixFilter = new MileNixFileFilter();

    private JFrame parentWindow;
    private JCopyDialog dialog;
    /**
     * Set by abort and checked by copyPlainFile and calculateDirSize, which throw
     * OperationAbortedException once it is true.
     */
    private boolean aborted;
    /**
     * Guarded by this object's monitor: the worker sets it and calls notify, and copyFiles waits
     * on it.
     */
    private boolean done;

    /**
     * The files successfully copied.
     */
    private List<File> copiedFiles = new ArrayList<File>();
    
    // These fields are only used for progress display
    private int items;
    /**
     * Progress percent is 100 * processedBytes / totalBytes, and the time estimate scales elapsed
     * time by the same ratio.
     */
    private long processedBytes;
    private long totalBytes;
    private Stopwatch timer = new Stopwatch();

    public FileCopier(JFrame window) {
        parentWindow = window;
        dialog = new JCopyDialog(window, Msg.get("ui.copy"));
    }

    /**
     * Blocks until the worker thread finishes, whether by success, abort or error, then returns
     * the destinations recorded up to that point, so after a failure the list holds only what was
     * reached before it.
     */
    public List<File> copyFiles(final List<File> files, final AlbumObject dest) {
        Thread copierThread = new Thread("copier") {
            @Override
            public void run() {
                try {
                    doCopyFiles(files, dest);
                }
                catch (final OperationAbortedException ex) {
                    // Nothing
                }
                catch (final Exception ex) {
                    // Errors are shown through invokeLater because Swing components must be
                    // touched on the event thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            Debug.showFriendlyErrorDialog(parentWindow, ex);
                        }
                    });
                }
                // Setting done and notifying inside the monitor means a caller that checked done
                // and then waits cannot miss the signal; hiding the dialog is queued to the event
                // thread.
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
        done = false;
        copierThread.setDaemon(true); // Quit even though the copying is not done.
        copierThread.start();
        synchronized (this) {
            try {
                // Returns after at most 1.5 s, or earlier when the worker's notify signals a
                // finished copy.
                this.wait(1500);
            }
            catch (InterruptedException ex) {
            }
        }

        /* Only show dialog when the process takes longer than 1.5 s,
         * so it does not flash up for short copies. */
        if (!done) {
            dialog.pack();
            dialog.pack(); // Packed twice to settle the window size
            dialog.setLocationRelativeTo(parentWindow);
            // The dialog is modal, so this call blocks until the worker or the abort button hides
            // it.
            dialog.setVisible(true);
            synchronized (this) {
                // Looping on done covers an abort that hides the dialog before the worker has
                // stopped, as well as wakeups without a notify.
                while (!done) {
                    try {
                        this.wait();
                    }
                    catch (InterruptedException ex) {
                    }
                }
            }
        }
        return copiedFiles;
    }

    /**
     * Resets every per-run field first, so one FileCopier can run several copies one after
     * another.
     */
    private void doCopyFiles(List<File> files, AlbumObject ao) throws IOException, OperationAbortedException {
        // Reset all fields
        copiedFiles = new ArrayList<File>();
        aborted = false;
        items = 0;
        processedBytes = 0L;
        totalBytes = 0L;
        timer.reset();

        File dest = ao.getFile();

        dialog.setHeader(Msg.get("ui.calculatingSize") + "...");
        // Also fills items as a side effect, so the header shows a count that includes nested
        // entries.
        totalBytes = calculateTotalSize(files);
        dialog.setHeader(Msg.get("ui.copyingItems", Integer.valueOf(items), dest.getName()));
        timer.start();

        for (File f : files) {
            // A name already in the album stops the whole run; entries copied before it stay
            // copied and remain in copiedFiles.
            if (ao.containsName(f.getName())) {
                throw new IOException(Msg.get("edit.objectAlreadyExists", f.getName()));
            }

            if (f.isDirectory()) {
                // Copying a folder into itself or into one of its own subfolders is refused, since
                // the recursion would copy into the tree it is reading.
                if (f.equals(ao.getFile()) || IO.isSubdirectoryOf(ao.getFile(), f)) {
                    throw new IOException(Msg.get("ui.invalidFolderCopyError", f.getName()));
                }
                // Recorded before recursing, so a folder that is only partly copied when an abort
                // or error occurs is still reported.
                copiedFiles.add(new File(dest, f.getName()));
                copyDir(f, dest);
            }
            else {
                copyPlainFile(f, dest);
                copiedFiles.add(new File(dest, f.getName()));
            }
        }
    }

    private void copyDir(File src, File dest) throws IOException {
        File dir = new File(dest, src.getName());
        // An existing folder is reused. Only entries accepted by mileNixFilter are copied, and an
        // unreadable folder copies nothing.
        dir.mkdir();

        File[] files = src.listFiles(mileNixFilter);
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    copyDir(f, dir);
                }
                else {
                    copyPlainFile(f, dir);
                }
            }
        }
    }

    private void copyPlainFile(File src, File dest) throws IOException {
        if (aborted) {
            throw new OperationAbortedException();
        }
        
        IO.copyFile(src, dest);
        // Only the source file's length is added; a copied thumbnail adds no bytes to the
        // progress.
        processedBytes += src.length();
        
        if (!FileFilters.isFileSupported(src)) {
            /* Also copy thumbnail file, if this is a non-image file. */
            File thumbFile = IO.thumbFile(src);
            if (thumbFile.exists()) {
                IO.copyFile(thumbFile, dest);
            }
        }

        // Progress is refreshed on the event thread because it writes to the dialog's labels and
        // bar.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateProgress();
            }
        });
    }

    /**
     * Only raises the flag; the file being copied finishes, and the stop happens at the next
     * check.
     */
    public void abort() {
        aborted = true;
    }

    /**
     * Count the total directory size to be able to give an estimate.
     */
    private long calculateTotalSize(List<File> files) {
        // items counts each listed entry plus every entry nested in listed folders; one file and
        // one folder holding two images give items = 4.
        long size = 0L;

        for (File f : files) {
            items++;
            size += f.isDirectory() ? calculateDirSize(f) : f.length();
        }

        return size;
    }

    private long calculateDirSize(File dir) {
        long size = 0L;

        if (aborted) {
            throw new OperationAbortedException();
        }

        File[] files = dir.listFiles(mileNixFilter);
        if (files != null) {
            for (File f : files) {
                items++;
                if (f.isDirectory()) {
                    size += calculateDirSize(f);
                }
                else {
                    size += f.length();
                }
            }
        }
        return size;
    }

    // This class just returns all legal mileNix files.
    // This filter is used to calculate the total size.
    private static class MileNixFileFilter implements FileFilter {
        public boolean accept(File f) {
            return f.isDirectory() || FileFilters.isFileSupported(f) || FileFilters.hasIcon(f);
        }
    }

    /* Update progress info according to dialog progress bar and label. */
    public void updateProgress() {
        if (totalBytes > 0) {
            // For example, 25 MB processed of 100 MB sets the bar to 25.
            dialog.setPercentDone((int) ((100L * processedBytes) / totalBytes));
        }

        String timeLeftString = "";
        long elapsed = timer.getMillis();
        // An estimate is shown only after 3 s with some bytes done: elapsed 4000 ms at 20 of 100
        // bytes gives totalMillis 20000 and secsLeft (20000 - 4000) / 1000 = 16; results under 1
        // are raised to 1.
        if (elapsed > 3000 && processedBytes > 0) {
            long totalMillis = (totalBytes * elapsed) / processedBytes;
            int secsLeft = (int) (totalMillis - elapsed) / 1000;
            if (secsLeft < 1) {
                secsLeft = 1;
            }
            timeLeftString = " - " + formatTimeLeft(secsLeft);
        }
        
        dialog.lowerLabel.setText(
                Msg.get("progress.processingInfo2",
                            DataSizeFormatter.format(processedBytes),
                            DataSizeFormatter.format(totalBytes)) +
                timeLeftString);
    }

    /**
     * Picks hours above 3600 s, minutes above 60 s, otherwise seconds, truncating: 7300 s gives 2
     * hours and exactly 3600 s gives 60 minutes; values above 1 use the plural message key.
     */
    private static String formatTimeLeft(int secsLeft) {
        String unit;
        int value;
        if (secsLeft > 3600) {
            value = secsLeft / 3600;
            unit = value > 1 ? "ui.hours" : "ui.hour";
        }
        else if (secsLeft > 60) {
            value = secsLeft / 60;
            unit = value > 1 ? "ui.minutes" : "ui.minute";
        }
        else {
            value = secsLeft;
            unit = value > 1 ? "ui.seconds" : "ui.second";
        }

        return Msg.get("ui.timeEstimate", Integer.valueOf(value), Msg.get(unit));
    }

    /**
     * Custom copy dialog to show progress and catch cancelled events.
     */
    private class JCopyDialog extends JDialog {
        JLabel upperLabel = new JLabel();
        JLabel icon = new JLabel(Icons.getIcon("large.documents"));
        JProgressBar progressBar = new JProgressBar(0, 100);
        JButton abortButton = new JPlainButton(Icons.getIcon("small.abort"), Icons.getIcon("small.abort1"));
        JLabel lowerLabel = new JLabel(" ");

        public JCopyDialog(JFrame owner, String title) {
            // Passing true makes the dialog modal, which is what blocks copyFiles while it is
            // shown.
            super(owner, title, true);
            init();
        }

        private void init() {
            setResizable(false);

            // Closing the window aborts the copy just as the button does.
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    abort();
                }
            });

            abortButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Hiding first releases the blocked setVisible call in copyFiles, which then
                    // waits for the worker to notice the abort.
                    setVisible(false);
                    abort();
                }
            });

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
            content.add("", abortButton);
            content.add("br hfill", lowerLabel);

            // A height of 1 leaves the height to pack while keeping the width at least 400.
            setMinimumSize(new Dimension(400, 1));
        }

        public void setHeader(String s) {
            upperLabel.setText(s);
        }

        public void setPercentDone(int percent) {
            progressBar.setValue(percent);
        }

        // Make the fonts slightly smaller on OS X
        private void setSmallerFont(JComponent comp) {
            Font f = comp.getFont();
            comp.setFont(f.deriveFont(f.getSize2D() - 1.0f));
        }

    }
}
