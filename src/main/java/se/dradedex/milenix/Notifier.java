package se.dradedex.milenix;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;

import se.dradedex.tags.ElementException;
import se.dradedex.util.IO;
import se.dradedex.util.httpClient.HttpConnection;
import se.dradedex.util.httpClient.HttpResponse;
import se.dradedex.util.httpClient.ModuleException;

/**
 * This class notifies the mileNix.net server about album updates.
 */
public class Notifier {

    private static char[] hexDigits={ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    MileNixContext context;
    MileNixSite site;

    boolean debug=false;

    public Notifier(MileNixContext context) throws ElementException, IOException {
        this.context = context;
        site = MileNixSite.getTrueInstance();
    }

    /**
     * Report an added album to mileNix.net.
     * @param account The account whose cid is reported, if any
     * @param albumUrl The URL to the album.
     * @param profileOnly Only report if profile page updates are enabled
     * @return mileNix.net server response contents, or null if nothing was reported
     */
    public String albumAdded(AccountProfile account, String albumUrl, boolean profileOnly) throws IOException, ModuleException {
        // With profileOnly the report is sent only when profile page updates are enabled. Without
        // it the album is always reported.
        if (profileOnly && !Config.getConfig().isUpdateProfilePage())
            return null;

        // Find album name and description
        AlbumObject root = context.getFrame().albumExplorer.getRootFolder();
        String thumbnailPath = root.getThumbnailPath();
        // cid may be null, in which case no "cid" field is posted.
        String cid = AccountManager.resolveCid(account);
        
        HttpConnection conn = new HttpConnection(site.getAddAlbumUrl());
        Properties data = new Properties();
        data.setProperty("albumUrl", urlEncode(albumUrl));
        if (profileOnly)
            data.setProperty("profileOnly", "true");
        if (thumbnailPath != null) {
            // The thumbnail path is combined onto albumUrl before encoding. No thumbnail field is
            // sent when the root has no thumbnail.
            String thumbnailUrl = urlEncode(IO.combinePaths(albumUrl, thumbnailPath));
            data.setProperty("thumbnailUrl", thumbnailUrl);
        }
        data.setProperty("albumName", root.getName());
        // The title is optional and is posted only when the root folder has one.
        String albumTitle = (String)root.getProperties().get("title");
        if (albumTitle != null)
            data.setProperty("albumTitle", albumTitle);
        data.setProperty("albumDescription", root.getComment());
        data.setProperty("skin", context.getEngine().getSkin());
        data.setProperty("style", context.getEngine().getStyle());
        if (cid != null)
            data.setProperty("cid", cid);
        log("albumAdded", data);
        HttpResponse resp = conn.Post(data);
        // Any status other than 200 becomes an IOException carrying the code and reason line. The
        // body is read only on success.
        if (resp.getStatusCode()!=200)
            throw new IOException(Msg.get("wiz.httpError")+" "+resp.getStatusCode()+": "+resp.getReasonLine());
        String content = resp.getContentAsString();
        return content;
    }

    /**
     * Starts background thread that calls albumAdded, catches and logs any exceptions.
     */
    public void albumAddedBg(final AccountProfile account, final String albumUrl, final boolean hidden) {
        // A daemon thread, so a pending report never keeps the JVM alive at exit. Failures are
        // printed only when debug is true.
        Thread t = new Thread() {
            {
                setDaemon(true);
            }
            public void run() {
                try {
                    // hidden is passed on as profileOnly.
                    albumAdded(account, albumUrl, hidden);
                } catch (Exception ex) {
                    log(ex);
                }
            }
        };
        t.start();
    }

    /**
     * Report a deleted album to mileNix.net.
     * @param account The account whose cid is reported, if any
     * @param oldUrl The URL to the album that is deleted.
     * @return mileNix.net server response contents, or null if nothing was reported
     */
    public String albumDeleted(AccountProfile account, String oldUrl) throws IOException, ModuleException {
        // Deletions are reported only when profile page updates are enabled, whatever the caller
        // wants.
        if (!Config.getConfig().isUpdateProfilePage())
            return null;
        String cid = AccountManager.resolveCid(account);
        
        // Shares the update URL with albumMoved. In the posted data, this request differs only by
        // having no newUrl.
        HttpConnection conn = new HttpConnection(site.getUpdateAlbumUrl());
        Properties data = new Properties();
        data.setProperty("oldUrl", urlEncode(oldUrl));
        if (cid != null)
            data.setProperty("cid", cid);
        log("albumDeleted", data);
        HttpResponse resp = conn.Post(data);
        if (resp.getStatusCode()!=200)
            throw new IOException(Msg.get("wiz.httpError")+" "+resp.getStatusCode()+": "+resp.getReasonLine());
        String content = resp.getContentAsString();
        return content;
    }

    /**
     * Starts background thread that calls albumDeleted, catches and logs any exceptions.
     */
    public void albumDeletedBg(final AccountProfile account, final String oldUrl) {
        Thread t = new Thread() {
            {
                setDaemon(true);
            }
            public void run() {
                try {
                    albumDeleted(account, oldUrl);
                } catch (Exception ex) {
                    log(ex);
                }
            }
        };
        t.start();
    }

    /**
     * Report a moved album to mileNix.net.
     * @param account The account whose cid is reported, if any
     * @param oldUrl The URL to the album that is moved.
     * @param newUrl The new URL of the moved album
     * @return mileNix.net server response contents, or null if nothing was reported
     */
    public String albumMoved(AccountProfile account, String oldUrl, String newUrl) throws IOException, ModuleException {
        if (!Config.getConfig().isUpdateProfilePage())
            return null;
        String cid = AccountManager.resolveCid(account);
        
        HttpConnection conn = new HttpConnection(site.getUpdateAlbumUrl());
        Properties data = new Properties();
        data.setProperty("oldUrl", urlEncode(oldUrl));
        data.setProperty("newUrl", urlEncode(newUrl));
        if (cid != null)
            data.setProperty("cid", cid);
        log("albumMoved", data);
        HttpResponse resp = conn.Post(data);
        if (resp.getStatusCode()!=200)
            throw new IOException(Msg.get("wiz.httpError")+" "+resp.getStatusCode()+": "+resp.getReasonLine());
        String content = resp.getContentAsString();
        return content;
    }

    /**
     * Starts background thread that calls albumMoved, catches and logs any exceptions.
     */
    public void albumMovedBg(final AccountProfile account, final String oldUrl, final String newUrl) {
        Thread t = new Thread() {
            {
                setDaemon(true);
            }
            public void run() {
                try {
                    albumMoved(account, oldUrl, newUrl);
                } catch (Exception ex) {
                    log(ex);
                }
            }
        };
        t.start();
    }

    /**
     * Prints nothing unless debug is set. URL fields show their encoded form.
     */
    private void log(String text, Properties data) {
        if (debug) {
            System.out.println(text+":");
            for (Map.Entry e: data.entrySet())
                System.out.println(e.getKey()+"="+e.getValue());
        }
    }

    private void log(Throwable t) {
        if (debug) {
            t.printStackTrace();
        }
    }

    /**
     * Percent-encodes s as UTF-8. Every byte of 0x80 or above is escaped, and so are space, '#',
     * apostrophe and '%'. Other ASCII, including '/', ':', '?' and '&', passes through unchanged.
     * Example: "a b" gives "a%20b", and "é" (UTF-8 bytes C3 A9) gives "%C3%A9".
     */
    private static String urlEncode(String s) {
        StringBuffer sb=new StringBuffer();
        try {
            byte[] bytes=s.getBytes("UTF-8");
            // Decoding the UTF-8 bytes as ISO-8859-1 yields exactly one char per byte, each in
            // 0..255, so the two-hex-digit escape below covers every char.
            s=new String(bytes,"8859_1");
        } catch (UnsupportedEncodingException ex) {
        }

        char[] chars=s.toCharArray();
        for (int i=0; i<chars.length; i++)
            if (chars[i]<0x80 && chars[i]!=' ' && chars[i]!='#' && chars[i]!='\'' && chars[i]!='%')
                sb.append(chars[i]);
            else {
                sb.append('%');
                // High nibble first, then low nibble: 0xC3 becomes 'C' followed by '3'.
                sb.append(hexDigits[(chars[i] & 0xf0)>>4]);
                sb.append(hexDigits[chars[i] & 0xf]);
            }

        return sb.toString();
    }

}
