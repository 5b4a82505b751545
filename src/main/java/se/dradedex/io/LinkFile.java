package se.dradedex.io;

import java.io.File;

/**
 * A file that refers to a target file but reports the name of a separate link file.
 */
public class LinkFile extends File {

protected File link;

/**
 * New instance
 */
public LinkFile(File parent, String name, File target) {
	// The File path is the target, so every inherited operation except getName and renameTo acts
	// on the target. The link path is never created on disk.
	super(target.getParentFile(), target.getName());
	link = new File(parent, name);
}

/**
 * returns the name of the link file, not the name of the to/target
 * to get the target you have to use getTargetName();
 */
public String getName() {
	return link.getName();	
}

public String getTargetName() {
	return super.getName();
}

/**
 * Does nothing and reports success; use renameTargetTo to rename the target.
 */
public boolean renameTo(File dest) {
	return true;
}

public boolean renameTargetTo(File dest) {
	return super.renameTo(dest);
}

public File getLink() {
	return link;
}

}
