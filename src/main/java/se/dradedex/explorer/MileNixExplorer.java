/*
 * Builds the browsing area of the main window: a folder tree on the left that reads sub-folders
 * only when asked, and on the right a card panel that switches between the thumbnail panel with
 * its filter bar and the edit panel. viewFolder is the main path: it rebuilds the thumbnail
 * components from the folder's children, queues their rendering on one background thread tagged
 * with a generation count, applies the filters, syncs the tree selection and the ordering menus,
 * and ends in selectionChanged, which enables the actions. The per-thumbnail mouse listener and
 * the rubber band listener change the selection. Most actions work on getTargets, which is the
 * edited object while editing is set and the selection otherwise. Changes to order or inclusion
 * are written back through currentFolder.setChildren, and the changed folder's tree node is then
 * reloaded.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.milenix.slideshow.SlideShowFactory;

import se.dradedex.explorer.event.StructureEvent;
import se.dradedex.explorer.event.StructureListener;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixManager;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * The explorer of the main window: a folder tree beside the thumbnails of the current folder, the
 * edit panel that takes the thumbnails' place while one object is edited, and the rating and flag
 * filter bar. It holds the actions the frame's menus and toolbars use on the shown objects.
 */
public class MileNixExplorer extends JPanel implements StructureListener {

    /**
     * A folder in the folder tree. Its sub-folders are read when they are first asked for.
     */
    public static class FolderTreeNode extends DefaultMutableTreeNode {

        /**
         * Set once the sub-folders have been added, so they are read at most once until reload
         * clears it.
         */
        private boolean loaded;

        public FolderTreeNode(AlbumObject folder) {
            super(folder);
        }

        public AlbumObject getAlbumObject() {
            return (AlbumObject)getUserObject();
        }

        @Override
        public int getChildCount() {
            // Reading happens on the first call rather than in the constructor, so a folder's
            // sub-folders are listed only when the tree or findNode asks for the count; the flag
            // is set before the listing.
            if (!loaded) {
                loaded = true;
                List<AlbumObject> children = getAlbumObject().getChildren();
                // A null child list adds nothing, and only children that are folders become nodes,
                // so the node then counts zero children.
                if (children != null) {
                    for (AlbumObject ao : children) {
                        if (ao.isFolder()) {
                            add(new FolderTreeNode(ao));
                        }
                    }
                }
            }
            // After the first call, this is just the count of the nodes added above.
            return super.getChildCount();
        }

        /**
         * Forgets the sub-folders, so they are read again.
         */
        void reload() {
            // The children are removed before the flag is cleared, so the next getChildCount
            // builds the list fresh instead of adding duplicates.
            removeAllChildren();
            loaded = false;
        }

        @Override
        public String toString() {
            // The tree shows a node's toString as its label, so each node shows its folder's name.
            return getAlbumObject().getName();
        }
    }

    /**
     * ORDERINGS and ORDERING_TEXTS are parallel: index i holds the value written to the folder and
     * the message key of its menu item. The last entry is taken as the custom ordering, and index
     * 0 as the one taken from the settings.
     */
    private static final String[] ORDERINGS = { "milenix", "name", "date", "cameraDate", "custom" };
    private static final String[] ORDERING_TEXTS = { "ui.settingsOrdering", "ui.nameOrdering", "ui.dateOrdering",
            "ui.cameraDateOrdering", "ui.customOrdering" };
    /**
     * The texts of these items are ORDERING_TEXTS[i + 1], so "name" and "date" must keep matching
     * the second and third entries there.
     */
    private static final String[] FOLDER_ORDERINGS = { "name", "date" };

    final MileNixFrame parent;
    AlbumObject rootFolder, currentFolder;
    public JExplorerPanel explorer;
    public JEditPanel editor;
    /**
     * Keeps three images, each scaled down to fit the screen size.
     */
    ImageCache imageCache = new ImageCache(3, Toolkit.getDefaultToolkit().getScreenSize());
    public MileNixManager albumManager = new MileNixManager();

