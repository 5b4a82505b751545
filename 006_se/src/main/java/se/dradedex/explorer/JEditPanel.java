/*
 * Shows one album object in an editor: its image, with any stored filter stack applied and shrunk
 * to fit, or an icon for objects that are not displayable images, beside a filter list and a
 * property panel, with previous/next navigation and OK/Cancel buttons. setJAO sets the shared
 * ao/jao pair and then refreshUI updates the title, the comment and, through updateImage, the
 * picture. useFilter puts one filter into the FilterManager, sends the image panel's mouse and key
 * events to it, and swaps the button row for the filter manager's controls. filterMenuClosed
 * reverses these steps and can store the filter stack in the object's properties, which
 * updateImage reads back later.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

import net.milenix.filterManager.FilterManager;
import net.milenix.filterManager.FilterManagerFriend;
import net.milenix.filterManager.FilterStack;
import net.milenix.filterManager.MileNixImageFilterInterface;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JBackgroundPanel;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.milenix.AlbumImage;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * Panel for editing of photos. It shows a control panel,
 * a property panel possibly with a filter UI drawing the
 * MileNix filters.
 */
@SuppressWarnings("serial")
public class JEditPanel extends JPanel implements FilterManagerFriend
{
    public static final String NAME = "editPanel";

    /**
     * Pixel offset from the image's top-left corner at which the cross is drawn over objects that
     * are not included.
     */
    private static final int CROSS_PADDING = 20;
    
    final private MileNixExplorer context;
    /**
     * ao is always jao.ao; setJAO sets both together, and both stay null until its first call.
     */
    AlbumObject ao;
    MileNixObject jao;
    boolean isLastFolder = false;
    ControlPanel metaPanel = new ControlPanel();
    JBackgroundPanel imagePanel;
    JSplitPane vSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    /**
     * Switches filterPanel between the "filtersPanel" card (the filter list) and the "filterUI"
     * card (the active filter's own controls).
     */
    private CardLayout filterPanelViewMode = new CardLayout();
    JPanel filterPanel = new JPanel(filterPanelViewMode);
    JFiltersPanel filtersPanel = new JFiltersPanel(this);
    FilterManager filterManager = new FilterManager(this);
    /**
     * The filter that useFilter registered as a listener on imagePanel; filterMenuClosed removes
     * those listeners and sets this back to null.
     */
    MileNixImageFilterInterface currentFilter;
    JPanel filterUI;
    /**
     * Takes buttonPanel's place at the bottom while a filter is active.
     */
    JPanel filterManagerControls;
    JPropertyPanel propertyPanel = new JPropertyPanel();
    JSplitPane hSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    JPanel buttonPanel = new ControlPanel();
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
     * Unscaled cached image of ao that useFilter gives to the filter manager.
     */
    BufferedImage bufferedImage;
    
