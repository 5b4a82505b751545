package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFSBean;
import info.cqs.remotefs.RemoteFile;

import java.awt.Cursor;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import se.dradedex.util.IO;

/**
 * Tree node for a remote directory, or, in advanced mode, a file. Children are listed from the
 * server lazily, on the first getChildCount() or getPlainFileCount(). The user object is the
 * displayed name. remoteName is the name the node had on the server, which oldRemotePath uses.
 */
public class RemoteFSNode extends DefaultMutableTreeNode {

    private boolean childrenDefined=false;
    private boolean albumChecked=false;
    private String remoteName;
    private int plainFileCount=0;

    private boolean link;
    private boolean leaf; // A leaf represents a file.
    private boolean album;
    private boolean passwordProtected;
    private RemoteFSContext context;
    /**
     * Shared by all nodes. When true, album and password flags are known only after listing. When
     * false, isAlbum and isPasswordProtected probe the server directly.
     */
    private static boolean lateDiscovery = true;

    public RemoteFSNode(String name, String remoteName, RemoteFSContext context) {
        this(name, false, false, context);
        this.remoteName = remoteName;
        // A node with no remote name is treated as already listed, so it never queries the server.
        if (remoteName == null) childrenDefined = true;
    }

    public RemoteFSNode(String name, boolean link, boolean leaf, RemoteFSContext context) {
        super();
        // Here the remote name starts equal to the displayed name.
        this.remoteName = name;
        this.link = link;
        this.leaf = leaf;
        this.context = context;
        super.setUserObject(name);
    }

    public static boolean isLateDiscovery() { return lateDiscovery; }
    public static void setLateDiscovery(boolean lateDiscovery) { RemoteFSNode.lateDiscovery = lateDiscovery; }

    public void setUserObject(Object userObject) { super.setUserObject(userObject); }

    public boolean isLeaf() { return leaf; }
    public boolean isLink() { return link; }
    public boolean isPasswordProtected() {
        // Probes once, for both flags. albumChecked is set before the remote calls, so a failed
        // probe is not retried. Later calls return whatever flags were stored.
        if ( !leaf && !lateDiscovery && !albumChecked) {
            albumChecked = true; //play safe.
            try {
                String path = remotePath(new TreePath(getPath()), context);
                album = context.getRemoteFSBean().exists(IO.combinePaths(path,"thumbs"))
                        || context.getRemoteFSBean().exists(IO.combinePaths(path,"slides"))
                        || context.getRemoteFSBean().exists(IO.combinePaths(path,"res"));
                passwordProtected = context.getRemoteFSBean().exists(IO.combinePaths(path,".htaccess"));
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
                return false;
            }
        }
        return passwordProtected;
    }

    public boolean isAlbum() {
        // In advanced mode we want all files by definition so we skip the album analysis.
        if (context.isAdvancedMode()) return false;
        // Shares albumChecked with isPasswordProtected. Whichever runs first sets both album and
        // passwordProtected.
        if ((!lateDiscovery) && !albumChecked) {
            albumChecked = true; //play safe.
            try {
                String path = remotePath(new TreePath(getPath()), context);
                album = context.getRemoteFSBean().exists(IO.combinePaths(path,"thumbs"))
                        || context.getRemoteFSBean().exists(IO.combinePaths(path,"slides"))
                        || context.getRemoteFSBean().exists(IO.combinePaths(path,"res"));
                passwordProtected = context.getRemoteFSBean().exists(IO.combinePaths(path,".htaccess"));
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
                return false;
            }
        }
        return album;
    }

    public boolean areChildrenDefined() {
        return childrenDefined;
    }

    /**
     * Returns the number of children TreeNodes the receiver contains.
     */
    public int getChildCount() {
        // The first call lists the remote directory, which may block on the network.
        if (!childrenDefined) defineChildNodes();
        return super.getChildCount();
    }

    public int getPlainFileCount() {
        if (!childrenDefined) defineChildNodes();
        return plainFileCount;
    }


