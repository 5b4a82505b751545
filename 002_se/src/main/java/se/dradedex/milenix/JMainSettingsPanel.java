/*
 * Builds the main side panel of the application window: skin and style combo boxes with a live
 * preview, a collapsible area holding the album settings button, and buttons to make, view and
 * publish an album. Choosing a skin drives most of the work: skinSelectedActionListener fires a
 * skin-changed event, refills the style combo from the skin's styles folder, points the engine at
 * the skin and, when the skin has an onload.bsh script, runs that script on a background thread
 * while an icon animation plays. The publish button's popup mirrors AccountManager's account list
 * and the engine's current account profile, and listeners keep both current. The constructor reads
 * frame.cfg, frame.actions and frame.preferencesWindow, so the frame must have these set up before
 * this panel is created.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.ListCellRenderer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JPopupButton;
import se.dradedex.component.JSmartComboBox;
import se.dradedex.component.JSmartSeparator;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.event.AccountManagerListener;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.Item;
import se.dradedex.util.JComponentHolder;

/**
 * Holds no model state of its own beyond its widgets; selections are read back through
 * getSelectedSkin, getSelectedStyle and isMakeChanges, and every change is pushed to the frame and
 * engine.
 */
public class JMainSettingsPanel extends JPanel implements JComponentHolder {
	/**
	 * Owning window; nearly every handler reads or writes its actions, engine, config, preview or
	 * status bar.
	 */
	private MileNixFrame frame;
	
	JLabel skinLabel = new JLabel();
    JLabel styleLabel = new JLabel();
    /**
     * Entries may be Item objects or plain Strings, which is why getSelectedSkin and the skin
     * renderer accept both.
     */
    JComboBox skin = new JSmartComboBox();
    JComboBox style = new JSmartComboBox();
    JLinkLabel moreSkinsLink = new JLinkLabel();
	JSmartSeparator settingsSeparator = MileNixBorders.createSeparator();    
	
    private JRadioButton makeChanges = new JRadioButton();
    private JRadioButton makeAll = new JRadioButton();
    /**
     * This initializer uses makeChanges and makeAll, so those two fields must stay declared above
     * it; field initializers run in textual order, and moving them below would leave them null
     * here. The selected button's action command is "true" for makeChanges and "false" for
     * makeAll, and makeAll starts selected.
     */
    public ButtonGroup appendImages = new ButtonGroup() {
        {
            add(makeChanges);
            add(makeAll);
            makeAll.setSelected(true);
            makeChanges.setActionCommand("true");
            makeAll.setActionCommand("false");
        }
    };
    
    /**
     * Its expanded state is restored from and saved back to the preferences window in setupPanel.
     */
    private JCollapsiblePanel collapsiblePanel = new JCollapsiblePanel();

    /**
     * These four buttons are created in setupPanel from frame.actions, so they stay null until the
     * constructor has finished.
     */
    private JButton albumSettingsButton;
    private JPopupButton makeAlbumButton;
    private JButton viewAlbumButton;
    private JPopupButton publishButton;

    
	/**
	 * Field initializers, including skinsScanner, skinPreviewer and skinSelectedActionListener,
	 * run before this body, so init can already attach them; frame is stored before init because
	 * init dereferences it.
	 */
	public JMainSettingsPanel(MileNixFrame frame) {
		super();
		this.frame = frame;
		init();
	}
	
    /**
     * Rescans the skins directory each time the pointer enters the combo's first child component,
     * so skins added on disk appear before the list is opened.
     */
    private MouseListener skinsScanner = new MouseAdapter() {
        public void mouseEntered(MouseEvent e) {
            scanSkins();
        }
    };

    /**
     * Shared by the skin and style combos: the frame's preview is refreshed and shown while a
     * popup list is open and hidden when it closes; cancelling has no action of its own.
     */
    private PopupMenuListener skinPreviewer = new PopupMenuListener() {
        public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
            frame.setPreviewImage();
            frame.skinPreview.setVisible(true);
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
            frame.skinPreview.setVisible(false);
        }

