/*
 * Tests the SFTP adapter against a local server started once for the class, which serves a shared
 * temporary folder. The host-key question the adapter asks while connecting is answered Yes
 * through LoopbackServers, and the texts asked are kept for checking. One test publishes, lists,
 * downloads, renames and removes files, including a file given an old modification time, and ends
 * with the folder empty. The other connects without forced UTF-8 and checks that a missing file is
 * reported as RemoteFSException.
 */
package info.cqs.remotefs.sftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFSProgressMonitor;
import info.cqs.remotefs.RemoteFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JOptionPane;

import se.dradedex.milenix.LoopbackServers;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SftpAdapter against a MINA SSHD server on 127.0.0.1 serving a temporary folder. The adapter
 * asks about the unknown host key in a dialog (a display is needed); the stand-in user of
 * LoopbackServers answers Yes.
 */
class SftpAdapterTest {
    /**
     * Static because the server started once serves it for both tests.
     */
    @TempDir
    static Path root;
    static int port;
    static List<String> questions;

    @BeforeAll
    static void startServer() throws Exception {
        // The answer is set before the first connect, which raises the host-key dialog.
        port = LoopbackServers.startSftp(root, 0);
        LoopbackServers.answer = JOptionPane.YES_OPTION;
        // The list the dialog texts land in; the first test reads the first question from it.
        questions = LoopbackServers.answerDialogs();
    }

    /**
     * Returns the adapter unconnected, so a progress monitor can still be set before connect.
     */
    private SftpAdapter adapter(boolean forceUTF8) throws Exception {
        SftpAdapter sftp = new SftpAdapter();
        sftp.setPort(port);
        sftp.setForceUTF8(forceUTF8);
        return sftp;
    }

    @Test
    void publishesBrowsesAndRemovesFiles(@TempDir Path localDir) throws Exception {
        // A fixed seed gives the same 100000 bytes on every run.
        byte[] data = new byte[100000];
        new Random(1).nextBytes(data);
        File local = localDir.resolve("upload.bin").toFile();
        Files.write(local.toPath(), data);
        // An extra file in the root with its last-modified time set in a past year. It tests
        // listings that show a year instead of a time.
        Files.write(root.resolve("old.txt"), new byte[5]);
        Files.setLastModifiedTime(root.resolve("old.txt"),
                FileTime.fromMillis(new GregorianCalendar(2008, Calendar.JUNE, 15, 12, 0).getTimeInMillis()));
        // An array, because the anonymous monitor can only capture a final reference.
        final long[] progress = new long[1];

        SftpAdapter sftp = adapter(true);
        sftp.setProgressMonitor(new RemoteFSProgressMonitor() {
            public void bytesTransferred(long bytes) {
                progress[0] = bytes;
            }
        });
        sftp.connect("127.0.0.1", "anna", "secret");
        // The first dialog must be the host-key question; the message lists all questions on
        // failure.
        assertTrue(questions.get(0).contains("authenticity"), questions.toString());
        assertEquals("/", sftp.getDirectory());

        sftp.createDirectory("my album");
        sftp.setDirectory("my album");
        sftp.putFile(local, "a b.bin");
        // Only the latest report is kept, and after the upload it must equal the whole length.
        assertEquals(data.length, progress[0]);
        sftp.put(new ByteArrayInputStream("räksmörgås".getBytes("UTF-8")), "ö.txt");
        sftp.toParentDirectory();
        // Checked on disk, which shows that the relative directory change and the non-ASCII name
        // both took effect.
        assertTrue(Files.exists(root.resolve("my album/ö.txt")));

        Map<String, RemoteFile> listed = new HashMap<String, RemoteFile>();
        for (RemoteFile rf : sftp.getFiles("")) {
            listed.put(rf.getName(), rf);
        }
        // Root entries are collected first; the album's entries are later added to the same map.
        assertTrue(listed.get("my album").isDirectory());
        // The listing gives "Jun 15  2008" for old files and "Dec 17 06:18" for recent ones.
        Calendar old = Calendar.getInstance();
        old.setTime(listed.get("old.txt").getModificationDate());
        // Year and day must come back as set on the file, even though the listing gives a year for
        // it.
        assertEquals(2008, old.get(Calendar.YEAR));
        assertEquals(15, old.get(Calendar.DAY_OF_MONTH));
        for (RemoteFile rf : sftp.getFiles("my album")) {
            listed.put(rf.getName(), rf);
        }
        assertEquals(data.length, listed.get("a b.bin").size());
        assertTrue(listed.get("a b.bin").isFile());
        // The new file's time must be within two minutes of now.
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
        // The old file is removed too, so the shared folder ends up empty.
        sftp.removeFile("old.txt");
        // Nothing may be left for the other test.
        assertEquals(0, root.toFile().list().length);

        sftp.disconnect();
        assertFalse(sftp.isConnected());
    }

    @Test
    void latin1ConnectionTellsAMissingFileByRemoteFSException() throws Exception {
        // Without forced UTF-8, the same missing file must still be reported as RemoteFSException.
        SftpAdapter sftp = adapter(false);
        sftp.connect("127.0.0.1", "anna", "secret");
        assertThrows(RemoteFSException.class, () -> sftp.get("missing.txt", new ByteArrayOutputStream()));
        sftp.disconnect();
    }
}
