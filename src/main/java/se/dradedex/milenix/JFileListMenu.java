/*
 * Keeps a most-recently-used file menu that persists to a properties file. init loads entries
 * File1, File2 and so on, stopping at the first missing number. addFile and replaceFile edit the
 * in-memory list, and rebuildMenu redraws it. A shutdown hook calls save, which writes only when
 * the list's hash differs from the one recorded at load. Clicking an entry is forwarded to
 * registered listeners, which are held in a copy-on-write Vector.
 */
package se.dradedex.milenix;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class JFileListMenu extends JMenu implements ActionListener
{
	private Vector files;
	/**
	 * Cap on list length. addFile trims anything beyond this.
	 */
	private int maxFiles = 8;
	private File storeFile;
	private transient Vector fileListMenuListeners;
	/**
	 * Hash of the list as loaded. It stays 0 when loading fails, and an empty Vector hashes to 1,
	 * so save still writes in that case.
	 */
	private int loadedHashCode;

	public JFileListMenu()
	{
		storeFile = new File(System.getProperty("java.home"), "RecentFileList.cfg");
		init();
	}

	public JFileListMenu(File storeFile)
	{
		this.storeFile = storeFile;
		init();
	}

	private void init()
	{
		files = new Vector();
		Properties props = new Properties();
		try
		{
			FileInputStream fis = new FileInputStream(storeFile);
			try
			{
				props.load(fis);
			}
			finally
			{
				fis.close();
			}
			String name;
			for (int i = 1; (name = (props.getProperty("File" + i))) != null; i++)
			{
				files.add(new File(name));
			}
			loadedHashCode = files.hashCode();
			rebuildMenu();
		}
		catch (IOException e)
		{
		}
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				save();
			}
		});
	}

	public void replaceFile(File oldFile, File newFile)
	{
		for (int i = 0; i < files.size(); i++)
		{
			File f = (File) files.get(i);
			if (f.equals(oldFile))
			{
				files.set(i, newFile);
				break;
			}
		}
		rebuildMenu();
		save();
	}

	public boolean save()
	{
		// An unchanged list is not rewritten. Clearing or reordering changes the hash and triggers
		// a write.
		if (files.hashCode() == loadedHashCode)
			return false;
		Properties props = new Properties();
		try
		{
			FileOutputStream fos = new FileOutputStream(storeFile);
			try
			{
				for (int i = 0; i < files.size(); i++)
					props.setProperty("File" + (i + 1), ((File) files.get(i)).getAbsolutePath());
				props.store(fos, "Recent file list");
			}
			finally
			{
				fos.close();
			}
			return true;
		}
		catch (IOException ex)
		{
			System.err.println(ex.getMessage());
		}
		return false;
	}

	public void addFile(File file)
	{
		// Removing first means re-adding a file moves it to the front without creating a
		// duplicate. For example, adding a new file to a full list of 8 gives 9 entries, and the
		// oldest at index 8 is dropped.
		files.remove(file);
		files.add(0, file);
		if (files.size() > maxFiles)
			files.removeElementAt(maxFiles);
		rebuildMenu();
	}

	protected void rebuildMenu()
	{
		removeAll();
		for (int i = 0; i < files.size(); i++)
		{
			File f = (File) files.get(i);
			String view = f.getAbsolutePath();
			// For a settings file with this exact name, the menu shows its folder instead, since
			// the folder identifies the project.
			if (f.getName().equals("milenix-settings.jap"))
				view = f.getParentFile().getAbsolutePath();
			JMenuItem item = new JFileMenuItem(view, f);
			// Only the first three entries get shortcuts, which are the menu shortcut modifier
			// plus 1, 2 and 3.
			if (i < 3)
				item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1 + i, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			item.addActionListener(this);
			add(item);
		}
		if (files.size() > 0)
		{
			JMenuItem item = new JMenuItem("<< " + Msg.getString("ui.clearList") + " >>");
			item.addActionListener(new ActionListener()
			{

				public void actionPerformed(ActionEvent e)
				{
					// Clearing does not save immediately. The shutdown hook writes the emptied
					// list.
					files.removeAllElements();
					rebuildMenu();
				}
			});
			add(item);
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		fireFileSelected(e);
	}

	public synchronized void removeFileListMenuListener(FileListMenuListener listener)
	{
		if (fileListMenuListeners != null && fileListMenuListeners.contains(listener))
		{
			// The listener list is replaced, not changed in place, so a fire already iterating
			// over the old Vector is not disturbed.
			Vector copy = (Vector) fileListMenuListeners.clone();
			copy.removeElement(listener);
			fileListMenuListeners = copy;
		}
	}

	public synchronized void addFileListMenuListener(FileListMenuListener listener)
	{
		Vector copy = fileListMenuListeners == null ? new Vector(2) : (Vector) fileListMenuListeners.clone();
		if (!copy.contains(listener))
		{
			copy.addElement(listener);
			fileListMenuListeners = copy;
		}
	}

	protected void fireFileSelected(ActionEvent e)
	{
		if (fileListMenuListeners != null)
		{
			// Takes one snapshot of the reference, so listeners added or removed during dispatch
			// do not affect this loop.
			Vector listeners = fileListMenuListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++)
				((FileListMenuListener) listeners.elementAt(i)).fileSelected(e);
		}
	}

}
