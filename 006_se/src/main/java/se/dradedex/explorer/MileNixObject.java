/*
 * A Swing component that shows one album entry as a thumbnail with its name beneath, draws status
 * badges over it, and offers itself as a drag-and-drop Transferable. The shared images load once
 * in the static block. The constructor subscribes to the entry's comment and name changes. It
 * either renders the real icon immediately or shows a default icon until renderIcon runs.
 * Selection is reported to the explorer's selection model only when it actually changes, and
 * rubber-band transitions flip it. Name editing swaps the label for a text field inside labelPanel
 * and hands the typed name to setLabel when editing ends.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixBorders;

/**
 * Wrapper for MileNix content that can be used in Lists/Viewers.
 */
public class MileNixObject extends JComponent implements Transferable, PropertyChangeListener {

	/**
	 * The only flavor this component offers, and the one getTransferData compares against. It is
	 * public and not final, so all instances read whatever value it currently holds.
	 */
	public static DataFlavor mileNixObjectFlavor = new DataFlavor(MileNixObject.class, "JJAlbum object");
	
	private static Image infoImage;
	private static Image miniFolderImage;
	/**
	 * Kept per instance because the constructor picks a platform-specific variant; the other
	 * images are static and shared by all instances.
	 */
	private Image linkImage;
	private static Image filmImage;
	private static Image excludedImage;
	private static ImageIcon defaultImageIcon;
	/**
	 * Horizontal step in pixels between badges in the row that paint draws at the top left.
	 */
	private static final int MINI_IMAGE_WIDTH = 16;
	
	public final static Font labelFont;

	public final AlbumObject ao;
	
	final JExplorerPanel explorer;
	
	private boolean selected;
	
	private boolean editing;
	
	/** 
	 * Whether this component is currently inside the rubber band; a change toggles the selection.
	 */
	private boolean rubberbanded;
	
	private boolean isMediaFile;
	
	private JPanel imagePanel;
	private JLabel image;
	private JLabel label;
	private JTextField nameField;
	JPanel labelPanel;
	
	/**
	 * Becomes true once the real icon or a text fallback is in place; displayable images stay
	 * false until renderIcon runs.
	 */
	private boolean renderingDone = false;
	/**
	 * Lets paint build the tooltip on the first paint rather than in the constructor.
	 */
	private boolean firstPaint = true;
	
	JPropertyEditor propertyEditor;
	
	static
	{
		infoImage = new ImageIcon(MileNixObject.class.getResource("images/message.png")).getImage();
		miniFolderImage = new ImageIcon(MileNixObject.class.getResource("images/minifolder_closed.png")).getImage();
		filmImage = new ImageIcon(MileNixObject.class.getResource("images/film.png")).getImage();
		excludedImage = new ImageIcon(MileNixObject.class.getResource("images/forbidden.png")).getImage();
		
		try
		{
			// Any failure here is swallowed and leaves defaultImageIcon null, so displayable
			// images would start with no icon in their image label.
			defaultImageIcon = new ImageIcon(new File(Config.getConfig().progDir, "res/img.gif").toURL());
		}
		catch (Exception e)
		{
		}
		
		labelFont = new Font("SansSerif", Font.PLAIN, 11);
	}
	
