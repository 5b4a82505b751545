package se.dradedex.dnd;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Drag and drop on a JTree: nodes dragged within the tree and files dropped on it from the file
 * manager. Subclasses decide where a node or files may go and carry out the drop.
 */
public abstract class AbstractTreeTransferHandler implements DragGestureListener, DropTargetListener {

    private JTree tree;
    private boolean drawImage;

    /** The node being dragged from this tree, null when no such drag is going on. */
    private DefaultMutableTreeNode draggedNode;

    /**
     * Makes the tree a drag source and a drop target.
     * @param tree the tree
     * @param action the DnDConstants actions a node drag may do
     * @param drawImage true to drag a picture of the node where the platform supports it
     */
    public AbstractTreeTransferHandler(JTree tree, int action, boolean drawImage) {
        this.tree = tree;
        this.drawImage = drawImage;
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(tree, action, this);
        new DropTarget(tree, DnDConstants.ACTION_COPY_OR_MOVE, this, true);
    }

    /**
     * Tells whether the dragged node may be dropped at the given place; may select the target.
     */
    public abstract boolean canDragNode(JTree target, DefaultMutableTreeNode draggedNode, int action, Point location);

    /**
     * Moves or copies the dragged node under its new parent.
     * @return true if the drop was carried out
     */
    public abstract boolean executeDrop(JTree target, DefaultMutableTreeNode draggedNode, DefaultMutableTreeNode newParent, int action);

    /**
     * Tells whether files from outside may be dropped at the given place; may select the target.
     * @return 0 to refuse the files, anything else to take them
     */
    public abstract int filesDragged(JTree target, int action, Point location);

    /**
     * Takes the files dropped on the given node.
     * @return true if the drop was carried out
     */
    public abstract boolean executeDrop(JTree target, File[] files, DefaultMutableTreeNode newParent, int action);

    /**
     * Starts dragging the node under the mouse.
     */
    public void dragGestureRecognized(DragGestureEvent dge) {
        Point origin = dge.getDragOrigin();
        TreePath path = tree.getPathForLocation(origin.x, origin.y);
        if (path == null) return;
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
        DragSourceAdapter end = new DragSourceAdapter() {
            public void dragDropEnd(DragSourceDropEvent e) {
                draggedNode = null;
            }
        };
        draggedNode = node;
        StringSelection data = new StringSelection(node.toString());
        if (drawImage && DragSource.isDragImageSupported()) {
            Rectangle r = tree.getPathBounds(path);
            Component c = tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false,
                    tree.isExpanded(path), node.isLeaf(), tree.getRowForPath(path), false);
            c.setSize(r.width, r.height);
            BufferedImage image = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB_PRE);
            Graphics2D g = image.createGraphics();
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            c.paint(g);
            g.dispose();
            dge.startDrag(null, image, new Point(r.x - origin.x, r.y - origin.y), data, end);
        } else {
            dge.startDrag(null, data, end);
        }
    }

    public void dragEnter(DropTargetDragEvent e) {
        dragOver(e);
    }

    /**
     * Accepts the drag where the subclass takes the node or the files.
     */
    public void dragOver(DropTargetDragEvent e) {
        boolean ok;
        if (draggedNode != null) {
            ok = canDragNode(tree, draggedNode, e.getDropAction(), e.getLocation());
        } else {
            ok = e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                    && filesDragged(tree, e.getDropAction(), e.getLocation()) != 0;
        }
        if (ok) e.acceptDrag(e.getDropAction());
        else e.rejectDrag();
    }

    public void dropActionChanged(DropTargetDragEvent e) {
        dragOver(e);
    }

    public void dragExit(DropTargetEvent e) {
    }

    /**
     * Hands the node or the files to the subclass, with the node under the mouse as new parent.
     */
    public void drop(DropTargetDropEvent e) {
        Point p = e.getLocation();
        TreePath path = tree.getPathForLocation(p.x, p.y);
        int action = e.getDropAction();
        boolean ok;
        if (draggedNode != null) {
            ok = path != null && canDragNode(tree, draggedNode, action, p);
        } else {
            ok = path != null && e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                    && filesDragged(tree, action, p) != 0;
        }
        if (!ok) {
            e.rejectDrop();
            return;
        }
        e.acceptDrop(action);
        DefaultMutableTreeNode newParent = (DefaultMutableTreeNode)path.getLastPathComponent();
        if (draggedNode != null) {
            e.dropComplete(executeDrop(tree, draggedNode, newParent, action));
            return;
        }
        List files;
        try {
            files = (List)e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
        } catch (Exception ex) {
            e.dropComplete(false);
            return;
        }
        e.dropComplete(executeDrop(tree, (File[])files.toArray(new File[files.size()]), newParent, action));
    }
}
