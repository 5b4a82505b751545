/*
 * Loads the XMP metadata of an album object's image into an in-memory XMPMeta, lets callers read
 * and edit title, description, creator, rights, keywords, rating and flag, and writes the edited
 * packet back into the JPEG file. The constructor loads the metadata. Setters change only the
 * in-memory model, so edits reach the file only when save is called. Getters that catch
 * XMPException treat a failed read the same as an absent property and return null.
 */
package se.dradedex.milenix;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.PropertyOptions;
import com.adobe.xmp.properties.XMPProperty;
import com.drew.metadata.Metadata;
import com.drew.metadata.xmp.XmpDirectory;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.xmp.JpegXmpRewriter;

import se.dradedex.util.IO;

public class XmpManager {
    public static final String xap_NS = "http://ns.adobe.com/xap/1.0/";
    public static final String xapRights_NS = "http://ns.adobe.com/xap/1.0/rights/";
    public static final String dc_NS = "http://purl.org/dc/elements/1.1/";
    public static final String rdf_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    private AlbumObject ao;
    private XMPMeta meta;
    private JpegXmpRewriter rewriter = new JpegXmpRewriter();

    public XmpManager(AlbumObject ao) throws XMPException, IOException {
        this.ao = ao;
        init();
    }

    /**
     * If the already parsed metadata has an XMP directory with a usable XMPMeta, that is used.
     * Otherwise the packet is read from the file, and an empty XMPMeta is created when the file
     * has none.
     */
    private void init() throws XMPException, IOException {
        try {
            Metadata m = ao.getMetadata().getMetadata();
            XmpDirectory xmpDir;
            String xml;

            // Prefer XMP already parsed with the metadata, otherwise read it from the file
            if (m.containsDirectory(XmpDirectory.class)) {
                xmpDir = (XmpDirectory) m.getDirectory(XmpDirectory.class);
                meta = xmpDir.getXMPMeta();
                // A directory with a null XMPMeta falls through to reading the file, rather than
                // leaving meta null.
                if (meta != null) {
                    return;
                }
            }
            xml = Sanselan.getXmpXml(ao.getFile());
            if (xml != null)
                meta = XMPMetaFactory.parseFromString(xml);
            else
                meta =  XMPMetaFactory.create();
        } catch (ImageReadException ex) {
            // Image read errors are wrapped so callers only deal with IOException and
            // XMPException.
            throw new IOException(ex);
        }

    }

    public XMPMeta getXMPMeta() {
        return meta;
    }

