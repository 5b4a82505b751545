package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.util.EventListener;

/**
 * Listens to the choice of a file in a JFileListMenu.
 */
public interface FileListMenuListener extends EventListener {

    /**
     * Called when a file item was chosen; the event's source is the JFileMenuItem.
     */
    void fileSelected(ActionEvent e);
}
