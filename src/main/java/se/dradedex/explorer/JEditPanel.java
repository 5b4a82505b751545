/*
 * Builds and runs an editing view for one album object: the image is in the centre with a comment
 * panel below it, the filter and property panels are on the right, and a button row at the bottom
 * holds previous, next and return. setAO sends the object to the edit listeners and the comment
 * and property panels, then refreshUI loads the stored filter list and draws the image through the
 * filter manager, scaled to the panel. Opening a filter goes through useFilter, setImageInFilter
 * and showFilterMenu, which hook the filter to the image panel, switch the right-hand card and
 * lock browsing, returning and the top bar. showDefaultMenu undoes this and saves the filter list
 * and a rendered thumbnail. The currently edited object, the full-size image in bufferedImage and
 * the open filter in currentFilter are shared by all of these steps.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterManager;
import net.milenix.filterManager.FilterManagerFriend;
import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JBackgroundPanel;
import se.dradedex.component.JHeadingPanel;
import se.dradedex.milenix.AlbumImage;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.EditListener;
import se.dradedex.milenix.EditPanel;
import se.dradedex.milenix.IconRepository;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * The panel, providing an editing UI to an AlbumObject.
 */
public class JEditPanel extends JPanel implements FilterManagerFriend, EditPanel {
    
    /** Name of the panel. */
    public static final String NAME = "editPanel";
    /**
     * Offset in pixels from the displayed image's top-left corner at which paintComponent draws
     * the cross over objects that are not included.
     */
    private static final int CROSS_PADDING = 20;
    
    /** Context created for a specific explorer. */
    private final MileNixExplorer context;
    
    /**
     * Object being edited; setAO replaces it, and rendering, saving, navigation and the cross
     * overlay all read it.
     */
    AlbumObject ao;
    ControlPanel metaPanel = new ControlPanel();
    JPanel centerPanel = new JPanel();
    JBackgroundPanel imagePanel;
    JSplitPane vSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    /**
     * Switches filterPanel between the cards "filtersPanel" (the filter list) and "filterUI" (the
     * controls of an open filter).
     */
    private CardLayout filterPanelViewMode = new CardLayout();
    JPanel filterPanel = new JPanel(filterPanelViewMode);
    JFiltersPanel filtersPanel = new JFiltersPanel(this);
    /**
     * Built with this panel as its FilterManagerFriend; it holds the current filter list and
     * renders images through it.
     */
    FilterManager filterManager = new FilterManager(this);
    /**
     * Set by showFilterMenu and cleared by showDefaultMenu; cleanFilterListeners uses it to detach
     * the open filter from the image panel.
     */
    MileNixImageFilter currentFilter;
    JHeadingPanel filterUIHeadingPanel;
    JPanel filterUIContainer = new JPanel(new BorderLayout());
    JPanel filterUI;
    JPanel filterManagerControls;
    JCommentPanel commentPanel = new JCommentPanel(this);
    JPropertyPanel propertyPanel = new JPropertyPanel(this);
    JSplitPane hSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    JPanel buttonPanel = new JPanel();
    JButton returnButton, previousButton, nextButton;
    Action previousImageAction, nextImageAction, cancelAction;
    /**
     * Only setImageInFilter assigns it; saveFilters and getImageCoordinates read it, so both
     * depend on a filter having been opened first.
     */
    BufferedImage bufferedImage;  // used to store image in use with filter
    private List<EditListener> editListeners = new ArrayList<EditListener>();

