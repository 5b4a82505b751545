/*
 * Keeps a most-recent-first list of project files, shared through one lazily created instance and
 * stored as File1, File2, ... properties in a file in the user's home directory. The list is read
 * once at construction, and a shutdown hook writes it back at exit, while replaceFile also saves
 * at once. addFile, removeFile and clear change the list only in memory and report a structural
 * change to listeners, whereas replaceFile reports a rename.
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

public class RecentProjectFiles {

    private static RecentProjectFiles theInstance;
    private File storeFile;
    private ArrayList<File> files;
    /**
     * addFile keeps at most this many entries by dropping the oldest.
     */
    private int maxFiles=15;
    private transient Vector<Listener> listeners;
    /**
     * Hash of the list as loaded, which save compares against. It stays 0 if the store file could
     * not be read, and since an empty list hashes to 1, even an empty list is then written.
     */
    private int loadedHashCode;

    public interface Listener {
        public void projectFileRenamed(RecentProjectFiles recentFiles, File oldName, File newName);
        public void structureChanged(RecentProjectFiles recentFiles);
    }

    public static RecentProjectFiles getInstance() {
        if (theInstance==null)
            theInstance = new RecentProjectFiles(new File(System.getProperty("user.home"), ".milenix-recent-projects.properties"));
        return theInstance;
    }

    private RecentProjectFiles(File storeFile) {
        this.storeFile = storeFile;
        init();
    }

    /**
     * Returns the live list, so changes made through it notify no listener.
     */
    public List<File> getFiles() {
        return files;
    }

    private void init() {

        files=new ArrayList<File>();

        Properties props=new Properties();
        try {
            FileInputStream fis=new FileInputStream(storeFile);
            try {
                props.load(fis);
            } finally {
                fis.close();
            }
            // Keys are read from File1 upward and stop at the first missing number, so with File1,
            // File2 and File4 present only two files load.
            int i=1;
            while (true) {
                String name=props.getProperty("File"+i);
                if (name==null)
                    break;
                files.add(new File(name));
                i++;
            }
            loadedHashCode = files.hashCode();
        } catch (IOException ex) {
        }

        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                save();
            }
        });
    }

    public void replaceFile(File oldFile, File newFile) {
        for (int i=0; i<files.size(); i++) {
            File f=files.get(i);
            // Only the first match is replaced, and listeners are notified and save runs even when
            // oldFile is not in the list.
            if (f.equals(oldFile)) {
                files.set(i, newFile);
                break;
            }
        }
        fireProjectFileRenamed(oldFile, newFile);
        save();
    }

    public boolean save() {
        // Returns false without writing when the list is unchanged, and false when the write
        // failed.
        if (files.hashCode() == loadedHashCode)
            return false;

        Properties props=new Properties();
        try {
            FileOutputStream fos=new FileOutputStream(storeFile);
            try {
                for (int i=0; i<files.size(); i++)
                    props.setProperty("File"+(i+1), files.get(i).getAbsolutePath());
                props.store(fos, "Recent file list");
            } finally {
                fos.close();
            }
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
            return false;
        }
        return true;
    }

    public void addFile(File file) {
        // Removing first moves an existing entry to the front instead of duplicating it. With 15
        // entries, adding a new one makes 16, and index 15, the oldest, is dropped.
        files.remove(file);
        files.add(0, file);

        if(files.size()>maxFiles)
            files.remove(maxFiles);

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
        if(listeners!=null && listeners.contains(l)){
            // Listeners are copied on write, so a fire loop keeps iterating the old Vector while a
            // listener is added or removed.
            Vector v=(Vector)listeners.clone();
            v.removeElement(l);
            listeners=v;
        }
    }

    public synchronized void addListener(Listener l) {
        Vector v=listeners==null ? new Vector(2) : (Vector) listeners.clone();
        if(!v.contains(l)){
            v.addElement(l);
            listeners=v;
        }
    }

    protected void fireStructureChanged() {
        if(listeners!=null) {
            for (Listener l : listeners) {
                l.structureChanged(this);
            }
        }
    }

    protected void fireProjectFileRenamed(File oldName, File newName) {
        if(listeners!=null) {
            for (Listener l : listeners) {
                l.projectFileRenamed(this, oldName, newName);
            }
        }
    }
}
