package info.cqs.remotefs;

import java.util.EventListener;

/**
 * Told when calls that change the used disk space on a server have settled.
 */
public interface DiskSpaceListener extends EventListener {

    /**
     * Called after the last of a burst of disk changing calls.
     */
    public void diskSpaceAffected(DiskSpaceEvent e);
}
