package se.dradedex.milenix;

import java.io.File;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Metadata;

/**
 * The "meta" template variable: every metadata tag of an image, read from the file on first use.
 */
class MetaObjectCache extends AbstractMap {
    private File file;
    private Metadata metadata;
    private Map content;

    /**
     * Creates the cache; metadata may be null, and is then read from the file when first needed.
     */
    MetaObjectCache(File file, Metadata metadata) {
        this.file = file;
        this.metadata = metadata;
    }

    private synchronized Map content() {
        if (content == null) {
            try {
                if (metadata == null)
                    metadata = JpegMetadataReader.readMetadata(file);
                content = AlbumBean.getMetaObjectContent(metadata);
            } catch (Exception ex) {
                content = Collections.EMPTY_MAP;
            }
            metadata = null;
        }
        return content;
    }

    public Object get(Object key) {
        return content().get(key);
    }

    public Set entrySet() {
        return content().entrySet();
    }
}
