package se.dradedex.dnd;

import java.io.File;
import java.util.EventObject;
import java.util.List;

/**
 * Tells that files were dropped on a component.
 */
public class FileDropEvent extends EventObject {

    private List files;

    /**
     * Creates the event.
     * @param source the panel that took the drop
     * @param files the dropped files, at least one
     */
    public FileDropEvent(Object source, List files) {
        super(source);
        this.files = files;
    }

    /**
     * Gets the first dropped file.
     * @return the file
     */
    public File getFirstFile() {
        return (File)files.get(0);
    }
}
