/*
 * Shows upload progress in a dialog that the upload code drives through UploadListener callbacks.
 * Each imageProcessingStarted updates the directory, file label and file counter. Each
 * imageProcessingFinished re-estimates the time left from a Stopwatch, and bytesTransferred
 * appends a byte count to the last file message. The abort flag is the state shared between the UI
 * and the worker: the Abort button and closing the window set it, and the next started or finished
 * event passes it on by calling abortProcessing. Showing the dialog recenters it over its owner
 * and resets the labels, the timer and the flag, so each run starts clean.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import se.dradedex.component.RiverLayout;
import se.dradedex.util.Stopwatch;

public class JUploadProgressDialog extends JDialog implements UploadListener {
    JPanel panel1 = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel mainPanel = new JPanel();
    JPanel ButtonPanel = new JPanel();
    JButton abortButton = new JButton();
    FlowLayout flowLayout1 = new FlowLayout();
    JLabel directory = new JLabel();
    JProgressBar progressBar = new JProgressBar();
    JLabel file = new JLabel();
    JLabel timeLeft = new JLabel();

    /**
     * Reset and started in setVisible(true), so estimates measure the time since the dialog was
     * last shown.
     */
    Stopwatch timer = new Stopwatch();
    /**
     * Set by the Abort button or by closing the window, and read on the next progress event; it is
     * cleared only when the dialog is shown again.
     */
    boolean abort = false;
    /**
     * Kept so bytesTransferred can rebuild the file label from the latest message plus the running
     * byte count.
     */
    String lastMsg = "";

    public JUploadProgressDialog(JPublishWizard owner, String title, boolean modal) {
        super(owner, title, modal);
        try {
            jbInit();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //Component initialization
    void jbInit() throws Exception {
        panel1.setLayout(borderLayout1);
        abortButton.setText(Msg.getString("abort"));
        abortButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                abortButton_actionPerformed(e);
            }
        });
        ButtonPanel.setLayout(flowLayout1);
        mainPanel.setLayout(new RiverLayout());
        directory.setText(Msg.getString("upload.processingInfo"));
        file.setText(Msg.getString("upload.fileLabel"));
        timeLeft.setText(Msg.getString("upload.estimatedTimeLeftInfo"));
        progressBar.setString(Msg.getString("upload.countLabel"));
        panel1.setPreferredSize(new Dimension(300, 151));
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
                this_windowClosing(e);
            }
        });
        getContentPane().add(panel1);
        panel1.add(mainPanel, BorderLayout.CENTER);
        mainPanel.add("br", directory);
        mainPanel.add("br", file);
        mainPanel.add("br hfill", progressBar);
        mainPanel.add("br", timeLeft);
        panel1.add(ButtonPanel, BorderLayout.SOUTH);
        ButtonPanel.add(abortButton, null);
    }

    private static String twoDigits(int x) {
        if (x < 10) {
            return "0" + x;
        }
        return "" + x;
    }

    /**
     * Splits whole seconds into hours, minutes and seconds, padding only minutes and seconds to
     * two digits; for example 3725 gives hours 1, minutes 125 / 60 = 2 and seconds 5, printed as
     * "1:02:05". Hours are neither padded nor capped.
     */
    public static String timerFormat(int secs) {
        int hours = secs / 3600;
        int minutes = (secs % 3600) / 60;
        int seconds = secs % 60;
        return "" + hours + ":" + twoDigits(minutes) + ":" + twoDigits(seconds);
    }
  

    public void imageProcessingStarted(AlbumBeanEvent e) {
        // A separate thread makes the show call, so if the dialog is modal its blocking
        // setVisible(true) does not hold up the thread that delivers progress events; an aborted
        // run is not shown again.
        if (!isVisible() && !abort) {
            new Thread() {
                public void run() {
                    setVisible(true);
                }
            }.start();
        }
        // The abort reaches the processing code through the event; no thread is stopped here.
        if (abort) {
            e.abortProcessing();
        }
        directory.setText(Msg.getString("upload.processingInfo") + " " + e.directory);
        progressBar.setValue(e.processedFiles);
        progressBar.setMaximum(e.totalFiles);
        file.setText(e.msg);
        lastMsg = e.msg;
        progressBar.setString(Msg.get("upload.processingInfo2", new Integer(e.processedFiles), new Integer(e.totalFiles)));
    }

    public void imageProcessingFinished(AlbumBeanEvent e) {
        if (abort) {
            e.abortProcessing();
        }
        long elapsed = timer.getMillis();
        // Scales the elapsed time by total files over processed files; e.g. 20000 ms after 10 of
        // 40 files gives 80000 ms in total, which leaves 60000 ms, shown as "0:01:00".
        long totalMillis = e.totalFiles * elapsed / e.processedFiles;
        // Integer division truncates, so less than one second left shows as zero.
        int secsLeft = (int)(totalMillis - elapsed) / 1000;
        timeLeft.setText(Msg.getString("upload.estimatedTimeLeftInfo") + " " + timerFormat(secsLeft));
    }

    public void errorOccured(Throwable t, File f) {
    }

    public void bytesTransferred(long count) {
        file.setText(lastMsg + " " + count + " " + Msg.getString("upload.bytesInfo"));
    }

    public void byteRead(int bytes) {
        // ignore.
    }

    void abortButton_actionPerformed(ActionEvent e) {
        // The flag is set before disposing, so the worker stops at its next progress event, not at
        // once.
        abort = true;
        setVisible(false);
        dispose();
    }
    /* (non-Javadoc)
     * @see java.awt.Component#setVisible(boolean)
     */
    public void setVisible(boolean show) {
        if (show) {
            // Centers the dialog over the owner window from both sizes, so the dialog must already
            // have its size from pack(), which the constructor calls.
            Dimension parentSize = getOwner().getSize();
            Dimension mySize = getSize();
            Point loc = getOwner().getLocation();
            setLocation(loc.x + (parentSize.width - mySize.width) / 2, loc.y + (parentSize.height - mySize.height) / 2);
            directory.setText(Msg.getString("upload.comparingFilesInfo"));
            progressBar.setStringPainted(true);
            file.setText(" ");
            progressBar.setString(" ");
            timeLeft.setText(" ");
            progressBar.setValue(0);
            timer.reset();
            timer.start();
            // Clears any abort left from a previous run, so a reopened dialog does not cancel the
            // new upload straight away.
            abort = false;
        }
        super.setVisible(show);
    }

    void this_windowClosing(WindowEvent e) {
        // Closing the window counts as an abort, but unlike the button it does not dispose the
        // dialog here.
        abort = true; // closed, same as abort
    }

}
