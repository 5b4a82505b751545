/*
 * Holds the application's icons as one lazily created shared instance, each loaded once from class
 * resources when the instance is built. Only the window icon depends on the platform, through
 * MileNix.isMac.
 */
package se.dradedex.milenix;

import javax.swing.ImageIcon;

/**
 * Everything here shall be read using getClass().getResource().
 */
public class MileNixFrameIcons {
    /**
     * Stays null until the first getInstance call, which builds it and keeps it for every later
     * call.
     */
    private static MileNixFrameIcons theInstance = null;

    /**
     * All icon fields are public and final, so each is assigned exactly once in the constructor
     * and is safe to read from any holder of the instance.
     */
    public final ImageIcon windowIcon;

    public final ImageIcon openIcon;
    public final ImageIcon enginesIcon;
    public final ImageIcon engineIcon;
    public final ImageIcon uploadIcon;
    public final ImageIcon editIcon;
    public final ImageIcon previewIcon;
    public final ImageIcon viewIcon;
    public final ImageIcon tipIcon;
    public final ImageIcon addAccountIcon;
    public final ImageIcon accountsIcon;
    public final ImageIcon connectIcon;
    public final ImageIcon shareIcon;
    public final ImageIcon publishIcon;

    public final ImageIcon preferencesIcon;
    public final ImageIcon mainTabIcon;
    public final ImageIcon imagesTabIcon;
    public final ImageIcon navigationTabIcon;
    public final ImageIcon advancedTabIcon;
    public final ImageIcon skinTabIcon;
    public final ImageIcon variablesTabIcon;

    /**
     * @return the one instance
     */
    public static synchronized MileNixFrameIcons getInstance() {
        // The method is synchronized, so two threads making the first call cannot both build an
        // instance.
        if (theInstance == null) {
            theInstance = new MileNixFrameIcons();
        }
        return theInstance;
    }

    /**
     * Resources are resolved relative to this class's package, for example "images/plug.png" under
     * se/dradedex/milenix.
     */
    private MileNixFrameIcons() {
        // Uses the class literal rather than getClass, so lookups resolve against this class's
        // package.
        Class cl = MileNixFrameIcons.class;

        // MileNix.isMac checks for the mrj.version system property, so the tray-style icon is used
        // only where that property is set.
        if (MileNix.isMac()) {
            windowIcon = new ImageIcon(cl.getResource("mac_tray_icon.png"));
        } else {
            windowIcon = new ImageIcon(cl.getResource("froghead16x16.png"));
        }

        // Icons under button_images and images are resolved the same way, relative to this
        // package, and differ only in folder.
        openIcon = new ImageIcon(cl.getResource("images/folderOpen.png"));
        engineIcon = new ImageIcon(cl.getResource("button_images/gear.png"));
        enginesIcon = new ImageIcon(cl.getResource("button_images/gears.png"));
        uploadIcon = new ImageIcon(cl
                .getResource("images/server_from_client.png"));
        editIcon = new ImageIcon(cl.getResource("images/nut_and_bolt.png"));
        previewIcon = new ImageIcon(cl.getResource("images/document_view.png"));
        viewIcon = new ImageIcon(cl.getResource("images/earth_view.png"));
        tipIcon = new ImageIcon(cl.getResource("images/lightbulb_on.png"));
        addAccountIcon = new ImageIcon(cl
                .getResource("images/user1_add.png"));
        accountsIcon = new ImageIcon(cl.getResource("images/users1.png"));
        connectIcon = new ImageIcon(cl.getResource("images/plug.png"));
        shareIcon = new ImageIcon(cl.getResource("images/earth_connection.png"));
        publishIcon = new ImageIcon(cl.getResource("images/publish.png"));

        preferencesIcon = new ImageIcon(cl
                .getResource("images/preferences.png"));

        // These six icons label the settings tabs. wrench.png backs the advanced tab, and
        // user1.png backs the variables tab.
        mainTabIcon = new ImageIcon(cl.getResource("images/general.png"));
        imagesTabIcon = new ImageIcon(cl.getResource("images/images.png"));
        navigationTabIcon = new ImageIcon(cl.getResource("images/navigation.png"));
        skinTabIcon = new ImageIcon(cl.getResource("images/skin.png"));
        advancedTabIcon = new ImageIcon(cl.getResource("images/wrench.png"));
        variablesTabIcon = new ImageIcon(cl.getResource("images/user1.png"));
    }
}
