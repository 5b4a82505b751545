package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the external tools: BeanShell scripts ending with ".bsh".
 */
public class ToolFileFilter implements FileFilter {

    public boolean accept(File file) {
        return file.isFile() && file.getName().toLowerCase().endsWith(".bsh");
    }
}
