// Stand-in for the program's web site, which is a sign-in service and is not rebuilt: the PAD file,
// sign-in and account status, site-account activation and the album notifications; also for the
// outside services the program calls (a web host's list and signup form, the external-IP check and
// the album proxy). A plain HTTP server on 127.0.0.1 answering with what the program parses.
// Every account it knows is unpaid and no donor.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import se.dradedex.milenix.AlbumBean;

/**
 * The program's web site on this machine. Site users sign in with their name and password; an
 * activated site account is an FTP account with the same name and password on the loopback FTP
 * server given, whose home folders are below ftpHome and are served at /home/&lt;user&gt;/.
 * Album notifications and signup notices are kept in {@link #received}.
 */
public class SiteServer {
    private static final long QUOTA = 100L << 20;
    private HttpServer server;
    private String version;
    private int ftpPort;
    private File ftpHome;
    private Map<String, String> users = Collections.synchronizedMap(new HashMap<String, String>());
    private Map<String, String> hostAccounts = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * The notifications and notices received, oldest first: the service name under "service", the
     * fields sent and, for album notifications, the user the cid names under "user".
     */
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /**
     * Starts the site.
     * @param port the port on 127.0.0.1, 0 for any free one
     * @param version the latest program version the PAD file tells
     * @param ftpPort the port of the FTP server on 127.0.0.1 holding the site accounts
     * @param ftpHome the folder holding each FTP user's home folder
     */
    public SiteServer(int port, String version, int ftpPort, File ftpHome) throws IOException {
        this.version = version;
        this.ftpPort = ftpPort;
        this.ftpHome = ftpHome;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                    reply(ex, 500, "text/plain", e.toString());
                }
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Adds a site user.
     */
    public void addUser(String name, String password) {
        users.put(name, password);
    }

    /**
     * Sets the latest program version the PAD file tells.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns the address of a path at this site.
     */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Stops the site.
     */
    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> form = parse(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            form.putAll(parse(new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1")));
        }
        String user = form.get("userName");
        boolean signedIn = user != null && form.get("password") != null && form.get("password").equals(users.get(user));
        if (path.equals("/pad.xml")) {
            xml(ex, "XML_DIZ_INFO", "<Program_Info><Program_Version>" + version + "</Program_Version></Program_Info>\n"
                    + "<MilenixExtension_Data>\n" + padUrls() + "</MilenixExtension_Data>");
        } else if (path.equals("/quota")) {
            xml(ex, "reply", signedIn ? "<result>ok</result>" + status(user) : "<result>fail</result><errorCode>"
                    + (users.containsKey(user) ? "wrongPassword" : "unknownUser") + "</errorCode>");
        } else if (path.equals("/activate")) {
            if (!signedIn) {
                xml(ex, "reply", "<result>fail</result><message>Wrong user name or password.</message>");
            } else if (!"true".equals(form.get("confirmed"))) {
                xml(ex, "reply", "<result>ok</result><htmlMessage>Web space for " + user + " will be made on 127.0.0.1, port "
                        + ftpPort + ".</htmlMessage><requireConfirmation>I agree</requireConfirmation>");
            } else {
                new File(ftpHome, user).mkdirs();
                xml(ex, "reply", "<result>ok</result><account ftpServer=\"127.0.0.1\" ftpPort=\"" + ftpPort + "\" ftpUser=\"" + user
                        + "\" ftpPassword=\"" + form.get("password") + "\" passiveMode=\"true\" ftpForceUTF8=\"true\""
                        + " ftpWebRootDirectory=\"\" webRootURL=\"" + url("/home/" + user + "/") + "\" myjalbum=\"true\"/>");
            }
        } else if (path.equals("/addAlbum") || path.equals("/updateAlbum")) {
            String cidUser = cidUser(form.get("cid"));
            form.put("user", String.valueOf(cidUser));
            record(path, form);
            xml(ex, "reply", cidUser != null ? "<result>ok</result>"
                    : "<result>fail</result><htmlMessage>Unknown user: sign in first.</htmlMessage>");
        } else if (path.equals("/web-hosts.xml")) {
            xml(ex, "web-hosts", "<web-host name=\"Loopback hosting\" url=\"" + url("/host/") + "\" icon=\"" + url("/host/icon.png")
                    + "\" signup-url=\"" + url("/host/signup") + "\" ftp-server=\"127.0.0.1\" ftp-port=\"" + ftpPort
                    + "\" ftp-forceUTF8=\"true\" ftp-webdir=\"\">\n<info>Web space on 127.0.0.1, served at "
                    + url("/home/") + "</info>\n<signup-form><field>firstName</field><field>lastName</field>"
                    + "<field>email</field><field>country</field><field>userName</field><field>password</field>"
                    + "</signup-form></web-host>");
        } else if (path.equals("/host/signup")) {
            if (user == null || user.length() == 0 || users.containsKey(user) || hostAccounts.containsKey(user)) {
                xml(ex, "reply", "<result>fail</result><message>The user name " + user + " is taken.</message>");
            } else {
                hostAccounts.put(user, form.get("password"));
                new File(ftpHome, user).mkdirs();
                xml(ex, "reply", "<result>ok</result><web-root>" + url("/home/" + user + "/") + "</web-root><message>Welcome, "
                        + form.get("firstName") + ". Your web space is ready.</message>");
            }
        } else if (path.equals("/host/icon.png")) {
            reply(ex, 200, "image/png", AlbumBean.class.getResourceAsStream("images/publish/server.png").readAllBytes());
        } else if (path.equals("/notify")) {
            record(path, form);
            reply(ex, 200, "text/plain", "");
        } else if (path.equals("/checkip")) {
            reply(ex, 200, "text/html", "<html><head><title>Current IP Check</title></head><body>Current IP Address: "
                    + ex.getRemoteAddress().getAddress().getHostAddress() + "</body></html>\n");
        } else if (path.equals("/servlet/ProxyServlet")) {
            InputStream in = new URL(form.get("url")).openStream();
            reply(ex, 200, "text/plain", in.readAllBytes());
            in.close();
        } else if (path.startsWith("/home/") && page(path).isFile()) {
            reply(ex, 200, URLConnection.guessContentTypeFromName(page(path).getName()), Files.readAllBytes(page(path).toPath()));
        } else {
            reply(ex, 404, "text/plain", "Not a service of this stand-in: " + path);
        }
    }

    /**
     * Returns the file a path below /home/ names in the FTP users' folders, or a folder's index page.
     */
    private File page(String path) {
        File f = new File(ftpHome, path.substring(6));
        return f.isDirectory() ? new File(f, "index.html") : f;
    }

    private void record(String path, Map<String, String> form) {
        form.put("service", path.substring(1));
        received.add(form);
        System.out.println("Site: " + form);
    }

    /**
     * The MilenixExtension_Data of the PAD file: every site address the program reads.
     */
    private String padUrls() {
        String[] keys = {"signupUrl", "/signup", "forgotPasswordUrl", "/forgot-password", "whySignInUrl", "/why-sign-in",
            "widgetsUrl", "/widgets", "supportingUrl", "/supporting", "myMileNixInfoUrl", "/hosting",
            "myMileNixActivationUrl", "/activate", "myMileNixAltActivationUrl", "/activate", "myMileNixQuotaUrl", "/quota",
            "addAlbumUrl", "/addAlbum", "updateAlbumUrl", "/updateAlbum", "addAlbumInfoUrl", "/about-community",
            "communityUrl", "/community"};
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < keys.length; i += 2) {
            buf.append(' ').append(keys[i]).append("=\"").append(url(keys[i + 1])).append("\"\n");
        }
        return buf.toString();
    }

