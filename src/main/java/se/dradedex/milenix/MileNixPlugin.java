package se.dradedex.milenix;

/**
 * A plugin found by the PluginManager: a class whose name ends with "Plugin" and that has a
 * public no-argument constructor.
 */
public interface MileNixPlugin {

    /**
     * Called once the main window exists.
     * @param context access to the program's menus, explorer and edit panel
     */
    void init(PluginContext context);

    /**
     * Called before the program exits.
     * @return false to keep the program running
     */
    boolean onExit();
}
