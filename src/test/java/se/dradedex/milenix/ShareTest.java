package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.dradedex.milenix.SiteTest.click;
import static se.dradedex.milenix.SiteTest.edt;
import static se.dradedex.milenix.SiteTest.waitFor;
import static se.dradedex.milenix.SiteTest.waitUntil;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.net.NetUtil;
import se.dradedex.net.Share;
import standin.SiteServer;
import standin.UpnpRouter;

/**
 * Sharing albums from the program's start: the web server, the shares, its settings and the
 * reachability checks against the stand-in router and site. The JDK's host name lookup reads
 * jdk.net.hosts.file, which here names a site-local address for this host, as behind a home
 * router. The tests share one window and run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShareTest {
    /**
     * The address the hosts file gives this host; test 1 expects it in the router mapping and test
     * 10 in the port forwarding message.
     */
    static final String LOCAL = "10.1.2.3";
    static {
        // Runs when the class loads, so the hosts file is in place before the fixtures start
        // anything.
        try {
            // The name printed by the hostname command, trimmed of its newline, is the one the
            // file maps to LOCAL.
            String host = new String(new ProcessBuilder("hostname").start().getInputStream().readAllBytes()).trim();
            File hosts = File.createTempFile("hosts", "");
            hosts.deleteOnExit();
            // localhost is listed as well, since with this property set the JDK takes names only
            // from this file and localhost would otherwise not resolve.
            Files.write(hosts.toPath(), (LOCAL + " " + host + "\n127.0.0.1 localhost\n").getBytes());
            System.setProperty("jdk.net.hosts.file", hosts.getPath());
        } catch (IOException ex) {
            // A failure here fails class loading, so no test in the class runs.
            throw new RuntimeException(ex);
        }
    }
    @TempDir
    static File tmp;
    static SiteServer site;
    static UpnpRouter router;
    static MileNixFrame frame;
    static JShareWindow window;
    /**
     * Chosen once at class load and written into the settings file; test 8 reassigns it so that
     * later tests reach the server on its new port.
     */
    static int port = NetUtil.getFreeServerPort();
    /**
     * The file lives in the real home directory: start overwrites any existing one and stop
     * deletes it.
     */
    static File settings = new File(System.getProperty("user.home"), ".milenix-sharing.xml");

    @BeforeAll
    static void start() throws Exception {
        site = new SiteServer(0, AlbumBean.getInternalVersion(), 0, tmp);
        router = new UpnpRouter("127.0.0.1");
        // Set before Main.main so the program's address check, album proxy and UPnP search are
        // sent to the local servers.
        System.setProperty("checkIpUrl", site.url("/checkip"));
        System.setProperty("albumProxyUrl", site.url("/servlet/ProxyServlet"));
        System.setProperty("upnpSearchAddress", router.searchAddress());
        // autoStart is what test 1 relies on: the server is running before any action is fired.
        Files.write(settings.toPath(), ("<sharing port=\"" + port + "\" autoStart=\"true\"></sharing>").getBytes());
        File images = new File(tmp, "Holiday");
        // album/index.html is the output folder that test 2 expects to be served as
        // /Holiday/index.html.
        new File(images, "album").mkdirs();
        StartTest.writeJpeg(new File(images, "a.jpg"), 320, 240);
        Files.write(new File(images, "album/index.html").toPath(), "the holiday album".getBytes());
        File project = new File(tmp, "holiday.jap");
        FileWriter out = new FileWriter(project);
        // Backslashes become forward slashes so a Windows path reads the same in the project file.
        out.write("directory=" + images.getPath().replace("\\", "/") + "\n");
        out.close();
        Main.main(new String[] {project.getPath()});
        frame = MileNix.mainFrame;
        window = frame.shareWindow;
    }

    @AfterAll
    static void stop() throws Exception {
        frame.dispose();
        window.shareBean.stop();
        router.stop();
        site.stop();
        settings.delete();
    }

    /**
     * Queues the action without waiting, for actions that open a modal dialog; waiting would block
     * until that dialog closed.
     */
    static void fire(final Action a) {
        SwingUtilities.invokeLater(() -> a.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "")));
    }

    /** Runs an action that opens no dialog on the event thread and waits for it. */
    static void act(final Action a) throws Exception {
        edt(() -> a.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "")));
    }

    /** Returns the status and, after a tab, the first line of a GET on 127.0.0.1. */
    static String get(int port, String path, String userAndPassword) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (userAndPassword != null) {
            conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes()));
        }
        int status = conn.getResponseCode();
        // For a non-200 status the body comes from the error stream, which may be null; the body
        // part is then empty, so a 401 gives "401\t" and callers compare only the first three
        // characters.
        InputStream in = status == 200 ? conn.getInputStream() : conn.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes()).split("\n")[0];
        return status + "\t" + body;
    }

    /**
     * getShares is read as a list of plain objects, so each entry is cast to Share before its uri
     * is taken.
     */
    static List<String> sharedUris() {
        List<String> uris = new ArrayList<String>();
        for (Object share : window.shareBean.getShares()) {
            uris.add(((Share) share).uri);
        }
        return uris;
    }

    /**
     * Only fills the name and path fields; updateShareAction or removeShareAction then applies
     * them.
     */
    static void setShare(String uri, String localPath) throws Exception {
        edt(() -> {
            window.uri.setText(uri);
            window.localPath.setText(localPath);
        });
    }

    @Test
    @Order(1)
    void theServerStartsWithTheProgramAndTheRouterMapsItsPort() throws Exception {
        // The mapping appears some time after start, so this polls for up to about 30 seconds
        // before the other checks.
        waitUntil(() -> router.mappings.containsKey(port));
        assertTrue(window.shareBean.isRunning());
        assertEquals(LOCAL + ":" + port + " MileNix album sharing", router.mappings.get(port));
        assertEquals("200\tMileNix album sharing", get(port, "/PingServlet", null));
    }

    @Test
    @Order(2)
    void sharingTheCurrentAlbumServesItsOutputFolderAtTheExternalAddress() throws Exception {
        // Fired without waiting because sharing opens an info dialog, which must be closed with OK
        // before the share is checked.
        fire(window.shareCurrentAlbumAction);
        click(waitFor(Msg.getString("share.shareCurrentAlbumInfo")), "OK");
        assertEquals("200\tthe holiday album", get(port, "/Holiday/index.html", null));
        assertEquals("[/Holiday]", sharedUris().toString());
        // The external address is what the site's address check saw: this machine.
        assertEquals("http://127.0.0.1:" + port + "/Holiday/", window.url.getText());
        assertTrue(window.shareBean.loopbackAccessOk);
    }

    @Test
    @Order(3)
    void aProtectedShareWantsItsUserAndPassword() throws Exception {
        // The security dialog's values take effect when OK is pressed; updateShareAction then
        // applies them to the share, after which a request with no credentials or a wrong password
        // gets 401.
        fire(window.securitySettingsAction);
        Window dialog = waitFor(Msg.getString("share.passwordProtect"));
        edt(() -> {
            window.securityDialog.passwordProtect.setSelected(true);
            window.securityDialog.userName.setText("anna");
            window.securityDialog.password.setText("secret");
        });
        click(dialog, Msg.getString("ok"));
        waitUntil(() -> !dialog.isShowing());
        act(window.updateShareAction);
        assertEquals("401", get(port, "/Holiday/index.html", null).substring(0, 3));
        assertEquals("401", get(port, "/Holiday/index.html", "anna:wrong").substring(0, 3));
        assertEquals("200\tthe holiday album", get(port, "/Holiday/index.html", "anna:secret"));
    }

    @Test
    @Order(4)
    void shareNamesAreNormalisedAndAShareIsKnownByItsName() throws Exception {
        // "a//b/" is stored as "/a/b": the doubled slash collapses and the trailing one is
        // dropped, while the shown URL gets exactly one trailing slash.
        setShare("a//b/", "/one");
        act(window.updateShareAction);
        assertEquals("[/Holiday, /a/b]", sharedUris().toString());
        assertEquals("http://127.0.0.1:" + port + "/a/b/", window.url.getText());
        // The same name in a different spelling updates the existing share's path instead of
        // adding a second entry.
        setShare("/a/b", "/two");
        act(window.updateShareAction);
        assertEquals("[/Holiday, /a/b]", sharedUris().toString());
        assertEquals("/two", ((Share) window.shareBean.getShares().get(1)).localPath);
        // Both the empty name and "/" open a name error dialog, so the update is fired without
        // waiting and the dialog is closed before the next round.
        for (String name : new String[] {"", "/"}) {
            setShare(name, "/three");
            fire(window.updateShareAction);
            JDialog error = (JDialog) waitFor(Msg.getString("ui.shareNameError"));
            assertEquals(Msg.getString("share.shareAlbum"), error.getTitle());
            click(error, "OK");
            waitUntil(() -> !error.isShowing());
        }
        // The share to remove is the one whose name is in the field; only /Holiday should remain.
        setShare("/a/b", "/two");
        act(window.removeShareAction);
        assertEquals("[/Holiday]", sharedUris().toString());
    }

    @Test
    @Order(5)
    void theSharesAreKeptInTheSettingsFile() throws Exception {
        // A fresh ShareBean reading the same file shows what the earlier tests saved: the port,
        // the absolute album path and the credentials from test 3.
        ShareBean loaded = new ShareBean();
        loaded.loadSettings();
        assertEquals(port, loaded.getPort());
        assertEquals(1, loaded.getShares().size());
        Share share = (Share) loaded.getShares().get(0);
        assertEquals("/Holiday", share.uri);
        assertEquals(new File(tmp, "Holiday/album").getAbsolutePath(), share.localPath);
        assertTrue(share.active && share.passwordProtect);
        assertEquals("anna:secret", share.userName + ":" + share.password);
    }

    @Test
    @Order(6)
    void theUrlIsCopied() throws Exception {
        // Selects the first share so the copy action takes that share's URL.
        edt(() -> window.sharesList.setSelectedIndex(0));
        act(window.copyURLAction);
        String url = "http://127.0.0.1:" + port + "/Holiday/";
        Object[] copied = new Object[1];
        // Read on the event thread: the X clipboard can deadlock when two threads start it at once.
        edt(() -> {
            try {
                copied[0] = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            } catch (Exception ex) {
                // The exception is stored rather than thrown, so assertEquals fails with it in the
                // message.
                copied[0] = ex;
            }
        });
        assertEquals(url, copied[0]);
    }

    @Test
    @Order(7)
    void exitAsksFirstWhileAlbumsAreShared() throws Exception {
        // Queued without waiting because doExit shows a confirmation while shares exist; pressing
        // Cancel must leave both the frame and the server running.
        SwingUtilities.invokeLater(() -> frame.doExit(null));
        Window ask = waitFor(Msg.getString("ui.activeSharesWarning"));
        click(ask, "Cancel");
        waitUntil(() -> !ask.isShowing());
        assertTrue(frame.isShowing() && window.shareBean.isRunning());
    }

    @Test
    @Order(8)
    void newSettingsRestartTheRunningServerAndMoveTheMapping() throws Exception {
        int newPort = NetUtil.getFreeServerPort();
        fire(window.settingsAction);
        Window dialog = waitFor(Msg.getString("share.port"));
        edt(() -> {
            window.settingsDialog.port.setText(String.valueOf(newPort));
            window.settingsDialog.consoleLogging.setSelected(true);
        });
        click(dialog, Msg.getString("ok"));
        // Both conditions must hold: the router has a mapping for the new port and no longer has
        // one for the old port.
        waitUntil(() -> router.mappings.containsKey(newPort) && !router.mappings.containsKey(port));
        assertTrue(window.shareBean.isRunning());
        // The query string marks the request so its line can be found in the console log.
        assertEquals("200\tMileNix album sharing", get(newPort, "/PingServlet?logged", null));
        waitUntil(() -> frame.console.output.getText().contains("GET /PingServlet?logged"));
        // The settings file may be written after the dialog closes, so it is polled.
        waitUntil(() -> Files.readString(settings.toPath()).contains("port=\"" + newPort + "\""));
        assertTrue(Files.readString(settings.toPath()).contains("logType=\"console\""));
        // Later tests reach the server on this port.
        port = newPort;
    }

    @Test
    @Order(9)
    void aTakenPortShowsTheBindErrorAndTheNextStartTakesTheRequestLogOfThatMoment() throws Exception {
        // Holding a free port makes the server's bind fail; the error message names that port, and
        // afterwards the server must be stopped with the stop button selected.
        ServerSocket taken = new ServerSocket(0);
        fire(window.settingsAction);
        Window dialog = waitFor(Msg.getString("share.port"));
        edt(() -> window.settingsDialog.port.setText(String.valueOf(taken.getLocalPort())));
        click(dialog, Msg.getString("ok"));
        click(waitFor(MessageFormat.format(Msg.getString("share.bindErrorInfo"), taken.getLocalPort())), "OK");
        taken.close();
        waitUntil(() -> !window.shareBean.isRunning() && window.stopButton.isSelected());

        // File logging is chosen while the server is stopped, so the next start must use the file
        // instead of the console logging from test 8.
        File log = new File(tmp, "requests.log");
        int freePort = NetUtil.getFreeServerPort();
        fire(window.settingsAction);
        dialog = waitFor(Msg.getString("share.port"));
        edt(() -> {
            window.settingsDialog.port.setText(String.valueOf(freePort));
            window.settingsDialog.fileLogging.setSelected(true);
            window.settingsDialog.logFileName.setText(log.getPath());
        });
        click(dialog, Msg.getString("ok"));
        act(window.startAction);
        assertEquals("200\tMileNix album sharing", get(freePort, "/PingServlet?toFile", null));
        waitUntil(() -> log.exists() && Files.readString(log.toPath()).contains("GET /PingServlet?toFile"));
        // The console logging from test 8 is gone: this request appears only in the file.
        assertTrue(!frame.console.output.getText().contains("toFile"));
    }

    @Test
    @Order(10)
    void withoutRouterAndAddressCheckTheWindowAsksForPortForwarding() throws Exception {
        // A UDP socket that never answers the UPnP search and the port of a closed ServerSocket
        // for the address check give neither a mapping nor an external address, so starting must
        // show the forwarding message with the port and LOCAL.
        DatagramSocket silent = new DatagramSocket();
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("upnpSearchAddress", "127.0.0.1:" + silent.getLocalPort());
        System.setProperty("checkIpUrl", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        closed.close();
        JShareWindow[] other = new JShareWindow[1];
        int freePort = NetUtil.getFreeServerPort();
        edt(() -> {
            // A separate JShareWindow on its own free port, started and then stopped by this test.
            other[0] = new JShareWindow(frame);
            other[0].settingsDialog.port.setText(String.valueOf(freePort));
        });
        fire(other[0].startAction);
        click(waitFor(MessageFormat.format(Msg.getString("share.portForwardingInfo"), freePort, LOCAL)), "OK");
        other[0].shareBean.stop();
        silent.close();
    }

    @Test
    @Order(11)
    void settingsSavedBeforeTheServerEverRanLetItStartWithARequestLog() throws Exception {
        // Saves the settings of a bean that never ran; loading them and starting with console
        // logging must still give a running server.
        new ShareBean().saveSettings();
        ShareBean loaded = new ShareBean();
        loaded.loadSettings();
        loaded.setLogType(ShareBean.CONSOLE_LOGGING);
        loaded.start();
        assertTrue(loaded.isRunning());
        loaded.stop();
    }
}
