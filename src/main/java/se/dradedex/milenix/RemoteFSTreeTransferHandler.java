package se.dradedex.milenix;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.io.File;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import se.dradedex.dnd.AbstractTreeTransferHandler;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;

/**
 * TransferHandler for dragging/dropping within the same tree (i.e. renaming
 * folders and files in the file system tree)
 * 
 */
public class RemoteFSTreeTransferHandler extends AbstractTreeTransferHandler {

	private UploadBean uploadBean;
	private JPublishWizard.PublishStep publishStep;

	/**
	 * Both the tree drag and the file drop paths act on remote folder nodes; the super call is
	 * given the action this handler accepts.
	 */
	public RemoteFSTreeTransferHandler(JTree tree, JPublishWizard.PublishStep publishStep, UploadBean uploadBean,
			int action) {
		super(tree, action, true);
		this.uploadBean = uploadBean;
		this.publishStep = publishStep;
	}

	@Override
	public boolean canDragNode(JTree target, DefaultMutableTreeNode draggedNode, int action, Point location) {
		TreePath pathTarget = target.getPathForLocation(location.x, location.y);
		if (pathTarget == null) {
			target.setSelectionPath(null);
			return false;
		}
		// Leaves are files, and only folders can receive a drop, so pointing at a leaf refuses the
		// drag and keeps the old selection.
		RemoteFSNode targetNode = (RemoteFSNode) pathTarget.getLastPathComponent();
		if (targetNode.isLeaf())
			return false;
		// Select the potential target:
		target.setSelectionPath(pathTarget);
		if (action == DnDConstants.ACTION_MOVE) {
			// This is the same node as targetNode: the folder under the cursor becomes the new
			// parent.
			RemoteFSNode parentNode = (RemoteFSNode) pathTarget.getLastPathComponent();
			if (!targetNode.isAlbum()
			// Don't allow the root to be moved
					&& !draggedNode.isRoot()
					// Dont't allow a drop on the current parent
					&& parentNode != draggedNode.getParent()
					// Do not allow a node to be dropped into its own subtree
					&& !draggedNode.isNodeDescendant(parentNode)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean executeDrop(JTree target, DefaultMutableTreeNode dragged, DefaultMutableTreeNode newParent,
			int action) {
		RemoteFSNode draggedNode = (RemoteFSNode) dragged;
		RemoteFSNode newParentNode = (RemoteFSNode) newParent;

		if (action == DnDConstants.ACTION_MOVE) {
			String from = draggedNode.remotePath();
			String path = newParentNode.remotePath();
			String to = IO.combinePaths(path, draggedNode.getRemoteName());
			boolean moved = false;
			try {
				// The server rename runs first, so the tree changes only after it succeeds; a
				// failed rename leaves the tree untouched and refuses the drop.
				boolean album = draggedNode.isAlbum();
				uploadBean.getRemoteFSBean().rename(from, to);
				((DefaultTreeModel) target.getModel()).removeNodeFromParent(draggedNode);
				// A folder whose children are not loaded yet is not given the node, so its child
				// list is never filled in only partly.
				if (newParentNode.areChildrenDefined())
					// Add node to model
					((DefaultTreeModel) target.getModel()).insertNodeInto(draggedNode, newParentNode,
							newParentNode.getChildCount());
				// Make sure the user can see the drop (the new parent, if it did not get the node)
				TreePath treePath = new TreePath((draggedNode.getParent() != null ? draggedNode : newParentNode).getPath());
				target.scrollPathToVisible(treePath);
				target.setSelectionPath(treePath);
				moved = true;
				if (album)
					publishStep.albumMoved(from, to);
				return true;
			} catch (Exception e) {
				Debug.showErrorDialog(target, e);
				return moved;
			}
		}
		return false;
	}

	@Override
	public int filesDragged(JTree target, int action, Point location) {
		TreePath pathTarget = target.getPathForLocation(location.x, location.y);
		if (pathTarget == null) {
			target.setSelectionPath(null);
			return 0;
		}
		RemoteFSNode targetNode = (RemoteFSNode) pathTarget.getLastPathComponent();
		if (targetNode.isLeaf())
			return 0;
		// Select the potential target:
		target.setSelectionPath(pathTarget);
		// Any folder accepts dropped local files; 0 refuses them.
		return 1;
	}

	@Override
	public boolean executeDrop(JTree tree, File[] droppedFiles, DefaultMutableTreeNode newParentNode, int action) {
		// Dropped files always go to the publish step's upload, whatever the target node or
		// action, and the drop always reports success.
		publishStep.doUploadFiles(droppedFiles);
		return true;
	}

}