    public JEditPanel(MileNixExplorer context)
    {
        super();
        this.context = context;
        // A failure in init is only printed, so the panel can be left partly built.
        try
        {
            init();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * @param jao The MileNixObject, to be THE object to make available for photo editing
     */
    public void setJAO(MileNixObject jao)
    {
        // jao must be non-null. An IOException from refreshing is shown to the user, and the panel keeps
        // whatever was set before the failure.
        ao = jao.ao;
        this.jao = jao;
        try
        {
            propertyPanel.setAlbumObject(ao);
            refreshUI();
        }
        catch (IOException ex)
        {
            Debug.showErrorDialog(this, ex);
        }
    }

    /**
     * The explorer returns null when there is no previous or next object, so the current object
     * stays shown.
     */
    void moveTo(MileNixObject dest)
    {
        if (dest == null)//if the passed destination is null, won't do to move
            return;
        setJAO(dest);
    }

    private void init() throws Exception
    {
        setLayout(new BorderLayout());
        setBackground(SystemColor.text);

        filterPanel.add(filtersPanel, "filtersPanel");
        vSplitPane.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 0, new Color(165, 165, 165)));
        vSplitPane.setTopComponent(filterPanel);
        vSplitPane.setBottomComponent(propertyPanel);

        KeyStroke pgUp = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0);
        KeyStroke pgDown = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0);
        
        previousImageAction = new AbstractAction(Msg.getString("wiz.back"))
        {
            public void actionPerformed(ActionEvent evt)
            {
                // After moveTo, the object one further back is preloaded so the next PgUp can show
                // it from the cache.
                MileNixObject dest = jao.explorer.getPreviousComponent(jao);
                moveTo(dest);
                if (dest != null)
                {
                	MileNixObject previous = dest.explorer.getPreviousComponent(dest);
                	//Preload the previous object
                    context.imageCache.preload (previous != null ? previous.ao : null);
                }
            }
        };
        previousImageAction.putValue(Action.ACCELERATOR_KEY, pgUp);
        
        nextImageAction = new AbstractAction(Msg.getString("wiz.next"))
        {
            public void actionPerformed(ActionEvent evt)
            {
                MileNixObject dest = jao.explorer.getNextComponent(jao);
                moveTo(dest);
                if (dest != null)
                {
                	// moveTo has already set jao to dest, so this looks one object beyond the one
                	// now shown.
                	MileNixObject next = jao.explorer.getNextComponent(dest);
                	//Preload the next object
                    context.imageCache.preload (next != null ? next.ao : null);
                }
            }
        };
        nextImageAction.putValue(Action.ACCELERATOR_KEY, pgDown);
        
        // OK and Cancel do the same thing here: they return to the explorer view.
        Action okAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent evt) 
	        {
                context.setExplorerView();
            }
		};
		
		Action cancelAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent evt) 
	        {
				context.setExplorerView();
	        }
		};
		
		String name = "cancel-dialog";
    	KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		
		// Escape anywhere in the window runs cancel.
		registerKeyboardAction(cancelAction, name, ks, WHEN_IN_FOCUSED_WINDOW);

        previousButton = new JButton(previousImageAction);
        nextButton = new JButton(nextImageAction);
        cancelButton.addActionListener(cancelAction);
        okButton.addActionListener(okAction);

        //Register PgUp/PgDn image navigation and tab focus traversal for the comment area
        Action prevComponent = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                Component c = (Component) e.getSource();
                c.transferFocusBackward();
                }
            };
    
        Action nextComponent = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e) {
                Component c = (Component) e.getSource();
                c.transferFocus();
            }
        };
        
        KeyStroke shiftTab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK);
        KeyStroke tab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
        
        // A text area would otherwise use Tab and Shift-Tab itself, so these bindings move focus
        // to the next or previous component.
        commentArea.registerKeyboardAction(prevComponent, "prevComponent", shiftTab, WHEN_FOCUSED);
        commentArea.registerKeyboardAction(nextComponent, "nextComponent", tab, WHEN_FOCUSED);
        registerKeyboardAction(previousImageAction, "pgUpAction", pgUp, WHEN_IN_FOCUSED_WINDOW);
        registerKeyboardAction(nextImageAction, "pgDownAction", pgDown, WHEN_IN_FOCUSED_WINDOW);
        // When the comment area has focus its own bindings come first, so PgUp/PgDn are bound on
        // it too, besides the window-wide bindings above.
        commentArea.registerKeyboardAction(previousImageAction, "pgUpAction", pgUp, WHEN_FOCUSED);
        commentArea.registerKeyboardAction(nextImageAction, "pgDownAction", pgDown, WHEN_FOCUSED);
        
        
        buttonPanel.add("br right", previousButton);
        buttonPanel.add(nextButton);
        
        // On Mac, Cancel comes before OK, and a 6-pixel rigid area follows them.
        if (MileNix.isMac())
        {
            buttonPanel.add(cancelButton);
            buttonPanel.add(okButton);
            buttonPanel.add(Box.createRigidArea(new Dimension(6, 1)));
        }
        else
        {
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
        }
        add(buttonPanel, "South");

        hSplitPane.setBorder(null);
        hSplitPane.setBackground(SystemColor.text);
        imagePanel = new JBackgroundPanel()
        {
            protected void paintComponent(Graphics g)
            {
                super.paintComponent(g);
                // Objects not included get a cross drawn over the top-left of the image.
                if (!ao.isIncluded())
                {
                    Image crossImage = MileNixObject.getCrossImage();
                    g.drawImage(crossImage, imagePanel.getImageTopCornerXCoordinate() + CROSS_PADDING, imagePanel
                            .getImageTopCornerYCoordinate()
                            + CROSS_PADDING, null);
                }
            }
        };
        imagePanel.setBackground(SystemColor.text);
        imagePanel.setImageBorder(createImageBorder());
        hSplitPane.setLeftComponent(imagePanel);
        hSplitPane.setRightComponent(vSplitPane);
        // Weight 1.0 gives all extra width to the image side when the split pane is resized.
        hSplitPane.setResizeWeight(1.0);
        add(hSplitPane, "Center");
    }

    private Border createImageBorder()
    {
        return BorderFactory.createLineBorder(new Color(96, 96, 96));
    }

    private void refreshUI() throws IOException
    {
        // The title field and its label are shown only for folders; other objects keep just the
        // comment.
        titleLabel.setVisible(ao.isFolder());
        title.setVisible(ao.isFolder());
        
        updateImage();
        
        if (ao.isFolder())
            title.setText(ao.getMetadata().getTitle());
        
        commentArea.setText(ao.getComment());
    }

    /**
     * Updates the image panel with the current object's image, applying its
     * stored filter stack, and repaints it.
     * @throws IOException
     */
    void updateImage() throws IOException
    {
        // Cleared first so that a null ao leaves the panel empty instead of showing the previous
        // object's picture.
        imagePanel.setBackgroundImage(null);
        if (ao == null)
            return;
        if (ao.isDisplayableImage())
        {
            AlbumObjectProperties props = ao.getProperties();
            // Stack stored by writeFilterStack; it is set to null when absent so that the previous
            // object's stack is not applied to this one.
            Object stack = props.get("filterStack");
            
            if (stack != null)
                filterManager.setFilterStack((FilterStack)stack);
            else
                filterManager.setFilterStack(null);
            
            Image closeup = context.imageCache.getImage(ao);
            if (filterManager.getFilterStack() != null)
                closeup = filterManager.renderImage((BufferedImage)closeup);
            
            // The filtered, full-size image is shrunk to fit; smaller images are not enlarged.
            closeup = scaleToFit(closeup, imagePanel.getDisplayableImageSize(), false);
            imagePanel.setBackgroundImage(closeup);
        }
        else
        {
            // Non-image objects show their representing icon at the panel's displayable size.
            Image closeup = ao.getRepresentingIcon(imagePanel.getDisplayableImageSize(), false).getImage();
            imagePanel.setBackgroundImage(closeup);
        }
        imagePanel.repaint();
    }
    /**
     * Stores the current filter stack under "filterStack" in the object's properties and saves
     * them; updateImage applies it the next time this object is shown.
     */
    void writeFilterStack()
    {
        AlbumObjectProperties props = ao.getProperties();
        props.put("filterStack", filterManager.getFilterStack());
        props.save();
    }

    private Image scaleToFit (Image image, Dimension boundingBox, boolean highQualityScaling)
    {
        int width  = image.getWidth  (this);
        int height = image.getHeight (this);

        // Both ratios use the same divisor so the aspect is kept; e.g. 4000x3000 in an 800x800 box
        // gives scales 5 and 3.75, max 5, so 800x600. A 400x300 image gives max 0.5, so 800x600,
        // which is not smaller, and the original is returned.
        double widthScale  = (double) width  / boundingBox.width;
        double heightScale = (double) height / boundingBox.height;

        double maxScale = Math.max (widthScale, heightScale);

        int newWidth    = (int) (width  / maxScale);
        int newHeight   = (int) (height / maxScale);

        if (newWidth < width && newHeight < height)
            image = ImageCache.scale (image, newWidth, newHeight);
        return image;
    }
    /**
     * Gives the manager the unscaled cached image, adds the filter, and lets the filter receive
     * the image panel's mouse, wheel and key events. validate then lays out the swapped bottom
     * panel.
     */
    void useFilter(MileNixImageFilterInterface filter)
    {
        try 
        {
            currentFilter = filter;
            bufferedImage = (BufferedImage) context.imageCache.getImage(ao);

            System.out.println("Getting cached image with width: "+bufferedImage.getWidth()+"height "+bufferedImage.getHeight());

            filterManager.setImage(new File(""), bufferedImage, null);
            filterManager.addFilter(filter);
            imagePanel.addMouseListener(filter);
            imagePanel.addMouseMotionListener(filter);
            imagePanel.addMouseWheelListener(filter);
            imagePanel.addKeyListener(filter);
            filterUI = filterManager.getFilterControls();
            if(filterUI != null)// might be null
            {
                filterPanel.add(filterUI, "filterUI");
                // The filter UI card is shown only when the filter provides one; otherwise the
                // filter list stays visible.
                filterPanelViewMode.show(filterPanel, "filterUI");
            }
            remove(buttonPanel);
            filterManagerControls = filterManager.getFilterManagerControls();
            add(filterManagerControls, "South");
            validate();
        }
        catch (IOException ex)
        {
            Debug.showErrorDialog(this, ex);        
        }
    }

    /**
     * Wraps the image in an AlbumImage and shrinks it to the image panel's displayable size.
     */
    public BufferedImage scaleImage(BufferedImage bi)
    {
        AlbumImage ai = new AlbumImage(bi,context.parent.engine);
        ai = ai.scaleToFit(imagePanel.getDisplayableImageSize());
        return (BufferedImage)ai.getImage();
    }
    
    /**
     * Undoes useFilter: shows the returned image, goes back to the filter list card, puts the
     * OK/Cancel row back, saves the stack only when asked, and removes currentFilter's listeners.
     */
    public void filterMenuClosed(BufferedImage bi, boolean saveBeforeClose)
    {
        setImage(bi);
        if(filterUI != null)
        {
            filterPanel.remove(filterUI);
            filterUI = null;
            filterPanelViewMode.show(filterPanel, "filtersPanel");
        }
        remove(filterManagerControls);
        filterManagerControls = null;
        add(buttonPanel, "South");
        if(saveBeforeClose)
            writeFilterStack();
        imagePanel.removeMouseListener(currentFilter);
        imagePanel.removeMouseMotionListener(currentFilter);
        imagePanel.removeMouseWheelListener(currentFilter);
        imagePanel.removeKeyListener(currentFilter);
        currentFilter = null;
        validate();
    }
    
    public void saveCopy(BufferedImage bi)
    {
        //nothing to do here
    }
    
    /**
     * Shows bi as given, without scaling.
     */
    public void setImage(BufferedImage bi)
    {
        imagePanel.setBackgroundImage(bi);
        imagePanel.repaint();
    }
    
    public JComponent getImageComponent()
    {
        return imagePanel;
    }
    
    /**
     * Returns the point in image-panel coordinates unchanged, without mapping it to pixels in the
     * image.
     */
    public Point getImageCoordinates(MouseEvent e)
    {
        return e.getPoint();
    }
    

}
