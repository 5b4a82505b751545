/*
 * Represents one entry of a remote file system in a Swing tree and fetches its children from the
 * context's remote file system only when the tree first asks for them. Directories and links
 * become expandable children, while plain files are counted and become leaf nodes only in advanced
 * mode. Outside advanced mode, subdirectories named slides, thumbs or res are hidden and mark
 * their parent as an album. A node's server path is rebuilt from its tree path under the context's
 * base path. The static lateDiscovery flag, shared by all nodes, decides whether album and
 * protection status are probed before a node is listed.
 */
package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFSBean;
import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFile;

import java.awt.Cursor;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import se.dradedex.util.IO;

public class RemoteFSNode extends DefaultMutableTreeNode {

    private boolean childrenDefined = false;
    private boolean albumChecked = false;

    private String remoteName;
    private long remoteSize;

    private int plainFileCount;

    private boolean link;
    private boolean leaf;
    private boolean album;
    private boolean passwordProtected;
    private RemoteFSContext context;

    // if true, discover albums and protected directories lazy as they are expanded
    // if false,  discover albums and protected directories quick as they are found
    private static boolean lateDiscovery = true;
    
    /**
     * The delegated constructor stores name as the remote name, which is then replaced. A null
     * remote name marks a node that is never listed, so it reports no children.
     */
    public RemoteFSNode(String name, String remoteName, RemoteFSContext context) {
        this(name, false, false, context);
        this.remoteName = remoteName;
        if (remoteName == null)
            childrenDefined = true;
    }

    public RemoteFSNode(String name, boolean link, boolean leaf, RemoteFSContext context) {
        this.remoteName = name;
        this.link = link;
        this.leaf = leaf;
        this.context = context;
        super.setUserObject(name);
    }

    /**
     * The leaf flag comes from the caller: defineChildNodes passes false for directories and
     * links, and true for files in advanced mode.
     */
    public RemoteFSNode(RemoteFile remoteFile, boolean leaf, RemoteFSContext context) {
        this.remoteName = remoteFile.getName();
        this.remoteSize = remoteFile.size();
        this.link = remoteFile.isLink();
        this.leaf = leaf;
        this.context = context;
        super.setUserObject(remoteName);
    }

    /**
     * @return the lateDiscovery
     */
    public static boolean isLateDiscovery() {
        return lateDiscovery;
    }

    /**
     * @param lateDiscovery the lateDiscovery to set
     */
    public static void setLateDiscovery(boolean lateDiscovery) {
        RemoteFSNode.lateDiscovery = lateDiscovery;
    }

    public void setUserObject(Object userObject) {
        super.setUserObject(userObject);
    }
    
    public boolean isLeaf() {
        return leaf;
    }

    public boolean isLink() {
        return link;
    }
    
    public long getSize() {
        return remoteSize;
    }

    public boolean isPasswordProtected() {
        // Probes only non-leaf nodes, only with lateDiscovery off and only once; a failed probe
        // returns false but leaves albumChecked set, so later calls return the stored field.
        if (!leaf && !lateDiscovery && !albumChecked) {
            albumChecked = true;
            try {
                discover();
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
                return false;
            }
        }
        return passwordProtected;
    }

    public boolean isAlbum() {
        // Never true in advanced mode, where the marker folders appear as ordinary children.
        if (context.isAdvancedMode())
            return false;

        if (!lateDiscovery && !albumChecked) {
            albumChecked = true;
            try {
                discover();
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
                return false;
            }
        }
        return album;
    }
    
    private void discover() throws IOException, RemoteFSException {
        String path = remotePath(new TreePath(this.getPath()), context);
        // A node is an album if a "slides", "thumbs" or "res" entry exists under its path. It is
        // protected if the context lists its exact path.
        album = context.getRemoteFS().exists(IO.combinePaths(path, "thumbs"))
                || context.getRemoteFS().exists(IO.combinePaths(path, "slides"))
                || context.getRemoteFS().exists(IO.combinePaths(path, "res"));
        passwordProtected = context.getProtectedPaths().contains(path);
    }
    
    public boolean areChildrenDefined() {
        return childrenDefined;
    }

    public int getChildCount() {
        // Swing trees call this while painting and expanding, so the first call for a node
        // performs a remote listing.
        if (!childrenDefined)
            defineChildNodes();
        return super.getChildCount();
    }

    public int getPlainFileCount() {
        if (!childrenDefined)
            defineChildNodes();
        return plainFileCount;
    }

