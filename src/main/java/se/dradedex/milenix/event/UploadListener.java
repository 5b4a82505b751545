package se.dradedex.milenix.event;

import java.io.File;
import java.util.EventListener;

/**
 * Receives the progress and the errors of an upload.
 */
public interface UploadListener extends EventListener {

    /**
     * Called when a file starts being sent (or removed).
     */
    void fileProcessingStarted(UploadEvent e);

    /**
     * Called while a file is sent, with the bytes sent so far.
     */
    void fileProcessingProgress(UploadEvent e);

    /**
     * Called when a file has been sent (or removed).
     */
    void fileProcessingFinished(UploadEvent e);

    /**
     * Called when a file could not be processed.
     */
    void errorOccured(Throwable t, File f);
}