    /**
     * The account status of a signed-in user: unpaid, no donor, the space used in the user's home
     * folder and the quota.
     */
    protected String status(String user) {
        return "<status username=\"" + user + "\" free=\"true\" donor=\"false\" used=\"" + size(new File(ftpHome, user))
                + "\" quota=\"" + QUOTA + "\"/>";
    }

    private static long size(File f) {
        File[] files = f.listFiles();
        long size = files == null ? f.length() : 0;
        for (int i = 0; files != null && i < files.length; i++) {
            size += size(files[i]);
        }
        return size;
    }

    /**
     * Returns the user a cid names when its digest matches the user's password, else null. A cid is
     * the user name in hex, a dot and the hex MD5 digest of "name:password".
     */
    private String cidUser(String cid) throws Exception {
        if (cid == null || cid.indexOf('.') < 0) {
            return null;
        }
        String hexName = cid.substring(0, cid.indexOf('.'));
        byte[] name = new byte[hexName.length() / 2];
        for (int i = 0; i < name.length; i++) {
            name[i] = (byte) Integer.parseInt(hexName.substring(2 * i, 2 * i + 2), 16);
        }
        String user = new String(name, "UTF-8");
        String password = users.get(user);
        if (password == null) {
            return null;
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest((user + ":" + password).getBytes("UTF-8"));
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            hex.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
        }
        return cid.substring(cid.indexOf('.') + 1).equals(hex.toString()) ? user : null;
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        String[] pairs = query != null && query.length() > 0 ? query.split("&") : new String[0];
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pairs[i] : pairs[i].substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static void xml(HttpExchange ex, String root, String body) throws IOException {
        reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">" + body + "</" + root + ">\n");
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        reply(ex, status, type, body.getBytes("UTF-8"));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Starts the site: SiteServer &lt;port&gt; &lt;ftpPort&gt; &lt;ftpHome&gt; [&lt;user&gt;:&lt;password&gt; ...]. The
     * latest version is the system property programVersion, else this program's own version.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: SiteServer <port> <ftpPort> <ftpHome> [<user>:<password> ...]");
            System.exit(1);
        }
        SiteServer site = new SiteServer(Integer.parseInt(args[0]), System.getProperty("programVersion",
                AlbumBean.getInternalVersion()), Integer.parseInt(args[1]), new File(args[2]));
        for (int i = 3; i < args.length; i++) {
            site.addUser(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
        }
        System.out.println("Site stand-in at " + site.url("/") + "; start the program with\n  -DpadUrl=" + site.url("/pad.xml")
                + " -DcheckIpUrl=" + site.url("/checkip") + " -DalbumProxyUrl=" + site.url("/servlet/ProxyServlet")
                + " -DsignupNotifyUrl=" + site.url("/notify") + "\nand the web-host list at " + site.url("/web-hosts.xml"));
    }
}
