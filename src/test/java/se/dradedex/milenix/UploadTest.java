/*
 * Drives UploadBean against loopback FTP and SFTP servers. They serve a temporary folder whose
 * public_html child is the only writable place. A single FTP server is started once for all tests;
 * each test makes its own album folder under tmp and its own remote folder, so tests share the
 * server without sharing files. Tests check the remote files directly on disk under site. Most
 * follow the same order: connect, uploadAlbum or uploadFiles, then disconnect.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

import se.dradedex.milenix.event.DeleteEvent;
import se.dradedex.milenix.event.UploadEvent;
import se.dradedex.milenix.event.UploadListener;

import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Uploads through UploadBean (as the publish wizard and the console use it) to FTP and SFTP
 * servers on 127.0.0.1. The FTP user may write below /public_html only.
 */
public class UploadTest {
    @TempDir
    static Path tmp;
    static Path site;
    static int ftpPort;
    /**
     * Starts true so that only the first upload of flaky.jpg is dropped. It is volatile because
     * the server's thread clears it and the test thread reads it.
     */
    static volatile boolean dropNextFlakyUpload = true;

    @BeforeAll
    static void startServer() throws Exception {
        // The server root is the parent of public_html, so remote paths such as public_html/smart
        // map to site.resolve("public_html/smart").
        site = Files.createDirectories(tmp.resolve("site/public_html")).getParent();
        // Refuses to write outside /public_html; drops the connection once, at the first upload
        // of a file named flaky.jpg.
        ftpPort = LoopbackServers.startFtp(site, 0, new DefaultFtplet() {
            public FtpletResult onUploadStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
                if (request.getArgument().endsWith("flaky.jpg") && dropNextFlakyUpload) {
                    dropNextFlakyUpload = false;
                    return FtpletResult.DISCONNECT;
                }
                // Uploads that are not dropped go through the same folder check as mkdir.
                return onMkdirStart(session, request);
            }

            public FtpletResult onMkdirStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
                // The path is resolved in the server's own view, so a relative argument made in
                // the login folder resolves to the root rather than to /public_html.
                if (session.getFileSystemView().getFile(request.getArgument()).getAbsolutePath().startsWith("/public_html")) {
                    return FtpletResult.DEFAULT;
                }
                // The 550 reply is sent here, and SKIP keeps the server from running the command,
                // so the client sees a refused write.
                session.write(new DefaultFtpReply(550, "Permission denied."));
                return FtpletResult.SKIP;
            }
        });
    }

    static AccountProfile account(int port, boolean secure) {
        AccountProfile account = new AccountProfile("test");
        account.setFtpServer("127.0.0.1");
        account.setFtpPort(port);
        account.setFtpUser(LoopbackServers.USER);
        account.setFtpPassword(LoopbackServers.PASSWORD);
        account.setSecureFtp(secure);
        // The web root URL is the base for the addresses that PathFinder and the album.rss
        // expansion work out in the tests.
        account.setWebRootURL("http://127.0.0.1/~anna");
        return account;
    }

    /** A project "name" whose made album holds index.html, album.rss, slides/a.jpg and slides/b.jpg. */
    static AlbumBean album(String name) throws Exception {
        // The album files sit in an "album" folder under tmp/name, and the engine's directory is
        // tmp/name, so the project name as seen by PathFinder is name.
        File album = tmp.resolve(name + "/album").toFile();
        new File(album, "slides").mkdirs();
        write(new File(album, "index.html"), "index");
        write(new File(album, "album.rss"), "<link>$absoluteURL</link>");
        write(new File(album, "slides/a.jpg"), "a");
        write(new File(album, "slides/b.jpg"), "b");
        AlbumBean engine = new AlbumBean();
        engine.setDirectory(album.getParent());
        engine.setRemoteDirectory("public_html/" + name);
        return engine;
    }

    static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    static String read(Path p) throws Exception {
        return new String(Files.readAllBytes(p), "UTF-8");
    }

    @Test
    public void smartUploadSendsChangesAndDeletesWhatIsGone() throws Exception {
        AlbumBean engine = album("smart");
        UploadBean bean = new UploadBean();
        bean.connect(account(ftpPort, false));
        bean.setAbsoluteURL("http://127.0.0.1/~anna/smart");
        bean.uploadAlbum(engine, false);
        Path remote = site.resolve("public_html/smart");
        assertEquals("b", read(remote.resolve("slides/b.jpg")));
        // album.rss is written with $absoluteURL replaced by the address given to setAbsoluteURL.
        assertEquals("<link>http://127.0.0.1/~anna/smart</link>", read(remote.resolve("album.rss")));
        assertTrue(read(remote.resolve("manifest.jmf")).contains("\t1\tslides/a.jpg"));

        // a.jpg changed, b.jpg removed; the server copies of the unchanged files are marked.
        File local = new File(engine.getInterpretedOutputDirectory(), "slides/a.jpg");
        write(local, "a2");
        // The modification time is moved 10 seconds later so it cannot match the time of the first
        // upload, even where the file system keeps coarse timestamps.
        local.setLastModified(local.lastModified() + 10000);
        new File(engine.getInterpretedOutputDirectory(), "slides/b.jpg").delete();
        write(remote.resolve("index.html").toFile(), "marked");
        write(remote.resolve("album.rss").toFile(), "marked");
        bean.uploadAlbum(engine, false);
        assertEquals("a2", read(remote.resolve("slides/a.jpg")));
        assertFalse(Files.exists(remote.resolve("slides/b.jpg")));
        assertEquals("marked", read(remote.resolve("index.html")));
        // album.rss is sent again although it did not change locally, so its mark is overwritten,
        // while the unchanged index.html keeps its mark.
        assertEquals("<link>http://127.0.0.1/~anna/smart</link>", read(remote.resolve("album.rss")));
        assertFalse(read(remote.resolve("manifest.jmf")).contains("b.jpg"));
        bean.disconnect();
    }

    @Test
    public void anAbortWhileOldFilesAreRemovedStopsTheUpload() throws Exception {
        final AlbumBean engine = album("stopped");
        final UploadBean bean = new UploadBean();
        bean.connect(account(ftpPort, false));
        bean.uploadAlbum(engine, false);
        new File(engine.getInterpretedOutputDirectory(), "slides/b.jpg").delete();
        write(new File(engine.getInterpretedOutputDirectory(), "index.html"), "changed");
        bean.addUploadListener(new UploadListener() {
            public void fileProcessingStarted(UploadEvent e) {
                if (e instanceof DeleteEvent) {
                    e.abortProcessing();
                }
            }

            public void fileProcessingProgress(UploadEvent e) {
            }

            public void fileProcessingFinished(UploadEvent e) {
            }

            public void errorOccured(Throwable t, File f) {
            }
        });
        assertThrows(OperationAbortedException.class, () -> bean.uploadAlbum(engine, false));
        assertEquals("index", read(site.resolve("public_html/stopped/index.html")));
        bean.disconnect();
    }

    @Test
    public void uploadAllSendsEveryFileAlsoWhenTheServerHasAManifest() throws Exception {
        AlbumBean engine = album("full");
        UploadBean bean = new UploadBean();
        bean.connect(account(ftpPort, false));
        bean.uploadAlbum(engine, false);
        Path remote = site.resolve("public_html/full");
        write(remote.resolve("index.html").toFile(), "marked");
        bean.uploadAlbum(engine, true);
        assertEquals("index", read(remote.resolve("index.html")));
        bean.disconnect();
    }

    @Test
    public void uploadAllMakesTheFolderWhereTheLoginFolderIsReadOnly() throws Exception {
        // The zip-stream probe, written to the login folder, fails there.
        AlbumBean engine = album("fresh");
        // public_html/new does not exist yet, so the upload has to make two folder levels below
        // the web root.
        engine.setRemoteDirectory("public_html/new/fresh");
        UploadBean bean = new UploadBean();
        bean.connect(account(ftpPort, false));
        bean.uploadAlbum(engine, true);
        assertEquals("a", read(site.resolve("public_html/new/fresh/slides/a.jpg")));
        bean.disconnect();
    }

    @Test
    public void aDroppedConnectionIsReopenedAndTheFileSentAgain() throws Exception {
        File flaky = tmp.resolve("flaky.jpg").toFile();
        write(flaky, "flaky");
        UploadBean bean = new UploadBean();
        bean.connect(account(ftpPort, false));
        bean.uploadFiles(new File[] {flaky}, "public_html");
        assertFalse(dropNextFlakyUpload);
        assertEquals("flaky", read(site.resolve("public_html/flaky.jpg")));
        bean.disconnect();
    }

    @Test
    public void pathFinderFindsTheWebRootTheAlbumFolderAndItsAddress() throws Exception {
        Files.createDirectories(site.resolve("data/z"));
        Files.createDirectories(site.resolve("public_html/x/y"));
        AlbumBean engine = album("trip");
        engine.setRemoteDirectory("");
        AccountProfile account = account(ftpPort, false);
        UploadBean bean = new UploadBean();
        bean.connect(account);
        UploadBean.PathFinder pf = bean.getPathFinder(account, engine);
        assertEquals("public_html", pf.getResolvedWebRootDirectory());
        assertEquals("public_html/trip", pf.getResolvedRemoteDirectory());
        assertEquals("http://127.0.0.1/~anna/trip", pf.getResolvedAlbumURL());
        // Nothing has been uploaded to public_html/trip, so no album is found there.
        assertFalse(pf.albumExists());

        engine.setRemoteDirectory("public_html/x/y");
        engine.setIndexPageName("start");
        pf = bean.getPathFinder(account, engine);
        // With index page name "start", the address ends in start.html. The folder public_html/x/y
        // was made beforehand, and albumExists reports true for it.
        assertEquals("http://127.0.0.1/~anna/x/y/start.html", pf.getResolvedAlbumURL());
        assertTrue(pf.albumExists());

        // A folder outside the web root has no address.
        engine.setRemoteDirectory("data/z");
        assertNull(bean.getPathFinder(account, engine).getResolvedAlbumURL());
        account.setFtpWebRootDirectory("data");
        // Once the account's web root is data, data/z lies inside it and gets the address web root
        // URL plus /z/start.html.
        assertEquals("http://127.0.0.1/~anna/z/start.html", bean.getPathFinder(account, engine).getResolvedAlbumURL());
        bean.disconnect();
    }

    @Test
    public void uploadsOverSftpOnceTheHostKeyIsAccepted() throws Exception {
        Path root = Files.createDirectories(tmp.resolve("sftp/public_html")).getParent();
        int port = LoopbackServers.startSftp(root, 0);
        LoopbackServers.answer = JOptionPane.YES_OPTION;
        List<String> questions = LoopbackServers.answerDialogs();
        AlbumBean engine = album("secure");
        UploadBean bean = new UploadBean();
        bean.connect(account(port, true));
        assertTrue(questions.get(0).contains("authenticity"), questions.toString());
        bean.uploadAlbum(engine, false);
        assertEquals("b", read(root.resolve("public_html/secure/slides/b.jpg")));
        assertTrue(Files.exists(root.resolve("public_html/secure/manifest.jmf")));
        bean.disconnect();
    }

    @Test
    public void consoleUploadsWithTheFtpOptions() throws Exception {
        AlbumBean engine = album("console");
        File project = tmp.resolve("console.jap").toFile();
        // The project file holds only the album directory, written with forward slashes so the
        // backslashes of a Windows path are not read as escapes.
        write(project, "directory=" + engine.getDirectory().replace("\\", "/") + "\n");
        String[] ftp = {"-ftpServer", "127.0.0.1", "-ftpPort", "" + ftpPort, "-ftpUser", LoopbackServers.USER,
                "-ftpPassword", LoopbackServers.PASSWORD, "-remoteDirectory", "public_html/console", "-passiveMode", "true"};
        List<String> args = new ArrayList<String>(Arrays.asList("-projectFile", project.getPath(), "-uploadAll"));
        args.addAll(Arrays.asList(ftp));
        String out = ConsoleAlbumTest.run(tmp.toFile(), args.toArray(new String[0]));
        Path remote = site.resolve("public_html/console");
        assertTrue(Files.exists(remote.resolve("slides/a.jpg")), out);

        write(remote.resolve("index.html").toFile(), "marked");
        // Index 2 holds "-uploadAll". Replacing it with "-smartUpload" runs the same project again
        // as a smart upload, which leaves the marked index.html alone.
        args.set(2, "-smartUpload");
        ConsoleAlbumTest.run(tmp.toFile(), args.toArray(new String[0]));
        assertEquals("marked", read(remote.resolve("index.html")));
    }
}