	/**
	 * Creates a panel for a thumbnail.
	 */
	public MileNixObject(final AlbumObject ao, final JExplorerPanel context)
	{
		this.imagePanel = new JPanel();
		
		this.ao = ao;
		this.explorer = context;
		
		// Listens for comment and name changes so the tooltip follows edits made elsewhere, for
		// example in the property editor.
		ao.addPropertyChangeListener("comment", this);
		ao.addPropertyChangeListener("name", this);
		
		if (MileNix.isMac())
		{
			this.linkImage = new ImageIcon(MileNixObject.class.getResource("images/link_mac.png")).getImage();
		}
		else
		{
			this.linkImage = new ImageIcon(MileNixObject.class.getResource("images/link.png")).getImage();
		}
		
		setLayout(new BorderLayout());
		try
		{
			if (ao.isDisplayableImage())
			{
				// Displayable images get default icon until set representing icon is done
				// Others get their representing icon right away
				this.image = new JLabel(defaultImageIcon);
			}
			else
			{		
				// An IOException from either branch goes to the catch below, which shows text
				// instead and still marks rendering done, so isRenderingDone reports true.
				this.image = new JLabel(ao.getRepresentingIcon(context.iconBounds, false));
				renderingDone = true;
			}
		}
		catch (IOException ex)
		{
			this.image = new JLabel("No image");
			renderingDone = true;
		}
		
		image.setPreferredSize(context.iconBounds);
		
		imagePanel.setLayout(new BorderLayout());
		imagePanel.setOpaque(false);
		imagePanel.add(image, BorderLayout.NORTH);
		
		add(imagePanel, BorderLayout.NORTH);
		
		this.label = new JLabel(ao.getName());
		label.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e) 
			{
				// Mouse events on the label are re-targeted to this component and shifted by
				// labelPanel's position, so the explorer's shared adapter treats them like presses
				// on the thumbnail itself.
				e.setSource(MileNixObject.this);
				e.translatePoint(labelPanel.getX(), labelPanel.getY());
				explorer.context.mouseOnComponentAdapter.mousePressed(e);
            }
            public void mouseReleased(MouseEvent e)
            {
				e.setSource(MileNixObject.this);
				e.translatePoint(labelPanel.getX(), labelPanel.getY());
				explorer.context.mouseOnComponentAdapter.mouseReleased(e);
            }
		});
		
		label.setFont(labelFont);
		label.setOpaque(true);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		// The label width is pinned to the icon width so a long name cannot widen the cell; the
		// height keeps the font-based preferred height.
		int labelW = context.iconBounds.width;
		int labelH = label.getPreferredSize().height;
		label.setPreferredSize(new Dimension(labelW, labelH));
		
		nameField = new JTextField();
		nameField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Enter commits the typed name through setEditing(false).
				setEditing(false);
			}
		});
		nameField.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent ke)
			{
				if (ke.getKeyCode() == KeyEvent.VK_ESCAPE)
				{
					// Escape first restores the current name, so setEditing(false) sees no change
					// and does not rename.
					nameField.setText(ao.getName());
					setEditing(false);
				}
			}
		});
		if (!MileNix.isMac())
		{
			// On non-Mac platforms the field uses the label font so the swap does not change text
			// size; on Mac it keeps its own font.
			nameField.setFont(label.getFont());
		}
		nameField.setText(label.getText());
		int nameFieldW = context.iconBounds.width;
		int nameFieldH = nameField.getPreferredSize().height;
		nameField.setPreferredSize(new Dimension(nameFieldW, nameFieldH));
		
		labelPanel = new JPanel();
		FlowLayout fl = new FlowLayout(FlowLayout.CENTER, 0, 3);
		labelPanel.setLayout(fl);
		labelPanel.setOpaque(false);
		labelPanel.add(label);
		// labelPanel is sized to the larger of label and field plus the FlowLayout's 3-pixel gap,
		// so swapping them does not change layout. For example, a label 18 high and a field 20
		// high give a panel 23 high.
		int maxWidth = Math.max(label.getPreferredSize().width, nameField.getPreferredSize().width);
		int maxHeight = Math.max(label.getPreferredSize().height, nameField.getPreferredSize().height);
		labelPanel.setPreferredSize(new Dimension(maxWidth, maxHeight+3));
		add(labelPanel, BorderLayout.CENTER);
		
		// The field still holds false here, so this applies the unselected border and colours
		// without notifying the selection model. Its setEditing(false) call returns early.
		setSelected(selected);
		
		File rep = ao.getRepresentingIconFile();
		// A representing icon file whose name ends in ".THM" (matched case-sensitively) marks a
		// media entry, which paint shows with the film badge.
		if (rep != null && rep.getName().endsWith(".THM"))
		{
			isMediaFile = true;
		}
	}


	/**
	 * Swaps the default icon for the real one at the explorer's icon size; on IOException the
	 * label shows "Broken" and rendering still counts as done.
	 */
	void renderIcon()
	{
		try
		{
			image.setIcon(ao.getRepresentingIcon(explorer.iconBounds, false));
			renderingDone = true;
		}
		catch (IOException ex)
		{
			image.setText("Broken");
			renderingDone = true;
		}
	}


	/**
	 * Paints the thumbnail and overlays its status icons.
	 */
    public void paint(Graphics g)
    {
    	// Each drawn badge moves xpos right by MINI_IMAGE_WIDTH. A commented media entry gets the
    	// info badge at x=1 and the film badge at 2+16=18.
    	int xpos = 2;
    	
    	if (firstPaint)
    	{
    		updateToolTip();
    		firstPaint = false;
    	}
    	
		Graphics2D g2d = (Graphics2D) g;
		// Children are painted first so the badges land on top of the thumbnail.
		super.paint(g);
		if (ao.getComment().length() > 0)
		{
			g2d.drawImage(infoImage, 1, 2, null);
			xpos += MINI_IMAGE_WIDTH;
		}

		// The folder badge appears only when this entry's file is the one the current folder uses
		// as its representing icon.
		if (explorer.context.currentFolder != null)
		{
			File rep = explorer.context.currentFolder.getRepresentingIconFile();
			if (rep != null && rep.equals(ao.getFile()))
			{
				// Draw the image icon for a folder representing file
				g2d.drawImage(miniFolderImage, xpos, 2, null);
				xpos += MINI_IMAGE_WIDTH;
			}
		}
		
		if (isMediaFile)
		{
			g2d.drawImage(filmImage, xpos, 2, null);
			xpos += MINI_IMAGE_WIDTH;
		}
		
		if (ao.isLink())
		{
			// Draw link icon on image bottom left corner
			int ypos = image.getHeight() - linkImage.getHeight(null);
			g2d.drawImage(linkImage, 2, ypos, null);
		}
		
		if (!ao.isIncluded())
		{
			// Draw the excluded marker on image center
			g2d.drawImage(
				excludedImage,
				(image.getWidth() - excludedImage.getWidth(null)) / 2, 
				(image.getHeight() - excludedImage.getHeight(null)) / 2,
				null);
		}
	}
	
	public boolean isSelected()
	{
		return selected;
	}
	
	boolean isEditing()
	{
		return editing;
	}
	
	/**
	 * Switches between the name label and the name editor; leaving edit mode applies the typed name.
	 * @param editing Turn name editing on or off.
	 */
	void setEditing(boolean editing)
	{
		// Repeated calls with the same value do nothing, which lets setSelected call
		// setEditing(false) on every deselect.
		if (this.editing == editing) return;
		
		this.editing = editing;
		
		if (editing)
		{
			labelPanel.removeAll();
			labelPanel.add(nameField);
			nameField.setText(ao.getName());
			// The whole name is preselected so typing replaces it.
			nameField.setSelectionStart(0);
			nameField.setSelectionEnd(ao.getName().length());
			labelPanel.validate();
			// Focus must reach the field for Enter and Escape to be handled.
			nameField.requestFocus();
		}
		else
		{
			// Only a differing name goes to setLabel. The label is then reloaded from ao, so a
			// rejected rename shows the old name again.
			String newName = nameField.getText();
			if (!newName.equals(ao.getName()))
			{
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
	
	private void updateToolTip()
	{
		label.setToolTipText(ao.getName());
		String comment = ao.getComment();
		if (comment != null && comment.length() > 0)
		{
			// Wrapping the comment in html tags makes Swing render the tooltip as HTML; the name
			// is the label's own tooltip.
			setToolTipText("<html><body>"+ao.getComment()+"</body></html>");
		}
		else
		{
			if (getToolTipText() != null) setToolTipText(null);
		}
	}
	
	public void setLabel(String name)
	{
		String oldName = ao.getName();
		// If ao.setName returns false, it beeps and leaves the name unchanged. If it returns true,
		// a "label" change with old and new names is fired on this component.
		if (!ao.setName(name))
		{
			// Beep if the name change is rejected
			Toolkit.getDefaultToolkit().beep();
		}
		else
		{
			firePropertyChange("label", oldName, name);
		}
	}
	
	public void setRubberbanded(boolean rubberbanded)
	{
		// Every entry into or exit from the band flips selection. A component selected before the
		// drag becomes unselected when covered and selected again when uncovered.
		if (this.rubberbanded != rubberbanded)
		{
			setSelected(!this.selected);
		}
		
		this.rubberbanded = rubberbanded;
	}
	
	public void resetRubberbanded()
	{
		// Clears the flag without touching selection, so the next band starts from "outside".
		this.rubberbanded = false;
	}
	
	public boolean isIncluded()
	{
		return ao.isIncluded();
	}

	/**
	 * Sets the include property to value and updates the display appropriately.
	 */
	public void setIncluded(boolean included)
	{
		ao.setIncluded(included);
		// The excluded marker is drawn in paint, so a repaint shows or hides it.
		repaint();
	}

	public void setSelected(boolean selected)
	{
		boolean oldSelected = this.selected;
		this.selected = selected;
		if (selected)
		{
			imagePanel.setBorder(MileNixBorders.createSelectedImageBorder());
			label.setForeground(SystemColor.textHighlightText);
			label.setBackground(SystemColor.textHighlight);
		}
		else
		{
			// Deselecting ends any name edit, which commits the typed name.
			setEditing(false);
			imagePanel.setBorder(MileNixBorders.createImageBorder());
			label.setForeground(SystemColor.textText);
			label.setBackground(SystemColor.text);
		}
        if (selected != oldSelected)
        {
        	explorer.selectionModel.objectSelected(this, selected);
        }
	}
	
	public Object getTransferData(DataFlavor flavor)
	{
		if (flavor.equals(mileNixObjectFlavor))
		{
			// The component itself is the payload; unmatched flavors give null rather than
			// throwing.
			return this;
		}
		return null;
	}
	
	public DataFlavor[] getTransferDataFlavors()
	{
		DataFlavor[] flavors = { mileNixObjectFlavor };
		return flavors;
	}
	
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return mileNixObjectFlavor.equals(flavor);
	}
	
	public void openPropertyEditor()
	{
		openPropertyEditor(this);
	}
	
	public void openPropertyEditor(Component relativeTo)
	{
		// At most one editor per component: an open one is reused, and windowClosed clears the
		// field so the next call builds a new one. The explorer shows a wait cursor while it is
		// built.
		if (propertyEditor == null)
		{
			explorer.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			propertyEditor = new JPropertyEditor(this, relativeTo);
			propertyEditor.addWindowListener(new WindowAdapter()
			{
				public void windowClosed(WindowEvent e)
				{
					propertyEditor = null;
				}
			});
			explorer.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
		propertyEditor.setVisible(true);
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		// Both properties refresh the whole tooltip, so each event updates the name and comment
		// tooltips together.
		if ("comment".equals(evt.getPropertyName()))
		{
			updateToolTip();
		}
		if ("name".equals(evt.getPropertyName()))
		{
			updateToolTip();
		}
	}
	
	public String toString()
	{
		return getClass().getName() + " [name=" + ao.getName() + "]";
	}
	
	public boolean isRenderingDone()
	{
		return renderingDone;
	}
	
	public static Image getCrossImage()
	{
		return excludedImage;
	}
}
