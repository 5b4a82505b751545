package se.dradedex.milenix;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import se.dradedex.util.Platform;

public class PluginContext {
    private MileNixContext context;

    private int addedToolsMenuItems = 0;
    private int addedContextMenuItems = 0;

    PluginContext(MileNixContext context) {
        this.context = context;
    }

    /**
     * Add an item to the Tools menu. A separator will automatically be added before
     * the first plugin menu item. On non-Mac platforms the item is placed before
     * the last two entries of the menu, otherwise at the end.
     */
    public void addToolsMenuItem(JMenuItem item) {
        // The Tools menu is taken to be the menu at index 4 of the menu bar.
        JMenu toolsMenu = context.getFrame().getJMenuBar().getMenu(4);
        int macAdjust = Platform.isMac() ? 0 : 2;
        // The counter grows on every call, so only the first plugin item gets a separator.
        if (addedToolsMenuItems++ == 0)
            toolsMenu.add(new JSeparator(), toolsMenu.getItemCount()-macAdjust);
        // Inserting at itemCount-2 off the Mac keeps the menu's last two entries below all plugin
        // items. Later items land after earlier ones because the count grows.
        toolsMenu.add(item, toolsMenu.getItemCount()-macAdjust);
    }

    /**
     * Add an item to the context menu in the explorer tree. A separator will
     * automatically be added before the first plugin menu item, and plugin items
     * follow it in the order they are added
     */
    public void addContextMenuItem(JMenuItem item) {
        JPopupMenu componentPopup = context.getExplorer().getComponentPopupMenu();
        if (addedContextMenuItems++ == 0)
            componentPopup.add(new JSeparator(), null, 4);
        componentPopup.add(item, null, 4+addedContextMenuItems);
    }

    /**
     * Returns the current edit panel
     */
    public EditPanel getEditPanel() {
        return getMileNixContext().getExplorer().editor;
    }

    /**
     * Return the currently selected objects in the file explorer tree
     */
    public AlbumObject[] getSelectedAlbumObjects() {
        return context.getExplorer().explorer.getSelectedAlbumObjects();
    }

    /**
     * Return the root object of the album loaded in the file explorer tree
     */
    public AlbumObject getRootFolder() {
        return context.getExplorer().getRootFolder();
    }

    /**
     * Returns the MileNixContext object, to give access to mileNix internals
     */
    public MileNixContext getMileNixContext() {
        return context;
    }
}
