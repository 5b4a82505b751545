/*
 * Keeps an ordered list of recently used project files, newest first, capped at 15 entries, shared
 * through one lazily created instance. The list is read once from a properties file in the user's
 * home directory when the instance is built. It is written back by save, which a shutdown hook
 * also calls. addFile, removeFile and clear notify listeners but do not save, while replaceFile
 * both notifies and saves. Listeners are held in a copy-on-write vector so notification loops see
 * a fixed set.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import se.dradedex.util.IO;

/**
 * This class is responsible for maintaining a list of recent mileNix project files.
 * Lists are stored between program runs in single instance store file (%HOME%/.milenix-recent-projects.properties).
 */
public class RecentProjectFiles {



	private static RecentProjectFiles theInstance = null;
	private File storeFile = null;
	private ArrayList<File> files;
	private int maxFiles = 15;
	private transient Vector<Listener> listeners;
	private int loadedHashCode = 0; // Used by save to skip writing when contents are unchanged

	public static RecentProjectFiles getInstance() {
		if (theInstance == null) {
			// The store file path is fixed here, and the constructor loads it at once.
			theInstance = new RecentProjectFiles(new File(System.getProperty("user.home"), ".milenix-recent-projects.properties"));
		}
		return theInstance;
	}


	private RecentProjectFiles(File f) {
		storeFile = f;
		init();
	}

	public List<File> getFiles() {
		return files;
	}

	private void init() {
		files = new ArrayList<File>();
		Properties props = new Properties();
		// A missing or unreadable store file is ignored, leaving the list empty and loadedHashCode
		// at 0.
		try {
			FileInputStream fis = new FileInputStream(storeFile);
			try {
				props.load(fis);
			} finally {
				fis.close();
			}
			// Keys run File1, File2 and so on, and reading stops at the first missing number, so
			// File1 and File3 without File2 loads only File1.
			int i = 1;
			String name;
			while ((name = props.getProperty("File" + i)) != null) {
				files.add(new File(name));
				i++;
			}
			loadedHashCode = files.hashCode(); // store loaded files
		} catch (IOException ex) {
		}
		// The hook writes unsaved edits from addFile, removeFile or clear when the JVM exits
		// normally.
		Runtime.getRuntime().addShutdownHook(
				new Thread() {
					public void run() {
						save();
					}
				}
		);
	}

	public void replaceFile(File oldFile, File newFile) {
		for (int i = 0; i < files.size(); i++) {
			File f = files.get(i);
			if (f.equals(oldFile)) {
				files.set(i, newFile);
				break;
			}
		}
		// Listeners are told and the list is saved even when oldFile was not in the list.
		fireProjectFileRenamed(oldFile, newFile);
		save();
	}

	/**
	 * Returns false when the list matches what was loaded or when writing failed.
	 */
	public boolean save() {
        // The comparison is against the hash taken at load, not at the last save, so a list edited
        // back to its loaded contents is not written.
        if (files.hashCode() == loadedHashCode)
         return false;
		Properties props = new Properties();
		FileOutputStream fos = null;
		try {
			for (int i = 0; i < files.size(); i++) {
				// Numbering starts at 1 to match the keys that init reads.
				props.setProperty("File" + (i + 1), files.get(i).getAbsolutePath());
			}
			fos = new FileOutputStream(storeFile);
			props.store(fos, "Recent file list");
		} catch (IOException ex) {
			System.err.println(ex.getMessage());
			return false;
		} finally {
			IO.close(fos);
		}
        return true;
	}

	public void addFile(File file) {
		// Removing first keeps each file once and moves a re-added file to the front.
		files.remove(file);
		files.add(0, file);
		// With 15 files, adding a new one gives 16 and removes index 15, the oldest.
		if (files.size() > maxFiles) {
			files.remove(maxFiles);
		}
		fireStructureChanged();
	}

	public void removeFile(File file) {
		files.remove(file);
		fireStructureChanged();
	}

	public void clear() {
		files.clear();
		fireStructureChanged();
	}

	public synchronized void removeListener(Listener l) {
		if (listeners == null)
			return;
		if (listeners.contains(l)) {
			@SuppressWarnings("unchecked")
			Vector<Listener> v = (Vector<Listener>) listeners.clone();
			v.removeElement(l);
			listeners = v;
		}
	}

	public synchronized void addListener(Listener l) {
		// Make a clone of the vector and add there (makes it thread safe)
		@SuppressWarnings("unchecked")
		Vector<Listener> v = listeners == null ? new Vector<Listener>(2) : (Vector<Listener>) listeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			listeners = v;
		}
	}

	protected void fireStructureChanged() {
		if (listeners != null) {
			// This loops over the vector current at call time; add and remove replace it rather
			// than change it, so listener changes during the loop do not disturb it.
			for (Listener l : listeners) {
				l.structureChanged(this);
			}
		}
	}

	protected void fireProjectFileRenamed(File oldName, File newName) {
		if (listeners != null) {
			for (Listener l : listeners) {
				l.projectFileRenamed(this, oldName, newName);
			}
		}
	}

	public interface Listener {

		void projectFileRenamed(RecentProjectFiles recentFiles, File oldFile, File newFile);

		void structureChanged(RecentProjectFiles recentFiles);

	}
}
