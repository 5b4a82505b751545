/*
 * Stands in for a JFileChooser of a given class, creating it only when a dialog is first shown.
 * Until then each setter stores its value and the getters return the stored values; the first
 * showOpenDialog or showSaveDialog builds the chooser and replays the stored settings and queued
 * listeners, after which every call goes straight to the chooser.
 */
package se.dradedex.milenix;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class DeferredChooser {
	private Class chooserClass;
	private JFileChooser chooser;	
	/**
	 * -1 marks the mode as unset, since JFileChooser's own selection modes are 0 to 2.
	 */
	private int fileSelectionMode = -1;
	private String title;
	private File selectedFile;
	private File currentDirectory;
	private FileFilter fileFilter;
	private LinkedList listenerList = new LinkedList();

	public DeferredChooser(Class chooserClass) {
		this.chooserClass = chooserClass;
	}

	public void addActionListener(ActionListener l) {
		if(chooser == null)
			listenerList.add(l);
		else
			chooser.addActionListener(l);
	}
	
	public void setTitle(final String title) {
		if(chooser == null)
			this.title = title;
		else
			chooser.setDialogTitle(title);
	}
	
	public void setSelectedFile(final File file) {
		if(chooser == null)
			this.selectedFile = file;
		else
			chooser.setSelectedFile(file);
	}
	
	public File getSelectedFile() {
		if(chooser == null) {
			// Before the chooser exists this is only the value last given to setSelectedFile, not
			// a choice made by the user.
			return selectedFile;
		} else {
			return chooser.getSelectedFile();
		}
	}

	public void setFileSelectionMode(int mode) {
		if(chooser == null)
			this.fileSelectionMode = mode;
		else
			chooser.setFileSelectionMode(mode);
	}

	public void setFileFilter(FileFilter filter) {
		if(chooser == null) {
			this.fileFilter = filter;
		}
		else {
			chooser.setFileFilter(filter);
		}
	}

	public void setCurrentDirectory(File dir) {
		if(chooser == null) {
			this.currentDirectory = dir;
		}
		else {
			chooser.setCurrentDirectory(dir); 
		}
	}
	
	public File getCurrentDirectory() {
		if(chooser == null) {
			return currentDirectory;
		}
		else {
			return chooser.getCurrentDirectory(); 
		}
	}
	
	public int showOpenDialog(Component parent) {
		if(chooser == null)
			instantiate();
		return chooser.showOpenDialog(parent);
	}

	public int showSaveDialog(Component parent) {
		if(chooser == null)
			instantiate();
		return chooser.showSaveDialog(parent);
	}

	private void instantiate()  {
		try {
			// The class needs an accessible no-argument constructor and must be JFileChooser or a
			// subclass of it.
			chooser = (JFileChooser)chooserClass.newInstance();
			Iterator it = listenerList.iterator();
			while(it.hasNext()) {
				chooser.addActionListener((ActionListener)it.next());
			}
			if(fileFilter != null)
				chooser.setFileFilter(fileFilter);
			if(fileSelectionMode != -1)
				chooser.setFileSelectionMode(fileSelectionMode);
			if(currentDirectory != null)
				chooser.setCurrentDirectory(currentDirectory);
			// The selected file is applied after the current directory because setSelectedFile may
			// switch the chooser to the file's own folder, which then wins.
			if(selectedFile != null)
				chooser.setSelectedFile(selectedFile);
			if(title != null)
				chooser.setDialogTitle(title);
		} catch(IllegalAccessException e) {
		} catch(InstantiationException e) {
		}
	}
}
