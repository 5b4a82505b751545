/*
 * Puts a tray icon on the desktop with a popup menu to open the main window or exit. Tray action
 * events are treated as clicks, and two that arrive less than 500 ms apart act as a double click
 * that runs the open action. The action fields are set up before the constructor body runs, so the
 * constructor can add them to the menu.
 */
package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import org.jdesktop.jdic.tray.TrayIcon;

public class MileNixTrayIcon extends TrayIcon
{
	/**
	 * Milliseconds allowed between two tray clicks for them to count as a double click.
	 */
	private static final long DOUBLE_CLICK_THRESHOLD = 500;
	private JPopupMenu popupMenu = new JPopupMenu();
	
	private MileNixFrame mainWindow;
	
	public MileNixTrayIcon(MileNixFrame mainWindow)
	{
		super(mainWindow.icons.windowIcon, Msg.getString("trayIcon.title"));
		this.mainWindow = mainWindow;
		popupMenu.add(openAction);
		popupMenu.add(new JSeparator());
		popupMenu.add(exitAction);
		setPopupMenu(popupMenu);
		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// For example, clicks at 1000 and 1300 are 300 ms apart and open the window.
				// lastClick starts at 0, so a first click only records its time.
				if (e.getWhen() - lastClick < DOUBLE_CLICK_THRESHOLD)
				{
					openAction.actionPerformed(null);
				}
				lastClick = e.getWhen();
			}
		});
	}

	private Action openAction = new AbstractAction(Msg.getString("edit.open"))
	{
		public void actionPerformed(ActionEvent e)
		{
			mainWindow.setVisible(true);
			// Restores the window from a minimized state as well as showing it.
			mainWindow.setExtendedState(JFrame.NORMAL);
		}
	};

	private Action exitAction = new AbstractAction(Msg.getString("ui.exitMenu"))
	{
		public void actionPerformed(ActionEvent e)
		{
			// Exit stops if the user cancels the save prompt or any plugin refuses. Only then does
			// the process end.
			if (!mainWindow.askProjectSave(Msg.getString("ui.exitMenu")))
				return;
			if (!PluginManager.onExit())
				return;
			System.exit(0);
		}
	};

	private long lastClick;
}