    private void defineChildNodes() {

        // Set before any child is added, because DefaultMutableTreeNode.add asks getChildCount for
        // the insert position, which would otherwise re-enter this method; a failed listing is
        // also not retried until invalidate.
        childrenDefined = true;
        plainFileCount = 0;

        String path = remotePath(new TreePath(this.getPath()), context);

        if (context.getOwningWindow() != null)
            context.getOwningWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {

            // The listing recomputes album and passwordProtected and overrides any value found by
            // discover.
            album = false;
            passwordProtected = context.getProtectedPaths().contains(path);

            // return all files and directories for the given virtual root
            // directory

            context.getRemoteFS().setDirectory(path);
            RemoteFile[] files = context.getRemoteFS().getFiles(RemoteFSBean.noDotDotDotFileFilter);
            // RemoteFile's own ordering fixes the order of the children in the tree.
            Arrays.sort(files);

            for (int i = 0; i < files.length; i++) {
                RemoteFile file = files[i];
                // Links are treated as expandable directories even when they point to files.
                if (file.isDirectory() || file.isLink()) {
                    String name = file.getName();
                    if (!context.isAdvancedMode() && (name.equals("slides") || name.equals("thumbs") || name.equals("res")))
                        album = true;
                    else
                        add(new RemoteFSNode(file, false, context));
                } else {
                    // Plain files are counted in both modes but become leaf nodes only in advanced
                    // mode.
                    if (context.isAdvancedMode() && !file.isDirectory())
                        add(new RemoteFSNode(file, true, context));
                    plainFileCount++;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        } finally {
            if (context.getOwningWindow() != null)
                context.getOwningWindow().setCursor(Cursor.getDefaultCursor());
        }
    }

    public boolean isRealDirectory() {
        return remoteName != null && remoteName.length() > 0;
    }
    
    public String getRemoteName() {
        return remoteName;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }
    
    /** Removes any child nodes and the information whether child nodes has been defined,
     * so that they can be re-discovered. Useful after uploading files to the remote server. */
    public void invalidate() {
        removeAllChildren();
        // album and passwordProtected keep their values until the next listing recomputes them.
        childrenDefined = false;
    }

    public void invalidateNodeOnly() {
        // Lets the next isAlbum or isPasswordProtected call run discover again while the children
        // stay untouched.
        albumChecked = false;
    }

    public String remotePath() {
        return remotePath(new TreePath(this.getPath()), context);
    }

    public String oldRemotePath() {
        return oldRemotePath(new TreePath(this.getPath()), context);
    }

    public static String remotePath(TreePath tp, RemoteFSContext context) {

        StringBuffer buf = new StringBuffer();
        Object[] path = tp.getPath();
        // Index 0 is the root, whose label is left out. For nodes root, albums and trip under base
        // path web, the names are joined as albums/trip and then combined with / and web.
        for (int i = 1; i < path.length; i++) {
            if (i > 1)
                buf.append('/');
            buf.append(path[i]);
        }
        String p = IO.combinePaths("/", context.getBasePath());
        p = IO.combinePaths(p, buf.toString());
        RemoteFSNode node = (RemoteFSNode) tp.getLastPathComponent();
        return p;
    }

    public static String oldRemotePath(TreePath tp, RemoteFSContext context) {

        StringBuffer buf = new StringBuffer();
        Object[] nodes = tp.getPath();
        for (int i = 1; i < nodes.length; i++) {
            if (i > 1)
                buf.append('/');
            // Uses each node's remoteName instead of its displayed user object, so after
            // setUserObject renames a node, and before setRemoteName, this gives the server path
            // under the earlier name. Every node past the root must be a RemoteFSNode.
            buf.append(((RemoteFSNode)nodes[i]).getRemoteName());
        }
        String p = IO.combinePaths("/", context.getBasePath());
        p = IO.combinePaths(p, buf.toString());
        RemoteFSNode node = (RemoteFSNode) tp.getLastPathComponent();
        return p;
    }

    /** Build a tree path from the file name of a remote path */
    public static TreePath treePath(String remotePath, TreeModel model) {
        // StringTokenizer skips empty tokens, so leading, trailing or doubled slashes add no
        // components.
        StringTokenizer pathComponents = new StringTokenizer(remotePath, "/");
        TreePath tp = new TreePath(model.getRoot());
        while (pathComponents.hasMoreTokens()) {
            String pathComponent = pathComponents.nextToken();
            TreeNode tn = (TreeNode) tp.getLastPathComponent();
            // Makes sure the child nodes are discovered
            tn.getChildCount();
            Enumeration children = tn.children();
            // If a component has no matching child, the path matched so far is returned, which is
            // the root alone when the first component is missing.
            TreeNode found = null;
            while (children.hasMoreElements()) {
                TreeNode child = (TreeNode)children.nextElement();
                // Matching uses the child's displayed name, starting from the root's children.
                if (pathComponent.equals(child.toString())) {
                    found = child;
                    tp = tp.pathByAddingChild(child);
                    break;
                }
            }

            // Path component not found in the tree, return the path found so far
            if (found == null)
                return tp;
        }

        return tp;
    }
}
