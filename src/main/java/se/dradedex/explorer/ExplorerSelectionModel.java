package se.dradedex.explorer;

import java.awt.Component;
import java.util.LinkedList;

/**
 * The selection of an explorer panel: the objects of the panel that are marked selected. It tells
 * the explorer when the selection changes.
 */
public class ExplorerSelectionModel {

    private final JExplorerPanel panel;

    public ExplorerSelectionModel(JExplorerPanel panel) {
        this.panel = panel;
    }

    /**
     * Called by an object when its selected state changes, and by the panel when a selected object
     * is removed.
     */
    public void objectSelected(MileNixObject jao, boolean isSelected) {
        // The panel creates this model before its explorer is set
        if (panel.context != null) {
            panel.context.selectionChanged();
        }
    }

    /**
     * Deselects every selected object.
     */
    public void deselectAll() {
        for (MileNixObject jao : getSelectedObjects()) {
            jao.setSelected(false);
        }
    }

    /**
     * Returns the selected objects in the order the panel shows them.
     */
    public LinkedList<MileNixObject> getSelectedObjects() {
        LinkedList<MileNixObject> list = new LinkedList<MileNixObject>();
        for (Component c : panel.getComponents()) {
            if (((MileNixObject)c).isSelected()) {
                list.add((MileNixObject)c);
            }
        }
        return list;
    }
}
