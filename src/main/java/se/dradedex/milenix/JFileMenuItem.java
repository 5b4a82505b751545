package se.dradedex.milenix;

import java.io.File;

import javax.swing.JMenuItem;

/**
 * A menu item that stands for a file.
 */
public class JFileMenuItem extends JMenuItem {
    private File file;

    /**
     * Creates an item showing the given text for the given file.
     */
    public JFileMenuItem(String text, File file) {
        super(text);
        this.file = file;
    }

    /**
     * Returns the file of this item.
     */
    public File getFullPath() {
        return file;
    }
}
