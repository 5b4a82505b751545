/*
 * Builds the main side panel where the user picks a skin and a style, starts making or publishing
 * the album, and chooses whether a make covers only changes or everything. The skin list is
 * rescanned from the skins directory whenever the pointer enters the skin combo. Each skin
 * selection refills the style combo from that skin's styles folder, resets the engine's
 * interpreter and may run the skin's onload.bsh script. While either combo's popup is open, its
 * cell renderer drives the frame's preview window. setTexts must run only after construction,
 * since it uses buttons created in setupPanel.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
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
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import se.dradedex.component.JLinkButton;
import se.dradedex.component.JSmartButton;
import se.dradedex.component.JSmartComboBox;
import se.dradedex.component.JSmartSeparator;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.JComponentHolder;

public class JMainSettingsPanel extends JPanel implements JComponentHolder {

	/**
	 * Source of the actions, icons, config, engine and preview window that every listener here
	 * reads; set before init so scanSkins can use its config.
	 */
	private MileNixFrame frame;

	// Run
	private JLabel skinLabel = new JLabel();
	private JLabel styleLabel = new JLabel();
	JComboBox skin = new JSmartComboBox();
	JComboBox style = new JSmartComboBox();
	private JSmartSeparator makeSeparator = MileNixBorders.createSeparator();
	private JRadioButton makeChanges = new JRadioButton();
	private JRadioButton makeAll = new JRadioButton();
	/**
	 * The initializer puts both radio buttons in the group and selects "all" by default. The
	 * action commands "true" and "false" let the group's selected model report whether only
	 * changes should be made.
	 */
	public ButtonGroup appendImages = new ButtonGroup() {
		{
			makeChanges.putClientProperty("JComponent.sizeVariant", "small");
			makeAll.putClientProperty("JComponent.sizeVariant", "small");
			add(makeChanges);
			add(makeAll);
			makeAll.setSelected(true);
			makeChanges.setActionCommand("true");
			makeAll.setActionCommand("false");
		}
	};

	private JButton albumSettingsButton;
	private JLinkButton moreSkinsButton;

	private JButton makeAlbumButton;
	private JButton viewAlbumToolButton;
	private JButton publishToolButton;

	public JMainSettingsPanel(MileNixFrame frame) {

		this.frame = frame;
		init();
	}

	private void init() {

		// The first scan fills the skin combo and attaches skinSelectedActionListener, so later
		// selections refill the styles.
		this.scanSkins();

		// The rescan listener sits on the combo's first child component, not on the combo itself,
		// so it fires when the pointer enters that child.
		skin.getComponent(0).addMouseListener(skinsScanner);
		skin.addPopupMenuListener(skinPreviewer);
		style.addPopupMenuListener(skinPreviewer);

		// Accepts dragged file lists. Dropping a .zip or .jaskin file installs it as a skin; other
		// files are accepted and then ignored.
		DropTarget skinDropTarget = new DropTarget() {

			@Override
			public void dragEnter(DropTargetDragEvent e) {
				// Only file lists get the copy cursor; any other drag is refused before it can be
				// dropped.
				if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
					e.acceptDrag(DnDConstants.ACTION_COPY);
				else
					e.rejectDrag();
			}

			@Override
			public void dragOver(DropTargetDragEvent e) {
				if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
					e.acceptDrag(DnDConstants.ACTION_COPY);
				else
					e.rejectDrag();
			}

			@Override
			public void dragExit(DropTargetEvent e) {
			}

			@SuppressWarnings("unchecked")
			@Override
			public void drop(DropTargetDropEvent e) {

				if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					e.acceptDrop(DnDConstants.ACTION_COPY);

					try {
						List<File> files = (List<File>) e.getTransferable().getTransferData(
								DataFlavor.javaFileListFlavor);
						// The drop is reported complete before the extension is checked, so a file
						// of another type still counts as a successful drop.
						e.dropComplete(true);

						// Only the first dropped file is considered.
						final File f = files.get(0);
						// Lower-casing lets "Skin.ZIP" match as well as "skin.zip".
						String fn = f.getName().toLowerCase();
						if (fn.endsWith(".zip") || fn.endsWith(".jaskin")) {
							// Installing runs off the event thread, so the panel stays responsive;
							// failures inside it do not reach the error dialog below.
							new Thread() {
								@Override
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
				} else
					e.rejectDrop();
			}
		};
		skin.setDropTarget(skinDropTarget);

		// Captured before replacement so both custom renderers, the style one included, can
		// delegate drawing to the skin combo's original renderer.
		final ListCellRenderer defaultRenderer = skin.getRenderer();

		skin.setRenderer(new ListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// A selected row without focus is treated as the entry highlighted in the popup,
				// and that skin is previewed with its default style. This runs on each repaint of
				// the row, so getDefaultStyleForSkin reads the disk every time.
				if (isSelected && !cellHasFocus) {
					frame.setPreviewImage((String) value, getDefaultStyleForSkin(value.toString()));
				}
				return defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			}
		});

		style.setRenderer(new ListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// Hovered styles are previewed against the currently selected skin, not a hovered
				// one.
				if (isSelected && !cellHasFocus) {
					frame.setPreviewImage(getSelectedSkin(), (String) value);
				}
				return defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			}
		});

		// Set before the listener is added, so no style event fires; it takes effect only if
		// "Plain.css" is in the list, since a non-editable combo ignores absent items.
		style.setSelectedItem("Plain.css");
		style.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Any style selection, including the one made programmatically when a skin
				// changes, refreshes the preview and notifies style listeners.
				frame.setPreviewImage();
				frame.fireStyleChanged(new MileNixEvent(frame));
			}
		});

		setupPanel();
	}

	private void setupPanel() {

		//
		// Album settings
		//

		albumSettingsButton = new JLinkButton(frame.actions.showAlbumSettingsWindow);

		//
		// Get more skins
		//

		moreSkinsButton = new JLinkButton();
		moreSkinsButton.setText(Msg.getString("ui.downloadSkins"));
		ImageIcon moreSkinsIcon = new ImageIcon(getClass().getResource("button_images/earth_view.png"));
		moreSkinsButton.setIcon(moreSkinsIcon);
		moreSkinsButton.setToolTipText(Msg.getString("ui.downloadSkinsToolTip"));
		moreSkinsButton.setUrl("http://skinsite.example/skins");

		//
		// Tools section
		//

		makeAlbumButton = new JSmartButton(frame.actions.makeAction);
		viewAlbumToolButton = new JSmartButton(frame.actions.viewAlbumAction);
		publishToolButton = new JSmartButton(frame.actions.showPublishWindowAction);

		ImageIcon albumSettingsIcon = new ImageIcon(getClass().getResource("button_images/gear_preferences.png"));
		ImageIcon viewAlbumIcon = new ImageIcon(getClass().getResource("button_images/earth_view.png"));
		ImageIcon publishIcon = new ImageIcon(getClass().getResource("button_images/publish.png"));

		albumSettingsButton.setIcon(albumSettingsIcon);
		makeAlbumButton.setIcon(frame.icons.engineIcon);
		viewAlbumToolButton.setIcon(viewAlbumIcon);
		publishToolButton.setIcon(publishIcon);

		//
		// Set layout
		//

		JPanel content = createRiverPanel();

		if (MileNix.isMac()) {
			Border padding = BorderFactory.createEmptyBorder(6, 8, 2, 8);
			Border lineTop = BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(165, 165, 165));
			content.setBorder(BorderFactory.createCompoundBorder(lineTop, padding));
		} else {
			content.setBorder(BorderFactory.createEmptyBorder(9, 6, 0, 0));
		}

		content.add("br", emptyArea(3));

		skinLabel.putClientProperty("JComponent.sizeVariant", "small");
		skin.putClientProperty("JComponent.sizeVariant", "small");

		styleLabel.putClientProperty("JComponent.sizeVariant", "small");
		style.putClientProperty("JComponent.sizeVariant", "small");

		JPanel skinAndStyleGroup = createRiverPanel();
		skinAndStyleGroup.add("br", skinLabel);
		skinAndStyleGroup.add(emptyArea(3));
		skinAndStyleGroup.add("tab hfill", skin);

		// The extra spacer between the two rows is left out only on Mac with the system look and
		// feel.
		if (!MileNix.isMac() || !MileNix.isUsingSystemLAF())
			skinAndStyleGroup.add("br", emptyArea(3));

		skinAndStyleGroup.add("br", styleLabel);
		skinAndStyleGroup.add(emptyArea(3));
		skinAndStyleGroup.add("tab hfill", style);

		// Fixes the skin combo's preferred size as computed from the items scanSkins loaded and
		// gives the style combo the same size, so both stay equally wide when their items change
		// later.
		skin.setPreferredSize(skin.getPreferredSize());
		style.setPreferredSize(skin.getPreferredSize());

		content.add("br hfill", skinAndStyleGroup);

		content.add("br left", moreSkinsButton);
		content.add("br", albumSettingsButton);

		content.add("br", emptyArea(14));

		content.add("br left hfill", makeAlbumButton);
		content.add("br center", makeAll);
		content.add(emptyArea(6));
		content.add(makeChanges);

		content.add("br", emptyArea(16));
		content.add("br hfill", publishToolButton);

		content.add("br", emptyArea(6));

		setLayout(new BorderLayout());
		add(content, BorderLayout.CENTER);
	}

	/**
	 * Zero gaps and insets mean nested groups add no spacing beyond the explicit rigid areas.
	 */
	private static JPanel createRiverPanel() {
		RiverLayout layout = new RiverLayout(0, 0);
		layout.setExtraInsets(new Insets(0, 0, 0, 0));
		JPanel panel = new JPanel(layout);
		panel.setBorder(null);
		return panel;
	}

	/**
	 * Square, so one call gives the same gap whether it sits on its own row (vertical) or between
	 * components (horizontal).
	 */
	private static Component emptyArea(int size) {
		return Box.createRigidArea(new Dimension(size, size));
	}

	void setTexts() {
		// Run
		skin.setToolTipText(Msg.getString("ui.skinToolTip"));
		style.setToolTipText(Msg.getString("ui.styleToolTip"));
		skinLabel.setLabelFor(skin);
		skinLabel.setText(Msg.getString("ui.skin"));
		styleLabel.setLabelFor(style);
		styleLabel.setText(Msg.getString("ui.style"));
		albumSettingsButton.setText(Msg.getString("ui.settings"));
		makeSeparator.setText(Msg.getString("ui.makeAlbum"));
		makeChanges.setText(Msg.getString("ui.changes"));
		makeChanges.setToolTipText(Msg.getString("ui.makeAlbumToolTip"));
		makeAll.setText(Msg.getString("ui.all"));
		makeAll.setToolTipText(Msg.getString("ui.rebuildAllToolTip"));
		makeAlbumButton.setText(Msg.getString("ui.makeAlbum"));
		viewAlbumToolButton.setText(Msg.getString("ui.preview"));
		viewAlbumToolButton.setToolTipText(Msg.getString("ui.viewAlbumToolTip"));

		// Publish
		publishToolButton.setText(Msg.getString("ui.publishPanel"));
		publishToolButton.setToolTipText(Msg.getString("ui.publishToolTip"));
	}

	/**
	 * Rescanning on every entry lets skins added on disk appear without restarting, while
	 * scanSkins keeps the current choice.
	 */
	private MouseListener skinsScanner = new MouseAdapter() {
		@Override
		public void mouseEntered(MouseEvent e) {
			scanSkins();
		}
	};

	/**
	 * Shows the preview window only while a skin or style popup is open, refreshing its image just
	 * before it appears.
	 */
	private PopupMenuListener skinPreviewer = new PopupMenuListener() {
		public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
			frame.setPreviewImage();
			frame.skinPreview.setVisible(true);
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
			frame.skinPreview.setVisible(false);
		}

		public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
		}
	};

	/**
	 * The listener is detached while the list is cleared and refilled, so intermediate selections
	 * do not trigger the full skin-change work.
	 */
	private void scanSkins() {
		skin.removeActionListener(skinSelectedActionListener);
		// If the remembered skin is gone, setSelectedItem leaves whatever the refill selected, and
		// the check below then fires the listener for that new skin.
		Object selected = skin.getSelectedItem();
		skin.removeAllItems();
		MileNixFrame.fillCombo(skin, frame.cfg.chainedSkinsDir, new DirectoryFilter());
		skin.setSelectedItem(selected);
		skin.addActionListener(skinSelectedActionListener);

		// If the selection changed while rescanning, select it again so the listener fires
		Object newSelected = skin.getSelectedItem();
		if (newSelected != null && !newSelected.equals(selected))
			skin.setSelectedItem(skin.getSelectedItem());

	}

	/**
	 * Order matters: listeners are told first, then the style list is rebuilt, hints and preview
	 * are refreshed, and the engine gets the new skin before its interpreter is reset and the
	 * onload script runs.
	 */
	ActionListener skinSelectedActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			frame.fireSkinChanged(new MileNixEvent(this));

			frame.setSkinUI(null); // May change UI

			// Repopulate the styles list.
			Object selected = getSelectedStyle();
			style.removeAllItems();
			File skinDir = frame.cfg.chainedSkinsDir.getFile(getSelectedSkin());
			MileNixFrame.fillCombo(style, new File(skinDir, "styles"), new StyleFileFilter());
			// Index 0 is selected first so that if the previous style is absent from the new skin,
			// the first style stays selected. Example: previous "Dark.css", new list "Plain.css",
			// "Light.css" gives "Plain.css".
			if (style.getItemCount() > 0)
				style.setSelectedIndex(0);
			style.setSelectedItem(selected);
			// Hints are reloaded only while the frame's loadHints flag is set.
			if (frame.loadHints)
				frame.loadHints();
			frame.setPreviewImage();
			frame.engine.setSkin(getSelectedSkin());
			frame.engine.initInterpreter();

			// Run onload.bsh
			final File onLoadScript = new File(frame.cfg.chainedSkinsDir.getFile(frame.engine.getSkin()), "onload.bsh");
			if (onLoadScript.exists()) {
				// The lock is released as soon as the script is queued, not when the script
				// finishes.
				new Thread() {
					public void run() {
						// This thread waits for whoever holds MileNix.initializedOkMonitor; the
						// script then builds its Swing panel on the event thread.
						synchronized (MileNix.initializedOkMonitor) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									frame.executeScript(onLoadScript);
								}
							});
						}
					}
				}.start();
			}
		}
	};

	/**
	 * Order of choice: the "style" property in the skin's hints.jap if that file exists in styles,
	 * else (also when hints.jap is missing or unreadable) the first file listFiles returns, else ""
	 * when the folder is empty, missing or unreadable.
	 */
	private String getDefaultStyleForSkin(String skin) {
		Config cfg = Config.getConfig();
		File skinDir = cfg.chainedSkinsDir.getFile(skin);
		File stylesDir = new File(skinDir, "styles");
		try {
			Properties skinProps = IO.readPropertyFile(new File(skinDir, "hints.jap"));
			String styleProperty = skinProps.getProperty("style");
			if (styleProperty != null && new File(stylesDir, styleProperty).exists())
				return styleProperty;
		} catch (IOException ex) {
		}

		// Else, just use the first one.
		File[] styles = stylesDir.listFiles(new StyleFileFilter());
		if (styles != null && styles.length > 0)
			return styles[0].getName();
		else
			return "";
	}

	/**
	 * Null when the combo has no selection.
	 */
	String getSelectedSkin() {
		return (String) skin.getSelectedItem();
	}

	String getSelectedStyle() {
		return (String) style.getSelectedItem();
	}

	/**
	 * True means only changed items are made; "all" is selected by default.
	 */
	boolean isMakeChanges() {
		return makeChanges.isSelected();
	}
}
