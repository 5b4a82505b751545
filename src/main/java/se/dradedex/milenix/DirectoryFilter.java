package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts folders whose names do not start with a dot, such as the skin folders.
 */
public class DirectoryFilter implements FileFilter {

    /**
     * Tells whether the file is a folder that is not hidden by a leading dot.
     */
    public boolean accept(File f) {
        return f.isDirectory() && !f.getName().startsWith(".");
    }
}