        public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {}
    };
    
	/**
	 * Returns true when at least one offered flavor is the Java file-list flavor; dropAction is
	 * not consulted.
	 */
	private boolean isValidDragDrop(int dropAction, DataFlavor[] flavors) {
        for (DataFlavor dropFlavor : flavors) {
            if (dropFlavor.equals(DataFlavor.javaFileListFlavor)) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * scanSkins runs first so the skin combo is filled and skinSelectedActionListener is attached
	 * before the renderers, drop target and layout are set up.
	 */
	private void init() {
        scanSkins();
        skin.getComponent(0).addMouseListener(skinsScanner);
        skin.addPopupMenuListener(skinPreviewer);
        style.addPopupMenuListener(skinPreviewer);

        // Accepts only file lists, as a copy action, both while dragging and on drop; any other
        // data is rejected.
        DropTarget skinDropTarget = new DropTarget () {
            public void dragEnter(DropTargetDragEvent e) {
                if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    e.acceptDrag(DnDConstants.ACTION_COPY);
                } else {
                    e.rejectDrag();
                }
            }

            public void dragOver(DropTargetDragEvent e) {
                if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    e.acceptDrag(DnDConstants.ACTION_COPY);
                } else {
                    e.rejectDrag();
                }
            }

            public void dragExit(DropTargetEvent e) {
            }

            public void drop(DropTargetDropEvent e) {
                if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    // Accept the drop and get the transfer data
                    e.acceptDrop(DnDConstants.ACTION_COPY);
                    try {
                        Transferable tr = e.getTransferable();
                        List files = (List) tr.getTransferData(DataFlavor.javaFileListFlavor);
                        // notify the drop succeeded
                        e.dropComplete(true);

                        // now process the files
                        final File f = (File) files.get(0);
                        String name = f.getName().toLowerCase();
                        // The extension test is case-insensitive because the name was lowercased;
                        // other files are ignored after the drop has already been accepted.
                        if (name.endsWith(".zip") || name.endsWith(".jaskin")) {
                            // Installation runs on a daemon thread so the event thread is not
                            // blocked and an unfinished install does not keep the JVM alive.
                            new Thread() {{setDaemon(true);}
                                public void run() {
                                    SkinManager sm = new SkinManager();
                                    sm.installSkin(f);
                                }
                            }.start();
                        }
                    } catch (Exception ex) {
                        e.dropComplete(false);
                        Debug.showErrorDialog(JMainSettingsPanel.this, ex);
                    }
                } else {
                    e.rejectDrop();
                }
            }
        };
        skin.setDropTarget(skinDropTarget);

        // Captured before the skin renderer is replaced; both custom renderers below delegate to
        // this same default renderer for the actual painting.
        final ListCellRenderer defaultRenderer = skin.getRenderer();
        skin.setRenderer(new ListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Component comp = defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // A row that is highlighted but not focused updates the preview image, so the
                // preview follows the highlighted row. Skin entries reaching this renderer may be
                // Items or plain Strings.
                if (isSelected && !cellHasFocus) {
                    String skinName = value instanceof Item ? (String) ((Item) value).value : (String) value;
                    // A highlighted skin is previewed with its default style, worked out by
                    // getDefaultStyleForSkin.
                    frame.setPreviewImage(skinName, getDefaultStyleForSkin(skinName));
                }
                return comp;
            }
        });

        style.setRenderer(new ListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // A highlighted style is previewed together with the skin currently selected in
                // the skin combo.
                if (isSelected && !cellHasFocus) {
                    frame.setPreviewImage(getSelectedSkin(), value.toString());
                }
                return defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });

        // Requests the initial style; whether anything changes depends on the combo holding an
        // entry equal to this name.
        style.setSelectedItem("Plain.css");

        // Each style change refreshes the preview and notifies the frame's style listeners.
        style.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                frame.setPreviewImage();
                frame.fireStyleChanged(new MileNixEvent(frame));
            }
        });
        
        setupPanel();        
        
	}

    /**
     * Derives a font one point smaller by size, for example 13.0 becomes 12.0, keeping family and
     * style.
     */
    private static void setSmallerFont(JComponent comp) {
        Font f = comp.getFont();
        comp.setFont(f.deriveFont(f.getSize2D() - 1));        
    }
    
    /**
     * Rebuilds the popup from scratch: the publish-window action, a separator, then one radio item
     * per account, all in a fresh ButtonGroup so at most one shows as selected. Any exception
     * while reading accounts is shown as an error dialog.
     */
    private void updatePublishPopupMenu() {
        JPopupMenu menu = publishButton.getPopup();
        menu.removeAll();
        AccountManager manager = AccountManager.getInstance();
        final ButtonGroup bg = new ButtonGroup();
        try {
            menu.add(frame.actions.showPublishWindowAction);
            menu.addSeparator();
            DefaultListModel accounts = manager.getAccounts();
            Enumeration<AccountProfile> e = accounts.elements();
            while (e.hasMoreElements()) {
                AccountProfile profile = e.nextElement();
                JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(profile.getName());
                // A menu item's action command defaults to its text, so the engine receives the
                // chosen profile name.
                menuItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        MileNixContext.getInstance().getEngine().setAccountProfileName(e.getActionCommand());
                    }
                });
                bg.add(menuItem);
                menu.add(menuItem);
            }
            setSelectedAccountProfile();
        }
        catch (Exception ex) {
            Debug.showErrorDialog(this, ex);
        }
    }

    /**
     * Does nothing when there is no engine yet; otherwise marks the item whose text equals the
     * engine's profile name, falling back to the first radio item, and leaves all unmarked when
     * there are no accounts.
     */
    private void setSelectedAccountProfile() {
        final MileNixEngine engine = MileNixContext.getInstance().getEngine();
        if (engine == null) {
            return;
        }
        JPopupMenu menu = publishButton.getPopup();
        String selectedAccountProfile = MileNixContext.getInstance().getEngine().getAccountProfileName();
        for (Component comp : menu.getComponents()) {
            if (comp instanceof JRadioButtonMenuItem) {
                final JRadioButtonMenuItem item = (JRadioButtonMenuItem) comp;
                if (item.getText().equals(selectedAccountProfile)) {
                    item.setSelected(true);
                    return;
                }
            }
        }
        for (Component comp : menu.getComponents()) {
            if (comp instanceof JRadioButtonMenuItem) {
                ((JRadioButtonMenuItem) comp).setSelected(true);
                return;
            }
        }
    }
    
	private void setupPanel() {
		// On Mac these labels, combos, link and radio buttons are drawn one point smaller.
		if (MileNix.isMac()) {
			setSmallerFont(skinLabel);
			setSmallerFont(styleLabel);
			setSmallerFont(skin);
			setSmallerFont(style);
			setSmallerFont(moreSkinsLink);

			setSmallerFont(makeAll);
			setSmallerFont(makeChanges);
		}		
		
        // Buttons are built from the frame's shared actions, so their text, enabled state and
        // handler follow those actions; the make button's popup offers make-all and make-changes.
        albumSettingsButton = new JButton(frame.actions.showAlbumSettingsWindow);
        makeAlbumButton = new JPopupButton(frame.actions.makeAction);
        makeAlbumButton.add(frame.actions.makeAllAction);
        makeAlbumButton.add(frame.actions.makeChangesAction);
        viewAlbumButton = new JButton(frame.actions.viewAlbumAction);
        publishButton = new JPopupButton(frame.actions.publishAction);
        
        ImageIcon albumSettingsIcon = Icons.getIcon("big.settings");
        ImageIcon makeAlbumIcon = Icons.getIcon("big.makeAlbum");
        ImageIcon viewAlbumIcon = Icons.getIcon("big.preview");
        ImageIcon publishIcon = Icons.getIcon("big.publish");

        // Fills the publish popup now and rebuilds it whenever the account list changes.
        updatePublishPopupMenu();
        AccountManager.getInstance().addAccountManagerListener(new AccountManagerListener() {
            public void accountListUpdated() {
                updatePublishPopupMenu();
            }
        });
        
        // Each time the context gets a new engine, a listener is added to that engine so that
        // changing its account profile name reselects the matching menu item.
        MileNixContext.getInstance().addPropertyChangeListener("engine", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                final MileNixEngine engine = MileNixContext.getInstance().getEngine();
                engine.addPropertyChangeListener("accountProfileName", new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        setSelectedAccountProfile();
                    }
                });
            }
        });
                
        albumSettingsButton.setIcon(albumSettingsIcon);
        makeAlbumButton.setIcon(makeAlbumIcon);
        viewAlbumButton.setIcon(viewAlbumIcon);
        publishButton.setIcon(publishIcon);
        
        // RiverLayout constraint strings control placement: "br" starts a new line, "p" starts a
        // new paragraph, "tab" aligns to a tab stop and "hfill" stretches horizontally.
        JPanel content = createRiverPanel();
        content.setBorder(BorderFactory.createEmptyBorder(6, MileNix.isMac() ? 6 : 6, 2, 3));
        
        content.add("hfill", settingsSeparator);
        content.add("p", skinLabel);
        content.add(emptyArea(3));
        content.add("tab hfill", skin);
        content.add("br left", styleLabel);
        content.add("tab left hfill", style);
        content.add("br right", moreSkinsLink);
        if (MileNix.isMac()) {
            content.add(emptyArea(3));
        }

        // Freezes the skin combo's current preferred size and gives the style combo the same one,
        // so both have equal width and do not resize when their items change.
        skin.setPreferredSize(skin.getPreferredSize());
        style.setPreferredSize(skin.getPreferredSize());

        collapsiblePanel.getContentPanel().setLayout(new BorderLayout());
        collapsiblePanel.getContentPanel().add(albumSettingsButton, BorderLayout.CENTER);
        collapsiblePanel.getContentPanel().add(emptyArea(3), BorderLayout.NORTH);
        // The initial expanded state comes from the preferences checkbox; each toggle validates
        // the parent so the surrounding layout adapts, then writes the new state back and saves
        // preferences, which needs this panel to have a parent by then.
        collapsiblePanel.setExpanded(frame.preferencesWindow.expandedMainSettings.isSelected());
        collapsiblePanel.addPropertyChangeListener("expanded", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                JMainSettingsPanel.this.getParent().validate();
                frame.preferencesWindow.expandedMainSettings.setSelected((Boolean) evt.getNewValue());
                frame.preferencesWindow.savePreferences();
            }
        });
        
        content.add("br hfill", collapsiblePanel);
        content.add("p hfill", makeAlbumButton);
        content.add("br hfill", viewAlbumButton);
        content.add("br hfill", publishButton);
        
        setLayout(new BorderLayout());
        add(content, BorderLayout.CENTER);
	}

	private static JPanel createRiverPanel() {
		RiverLayout layout = new RiverLayout(0, 3);
		JPanel panel = new JPanel(layout);
		// The panel has no border of its own; callers such as setupPanel set one.
		panel.setBorder(null);
		return panel;
	}
	
	/**
	 * Returns a square invisible spacer of size pixels in both directions.
	 */
	private static Component emptyArea(int size) {
		return Box.createRigidArea(new Dimension(size, size));
	}
	
	
    /** 
     * Set texts in all components.
     */
    void setTexts() {
        // Must be called after construction, because setupPanel creates albumSettingsButton and
        // makeAlbumButton that are used below.
        skin.setToolTipText(Msg.get("ui.skinToolTip"));
        style.setToolTipText(Msg.get("ui.styleToolTip"));
        skinLabel.setLabelFor(skin);
        skinLabel.setText(Msg.get("ui.skin"));
        styleLabel.setLabelFor(style);
        styleLabel.setText(Msg.get("ui.style"));

        moreSkinsLink.setText(Msg.get("ui.downloadSkins"));
        moreSkinsLink.setToolTipText(Msg.get("ui.downloadSkinsToolTip"));
        moreSkinsLink.setURL("http://www.skin-gallery.example/skins");
        collapsiblePanel.setTitle(Msg.get("ui.more"));
        
        albumSettingsButton.setText(Msg.get("ui.settings") + "...");
        settingsSeparator.setText(Msg.get("ui.appearanceBorder"));

        makeChanges.setText(Msg.get("ui.changes"));
        makeChanges.setToolTipText(Msg.get("ui.makeAlbumToolTip"));

        makeAll.setText(Msg.get("ui.all"));
        makeAll.setToolTipText(Msg.get("ui.rebuildAllToolTip"));
        
        makeAlbumButton.setText(Msg.get("ui.makeAlbum"));
    }

	/**
	 * The selection listener is detached while the combo is cleared and refilled so the
	 * intermediate selection changes do not trigger skin loading, and the previous selection is
	 * then restored.
	 */
	public void scanSkins() {
		skin.removeActionListener(skinSelectedActionListener);
		Object selected = skin.getSelectedItem();
		skin.removeAllItems();
		MileNixFrame.fillCombo(skin, frame.cfg.chainedSkinsDir, new DirectoryFilter());
		skin.setSelectedItem(selected);
		
		// setSelectedItem fires the combo's action event even when the item does not change, so
		// when the refill leaves a different entry selected, for instance because the old skin
		// folder is gone, this call runs skinSelectedActionListener once for the new skin; if the
		// old selection survived, no reload happens.
		skin.addActionListener(skinSelectedActionListener);
		Object newSelected = skin.getSelectedItem();
		if (newSelected != null && !newSelected.equals(selected)) {
			skin.setSelectedItem(skin.getSelectedItem());
		}
	}
	
    /**
     * Prefers the "style" entry from the skin's hints.jap when that file exists in the styles
     * folder; otherwise takes the first file StyleFileFilter accepts, in listFiles order. For
     * example hints naming Dark.css with only Plain.css present returns "Plain.css". A read
     * failure is ignored and falls through to the listing.
     */
    private String getDefaultStyleForSkin(String skinName) {
        Config cfg = Config.getConfig();
        File skinDir = cfg.chainedSkinsDir.getFile(skinName);
        File stylesDir = new File(skinDir, "styles");
        try {
            Properties skinProps = IO.readPropertyFile(new File(skinDir, "hints.jap"));
            String style = skinProps.getProperty("style");
            if (style != null && new File(stylesDir, style).exists()) {
                return style;
            }
        }
        catch (IOException ex) {
        }
        // Fallback: use the first style found, also when hints.jap cannot be read
        File[] styles = stylesDir.listFiles(new StyleFileFilter());
        // Returns "" when there is no styles folder or no style file.
        if (styles == null || styles.length <= 0) {
            return ("");
        }
        return styles[0].getName();
    }

	/**
	 * Runs on every skin selection. Work happens while holding MileNix.initializedOkMonitor, so it
	 * is serialized with anything else that locks that monitor.
	 */
	ActionListener skinSelectedActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            synchronized (MileNix.initializedOkMonitor) {
                frame.fireSkinChanged(new MileNixEvent(this));
                frame.setSkinUI(null);

                // Remembers the previous style before the combo is cleared, so that a style with
                // the same name in the new skin stays selected.
                Object selected = getSelectedStyle();
                style.removeAllItems();
                File skinDir = frame.cfg.chainedSkinsDir.getFile(getSelectedSkin());
                MileNixFrame.fillCombo(style, new File(skinDir, "styles"), new StyleFileFilter());
                if (style.getItemCount() > 0) {
                    // Defaults to the first style; the loop below overrides this when a match
                    // exists, for example a previous "Plain.css" against styles [Dark.css,
                    // Plain.css] selects index 1. Entries are compared by Item.value.
                    style.setSelectedIndex(0);
                }
                for (int i = 0; i < style.getItemCount(); i++) {
                    Object it = style.getItemAt(i);
                    if (it instanceof Item && selected != null && selected.equals(((Item) it).value)) {
                        style.setSelectedIndex(i);
                        break;
                    }
                }

                // Hints are loaded only while the frame's loadHints flag is set.
                if (frame.loadHints) {
                    frame.loadHints();
                }
                frame.setPreviewImage();

                // The engine is switched to the new skin and its interpreter reinitialized before
                // any onload script runs.
                final MileNixEngine engine = frame.engine;
                engine.setSkin(getSelectedSkin());
                engine.initInterpreter();

                File onLoadScript = new File(frame.cfg.chainedSkinsDir.getFile(frame.engine.getSkin()), "onload.bsh");
                if (onLoadScript.exists()) {
                    new Thread() {
                        // The skin name and status message are captured when the thread object is
                        // built, on the listener's thread, not when run starts.
                        String skin = getSelectedSkin();
                        String statusMessage = Msg.get("ui.loadingSkinInfo", skin) + "...";
                        Thread animator;

                        {
                            setDaemon(true);
                        }

                        public void run() {
                            try {
                                frame.statusBar.pushText(statusMessage);
                                // Cycles three icons on the album settings button every 100 ms.
                                // The overridden interrupt sets die so the loop stops even when
                                // the interrupt lands outside sleep.
                                animator = new Thread("Animator thread") {
                                    boolean die = false;

                                    public void interrupt() {
                                        die = true;
                                        super.interrupt();
                                    }

                                    public void run() {
                                        Icon[] icons = new Icon[]{Icons.getIcon("big.settings1"), Icons.getIcon("big.settings2"), Icons.getIcon("big.settings3")};
                                        try {
                                            // Be very paranoid; this might take a while...
                                            int lap = 1;
                                            // lap starts at 1 and grows by 3 per round, so the
                                            // rounds begin at 1, 4, ... 298 and stop at 301: 100
                                            // rounds, 300 steps, about 30 seconds before the
                                            // timeout message.
                                            while (lap < 300) {
                                                for (Icon icon : icons) {
                                                    if (die) {
                                                        return;
                                                    }                                                    
                                                    sleep(100);
                                                    albumSettingsButton.setIcon(icon);
                                                    // lap reaches 3 on the third icon, roughly 300 ms
                                                    // in, so the make actions are disabled only when the
                                                    // script runs longer than that.
                                                    if (lap == 3) {
                                                        frame.actions.makeAction.setEnabled(false);
                                                        frame.actions.makeAllAction.setEnabled(false);
                                                        frame.actions.makeChangesAction.setEnabled(false);
                                                    }
                                                    lap++;
                                                }
                                            }
                                            System.err.println("Skin loading timeout. Quitting animator thread");
                                        }
                                        catch (InterruptedException ex) {
                                        }
                                    }
                                };
                                animator.setDaemon(true);
                                animator.start();
                                // Runs the skin's onload script on this background thread,
                                // blocking it until the script ends.
                                frame.executeScript(onLoadScript);
                            }
                            finally {
                                // Whether the script succeeds or throws, the animator is stopped,
                                // the status text removed, and the frame's directorySelected and
                                // markSkinAsClean are called.
                                animator.interrupt();
                                frame.statusBar.popText(statusMessage);
                                frame.directorySelected();
                                frame.markSkinAsClean();
                            }
                        }
                    }.start();
                }
            }
        }
    };
	
	
	
    /**
     * Returns the Item's value or the plain String, and null when nothing is selected.
     */
    String getSelectedSkin() {
        Object item = skin.getSelectedItem();
        if (item instanceof Item) {
            return ((String) ((Item) item).value);
        }
        else {
            return (String) item;
        }
    }

    /**
     * Style entries must be Items here; returns null when nothing is selected.
     */
    String getSelectedStyle() {
        Item item = (Item) style.getSelectedItem();
        if (item == null) {
            return (null);
        }
        return (String) item.value;
    }

    /**
     * True only while the "changes" radio button is selected; it starts false because makeAll is
     * selected by default.
     */
    boolean isMakeChanges() {
        return makeChanges.isSelected();
    }
}
