package se.dradedex.explorer.event;

import java.util.EventListener;

/**
 * Listens to changes of the structure shown in the explorer.
 */
public interface StructureListener extends EventListener {

    /**
     * Called after objects were added, removed or reordered.
     */
    void structureChanged(StructureEvent e);
}
