package se.dradedex.milenix.event;

/**
 * Told when the list of upload accounts has changed.
 */
public interface AccountManagerListener {

    /**
     * Called after accounts were added, removed, loaded or saved.
     */
    void accountListUpdated();
}
