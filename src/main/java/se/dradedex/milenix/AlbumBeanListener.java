package se.dradedex.milenix;

import java.io.File;
import java.util.EventListener;

/**
 * Receives progress and errors from album generation and upload.
 */
public interface AlbumBeanListener extends EventListener {

    /**
     * Called when a folder or a file starts being processed.
     */
    void imageProcessingStarted(AlbumBeanEvent e);

    /**
     * Called when a file has been processed.
     */
    void imageProcessingFinished(AlbumBeanEvent e);

    /**
     * Called when processing a file failed; processing goes on with the next file.
     */
    void errorOccured(Throwable t, File f);
}
