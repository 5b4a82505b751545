package se.dradedex.component;

import javax.swing.JFileChooser;

/**
 * A file chooser that shows and selects folders only.
 */
public class JDirectoryChooser extends JFileChooser {

    /**
     * Creates a folder chooser starting in the user's default folder.
     */
    public JDirectoryChooser() {
        setFileSelectionMode(DIRECTORIES_ONLY);
        setAcceptAllFileFilterUsed(false);
    }
}
