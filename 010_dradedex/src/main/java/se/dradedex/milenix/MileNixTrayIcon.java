/*
 * Puts the main frame in the system tray with a popup menu holding an open action and an exit
 * action. A double click is detected by timing the icon's action events: two events less than
 * `DOUBLE_CLICK_THRESHOLD` milliseconds apart restore the window.
 */
package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;

import org.jdesktop.jdic.tray.TrayIcon;

public class MileNixTrayIcon extends TrayIcon {

    public static final long DOUBLE_CLICK_THRESHOLD = 500;
    JPopupMenu popupMenu = new JPopupMenu();
    Action openAction;
    Action exitAction;
    /**
     * Holds the time of the last action event and starts at 0, so the first click can never count
     * as a double click.
     */
    private long lastClick;

    private MileNixFrame mainWindow;

    public MileNixTrayIcon(MileNixFrame mainWindow) {
        super(mainWindow.windowIcon, Msg.getString("trayIcon.title"));
        this.mainWindow=mainWindow;
        // The actions must be created before they are added to the menu, or null would be added.
        setActions();
        popupMenu.add(openAction);
        popupMenu.add(exitAction);
        setPopupMenu(popupMenu);
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.out.println(e);
                // For example, events at 1000 ms and 1300 ms are 300 ms apart, which is under 500,
                // so the window opens. `lastClick` is updated after the check on every event.
                if (e.getWhen()-lastClick<DOUBLE_CLICK_THRESHOLD)
                    openAction.actionPerformed(null);
                lastClick=e.getWhen();
            }
        });
    }

    private void setActions() {
        openAction=new AbstractAction(Msg.getString("edit.open")) {
            public void actionPerformed(ActionEvent e) {
                mainWindow.setVisible(true);
                mainWindow.setExtendedState(JFrame.NORMAL);
            }
        };

        exitAction=new AbstractAction(Msg.getString("ui.exitMenu")) {
            public void actionPerformed(ActionEvent e) {
                // Exit stops here if the project-save prompt returns false, which leaves the
                // program running.
                if (!mainWindow.askProjectSave(Msg.getString("ui.exitMenu")))
                    return;
                System.exit(0);
            }
        };

    }
}
