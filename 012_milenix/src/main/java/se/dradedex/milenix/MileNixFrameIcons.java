/*
 * Loads the main frame's window and toolbar icons once and gives every caller the same instance
 * through a lazily created, synchronized accessor. On Mac the window icon comes from a
 * class-relative resource, elsewhere from the shared Icons lookup; the other icons are all loaded
 * from resources under images/ next to this class.
 */
package se.dradedex.milenix;

import javax.swing.ImageIcon;

/**
 * Singleton for main frame images.
 *
 */
public class MileNixFrameIcons {

    /**
     * Stays null until the first getInstance call builds the instance.
     */
    private static MileNixFrameIcons theInstance = null;
    public final ImageIcon windowIcon;
    public final ImageIcon openIcon;
    public final ImageIcon uploadIcon;
    public final ImageIcon editIcon;
    public final ImageIcon viewIcon;
    public final ImageIcon tipIcon;
    public final ImageIcon addAccountIcon;
    public final ImageIcon accountsIcon;
    public final ImageIcon connectIcon;
    public final ImageIcon shareIcon;
    public final ImageIcon preferencesIcon;
    public final ImageIcon variablesTabIcon;

    /**
     * All icons are loaded eagerly here, and getResource resolves each name relative to this
     * class's package.
     */
    private MileNixFrameIcons() {
        Class cl = MileNixFrameIcons.class;
        if (MileNix.isMac()) {
            windowIcon = new ImageIcon(cl.getResource("mac_tray_icon.png"));
        } else {
            windowIcon = Icons.getIcon("small.dor");
        }
        openIcon = new ImageIcon(cl.getResource("images/folderOpen.png"));
        uploadIcon = new ImageIcon(cl.getResource("images/server_from_client.png"));
        editIcon = new ImageIcon(cl.getResource("images/nut_and_bolt.png"));
        viewIcon = new ImageIcon(cl.getResource("images/earth_view.png"));
        tipIcon = new ImageIcon(cl.getResource("images/lightbulb_on.png"));
        addAccountIcon = new ImageIcon(cl.getResource("images/user1_add.png"));
        accountsIcon = new ImageIcon(cl.getResource("images/users1.png"));
        connectIcon = new ImageIcon(cl.getResource("images/plug.png"));
        shareIcon = new ImageIcon(cl.getResource("images/earth_connection.png"));
        preferencesIcon = new ImageIcon(cl.getResource("images/preferences.png"));
        variablesTabIcon = new ImageIcon(cl.getResource("images/user1.png"));
    }

    /**
     * Synchronized so that two threads arriving together cannot both see null and each build an
     * instance; later calls return the cached one.
     */
    public static synchronized MileNixFrameIcons getInstance() {
        if (theInstance == null) {
            theInstance = new MileNixFrameIcons();
        }
        return theInstance;
    }

}
