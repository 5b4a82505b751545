package se.dradedex.explorer;

import java.awt.BorderLayout;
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

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.milenix.filterManager.FilterList;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixBorders;
import se.dradedex.milenix.Msg;

/**
 * A JComponent based on a AlbumObject. It has a
 * miniature image and a label that can be edited. 
 * Supports drag and drop using the mileNixObjectFlavor flavour.
 */
public class MileNixObject extends JComponent
    implements Transferable, PropertyChangeListener
{
    /** The data flavor for these objects */
    public static DataFlavor mileNixObjectFlavor = new DataFlavor(MileNixObject.class, "MileNix object");

    /** Mini images painted on top of the image to show its extra data */
    private static Image infoImage;
    private static Image miniFolderImage;
    private static Image filmImage;
    private static Image excludedImage;
    private static Image editImage;
    private static Image originalImage;
    private static Image[] starImages;
    static {
	    infoImage = new ImageIcon(MileNixObject.class.getResource("images/message.png")).getImage();
	    miniFolderImage = new ImageIcon(MileNixObject.class.getResource("images/minifolder_closed.png")).getImage();
	    filmImage = new ImageIcon(MileNixObject.class.getResource("images/film.png")).getImage();
	    excludedImage = new ImageIcon(MileNixObject.class.getResource("images/forbidden.png")).getImage();
	    editImage = new ImageIcon(MileNixObject.class.getResource("images/edit.png")).getImage();
	    originalImage = new ImageIcon(MileNixObject.class.getResource("images/original.png")).getImage();
    	starImages = new Image[5];
	    try {
    		defaultImageIcon = new ImageIcon(new File(Config.getConfig().progDir,"res/img.gif").toURL());
            for (int i=1;i<=5;i++) {
            	// Slot i-1 holds the image for a rating of i.
            	starImages[i-1] = new ImageIcon(MileNixObject.class.getResource("images/star_yellow_"+i+".png")).getImage();
            }
            
	    } catch (Exception ex){
	    }
    }       
        
    /** The "link" icon */
    private Image linkImage;
    
    /** The default image icon used */
    private static ImageIcon defaultImageIcon;

    /** Width in pixels of a mini image */ 
    private static final int MINI_IMAGE_WIDTH = 16;

    /** Space between mini images icon in pixels */ 
    private static final int MINI_IMAGE_SPACE = 2;
    
    public static final Font labelFont = new Font("SansSerif", Font.PLAIN, 11);

    /** The underlying AlbumObject */
    public final AlbumObject ao;

    /** The explorer this mileNixObject belongs to */ 
    final JExplorerPanel explorer;
    
    /** Is this object selected? */
    private boolean selected;

    /** Is this object being edited? */
    private boolean editing;

    /** Is this object selected due to rubberbanding? */
    private boolean rubberbanded;

    private boolean isMediaFile;

    /** The panel containing the image */
    private JPanel imagePanel = new JPanel();

    /** The picture, as a JLabel */
    private JLabel image;

    /** The label, as a JLabel. */
    private JLabel label;

    /** The textfield to enter label. */
    private JTextField nameField;

    /** The panel containing either the label or the namefield, depending upon 'editing'. */
    JPanel labelPanel;

    
    /**
     * JComponent is Serializable, but serializing this component always fails here, so the album
     * object and explorer it holds are never written.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        throw new NotSerializableException("MileNix Objects are not serializable");
    }
    
    private boolean renderingDone = false;

    /**
     * Constructs a new MileNixObject from an AlbumObject.
     * @param ao The AlbumObject to graphically represent. 
     * @param explorer The parent explorer panel.
     */
    public MileNixObject(AlbumObject ao, final JExplorerPanel explorer) { 
        this.ao = ao;
        this.explorer = explorer;
        ao.addPropertyChangeListener(this);
        
        if (MileNix.isMac()) {
            // Each instance loads its own link icon, with a separate image on Mac.
            linkImage = new ImageIcon(MileNixObject.class.getResource("images/link_mac.png")).getImage();
        } else {
            linkImage = new ImageIcon(MileNixObject.class.getResource("images/link.png")).getImage();
        }

        setLayout(new BorderLayout());
        // Build image
        try {
            // Displayable images start with the shared default icon and stay not rendered until
            // renderIcon supplies the thumbnail. Other objects get their icon now and count as
            // rendered at once.
            if (ao.isDisplayableImage()) {
                image = new JLabel(defaultImageIcon);
            } else {
                image = new JLabel(ao.getRepresentingIcon(explorer.iconBounds, false));
                renderingDone = true;
            }
        } catch (IOException ex) {
            // A failed icon still counts as rendered, so isRenderingDone never reports it as
            // pending.
            image = new JLabel("No image");
            renderingDone = true;
        }
        image.setPreferredSize(explorer.iconBounds);
        imagePanel.setLayout(new BorderLayout());
        imagePanel.setOpaque(false);
        imagePanel.add(image, BorderLayout.NORTH);
        add(imagePanel, BorderLayout.NORTH);

        // Build label 
        label = new JLabel(ao.getName());
        // Presses on the label are re-sourced to this component and shifted by labelPanel's
        // offset, so the adapter sees points in this component's coordinates.
        label.addMouseListener(new MouseAdapter() { // Pass mouse events to enclosing focusable component, and not this label
            public void mousePressed(MouseEvent e) {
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
        int labelW = explorer.iconBounds.width;
        int labelH = label.getPreferredSize().height;
        label.setPreferredSize(new Dimension(labelW, labelH));

        // Build nameField
        nameField = new JTextField();
        nameField.addActionListener(new ActionListener() { // Stop editing on RETURN
            public void actionPerformed(ActionEvent ae) {
                setEditing(false);
            }
        });
        nameField.addKeyListener(new KeyAdapter() { // Stop editing on ESC
            public void keyPressed(KeyEvent ke) {
                if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    // Restoring the current name first makes the commit branch of setEditing see
                    // no change, so ESC never renames.
                    nameField.setText(ao.getName());
                    setEditing(false); 
                }
            }
        });
        // On Mac the field keeps its default font.
        if (!MileNix.isMac()) nameField.setFont(label.getFont());
        nameField.setText(label.getText());
        int nameFieldW = explorer.iconBounds.width;
        int nameFieldH = nameField.getPreferredSize().height;
        nameField.setPreferredSize(new Dimension(nameFieldW, nameFieldH));

        // Build labelPanel
        labelPanel = new JPanel();
        FlowLayout fl = new FlowLayout(FlowLayout.CENTER, 0, 3);
        labelPanel.setLayout(fl);
        labelPanel.setOpaque(false); 
        labelPanel.add(label);

        int maxWidth = Math.max(label.getPreferredSize().width, nameField.getPreferredSize().width);
        int maxHeight = Math.max(label.getPreferredSize().height, nameField.getPreferredSize().height);
        // Sized to the larger of label and field so swapping them while editing does not change
        // the layout. The extra 3 matches the FlowLayout vertical gap: with a label 16 high and a
        // field 20 high, the height is 23.
        labelPanel.setPreferredSize(new Dimension(maxWidth, maxHeight + 3));
        add(labelPanel, BorderLayout.CENTER);
        
        // Applies the unselected border and colours. The selection model is not notified, because
        // the old and new values are both false.
        setSelected(selected);
        
        File rep = ao.getRepresentingIconFile();
        // Decided once from the representing file. Later property changes do not update it.
        if (rep != null && rep.getName().toLowerCase().endsWith(".thm")) {
        	isMediaFile = true;
        }
    }
    
    void renderIcon() {
        try {
            // On failure the label keeps its current icon, shows the text "Broken" and still
            // counts as rendered.
            image.setIcon(ao.getRepresentingIcon(explorer.iconBounds, false));
            renderingDone = true;
        } catch (IOException ex) {
            image.setText("Broken");
            renderingDone = true;
        }
    }
    
    private boolean firstPaint = true;
    
    /**
     * Paints this component and overlays status icons on top of the image.
     * @param g The graphics context
     */
    public void paint(Graphics g) {
        int xpos = 1;
    	
    	// The tooltip is built lazily on the first paint. It checks whether the file exists.
    	if (firstPaint) {
    		updateToolTip();
    		firstPaint = false;
    	}
    	
        Graphics2D g2d = (Graphics2D)g;

        // Children are painted first so the status icons land on top of the image.
        super.paint(g);    		

        // Is this image the representing image for the current folder?
        if (explorer.context.currentFolder != null) {
        	AlbumObject rep = explorer.context.currentFolder.getRepresentingAlbumObject();
        	if (rep != null && rep.equals(ao)) {
        		// Icons run left to right along the top, each advancing 18 pixels. Folder, star
        		// and edit icons sit at x = 1, 19 and 37.
        		g2d.drawImage(miniFolderImage, xpos, 2, null);
        		xpos += MINI_IMAGE_WIDTH + MINI_IMAGE_SPACE;
        	}
        }
        
        if (ao.getComment().length() > 0) {
        	g2d.drawImage(infoImage, xpos, 2, null);
        	// The info icon advances 17 pixels, not 18.
        	xpos += 17;
        }        
        
        // Draw stars if rating != 0
        Integer rating = (Integer)ao.getProperties().get("rating");
        
        if (rating != null){
        	// Ratings outside 1..5 draw nothing. A rating of 3 uses starImages[2].
        	if (rating.intValue()>0 && rating.intValue()<=5)
        	{
        		g2d.drawImage(starImages[rating.intValue()-1], xpos, 2, null);
        		xpos += MINI_IMAGE_WIDTH + MINI_IMAGE_SPACE;
        	}

        }	

        // Has it been modified?
        FilterList filterList = (FilterList)ao.getProperties().get("filterList");
        // Marked as edited only when the filter list position is above 0.
        if (filterList != null && filterList.getPosition() > 0) {
        	g2d.drawImage(editImage, xpos, 1, null);
        	xpos += MINI_IMAGE_WIDTH + MINI_IMAGE_SPACE;
        }
        
        // Is it a movie or a sound?
        if (isMediaFile) {
        	g2d.drawImage(filmImage, xpos, 2, null);
        	xpos += MINI_IMAGE_WIDTH + MINI_IMAGE_SPACE;
        }
        
        // Is the original included?
        Boolean includeOriginal = (Boolean)ao.getProperties().get("includeOriginal");
        // The Boolean is unboxed only after the null check.
        if (includeOriginal != null && includeOriginal) {
        	g2d.drawImage(originalImage, xpos, 2, null);
        	xpos += MINI_IMAGE_WIDTH + MINI_IMAGE_SPACE;
        }

        // Draw a "link" arrow, if necessary.
        // The position of this arrow needs to be calculated on each paint, since the
        // height of the image varies.
        if (ao.isLink()) {
            int ypos =  image.getHeight() - linkImage.getHeight(null);
            g2d.drawImage(linkImage, 2, ypos, null);
        }

        // Draw 'X' for excluded elements
        if (!ao.isIncluded()) {
            // Centered on the image label: (width - iconWidth) / 2 on each axis.
            g2d.drawImage(excludedImage, 
                (image.getWidth() - excludedImage.getWidth(null)) / 2,
                (image.getHeight() - excludedImage.getHeight(null)) / 2,
                null
            );
        }
    }

    /**
     * Is this object currently selected?
     * @return true if it is selected, false if not.
     */
    public boolean isSelected() {
        return selected;
    }
    
    /** 
     * Is this object currently being edited?
     * @return true if it is edited, false otherwise.
     */
    boolean isEditing() {
        return editing;
    }

    /**
     * Edit the label of this object.
     */
    void setEditing(boolean editing) {
        // Returns when the state is unchanged. This matters because every deselect calls
        // setEditing(false).
        if (this.editing == editing) {
            return;
        } 
        this.editing = editing;
        if (editing) { 
            labelPanel.removeAll();
            labelPanel.add(nameField);
            nameField.setText(ao.getName());
            // The whole name is selected so typing replaces it. The validate runs before the focus
            // request so the new field is laid out first.
            nameField.setSelectionStart(0);
            nameField.setSelectionEnd(ao.getName().length());
            labelPanel.validate();
            nameField.requestFocusInWindow();
        } else {
            // The rename happens only if the text differs. The label then shows ao.getName(), so a
            // rejected name reverts to the old one.
            String newName = nameField.getText();
            if (!newName.equals(ao.getName())) {
                setLabel(newName);
            }
            label.setText(ao.getName());
            labelPanel.removeAll();
            labelPanel.add(label);
            updateToolTip();
            labelPanel.validate();
            repaint();
        }
    }

    /**
     * Update the tooltip to the current values.
     */
    private void updateToolTip() {
        label.setToolTipText(ao.getName());
        String comment = ao.getComment();
        // A missing file takes precedence over the comment. The comment is wrapped in HTML so
        // Swing renders it as markup.
        if (!ao.getFile().exists()) {
        	setToolTipText(Msg.get("edit.brokenLinkError", ao.getFile()));
        } else if (comment != null && comment.length() > 0) {
            setToolTipText("<html><body>" + ao.getComment() + "</body></html>");
        } else if (getToolTipText() != null) {            
            setToolTipText(null);
        }
    }
    
    /**
     * Change the label of this object. This method 
     * is called when the nameField component is edited.
     */
    public void setLabel(String name) {
        String oldName = ao.getName();
        // A false return from setName means the name was rejected: it beeps and fires no event. On
        // success a "label" change carries the old and new names.
        if (!ao.setName(name)) {
            Toolkit.getDefaultToolkit().beep();
        } else {
            firePropertyChange("label", oldName, name);
        }
    }

    /**
     * Indicate that this object is selected as a part of
     * a rubberbanding session. 
     */
    public void setRubberbanded(final boolean rubberbanded) {
        // Entering or leaving the rubber band toggles selection rather than setting it. An object
        // selected before the drag is therefore deselected while covered and selected again once
        // it leaves the band.
        if (this.rubberbanded != rubberbanded) {
            setSelected(!selected);
        }
        this.rubberbanded = rubberbanded;
    }

    /**
     * Reset the rubberbanded property of this image.
     */
    public void resetRubberbanded() {
        rubberbanded = false;
    }

    public boolean isIncluded() {
        return ao.isIncluded();
    }

    public void setIncluded(boolean included) {
        ao.setIncluded(included);
        repaint();
    }
    
    public void setSelected(boolean selected) {
        boolean oldSelected = this.selected;
        this.selected = selected;
        if (selected) {
            imagePanel.setBorder(MileNixBorders.createSelectedImageBorder()); 
            label.setForeground(SystemColor.textHighlightText);
            label.setBackground(SystemColor.textHighlight);
        } else {
            // Deselecting ends any edit, which commits the typed name.
            setEditing(false);
            imagePanel.setBorder(MileNixBorders.createImageBorder()); 
            label.setForeground(SystemColor.textText);
            label.setBackground(SystemColor.text);
        }
        // The selection model hears only of real changes.
        if (selected != oldSelected) {
            explorer.selectionModel.objectSelected(this, selected);
        }
    }

    // Implementation of Transferable in order to support DnD
    public Object getTransferData(DataFlavor flavor) {
        // Returns this component for its own flavor and null for any other.
        if (flavor.equals(mileNixObjectFlavor)) {
            return this;
        }
        return null;
    }

    public DataFlavor[] getTransferDataFlavors() {
        DataFlavor[] flavors = { mileNixObjectFlavor };
        return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return mileNixObjectFlavor.equals(flavor);
    }

    // Implementation of PropertyChangeListener
    public void propertyChange(PropertyChangeEvent evt) {
        if ("comment".equals(evt.getPropertyName())) {
            updateToolTip();
        } else if ("name".equals(evt.getPropertyName())) {
            label.setText(ao.getName());
        } else if ("orientation".equals(evt.getPropertyName())) {
            renderIcon();
            validate();
        } else if ("imageUpdated".equals(evt.getPropertyName())) {
            renderIcon();
            validate();
        } else if ("linkRepaired".equals(evt.getPropertyName())) {
            renderIcon();
            updateToolTip();
            validate();
        }
    }
    
    public String toString() {
      return this.getClass().getName() + " [name=" + ao.getName() + "]";
    }

    public boolean isRenderingDone() {
        return renderingDone;
    }

    public static Image getCrossImage() {
        return excludedImage;
    }
}
