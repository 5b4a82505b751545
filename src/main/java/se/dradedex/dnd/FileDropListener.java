package se.dradedex.dnd;

import java.util.EventListener;

/**
 * Listens for files dropped on a JFileDropPanel's components.
 */
public interface FileDropListener extends EventListener {

    /**
     * Called after files were dropped.
     * @param e the event with the files
     */
    void filesDropped(FileDropEvent e);
}
