package se.dradedex.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A panel that takes files dragged from the file manager onto any component registered with
 * addComponent, and tells its FileDropListeners.
 */
public class JFileDropPanel extends JPanel {

    private DropTargetAdapter dropHandler = new DropTargetAdapter() {
        public void dragEnter(DropTargetDragEvent e) {
            dragOver(e);
        }

        public void dragOver(DropTargetDragEvent e) {
            if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) e.acceptDrag(DnDConstants.ACTION_COPY);
            else e.rejectDrag();
        }

        public void drop(DropTargetDropEvent e) {
            if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                e.rejectDrop();
                return;
            }
            e.acceptDrop(DnDConstants.ACTION_COPY);
            List files;
            try {
                files = (List)e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
            } catch (Exception ex) {
                e.dropComplete(false);
                return;
            }
            e.dropComplete(true);
            if (!files.isEmpty()) fireFilesDropped(new FileDropEvent(JFileDropPanel.this, files));
        }
    };

    /**
     * Creates a panel with no registered components.
     */
    public JFileDropPanel() {
    }

    /**
     * Makes the given component take dropped files. It then takes no other drops.
     * @param c the component
     */
    public void addComponent(JComponent c) {
        new DropTarget(c, DnDConstants.ACTION_COPY, dropHandler, true);
    }

    /**
     * Adds a listener told of every drop of files.
     * @param l the listener
     */
    public void addFileDropListener(FileDropListener l) {
        listenerList.add(FileDropListener.class, l);
    }

    private void fireFilesDropped(FileDropEvent e) {
        FileDropListener[] listeners = (FileDropListener[])listenerList.getListeners(FileDropListener.class);
        for (int i = 0; i < listeners.length; i++) listeners[i].filesDropped(e);
    }
}
