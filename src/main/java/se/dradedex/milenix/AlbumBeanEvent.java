package se.dradedex.milenix;

import java.io.File;
import java.util.EventObject;

/**
 * Progress of album generation or upload. A listener may call abortProcessing to stop the
 * operation.
 */
public class AlbumBeanEvent extends EventObject {
    public File dir;
    public String directory;
    public String msg;
    public int imageNum;
    public int imageSum;
    public int processedFiles;
    public int totalFiles;
    private volatile boolean aborted;

    /**
     * Creates an event for a file or folder of a local directory.
     */
    public AlbumBeanEvent(Object source, File dir, String directory, String msg, int imageNum, int imageSum, int processedFiles, int totalFiles) {
        this(source, directory, msg, imageNum, imageSum, processedFiles, totalFiles);
        this.dir = dir;
    }

    /**
     * Creates an event for a named (for example remote) directory.
     */
    public AlbumBeanEvent(Object source, String directory, String msg, int imageNum, int imageSum, int processedFiles, int totalFiles) {
        super(source);
        this.directory = directory;
        this.msg = msg;
        this.imageNum = imageNum;
        this.imageSum = imageSum;
        this.processedFiles = processedFiles;
        this.totalFiles = totalFiles;
    }

    /**
     * Asks the source to stop processing.
     */
    public void abortProcessing() {
        aborted = true;
    }

    /**
     * Returns true if a listener has asked to stop processing.
     */
    public boolean isAborted() {
        return aborted;
    }
}
