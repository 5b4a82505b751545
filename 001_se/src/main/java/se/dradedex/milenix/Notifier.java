/*
 * Tells the site's web service when an album is published, deleted or moved, by posting form
 * fields through HttpConnection and returning the response body. Each synchronous method first
 * checks Config. It then builds a Properties form with URL-encoded addresses and the wizard's cid
 * when there is one, and posts it to a URL taken from MileNixSite. Any status other than 200
 * becomes an IOException. The Bg variants run the same call on a new thread and drop any failure,
 * printing it only when debug is set.
 */
package se.dradedex.milenix;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import se.dradedex.tags.ElementException;
import se.dradedex.util.IO;
import se.dradedex.util.httpClient.HttpConnection;
import se.dradedex.util.httpClient.HttpResponse;
import se.dradedex.util.httpClient.ModuleException;

public class Notifier {
    /**
     * Uppercase hex digits that urlEncode uses to write each escaped byte as two characters.
     */
    private static char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    JPublishWizard publishWizard;
    MileNixFrame window;
    MileNixSite site;
    /**
     * Nothing shown sets this; when it is true, both log methods print the posted fields and stack
     * traces to the console.
     */
    boolean debug = false;
    
    public Notifier(JPublishWizard parent, MileNixFrame window) throws ElementException, IOException {
        this.publishWizard = parent;
        this.window = window;
        site = MileNixSite.getInstance();
    }

    public String albumAdded(String albumUrl, boolean profileOnly) throws IOException, ModuleException {
        // A profile-only notice is skipped, returning null, when the config says not to update the
        // profile page; a full notice is sent regardless of that setting.
        if (profileOnly && !Config.getConfig().isUpdateProfilePage())
            return null;
        // Album name, description and thumbnail come from the album explorer's root folder; the
        // thumbnail URL is its thumbnail path resolved against the album URL.
        AlbumObject root = window.albumExplorer.getRootFolder();
        String thumbnailPath = root.getThumbnailPath();
        String cid = publishWizard.getMyMileNixCid();
        HttpConnection conn = new HttpConnection(new URL(site.getAddAlbumUrl()));
        Properties data = new Properties();
        data.setProperty("albumUrl", urlEncode(albumUrl));
        if (profileOnly)
            data.setProperty("profileOnly", "true");
        if (thumbnailPath != null) {
            String thumbnailUrl = urlEncode(IO.combinePaths(albumUrl, thumbnailPath));
            data.setProperty("thumbnailUrl", thumbnailUrl);
        }
        data.setProperty("albumName", root.getName());
        data.setProperty("albumDescription", root.getComment());
        data.setProperty("skin", window.engine.getSkin());
        data.setProperty("style", window.engine.getStyle());
        // When the wizard has no id, the cid field is left out entirely rather than sent empty.
        if (cid != null) {
            data.setProperty("cid", cid);
        }
        log("albumAdded", data);
        HttpResponse resp = conn.Post(data);
        // Any status other than 200, redirects included, fails with the status code and reason
        // line in the message.
        if (resp.getStatusCode() != 200) {
            throw new IOException(Msg.get("wiz.httpError") + " " + resp.getStatusCode() + ": " + resp.getReasonLine());
        }
        String content = resp.getContentAsString();
        return content;
    }

    /**
     * The hidden flag is passed straight through as profileOnly; the caller gets neither the
     * result nor any error.
     */
    public void albumAddedBg(final String albumUrl, final boolean hidden) {
        Thread t = new Thread() {
            public void run() {
                try {
                    albumAdded(albumUrl, hidden);
                } catch (Exception ex) {
                    log(ex);
                }
            }
        };
        t.start(); 
    }
    
    public String albumDeleted(String oldUrl) throws IOException, ModuleException {
        // Unlike albumAdded, deletes and moves are reported only when profile page updates are
        // enabled.
        if(!Config.getConfig().isUpdateProfilePage())
            return null;
        String cid = publishWizard.getMyMileNixCid();
        // Deletes and moves post to the same update URL; only the extra newUrl field sets a move's
        // form apart from a delete's.
        HttpConnection conn = new HttpConnection(new URL(site.getUpdateAlbumUrl()));
        Properties data = new Properties();
        data.setProperty("oldUrl", urlEncode(oldUrl));
        if (cid != null) {
            data.setProperty("cid", cid);
        }
        log("albumDeleted", data);
        HttpResponse resp = conn.Post(data);
        if (resp.getStatusCode() != 200) {
            throw new IOException(Msg.get("wiz.httpError") + " " + resp.getStatusCode() + ": " + resp.getReasonLine());
        }
        String content = resp.getContentAsString();
        return content;
    }
    
    public void albumDeletedBg(final String oldUrl) {
        Thread t = new Thread() {
            public void run() {
                try {
                    albumDeleted(oldUrl);
                } catch (Exception ex) {
                    log(ex);
                }
            }
        };
        t.start(); 
    }
    
    public String albumMoved(String oldUrl, String newUrl) throws IOException, ModuleException {
        if(!Config.getConfig().isUpdateProfilePage())
            return null;
        String cid = publishWizard.getMyMileNixCid();
        HttpConnection conn = new HttpConnection(new URL(site.getUpdateAlbumUrl()));
        Properties data = new Properties();
        data.setProperty("oldUrl", urlEncode(oldUrl));
        data.setProperty("newUrl", urlEncode(newUrl));
        if (cid != null) {
            data.setProperty("cid", cid);
        }
        log("albumMoved", data);
        HttpResponse resp = conn.Post(data);
        if (resp.getStatusCode() != 200) {
            throw new IOException(Msg.get("wiz.httpError") + " " + resp.getStatusCode() + ": " + resp.getReasonLine());
        }
        String content = resp.getContentAsString();
        return content;
    }
    
    public void albumMovedBg(final String oldUrl, final String newUrl) {
        Thread t = new Thread() {
            public void run() {
                try {
                    albumMoved(oldUrl, newUrl);
                } catch (Exception ex) {
                    log(ex);
                }
            }
        };
        t.start(); 
    }
    
    private void log(String text, Properties data) {
        if (debug) {
            System.out.println(text + ":");
            for (Iterator iter = data.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry e = (Map.Entry)iter.next();
                System.out.println(e.getKey() + "=" + e.getValue());
            }
        }
    }
    
    private void log(Throwable t) {
        if (debug)
            t.printStackTrace();
    }
    
    
    /**
     * Encodes the string's UTF-8 bytes: decoding those bytes as ISO-8859-1 gives one char per
     * byte, each in the range 0 to 255. Bytes above 127, the space, '#', '%' and the apostrophe
     * become %XX, while all other ASCII passes through unchanged, so "é b" becomes "%C3%A9%20b".
     */
    private static String urlEncode(String s) {
        StringBuffer sb = new StringBuffer();
        try {
            byte[] bytes = s.getBytes("UTF-8");
            s = new String(bytes, "8859_1");
        } catch (UnsupportedEncodingException ex) {
            ; // should not happen
        }
        char[] chars = s.toCharArray();
        
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] <= 127 && chars[i] != ' ' && chars[i] != '#' && chars[i] != '%' && chars[i] != '\'') {
                sb.append(chars[i]);
            } else {
                sb.append('%');
                // The high and low four bits of the byte index the hex table; since a char here is
                // at most 255, two digits always suffice.
                sb.append(hexDigits[(chars[i] & 0xf0) >> 4]);
                sb.append(hexDigits[chars[i] & 0x0f]);
            }
        }
        return sb.toString();
    }
}
