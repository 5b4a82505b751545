/*
 * Builds the main settings panel: skin and style combo boxes, a skin settings button, a download
 * link, and make and publish buttons wired to the frame's actions. Picking a skin runs
 * skinSelectedActionListener, which refills the style combo from that skin's styles directory,
 * keeps the earlier style when the new skin has it, hands the skin to the engine and, when the
 * skin has an onload.bsh script, runs it on a daemon thread while a second thread disables the
 * make actions if loading lasts past about 300 ms. scanSkins refills the skin combo with that
 * listener detached. The publish button's popup lists account profiles and follows the engine's
 * account profile name. Nearly every handler calls back into the shared MileNixFrame held in
 * parent.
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

import net.miginfocom.swing.MigLayout;

import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JPopupButton;
import se.dradedex.component.JSiteButton;
import se.dradedex.component.JSmartComboBox;
import se.dradedex.component.JSmartSeparator;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.event.AccountManagerListener;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.Item;
import se.dradedex.util.JComponentHolder;

public class JMainSettingsPanel extends JPanel implements JComponentHolder {

	/**
	 * Set by the constructor before init runs; every listener, renderer and setupPanel reach the
	 * frame's config, engine, actions and status bar through it.
	 */
	private MileNixFrame parent;

	// Skin/Style settings
	JLabel skinLabel = new JLabel();
	JLabel styleLabel = new JLabel();

	JComboBox skin = new JSmartComboBox();
	JComboBox style = new JSmartComboBox();
	JLinkLabel moreSkinsLink = new JLinkLabel();
	JSmartSeparator settingsSeparator = MileNixBorders.createSeparator();

	// Append images radio buttons
	private JRadioButton makeChanges = new JRadioButton();
	private JRadioButton makeAll = new JRadioButton();
	/**
	 * The instance initializer runs during field initialization, after makeChanges and makeAll
	 * above are already created, and makes makeAll the default. Callers can read
	 * getSelection().getActionCommand() to get "true" for changes only or "false" for all.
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


	private JCollapsiblePanel collapsiblePanel = new JCollapsiblePanel(new MigLayout());

	// Buttons
    private JButton settingsButton;
    private JPopupButton makeAlbumButton;
    private JButton viewAlbumButton;

    private JPopupButton publishButton;

	// Skins scanner
	private MouseListener skinsScanner = new MouseAdapter() {
		public void mouseEntered(MouseEvent e) {
			scanSkins();
		}
	};

	// Skin previewer
	private PopupMenuListener skinPreviewer = new PopupMenuListener() {
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			parent.setPreviewImage();
			parent.skinPreview.setVisible(true);
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			parent.skinPreview.setVisible(false);
		}

		public void popupMenuCanceled(PopupMenuEvent e) {
		}
	};

    /** Listens to events when the user changes skin.
     * The styles of the new skin are loaded and the skin is set on the engine.
     * Also invoked by reloadSkin().
     */
    ActionListener skinSelectedActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Holds MileNix.initializedOkMonitor for the whole reload, so it waits for, and
            // excludes, any other code synchronized on that monitor.
            synchronized (MileNix.initializedOkMonitor) {
                    parent.fireSkinChanged(new MileNixEvent(this));
                    parent.setSkinUI(null);

                    // Save a reference to the selected style item
                    // so it can be restored after the style dropdown
                    // has been repopulated.
                    String selected = getSelectedStyle();

                    // A new skin is selected.
                    // Reload styles (.css files)
                    style.removeAllItems();
                    // Resolves the selected skin's directory through the config's chained skins
                    // directory; the styles are read from its styles subfolder.
                    File skinDir = parent.cfg.chainedSkinsDir.getFile(getSelectedSkin());
                    MileNixFrame.fillCombo(style, new File(skinDir, "styles"), new StyleFileFilter());

                    // select the first style
                    if (style.getItemCount() > 0) {
                        // If the saved style is not in the new list, the loop below leaves
                        // the selection alone, so this first style remains.
                        style.setSelectedIndex(0);
                    }

                    // Try to restore the previous style selection
                    for (int i = 0; i < style.getItemCount(); i++) {
                        // Matches on Item.value, the same value getSelectedStyle returned before
                        // the refill, so a style with the same file name in the new skin stays
                        // selected.
                        Object it = style.getItemAt(i);
                        if (it instanceof Item && selected != null && selected.equals(((Item)it).value)) {
                            style.setSelectedIndex(i);
                            break;
                        }
                    }

                    // Load hints if requested
                    if (parent.loadHints) {
                        parent.loadHints();
                    }

                    // Update the preview image
                    parent.setPreviewImage();

                    // Set the skin
                    parent.engine.setSkin(getSelectedSkin());
                    parent.engine.initInterpreter();

                    // The script path is taken from the engine's skin after setSkin, so it belongs
                    // to the skin just handed to the engine.
                    final File onLoadScript = new File(parent.cfg.chainedSkinsDir.getFile(parent.engine.getSkin()), "onload.bsh");
                    if (onLoadScript.exists()) {

                        // Run onload.bsh in a daemon thread
                        new Thread("Skin onload thread") {
                            // Captured while the thread object is built on the calling thread, so
                            // the status message names the skin chosen now even if the selection
                            // changes later.
                            String skin = getSelectedSkin();
                            String statusMessage = Msg.get("ui.loadingSkinInfo", skin) + "...";
                            Thread animator;
                          {
                            setDaemon(true);
                          }

                          public void run() {
                            try {
                              parent.statusBar.pushText(statusMessage);
                              parent.progressSpinner.workStarted();

                              // After a short delay the make actions are disabled
                              // while the skin is still loading

                              animator = new Thread("Animator thread") {
                                // Set by the overridden interrupt so the loop also stops at its
                                // next check, not only when a sleep is interrupted.
                                boolean die = false;

                                public void interrupt() {
                                  die = true;
                                  super.interrupt();
                                }

                                public void run() {
                                  try {
                                    // Each pass sleeps 100 ms and then increments lap: after the
                                    // third sleep (about 300 ms) lap is 3 and the three make
                                    // actions are disabled. The loop ends once lap reaches 300,
                                    // roughly 30 seconds, and then logs a timeout.
                                    int lap = 1;
                                    while (lap < 300) {
                                      for (int i = 0; i < 3; i++) {
                                        if (die)
                                          return;
                                        sleep(100);
                                        if (lap == 3) {
                                          parent.actions.makeAction.setEnabled(false);
                                          parent.actions.makeAllAction.setEnabled(false);
                                          parent.actions.makeChangesAction.setEnabled(false);
                                        }
                                        lap++;
                                      }
                                    }
                                    System.err.println("Skin loading timeout. Quitting animator thread");
                                  } catch (InterruptedException e) {
                                  }
                                }
                              };
                              animator.setDaemon(true);
                              animator.start();

                              // Runs on this daemon thread, so the event dispatch thread is not
                              // blocked while the skin script executes.
                              parent.executeScript(onLoadScript);
                            } finally {
                              // The finally block stops the animator, pops the same status text
                              // that was pushed, ends the spinner and then calls directorySelected
                              // and markSkinAsClean, even if the script throws.
                              animator.interrupt();
                              parent.statusBar.popText(statusMessage);
                              parent.progressSpinner.workDone();
                              parent.directorySelected();
                              parent.markSkinAsClean();
                            }
                          }
                        }.start();
                    }
                }
            }
    };

    public JMainSettingsPanel(MileNixFrame parent) {
        this.parent = parent;

        init();
    }

    /**
     * The listener never reads its event argument, so passing null runs the full reload for the
     * current selection.
     */
    public void reloadSkin() {
        skinSelectedActionListener.actionPerformed(null);
    }

    /**
     * Returns true at the first flavor equal to javaFileListFlavor; an empty array gives false.
     */
    private boolean isValidDragDrop(int drop, DataFlavor flavors[]) {
        // Accepts drops that carry a file list, whatever the drop action
        for (int i=0; i<flavors.length; i++) {
            DataFlavor dropFlavor = flavors[i];
            if (dropFlavor.equals(DataFlavor.javaFileListFlavor)) {
                return true;
            }
        }
        
        return false;
    }

	private void init() {
		// Fills the skin combo before any listener below is attached.
		scanSkins();

		if (!MileNix.isMac()) {
			// Sets the client property Swing's combo box UI checks to treat the combo as a table
			// cell editor, which changes how keyboard navigation commits a selection.
			skin.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
			skin.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Hide the popup once a selection is made
					JComboBox combo = (JComboBox)evt.getSource();
					combo.hidePopup();
				}
			});
		}
		// The scanner is attached to the combo's first child component, not the combo itself.
		skin.getComponent(0).addMouseListener(skinsScanner);
		skin.addPopupMenuListener(skinPreviewer);
		style.addPopupMenuListener(skinPreviewer);

        // Dropping a skin archive on the skin combo installs it
        DropTarget skinDropTarget = new DropTarget() {
            // Accepting only file lists as copy during drag enter and drag over controls the drop
            // feedback the user sees.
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

            public void dragExit(DropTargetEvent e) {}

            public void drop(DropTargetDropEvent e) {
                    if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        e.acceptDrop(DnDConstants.ACTION_COPY);
                        try {
                            Transferable t = e.getTransferable();
                            List files = (List)t.getTransferData(DataFlavor.javaFileListFlavor);
                            // Completion is reported as soon as the list is read, before the file
                            // name is checked, so dropping a file that is not an archive still
                            // ends as a successful drop that does nothing.
                            e.dropComplete(true);

                            // only the first dropped file is used
                            final File f = (File)files.get(0);
                            // only proceed if user dnd'ed a skin archive
                            String name = f.getName().toLowerCase();
                            // The name is lowercased first, so for example "Skin.ZIP" is also
                            // accepted.
                            if (name.endsWith(".zip") || name.endsWith(".jaskin")) {
                                // Install in the background
                                new Thread() {
                                  { setDaemon(true); }

                                  public void run() {
                                    // Installation runs on a daemon thread with a fresh
                                    // SkinManager, off the event dispatch thread.
                                    SkinManager sm = new SkinManager();
                                    sm.installSkin(f);
                                }
                              }.start();
                            }
                        }
                        catch (Exception ex) {
                            e.dropComplete(false);
                            Debug.showErrorDialog(JMainSettingsPanel.this, ex);
                        }
                    } else {
                        e.rejectDrop();
                    }
            }
        };

        skin.setDropTarget(skinDropTarget);

		// Skin file preview renderer
		final ListCellRenderer defaultRenderer = skin.getRenderer();
		skin.setRenderer(new ListCellRenderer() {
			// A row that is selected but lacks focus is the row highlighted in the open popup, so
			// hovering a skin previews it with the style getDefaultStyleForSkin picks for it.
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Component comp = defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (isSelected && !cellHasFocus) {
					parent.setPreviewImage((String)value, getDefaultStyleForSkin(value.toString()));
				}
				return comp;
			}
		});

		// Also delegates to the skin combo's original renderer, so both lists render items the
		// same way. Hovering a style previews it together with the currently selected skin.
		style.setRenderer(new ListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				if (isSelected && !cellHasFocus) {
					parent.setPreviewImage(getSelectedSkin(), value.toString());
				}
				return defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			}
		});

        // Select Plain.css by default
        style.setSelectedItem("Plain.css");
		// Attached after the default style is set, so that initial selection does not fire a style
		// change.
		style.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                // Update the preview and notify listeners of the new style
                parent.setPreviewImage();
                parent.fireStyleChanged(new MileNixEvent(parent));
			}
		});

        // setupPanel comes last because it needs the frame's actions and the combos configured
        // above.
        setupPanel();
	}

	/**
	 * Derives a font one point smaller from the current size, for example 13 becomes 12.
	 */
	private static void setSmallerFont(JComponent comp) {
		Font f = comp.getFont();
		comp.setFont(f.deriveFont(f.getSize2D()-1));
	}

    /**
     * Rebuilds the popup from scratch: the publish window action, a separator, then one radio item
     * per account profile in a shared ButtonGroup, so only one item can be selected at a time.
     */
    private void updatePublishPopupMenu() {
        JPopupMenu menu = publishButton.getPopup();
        menu.removeAll();

        AccountManager manager = AccountManager.getInstance();
        ButtonGroup bg = new ButtonGroup();
        try {
            // 1/ account selector
            menu.add(parent.actions.showPublishWindowAction);
            menu.addSeparator();

            DefaultListModel accounts = manager.getAccounts();
            Enumeration<AccountProfile> e = accounts.elements();
            while (e.hasMoreElements()) {
                AccountProfile a = (AccountProfile)e.nextElement();
                // With no action command set, a Swing button reports its text as the action
                // command, so the handler below receives the profile name.
                JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(a.getName());
                menuItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        MileNixContext.getInstance().getEngine().setAccountProfileName(e.getActionCommand());
                    }
                });
                bg.add(menuItem);
                menu.add(menuItem);
            }

            // Runs after all items are added so the engine's current profile can be found among
            // them.
            setSelectedAccountProfile();
        } catch (Exception ex) {
            Debug.showErrorDialog(this, ex);
        }
    }

    /**
     * Sets the account profile selected in the UI.
     */
    private void setSelectedAccountProfile() {
        // Without an engine there is no profile name to match, so the current radio state is left
        // unchanged.
        if (MileNixContext.getInstance().getEngine() == null) return;

        JPopupMenu menu = publishButton.getPopup();
        String selectedAccountProfile = MileNixContext.getInstance().getEngine().getAccountProfileName();
        // Select the profile matching the engine's account profile name
        // If no profile is matching, the first one is selected
        Component[] comps = menu.getComponents();
        // Example: items "A" and "B" with engine profile "B" select B; an unknown or null name
        // selects A; a menu with no radio items changes nothing.
        JRadioButtonMenuItem firstItem = null;
        for (Component comp : comps) {
            if (comp instanceof JRadioButtonMenuItem) {
                JRadioButtonMenuItem item = (JRadioButtonMenuItem)comp;
                if (firstItem == null) {
                    firstItem = item;
                }
                if (item.getText().equals(selectedAccountProfile)) {
                    item.setSelected(true);
                    return;
                }
            }
        }
        // not found : first profile item is selected
        if (firstItem != null) {
            firstItem.setSelected(true);
        }
    }

	private void setupPanel() {
		if (MileNix.isMac()) {
			setSmallerFont(skinLabel);
			setSmallerFont(styleLabel);
			setSmallerFont(skin);
			setSmallerFont(style);
			setSmallerFont(moreSkinsLink);
			setSmallerFont(makeAll);
			setSmallerFont(makeChanges);
		}

        // The buttons are created here, from the frame's actions, so fields such as
        // makeAlbumButton stay null until the constructor has run setupPanel.
        settingsButton = new JButton(parent.actions.settingsAction);
        makeAlbumButton = new JPopupButton(parent.actions.makeAction);
        makeAlbumButton.add(parent.actions.makeAllAction);
        makeAlbumButton.add(parent.actions.makeChangesAction);
        viewAlbumButton = new JButton(parent.actions.viewAlbumAction);
        publishButton = new JPopupButton(parent.actions.publishAction);

		ImageIcon albumSettingsIcon = Icons.getIcon("big.settings");
		ImageIcon makeAlbumIcon = Icons.getIcon("big.makeAlbum");
		ImageIcon viewAlbumIcon = Icons.getIcon("big.preview");
		ImageIcon publishIcon = Icons.getIcon("big.publish");

        // The popup is filled once now and rebuilt on every account list update from the listener
        // below.
        updatePublishPopupMenu();
        AccountManager.getInstance().addAccountManagerListener(new AccountManagerListener() {
            @Override
            public void accountListUpdated() {
                updatePublishPopupMenu();
            }
        });
        // Whenever the context gets a new engine, a listener is added to that engine so the
        // checked profile item follows its accountProfileName changes.
        MileNixContext.getInstance().addPropertyChangeListener("engine", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                MileNixContext.getInstance().getEngine().addPropertyChangeListener("accountProfileName", new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        setSelectedAccountProfile();
                    }
                });
            }
        });

        settingsButton.setIcon(albumSettingsIcon);
        makeAlbumButton.setIcon(makeAlbumIcon);
        viewAlbumButton.setIcon(viewAlbumIcon);
        publishButton.setIcon(publishIcon);

		JPanel content = createRiverPanel();
		// 6 top and left, 4 bottom, right margin depends on the platform
		content.setBorder(BorderFactory.createEmptyBorder(6, 6, 4, MileNix.isMac() ? 3 : 6));

		// The constraint strings passed to add are interpreted by RiverLayout.
		content.add("hfill", settingsSeparator);
		content.add(emptyArea(3));

		content.add("p", skin);

		// Add and style skin settings button
		JButton skinSettingsButton = new JSiteButton(parent.actions.skinSettingsAction, false);
		skinSettingsButton.setBackground(skinSettingsButton.getBackground().darker());
		skinSettingsButton.setBorder(BorderFactory.createEmptyBorder(4, 4, 3, 4));
		if (!MileNix.isMac()) content.add("tab",Box.createHorizontalStrut(4));
		content.add(skinSettingsButton);

		content.add("br left", style);
		content.add("br", Box.createHorizontalStrut(4));
		content.add("center", moreSkinsLink);

		// Vertical space between skin settings and buttons
		content.add(emptyArea(5));
        
        content.add("br left hfill", new JSmartSeparator());
        
		// Fixes the skin combo at 142 pixels wide with its own preferred height, and the style
		// combo copies that size so the two line up.
		skin.setPreferredSize(new Dimension(142, skin.getPreferredSize().height));
		style.setPreferredSize(skin.getPreferredSize());

		content.add("br hfill", makeAlbumButton);
        content.add("br hfill", publishButton);

		setLayout(new BorderLayout());
		add(content, BorderLayout.CENTER);
	}

	private static JPanel createRiverPanel() {
		// The second layout argument depends on the platform, giving the rows tighter spacing on
		// macOS.
		RiverLayout layout = new RiverLayout(0, MileNix.isMac() ? 3 : 5);
		JPanel panel = new JPanel(layout);

		panel.setBorder(null);
		return panel;
	}

	/**
	 * Returns a square rigid spacer, for example size 3 gives a 3 by 3 area.
	 */
	private static Component emptyArea(int size) {
		return Box.createRigidArea(new Dimension(size, size));
	}

	/**
	 * Needs makeAlbumButton, which exists only after setupPanel has run from the constructor.
	 */
	void setTexts() {
		skin.setToolTipText(Msg.get("ui.skinToolTip"));
		style.setToolTipText(Msg.get("ui.styleToolTip"));
		skinLabel.setLabelFor(skin);
		skinLabel.setText(Msg.get("ui.skin"));
		styleLabel.setLabelFor(style);
		styleLabel.setText(Msg.get("ui.style"));
		moreSkinsLink.setText(Msg.get("ui.downloadSkins"));
		moreSkinsLink.setToolTipText(Msg.get("ui.downloadSkinsToolTip"));
		moreSkinsLink.setURL("http://gallery.example/skins");
		collapsiblePanel.setTitle(Msg.get("ui.more"));
		settingsSeparator.setText(Msg.get("ui.skinAndStyle"));
		makeChanges.setText(Msg.get("ui.changes"));
		makeChanges.setToolTipText(Msg.get("ui.makeAlbumToolTip"));
		makeAll.setText(Msg.get("ui.all"));
		makeAll.setToolTipText(Msg.get("ui.rebuildAllToolTip"));
		makeAlbumButton.setText(Msg.get("ui.makeAlbum"));
	}

    public void scanSkins() {
        // Read skins without triggering skinSelectedActionListener,
        // so rescanning does not reload the current skin
        skin.removeActionListener(skinSelectedActionListener);
        // The old selection is remembered before the refill and restored afterwards; if that skin
        // is gone, setSelectedItem leaves whatever the refill selected.
        Object selected = skin.getSelectedItem();
        skin.removeAllItems();
        MileNixFrame.fillCombo(skin, parent.cfg.chainedSkinsDir, new DirectoryFilter());
        skin.setSelectedItem(selected);
        skin.addActionListener(skinSelectedActionListener);

        // Reselect only if the selection has changed
        Object newSelected = skin.getSelectedItem();
        // A null selection, or an unchanged one, means nothing needs reloading. When the previous
        // selection was null, as on a first scan, any non-null selection counts as a change.
        if (newSelected ==null || newSelected.equals(selected)) return;
        // JComboBox.setSelectedItem fires an action event even for the item already selected, and
        // the listener is attached again by now, so this line loads the newly selected skin.
        skin.setSelectedItem(skin.getSelectedItem());
    }

    /**
     * Reads the preferred style as declared in a skin's hints.jap file
     * and falls back on the first found style in the skin's styles dir
     */
    private String getDefaultStyleForSkin(String skinName) {
        // Declared outside the try so the IOException handler can still list the styles directory
        // when reading hints.jap fails.
        File stylesDir = null;
        try {

            Config cfg = Config.getConfig();
            File skinDir = cfg.chainedSkinsDir.getFile(skinName);
            stylesDir = new File(skinDir, "styles");
            Properties skinProps = IO.readPropertyFile(new File(skinDir, "hints.jap"));

            String style = skinProps.getProperty("style");

            // The hinted style is used only if its file exists under styles; otherwise the first
            // file the filter accepts is returned, and File.listFiles gives no guaranteed order.
            if (style != null && new File(stylesDir, style).exists()) {
                return style;
            }

            File[] styles = stylesDir.listFiles(new StyleFileFilter());
            if (styles == null || styles.length <= 0) {
                return "";
            }
            return styles[0].getName();

        } catch (IOException ex) {
            if (stylesDir != null) {
                File[] styles = stylesDir.listFiles(new StyleFileFilter());
                if (styles != null && styles.length > 0) {
                    return styles[0].getName();
                }
            }
        }
        
        // An unreadable hints.jap falls back on the first style in the styles directory, and
        // "" is returned only when none is found.
        return "";
    }
    
	/**
	 * The combo can hold Item wrappers or plain strings; an Item yields its value, anything else
	 * is cast directly, and an empty selection returns null.
	 */
	String getSelectedSkin() {
        Object item = skin.getSelectedItem();
        if (item instanceof Item) {
            return (String)((Item)item).value;
        }
		return (String)item;
	}

	/**
	 * Returns null when no style is selected; otherwise the selected entry is cast to Item and its
	 * value is returned.
	 */
	String getSelectedStyle() {
		Item item = (Item)style.getSelectedItem();
		if (item == null) return null;
		return (String)item.value;
	}

	/**
	 * False until the user picks the changes-only button, because makeAll is selected by default.
	 */
	boolean isMakeChanges() {
		return makeChanges.isSelected();
	}
    
}
