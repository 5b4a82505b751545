package se.dradedex.milenix;

/**
 * An album listener that is also told the bytes sent of the file being uploaded.
 */
public interface UploadListener extends AlbumBeanListener {

    /**
     * Called while a file is sent.
     * @param count the bytes of the current file sent so far
     */
    void bytesTransferred(long count);
}
