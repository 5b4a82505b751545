// Stand-in for com.sun.image.codec.jpeg.JPEGDecodeParam, which was removed from the JDK.
// metadata-extractor 2.4.0-beta-1 names it in JpegMetadataReader.readMetadata(JPEGDecodeParam),
// so its other readMetadata methods do not compile without it; the program never makes one.
package com.sun.image.codec.jpeg;

/**
 * The settings and marker segments of a decoded JPEG image.
 */
public interface JPEGDecodeParam {

    /**
     * Returns the data of each marker segment of the given marker type.
     */
    byte[][] getMarkerData(int marker);
}
