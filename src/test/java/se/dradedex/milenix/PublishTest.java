package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tools > Publish in the main window against an FTP server on 127.0.0.1: the questions before
 * the wizard, an account made and tested, the album uploaded, files dropped on a server folder,
 * a folder moved by drag and drop and deleted.
 */
public class PublishTest {
    @TempDir
    Path tmp;

    /**
     * Up to 600 polls of 100 ms, about 60 seconds; the condition is checked once more so a timeout
     * fails with the given text.
     */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean(), what);
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Returns what the supplier gives on the event thread. */
    static <T> T edt(final Supplier<T> s) {
        // The list carries the value out of the lambda; invokeAndWait returns only after it is
        // added, so get(0) finds it.
        final List<T> result = new ArrayList<T>();
        try {
            // Checked exceptions are wrapped so edt can be used inside BooleanSupplier lambdas.
            SwingUtilities.invokeAndWait(() -> result.add(s.get()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result.get(0);
    }

    @Test
    public void publishFromTheWindow() throws Exception {
        // The server is rooted at site, the parent of public_html, so remote paths start with
        // /public_html.
        Path site = Files.createDirectories(tmp.resolve("site/public_html"));
        // The port the server returns is used for the account below.
        final int port = LoopbackServers.startFtp(site.getParent(), 0, null);
        // The saved accounts are removed so the window starts with no account.
        new File(System.getProperty("user.home"), ".milenix-ftp-accounts.xml").delete();
        final File project = tmp.resolve("trip").toFile();
        project.mkdirs();
        List<String> messages = LoopbackServers.answerDialogs();
        Main.main(new String[0]);
        final MileNixFrame frame = MileNix.mainFrame;
        // The project is opened on the event thread and waited for before Publish is chosen.
        onEdt(() -> frame.initProject(project));

        // No account yet: the kind is asked; "other" opens the wizard, warns of the missing album.
        SwingUtilities.invokeLater(() -> frame.actions.showPublishWindowAction.actionPerformed(
                new ActionEvent(frame, 0, "publish")));
        waitFor("account kind asked", () -> typeDialog() != null);
        onEdt(() -> typeDialog().useOtherAccount.actionPerformed(null));
        waitFor("wizard shown", () -> frame.publishWizard != null && frame.publishWizard.isShowing());
        // No album has been made yet, so the first message is the missing album warning.
        assertEquals(Msg.get("publish.invalidOutputDirectoryError"), messages.get(0));
        final JPublishWizard wizard = frame.publishWizard;
        final JPublishWizard.AccountsStep accounts = wizard.accountsStep;
        // A new, unsaved account is selected when the wizard opens.
        assertEquals(Msg.get("publish.NewAccount"), accounts.current.getName());

        onEdt(() -> {
            accounts.name.setText("Loopback");
            accounts.ftpServer.setText("127.0.0.1");
            accounts.ftpPort.setText("" + port);
            accounts.ftpUser.setText(LoopbackServers.USER);
            accounts.ftpPassword.setText(LoopbackServers.PASSWORD);
            accounts.webRootURL.setText("http://127.0.0.1/~anna");
        });
        // Queued; the test waits for the connection-ok message instead of blocking on the test.
        SwingUtilities.invokeLater(() -> accounts.testAction.actionPerformed(null));
        waitFor("connection tested", () -> messages.contains(Msg.get("publish.connectionOk")));
        SwingUtilities.invokeLater(() -> accounts.connectAction.actionPerformed(null));
        final JPublishWizard.PublishStep step = wizard.publishStep;
        // The target stays null until the server tree has been listed.
        waitFor("server tree shown", () -> edt(() -> step.target()) != null);
        String saved = new String(Files.readAllBytes(new File(System.getProperty("user.home"),
                ".milenix-ftp-accounts.xml").toPath()), "UTF-8");
        // The accounts file now holds the new account, its port among them; it is printed on
        // failure.
        assertTrue(saved.contains("name=\"Loopback\"") && saved.contains("ftpPort=\"" + port + "\""), saved);

        // The album goes below the web root found on the server, album.rss gets its address.
        File album = new File(project, "album");
        // A small album written by hand: a 500-byte thumbnail, a 5000-byte slide, a page and an
        // RSS file holding a placeholder.
        new File(album, "slides").mkdirs();
        new File(album, "thumbs").mkdirs();
        Files.write(new File(album, "thumbs/a.jpg").toPath(), new byte[500]);
        Files.write(new File(album, "index.html").toPath(), "<html/>".getBytes());
        Files.write(new File(album, "slides/a.jpg").toPath(), new byte[5000]);
        Files.write(new File(album, "album.rss").toPath(), "<link>$absoluteURL</link>".getBytes());
        // The target is the web root found on the server plus the project folder's name.
        assertEquals("/public_html/trip", edt(() -> step.target()));

        // Abort in the progress dialog at the first step: the upload stops at the next one.
        // The bytes the dialog is told are those of the current file.
        final boolean[] aborted = new boolean[1];
        final long[] mostBytes = new long[1];
        // Aborts once, at the first started file, and keeps the largest byte count reported.
        wizard.uploadBean.addUploadListener(new UploadListener() {
            public void imageProcessingStarted(AlbumBeanEvent e) {
                if (!aborted[0]) {
                    aborted[0] = true;
                    wizard.progressDialog.abortButton.doClick();
                }
            }
            public void imageProcessingFinished(AlbumBeanEvent e) {
            }
            public void errorOccured(Throwable t, File f) {
            }
            public void bytesTransferred(long count) {
                mostBytes[0] = Math.max(mostBytes[0], count);
            }
        });
        onEdt(() -> step.uploadAction.actionPerformed(null));
        waitFor("upload stopped", () -> aborted[0] && !wizard.progressDialog.isVisible());
        // A second's grace for any late transfer before checking that neither the page nor the
        // manifest reached the server.
        Thread.sleep(1000);
        assertTrue(!Files.exists(site.resolve("trip/index.html")) && !Files.exists(site.resolve("trip/manifest.jmf")));

        // The next upload starts afresh.
        LoopbackServers.answer = JOptionPane.NO_OPTION;
        onEdt(() -> step.uploadAction.actionPerformed(null));
        waitFor("album published", () -> messages.contains(Msg.get("publish.albumPublished", "http://127.0.0.1/~anna/trip")));
        assertEquals(5000, Files.size(site.resolve("trip/slides/a.jpg")));
        // The peak equals the 5000-byte slide, not a sum over files, so each count covers only the
        // current file.
        assertEquals(5000, mostBytes[0]);
        // The placeholder in album.rss is replaced by the album's web address.
        assertEquals("<link>http://127.0.0.1/~anna/trip</link>", new String(Files.readAllBytes(site.resolve("trip/album.rss"))));
        assertTrue(Files.exists(site.resolve("trip/manifest.jmf")));

        // Local files dropped on the web root folder.
        File notes = tmp.resolve("notes.txt").toFile();
        Files.write(notes.toPath(), "hello".getBytes());
        // A folder with an .htaccess file, which the tree marks as password protected below.
        Files.write(Files.createDirectories(site.resolve("old")).resolve(".htaccess"), new byte[1]);
        // Built directly so drops can be run without a mouse.
        final RemoteFSTreeTransferHandler dnd = new RemoteFSTreeTransferHandler(step.tree, step, wizard.uploadBean,
                DnDConstants.ACTION_MOVE);
        onEdt(() -> {
            TreePath webRoot = RemoteFSNode.treePath("public_html", step.tree.getModel());
            step.tree.setSelectionPath(webRoot);
            // A file and a whole folder are copied onto the web root in one drop.
            dnd.executeDrop(step.tree, new File[] {notes, new File(album, "slides")},
                    (RemoteFSNode) webRoot.getLastPathComponent(), DnDConstants.ACTION_COPY);
        });
        waitFor("dropped files uploaded", () -> Files.exists(site.resolve("slides/a.jpg")));
        assertEquals("hello", new String(Files.readAllBytes(site.resolve("notes.txt"))));

        // The album folder dragged onto another folder, then deleted.
        waitFor("tree listed again", () -> edt(() -> RemoteFSNode.treePath("public_html/old", step.tree.getModel())).getPathCount() == 3);
        onEdt(() -> {
            TreePath from = RemoteFSNode.treePath("public_html/trip", step.tree.getModel());
            TreePath to = RemoteFSNode.treePath("public_html/old", step.tree.getModel());
            // The tree marks the web root, the album and the password protected folder.
            assertTrue(step.renderer.getWebRoot() == from.getParentPath().getLastPathComponent());
            assertTrue(((RemoteFSNode) from.getLastPathComponent()).isAlbum());
            assertTrue(((RemoteFSNode) to.getLastPathComponent()).isPasswordProtected());
            // Expanded so the move below works on listed rows.
            step.tree.expandPath(from.getParentPath());
        });
        onEdt(() -> {
            TreePath from = RemoteFSNode.treePath("public_html/trip", step.tree.getModel());
            TreePath to = RemoteFSNode.treePath("public_html/old", step.tree.getModel());
            // Moving trip into old must succeed, and the selection ends on the target folder.
            assertTrue(dnd.executeDrop(step.tree, (RemoteFSNode) from.getLastPathComponent(),
                    (RemoteFSNode) to.getLastPathComponent(), DnDConstants.ACTION_MOVE));
            assertEquals("/public_html/old", ((RemoteFSNode) step.tree.getSelectionPath().getLastPathComponent()).remotePath());
            // No row three or more levels deep still ends in trip, so the moved node left its old
            // place.
            for (int i = 0; i < step.tree.getRowCount(); i++) {
                assertTrue(step.tree.getPathForRow(i).getPathCount() < 3 || !step.tree.getPathForRow(i).toString().endsWith("trip]"));
            }
            step.tree.setSelectionPath(RemoteFSNode.treePath("public_html/old/trip", step.tree.getModel()));
        });
        // Checked on the server: the album now lies under old, and the old place is gone.
        assertTrue(Files.exists(site.resolve("old/trip/slides/a.jpg")) && !Files.exists(site.resolve("trip")));
        // The delete confirmation is answered OK.
        LoopbackServers.answer = JOptionPane.OK_OPTION;
        onEdt(() -> step.deleteAction.actionPerformed(null));
        waitFor("album deleted", () -> !Files.exists(site.resolve("old/trip")));
        // The last dialog is the delete question naming the folder.
        assertEquals(Msg.get("publish.deleteFolder", "public_html/old/trip"), messages.get(messages.size() - 1));
    }

    /**
     * Returns the showing account type dialog, or null while none is open.
     */
    private static JSelectAccountTypeDialog typeDialog() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JSelectAccountTypeDialog && w.isShowing()) {
                return (JSelectAccountTypeDialog) w;
            }
        }
        return null;
    }
}
