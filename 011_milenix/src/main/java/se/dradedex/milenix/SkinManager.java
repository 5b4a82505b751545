/*
 * Installs skins from a zip archive into a skins directory, with each top-level folder of the
 * archive treated as one skin. listSkins collects those folder names, and the two-argument
 * installSkin shows them as checkboxes. Each unchecked name is added to ignoreDirs, and
 * doInstallSkin then runs on a daemon thread. doInstallSkin extracts every entry whose directory
 * path has no ignored segment, reporting to the shared ProgressMonitor. Any skin already on disk
 * is replaced.
 */
package se.dradedex.milenix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.UIManager;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.IO;

public class SkinManager {
	public static final String MILENIX_SKIN_EXTENSION = ".jaskin";
	
	/**
	 * Holds the size of ignoreDirs before any names are added. It is declared first and has no
	 * initializer, so the value 2 set while ignoreDirs is built is kept.
	 */
	private int initiallyIgnoredCount;
	/**
	 * Grows with each addIgnoreDir call and never shrinks, so names left unchecked stay ignored
	 * for every later call on this instance.
	 */
	private Set ignoreDirs = new HashSet() {{
		add("__MACOSX");
		add(".svn");
		initiallyIgnoredCount = size();
	}};

	private ProgressMonitor progressMonitor;
	
	public SkinManager() {
	}
	
	public void setProgressMonitor(ProgressMonitor pm) {
		this.progressMonitor = pm;
	}
	
	public void addIgnoreDir(String s) {
		ignoreDirs.add(s);
	}
	
