/*
 * A dialog for editing an album object's comment and, for folders, its metadata title, beside a
 * scaled preview taken from the explorer's image cache. Previous and Next, also bound to Page Up
 * and Page Down, store the current edits, move the dialog to the neighbouring object the explorer
 * reports, and preload the object beyond it. OK stores and closes, while Cancel or Escape closes
 * without storing. The title rows are added or dropped when moving between a folder and a
 * non-folder, and the preview is rescaled whenever the dialog is resized.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JBackgroundPanel;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectMetadata;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixBorders;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

public class JPropertyEditor extends JDialog {

	AlbumObject ao;
	MileNixObject jao;
	final Component relativeTo;
	/**
	 * True when the current main panel layout includes the title rows. updateUI compares it with
	 * the current object to decide whether to rebuild.
	 */
	boolean isLastFolder = false;

	final ImageCache imageCache;
	ControlPanel mainPanel = new ControlPanel();
	ControlPanel metaPanel = new ControlPanel();
	JBackgroundPanel imagePanel = new JBackgroundPanel();
	JLabel titleLabel = new JLabel(Msg.getString("edit.titleLabel"));
	JLabel commentLabel = new JLabel(Msg.getString("edit.commentLabel"));
	JButton okButton = new JButton(Msg.getString("ok"));
	JButton cancelButton = new JButton(Msg.getString("cancel"));
	JButton previousButton;
	JButton nextButton;
	JTextArea commentArea = new JSmartTextArea(4, 32);
	JTextField title = new JTextField();

	Action previousImageAction;
	Action nextImageAction;

	/**
	 * The owner is jao's top-level ancestor cast to JFrame. Exceptions from init are only printed,
	 * so the dialog is still constructed.
	 */
	public JPropertyEditor(MileNixObject jao, Component relativeTo) {
		super((JFrame) jao.getTopLevelAncestor());
		imageCache = jao.explorer.context.imageCache;
		ao = jao.ao;
		this.jao = jao;
		this.relativeTo = relativeTo;

		try {
			init();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each part is written only when its text differs from the stored value. The comment goes both
	 * to the object and to its saved properties, then the explorer is repainted. An IOException in
	 * the comment step skips the title step.
	 */
	private void storeChanges() {
		try {
			// Store comment
			if (!commentArea.getText().equals(ao.getComment())) {
				ao.setComment(commentArea.getText());

				// Store in properties
				AlbumObjectProperties props = ao.getProperties();
				props.put("comment", commentArea.getText());
				props.save();

				// Alter displayed comment
				jao.explorer.repaint();
			}

			if (ao.isFolder()) {
				// Store title
				AlbumObjectMetadata meta = ao.getMetadata();
				if (!title.getText().equals(meta.getTitle())) {
					meta.setTitle(title.getText());
					ao.setMetadata(meta);
				}
			}
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
		}
	}

	/**
	 * A null destination, as at either end of the explorer, leaves the dialog unchanged. Edits are
	 * stored before reassigning, so they go to the object they were typed for. The propertyEditor
	 * link then moves from the old object to the new one.
	 */
	void moveTo(MileNixObject dest) {
		if (dest == null)
			return;

		// Save changes
		storeChanges();

		// Assign new MileNixObject
		jao.propertyEditor = null;
		jao = dest;
		jao.propertyEditor = this;
		ao = jao.ao;

		// An IOException while loading the image is ignored; the fields already show the new object.
		try {
			updateUI();
		} catch (IOException e) {
		}
	}

	private void init() throws Exception {
		// Set up layer, content pane and window

		getRootPane().setDefaultButton(okButton);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		commentArea.setLineWrap(true);
		commentArea.setWrapStyleWord(true);
		commentLabel.setLabelFor(commentArea);
		commentLabel.setDisplayedMnemonic('C');

		// Keys for moving to the previous and next object
		KeyStroke pgUp = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0);
		KeyStroke pgDown = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0);

		// After moving, preloads the object before the new one so that a further step back can be
		// served from the cache.
		previousImageAction = new AbstractAction(Msg.getString("wiz.back")) {
			public void actionPerformed(ActionEvent evt) {
				MileNixObject dest = jao.explorer.getPreviousComponent(jao);
				moveTo(dest);
				if (dest != null) {
					MileNixObject previous = dest.explorer
							.getPreviousComponent(dest);
					imageCache.preload(previous != null ? previous.ao : null);
				}
			}
		};
		previousImageAction.putValue(Action.ACCELERATOR_KEY, pgUp);
		nextImageAction = new AbstractAction(Msg.getString("wiz.next")) {
			public void actionPerformed(ActionEvent evt) {
				MileNixObject dest = jao.explorer.getNextComponent(jao);
				moveTo(dest);
				if (dest != null) {
					MileNixObject next = jao.explorer.getNextComponent(dest);
					imageCache.preload(next != null ? next.ao : null);
				}
			}
		};
		nextImageAction.putValue(Action.ACCELERATOR_KEY, pgDown);

		Action okAction = new AbstractAction() {
			public void actionPerformed(ActionEvent evt) {
				storeChanges();
				dispose();
			}
		};

		Action cancelAction = new AbstractAction() {
			public void actionPerformed(ActionEvent evt) {
				dispose();
			}
		};

		// Escape cancels the dialog
		JComponent c;
		String s;
		KeyStroke ks;
		// Escape is bound on the layered pane for the whole focused window, so it cancels from any
		// field.
		c = (JComponent) getLayeredPane();
		s = "cancel-dialog";
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		c.registerKeyboardAction(cancelAction, s, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Set up the buttons + image scroll
		previousButton = new JButton(previousImageAction);
		nextButton = new JButton(nextImageAction);

		// Add functionality to buttons
		cancelButton.addActionListener(cancelAction);
		okButton.addActionListener(okAction);

		Action prevComponent = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				((Component) e.getSource()).transferFocusBackward();
			}
		};

		Action nextComponent = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				((Component) e.getSource()).transferFocus();
			}
		};

		KeyStroke shiftTab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB,
				InputEvent.SHIFT_MASK);
		KeyStroke tab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);

		// These bindings make Tab and Shift-Tab in the comment area move focus instead of being
		// typed as text.
		commentArea.registerKeyboardAction(prevComponent, "prevComponent",
				shiftTab, JComponent.WHEN_FOCUSED);
		commentArea.registerKeyboardAction(nextComponent, "nextComponent",
				tab, JComponent.WHEN_FOCUSED);

		c = (JComponent) getContentPane();
		c.registerKeyboardAction(previousImageAction, "pgUpAction", pgUp, JComponent.WHEN_IN_FOCUSED_WINDOW);
		c.registerKeyboardAction(nextImageAction, "pgDownAction", pgDown, JComponent.WHEN_IN_FOCUSED_WINDOW);
		// The window-wide page keys are also bound directly on the comment area, so that while it
		// has focus they change objects rather than being handled as text area navigation.
		commentArea.registerKeyboardAction(previousImageAction, "pgUpAction", pgUp, JComponent.WHEN_FOCUSED);
		commentArea.registerKeyboardAction(nextImageAction, "pgDownAction", pgDown, JComponent.WHEN_FOCUSED);

		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Resize image
				try {
					updateIcon();
				} catch (IOException e1) {
				}
			}
		});

		// Do layout of components (pack later)
		c.setLayout(new RiverLayout(6, 6));
		c.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
		c.add("hfill vfill", mainPanel);
		c.add("br right", previousButton);
		c.add(nextButton);

		// Component order depends on OS
		if (MileNix.isMac()) {
			c.add(cancelButton);
			c.add(okButton);
			c.add(Box.createRigidArea(new Dimension(6, 1)));
		} else {
			c.add(okButton);
			c.add(cancelButton);
		}

		// Set up initial fixed height and update with image
		imagePanel.setPreferredSize(new Dimension(400, 400));
		imagePanel.setImageBorder(createImageBorder());

		layoutMainPanel();
		try {
			updateUI();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Preload the next one
		MileNixObject next = jao.explorer.getNextComponent(jao);
		imageCache.preload(next != null ? next.ao : null);

		setLocationRelativeTo(relativeTo);

		commentArea.requestFocus();
	}

	/**
	 * Three line borders, 1, 12 and 1 pixels wide, combined into one frame around the image.
	 */
	private Border createImageBorder() {
		Border[] b = {
				BorderFactory.createLineBorder(new Color(0x333333)),
				BorderFactory.createLineBorder(new Color(0xfffefa), 12),
				BorderFactory.createLineBorder(new Color(0xc0c0c0)) };
		return MileNixBorders.createCompoundBorder(b);
	}

	/**
	 * Adds the title rows only for folders and records the result in isLastFolder. When the layout
	 * is rebuilt, the caller clears mainPanel first, because every call adds its components again.
	 */
	private void layoutMainPanel() {
		JPanel imageContainer = new JPanel(new BorderLayout());
		imageContainer.add(imagePanel);

		mainPanel.add("hfill vfill", imageContainer);
		if (ao.isFolder()) {
			isLastFolder = true;
			mainPanel.add("p", titleLabel);
			mainPanel.add("br hfill", title);
			mainPanel.add("br", commentLabel);
		} else {
			isLastFolder = false;
			mainPanel.add("p", commentLabel);
		}
		mainPanel.add("br hfill", new JScrollPane(commentArea));

		pack();
	}

	private void updateUI() throws IOException {
		setTitle(Msg.getString("edit.propertyEditorTitle") + " "
				+ ao.getName());
		// Clearing the image first means a failed load leaves the panel empty rather than showing
		// the previous object.
		imagePanel.setBackgroundImage(null); // So old image doesn't stick
		titleLabel.setVisible(ao.isFolder());
		title.setVisible(ao.isFolder());

		if (ao.isFolder()) {
			title.setText(ao.getMetadata().getTitle());
		}
		commentArea.setText(ao.getComment());

		// For example, moving from a folder to an image finds isLastFolder true and isFolder
		// false, so the panel is rebuilt without the title rows.
		if (ao.isFolder() != isLastFolder) {
			mainPanel.removeAll();
			layoutMainPanel();
		}

		updateIcon();

	}

	/**
	 * Displayable images come from the cache and are scaled down to fit the panel. Other objects
	 * use their representing icon, requested at the panel's displayable size.
	 */
	private void updateIcon() throws IOException {
		if (ao.isDisplayableImage()) {
			Image closeup = imageCache.getImage(ao);
			closeup = scaleToFit(closeup, imagePanel.getDisplayableImageSize(),
					false);
			imagePanel.setBackgroundImage(closeup);
		} else {
			Image closeup = ao.getRepresentingIcon(imagePanel
					.getDisplayableImageSize(), false).getImage();
			imagePanel.setBackgroundImage(closeup);
		}
		imagePanel.repaint();
	}

	/**
	 * Divides both sides by the larger of the two ratios and scales only when both shrink, so
	 * images are never enlarged. Example: 800x600 in a 400x400 box gives ratios 2.0 and 1.5, hence
	 * 400x300. A 300x200 image gives 0.75, hence 400x266, which is not smaller, so the original is
	 * returned.
	 */
	private Image scaleToFit(Image image, Dimension boundingBox,
			boolean highQualityScaling) {
		int width = image.getWidth(this);
		int height = image.getHeight(this);

		double widthScale = (double) width / boundingBox.width;
		double heightScale = (double) height / boundingBox.height;
		double maxScale = Math.max(widthScale, heightScale);
		int newWidth = (int) ((double) width / maxScale);
		int newHeight = (int) ((double) height / maxScale);
		if (newWidth < width && newHeight < height) {
			return ImageCache.scale(image, newWidth, newHeight);
		}
		return image;
	}
}
