package info.cqs.remotefs.sftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFSProgressMonitor;
import info.cqs.remotefs.RemoteFile;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SftpAdapter against a MINA SSHD server on 127.0.0.1 serving a temporary folder. The adapter
 * asks about the unknown host key in a dialog (a display is needed); a helper thread answers
 * Yes as the user would.
 */
class SftpAdapterTest {
    @TempDir
    static Path root;
    static SshServer sshd;
    static Thread user;
    static volatile String question;

    @BeforeAll
    static void startServer() throws Exception {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((name, password, session) -> "anna".equals(name) && "secret".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshd.start();
        user = new Thread(SftpAdapterTest::answerYes);
        user.setDaemon(true);
        user.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        user.interrupt();
        sshd.stop();
    }

    private static void answerYes() {
        while (!Thread.currentThread().isInterrupted()) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog
                        && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    question = String.valueOf(pane.getMessage());
                    SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.YES_OPTION));
                }
            }
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                return;
            }
        }
    }

    private SftpAdapter adapter(boolean forceUTF8) throws Exception {
        SftpAdapter sftp = new SftpAdapter();
        sftp.setPort(sshd.getPort());
        sftp.setForceUTF8(forceUTF8);
        return sftp;
    }

    @Test
    void publishesBrowsesAndRemovesFiles(@TempDir Path localDir) throws Exception {
        byte[] data = new byte[100000];
        new Random(1).nextBytes(data);
        File local = localDir.resolve("upload.bin").toFile();
        Files.write(local.toPath(), data);
        Files.write(root.resolve("old.txt"), new byte[5]);
        Files.setLastModifiedTime(root.resolve("old.txt"),
                FileTime.fromMillis(new GregorianCalendar(2008, Calendar.JUNE, 15, 12, 0).getTimeInMillis()));
        final long[] progress = new long[1];

        SftpAdapter sftp = adapter(true);
        sftp.setProgressMonitor(new RemoteFSProgressMonitor() {
            public void bytesTransferred(long bytes) {
                progress[0] = bytes;
            }
        });
        sftp.connect("127.0.0.1", "anna", "secret");
        assertTrue(question.contains("authenticity"), question);
        assertEquals("/", sftp.getDirectory());

        sftp.createDirectory("my album");
        sftp.setDirectory("my album");
        sftp.putFile(local, "a b.bin");
        assertEquals(data.length, progress[0]);
        sftp.put(new ByteArrayInputStream("räksmörgås".getBytes("UTF-8")), "ö.txt");
        sftp.toParentDirectory();
        assertTrue(Files.exists(root.resolve("my album/ö.txt")));

        Map<String, RemoteFile> listed = new HashMap<String, RemoteFile>();
        for (RemoteFile rf : sftp.getFiles("")) {
            listed.put(rf.getName(), rf);
        }
        assertTrue(listed.get("my album").isDirectory());
        // The listing gives "Jun 15  2008" for old files and "Dec 17 06:18" for recent ones.
        Calendar old = Calendar.getInstance();
        old.setTime(listed.get("old.txt").getModificationDate());
        assertEquals(2008, old.get(Calendar.YEAR));
        assertEquals(15, old.get(Calendar.DAY_OF_MONTH));
        for (RemoteFile rf : sftp.getFiles("my album")) {
            listed.put(rf.getName(), rf);
        }
        assertEquals(data.length, listed.get("a b.bin").size());
        assertTrue(listed.get("a b.bin").isFile());
        assertTrue(Math.abs(listed.get("ö.txt").getModificationDate().getTime() - System.currentTimeMillis()) < 120000);
        assertTrue(sftp.exists("my album"));
        assertFalse(sftp.exists("my album/missing.txt"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sftp.get("my album/a b.bin", out);
        assertArrayEquals(data, out.toByteArray());

        sftp.rename("my album", "renamed");
        assertArrayEquals(data, Files.readAllBytes(root.resolve("renamed/a b.bin")));
        sftp.removeFile("renamed/a b.bin");
        sftp.removeFile("renamed/ö.txt");
        sftp.removeDirectory("renamed");
        sftp.removeFile("old.txt");
        assertEquals(0, root.toFile().list().length);

        sftp.disconnect();
        assertFalse(sftp.isConnected());
    }

    @Test
    void latin1ConnectionTellsAMissingFileByRemoteFSException() throws Exception {
        SftpAdapter sftp = adapter(false);
        sftp.connect("127.0.0.1", "anna", "secret");
        assertThrows(RemoteFSException.class, () -> sftp.get("missing.txt", new ByteArrayOutputStream()));
        sftp.disconnect();
    }
}
