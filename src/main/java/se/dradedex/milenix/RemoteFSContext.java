package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFSDelegate;

import java.awt.Component;
import java.util.Collection;

/**
 * What the nodes of a remote folder tree need from the view that shows them.
 */
public interface RemoteFSContext {

    /**
     * Returns true when files are shown as well as folders, and albums are not told apart.
     */
    boolean isAdvancedMode();

    /**
     * Returns the connected file system the nodes list.
     */
    RemoteFSDelegate getRemoteFS();

    /**
     * Returns the absolute paths of the password protected folders.
     */
    Collection<String> getProtectedPaths();

    /**
     * Returns the window whose cursor shows that a folder is being listed, or null.
     */
    Component getOwningWindow();

    /**
     * Returns the path the root node stands for; node paths are combined under it.
     */
    String getBasePath();
}
