package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.milenix.filterManager.FilterList;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixBorders;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Platform;
import se.dradedex.util.annotations.ToolTipText;

/**
 * The representation of an {@link se.dradedex.milenix.AlbumObject AlbumObject} in
 * the explorer.
 * <p>
 * It contains a thumbnail icon and the file name of the associated 
 * <code>AlbumObject</code>. It listens and reacts on <code>PropertyChanged</code> events.
 *
 */
@SuppressWarnings("serial")
public class MileNixObject extends JComponent implements Transferable, PropertyChangeListener {
	/**
	 * The flavor wraps this component class, and getTransferData hands over this very instance
	 * rather than a copy of the album object.
	 */
	public static DataFlavor mileNixObjectFlavor = new DataFlavor(MileNixObject.class, "MileNix object");
	/**
	 * An red X that indicates that the image has been excluded and will 
	 * not be part of the output
	 */
	private static Image excludedImage = new ImageIcon(MileNixObject.class.getResource("images/forbidden.png")).getImage();
	/**
	 * A small arrow indicating a link
	 */
	private Image linkImage;
	/**
	 * The album object tha is rendered
	 */
	public final AlbumObject ao;
	/**
	 * The containing explorer
	 */
	final JExplorerPanel explorer;
	/**
	 * The property editor open for this object, if any
	 */
	JPropertyEditor propertyEditor;
	/**
	 * Globally, the image used while the real icon is loading
	 */
	private static ImageIcon defaultImageIcon;
	
	/**
	 * Indexed by rating minus one: slot 0 holds "small.star1" and slot 4 holds "small.star5".
	 */
	private static ImageIcon[] stars = new ImageIcon[5];
	
