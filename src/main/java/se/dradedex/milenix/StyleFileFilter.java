package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the style sheets of a skin: files ending with ".css".
 */
public class StyleFileFilter implements FileFilter {

    public boolean accept(File file) {
        return file.isFile() && file.getName().toLowerCase().endsWith(".css");
    }
}
