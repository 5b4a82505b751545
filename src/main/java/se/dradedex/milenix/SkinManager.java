/*
 * Installs skin archives, which are zip files, into a skins directory. listSkins collects the
 * archive's top-level directory names. installSkin shows those names as checkboxes and adds every
 * unchecked name to the ignore set. It then runs doInstallSkin on a background thread, which
 * extracts the entries that are not ignored and reports progress to a ProgressMonitor. The ignore
 * set is shared instance state, so names added during one install stay ignored on later calls to
 * the same instance.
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

public class SkinManager {

	/**
	 * The filename extension of Milenix skin files. Milenix skin files are simply
	 * zip-files with this extension instead of the .zip extension.
	 */
	public static final String MILENIX_SKIN_EXTENSION = ".jaskin";

	/**
	 * Holds top-level folder names to skip. It starts with one entry, and the success check in
	 * installSkin subtracts exactly that one.
	 */
	private Set ignoreDirs = new HashSet() {{
		add("__MACOSX");	
	}};
	private ProgressMonitor progressMonitor;

	public void setProgressMonitor(ProgressMonitor progressMonitor) {
		this.progressMonitor = progressMonitor;
	}

	public void addIgnoreDir(String dir) {
		ignoreDirs.add(dir);
	}

	/**
	 * Directory match: ignoring "Foo" skips "Foo" and "Foo/sub", but not "FooBar/index.htt".
	 */
	private boolean isIgnored(String path) {
		for (Iterator it = ignoreDirs.iterator(); it.hasNext();) {
			String ignoreDir = (String) it.next();
			if (path.equals(ignoreDir) || path.startsWith(ignoreDir + "/"))
				return true;
		}
		return false;
	}

	/**
	 * Processes entries in archive order. Each entry, ignored or not, advances the progress
	 * counter by one, so the monitor's maximum equals the entry count. Cancelling returns early,
	 * and the finally block still closes the zip.
	 */
	public void doInstallSkin(File skinFile, File skinsDir) throws ZipException, IOException {
		ZipFile zf = new ZipFile(skinFile);
		try {
			if (progressMonitor != null) {
				progressMonitor.setMinimum(1);
				progressMonitor.setMaximum(zf.size());
			}
			File destDir = skinsDir;
			String currentPath = "";
			int counter = 1;
			for (Enumeration files = zf.entries(); files.hasMoreElements();) {
				ZipEntry e = (ZipEntry) files.nextElement();
				// For "Skin/res/a.png", the path is "Skin/res" and the name is "a.png". For the
				// directory entry "Skin/", the path is "" and the name is "Skin".
				String path = pathOf(e);
				if (!isIgnored(path)) {
					// Resolves the entry name canonically, so a name such as "../x" that lands
					// outside skinsDir stops the whole install.
					if (!isInside(new File(skinsDir, e.getName()), skinsDir))
						throw new ZipException("Invalid entry name: " + e.getName());
					// The destination directory is recreated only when the parent path changes
					// from the previous entry, so consecutive entries in one folder share a single
					// mkdirs call.
					if (!path.equals(currentPath)) {
						currentPath = path;
						destDir = new File(skinsDir, currentPath);
						destDir.mkdirs();
					}
					File destFile = new File(destDir, nameOf(e));
					if (e.isDirectory()) {
						// A top-level directory entry has the empty path, which isIgnored never
						// matches, so its own name must be checked here to skip an unchecked skin
						// folder.
						if (!isIgnored(nameOf(e)))
							destFile.mkdir();
					} else {
						BufferedInputStream in = new BufferedInputStream(zf.getInputStream(e));
						BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destFile));
						try {
							while (true) {
								// Copies in 64 KB chunks until read returns -1. Streams are
								// closed, and the timestamp is set, even if a write fails.
								byte[] buffer = new byte[64 * 1024];
								int bytesRead = in.read(buffer);
								if (bytesRead == -1)
									break;
								out.write(buffer, 0, bytesRead);
							}
						} finally {
							in.close();
							out.close();
							// Make sure the last modified field for the file is
							// set to when the zip file entry was created
							destFile.setLastModified(e.getTime());
						}
					}
				}
				if (progressMonitor != null) {
					progressMonitor.setProgress(counter);
					if (progressMonitor.isCanceled())
						return;
				}
				counter++;
			}
		} finally {
			zf.close();
		}
	}

	public void installSkin(File skinFile) {
		Config config = Config.getConfig();
		installSkin(skinFile, config.chainedSkinsDir.getDirectory());
	}

	/**
	 * Any failure before the thread starts, including an archive with no valid skins, is shown as
	 * an error dialog instead of being thrown.
	 */
	public void installSkin(File skinFile, File skinsDir) {
		try {
			// Make sure the skins dir exists
			skinsDir.mkdirs();

			Set skins = listSkins(skinFile);

			Object[] skinArray = skins.toArray();

			JCheckBox[] selections = new JCheckBox[skinArray.length];
			ControlPanel skinPanel = new ControlPanel();
			((RiverLayout) skinPanel.getLayout()).setHgap(0);
			skinPanel.add(new JLabel(Msg.getString("sm.skinInstallerInfo")));
			for (int i = 0; i < skinArray.length; i++) {
				String skinName = skinArray[i].toString();
				File skinDir = new File(skinsDir, skinName);
				// Each box is pre-checked only when that skin's folder does not exist yet, so
				// reinstalls must be opted into.
				selections[i] = new JCheckBox(skinName, !skinDir.exists());
				skinPanel.add("br", selections[i]);
				if (skinDir.exists()) {
					JLabel label = new JLabel("(" + Msg.getString("sm.alreadyInstalledWarning") + ")");
					skinPanel.add(label);
				}
			}
			int answer = JOptionPane.showConfirmDialog(null, skinPanel, Msg.getString("sm.skinManagerTitle"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);

			if (answer != JOptionPane.OK_OPTION)
				return;

			// Unchecked skins join the ignore set before extraction starts, which is how
			// doInstallSkin and isIgnored skip them.
			for (int i = 0; i < selections.length; i++) {
				if (!selections[i].isSelected())
					addIgnoreDir(selections[i].getText());
			}

			UIManager.put("ProgressMonitor.progressText", Msg.getString("sm.skinManagerTitle"));
			final ProgressMonitor pm = new ProgressMonitor(null, Msg.getString("sm.installingSkinInfo") + "...",
					null, 1, 1);
			setProgressMonitor(pm);
			final File skinsDirf = skinsDir;
			final File skinFilef = skinFile;
			Thread installThread = new Thread("Skin install thread") {
				public void run() {
					try {
						doInstallSkin(skinFilef, skinsDirf);
						// For 3 skins with 1 unchecked, the ignore set holds 2 names. 2 - 1 = 1 is
						// less than 3, so the success message is shown.
						if (!pm.isCanceled()) {
							// At least one skin was succesfully installed
							if (ignoreDirs.size() - 1 < skins.size())
								JOptionPane.showMessageDialog(null, Msg.getString("sm.skinInstalledInfo"), Msg
										.getString("sm.skinManagerTitle"), JOptionPane.INFORMATION_MESSAGE);
						}
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null, ex.getMessage(), Msg.getString("sm.skinManagerTitle"),
								JOptionPane.ERROR_MESSAGE);
					}
				}
			};
			installThread.start();

		} catch (NoValidSkinException ex) {
			JOptionPane.showMessageDialog(null, Msg.getString("sm.notAValidSkinFileError"), Msg
					.getString("sm.skinManagerTitle"), JOptionPane.ERROR_MESSAGE);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null, ex.getMessage(), Msg.getString("sm.skinManagerTitle"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	private boolean isInside(File file, File dir) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		// Appends the separator before the prefix test, so that "/skins2/x" is not treated as
		// inside "/skins".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	private String pathOf(ZipEntry e) {
		String s = e.getName();

		// Skip slash at the end of file names
		if (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);

		int i = s.lastIndexOf('/');
		if (i == -1)
			return "";

		return s.substring(0, i);
	}

	private String nameOf(ZipEntry e) {
		String s = e.getName();

		// Skip slash at the end of file names
		if (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);

		int i = s.lastIndexOf('/');
		if (i == -1)
			return s;

		return s.substring(i + 1);

	}

	/**
	 * A TreeSet returns the names sorted and without duplicates, because every entry under a skin
	 * folder yields the same root name.
	 */
	public Set listSkins(File skinFile) throws NoValidSkinException, ZipException, IOException {
		ZipFile zf = new ZipFile(skinFile);
		Set names = new TreeSet();
		try {
			for (Enumeration files = zf.entries(); files.hasMoreElements();) {
				ZipEntry e = (ZipEntry) files.nextElement();
				String rootName = rootOf(e);
				// Uses an exact match, so only top-level names are filtered here, such as the
				// preset folder.
				if (ignoreDirs.contains(rootName))
					continue;
				names.add(rootName);
			}
		} finally {
			zf.close();
		}
		if (names.size() == 0)
			throw new NoValidSkinException();
		return names;
	}

	/**
	 * Returns the first path segment. A file at the archive's top level makes the whole archive
	 * invalid, while a top-level directory entry returns its own name.
	 */
	private String rootOf(ZipEntry e) throws NoValidSkinException {
		String s = e.getName();

		// Skip slash at the end of file names
		if (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);

		int i = s.indexOf('/');
		if (i == -1) {
			// Is it really root?
			if (e.isDirectory())
				return s;
			throw new NoValidSkinException();
		}

		return s.substring(0, i);
	}
}