    /**
     * The tree has no root until setRootFolder is called.
     */
    private DefaultTreeModel treeModel = new DefaultTreeModel(null);
    private JTree folderTree = new JTree(treeModel);
    private CardLayout cards = new CardLayout();
    private JPanel cardPanel = new JPanel(cards);
    private JPanel leftPanel = new JPanel(new BorderLayout());
    private JPanel rightPanel = new JPanel(new BorderLayout());
    private JFilterBar filterBar;
    private JPopupMenu popupMenu = new JPopupMenu();
    /**
     * True while the edit card is shown; open sets it and setExplorerView clears it.
     */
    private boolean editing;
    /**
     * Checked by selectionChanged and updateRotateActions; while false, the toolbar actions stay
     * disabled whatever is selected.
     */
    private boolean topBarEnabled = true;
    /**
     * anchor is where shift-click ranges start; renameCandidate waits for the rename timer;
     * reselect is a pressed object in a multiple selection, which becomes the only selection if
     * the mouse is released over it.
     */
    private MileNixObject anchor, renameCandidate, reselect;
    /**
     * Null when no rubber band drag is in progress, so drags that did not start with a left press
     * are ignored.
     */
    private Point bandStart;
    /**
     * Counts the folders viewed, so thumbnails still waiting for a folder left behind are skipped.
     */
    private volatile int generation;
    /**
     * One thread, so thumbnails are rendered one at a time in the order they were queued; as a
     * daemon thread it does not keep the program alive.
     */
    private ExecutorService iconRenderer = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "Thumbnail renderer");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * A second click on the name of the only selected object starts renaming, unless a double
     * click comes first.
     */
    private Timer renameTimer = new Timer(700, new ActionListener() {
        // Fires once, 700 ms after the press, as init turns off repeats. The check that the object
        // is still selected catches a click elsewhere in between, and every new press stops the
        // timer, so the second press of a double click cancels the rename.
        public void actionPerformed(ActionEvent e) {
            if (renameCandidate != null && renameCandidate.isSelected()) {
                renameCandidate.setEditing(true);
            }
        }
    });

    /** Holds the selected state that the frame's View menu item shares. */
    public JCheckBoxMenuItem largeThumbnailsMenuItem = new JCheckBoxMenuItem();
    /** Holds the selected state that the frame's View menu item shares. */
    public JCheckBoxMenuItem hideExcludedMenuItem = new JCheckBoxMenuItem();
    private JRadioButtonMenuItem[] orderingItems = new JRadioButtonMenuItem[ORDERINGS.length];
    JRadioButtonMenuItem customOrderingAction;
    private JCheckBoxMenuItem reverseOrderingItem = new JCheckBoxMenuItem();
    private JCheckBoxMenuItem foldersFirstItem = new JCheckBoxMenuItem();
    private JRadioButtonMenuItem[] folderOrderingItems = new JRadioButtonMenuItem[FOLDER_ORDERINGS.length];
    private JCheckBoxMenuItem reverseFolderOrderingItem = new JCheckBoxMenuItem();

    public Action largeThumbnailsAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            // The menu item holds the state the action shares. It is copied into the preferences
            // window, and the folder is viewed again so its objects are made at the new size.
            boolean large = largeThumbnailsMenuItem.isSelected();
            parent.preferencesWindow.largeThumbnails.setSelected(large);
            int size = large ? JExplorerPanel.LARGE_OBJECT_SIZE : JExplorerPanel.SMALL_OBJECT_SIZE;
            explorer.setIconBounds(new Dimension(size, size));
            viewFolder(currentFolder);
        }
    };
    public Action hideExcludedAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            applyFilters();
        }
    };
    public Action pasteAction = new AbstractAction() {
        {
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }
        @SuppressWarnings("unchecked")
        public void actionPerformed(ActionEvent e) {
            // Only a clipboard list of files is pasted; other contents are ignored.
            Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            if (t != null && t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                try {
                    // The files are handed to the thumbnail panel; any failure in reading or
                    // adding them is shown as an error dialog.
                    explorer.handleFileAdd((List<File>)t.getTransferData(DataFlavor.javaFileListFlavor));
                } catch (Exception ex) {
                    Debug.showErrorDialog(MileNixExplorer.this, ex);
                }
            }
        }
    };
    public Action selectAllAction = new AbstractAction() {
        {
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }
        public void actionPerformed(ActionEvent e) {
            // Hidden objects are left unselected, so select all takes only what the filters show.
            for (Component c : explorer.getComponents()) {
                if (c.isVisible()) {
                    ((MileNixObject)c).setSelected(true);
                }
            }
        }
    };
    public Action invertSelectionAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            // Each visible object flips its own state; hidden ones keep theirs.
            for (Component c : explorer.getComponents()) {
                if (c.isVisible()) {
                    MileNixObject jao = (MileNixObject)c;
                    jao.setSelected(!jao.isSelected());
                }
            }
        }
    };
    public Action newFolderAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            try {
                // Reads the children first, as the new folder is added to that list
                currentFolder.getChildren();
                // The new folder gets the translated default name.
                AlbumObject folder = currentFolder.createFolder(Msg.get("ui.newFolder"));
                MileNixObject jao = new MileNixObject(folder, explorer);
                // The new object is prepared like those of viewFolder, added after the others and
                // shown in the tree before it is selected and put in name editing.
                prepareJAO(jao);
                explorer.add(jao);
                explorer.revalidate();
                reloadTreeNode(currentFolder);
                selectOnly(jao);
                jao.setEditing(true);
            } catch (IOException ex) {
                Debug.showErrorDialog(MileNixExplorer.this, ex);
            }
        }
    };
    public Action rotateLeftAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            rotate(true);
        }
    };
    public Action rotateRightAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            rotate(false);
        }
    };
    public Action includeSelectedAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            setIncluded(true);
        }
    };
    public Action excludeSelectedAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            setIncluded(false);
        }
    };
    public Action commentAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            List<MileNixObject> targets = getTargets();
            // A comment is edited for one object only; with none or several targets nothing
            // happens.
            if (targets.size() != 1) {
                return;
            }
            AlbumObject ao = targets.get(0).ao;
            JTextArea area = new JTextArea(ao.getComment(), 5, 40);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            // The text area sits in a scroll pane inside a plain OK/Cancel dialog titled with the
            // label and the object's name.
            int answer = JOptionPane.showConfirmDialog(MileNixExplorer.this, new JScrollPane(area),
                    Msg.get("edit.commentLabel") + " " + ao.getName(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (answer == JOptionPane.OK_OPTION) {
                try {
                    // The text is saved only on OK; a failing write is shown and the dialog's text
                    // is dropped.
                    ao.setComment(area.getText());
                } catch (IOException ex) {
                    Debug.showErrorDialog(MileNixExplorer.this, ex);
                }
                // While editing, the comment panel is given the object again so it shows the new
                // text.
                if (editing) {
                    editor.commentPanel.setAlbumObject(ao);
                }
            }
        }
    };
    public Action parentFolderAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            // Does nothing at the root, where getParent is null; viewFolder also disables the
            // action there.
            if (currentFolder != null && currentFolder.getParent() != null) {
                // The folder left behind is kept so it can be selected among the parent's new
                // components.
                AlbumObject child = currentFolder;
                viewFolder(currentFolder.getParent());
                MileNixObject jao = getMileNixObject(child);
                if (jao != null) {
                    selectOnly(jao);
                }
            }
        }
    };
    public Action refreshAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            if (currentFolder != null) {
                // The folder is made to read itself again before its tree node and thumbnails are
                // rebuilt.
                currentFolder.invalidate();
                reloadTreeNode(currentFolder);
                viewFolder(currentFolder);
            }
        }
    };
    public Action slideShowAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            // The show gets the visible images in the order the panel shows them, skipping folders
            // and other objects that are not displayable images.
            List<AlbumObject> images = new ArrayList<AlbumObject>();
            for (Component c : explorer.getComponents()) {
                MileNixObject jao = (MileNixObject)c;
                if (jao.isVisible() && jao.ao.isDisplayableImage()) {
                    images.add(jao.ao);
                }
            }
            List<MileNixObject> targets = getTargets();
            // The show starts at the first target, or at null when nothing is selected.
            AlbumObject start = targets.isEmpty() ? null : targets.get(0).ao;
            if (images.size() > 0) {
                // The first slide show kind is used, and only when there is at least one image.
                SlideShowFactory.createSlideShow(SlideShowFactory.getSlideShowKeys()[0], images, start).start();
            }
        }
    };
    /**
     * Shows or hides the filter bar, as its selected state says.
     */
    public Action filterBarAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            // The toggle button made in addRightToolbar keeps SELECTED_KEY; the filters are
            // applied again because a hidden bar filters nothing.
            filterBar.setVisible(Boolean.TRUE.equals(getValue(SELECTED_KEY)));
            applyFilters();
            updateStatusBar();
        }
    };
    private Action openAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            List<MileNixObject> targets = getTargets();
            // Opening needs exactly one target and is ignored in edit mode.
            if (targets.size() == 1 && !editing) {
                open(targets.get(0));
            }
        }
    };

    /**
     * Shows a renamed folder's new name in the folder tree.
     */
    private PropertyChangeListener folderNameListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            // A renamed folder is shown as a child of the current folder, so the current folder's
            // node is the one rebuilt.
            reloadTreeNode(currentFolder);
        }
    };

    /**
     * Selects, renames, opens and shows the context menu of the objects it gets events from.
     */
    MouseListener mouseOnComponentAdapter = new MouseAdapter() {
        // The branches run in order. Trace: a plain click on an unselected object selects only it;
        // on a selected one in a selection of several, it waits for the release; on the only
        // selected object, below the top of its label, it arms the rename timer.
        public void mousePressed(MouseEvent e) {
            MileNixObject jao = (MileNixObject)e.getSource();
            // Any new press stops a pending rename, so a double click opens rather than renames.
            renameTimer.stop();
            // The keys F2 and Enter are bound while a descendant of the thumbnail panel has focus,
            // so the pressed object takes focus.
            jao.requestFocusInWindow();
            // The popup trigger is checked on press here and on release below, as platforms signal
            // it on either.
            if (e.isPopupTrigger()) {
                showPopup(jao, e);
            } else if (SwingUtilities.isLeftMouseButton(e)) {
                if (e.getClickCount() == 2) {
                    open(jao);
                } else if (e.isControlDown() || e.isMetaDown()) {
                    jao.setSelected(!jao.isSelected());
                    // A control click also moves the range anchor, so a later shift click ranges
                    // from here.
                    anchor = jao;
                } else if (e.isShiftDown() && anchor != null) {
                    selectRange(anchor, jao);
                } else if (!jao.isSelected()) {
                    selectOnly(jao);
                } else if (explorer.selectionModel.getSelectedObjects().size() > 1) {
                    // The selection stays for a drag
                    reselect = jao;
                } else if (e.getY() >= jao.labelPanel.getY()) {
                    renameCandidate = jao;
                    renameTimer.restart();
                }
            }
        }

        public void mouseReleased(MouseEvent e) {
            MileNixObject jao = (MileNixObject)e.getSource();
            if (e.isPopupTrigger()) {
                showPopup(jao, e);
            } else if (reselect == jao && jao.contains(e.getPoint())) {
                selectOnly(jao);
            }
            // Cleared on every release, so it never carries over to the next press.
            reselect = null;
        }
    };

    /**
     * Creates the explorer of a main window and makes it the explorer of the program's context.
     */
    public MileNixExplorer(MileNixFrame parent) {
        // The thumbnail panel, edit panel and filter bar are made before the context is told of
        // this explorer and before init, which uses all three.
        this.parent = parent;
        explorer = new JExplorerPanel(this);
        editor = new JEditPanel(this);
        filterBar = new JFilterBar(this);
        MileNixContext.getInstance().setExplorer(this);
        init();
    }

    private void init() {
        setLayout(new BorderLayout());
        // Makes the rename timer fire once per restart.
        renameTimer.setRepeats(false);
        // The thumbnail size starts from the preferences window's setting, copied into the menu
        // item and the action's selected state.
        boolean large = parent.preferencesWindow.largeThumbnails.isSelected();
        largeThumbnailsMenuItem.setSelected(large);
        largeThumbnailsAction.putValue(Action.SELECTED_KEY, large);
        hideExcludedAction.putValue(Action.SELECTED_KEY, false);
        filterBarAction.putValue(Action.SELECTED_KEY, false);
        filterBar.setVisible(false);
        explorer.addStructureListener(this);

        // Rubber band selection on the thumbnail panel
        MouseInputAdapter band = new MouseInputAdapter() {
            // Only left presses start a band; without control, shift or meta the old selection is
            // cleared first, so a modified band adds to it.
            public void mousePressed(MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                if (!e.isControlDown() && !e.isShiftDown() && !e.isMetaDown()) {
                    explorer.selectionModel.deselectAll();
                }
                bandStart = e.getPoint();
            }

            public void mouseDragged(MouseEvent e) {
                if (bandStart == null) {
                    return;
                }
                // A zero-size rectangle at the start point grows to take in the current point in
                // any direction: a start at (100, 50) dragged to (40, 80) gives x 40, y 50, width
                // 60, height 30.
                Rectangle r = new Rectangle(bandStart);
                r.add(e.getPoint());
                explorer.rubberband = r;
                for (Component c : explorer.getComponents()) {
                    if (c.isVisible()) {
                        ((MileNixObject)c).setRubberbanded(r.intersects(c.getBounds()));
                    }
                }
                // A one-pixel rectangle at the mouse scrolls the panel along when the drag reaches
                // its edge.
                explorer.scrollRectToVisible(new Rectangle(e.getX(), e.getY(), 1, 1));
                explorer.repaint();
            }

            public void mouseReleased(MouseEvent e) {
                // Ending the band clears its rectangle and resets the band state of every object,
                // hidden ones included.
                bandStart = null;
                explorer.rubberband = null;
                for (Component c : explorer.getComponents()) {
                    ((MileNixObject)c).resetRubberbanded();
                }
                explorer.repaint();
            }
        };
        explorer.addMouseListener(band);
        explorer.addMouseMotionListener(band);
        // F2 starts renaming, but only when exactly one object is selected.
        explorer.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "rename");
        explorer.getActionMap().put("rename", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                List<MileNixObject> selected = explorer.selectionModel.getSelectedObjects();
                if (selected.size() == 1) {
                    selected.get(0).setEditing(true);
                }
            }
        });
        // Enter runs the same open action as the popup menu, so its enabled state applies to both.
        explorer.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "open");
        explorer.getActionMap().put("open", openAction);

        popupMenu.add(openAction);
        popupMenu.add(rotateLeftAction);
        popupMenu.add(rotateRightAction);
        popupMenu.add(commentAction);
        popupMenu.add(includeSelectedAction);
        popupMenu.add(excludeSelectedAction);
        // The menu is set on this explorer, and showPopup shows it at the clicked object.
        setComponentPopupMenu(popupMenu);

        // Each ButtonGroup makes its radio items exclusive, and all items share one listener that
        // writes every choice at once.
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < ORDERINGS.length; i++) {
            orderingItems[i] = new JRadioButtonMenuItem();
            group.add(orderingItems[i]);
            orderingItems[i].addActionListener(orderingListener);
        }
        // The last ordering item is the custom one.
        customOrderingAction = orderingItems[ORDERINGS.length - 1];
        group = new ButtonGroup();
        for (int i = 0; i < FOLDER_ORDERINGS.length; i++) {
            folderOrderingItems[i] = new JRadioButtonMenuItem();
            group.add(folderOrderingItems[i]);
            folderOrderingItems[i].addActionListener(orderingListener);
        }
        reverseOrderingItem.addActionListener(orderingListener);
        foldersFirstItem.addActionListener(orderingListener);
        reverseFolderOrderingItem.addActionListener(orderingListener);

        // Folders show as folders before their sub-folders are read
        treeModel.setAsksAllowsChildren(true);
        // One selected node at a time, as the thumbnails show one folder.
        folderTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        folderTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                FolderTreeNode node = (FolderTreeNode)folderTree.getLastSelectedPathComponent();
                // viewFolder sets currentFolder before it selects the node, so the equals check
                // stops the selection it makes from viewing the folder again.
                if (node != null && !node.getAlbumObject().equals(currentFolder)) {
                    viewFolder(node.getAlbumObject());
                }
            }
        });
        leftPanel.add(new JScrollPane(folderTree), BorderLayout.CENTER);
        // The frame's main settings (skin, style, make, publish) stand below the folder tree
        leftPanel.add(parent.mainSettingsPanel, BorderLayout.SOUTH);

        // The thumbnails scroll only up and down; there is never a horizontal scroll bar.
        JScrollPane explorerScroll = new JScrollPane(explorer, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Each scroll step moves 20 pixels.
        explorerScroll.getVerticalScrollBar().setUnitIncrement(20);
        JPanel explorerCard = new JPanel(new BorderLayout());
        explorerCard.add(filterBar, BorderLayout.NORTH);
        explorerCard.add(explorerScroll, BorderLayout.CENTER);
        cardPanel.add(explorerCard, JExplorerPanel.NAME);
        cardPanel.add(editor, JEditPanel.NAME);
        rightPanel.add(cardPanel, BorderLayout.CENTER);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel);
        // The folder tree starts 200 pixels wide.
        split.setDividerLocation(200);
        split.setBorder(null);
        add(split, BorderLayout.CENTER);
        // Sets the first enabled states of the actions before any folder is shown.
        selectionChanged();
    }

    /**
     * Writes the ordering chosen in the menus to the current folder and shows it in that order.
     */
    private ActionListener orderingListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Nothing is written when no folder is shown or the current object is not a folder.
            if (currentFolder == null || !currentFolder.isFolder()) {
                return;
            }
            try {
                // Writing the current child list back stores the shown order, which the custom
                // ordering then keeps.
                if (customOrderingAction.isSelected()) {
                    // Keeps the order shown
                    currentFolder.setChildren(currentFolder.getChildren());
                }
                // The selected ordering item's value is written to the folder; with none selected,
                // no ordering is written.
                for (int i = 0; i < ORDERINGS.length; i++) {
                    if (orderingItems[i].isSelected()) {
                        currentFolder.setOrdering(ORDERINGS[i]);
                    }
                }
                currentFolder.setReverseOrdering(reverseOrderingItem.isSelected());
                currentFolder.setFoldersFirst(foldersFirstItem.isSelected());
                // The second folder item selected means "date"; anything else writes "name".
                currentFolder.setFolderOrdering(folderOrderingItems[1].isSelected() ? FOLDER_ORDERINGS[1] : FOLDER_ORDERINGS[0]);
                currentFolder.setReverseFolderOrdering(reverseFolderOrderingItem.isSelected());
            } catch (IOException ex) {
                Debug.showErrorDialog(MileNixExplorer.this, ex);
            }
            // The folder reads itself again so the new ordering is shown, even when a write above
            // failed.
            currentFolder.invalidate();
            viewFolder(currentFolder);
        }
    };

    /**
     * Sets the translated texts of the actions and menu items.
     */
    public void setTexts() {
        largeThumbnailsAction.putValue(Action.NAME, Msg.get("ui.largeThumbnails"));
        hideExcludedAction.putValue(Action.NAME, Msg.get("ui.hideExcluded"));
        pasteAction.putValue(Action.NAME, Msg.get("ui.paste"));
        selectAllAction.putValue(Action.NAME, Msg.get("ui.selectAll"));
        invertSelectionAction.putValue(Action.NAME, Msg.get("ui.invertSelection"));
        newFolderAction.putValue(Action.NAME, Msg.get("ui.newFolder"));
        rotateLeftAction.putValue(Action.NAME, Msg.get("ui.rotateLeft"));
        rotateRightAction.putValue(Action.NAME, Msg.get("ui.rotateRight"));
        includeSelectedAction.putValue(Action.NAME, Msg.get("ui.include"));
        excludeSelectedAction.putValue(Action.NAME, Msg.get("ui.exclude"));
        commentAction.putValue(Action.NAME, Msg.get("edit.commentLabel"));
        parentFolderAction.putValue(Action.NAME, Msg.get("ui.parentFolder"));
        refreshAction.putValue(Action.NAME, Msg.get("edit.update"));
        slideShowAction.putValue(Action.NAME, Msg.get("edit.runSlideshow"));
        filterBarAction.putValue(Action.NAME, Msg.get("ui.filters"));
        openAction.putValue(Action.NAME, Msg.get("edit.open"));
        // Texts are looked up on each call, so this can run again when the language changes.
        for (int i = 0; i < ORDERINGS.length; i++) {
            orderingItems[i].setText(Msg.get(ORDERING_TEXTS[i]));
        }
        for (int i = 0; i < FOLDER_ORDERINGS.length; i++) {
            // Folder ordering items reuse the texts of the name and date orderings.
            folderOrderingItems[i].setText(Msg.get(ORDERING_TEXTS[i + 1]));
        }
        reverseOrderingItem.setText(Msg.get("ui.reverseOrder"));
        reverseFolderOrderingItem.setText(Msg.get("ui.reverseOrder"));
        foldersFirstItem.setText(Msg.get("ui.directoriesFirst"));
    }

    /**
     * Sets the folder the folder tree starts at.
     */
    public void setRootFolder(AlbumObject root) {
        rootFolder = root;
        // A root that is null or not a folder empties the tree.
        treeModel.setRoot(root != null && root.isFolder() ? new FolderTreeNode(root) : null);
    }

    public AlbumObject getRootFolder() {
        return rootFolder;
    }

    /**
     * Shows the thumbnails of a folder.
     */
    public void viewFolder(AlbumObject folder) {
        // Edit mode ends first, so the edit card gives way to the thumbnails before they are
        // rebuilt.
        setExplorerView();
        // Raised before any new object is queued for rendering. Trace: objects of folder A queued
        // at generation 4 find generation 5 after folder B is viewed, and are skipped.
        generation++;
        currentFolder = folder;
        // Every old component is dropped; objects are always made anew from the folder's children.
        explorer.removeAll();
        // A null folder, or null children, leaves the panel empty.
        List<AlbumObject> children = folder != null ? folder.getChildren() : null;
        if (children != null) {
            for (AlbumObject ao : children) {
                MileNixObject jao = new MileNixObject(ao, explorer);
                prepareJAO(jao);
                explorer.add(jao);
            }
        }
        applyFilters();
        // Each new folder starts scrolled to the top.
        explorer.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
        // Keeps the tree's selection on the folder shown, when its node can be found.
        selectTreeNode();
        // The ordering menus show the settings of the folder being viewed; for a non-folder they
        // keep their last state.
        if (folder != null && folder.isFolder()) {
            String ordering = folder.getOrdering();
            for (int i = 0; i < ORDERINGS.length; i++) {
                orderingItems[i].setSelected(ORDERINGS[i].equals(ordering));
            }
            reverseOrderingItem.setSelected(folder.isReverseOrdering());
            foldersFirstItem.setSelected(folder.isFoldersFirst());
            // A folder ordering of "date" selects the second item, any other value the first.
            folderOrderingItems[FOLDER_ORDERINGS[1].equals(folder.getFolderOrdering()) ? 1 : 0].setSelected(true);
            reverseFolderOrderingItem.setSelected(folder.isReverseFolderOrdering());
            handleDisablingOfOrderingMenus();
        }
        // The parent folder action is off at the root and when no folder is shown.
        parentFolderAction.setEnabled(folder != null && folder.getParent() != null);
        selectionChanged();
    }

    /**
     * Fills the menu that orders the images of the current folder.
     */
    public void populateOrderingSubMenu(JMenu menu) {
        for (JRadioButtonMenuItem item : orderingItems) {
            menu.add(item);
        }
        menu.addSeparator();
        menu.add(reverseOrderingItem);
    }

    /**
     * Fills the menu that orders the sub-folders of the current folder.
     */
    public void populateFolderOrderingSubMenu(JMenu menu) {
        menu.add(foldersFirstItem);
        menu.addSeparator();
        for (JRadioButtonMenuItem item : folderOrderingItems) {
            menu.add(item);
        }
        menu.addSeparator();
        menu.add(reverseFolderOrderingItem);
    }

    /**
     * Enables the menu items that apply to the chosen ordering: reversing and folder ordering
     * apply only to the orderings the folder sets itself.
     */
    void handleDisablingOfOrderingMenus() {
        // True only when neither the first ordering, taken from the settings, nor the custom one
        // is selected.
        boolean own = !orderingItems[0].isSelected() && !customOrderingAction.isSelected();
        reverseOrderingItem.setEnabled(own);
        foldersFirstItem.setEnabled(own);
        // Folder ordering items apply only when folders are put first within such an ordering.
        boolean folders = own && foldersFirstItem.isSelected();
        for (JRadioButtonMenuItem item : folderOrderingItems) {
            item.setEnabled(folders);
        }
        reverseFolderOrderingItem.setEnabled(folders);
    }

    /**
     * Places the frame's left toolbar above the folder tree.
     */
    public void addLeftToolbar(JToolBar toolbar) {
        leftPanel.add(toolbar, BorderLayout.NORTH);
    }

    /**
     * Places the frame's right toolbar above the thumbnails, with the filter bar toggle at its end.
     */
    public void addRightToolbar(JToolBar toolbar) {
        // The filter bar toggle is added after the frame's own buttons, so it ends the toolbar.
        toolbar.add(new JToggleButton(filterBarAction));
        rightPanel.add(toolbar, BorderLayout.NORTH);
    }

    /**
     * Makes an object ready for the thumbnail panel: it reacts to the mouse, can be dragged and
     * gets its thumbnail loaded in the background.
     */
    void prepareJAO(final MileNixObject jao) {
        // The shared listener finds the clicked object through the event source, so one listener
        // serves every object.
        jao.addMouseListener(mouseOnComponentAdapter);
        if (jao.ao.isFolder()) {
            // Removing before adding keeps one name listener per folder, as viewFolder makes new
            // objects for the same album objects on each visit.
            jao.ao.removePropertyChangeListener("name", folderNameListener);
            jao.ao.addPropertyChangeListener("name", folderNameListener);
        }
        // The thumbnail panel is told of drag gestures and gets move drags from every object.
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(jao, DnDConstants.ACTION_MOVE, explorer);
        // Objects already rendered are not queued.
        if (!jao.isRenderingDone()) {
            // The generation at queue time is kept so the task can tell whether its folder is
            // still shown when it runs.
            final int folderGeneration = generation;
            iconRenderer.execute(new Runnable() {
                public void run() {
                    if (folderGeneration == generation) {
                        jao.renderIcon();
                    }
                }
            });
        }
    }

    /**
     * Returns the thumbnail panel's object of an album object, or null.
     */
    MileNixObject getMileNixObject(AlbumObject ao) {
        // A linear search by equals, so it finds the component even for an album object that is
        // not the same instance.
        for (Component c : explorer.getComponents()) {
            MileNixObject jao = (MileNixObject)c;
            if (jao.ao.equals(ao)) {
                return jao;
            }
        }
        return null;
    }

    /**
     * Leaves edit mode and shows the thumbnails again, with the edited object selected.
     */
    void setExplorerView() {
        // Does nothing outside edit mode, so viewFolder can always call it.
        if (!editing) {
            return;
        }
        editing = false;
        // The edited object is read before the editor is cleared, so it can be selected again
        // among the thumbnails.
        AlbumObject edited = editor.ao;
        cards.show(cardPanel, JExplorerPanel.NAME);
        // The comment panel is saved before the editor lets go of its object.
        editor.commentPanel.save();
        editor.setAO(null);
        parent.statusBar.setText("");
        MileNixObject jao = getMileNixObject(edited);
        // The edited object may not be among the components, and then no object is selected.
        if (jao != null) {
            selectOnly(jao);
            explorer.scrollRectToVisible(jao.getBounds());
            jao.requestFocusInWindow();
        }
        selectionChanged();
    }

    /**
     * Enables or disables the toolbar actions, which are off while a filter is being edited.
     */
    void setTopBarActionsEnabled(boolean enabled) {
        topBarEnabled = enabled;
        selectionChanged();
    }

    /**
     * Rotating is offered for images only.
     */
    void updateRotateActions(AlbumObject ao) {
        // Rotation needs the top bar actions on and a displayable image; a null object disables
        // both.
        boolean enabled = topBarEnabled && ao != null && ao.isDisplayableImage();
        rotateLeftAction.setEnabled(enabled);
        rotateRightAction.setEnabled(enabled);
    }

    /**
     * Hides the objects that the filter bar or the hide excluded setting leave out.
     */
    void applyFilters() {
        boolean hideExcluded = hideExcludedMenuItem.isSelected();
        for (Component c : explorer.getComponents()) {
            MileNixObject jao = (MileNixObject)c;
            // An object is hidden when hide excluded is on and it is not included, or when the
            // filter bar is shown and does not accept it; a hidden bar filters nothing.
            boolean visible = !(hideExcluded && !jao.ao.isIncluded()) && (!filterBar.isVisible() || filterBar.accept(jao.ao));
            if (!visible) {
                // Hidden objects are deselected, so actions on the selection never touch objects
                // that cannot be seen.
                jao.setSelected(false);
            }
            jao.setVisible(visible);
        }
        explorer.revalidate();
        explorer.repaint();
    }

    /**
     * Shows how many objects of the current folder are shown.
     */
    void updateStatusBar() {
        // Counts the visible objects against all components, both shown in the status text.
        int shown = 0;
        Component[] comps = explorer.getComponents();
        for (Component c : comps) {
            if (c.isVisible()) {
                shown++;
            }
        }
        parent.statusBar.setText(Msg.get("ui.objectsShown", shown, comps.length));
    }

    /**
     * Enables the actions that apply to the selected objects, or to the edited one.
     */
    void selectionChanged() {
        List<MileNixObject> targets = getTargets();
        // Include and exclude need at least one target, the comment exactly one.
        includeSelectedAction.setEnabled(topBarEnabled && targets.size() > 0);
        excludeSelectedAction.setEnabled(topBarEnabled && targets.size() > 0);
        commentAction.setEnabled(topBarEnabled && targets.size() == 1);
        // Opening ignores the top bar setting and is off in edit mode.
        openAction.setEnabled(!editing && targets.size() == 1);
        // A new folder can be made only in a shown folder and outside edit mode.
        newFolderAction.setEnabled(topBarEnabled && !editing && currentFolder != null && currentFolder.isFolder());
        refreshAction.setEnabled(topBarEnabled);
        slideShowAction.setEnabled(topBarEnabled);
        AlbumObject image = null;
        // The first target that is a displayable image decides the rotate actions; with none, they
        // are disabled.
        for (MileNixObject jao : targets) {
            if (jao.ao.isDisplayableImage()) {
                image = jao.ao;
                break;
            }
        }
        updateRotateActions(image);
    }

    /**
     * Saves the order of the shown objects when objects were moved or added.
     */
    public void structureChanged(StructureEvent e) {
        // Every component is collected, hidden ones too, so objects the filters hide keep their
        // place in the saved order.
        List<AlbumObject> children = new LinkedList<AlbumObject>();
        for (Component c : explorer.getComponents()) {
            children.add(((MileNixObject)c).ao);
        }
        try {
            currentFolder.setChildren(children);
        } catch (IOException ex) {
            Debug.showErrorDialog(this, ex);
        }
        // The tree node is rebuilt, as folders may have been added or moved.
        reloadTreeNode(currentFolder);
        applyFilters();
        selectionChanged();
    }

    /**
     * The edited object in edit mode, otherwise the selected objects.
     */
    private List<MileNixObject> getTargets() {
        // Outside edit mode the targets are the selection, in panel order.
        if (!editing) {
            return explorer.selectionModel.getSelectedObjects();
        }
        MileNixObject jao = getMileNixObject(editor.ao);
        // In edit mode the edited object is the only target, or there are none when it has no
        // component.
        return jao != null ? Collections.singletonList(jao) : Collections.<MileNixObject>emptyList();
    }

    /**
     * Views a folder, or edits any other object.
     */
    private void open(MileNixObject jao) {
        // A folder is viewed rather than edited.
        if (jao.ao.isFolder()) {
            viewFolder(jao.ao);
            return;
        }
        // Edit mode is set before the card switch and before selectionChanged, which reads it.
        editing = true;
        cards.show(cardPanel, JEditPanel.NAME);
        // The card panel is laid out now, before the editor gets its object.
        cardPanel.validate();
        editor.setAO(jao.ao);
        editor.requestFocusInWindow();
        // The object after this one is loaded into the image cache in the background; at the end,
        // null is passed and nothing is loaded.
        MileNixObject next = explorer.getNextComponent(jao);
        imageCache.preload(next != null ? next.ao : null);
        selectionChanged();
    }

    private void selectOnly(MileNixObject jao) {
        explorer.selectionModel.deselectAll();
        jao.setSelected(true);
        // Selecting one object makes it the anchor for shift clicks.
        anchor = jao;
    }

    private void selectRange(MileNixObject from, MileNixObject to) {
        List<Component> comps = Arrays.asList(explorer.getComponents());
        // An anchor not among the components, as after a folder change, makes the click select
        // only the clicked object.
        int a = comps.indexOf(from), b = comps.indexOf(to);
        if (a < 0) {
            selectOnly(to);
            return;
        }
        explorer.selectionModel.deselectAll();
        // The range runs either way and includes both ends. Trace: anchor at index 7, click at
        // index 3 selects the visible objects 3 to 7; the anchor stays at 7.
        for (int i = Math.min(a, b); i <= Math.max(a, b); i++) {
            if (comps.get(i).isVisible()) {
                ((MileNixObject)comps.get(i)).setSelected(true);
            }
        }
    }

    private void showPopup(MileNixObject jao, MouseEvent e) {
        // A right click on a selected object keeps a selection of several; on any other object it
        // selects only that one.
        if (!jao.isSelected()) {
            selectOnly(jao);
        }
        // The menu opens at the mouse, in the clicked object's coordinates.
        getComponentPopupMenu().show(jao, e.getX(), e.getY());
    }

    private void rotate(boolean left) {
        for (MileNixObject jao : getTargets()) {
            // Objects that are not displayable images are skipped.
            if (!jao.ao.isDisplayableImage()) {
                continue;
            }
            try {
                if (left) {
                    jao.ao.rotateLeft();
                } else {
                    jao.ao.rotateRight();
                }
                // The thumbnail is rendered again at once, on this thread, to show the new
                // orientation.
                jao.renderIcon();
                jao.revalidate();
                if (editing) {
                    // In edit mode the edited image is drawn again too.
                    editor.updateImage(false);
                }
            } catch (IOException ex) {
                Debug.showErrorDialog(this, ex);
                // The first failure ends the loop, so later targets stay unrotated.
                return;
            }
        }
    }

    private void setIncluded(boolean included) {
        for (MileNixObject jao : getTargets()) {
            // Every target is set, then the folder's list is written once.
            jao.setIncluded(included);
        }
        try {
            // The folder's list keeps which objects are excluded
            currentFolder.setChildren(currentFolder.getChildren());
        } catch (IOException ex) {
            Debug.showErrorDialog(this, ex);
        }
        // In edit mode only the editor is repainted; otherwise the filters run again, as hide
        // excluded may now hide objects.
        if (editing) {
            editor.repaint();
        } else {
            applyFilters();
        }
    }

    private FolderTreeNode findNode(AlbumObject folder) {
        LinkedList<AlbumObject> path = new LinkedList<AlbumObject>();
        // The path is built from the folder up to its topmost ancestor, then reversed by adding at
        // the front.
        for (AlbumObject f = folder; f != null; f = f.getParent()) {
            path.addFirst(f);
        }
        FolderTreeNode node = (FolderTreeNode)treeModel.getRoot();
        // The tree root must be the topmost ancestor; otherwise, or with no root or folder, null
        // is returned.
        if (node == null || path.isEmpty() || !node.getAlbumObject().equals(path.removeFirst())) {
            return null;
        }
        for (AlbumObject f : path) {
            FolderTreeNode child = null;
            // Calling getChildCount reads sub-folders not yet read, so the search can reach
            // folders never expanded. Trace: root A, folder A/B/C finds B among A's children, then
            // C among B's.
            for (int i = 0; i < node.getChildCount() && child == null; i++) {
                if (((FolderTreeNode)node.getChildAt(i)).getAlbumObject().equals(f)) {
                    child = (FolderTreeNode)node.getChildAt(i);
                }
            }
            // A folder with no matching node, such as one outside the root, gives null.
            if (child == null) {
                return null;
            }
            node = child;
        }
        return node;
    }

    private void reloadTreeNode(AlbumObject folder) {
        FolderTreeNode node = findNode(folder);
        if (node != null) {
            node.reload();
            // The tree model is told the node's children changed, so the tree reads them again.
            treeModel.nodeStructureChanged(node);
            // The change drops the selection of the node
            selectTreeNode();
        }
    }

    private void selectTreeNode() {
        FolderTreeNode node = findNode(currentFolder);
        // Nothing is selected when the current folder has no node.
        if (node != null) {
            folderTree.setSelectionPath(new TreePath(node.getPath()));
        }
    }
}
