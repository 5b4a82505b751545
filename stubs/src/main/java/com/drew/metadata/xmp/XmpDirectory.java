// Stand-in for com.drew.metadata.xmp.XmpDirectory of later metadata-extractor versions; the
// 2.4.0-beta-1 used here has no XMP support. Its reader never fills this directory, so XmpManager
// reads XMP through Sanselan and xmpcore, as its own fallback does.
package com.drew.metadata.xmp;

import java.util.HashMap;

import com.adobe.xmp.XMPMeta;
import com.drew.metadata.Directory;

/**
 * The XMP packet of an image's metadata.
 */
public class XmpDirectory extends Directory {
    private static final HashMap tagNames = new HashMap();

    /**
     * Returns "XMP".
     */
    public String getName() {
        return "XMP";
    }

    protected HashMap getTagNameMap() {
        return tagNames;
    }

    /**
     * Returns the parsed XMP packet: null, as no reader parses one into this directory.
     */
    public XMPMeta getXMPMeta() {
        return null;
    }
}