    /**
     * Serializes meta and rewrites the image's XMP segment in place, keeping the file's
     * modification time unchanged whether the rewrite succeeds or fails.
     */
    public void save() throws IOException {
        String newXml;
        try {
            newXml = XMPMetaFactory.serializeToString(meta, null);
        } catch (XMPException ex) {
            throw new IOException(ex);
        }
        // Captured before writing, so the finally block can reset the timestamp that the rewrite
        // changes.
        long lastModified = ao.getFile().lastModified();
        // The whole file must be in memory before the FileOutputStream is opened, because opening
        // it truncates the file. These bytes are both the rewriter's source and the backup.
        byte[] fileBytes = IO.readBytes(ao.getFile());
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(ao.getFile()));
        try {
            rewriter.updateXmpXml(fileBytes, os, newXml);
            IO.close(os);
        } catch (Exception ex) {
            IO.close(os);
            // Restore the original file contents
            try {
                // Writes back the original bytes. A failure here is swallowed so the rewrite error
                // is the one that propagates.
                IO.writeBytes(fileBytes, ao.getFile());
            } catch (IOException ex2) {
                // ignore
            }
            throw new IOException(ex);
        } finally {
            ao.getFile().setLastModified(lastModified);
        }
    }

    public String getDescription() {
        try {
            // Reads the x-default alternative with no generic language.
            XMPProperty desc = meta.getLocalizedText(dc_NS, "dc:description", "", "x-default");
            return desc != null ? desc.getValue().toString() : null;
        } catch (XMPException ex) {
            return null;
        }
    }

    public void setDescription(String description) throws XMPException {
        meta.setLocalizedText(dc_NS, "dc:description", "", "x-default", description);
    }

    public Integer getRating() {
        try {
            // Any XMPException yields null, the same as an absent rating.
            return meta.getPropertyInteger(xap_NS, "Rating");
        } catch (XMPException ex) {
            return null;
        }
    }

    public void setRating(Integer rating) throws XMPException {
        meta.setPropertyInteger(xap_NS, "Rating", rating);
    }

    public String getTitle() {
        try {
            XMPProperty title = meta.getLocalizedText(dc_NS, "dc:title", "", "x-default");
            return title != null ? title.getValue().toString() : null;
        } catch (XMPException ex) {
            return null;
        }
    }

    public void setTitle(String title) throws XMPException {
        meta.setLocalizedText(dc_NS, "dc:title", "", "x-default", title);
    }

    public String getCreator() throws XMPException {
        // XMP arrays are 1-based, so this reads only the first creator.
        XMPProperty p = meta.getArrayItem(dc_NS, "dc:creator", 1);
        return p != null ? p.getValue().toString() : null;
    }

    public void setCreator(String creator) throws XMPException {
        try {
            meta.setArrayItem(dc_NS, "dc:creator", 1, creator);
        } catch (XMPException ex) {
            // Reached when item 1 cannot be set, for example when no creator array exists yet. The
            // value is then appended, creating an ordered array if needed.
            meta.appendArrayItem(dc_NS, "dc:creator", new PropertyOptions(PropertyOptions.ARRAY_ORDERED), creator, null);
        }
    }

    public String getRights() throws XMPException {
        XMPProperty p = meta.getLocalizedText(dc_NS, "dc:rights", "", "x-default");
        return p != null ? p.getValue().toString() : null;
    }

    public void setRights(String rights) throws XMPException {
        meta.setLocalizedText(dc_NS, "dc:rights", "", "x-default", rights);
    }

    public String getRightsURL() throws XMPException {
        return meta.getPropertyString(xapRights_NS, "WebStatement");
    }

    public void setRightsURL(String rightsURL) throws XMPException {
        meta.setProperty(xapRights_NS, "WebStatement", rightsURL);
    }

    public String getKeywords() throws XMPException {
        StringBuilder buf = new StringBuilder();

        XMPProperty p;
        int i;
        // Walks items from index 1 until getArrayItem returns null. With subjects "sun" and "sea"
        // this builds "sun, sea" and ends with i at 3.
        for (i = 1; (p = meta.getArrayItem(dc_NS, "dc:subject", i)) != null; i++) {
            if (buf.length() > 0)
                buf.append(", ");
            buf.append(p.getValue().toString());
        }
        // An i still at 1 means no items were found, so the result is null rather than an empty
        // string.
        return i > 1 ? buf.toString() : null;
    }

    public void setKeywords(String keywords) throws XMPException {
        // Splits on a comma followed by any number of spaces, so "sun,sea,  sky" gives sun, sea
        // and sky.
        String[] keyArray = keywords.split(", *");

        int count = meta.countArrayItems(dc_NS, "dc:subject");
        // Deleting from the highest index down keeps the indices that remain valid during the
        // loop.
        for (int i = count; i >= 1; i--) {
            meta.deleteArrayItem(dc_NS, "dc:subject", i);
        }

        // Keywords are stored as an unordered array, unlike the ordered creator array.
        PropertyOptions arrayOptions = new PropertyOptions(PropertyOptions.ARRAY);
        for (String keyword : keyArray) {
            meta.appendArrayItem(dc_NS, "dc:subject", arrayOptions, keyword, null);
        }
    }

    public Flag getFlag() throws XMPException {
        String s = meta.getPropertyString(xap_NS, "Label");
        if (s == null)
            return Flag.NoFlag;
        try {
            // The Label value must match an enum constant name exactly. Any other text falls back
            // to NoFlag.
            return Flag.valueOf(s);
        } catch (IllegalArgumentException ex) {
            if (Config.getConfig().isDebugMode())
                System.err.println("Unknown Flag (Label) for " + ao.getFile() + ": " + s);
            return Flag.NoFlag;
        }
    }

    public void setFlag(Flag flag) throws XMPException {
        // NoFlag is stored by removing Label, which getFlag reads back as NoFlag.
        if (flag == Flag.NoFlag)
            meta.deleteProperty(xap_NS, "Label");
        else
            meta.setProperty(xap_NS, "Label", flag.name());
    }
}
