package se.dradedex.explorer.event;

import java.util.EventObject;

/**
 * Tells that the objects shown in the explorer were added, removed or reordered.
 */
public class StructureEvent extends EventObject {

    public StructureEvent(Object source) {
        super(source);
    }
}
