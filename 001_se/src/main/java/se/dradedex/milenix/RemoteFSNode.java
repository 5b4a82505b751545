/*
 * Represents one entry of a remote file system as a Swing tree node that loads its children lazily
 * from the context's RemoteFSBean the first time its child count is asked for. Loading a directory
 * also records whether it looks like an album, by holding thumbs, slides or res folders, and
 * whether it holds an .htaccess file. The user object is the displayed name, while remoteName
 * keeps the name on the server, so remotePath and oldRemotePath build a path from one or the
 * other, joined under the context's base path. treePath goes the other way, walking the model down
 * from its root to find the node for a remote path.
 */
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

public class RemoteFSNode extends DefaultMutableTreeNode {
    /**
     * Set before listing starts, so a failed listing is not retried until invalidate clears it.
     */
    private boolean childrenDefined = false;
    /**
     * Shared by isAlbum and isPasswordProtected, so whichever runs first probes both values, and
     * only once.
     */
    private boolean albumChecked = false;
    private String remoteName;
    private int plainFileCount = 0;
    private boolean link;
    private boolean leaf;
    private boolean album;
    private boolean passwordProtected;
    private RemoteFSContext context;
    /**
     * When true, the album and password flags come only from listing the node's children; when
     * false, they may be probed directly with existence checks.
     */
    private static boolean lateDiscovery = true; // don't check if it's an album until really needed

    public RemoteFSNode(String name, String remoteName, RemoteFSContext context) {
        this(name, false, false, context);
        this.remoteName = remoteName;
        if (remoteName == null) {
            // With no remote name the node never lists the server and shows only the children
            // added to it.
            childrenDefined = true; // fake folder, don't define children
        }
    }

    public RemoteFSNode(String name, boolean link, boolean leaf, RemoteFSContext context) {
        // The name serves as both the remote name and the displayed user object until either one
        // is changed.
        this.remoteName = name;
        this.link = link;
        this.leaf = leaf;
        this.context = context;
        super.setUserObject(name);
    }

    
    public static boolean isLateDiscovery() {
        return lateDiscovery;
    }

    public static void setLateDiscovery(boolean lateDiscovery) {
        RemoteFSNode.lateDiscovery = lateDiscovery;
    }
    
    

    /* (non-Javadoc)
     * @see javax.swing.tree.DefaultMutableTreeNode#setUserObject(java.lang.Object)
     */
    public void setUserObject(Object userObject) {
        super.setUserObject(userObject);
    }

    /* (non-Javadoc)
     * @see javax.swing.tree.DefaultMutableTreeNode#isLeaf()
     */
    public boolean isLeaf() {
        return leaf;
    }
    
    public boolean isLink() {
        return link;
    }

    public boolean isPasswordProtected() {
        // Probing applies only to folders; leaves, and every node while late discovery is on,
        // report the value last set, which is false until a listing or probe sets it.
        if (!leaf && !lateDiscovery && !albumChecked) {
            albumChecked = true;
            try {
                String path = remotePath(new TreePath(getPath()), context);
                // Any of these three subfolders marks an album, the same test defineChildNodes
                // applies.
                album = context.getRemoteFSBean().exists(IO.combinePaths(path, "thumbs"))
                        || context.getRemoteFSBean().exists(IO.combinePaths(path, "slides"))
                        || context.getRemoteFSBean().exists(IO.combinePaths(path, "res"));
                passwordProtected = context.getRemoteFSBean().exists(IO.combinePaths(path, ".htaccess")); 
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
                // The checked flag stays set after a failure, so later calls return the unprobed
                // value instead of retrying.
                return false;
            }
        }
        return passwordProtected;
    }
    
