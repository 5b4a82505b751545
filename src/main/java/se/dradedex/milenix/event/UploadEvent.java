package se.dradedex.milenix.event;

import java.util.EventObject;

/**
 * Progress of an upload: the folder and file being sent and the bytes sent so far of all the
 * bytes to send. A listener may call abortProcessing to stop the upload.
 */
public class UploadEvent extends EventObject {
    public String directory;
    public String msg;
    public long processedBytes;
    public long totalBytes;
    private volatile boolean aborted;

    /**
     * Creates an event.
     * @param directory the name of the folder being processed
     * @param msg the file being processed, or a message
     * @param processedBytes the bytes sent so far
     * @param totalBytes all the bytes to send
     */
    public UploadEvent(Object source, String directory, String msg, long processedBytes, long totalBytes) {
        super(source);
        this.directory = directory;
        this.msg = msg;
        this.processedBytes = processedBytes;
        this.totalBytes = totalBytes;
    }

    /**
     * Asks the source to stop.
     */
    public void abortProcessing() {
        aborted = true;
    }

    /**
     * Returns true if a listener has asked to stop.
     */
    public boolean isAborted() {
        return aborted;
    }
}
