/*
 * Resolves files by name across a chain of directories. Each ChainedDirectory looks in its own
 * directory first and then asks its background directory, so entries in earlier directories hide
 * same-named entries further down the chain.
 */
package se.dradedex.io;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ChainedDirectory implements Serializable {

private File dir;
private ChainedDirectory backgroundDir;

public ChainedDirectory(File dir) {
	this.dir = dir;
}

public ChainedDirectory(File dir, ChainedDirectory backgroundDir) {
	if(dir == null)
		throw new NullPointerException();
	this.dir = dir;
	this.backgroundDir = backgroundDir;
}

public File getDirectory() {
	return dir;
}

public ChainedDirectory getBackgroundDirectory() {
	return backgroundDir;
}

public File getFile(String name) {
	File f = new File(dir, name);
	// If the name exists in no directory of the chain, the path in the last directory is returned.
	if(!f.exists() && backgroundDir != null)
		return backgroundDir.getFile(name);	
	return f;	
}

public File[] listFiles() {
	return listFiles(null);
}

public File[] listFiles(FileFilter filter) {
	File[] files = dir.listFiles(filter);
	if(files == null)
		files = new File[0];
	if(backgroundDir != null) {
		File[] bgfiles = backgroundDir.listFiles(filter);
		// The result comes from a HashMap, so its order is not the directory order. An unreadable
		// directory contributes nothing.
		Map allfiles = new HashMap();
		int i;
		for(i = 0; i < files.length; i++)
			allfiles.put(files[i].getName(), files[i]);
		for(i = 0; i < bgfiles.length; i++)
			if(!allfiles.containsKey(bgfiles[i].getName()))
				allfiles.put(bgfiles[i].getName(), bgfiles[i]);
		return (File[])allfiles.values().toArray(new File[0]);
	}
	return files;
}

}

// eof
