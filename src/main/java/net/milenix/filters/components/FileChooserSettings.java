/*
 * A file chooser filter that accepts directories, and files whose extension (the text after the
 * last dot) exactly matches one of a list. An empty list accepts every file.
 */
package net.milenix.filters.components;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

public class FileChooserSettings extends FileFilter {

	private static final long serialVersionUID = 5847323048442797541L;

	private Vector<String> extensions = new Vector<String>();
	private String description = "*.*";
	
	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		if (extensions.size() == 0) {
			return true;
		}
		// lastIndexOf gives -1 when there is no dot, so a name like README is taken whole as its
		// extension. Matching is case-sensitive, so PNG does not match png.
		String extension = f.getName().substring(f.getName().lastIndexOf(".") + 1, f.getName().length());
		if (extension != null) {
			for(int i = 0; i < extensions.size(); i++) {
				if (extension.equals(extensions.get(i))) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}

	public String getDescription() {
		return description;
	}
	
	public void setDescription(String desc) {
		this.description = desc;
	}

	public void addExtension(String ext) {
		extensions.add(ext);
	}
	
	public Vector<String> getExtensions() {
		return extensions;
	}

	public void setExtensions(Vector<String> extensions) {
		this.extensions = extensions;
	}
	
}
