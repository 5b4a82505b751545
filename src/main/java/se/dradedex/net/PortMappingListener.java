package se.dradedex.net;

/**
 * Told how the setting up of a port mapping goes.
 */
public interface PortMappingListener {

    /**
     * Called with a message for the user.
     */
    void statusChanged(String msg);
}
