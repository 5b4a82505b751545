/*
 * Two Swing actions delete the open project's album: one removes the local output folder, the
 * other the copy published on the account's server. Both read the project from the shared context
 * singleton. Both delete only after confirm returns true, which needs the user to press OK. The
 * local action hands the folder to delete, which empties each folder before removing it.
 */
package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

import se.dradedex.util.Debug;
import se.dradedex.util.IO;

/**
 * Actions on the album of the open project as a whole.
 */
public class MileNixManager {

    /**
     * Deletes the made album, the output folder, from this machine. An output folder that is or
     * holds the image folder is left alone.
     */
    public Action deleteLocalAlbumAction = new AbstractAction(Msg.get("ui.deleteLocalAlbum")) {
        public void actionPerformed(ActionEvent e) {
            MileNixContext context = MileNixContext.getInstance();
            File dir = context.getEngine().getInterpretedOutputDirectory();
            File imageDir = new File(context.getEngine().getDirectory());
            // The conditions short-circuit, so the confirmation dialog appears only for an
            // existing folder that passes the image folder check.
            if (!dir.isDirectory() || IO.isSubdirectoryOf(imageDir, dir) || !confirm(getValue(NAME), dir.getAbsolutePath())) {
                return;
            }
            delete(dir);
        }
    };

    /**
     * Deletes the published album from the server of the project's account.
     */
    public Action deletePublishedAlbumAction = new AbstractAction(Msg.get("ui.deletePublishedAlbum")) {
        public void actionPerformed(ActionEvent e) {
            AlbumBean engine = MileNixContext.getInstance().getEngine();
            // If no account matches the project's account name, the first myjalbum account is
            // used; if there is none, nothing happens.
            AccountProfile account = AccountManager.getInstance().findAccountByName(engine.getAccountProfileName());
            if (account == null) {
                account = AccountManager.getInstance().getFirstMyjalbumAccount();
            }
            if (account == null) {
                return;
            }
            UploadBean uploadBean = new UploadBean();
            try {
                uploadBean.connect(account);
                UploadBean.PathFinder pathFinder = uploadBean.getPathFinder(account, engine);
                // The album's existence is checked before asking, so nothing published means no
                // dialog.
                if (pathFinder.albumExists() && confirm(getValue(NAME), pathFinder.getResolvedAlbumURL())) {
                    uploadBean.deleteDirectory(pathFinder.getResolvedRemoteDirectory());
                }
            } catch (Exception ex) {
                Debug.showErrorDialog(MileNixContext.getInstance().getFrame(), ex);
            } finally {
                // Runs even when connect throws, so every attempt is followed by a disconnect.
                uploadBean.disconnect();
            }
        }
    };

    private static boolean confirm(Object title, String what) {
        return JOptionPane.showConfirmDialog(MileNixContext.getInstance().getFrame(), what, (String) title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
    }

    /**
     * Contents go first because a non-empty folder cannot be deleted; listFiles returns null for a
     * plain file, which ends the recursion.
     */
    private static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }
}
