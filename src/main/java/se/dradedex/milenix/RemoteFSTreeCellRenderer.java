/*
 * Draws each RemoteFSNode in the remote tree. It sets the text, adds a tooltip with counts once
 * the node's listing is loaded, and picks a base icon for the root, an album, a leaf, or an open
 * or closed folder. Link, lock and earth badges are then painted over that icon in turn, each step
 * using the previous result, so a node can show all three. When the tree is disabled, the same
 * choice is applied to the disabled icon instead. The value is cast to RemoteFSNode, so every node
 * in the tree must be one.
 */
package se.dradedex.milenix;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

public class RemoteFSTreeCellRenderer extends DefaultTreeCellRenderer {

    /**
     * Serves only as the component argument to paintIcon when badges are painted into images.
     */
    private Component comp = new JPanel();
    private ImageIcon serverIcon = new ImageIcon(RemoteFSTreeCellRenderer.class.getResource("images/publish/server.png"));
    private ImageIcon earthIcon = new ImageIcon(RemoteFSTreeCellRenderer.class.getResource("images/publish/earth_mini.png"));
    private ImageIcon linkIcon = new ImageIcon(RemoteFSTreeCellRenderer.class.getResource("images/publish/link_mini.png"));
    private ImageIcon lockIcon = new ImageIcon(RemoteFSTreeCellRenderer.class.getResource("images/publish/lock_mini.png"));
    private ImageIcon albumIcon = new ImageIcon(RemoteFSTreeCellRenderer.class.getResource("images/publish/book_blue.png"));

    /**
     * Compared by identity with each rendered node, and the matching node gets the earth badge.
     */
    TreeNode webRootNode;

    private ImageIcon rootIcon;
    public RemoteFSTreeCellRenderer() {
        super();
        setRootIcon(serverIcon);
    }

    public void setWebRoot(TreeNode webRootNode) {
        this.webRootNode=webRootNode;
    }
    public TreeNode getWebRoot() {
        return webRootNode;
    }
    public void setRootIcon(ImageIcon rootIcon) {
        this.rootIcon = rootIcon;
    }
    public ImageIcon getRootIcon() {
        return rootIcon;
    }


    /**
     * Makes an ARGB image as wide as the base icon and at least 16 pixels high, paints the base at
     * the origin, then the earth badge at (7, 7), toward the lower right.
     */
    private ImageIcon addEarthIcon(Icon bgIcon) {
        BufferedImage bi = new BufferedImage(bgIcon.getIconWidth(),bgIcon.getIconHeight()<16?16:bgIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = bi.getGraphics();
        bgIcon.paintIcon(comp,g,0,0);
        earthIcon.paintIcon(comp, g, 7, 7);
        g.dispose();
        return new ImageIcon(bi);
    }
    /**
     * Same compositing as addEarthIcon, with the link badge at (0, 7), toward the lower left.
     */
    private ImageIcon addLinkIcon(Icon bgIcon) {
        BufferedImage bi = new BufferedImage(bgIcon.getIconWidth(),bgIcon.getIconHeight()<16?16:bgIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = bi.getGraphics();
        bgIcon.paintIcon(comp,g,0,0);
        linkIcon.paintIcon(comp, g, 0, 7);
        g.dispose();
        return new ImageIcon(bi);
    }
    /**
     * Same compositing, with the lock badge near the top at (3, 1).
     */
    private ImageIcon addLockIcon(Icon bgIcon) {
        BufferedImage bi = new BufferedImage(bgIcon.getIconWidth(),bgIcon.getIconHeight()<16?16:bgIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = bi.getGraphics();
        bgIcon.paintIcon(comp,g,0,0);
        lockIcon.paintIcon(comp, g, 3, 1);
        g.dispose();
        return new ImageIcon(bi);
    }

    public Component getTreeCellRendererComponent(JTree tree,
                                                  Object value,
                                                  boolean sel,
                                                  boolean expanded,
                                                  boolean leaf,
                                                  int row,
                                                  boolean hasFocus) {
        String stringValue = tree.convertValueToText(value, sel,
                expanded, leaf, row, hasFocus);

        // Superclass field that its painting reads when drawing the focus border.
        this.hasFocus = hasFocus;
        setText(stringValue);

        // If the number of children is set, i.e. RemoteFSNode for this node is aware of
        // it supply some informative tooltip text.
        RemoteFSNode node = (RemoteFSNode)value;
        // Counts are read only when children are already defined. Calling getPlainFileCount or
        // getChildCount on an unloaded node would otherwise list the remote directory just to draw
        // the cell.
        if (node.areChildrenDefined()) setToolTipText(""+node.getPlainFileCount()+" files. "+ (node.getChildCount()-node.getPlainFileCount())+" directories");
        else setToolTipText(null);

        if (sel) setForeground(getTextSelectionColor());
        else setForeground(getTextNonSelectionColor());

        if (!tree.isEnabled()) {
            setEnabled(false);
            // Root is checked first, then album, so an album folder keeps the album icon whether
            // or not it is expanded.
            if (node.isRoot()) setDisabledIcon(getRootIcon());
            else if (node.isAlbum()) setDisabledIcon(albumIcon);
            else if (leaf) setDisabledIcon(getLeafIcon());
            else if (expanded) setDisabledIcon(getOpenIcon());
            else setDisabledIcon(getClosedIcon());
            if (node.isLink()) setDisabledIcon(addLinkIcon(getDisabledIcon()));
            // On a folder with late discovery off, the first call may check the remote server for
            // marker files.
            if (node.isPasswordProtected()) setDisabledIcon(addLockIcon(getDisabledIcon()));
            if (node == webRootNode) setDisabledIcon(addEarthIcon(getDisabledIcon()));
        } else {
            setEnabled(true);
            if (node.isRoot()) setIcon(getRootIcon());
            else if (node.isAlbum()) setIcon(albumIcon);
            else if (leaf) setIcon(getLeafIcon());
            else if (expanded) setIcon(getOpenIcon());
            else setIcon(getClosedIcon());
            if (node.isLink()) setIcon(addLinkIcon(getIcon()));
            if (node.isPasswordProtected()) setIcon(addLockIcon(getIcon()));
            // Identity check against the node given to setWebRoot. The earth badge goes on last,
            // over any link or lock badge.
            if (node == webRootNode) setIcon(addEarthIcon(getIcon()));
        }

        setComponentOrientation(tree.getComponentOrientation());

        // Superclass field that decides whether the selection background is painted.
        selected = sel;

        return this;
    }
}
