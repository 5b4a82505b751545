/*
 * Declares a file-selection dialog: callers set its directory, title and type, open it with
 * showOpenDialog, then read the chosen file or files and which selection modes are enabled.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;

public interface FileChooser {

	public File getCurrentDirectory();

	public String getDialogTitle();

	public int getDialogType();

	public File getSelectedFile();

	public File[] getSelectedFiles();

	public boolean isDirectorySelectionEnabled();

	public boolean isFileSelectionEnabled();

	public boolean isMultiSelectionEnabled();

	public void setCurrentDirectory(File dir);

	public void setDialogTitle(String dialogTitle);

	public void setDialogType(int dialogType);

	/**
	 * Returns an int code and declares AWT's HeadlessException, so callers without a display must
	 * handle it.
	 */
	public int showOpenDialog(Component parent) throws HeadlessException;

}
