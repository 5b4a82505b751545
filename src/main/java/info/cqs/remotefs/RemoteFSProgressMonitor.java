package info.cqs.remotefs;

/**
 * Told how far the current transfer has come.
 */
public interface RemoteFSProgressMonitor {

    /**
     * @param bytes the bytes transferred so far in the current transfer
     */
    public void bytesTransferred(long bytes);
}
