package se.dradedex.explorer;

import java.awt.Component;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Keeps the selected objects of an explorer panel and tells the explorer when the selection
 * changes.
 */
public class ExplorerSelectionModel {

    private final JExplorerPanel panel;
    private final Set<MileNixObject> selected = new HashSet<MileNixObject>();

    public ExplorerSelectionModel(JExplorerPanel panel) {
        this.panel = panel;
    }

    /**
     * Called by an object when its selected state changes.
     */
    public void objectSelected(MileNixObject jao, boolean isSelected) {
        if (isSelected) {
            selected.add(jao);
        } else {
            selected.remove(jao);
        }
        // The panel creates this model before its explorer is set
        if (panel.context != null) {
            panel.context.selectionChanged();
        }
    }

    /**
     * Deselects every selected object.
     */
    public void deselectAll() {
        for (MileNixObject jao : new LinkedList<MileNixObject>(selected)) {
            jao.setSelected(false);
        }
    }

    /**
     * Returns the selected objects in the order the panel shows them.
     */
    public LinkedList<MileNixObject> getSelectedObjects() {
        LinkedList<MileNixObject> list = new LinkedList<MileNixObject>();
        for (Component c : panel.getComponents()) {
            if (selected.contains(c)) {
                list.add((MileNixObject)c);
            }
        }
        return list;
    }
}