    private void defineChildNodes() {
        // Must be set first: DefaultMutableTreeNode.add() calls getChildCount(), which would
        // otherwise start the listing again for every child added.
        childrenDefined = true;
        plainFileCount = 0;
        String path = remotePath(new TreePath(getPath()), context);
        // Wait cursor for the remote call. It is restored in the finally block, even on failure.
        if (context.getOwningWindow() != null) context.getOwningWindow().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        try {
            // Listing results replace anything set earlier by a probe.
            passwordProtected = false;
            album = false;
            context.getRemoteFSBean().setDirectory(path);
            RemoteFile[] files = context.getRemoteFSBean().getFiles(RemoteFSBean.noDotDotDotFileFilter);
            // Children appear in RemoteFile's natural order.
            Arrays.sort(files);
            for(int i = 0; i < files.length; i++) {
                RemoteFile file = files[i];

                // Directories and links become child nodes, except album
                // sub-directories which mark this node as an album.
                if (file.isDirectory() || file.isLink()) {
                    String name = file.getName();
                    // In normal mode, slides, thumbs and res subdirectories mark this node as an
                    // album and are not shown as children.
                    if (!context.isAdvancedMode() &&
                        (name.equals("slides") ||
                         name.equals("thumbs") ||
                         name.equals("res")))
                        album = true;
                    else
                        add(new RemoteFSNode(file.getName(), file.isLink(), false, context));
                } else {
                    // Files become leaf children only in advanced mode. plainFileCount counts
                    // every non-directory entry in both modes.
                    if (!file.isDirectory() && context.isAdvancedMode() ) {
                        RemoteFSNode rfsn = new RemoteFSNode(file.getName(), file.isLink(), true, context);
                        add(rfsn);
                    }
                    if (file.getName().equals(".htaccess"))
                        passwordProtected = true;
                    plainFileCount++;
                }
            }
        } catch (Exception ex) {
            // After a failure, children added so far remain and the node counts as listed. Call
            // invalidate() to list again.
            ex.printStackTrace(System.err);
        } finally {
            if (context.getOwningWindow() != null)
                context.getOwningWindow().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    public boolean isRealDirectory() {
        // A null or empty remote name means the node has no server directory of its own.
        if (remoteName != null && remoteName.length() > 0) return true;
        return false;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    /** Removes all children, leaving this node as if no
     * refresh had occured.
     */
    public void invalidate() {
        // The next getChildCount() lists the server again.
        removeAllChildren();
        childrenDefined = false;
    }

    public String remotePath() {
        return remotePath(new TreePath(getPath()), context);
    }

    public String oldRemotePath() {
        return oldRemotePath(new TreePath(getPath()), context);
    }


    /**
     * Creats a complete remote path, slash separated, based on the names of the
     * nodes that are the path elements in a TreePath. The context's base path is
     * prepended to the new path.
     * @param tp    the TreePath containing the RemoteFSNodes
     * @param context
     * @return the path as a string
     */
    public static String remotePath(TreePath tp, RemoteFSContext context) {
        // Joins the displayed names (toString) of all nodes after the root with '/', then combines
        // the result with "/" and the context's base path.
        StringBuffer buf = new StringBuffer();

        Object[] path = tp.getPath();
        for(int i = 1; i < path.length; i++) {
            if(i > 1) buf.append('/');
            buf.append(path[i]);
        }
        // Prepend the path to root.
        String p = IO.combinePaths("/", context.getBasePath());
        p = IO.combinePaths(p, buf.toString());
        return p;
    }

    /**
     * Creats a complete remote path, slash separated, based on the remote names of
     * the RemoteFSNodes that are the path elements in a TreePath. The context's
     * base path is prepended to the new path.
     * @param tp    the TreePath containing the RemoteFSNodes
     * @param context
     * @return the path as a string
     */
    public static String oldRemotePath(TreePath tp, RemoteFSContext context) {
        // Same as remotePath, but built from remote names, so it gives a renamed node's former
        // server path.
        StringBuffer buf = new StringBuffer();
        Object[] nodes = tp.getPath();
        for(int i = 1; i < nodes.length; i++) {
            if(i > 1) buf.append('/');
            buf.append(((RemoteFSNode)nodes[i]).getRemoteName());
        }
        // Prepend the path to root.
        String p = IO.combinePaths("/", context.getBasePath());
        p = IO.combinePaths(p, buf.toString());
        return p;
    }





    /**
     * Returns a treePath object based on a String denoting a remotePath. This method
     * can only return the part of the tree path that is defined at the present,
     * i.e. the part of it that is actually instantiated in memory.
     * @param remotePath    the remote path
     * @param model    the RemoteFSTreeModel
     * @return the tree's TreePath
     */
    public static TreePath treePath(String remotePath, TreeModel model) {
        // Empty segments are skipped, so leading or doubled slashes do not matter. Matching stops
        // at the first segment with no matching child, and the deepest matching prefix is
        // returned. Each step may trigger a remote listing.
        StringTokenizer pathComponents = new StringTokenizer(remotePath, "/");
        // Get the whole treePath from root.
        TreePath tp = new TreePath(model.getRoot());
        // Now go through the remotePath and look for the correct sub-nodes.
        while(pathComponents.hasMoreTokens()) {
            String pathComponent = pathComponents.nextToken();
            TreeNode tn = (TreeNode)tp.getLastPathComponent();
            // Makes the node define its children if not done yet.
            tn.getChildCount();
            Enumeration children = tn.children();
            TreeNode found = null;
            while(children.hasMoreElements()) {
                TreeNode child = (TreeNode)children.nextElement();
                if(pathComponent.equals(child.toString())) {
                    // remote path component matches one of children's toString.
                    // Go one step deeper into the path by adding the child node
                    // to the tree path.
                    found = child;
                    tp = tp.pathByAddingChild(child);
                    break;
                }
            }
            if(found == null) break;
        }
        return tp;
    }
}