	/** Check if a path refers to an ignored dir. */
	private boolean isIgnored(String path) {
		// With "__MACOSX" ignored, path "blue/__MACOSX/x" becomes "/blue/__MACOSX/x/" and matches.
		// The root path "" becomes "//" and never matches.
		for (Iterator it = ignoreDirs.iterator(); it.hasNext();) {
			String ignoreDir = (String) it.next();
			// An ignored name matching any whole segment of the path skips the entry.
			if(("/" + path + "/").contains("/" + ignoreDir + "/")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Entries are checked by their directory path, so a file "blue/a.png" is skipped when "blue"
	 * is ignored. Returns early, leaving a partial install, if the monitor reports a cancel.
	 */
	public void doInstallSkin(File skinFile, File skinsDir) throws ZipException, IOException {
		ZipFile zf = new ZipFile(skinFile);
		try {
			if(progressMonitor != null) {
				// The range is one step per zip entry, ignored entries included, to match counter.
				progressMonitor.setMinimum(1);
				progressMonitor.setMaximum(zf.size());
			}
			File destDir = skinsDir;
			String currentPath = "";
			int counter = 1;
			// Each skin folder is deleted at most once, so files already extracted for it survive
			// when its entries are not contiguous.
			Set<File> deletedDirs = new HashSet<File>();
			for(Enumeration files = zf.entries(); files.hasMoreElements();) {
				ZipEntry e = (ZipEntry) files.nextElement();
				String path = pathOf(e);
				if(!isIgnored(path)) {
					// The destination is recomputed only when the directory path changes between
					// entries.
					if(!path.equals(currentPath)) {
						currentPath = path;
						destDir = new File(skinsDir, currentPath);
						// Canonical paths resolve ".." and links, so a name such as "../x/a.png"
						// aborts the whole install.
						if(!isWithin(skinsDir, destDir)) {
							throw new IOException("Invalid entry in skin file: " + e.getName());
						}
						// For "blue/css" the skin folder is skinsDir/blue. For a single-segment
						// path it is destDir itself.
						File skinDir = currentPath.indexOf('/') == -1 ? destDir : new File(skinsDir, currentPath.substring(0, currentPath.indexOf('/')));
						// Only a direct child of skinsDir is deleted. A root-level path gives
						// skinsDir itself, whose parent is not skinsDir, so skinsDir is never
						// deleted.
						if(skinDir.getParentFile().equals(skinsDir) && !deletedDirs.contains(skinDir) && skinDir.exists()) {
							IO.deleteDir(skinDir);
							deletedDirs.add(skinDir);
						}
						destDir.mkdirs();
					}
					File destFile = new File(destDir, nameOf(e));
					if(!isWithin(skinsDir, destFile)) {
						throw new IOException("Invalid entry in skin file: " + e.getName());
					}
					if(e.isDirectory()) {
						// A directory entry "blue/.svn/" has path "blue" and name ".svn", so its
						// name is checked as well.
						if(!isIgnored(nameOf(e))) {
							destFile.mkdir();
						}
					} else {
						BufferedInputStream in = new BufferedInputStream(zf.getInputStream(e));
						BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destFile));
						try {
							do {
								// Copies in chunks of up to 65536 bytes until read returns -1.
								byte[] buffer = new byte[65536];
								int bytesRead = in.read(buffer);
								if (bytesRead != -1)
									out.write(buffer, 0, bytesRead);
								else
									break;
							} while (true);
						} finally {

							in.close();
							out.close();
							
							// Keep the last modified time of the zip entry.
							destFile.setLastModified(e.getTime());
						}
					}
				}
				// Progress is reported after each entry, and a cancel is only noticed between
				// entries.
				if(progressMonitor !=null) {
					progressMonitor.setProgress(counter);
					if(progressMonitor.isCanceled()) {
						return;
					}
				}
				counter++;
			}
		} finally {
			zf.close();
		}
	}
	
	/**
	 * Installs into the directory configured in chainedSkinsDir.
	 */
	public void installSkin(File skinFile) {
		Config config = Config.getConfig();
		installSkin(skinFile, config.chainedSkinsDir.getDirectory());
	}

	public void installSkin(final File skinFile, final File skinsDir) {
		try {
			// Returns after showing its dialog. Extraction happens on a separate daemon thread,
			// and failures are shown as message dialogs rather than thrown.
			skinsDir.mkdirs();
			final Set skins = listSkins(skinFile);
			Object[] skinArray = skins.toArray();
			final JCheckBox[] selections = new JCheckBox[skinArray.length];
			ControlPanel skinPanel = new ControlPanel();
			((RiverLayout) skinPanel.getLayout()).setHgap(0);
			skinPanel.add(new JLabel(Msg.get("sm.skinInstallerInfo")));
			for (int i = 0; i < skinArray.length; i++) {
				String skinName = skinArray[i].toString();
				File skinDir = new File(skinsDir, skinName);
				// Pre-checked only when the skin folder does not yet exist.
				selections[i] = new JCheckBox(skinName, !skinDir.exists());
				skinPanel.add("br", selections[i]);
				if (skinDir.exists()) {
					JLabel label = new JLabel("(" + Msg.get("sm.alreadyInstalledWarning") + ")");
					skinPanel.add(label);
				}
			}
			int answer = JOptionPane.showConfirmDialog(null, skinPanel, Msg.get("sm.skinManagerTitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
			if (answer != JOptionPane.OK_OPTION)
				return;
			// Add everything that's not selected to the list of dirs to ignore...
			for (int i = 0; i < selections.length; i++) {
				// Unchecked skin names become ignored top-level folders for doInstallSkin.
				if (!selections[i].isSelected()) {
					addIgnoreDir(selections[i].getText());
				}
			}
			// Execute the installation in a separate thread ...
			UIManager.put("ProgressMonitor.progressText", Msg.get("sm.skinManagerTitle"));
			// A minimum and maximum of 1 are placeholders, because doInstallSkin sets the real
			// range.
			final ProgressMonitor pm = new ProgressMonitor(null, Msg.get("sm.installingSkinInfo") + "...", null, 1, 1);
			setProgressMonitor(pm);
			Thread installThread = new Thread("Skin install thread") {
				public void run() {
					try {
						doInstallSkin(skinFile, skinsDir);
						// Shows success only if fewer names were ignored than skins listed. With 3
						// skins and 2 unchecked, 2 < 3, so the message appears.
						if (!pm.isCanceled() && ((ignoreDirs.size() - initiallyIgnoredCount) < skins.size()))
							JOptionPane.showMessageDialog(null, Msg.get("sm.skinInstalledInfo"), Msg.get("sm.skinManagerTitle"), JOptionPane.INFORMATION_MESSAGE);
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(), Msg.get("sm.skinManagerTitle"), JOptionPane.ERROR_MESSAGE);
					}
				}
			};
			// A daemon thread does not keep the JVM alive, so exiting can cut an install short.
			installThread.setDaemon(true);
			installThread.start();
		} catch (NoValidSkinException ex) {
			JOptionPane.showMessageDialog(null, Msg.get("sm.notAValidSkinFileError"), Msg.get("sm.skinManagerTitle"), JOptionPane.ERROR_MESSAGE);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null, ex.getMessage(), Msg.get("sm.skinManagerTitle"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/** Check if a file lies within (or is) the given directory. */
	private static boolean isWithin(File dir, File f) throws IOException {
		// Canonical paths may throw IOException, which propagates to the caller.
		String base = dir.getCanonicalPath();
		String p = f.getCanonicalPath();
		if(p.equals(base)) {
			return true;
		}
		// The separator stops "/skins2/a" from counting as inside "/skins".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return p.startsWith(prefix);
	}
	
	/**
	 * "blue/img/a.png" gives "blue/img", and "blue/" gives "".
	 */
	private String pathOf(ZipEntry e) {
		String s = e.getName();
		if(s.endsWith("/")) {
			s = s.substring(0, s.length()-1);
		}
		int i = s.lastIndexOf('/');
		if(i == -1) {
			return "";
		}
		return s.substring(0, i);
	}
	
	/**
	 * "blue/img/a.png" gives "a.png", and "blue/" gives "blue".
	 */
	private String nameOf(ZipEntry e) {
		String s = e.getName();
		if(s.endsWith("/")) {
			s = s.substring(0, s.length()-1);
		}
		int i = s.lastIndexOf('/');
		if(i == -1) {
			return s;
		}
		return s.substring(i+1);
	}
	
	/**
	 * The TreeSet returns unique names in sorted order. Any root-level file entry makes rootOf
	 * throw, so the whole archive is rejected.
	 */
	public Set listSkins(File skinFile) throws NoValidSkinException, ZipException, IOException {
		ZipFile zf = new ZipFile(skinFile);
		
		Set names = new TreeSet();
		try {
			for(Enumeration files = zf.entries(); files.hasMoreElements();) {
				ZipEntry e = (ZipEntry) files.nextElement();
				String rootName = rootOf(e);
				// Only whole root names are compared, so "__MACOSX" at the root is never listed.
				if(ignoreDirs.contains(rootName)) {
					continue;
				}
				names.add(rootName);
			}
		} finally {
			zf.close();
		}
		// An archive whose only roots are ignored counts as not a skin.
		if(names.size() == 0) {
			throw new NoValidSkinException();
		}
		return names;
	}
	
	private String rootOf(ZipEntry e) throws NoValidSkinException {
		String s = e.getName();
		if(s.endsWith("/")) {
			s = s.substring(0, s.length()-1);
		}
		int i = s.indexOf('/');
		if(i == -1) {
			if(e.isDirectory()) {
				return s;
			}
			// A file with no folder, such as "readme.txt", cannot belong to a skin.
			throw new NoValidSkinException();
		}
		return s.substring(0, i);
	}
}
