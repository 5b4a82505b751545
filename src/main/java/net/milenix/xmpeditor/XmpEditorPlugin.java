package net.milenix.xmpeditor;

import se.dradedex.milenix.MileNixPlugin;
import se.dradedex.milenix.PluginContext;

/**
 * Adds the XMP editor tab to the edit panel.
 */
public class XmpEditorPlugin implements MileNixPlugin {

    /**
     * Creates the XMP panel and lets it follow the edited object.
     */
    public void init(PluginContext context) {
        JXmpPanel panel = new JXmpPanel(context);
        context.getEditPanel().addEditListener(panel);
    }

    /**
     * Never keeps the program from exiting.
     */
    public boolean onExit() {
        return true;
    }
}