    public boolean isAlbum() {
        // Advanced mode shows the raw file tree, so no folder counts as an album there.
        if (context.isAdvancedMode())
            return false;
        if (!lateDiscovery && !albumChecked) {
            albumChecked = true;
            try {
                String path = remotePath(new TreePath(getPath()), context);
                album = context.getRemoteFSBean().exists(IO.combinePaths(path, "thumbs"))
                        || context.getRemoteFSBean().exists(IO.combinePaths(path, "slides"))
                        || context.getRemoteFSBean().exists(IO.combinePaths(path, "res"));
                passwordProtected = context.getRemoteFSBean().exists(IO.combinePaths(path, ".htaccess")); 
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

    public int getChildCount() {
        if (!childrenDefined) {
            defineChildNodes();
        }
        return super.getChildCount();
    }

    public int getPlainFileCount() {
        if (!childrenDefined) {
            defineChildNodes();
        }
        return plainFileCount;
    }
    
    private void defineChildNodes() {
        RemoteFile[] files;
        // Marking the node first keeps a second getChildCount, during or after a failed listing,
        // from listing again.
        childrenDefined = true;
        plainFileCount = 0;
        String path = remotePath(new TreePath(getPath()), context);
        if(context.getOwningWindow()!=null)context.getOwningWindow().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        try{
            // Both flags are recomputed from this listing, overwriting any earlier probe.
            passwordProtected = false;
            album = false;
            context.getRemoteFSBean().setDirectory(path);
            files = context.getRemoteFSBean().getFiles(RemoteFSBean.noDotDotDotFileFilter); 
            Arrays.sort(files);
            for(int i=0;i<files.length;i++){
                RemoteFile file = files[i];
                if (file.isDirectory() || file.isLink()) {
                    String name = file.getName();
                    // In normal mode the album folders are hidden and only mark this node as an
                    // album; in advanced mode they are added like any other folder.
                    if (!context.isAdvancedMode() 
                        && (name.equals("slides") || name.equals("thumbs") || name.equals("res")))
                        album = true;
                    else
                        add(new RemoteFSNode(file.getName(), file.isLink(), false, context));
                } else {
                    // Files become leaf nodes only in advanced mode, yet in both modes every file
                    // is counted in plainFileCount.
                    if (!file.isDirectory() && context.isAdvancedMode())
                        add(new RemoteFSNode(file.getName(), file.isLink(), true, context));
                    if (file.getName().equals(".htaccess"))
                        passwordProtected = true;
                    plainFileCount++;
                }
            }
        }catch(Exception ex){
            ex.printStackTrace(System.err);
            // Children added before the failure remain, and childrenDefined stays true.
            return;
        }finally{
            // The wait cursor is restored whether the listing succeeds or fails.
            if(context.getOwningWindow()!=null)context.getOwningWindow().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }
    
    public boolean isRealDirectory() {
        // False both for fake folders with a null name and for an empty name.
        return remoteName != null && remoteName.length() > 0;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    /**
     * Remove all children and invalidate the node.  
     */
    public void invalidate() {
        // Clears only the children; the album and password flags keep their values until the next
        // listing.
        removeAllChildren();
        childrenDefined = false;
    }
    
    /**
     * Calculate the remote path from a tree path. 
     * 
     * @return the remote path
     */
    public String remotePath() {
        return remotePath(new TreePath(getPath()), context);
    }
    
    public String oldRemotePath() {
        return oldRemotePath(new TreePath(getPath()), context);
    }

    
    /**
     * Skips the root element and joins each later node's toString, the displayed name, with '/';
     * for nodes root, a, b the relative part is "a/b", which is then joined under "/" and the base
     * path.
     */
    public static String remotePath(TreePath tp, RemoteFSContext context) {
        StringBuffer buf = new StringBuffer();
        Object[] path = tp.getPath();
        for (int i = 1; i < path.length; i++) {
            if (i > 1) {
                buf.append('/');
            }
            buf.append(path[i]);
        }
        String p = IO.combinePaths("/", context.getBasePath());
        p = IO.combinePaths(p, buf.toString());
        return p;
    }
    
    /**
     * Works like remotePath but uses each node's remoteName, so after a rename it gives the path
     * the node still has on the server; every node past the root must be a RemoteFSNode.
     */
    public static String oldRemotePath(TreePath tp, RemoteFSContext context) {
        StringBuffer buf = new StringBuffer();
        Object[] nodes = tp.getPath();
        for (int i = 1; i < nodes.length; i++) {
            if (i > 1) {
                buf.append('/');
            }
            buf.append(((RemoteFSNode)nodes[i]).getRemoteName());
        }
        String p = IO.combinePaths("/", context.getBasePath());
        p = IO.combinePaths(p, buf.toString());
        return p;
    }

    public static TreePath treePath(String remotePath, TreeModel model) {
        // The tokenizer skips empty components from leading or repeated slashes; no base path is
        // removed, so the first component is matched against the root's children.
        StringTokenizer pathComponents = new StringTokenizer(remotePath, "/");
        TreePath tp = new TreePath(model.getRoot());
        while (pathComponents.hasMoreTokens()) {
            String pathComponent = pathComponents.nextToken();
            TreeNode tn = (TreeNode)tp.getLastPathComponent();
            tn.getChildCount(); // makes lazy nodes load their children
            Enumeration children = tn.children();
            TreeNode found = null;
            while (children.hasMoreElements()) {
                TreeNode child = (TreeNode)children.nextElement();
                // Matches on the child's displayed name, and the first match wins.
                if (pathComponent.equals(child.toString())) {
                    found = child;
                    tp = tp.pathByAddingChild(child);
                    break;
                }
            }

            // Returns the deepest path matched so far, so for "a/b/c" with no c under b the result
            // ends at b.
            if (found == null) {
                return tp;
            }
        }
        return tp;
    }
}
