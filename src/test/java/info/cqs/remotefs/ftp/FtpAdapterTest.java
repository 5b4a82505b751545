/*
 * Tests the FTP adapter against a local server started once for the class, which serves a shared
 * temporary folder. One test publishes, lists, downloads, renames and removes files, and checks
 * each step on the folder itself; it ends with the folder empty again. The other test checks that
 * a wrong password and a missing file are both reported as RemoteFSException. Each connection uses
 * passive mode and forced UTF-8.
 */
package info.cqs.remotefs.ftp;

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
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import se.dradedex.milenix.LoopbackServers;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FtpAdapter against an Apache FtpServer on 127.0.0.1 serving a temporary folder.
 */
class FtpAdapterTest {
    /**
     * Static because the server started in the BeforeAll method serves it for every test.
     */
    @TempDir
    static Path root;
    static int port;

    @BeforeAll
    static void startServer() throws Exception {
        // Asked for port 0; the port returned is the one each adapter is given.
        port = LoopbackServers.startFtp(root, 0, null);
    }

    /**
     * Builds and connects an adapter the same way the first test does, but without a progress
     * monitor.
     */
    private FtpAdapter connect(String password) throws Exception {
        FtpAdapter ftp = new FtpAdapter();
        ftp.setPort(port);
        ftp.setPassiveMode(true);
        ftp.setForceUTF8(true);
        ftp.connect("127.0.0.1", "anna", password);
        return ftp;
    }

    @Test
    void publishesBrowsesAndRemovesFiles(@TempDir Path localDir) throws Exception {
        // A fixed seed gives the same 100000 bytes on every run.
        byte[] data = new byte[100000];
        new Random(1).nextBytes(data);
        File local = localDir.resolve("upload.bin").toFile();
        Files.write(local.toPath(), data);
        // An array, because the anonymous monitor can only capture a final reference.
        final long[] progress = new long[1];

        FtpAdapter ftp = new FtpAdapter();
        ftp.setPort(port);
        ftp.setPassiveMode(true);
        ftp.setForceUTF8(true);
        // Set before connect, as UploadBean does.
        ftp.setProgressMonitor(new RemoteFSProgressMonitor() {
            public void bytesTransferred(long bytes) {
                // Only the latest report is kept. The check after putFile expects it to be the
                // full length, 100000.
                progress[0] = bytes;
            }
        });
        ftp.connect("127.0.0.1", "anna", "secret");
        assertTrue(ftp.isConnected());
        assertEquals("/", ftp.getDirectory());

        // A name with a space, and later a non-ASCII file name, test quoting and the forced UTF-8.
        ftp.createDirectory("my album");
        ftp.setDirectory("my album");
        ftp.putFile(local, "a b.bin");
        assertEquals(data.length, progress[0]);
        ftp.put(new ByteArrayInputStream("räksmörgås".getBytes("UTF-8")), "ö.txt");
        ftp.toParentDirectory();

        // Keyed by name, since the listing order is not relied on.
        Map<String, RemoteFile> listed = new HashMap<String, RemoteFile>();
        for (RemoteFile rf : ftp.getFiles("my album")) {
            listed.put(rf.getName(), rf);
        }
        assertEquals(data.length, listed.get("a b.bin").size());
        assertTrue(listed.get("a b.bin").isFile());
        // The modification time must be within two minutes of now.
        assertTrue(Math.abs(listed.get("ö.txt").getModificationDate().getTime() - System.currentTimeMillis()) < 120000);
        // At this point the folder holds only the album, so the first root entry is that
        // directory.
        assertTrue(ftp.getFiles("")[0].isDirectory());
        assertTrue(ftp.exists("my album"));
        assertTrue(ftp.exists("my album/ö.txt"));
        assertFalse(ftp.exists("my album/missing.txt"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ftp.get("my album/a b.bin", out);
        assertArrayEquals(data, out.toByteArray());

        ftp.rename("my album", "renamed");
        // Checked on the served folder directly, not through the adapter.
        assertArrayEquals(data, Files.readAllBytes(root.resolve("renamed/a b.bin")));
        ftp.removeFile("renamed/a b.bin");
        ftp.removeFile("renamed/ö.txt");
        ftp.removeDirectory("renamed");
        // The served folder must be empty again, as both tests share it.
        assertEquals(0, root.toFile().list().length);

        ftp.disconnect();
        assertFalse(ftp.isConnected());
    }

    @Test
    void wrongPasswordOrMissingFileIsARemoteFSException() throws Exception {
        // The connection attempt itself must throw.
        assertThrows(RemoteFSException.class, () -> connect("wrong"));
        FtpAdapter ftp = connect("secret");
        assertThrows(RemoteFSException.class, () -> ftp.get("missing.txt", new ByteArrayOutputStream()));
        ftp.disconnect();
    }
}