    /**
     * Constructor.
     * 
     * @param context
     *            Context created for a class managing this panel
     */
    public JEditPanel(MileNixExplorer context) {
        this.context = context;
        // Any exception from init is printed and not rethrown, so construction always completes.
        try {
            init();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the AlbumObject and refreshes the display for its data.
     * 
     * @param ao
     *            AlbumObject
     */
    public void setAO(AlbumObject ao) {
        this.ao = ao;
        // The loop runs over a copy, so a listener can add or remove listeners while being
        // notified. Listeners are told before the null check, so they also hear about null.
        for (EditListener l : new ArrayList<EditListener>(editListeners))
            l.setAlbumObject(ao);
        // With null, the comment, property and image panels keep whatever they last showed.
        if (ao == null)
            return;
        try {
            // Both panels get the new object before refreshUI, which redraws the image and updates
            // the browse buttons for it.
            commentPanel.setAlbumObject(ao);
            propertyPanel.setAlbumObject(ao);
            refreshUI();
        }
        catch (IOException ex) {
            Debug.showErrorDialog(this, ex);
        }
    }

    /**
     * Sets AlbumObject to edit.
     * 
     * @param dest
     *            AlbumObject of which data is shown
     */
    void moveTo(AlbumObject dest) {
        // Unlike setAO, this ignores null, so a missing neighbour leaves the current object in
        // place.
        if (dest == null)
            return;
        setAO(dest);
    }

    void setFiltersViewMode() {
        // Shows only the filter list card; it does none of the listener cleanup or saving that
        // showDefaultMenu does.
        filterPanelViewMode.show(filterPanel, "filtersPanel");
    }

    /**
     * Neighbours come from the explorer's order of wrapped objects; the callers treat null as "no
     * neighbour in this direction".
     */
    private MileNixObject getPreviousComponent(AlbumObject ao) {
        return context.explorer.getPreviousComponent(context.getMileNixObject(ao));
    }
    
    private MileNixObject getPreviousComponent() {
        return getPreviousComponent(ao);
    }

    private MileNixObject getNextComponent(AlbumObject ao) {
        return context.explorer.getNextComponent(context.getMileNixObject(ao));
    }

    private MileNixObject getNextComponent() {
        return getNextComponent(ao);
    }

    private void init() throws Exception {
        this.setLayout(new BorderLayout());
        this.setBackground(SystemColor.text);
        this.setFocusable(true);
        this.setFocusCycleRoot(true);
        filtersPanel.setFocusable(false);
        centerPanel.setLayout(new BorderLayout());
        centerPanel.setBackground(SystemColor.text);

        this.setToolTipText(Msg.get("edit.tipLabel"));
        this.setPreferredSize(new Dimension(760, 600));

        filterPanel.add(filtersPanel, "filtersPanel");
        filterPanel.add(filterUIContainer, "filterUI");
        Color borderColor = new Color(165, 165, 165);
        vSplitPane.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, borderColor));
        vSplitPane.setTopComponent(filterPanel);
        // Weight 1 gives all extra height to the filter area, so the property panel keeps its
        // size.
        vSplitPane.setResizeWeight(1);
        vSplitPane.setBottomComponent(propertyPanel);

        KeyStroke pgUp = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0);
        KeyStroke pgDown = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0);
        KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

        // The previous and next actions first save pending comment and property edits so they are
        // not lost on the move. They then move and preload the object one step further in the same
        // direction. At the end of the list, preload is given null.
        previousImageAction = new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                commentPanel.save();
                propertyPanel.save();
                MileNixObject dest = getPreviousComponent();
                if (dest != null) {
                    moveTo(dest.ao);
                    MileNixObject previous = getPreviousComponent(dest.ao);
                    context.imageCache.preload(previous != null ? previous.ao : null);
                }
            }
        };
        // Stored under the Action accelerator key; the PgUp and PgDown bindings themselves are
        // made at the registerKeyboardAction calls below.
        previousImageAction.putValue("AcceleratorKey", pgUp);
        nextImageAction = new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                commentPanel.save();
                propertyPanel.save();
                MileNixObject dest = getNextComponent();
                if (dest != null) {
                    moveTo(dest.ao);
                    MileNixObject next = getNextComponent(dest.ao);
                    context.imageCache.preload(next != null ? next.ao : null);
                }
            }
        };
        nextImageAction.putValue("AcceleratorKey", pgDown);
        // Escape and the return button both go back to the explorer view; showFilterMenu disables
        // this while a filter is open.
        cancelAction = new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                context.setExplorerView();
            }
        };
        registerKeyboardAction(cancelAction, "cancel-dialog", escape, WHEN_IN_FOCUSED_WINDOW);

        previousButton = new JButton(previousImageAction);
        previousButton.setToolTipText(Msg.get("edit.previousImageToolTip"));
        previousButton.setIcon(IconRepository.getIcon("small.previous"));
        nextButton = new JButton(nextImageAction);
        nextButton.setToolTipText(Msg.get("edit.nextImageToolTip"));
        nextButton.setIcon(IconRepository.getIcon("small.next"));
        registerKeyboardAction(previousImageAction, "pgUpAction", pgUp, WHEN_IN_FOCUSED_WINDOW);
        registerKeyboardAction(nextImageAction, "pgDownAction", pgDown, WHEN_IN_FOCUSED_WINDOW);

        returnButton = new JButton(cancelAction);
        returnButton.setToolTipText(Msg.get("edit.leaveTooltip"));
        // Text is cleared so the button shows only its icon.
        returnButton.setText("");
        returnButton.setIcon(IconRepository.getIcon("small.return"));

        FlowLayout fl = new FlowLayout(FlowLayout.TRAILING);
        fl.setVgap(0);
        buttonPanel.setLayout(fl);
        Border topBorder = BorderFactory.createMatteBorder(1, 0, 0, 0, borderColor);
        // On platforms other than Mac, the button row gets 3 extra pixels of padding above and
        // below.
        if (!MileNix.isMac())
            buttonPanel.setBorder(BorderFactory.createCompoundBorder(topBorder, BorderFactory.createEmptyBorder(3, 0, 3, 0)));
        else
            buttonPanel.setBorder(topBorder);
        buttonPanel.add(previousButton);
        buttonPanel.add(nextButton);
        buttonPanel.add(returnButton);
        add(buttonPanel, BorderLayout.SOUTH);

        // The HSplitPane container which contains imagePanel and the right panel with filters and properties
        hSplitPane.setBorder(null);
        hSplitPane.setBackground(SystemColor.text);
        imagePanel = new JBackgroundPanel() {
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Objects that are not included get a cross drawn over the top-left corner of the
                // image, placed through the panel's image corner coordinates.
                if (!ao.isIncluded()) {
                    Image crossImage = MileNixObject.getCrossImage();
                    g.drawImage(crossImage, imagePanel.getImageTopCornerXCoordinate() + CROSS_PADDING, imagePanel.getImageTopCornerYCoordinate()
                            + CROSS_PADDING, null);
                }
            }
        };
        imagePanel.setBackground(SystemColor.text);
        imagePanel.setImageBorder(createImageBorder());
        // A click focuses the clicked component and then this panel, so focus ends on the edit
        // panel.
        MouseListener ml = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getSource() instanceof JComponent) {
                    ((JComponent)e.getSource()).requestFocus();
                }
                requestFocus();
            }
        };
        this.addMouseListener(ml);
        centerPanel.addMouseListener(ml);
        imagePanel.addMouseListener(ml);
        centerPanel.add(imagePanel, BorderLayout.CENTER);
        centerPanel.add(commentPanel, BorderLayout.SOUTH);
        hSplitPane.setLeftComponent(centerPanel);

        hSplitPane.setRightComponent(vSplitPane);
        // A 3-pixel divider; weight 1.0 gives all extra width to the image side.
        hSplitPane.setDividerSize(3);
        hSplitPane.setResizeWeight(1.0);
        add(hSplitPane, BorderLayout.CENTER);
    }

    private Border createImageBorder() {
        return BorderFactory.createLineBorder(new Color(0x60, 0x60, 0x60));
    }

    /**
     * Refreshes UI
     */
    private void refreshUI() throws IOException {

        context.updateRotateActions(ao);

        // Display current image
        updateImage(true);

        // Refresh the image browse buttons
        enableImageBrowseActions();

        // Filters can be used only on displayable images that are not folders.
        filtersPanel.setEnabled(!ao.isFolder() && ao.isDisplayableImage());
        context.parent.statusBar.setText(Msg.get("ui.editModeStatusText", ao.getFile().getAbsolutePath()));
    }

    /**
     * With loadStack true, the filter list is reloaded from the object's properties. With false,
     * the list already held by the filter manager is reused, for example to redraw after the list
     * has changed. The background is cleared first, so a null object leaves the panel empty.
     */
    void updateImage(boolean loadStack) throws IOException {
        imagePanel.setBackgroundImage(null);
        if (ao == null)
            return;

        if (ao.isDisplayableImage()) {

            if (loadStack) {
                // Load filterlist
                AlbumObjectProperties props = ao.getProperties();
                // The list is read from the same "filterList" key that saveFilters writes. Lists
                // with a version number below 2 are passed through update() before use.
                Object stack = props.get("filterList");
                if (stack != null && ((FilterList)stack).getVersionNumber() < 2)
                    ((FilterList)stack).update();
                // A missing list sets null, so filters from the previously shown object are not
                // carried over.
                if (stack != null)
                    filterManager.setFilterList((FilterList)stack);
                else
                    filterManager.setFilterList(null);
            }
            // Scale the image to fit the panel
            Image closeup = context.imageCache.getImage(ao);
            // The filter manager is given the full-size image, while the filters for display are
            // rendered on the copy scaled to the panel.
            filterManager.setImage((BufferedImage)closeup, filterManager.getFilterList());
            closeup = scaleToFit(closeup, imagePanel.getDisplayableImageSize());

            if (filterManager.hasFiltersInList())
                closeup = filterManager.renderImage((BufferedImage)closeup);

            imagePanel.setBackgroundImage(closeup);
        }
        else { // not a picture
            // Non-images show their representing icon, sized to the panel.
            Image closeup = ao.getRepresentingIcon(imagePanel.getDisplayableImageSize(), false).getImage();
            imagePanel.setBackgroundImage(closeup);
        }

        imagePanel.repaint();
    }

    /**
     * Stores the list as a hidden property and saves it. The full-size bufferedImage is rendered
     * through the filters and set as the object's representing icon. It relies on setImageInFilter
     * having run for this object.
     */
    void saveFilters() {
        // Save filters
        AlbumObjectProperties props = ao.getProperties();
        props.putHidden("filterList", filterManager.getFilterList());
        props.save();
        BufferedImage thumbnail = filterManager.renderImage(bufferedImage);
        try {
            ao.setRepresentingIcon(thumbnail, true);
        }
        catch (IOException ex) {
            Debug.showErrorDialog(this, ex);
        }
    }

    /**
     * Scales the image to fit within the given box
     */
    private Image scaleToFit(Image image, Dimension boundingBox) {
        int width = image.getWidth(this);
        int height = image.getHeight(this);
        // The larger ratio decides the scale, so the image fits the box in both directions and
        // keeps its aspect ratio. For example, 4000x3000 in an 800x800 box gives ratios 5 and
        // 3.75, so the scale is 5 and the result is 800x600. A 400x300 image in an 800x600 box
        // works out to 800x600, which is not smaller, so it is returned unscaled: this method only
        // shrinks.
        double widthScale = (double)width / (double)boundingBox.width;
        double heightScale = (double)height / (double)boundingBox.height;
        double maxScale = Math.max(widthScale, heightScale);
        int newWidth = (int)(width / maxScale);
        int newHeight = (int)(height / maxScale);
        if (newWidth < width && newHeight < height)
            image = ImageCache.scale(image, newWidth, newHeight);
        return image;
    }

    void useFilter(MileNixImageFilter filter) {
        // The image is handed to the filter manager before the filter is added, so the new filter
        // works on the current object's full-size image.
        setImageInFilter();
        filterManager.addFilter(filter);
        showFilterMenu(filter);
    }

    /**
     * Shows the controls of a filter in place of the filters panel and lets the filter listen to
     * the image.
     */
    public void showFilterMenu(MileNixImageFilter filter) {
        currentFilter = filter;
        // The filter receives the mouse, motion, wheel and key events of the image panel until
        // removeFilterMenu or cleanFilterListeners detaches it.
        imagePanel.addMouseListener(filter);
        imagePanel.addMouseMotionListener(filter);
        imagePanel.addMouseWheelListener(filter);
        imagePanel.addKeyListener(filter);

        // disable leaving edit mode
        cancelAction.setEnabled(false);
        switchFilterUIHeading(filter.getShortName());
        switchFilterUI(filterManager.getFilterControls());
        // Browsing is locked so the edited object cannot change under an open filter.
        // showDefaultMenu re-enables it based on the neighbours that exist.
        disableImageBrowseActions();
        switchFilterManagerControls(filterManager.getFilterManagerControls());
        // Undo and redo in the filter list and the top bar actions stay off while the filter is
        // open; showDefaultMenu turns them back on.
        filtersPanel.setUndoRedoEnabled(false);
        context.setTopBarActionsEnabled(false);
        // The comment and property panels cannot take focus while the card switches and the layout
        // is validated; afterwards they are made focusable again.
        commentPanel.setFocusable(false);
        propertyPanel.setFocusable(false);
        filterPanelViewMode.show(filterPanel, "filterUI");
        validate();
        commentPanel.setFocusable(true);
        propertyPanel.setFocusable(true);
    }

    void setImageInFilter() {
        try {
            // The cached image is cast to BufferedImage; it is kept for saveFilters and
            // getImageCoordinates.
            bufferedImage = (BufferedImage)context.imageCache.getImage(ao);
            filterManager.setImage(bufferedImage, filterManager.getFilterList());
        }
        catch (IOException ex) {
            Debug.showErrorDialog(this, ex);
        }
    }
    
    /**
     * Each switch helper removes the previous component from its region of filterUIContainer
     * before adding the new one: the heading goes north, the filter controls in the centre and the
     * manager controls south. A null argument leaves that region empty.
     */
    private void switchFilterUIHeading(String heading) {
        if (filterUIHeadingPanel != null)
            filterUIContainer.remove(filterUIHeadingPanel);
        filterUIHeadingPanel = new JHeadingPanel(heading);
        filterUIContainer.add(filterUIHeadingPanel, BorderLayout.NORTH);
    }
    
    private void switchFilterUI(JPanel filterControls) {
        if (filterUI != null)
            filterUIContainer.remove(filterUI);
        filterUI = filterControls;
        if (filterUI != null)
            filterUIContainer.add(filterUI, BorderLayout.CENTER);
    }

    private void switchFilterManagerControls(JPanel managerControls) {
        if (filterManagerControls != null)
            filterUIContainer.remove(filterManagerControls);
        filterManagerControls = managerControls;
        if (filterManagerControls != null)
            filterUIContainer.add(filterManagerControls, BorderLayout.SOUTH);
    }
    
    private void disableImageBrowseActions() {
        // The panel's actions and the property panel's own browse buttons are switched together so
        // that they stay in step.
        nextImageAction.setEnabled(false);
        propertyPanel.nextImage.setEnabled(false);
        previousImageAction.setEnabled(false);
        propertyPanel.previousImage.setEnabled(false);
    }
    
    private void enableImageBrowseActions() {
        // Each direction is enabled only if a neighbour exists there, so the first and last
        // objects each have one direction off.
        boolean hasNext = getNextComponent() != null;
        boolean hasPrevious = getPreviousComponent() != null;
        nextImageAction.setEnabled(hasNext);
        propertyPanel.nextImage.setEnabled(hasNext);
        previousImageAction.setEnabled(hasPrevious);
        propertyPanel.previousImage.setEnabled(hasPrevious);
    }

    /**
     * provides image scaled to imagePane size for a preview
     * @param bi image to scale
     * @return scaled image
     */
    public BufferedImage scaleImage(BufferedImage bi) {
        // Scales through AlbumImage with the explorer's engine to the panel's displayable size,
        // for filter previews.
        AlbumImage ai = new AlbumImage(bi, context.parent.engine);
        ai = ai.scaleToFit(imagePanel.getDisplayableImageSize());
        return (BufferedImage)ai.getImage();
    }
    
    /**
     * Removes the controls of a filter and its listeners on the image.
     */
    public void removeFilterMenu(MileNixImageFilter filter) {
        // Only the filter controls and the listeners are removed. The heading, the manager
        // controls and the visible card stay until showDefaultMenu or the next showFilterMenu.
        switchFilterUI(null);
        imagePanel.removeMouseListener(filter);
        imagePanel.removeMouseMotionListener(filter);
        imagePanel.removeMouseWheelListener(filter);
        imagePanel.removeKeyListener(filter);
    }

    /**
     * Closes the filter controls, shows the filters panel again and saves the filter list. The
     * filter manager calls this after a filter is applied or cancelled.
     */
    public void showDefaultMenu() {
        // Remove filter UI and filter manager controls and show the filters panel
        if (filterUI != null) {
            filterUIContainer.remove(filterUI);
            // References are cleared so a later switch does not try to remove components that are
            // already gone. The heading stays in place and is replaced by the next
            // switchFilterUIHeading.
            filterUI = null;
        }
        if (filterManagerControls != null) {
            filterUIContainer.remove(filterManagerControls);
            filterManagerControls = null;
        }
        filterPanelViewMode.show(filterPanel, "filtersPanel");
        
        // Make sure file browsing buttons etc are enabled again
        enableImageBrowseActions();
        
        // Saving here writes both the filter list and a thumbnail rendered from bufferedImage
        // every time a filter menu closes.
        saveFilters();
        
        // Re-enable all disabled controls
        filtersPanel.setUndoRedoEnabled(true);
        context.setTopBarActionsEnabled(true);
        cancelAction.setEnabled(true);
        // Listeners are detached before currentFilter is cleared; in the other order,
        // cleanFilterListeners would find null and leave the filter attached.
        cleanFilterListeners();
        currentFilter = null;
        validate();
    }

    protected void cleanFilterListeners() {
        if (currentFilter != null) {
            imagePanel.removeMouseListener(currentFilter);
            imagePanel.removeMouseMotionListener(currentFilter);
            imagePanel.removeMouseWheelListener(currentFilter);
            imagePanel.removeKeyListener(currentFilter);
        }
    }

    /**
     * Edited images are not saved as copies: the filter list is kept instead.
     */
    public void saveCopy(BufferedImage bi) {
    }

    public void addCustomTab(String title, Component c) {
        // Custom tabs are forwarded to the property panel, which owns the tabbed area.
        propertyPanel.addTab(title, c);
    }

    public void removeCustomTab(Component c) {
        propertyPanel.removeTab(c);
    }

    public void addEditListener(EditListener l) {
        editListeners.add(l);
    }

    public void removeEditListener(EditListener l) {
        editListeners.remove(l);
    }

    public void setImage(BufferedImage bi) {
        // The image is shown as given, with no scaling or filtering.
        imagePanel.setBackgroundImage(bi);
        imagePanel.repaint();
    }

    public JComponent getImageComponent() {
        return imagePanel;
    }

    /**
     * Maps a mouse point on the image panel to pixel coordinates in the full-size image, reversing
     * the centring and scaling used for display.
     */
    public Point getImageCoordinates(MouseEvent e) {

        int width = bufferedImage.getWidth();
        int height = bufferedImage.getHeight();
        Dimension boundingBox = imagePanel.getDisplayableImageSize();
        double widthScale = (double)width / boundingBox.width;
        double heightScale = (double)height / boundingBox.height;
        // Maps a point on the panel toward full-image pixels using the same fit-to-box factor as
        // scaleToFit, which only shrinks. For example, a 4000x3000 image in an 800x600 box gives
        // maxScale 5, so panel x 100 becomes about 500 once the centering offset is taken off. It
        // reads bufferedImage, which only setImageInFilter assigns, so it needs a filter to have
        // been opened on this object.
        double maxScale = Math.max(1, Math.max(widthScale, heightScale));
        int newWidth = (int)(width / maxScale);
        int newHeight = (int)(height / maxScale);

        // The scaled image is centred in the box, so each offset is half the unused space. With
        // 4000x3000 in an 800x800 box, the shown size is 800x600, so xDistance is 0 and yDistance
        // is 100.
        float xDistance = (float)((boundingBox.getWidth() - newWidth) / 2.0);
        float yDistance = (float)((boundingBox.getHeight() - newHeight) / 2.0);

        Point p = e.getPoint();
        // Results are not clamped: points in the margin around the image give negative values or
        // values past the image size.
        int tx = (int)((p.x - xDistance) * maxScale);
        int ty = (int)((p.y - yDistance) * maxScale);

        return new Point(tx, ty);

    }
}
