package info.cqs.remotefs;

/**
 * Chooses the entries of a remote listing to keep.
 */
public interface RemoteFileFilter {

    /**
     * @return true to keep the entry
     */
    public boolean accept(RemoteFile rf);
}
