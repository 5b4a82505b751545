/*
 * Shows upload progress as an UploadListener: the album bean's events fill in the directory, file,
 * progress bar and time-left labels. An abort request from the button or the window's close box is
 * only stored in a flag, and it reaches the work through abortProcessing on the next started or
 * finished event. Calling setVisible(true) centres the dialog over its owner and clears the
 * labels, the flag and the stopwatch. The first started event therefore shows and resets the
 * dialog, and later events update it.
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
import java.text.MessageFormat;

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
     * Reset and restarted each time the dialog is shown, so the elapsed time behind the time-left
     * estimate counts from that moment.
     */
    Stopwatch timer = new Stopwatch();
    /**
     * Set by the abort button or by closing the window. It is cleared again only when the dialog
     * is shown, so an abort stays in force until the next upload opens it.
     */
    boolean abort = false;
    /**
     * Message of the latest started event, kept so bytesTransferred can rebuild the file label
     * instead of appending counts to whatever text is there.
     */
    String lastMsg = "";

    public JUploadProgressDialog(JPublishWizard owner, String title, boolean modal) {
        super(owner, title, modal);

        try {
            jbInit();
            pack();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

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
        panel1.setPreferredSize(new Dimension(300,151));
        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    this_windowClosing(e);
                }
            });
        getContentPane().add(panel1);
        panel1.add(mainPanel, BorderLayout.CENTER);
        mainPanel.add("br",directory);
        mainPanel.add("br",file);
        mainPanel.add("br hfill",progressBar);
        mainPanel.add("br",timeLeft);
        panel1.add(ButtonPanel, BorderLayout.SOUTH);
        ButtonPanel.add(abortButton, null);
    }

    private static String twoDigits(int x) {
        if (x < 10) 
            return ("0"+x);
        else
            return ""+x;
    }
    /**
     * Hours are not padded, but minutes and seconds are. For example, 3725 seconds gives 1 hour,
     * 125 / 60 = 2 minutes and 5 seconds, shown as "1:02:05".
     */
    public static String timerFormat(int secs) {
      int hours=secs/(60*60);
      int minutes=(secs%(60*60))/60;
      int seconds=(secs%60);
      return ""+hours+":"+twoDigits(minutes)+":"+twoDigits(seconds);
    }

    /**
     * The dialog is not reopened after an abort, because setVisible(true) would clear the flag. It
     * is shown on a separate thread so that, if the dialog was created modal, the blocking
     * setVisible call does not stall the thread delivering events.
     */
    public void imageProcessingStarted(AlbumBeanEvent e) {
        if (!isVisible() && !abort) 
            new Thread() {
                public void run() {
                    setVisible(true);
                }
            }.start();

        // The stored abort is passed on to the processing before the labels are updated.
        if (abort) e.abortProcessing();
        directory.setText(Msg.getString("upload.processingInfo")+" "+e.directory);
        progressBar.setValue(e.processedFiles);
        progressBar.setMaximum(e.totalFiles);
        file.setText(e.msg);
        lastMsg = e.msg;
        progressBar.setString(MessageFormat.format(Msg.getString("upload.processingInfo2"),
        new Object[]{new Integer(e.processedFiles), new Integer(e.totalFiles)}));
 
    }
    public void imageProcessingFinished(AlbumBeanEvent e) {
        if (abort) e.abortProcessing();
        long elapsed = timer.getMillis();
        // Assumes a steady rate: total = totalFiles * elapsed / processedFiles. For example, 10
        // files with 4 done in 20000 ms gives 50000 ms in all, so 30 s remain ("0:00:30").
        // Nothing is estimated while processedFiles is zero (delete events).
        if (e.processedFiles <= 0) return;
        long totalMillis = (long)e.totalFiles*elapsed/(long)e.processedFiles;
        int secsLeft = (int)(totalMillis - elapsed)/1000;
        
        timeLeft.setText(Msg.getString("upload.estimatedTimeLeftInfo")+" "+ timerFormat(secsLeft));

    }
    public void errorOccured(Throwable t, File f) {
    }
    
    /**
     * Called repeatedly during a transfer, each time replacing the byte count shown after the
     * current file's message.
     */
    public void bytesTransferred(long count) {
        file.setText(lastMsg+" "+count+" "+Msg.getString("upload.bytesInfo"));
    }
    
    public void byteRead(int bytes) {
    }

    void abortButton_actionPerformed(ActionEvent e) {
        abort = true;
        setVisible(false);
        dispose();
    }

    /**
     * Only showing triggers the centring and reset. Hiding goes straight to the superclass.
     */
    public void setVisible(boolean show) {
    	if (show) {
    		// Center the dialog
            Dimension parentSize = getOwner().getSize();
            Dimension mySize = getSize();
            Point loc = getOwner().getLocation();
            // Centres on the owner. For an owner at x 100 and 800 wide, and a dialog 300 wide, x =
            // 100 + (800 - 300) / 2 = 350.
            setLocation(loc.x + (parentSize.width - mySize.width) / 2, loc.y
                    + (parentSize.height - mySize.height) / 2);
            
            // Reset info.
            directory.setText(Msg.getString("upload.comparingFilesInfo"));
            progressBar.setStringPainted(true);
            file.setText(" ");
            progressBar.setString(" ");
            timeLeft.setText(" ");
            progressBar.setValue(0);
            timer.reset();
            timer.start();
            abort = false;
        }

        super.setVisible(show);
    }

    /**
     * Only records the abort. The window itself closes under the dialog's default close handling,
     * and the work stops at the next progress event.
     */
    void this_windowClosing(WindowEvent e) {
        abort = true;
    }
}
