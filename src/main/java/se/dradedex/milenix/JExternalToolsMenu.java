/*
 * Builds a menu from the script files found in the program's tools directory and runs the chosen
 * one. init scans the directory once, strips each file's extension to get a menu label, and
 * rebuildMenu turns those labels into items. Choosing an item first pushes UI state into the
 * engine on the calling thread, then runs the matching .bsh file on a separate thread.
 */
package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import se.dradedex.tags.ElementException;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.Debug;

/**
 * Provides a menu listing all external tools and enables them to be executed.
 * 
 */
class JExternalToolsMenu extends JMenu implements ActionListener
{

	private Vector names;
	private MileNixFrame ui;
	/**
	 * Also read by the worker thread in actionPerformed to locate the script for the chosen label.
	 */
	File toolsDir;

	public JExternalToolsMenu(MileNixFrame ui)
	{
		this.ui = ui;
		init();
	}

	private void init()
	{
		names = new Vector();
		toolsDir = new File(Config.getConfig().progDir, "tools");
		File[] tools = toolsDir.listFiles(new ToolFileFilter());
		// listFiles returns null when the directory is missing or unreadable. The menu is then
		// left empty and only the path is printed.
		if (tools == null)
		{
			System.err.println("Cannot install tools. Full path to tools directory is: " + toolsDir.getAbsolutePath());
			return;
		}
		for (int i = 0; i < tools.length; i++)
		{
			// Drops everything from the last dot onward, so a file named backup.bsh appears as
			// backup.
			String name = tools[i].getName().substring(0, tools[i].getName().lastIndexOf('.'));
			names.add(name);
		}
		rebuildMenu();
	}

	/**
	 * Reconfigure this menu
	 */
	protected void rebuildMenu()
	{
		removeAll();
		for (int i = 0; i < names.size(); i++)
		{
			JMenuItem item = new JMenuItem((String) names.get(i));
			item.addActionListener(this);
			add(item);
		}
	}

	/**
	 * Execute a tool
	 */
	public void actionPerformed(final ActionEvent e)
	{
		try
		{
			// Runs before the worker thread starts. If binding the UI to the engine fails, the
			// error is shown and the script is not run.
			ui.ui2Engine();
		}
		catch (BeanBinderException ex)
		{
			Debug.showStackTraceDialog(this, ex);
			return;
		}
		Thread t = new Thread("ScriptingThread")
		{
			public void run()
			{
				try
				{
					ui.engine.init();
					// The action command is the menu item's text, so the label is mapped back to
					// its file by appending .bsh. A missing file is silently skipped.
					File cmdFile = new File(toolsDir, e.getActionCommand() + ".bsh");
					if (cmdFile.exists())
						ui.engine.processBeanShellFile(cmdFile);
				}
				catch (ElementException ex)
				{
					Debug.showCopyableError(ui, ex, Msg.getString("ui.scriptingError"));
				}
				catch (OperationAbortedException ex)
				{
					ui.statusBar.setText(Msg.getString("ui.operationAborted"));
				}
				catch (Exception ex)
				{
					Debug.showStackTraceDialog(ui, ex);
				}
			}
		};
		t.start();
	}

}
