package se.dradedex.milenix.event;

/**
 * Listens to status messages, such as those of the web sharing server.
 */
public interface StatusListener {

    /**
     * Called with the new status message.
     */
    void statusChanged(String msg);
}