	/**
	 * The <code>Selected</code> state of the object.
	 */
	private boolean selected;
	private boolean editing;
	private boolean rubberbanded;
	private boolean isMediaFile;
	/**
	 * The panel that holds the thumbnail image.
	 */
	private JPanel imagePanel = new JPanel();
	/**
	 * A panel that is displayed at the top of the thumbnail image and holds
	 * attached buttons.
	 */
	private JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 1));
	/**
	 * A panel that is displayed at the top of the thumbnail image, next to 
	 * the button panel. It holds various contextual information
	 */
	private JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 1));
	/**
	 * The thubnail image
	 */
	private JLabel image;
	/**
	 * The image file name
	 */
	private JLabel label;
	/**
	 * Used instead of the label when editing the name
	 */
	private JTextField nameField;
	/**
	 * Panel that holds the label and the text field.
	 */
	JPanel labelPanel;
	/**
	 * <code>True</code> if the image has been rendered.
	 */
	private boolean renderingDone = false;
	/**
	 * <code>True</code> if the panel has not been painted yet.
	 */
	private boolean firstPaint = true;
	
	/**
	 * A small message icon, used to indicate that this image has an associated comment
	 */
	private JLabel isCommentedStatus = createStatusLabel(Icons.getIcon("small.message"));
	/**
	 * A small folder icon that is displayed when this is the represnting AlbumObject
	 * in its folder
	 */
	@ToolTipText("ui.isFolderThumbnailToolTip")
	private JLabel isFolderThumbnailStatus = createStatusLabel(Icons.getIcon("small.folder"));
	/**
	 * A small movie icon that is displayed on top of media files
	 */
	@ToolTipText("ui.isMediaFileToolTip")
	private JLabel isMediaFileStatus = createStatusLabel(Icons.getIcon("small.film"));
	/**
	 * A small paint icon that is displayed if the image has filters
	 */
	@ToolTipText("ui.hasImageFiltersToolTip")
	private JLabel hasImageFiltersToolTip = createStatusLabel(Icons.getIcon("small.edited"));
	/**
	 * A small icon that is displayed when the original is included
	 */
	@ToolTipText("ui.hasOriginaToolTip")
	private JLabel hasOriginalStatus = createStatusLabel(Icons.getIcon("small.original"));
	/**
	 * Star icon that shows the rating of the image
	 */
	private JLabel ratingStatus = createStatusLabel(null);
	
	
	
	static {
		for (int i=1; i<=5; i++) {
			stars[i-1] = Icons.getIcon("small.star"+i);
		}
		// If this fails, defaultImageIcon stays null and displayable images start as an empty
		// label until renderIcon runs.
		try {
			defaultImageIcon = new ImageIcon(new File(Config.getConfig().progDir, "res/img.gif").toURL());
		} catch (Exception ex) {
			/* Ignored; the default icon stays unset */
		}
	}
	
	
	private static JLabel createStatusLabel(Icon icon) {
		JLabel label = new JLabel(icon);
		label.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		return label;
	}
	
	/**
	 * Runs on every paint, so the status icons follow changes that send no property event to this
	 * component.
	 */
	private void updateStatusIcons() {
		boolean isFolderThumbnail = false;
		if (explorer.context.currentFolder!=null) {
			AlbumObject rep = explorer.context.currentFolder.getRepresentingAlbumObject();
			// Shown only when the current folder's representing object equals this one. With no
			// current folder, the icon stays hidden.
			if (rep!=null && rep.equals(ao)) isFolderThumbnail = true;
		}
		isFolderThumbnailStatus.setVisible(isFolderThumbnail);

		isCommentedStatus.setVisible(ao.getComment().length()>0);

		Integer rating = (Integer)(ao.getProperties().get("rating"));
		// A missing rating, or one outside 1..5, hides the star. A rating of 3 selects stars[2].
		if (rating!=null && rating > 0 && rating <= 5) {
			if (ratingStatus==null) throw new RuntimeException("APAAADSDSS");
			// The icon and tool tip are replaced only when the rating differs, since this runs on
			// each paint.
			if (ratingStatus.getIcon()!=stars[rating-1]) {
				ratingStatus.setIcon(stars[rating-1]);
				ratingStatus.setToolTipText(Msg.get("ui.ratingToolTip", rating));
			}
			ratingStatus.setVisible(true);
		} else
			ratingStatus.setVisible(false);

		FilterList filterList = (FilterList)ao.getProperties().get("filterList"); //$NON-NLS-1$
		// No filter list, or a list at position 0, hides the edited icon.
		hasImageFiltersToolTip.setVisible(filterList!=null && filterList.getPosition()>0);

		isMediaFileStatus.setVisible(isMediaFile);
		
		Boolean includeOriginal = (Boolean)ao.getProperties().get("includeOriginal");
		// A missing includeOriginal property counts as false.
		hasOriginalStatus.setVisible(includeOriginal!=null && includeOriginal);
	}

	/*
	 * Please do not serialize me
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Serializing this component always fails with NotSerializableException.
		throw new NotSerializableException("MileNix Objects are not serializable");
	}
	
	/**
	 * Creates a new MileNixObject, with placeholder images. Use 
	 * {@link #renderIcon() renderIcon()} to load the actual images.
	 * @param ao The album object to create and icon for
	 * @param context The containing {@link JExplorerPanel JExplorerPanel}
	 */
	public MileNixObject(AlbumObject ao, final JExplorerPanel context) {
		this.ao = ao;
		this.explorer = context;
		// From here on, propertyChange refreshes name, tool tip and icon when the album object
		// reports changes.
		ao.addPropertyChangeListener(this);
		if (Platform.isMac())
			this.linkImage = new ImageIcon(MileNixObject.class.getResource("images/link_mac.png")).getImage();
		else
			this.linkImage = new ImageIcon(MileNixObject.class.getResource("images/link.png")).getImage();
		setLayout(new BorderLayout());

		try {
			// Displayable images get the placeholder and load later through renderIcon, so
			// renderingDone stays false. Other objects get their icon now and count as rendered.
			if (ao.isDisplayableImage()) {
				image = new JLabel(defaultImageIcon);
			} else {
				image = new JLabel(ao.getRepresentingIcon(context.iconBounds, false));
				renderingDone = true;
			}
		} catch (IOException ex) {
			image = new JLabel("No image");
			renderingDone = true;
		}
		// The thumbnail slot is fixed to the explorer's icon bounds, whatever size the placeholder
		// or the final icon has.
		image.setPreferredSize(context.iconBounds);
		// The label needs a layout so the overlay panel can sit on top of the icon in its NORTH
		// area.
		image.setLayout(new BorderLayout());
		buttonPanel.setOpaque(false);
		statusPanel.setOpaque(false);
		statusPanel.add(isFolderThumbnailStatus);
		statusPanel.add(isMediaFileStatus);
		statusPanel.add(hasImageFiltersToolTip);
		statusPanel.add(ratingStatus);
		statusPanel.add(isCommentedStatus);
		statusPanel.add(hasOriginalStatus);
		// The strut leaves 1 pixel to the right of the last status icon.
		statusPanel.add(Box.createHorizontalStrut(1));

		JPanel northPanel = new JPanel(new BorderLayout());
		northPanel.setOpaque(false);
		northPanel.add(buttonPanel, BorderLayout.WEST);
		northPanel.add(statusPanel, BorderLayout.EAST);
		image.add(northPanel, BorderLayout.NORTH);
		imagePanel.setLayout(new BorderLayout());
		imagePanel.setOpaque(false);
		imagePanel.add(image, BorderLayout.CENTER);
		this.add(imagePanel, BorderLayout.NORTH);
		// isMediaFile is only set further down, so the film icon appears from the next paint,
		// which calls this again.
		updateStatusIcons();

		label = new JLabel(ao.getName());
		
		label.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Label clicks are re-sourced to this component and shifted by labelPanel's
				// position, so the explorer's adapter sees this component's coordinates.
				e.setSource(MileNixObject.this);
				e.translatePoint(labelPanel.getX(), labelPanel.getY());
				explorer.context.mouseOnComponentAdapter.mousePressed(e);
			}
			public void mouseReleased(MouseEvent e) {
				e.setSource(MileNixObject.this);
				e.translatePoint(labelPanel.getX(), labelPanel.getY());
				explorer.context.mouseOnComponentAdapter.mouseReleased(e);
			}
		});
		
		label.setFont(labelFont);
		label.setOpaque(true);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		// The label is as wide as the icon, so names are centred under their thumbnails. Its
		// height stays the font's natural height.
		int labelW = context.iconBounds.width;
		int labelH = label.getPreferredSize().height;
		label.setPreferredSize(new Dimension(labelW, labelH));

		nameField = new JTextField();
		nameField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				setEditing(false);
			}
		});
		// Escape restores the current name first, so setEditing(false) sees no change and does not
		// rename. Enter commits whatever was typed.
		nameField.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {
				if (ke.getKeyCode()==KeyEvent.VK_ESCAPE) { 
					nameField.setText(ao.getName());
					setEditing(false);
				}
			}
		});
		if (!Platform.isMac())
			nameField.setFont(label.getFont());
		nameField.setText(label.getText());
		int nameFieldW = context.iconBounds.width;
		int nameFieldH = nameField.getPreferredSize().height;
		nameField.setPreferredSize(new Dimension(nameFieldW, nameFieldH));
		labelPanel = new JPanel();
		FlowLayout fl = new FlowLayout(FlowLayout.CENTER, 0, 3);
		labelPanel.setLayout(fl);
		labelPanel.setOpaque(false);
		labelPanel.add(label);
		// Sized to fit either the label or the text field, so swapping them while editing does not
		// change the layout. The height adds 3 pixels.
		int maxWidth = Math.max(label.getPreferredSize().width, nameField.getPreferredSize().width);
		int maxHeight = Math.max(label.getPreferredSize().height, nameField.getPreferredSize().height);
		labelPanel.setPreferredSize(new Dimension(maxWidth, maxHeight+3));
		this.add(labelPanel, BorderLayout.CENTER);
		// selected is still false here, so only the unselected look is applied and no selection
		// event fires.
		setSelected(selected);
		
		/*
		 * Check if the file representing this album object is a media file
		 * so that a film icon may be displayed. 
		 */
		File rep = ao.getRepresentingIconFile();
		// A representing icon file ending in ".thm", in any letter case, marks the object as a
		// media file.
		if (rep!=null && rep.getName().toLowerCase().endsWith(".thm"))
			isMediaFile = true;
		
		Msg.setTexts(this);
	}
	
	/**
	 * Associates a button with this <code>MileNixObject</code>.
	 */
	void attachEditButton(JButton editButton) {
		if (buttonPanel.getComponentCount()>0 && editButton==image.getComponent(0)) {
			editButton.setVisible(true);
			return;
		}
		// A component has a single parent, so the shared button is detached from its previous
		// container before it is added here.
		Container c = editButton.getParent();
		if (c!=null) c.remove(editButton);
		buttonPanel.add(editButton);
		editButton.setVisible(true);
	}
	
	/**
	 * Forces an update of the icon associated with the <code>AlbumObject</code>. 
	 * This triggeres an icon/image load in most cases.
	 * <p>
	 * This method will be called in {@link #propertyChange propertyChange} 
	 * when a <code>imageUpdated</code> message is received.
	 */
	void renderIcon() {
		// Loads synchronously. A failed load shows "Broken" and still marks rendering as done.
		try {
			image.setIcon(ao.getRepresentingIcon(explorer.iconBounds, false));
			renderingDone = true;
		} catch (IOException ex) {
			image.setText("Broken");
			renderingDone = true;
		}
	}
	
	/**
	 * Paints the children and overlays the link and excluded markers.
	 * The tool tip is updated on the first paint.
	 */
	public @Override void paintChildren(Graphics g) {
		// The tool tip, including its file-existence check, is first set only when the object is
		// actually painted.
		if (firstPaint) {
			updateToolTip();
			firstPaint = false;
		}
		Graphics2D g2d = (Graphics2D)g;
		super.paintChildren(g);
		// This should be done more centrally so that tag changes in other containers are also reflected
		updateStatusIcons();
		// Markers are drawn after the children so they lie on top. The link arrow sits at x=2,
		// with its bottom on the image bottom.
		if (ao.isLink()) {
			int ypos = image.getHeight() - linkImage.getHeight(null);
			g2d.drawImage(linkImage, 2, ypos, null);
		}
		if (!ao.isIncluded()) {
			// The cross is centred: a 160x120 image and a 32x32 cross put it at (64,44).
			g2d.drawImage(excludedImage, (image.getWidth()-excludedImage.getWidth(null))/2, (image.getHeight()-excludedImage.getHeight(null))/2, null);
		}
	}
	
	/**
	 * Reads if the image is currently masked as selected
	 * @return the selection mask of the current image
	 * @see {@link #setSelected(boolean)}
	 */
	public boolean isSelected() {
		return selected;
	}
	
	boolean isEditing() {
		return editing;
	}
	
	void setEditing(boolean editing) {
		// A repeated call with the same state is a no-op, so setSelected(false) never commits a
		// rename twice.
		if (this.editing==editing) return; // No change 
		this.editing = editing;
		if (editing) { // Show editable text field
			labelPanel.removeAll();
			labelPanel.add(nameField);
			nameField.setText(ao.getName());
			// The whole name is selected, so typing replaces it.
			nameField.setSelectionStart(0);
			nameField.setSelectionEnd(ao.getName().length());
			labelPanel.validate();
			nameField.requestFocusInWindow();
		} else {
			/* Commit the value and remove the text field */
			String newName = nameField.getText();
			// Only a changed name is passed on. After a rejected name, the label shows the name
			// the album object kept.
			if (!newName.equals(ao.getName()))
				setLabel(newName);
			label.setText(ao.getName());
			labelPanel.removeAll();
			labelPanel.add(label);
			updateToolTip();
			labelPanel.validate();
			repaint();
		}
	}
	
	private void updateToolTip() {
		label.setToolTipText(ao.getName());
        String comment = ao.getComment();
		// For a missing file, the component tool tip shows the broken-link message and the comment
		// tool tip is left as it was.
		if (!ao.getFile().exists()) // File is broken
			setToolTipText(Msg.get("edit.brokenLinkError", ao.getFile()));
		else {
			setToolTipText(ao.getFile().toString());
			if (comment!=null && comment.length()>0) {
				// Wrapped in html so Swing renders the comment as HTML in the tool tip.
				isCommentedStatus.setToolTipText("<html><body>" + ao.getComment() + "</body></html>");
			} else if (getToolTipText()!=null) {
				isCommentedStatus.setToolTipText(null);
			}
		}
	}
	
	/**
	 * Sets a new name. If the name cannot be set, beep and do nothing.
	 * Otherwise a <code>label</code> property change is fired.
	 * @param name the new name to assign to the associated <code>AlbumObject</code>.
	 */
	public void setLabel(String name) {
		String oldName = ao.getName();
		// The "label" event fires only when setName accepted the name, with the requested name as
		// its new value.
		if (!ao.setName(name)) 
			Toolkit.getDefaultToolkit().beep();
		else
			firePropertyChange("label", oldName, name);
	}
	
	/**
	 * Called during rubber band operation. Each object remembers its
	 * rubberbanded state and toggles its selection when that state changes.
	 * @param rubberbanded indicates if this icon is currently in the rubberbanded area
	 */
	public void setRubberbanded(boolean rubberbanded) {
		// This toggles rather than sets. Entering the band flips the selection and leaving flips
		// it back, so objects that were already selected are deselected while covered.
		if (this.rubberbanded!=rubberbanded) setSelected(!selected);
		this.rubberbanded = rubberbanded;
	}
	
	/**
	 * Resets the rubberbanded status.
	 */
	public void resetRubberbanded() {
		// Selection is left untouched, so the current selection is the starting point for the next
		// drag.
		rubberbanded = false;
	}
	
	/**
	 * Reads the included flag of the associated <code>AlbumObject</code>
	 * @return <code>true</code> if the image is included
	 */
	public boolean isIncluded() {
		return ao.isIncluded();
	}
	
	/**
	 * Modifies the included flag of the associated <code>AlbumObject</code>
	 * and repaints.
	 * @param included <code>true</code> if the image is included
	 */
	public void setIncluded(boolean included) {
		ao.setIncluded(included);
		repaint();
	}
	
	/**
	 * Sets the selected mark of the current <code>MileNixObject</code>.
	 * If the state has changed, the selection model of the {@link #explorer explorer} 
	 * will be notified.
	 * @param selected <code>true</code> if the object is selected
	 */
	public void setSelected(boolean selected) {
		boolean oldSelected = this.selected;
		this.selected = selected;
		if (selected) {
			imagePanel.setBorder(MileNixBorders.createSelectedImageBorder());
			label.setForeground(SystemColor.textHighlightText);
			label.setBackground(SystemColor.textHighlight);
		} else {
			// Deselecting also ends a name edit, which commits the typed name.
			setEditing(false);
			imagePanel.setBorder(MileNixBorders.createImageBorder());
			label.setForeground(SystemColor.textText);
			label.setBackground(SystemColor.text);
		}
		// The selection model hears only real changes, not repeated calls with the same state.
		if (selected!=oldSelected)
			explorer.selectionModel.objectSelected(this, selected);
	}

	/* ================== Methods of the Transferable interface ================== */
	
	/** @see java.awt.datatransfer.Transferable#getTransferData(DataFlavor) */
	public Object getTransferData(DataFlavor flavor) {
		// Any other flavor yields null.
		if (flavor.equals(mileNixObjectFlavor)) {
			return this;
		}
		return null;
	}
	
	/** @see java.awt.datatransfer.Transferable#getTransferDataFlavors() */
	public DataFlavor[] getTransferDataFlavors() {
		DataFlavor[] flavors = new DataFlavor[1];
		flavors[0] = mileNixObjectFlavor;
		return flavors;
	}
	
	/** @see java.awt.datatransfer.Transferable#isDataFlavorSupported(DataFlavor) */
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return mileNixObjectFlavor.equals(flavor);
	}
	
	
	
	/** @see java.beans.PropertyChangeListener#propertyChange(PropertyChangeEvent) */
	public void propertyChange(PropertyChangeEvent evt) {
		if ("comment".equals(evt.getPropertyName())) {
			updateToolTip();
	    } else if ("name".equals(evt.getPropertyName())) { //$NON-NLS-1$
    		label.setText(ao.getName());
		} else if ("orientation".equals(evt.getPropertyName())) { //$NON-NLS-1$
			// A new orientation or image reloads the icon at once. validate then picks up its
			// size.
			renderIcon();
			validate();
		} else if ("imageUpdated".equals(evt.getPropertyName())) { //$NON-NLS-1$
			renderIcon();
			validate();
		} else if ("linkRepaired".equals(evt.getPropertyName())) { //$NON-NLS-1$
			// A repaired link may change both the icon and the file-existence tool tip.
			renderIcon();
			updateToolTip();
			validate();
		}
	}
	
	public @Override String toString() {
		return getClass().getName()+" [name="+ao.getName()+"]";
	}
	
	
	/** 
	 * Returns <code>true</code> if the rendering process has finished
	 */
	public boolean isRenderingDone() {
		return renderingDone;
	}
	
	public static Image getCrossImage() {
		return excludedImage;
	}
	
	/**
	 * This is only used by the constructor, and statics are set before any instance exists, so its
	 * place at the end of the class is harmless.
	 */
	public final static Font labelFont = new Font("SansSerif", Font.PLAIN, 11); 
}
