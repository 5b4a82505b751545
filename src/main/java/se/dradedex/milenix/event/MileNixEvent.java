package se.dradedex.milenix.event;

import java.util.EventObject;

/**
 * Event sent to MileNixListeners.
 */
public class MileNixEvent extends EventObject {

    /**
     * Creates an event coming from the given source.
     */
    public MileNixEvent(Object source) {
        super(source);
    }
}
