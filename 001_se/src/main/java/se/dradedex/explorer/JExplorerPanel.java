/*
 * Shows album items as MileNixObject thumbnails in a flow layout and serves both as drag source
 * and as drop target for them. A drag gesture on a child stores the current selection as the
 * dragged set. Each dragOver finds the nearest child, decides before or after it, and sets either
 * a caret position or a folder highlight, which paint draws over the children. drop then reorders
 * or moves dragged thumbnails, turns dropped files or URL strings into album objects at the
 * computed index, or sends project and skin files elsewhere. Layout changes are reported to
 * StructureListeners kept in a copy-on-write Vector.
 */
package se.dradedex.explorer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import se.dradedex.explorer.event.StructureEvent;
import se.dradedex.explorer.event.StructureListener;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFactory;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.JNewProjectDialog;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.SkinManager;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;

/**
 * ExplorerPanel is a panel containing Explorer items.
 */
public class JExplorerPanel extends JPanel
  implements DragSourceListener, DragGestureListener, DropTargetListener {

  public static final String NAME = "explorerPanel";

  /**
   * Translucent copy of the system highlight colour (alpha 70 of 255), used both for the
   * rubberband fill and for the drop-folder highlight.
   */
  private static final Color rubberBandColor = new Color(SystemColor.textHighlight.getRed(),
    SystemColor.textHighlight.getGreen(), SystemColor.textHighlight.getBlue(), 70);

  private static final Color dropTargetColor = new Color(200, 200, 200);
  /**
   * Loaded once through MileNixObject's class resource path and drawn centred in the panel while
   * no project is loaded.
   */
  private static final Image dropTargetImage = new ImageIcon(MileNixObject.class.getResource("images/droptarget.png")).getImage();

  /**
   * The small size of the object.
   */
  static final int SMALL_OBJECT_SIZE = 96;

  /**
   * The large size of the object.
   */
  static final int LARGE_OBJECT_SIZE = 160;

  /**
   * The height of the labels in the object.
   */
  static final int LABEL_HEIGHT = 20;

  /**
   * The layout manager for the explorer panel.
   */
  SmartFlowLayout explorerThumbsLayout = new SmartFlowLayout();

  /**
   * The rubberband if one is visible, or <code>null</code> if rubberband
   * selection isn't taking place.
   */
  Rectangle rubberband;

  /**
   * Top-left of the insertion caret set by dragOver; null hides the caret, and drop treats null
   * (with no dropFolder) as a reason to reject when children exist.
   */
  private Point caretLocation;
  ExplorerSelectionModel selectionModel = new ExplorerSelectionModel(this);
  final MileNixExplorer context;
  /**
   * Nearest child from the latest dragOver; findInsertIndex positions new or moved items relative
   * to it.
   */
  MileNixObject closestComp;
  /**
   * Folder child the pointer is inside during a drag; when set, dropped items go into that folder
   * instead of being inserted beside it.
   */
  MileNixObject dropFolder;
  /**
   * True when the pointer was left of closestComp's horizontal centre, so items go before it
   * rather than after.
   */
  boolean insertBefore;

  /**
   * Captured from the selection when a drag starts here; cleared when the drag ends and after
   * every accepted drop.
   */
  private LinkedList<MileNixObject> draggedObjects;

  /**
   * Copy-on-write: add and remove swap in a modified clone instead of mutating, so
   * fireStructureChanged can loop over a stable snapshot without holding the lock.
   */
  private transient Vector structureListeners;

  Dimension iconBounds;
  /**
   * Icon plus label strip, e.g. 96x96 icons give 96x116 objects; paintCaret sizes the caret from
   * this height.
   */
  Dimension objectSize;

  public JExplorerPanel(MileNixExplorer context) {
    this.context = context;
    this.setBorder(    new EmptyBorder(5, 15, 5, 15));
    // The thumbnail size comes from preferences only here; later changes must go through
    // setIconBounds.
    if (context.parent.preferencesWindow.largeThumbnails.isSelected()) {
      setIconBounds(new Dimension(LARGE_OBJECT_SIZE, LARGE_OBJECT_SIZE));
    }
    else {
      setIconBounds(new Dimension(SMALL_OBJECT_SIZE, SMALL_OBJECT_SIZE));
    }
    explorerThumbsLayout.setAlignment(FlowLayout.LEFT);
    // The horizontal gap also places the drag caret: dragOver puts it hgap/2 (16 px) outside a
    // thumbnail edge, in the middle of the gap.
    explorerThumbsLayout.setHgap(32);
    explorerThumbsLayout.setVgap(26);
    setLayout(explorerThumbsLayout);

    // The panel is its own drop listener, so the drag callbacks below receive drops on it.
    setDropTarget(new DropTarget(this, this));
  }

  public void setIconBounds(Dimension bounds) {
    iconBounds = bounds;
    // Only updates the stored sizes; children are not resized or laid out again here.
    objectSize = new Dimension(iconBounds.width, iconBounds.height + LABEL_HEIGHT);
  }

  /**
   * Same as preferred size, but allow all space thats used in a flow layout.
   */
  public Dimension getPreferredSize() {
    Dimension p = super.getPreferredSize();
    // Needs a parent; matching its width makes the flow layout wrap at the visible width while the
    // height still comes from the layout.
    int preferredWidth = getParent().getWidth();
    return new Dimension(preferredWidth, p.height);
  }

  private boolean isProjectLoaded() {
    // A project counts as loaded only with a root folder whose name is non-empty.
    return context.rootFolder != null && context.rootFolder.getName().length() > 0;
  }

  /**
   * Paint the drop prompt, rubberband, caret and drop folder highlight on top
   * of the children.
   */
  public void paint(Graphics g) {
    // Children are painted first so the overlays below appear on top of them.
    super.paint(g);
    boolean projectLoaded = isProjectLoaded();
    if (!projectLoaded) {
      paintDropTarget(g);
    }
    if (rubberband != null) {
      paintRubberband(g);
    }
    if (caretLocation != null) {
      paintCaret(g);
    }
    if (dropFolder != null) {
      paintDropTargetFolder(g);
    }
    // Actions that need a project are enabled or disabled again on every repaint.
    context.newFolderAction.setEnabled(projectLoaded);
    context.editModeAction.setEnabled(projectLoaded);
    context.propertiesAction.setEnabled(projectLoaded);
  }

  private void paintDropTarget(Graphics g) {
    int cw = getWidth();
    int ch = getHeight();

    int iw = dropTargetImage.getWidth(null);
    int ih = dropTargetImage.getHeight(null);
    // Example: a 400x300 panel with a 64x64 image gives ix = 168 and iy = (300-64)/2-18 = 100.
    int ix = (cw - iw) / 2;
    int iy = (ch - ih) / 2 - 18;
    g.drawImage(dropTargetImage, ix, iy, this);

    g.setColor(dropTargetColor);
    String dropString = Msg.get("ui.dropPrompt");
    Font oldFont = g.getFont();
    g.setFont(new Font("SansSerif", Font.BOLD, 15));

    Rectangle2D sb = g.getFontMetrics().getStringBounds(dropString, g);
    int sw = (int) sb.getWidth();
    int sh = (int) sb.getHeight();
    int sx = (cw - sw) / 2;
    // Puts the text baseline 8 px plus one text height below the image, centred horizontally.
    int sy = iy + ih + sh + 8;
    g.drawString(dropString, sx, sy);

    // Restores the font so later painting with this Graphics is not left in bold 15 pt.
    g.setFont(oldFont);
  }

  /**
   * Paint the rubberband (if one exists)
   */
  private void paintRubberband(Graphics g) {
    g.setColor(rubberBandColor);
    // Translucent fill first, then an opaque outline in the full highlight colour.
    g.fillRect(rubberband.x, rubberband.y, rubberband.width, rubberband.height);
    g.setColor(SystemColor.textHighlight);
    g.drawRect(rubberband.x, rubberband.y, rubberband.width, rubberband.height);
  }

  /**
   * Paint the dragged location caret (if one exists)
   */
  private void paintCaret(Graphics g) {
    g.setColor(Color.black);
    Point cl = caretLocation;
    // The caret spans the object height plus 4; since dragOver sets its top 2 px above the child,
    // it overhangs 2 px at each end (120 px for small thumbnails).
    int h = objectSize.height + 4;
    g.fillRect(cl.x, cl.y, 2, h);
    // Two widening rows at the top and at the bottom give the caret I-beam serifs.
    g.drawLine(cl.x - 2, cl.y, cl.x + 3, cl.y);
    g.drawLine(cl.x - 1, cl.y + 1, cl.x + 2, cl.y + 1);
    g.drawLine(cl.x - 2, cl.y + h, cl.x + 3, cl.y + h);
    g.drawLine(cl.x - 1, cl.y + h - 1, cl.x + 2, cl.y + h - 1);
  }

  private void paintDropTargetFolder(Graphics g) {
    // Child bounds are in this panel's coordinates, so they can be filled directly.
    Rectangle r = dropFolder.getBounds();
    g.setColor(rubberBandColor);
    g.fillRect(r.x, r.y, r.width, r.height);
  }

  /**
   * Skips invisible children. Returns null if rel is first, absent, or has no visible predecessor.
   * All children are assumed to be MileNixObjects.
   */
  MileNixObject getPreviousComponent(MileNixObject rel) {
    Component[] comps = getComponents();
  // Starting at 1 makes the first child return null without a scan; once rel is found, the inner
  // loop steps back past invisible children until one is visible or the index falls below 0.
  for (int i = 1; i < comps.length; i++) {
      if (comps[i] == rel) {
        while (i >= 0) {
          i--;
          if (i < 0 || comps[i].isVisible()) {
            break;
          }
        }
        if (i >= 0) {
          return (MileNixObject) comps[i];
        }
        return null;
      }
    }
    return null;
  }

  MileNixObject getNextComponent(MileNixObject rel) {
    Component[] comps = getComponents();
    // Stopping before the last child makes it return null; once rel is found, the inner loop steps
    // forward past invisible children.
    for (int i = 0; i < comps.length - 1; i++) {
      if (comps[i] == rel) {
        while (i < comps.length) {
          i++;
          if (i >= comps.length || comps[i].isVisible()) {
            break;
          }
        }
        if (i < comps.length) {
          return (MileNixObject) comps[i];
        }
      }
    }
    return null;
  }

  /**
   * Return the component closest to <code>p</code>. A component whose bound
   * contains the specified <code>p</code> is guaranted to be returned.
   */
  Component getNearestComponent(Point p) {
    Component nearestComp = null;
    Rectangle smallest = null;
    Component[] comps = getComponents();
    // A child containing p is returned at once; otherwise its bounds are grown to include p and
    // the child whose grown area is smallest wins. Example: bounds (0,0,96,116) and p = (120,50)
    // grow to 120x116. An empty panel returns null.
    for (int i = 0; i < comps.length; i++) {
      Rectangle bounds = comps[i].getBounds();
      if (bounds.contains(p)) {
        return comps[i];
      }
      bounds.add(p);
      if (smallest == null || (bounds.width * bounds.height < smallest.width * smallest.height)) {
        smallest = bounds;
        nearestComp = comps[i];
      }
    }
    return nearestComp;
  }

  private static String dndActionsToString(int sa) {
    // Builds space-separated action names, e.g. COPY|MOVE gives "ACTION_COPY ACTION_MOVE " with a
    // trailing space.
    return ((sa & DnDConstants.ACTION_COPY) != 0 ? "ACTION_COPY " : "") +
      ((sa & DnDConstants.ACTION_MOVE) != 0 ? "ACTION_MOVE " : "") +
      ((sa & DnDConstants.ACTION_LINK) != 0 ? "ACTION_LINK " : "");
  }

  /**
   * Decide what type of drop operation that will be observed on the drop
   * target.
   */
  private static int decideDropAction(DropTargetEvent dtde) {
    boolean isMileNixObject;
    int dropAction;
    if (dtde instanceof DropTargetDragEvent) {
      isMileNixObject = ((DropTargetDragEvent) dtde).isDataFlavorSupported(MileNixObject.mileNixObjectFlavor);
      dropAction = ((DropTargetDragEvent) dtde).getDropAction();
    }
    else {
      isMileNixObject = ((DropTargetDropEvent) dtde).isDataFlavorSupported(MileNixObject.mileNixObjectFlavor);
      dropAction = ((DropTargetDropEvent) dtde).getDropAction();
    }
    // Internal thumbnail drags are always moves; external data is copied only when the user asked
    // for a copy, and is linked in every other case, e.g. a default MOVE drag of files becomes
    // LINK.
    if (isMileNixObject) {
      return DnDConstants.ACTION_MOVE;
    }
    if (dropAction == DnDConstants.ACTION_COPY) {
      return DnDConstants.ACTION_COPY;
    }
    return DnDConstants.ACTION_LINK;
  }

  public void dragEnter(DropTargetDragEvent dtde) {
    // Only the offered flavors decide acceptance; any of the file-list, thumbnail or string
    // flavors is enough.
    if (isValidDragDrop(dtde.getDropAction(), dtde.getCurrentDataFlavors())) {
      dtde.acceptDrag(decideDropAction(dtde));
    }
    else {
      dtde.rejectDrag();
    }
  }

  public void dragOver(DropTargetDragEvent dtde) {
    dtde.acceptDrag(decideDropAction(dtde));

    // Auto-scrolls by asking the scroll pane to show a 60x60 square centred on the pointer.
    Rectangle r = new Rectangle(dtde.getLocation(), new Dimension(60, 60));
    r.translate(-30, -30);
    scrollRectToVisible(r);
    Point dragLocation = dtde.getLocation();
    int xpos = getInsets().left;
    int ypos = getInsets().top;
    MileNixObject jao = closestComp = (MileNixObject) getNearestComponent(
        dragLocation);
    if (jao != null) {
      ypos = jao.getY() - 2;
      int center = jao.getX() + jao.getWidth() / 2;
      // Example: a thumbnail at x = 200 and width 96 has its centre at 248; a pointer at x = 230
      // inserts before it, with the caret at 200 - 16 = 184, otherwise at 312.
      insertBefore = dragLocation.x < center;
      if (insertBefore) {
        xpos = jao.getX() - explorerThumbsLayout.hgap / 2;
      }
      else {
        xpos = jao.getX() + jao.getWidth() + explorerThumbsLayout.hgap / 2;
      }
    }
    caretLocation = new Point(xpos, ypos);
    dropFolder = null;
    if (jao != null) {
      // Over a selected child no caret is shown, so drop rejects placing the dragged set onto
      // itself.
      if (jao.isSelected()) {
      caretLocation = null;
      } else {
        // A folder becomes the target only when the pointer is inside its bounds; a folder that is
        // merely nearest gets a caret beside it instead.
        if (jao.ao.isFolder() && jao.getBounds().contains(dragLocation)) {
          dropFolder = jao;
          caretLocation = null;
        }
      }
    }
    repaint();
  }

  public void dropActionChanged(DropTargetDragEvent dtde) {
    dtde.acceptDrag(decideDropAction(dtde));
  }

  public void dragExit(DropTargetEvent dte) {
    // Only the overlays are cleared; closestComp and insertBefore keep their last values.
    caretLocation = null;
    dropFolder = null;
    repaint();
  }

  @SuppressWarnings("unchecked")
  public void drop(DropTargetDropEvent dtde) {
    // Computed before acceptance so handleFileAdd can choose copying or linking for dropped
    // directories.
    int dropAction = decideDropAction(dtde);
    if (!isValidDragDrop(dtde.getDropAction(), dtde.getCurrentDataFlavors())) {
      dtde.rejectDrop();
    } else if (getComponentCount() > 0 && caretLocation == null && dropFolder == null) {
      dtde.rejectDrop();
      return;
    } else {
      caretLocation = null;
      try {
        dtde.acceptDrop(decideDropAction(dtde));
        if (dtde.isDataFlavorSupported(MileNixObject.mileNixObjectFlavor)) {
          handleMileNixObjectDrop(dtde);
        } else {
          List<File> files = getFilesFromTransferable(dtde.getTransferable());
          if (files != null && files.size() > 0) {
            // Completes the drag transaction before the file handling, which can open dialogs or
            // create many objects.
            dtde.dropComplete(true);
            handleFileAdd(files, dropAction);
            return;
          }
          dtde.dropComplete(false);
          return;
        }
        dtde.dropComplete(true);
        // After an internal move the folder switches to custom ordering so the hand-made order
        // stays, and the ordering menus are updated to match.
        context.currentFolder.setOrdering("custom");
        context.customOrderingAction.setSelected(true);
        context.handleDisablingOfOrderingMenus();
        this.fireStructureChanged(new StructureEvent(this));
      } catch (Exception exc) {
        exc.printStackTrace();
        dtde.dropComplete(false);
      } finally {
        // Runs on every exit from the try, including the early returns, so no stale folder target
        // or dragged set survives a drop.
        dropFolder = null;
        draggedObjects = null;
      }
    }
    validate();
    repaint();
  }

  /**
   * Handles the drop of MileNixObjects in the explorer.
   */
  private void handleMileNixObjectDrop(DropTargetDropEvent dtde) {
    // Uses the set captured when the drag started in this panel.
    List<MileNixObject> objectsToMove = getDraggedObjects();
    if (dropFolder != null) {
      try {
        // Items are moved one at a time; an IOException stops at the failing item and leaves
        // earlier moves done.
        for (MileNixObject jao: objectsToMove) {
          jao.ao.moveTo(dropFolder.ao);
          remove(jao);
        }
      } catch (IOException ex) {
        Debug.showFriendlyErrorDialog(this, ex);
      }
    } else {
      // The first item's parent decides; a drop within the current folder only reorders thumbnails
      // and changes no files.
      if (context.currentFolder.equals(objectsToMove.get(0).ao.getParent())) {
        for (MileNixObject jao: objectsToMove) {
          remove(jao);
        }
        // Computed after the removals, so the index counts only the children that remain; adding
        // with insertIndex++ keeps the dragged order.
        int insertIndex = findInsertIndex();
        for (MileNixObject jao: objectsToMove) {
          add(jao, insertIndex++);
        }
      } else {
        try {
          int insertIndex = findInsertIndex();
          for (MileNixObject jao: objectsToMove) {
            // Items from another folder are moved in the album first, then placed at the drop
            // position.
            jao.ao.moveTo(context.currentFolder);
            this.add(jao, insertIndex++);
          }
        } catch (IOException ex) {
          Debug.showFriendlyErrorDialog(this, ex);
        }
      }
    }
  }

  /**
   * Returns an array of selected album objects.
   */
  public AlbumObject[] getSelectedAlbumObjects() {
    // Collected in child order, i.e. display order.
    List<AlbumObject> selected = new ArrayList<AlbumObject>();
    Component[] comps = this.getComponents();
    for (int i = 0; i < comps.length; i++) {
      // Assumes every child is a MileNixObject.
      MileNixObject jao = (MileNixObject) comps[i];
      if (jao.isSelected()) {
        selected.add(jao.ao);
      }
    }
    return selected.toArray(new AlbumObject[selected.size()]);
  }

  @SuppressWarnings("unchecked")
	private static List<File> getFilesFromTransferable(Transferable t) {
    try {
      // A file list is used as-is; otherwise the string is read as whitespace-separated URLs. Any
      // failure or an unsupported flavor yields null.
      if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        return (List) t.getTransferData(DataFlavor.javaFileListFlavor);
      } else if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
        String urls = (String) t.getTransferData(DataFlavor.stringFlavor);
        List<File> files = new LinkedList<File>();
        StringTokenizer tokens = new StringTokenizer(urls);
        while (tokens.hasMoreTokens()) {
          String urlString = tokens.nextToken();
          URL url = new URL(urlString);
          // Plus signs are escaped as %2B before decoding so a literal "+" in a path stays "+"
          // rather than becoming a space, e.g. file:/a/b+c.jpg gives /a/b+c.jpg.
          files.add(new File(URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8")));
        }
        return files;
      } else {
        return null;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  private List filterSupportedFiles(List files) {
    List supported = new LinkedList();
    Iterator it = files.iterator();
    while (it.hasNext()) {
      File f = (File) it.next();
      // Keeps files that are supported or have an icon, in their original order.
      if (FileFilters.isFileSupported(f) || FileFilters.hasIcon(f)) {
        supported.add(f);
      }
    }
    return supported;
  }

  /**
   * Add the list of files to the current folder.
   *
   * @param files the list of Files to add.
   * @return true if the files were handled as a project or skin, or deferred.
   */
  public boolean handleFileAdd(List<File> files) {
    // Non-drag callers get linking, so dropped directories are linked rather than copied into a
    // tree.
    return handleFileAdd(files, DnDConstants.ACTION_LINK);
  }

  /**
   * Add the list of files to the current folder.
   *
   * @param files the list of Files to add.
   * @param dropAction the kind of drop operation.
   * @return true if the files were handled as a project or skin, or deferred.
   */
  public boolean handleFileAdd(List<File> files, int dropAction) {

    // Project and skin files are handled first, then the no-project case is deferred; only after
    // both does filtering and adding take place.
    if (handleSpecialFileTypes(files)) {
      return true;
    }

    if (needsDelayedProcessing(files)) {
      return true;
    }

    files = filterSupportedFiles(files);

    if (context.currentFolder == null) {
      // Without an open folder the files go into the project root.
      context.currentFolder = context.rootFolder;
    }

    // The folder target comes from the last dragOver; when set, files are added inside that folder
    // and no thumbnails are created here.
    if (dropFolder != null) {
      try {
        dropFolder.ao.add(files);
      } catch (IOException ex) {
        Debug.showFriendlyErrorDialog(context, ex);
      }
    } else {
      try {
        AlbumObjectFactory factory = MileNixContext.getAlbumObjectfactory();
        // Inserting at findInsertIndex, incremented per file, keeps the dropped order at the
        // caret; with no known neighbour the files are appended.
        int insertIndex = findInsertIndex();
        for (File target: files) {
          AlbumObject ao;
          // Copying a directory builds a real directory tree with links inside it; everything else
          // becomes one LinkFile in the current folder pointing at the dropped file.
          if (target.isDirectory() && dropAction == DnDConstants.ACTION_COPY) {
            ao = buildVirtualTree(context.currentFolder, target);
          } else {
            LinkFile link = new LinkFile(context.currentFolder.getFile(), target.getName(), target);
            ao = factory.createInstance(link, context.currentFolder);
          }
          MileNixObject jao = new MileNixObject(ao, this);
          context.prepareJAO(jao);
          this.add(jao, insertIndex++);
        }
        this.validate();
        // Marks the folder as changed after the thumbnails are in place, then listeners are told
        // about the new layout.
        context.currentFolder.invalidate();
        this.fireStructureChanged(new StructureEvent(this));
      } catch (IOException ex) {
        Debug.showErrorDialog(this, ex);
      }
    }

    return false;
  }

  private AlbumObject buildVirtualTree(AlbumObject parent, File target) throws IOException {
    File dir = new File(parent.getFile(), target.getName());
    // The mkdir result is not checked, so an existing directory of that name is reused.
    dir.mkdir();
    AlbumObjectFactory factory = MileNixContext.getAlbumObjectfactory();
    AlbumObject ao = factory.createInstance(dir, parent);
    List<AlbumObject> children = new LinkedList<AlbumObject>();
    File[] listed = target.listFiles(parent.getFactory().getFilter());
    // An unreadable directory (listFiles returns null) is treated as empty; subdirectories
    // recurse, and files become links inside the new directory.
    for (File f: listed != null ? listed : new File[0]) {
      if (FileFilters.isFileSupported(f) || FileFilters.hasIcon(f)) {
        if (f.isDirectory()) {
          children.add(buildVirtualTree(ao, f));
        } else {
          LinkFile link = new LinkFile(ao.getFile(), f.getName(), f);
          AlbumObject child = factory.createInstance(link, ao);
          children.add(child);
        }
      }
    }
    // Children are set on the new object only after the whole subtree has been built.
    ao.setChildren(children);
    return ao;
  }

  /**
   * Handle special file types like project files or skins.
   * @param files
   * @return true if the files were handled otherwise false.
   */
  private boolean handleSpecialFileTypes(List files) {
    if (files.size() > 0) {
      // Only the first file's name decides, e.g. [a.jap, b.jpg] goes to createOrLoadProject,
      // which, with two files, opens the new-project dialog.
      File file = (File) files.get(0);
      String fileName = file.getName();
      if (fileName.endsWith(".jap")) {
        createOrLoadProject(files);
        return true;
      }
      if (fileName.endsWith(".jaskin")) {
        new SkinManager().installSkin(file);
        return true;
      }
    }
    return false;
  }

  /**
   * Finds the index to insert the new item into the list of components.
   */
  private int findInsertIndex() {
    // -1 marks "not found": when closestComp is null or no longer a child, the index falls back to
    // the end of the list.
    int insertIndex = -1;
    Component[] comps = getComponents();
    for (int i = 0; i < comps.length; i++) {
      if (comps[i] == closestComp) {
        insertIndex = i;
        if (!insertBefore) {
          insertIndex++;
        }
        break;
      }
    }
    if (insertIndex < 0) {
      insertIndex = comps.length;
    }
    return insertIndex;
  }

  /**
   * The result depends only on the flavors; dropAction does not affect it.
   */
  private boolean isValidDragDrop(int dropAction, DataFlavor flavors[]) {
    for (int i = 0; i < flavors.length; i++) {
      DataFlavor dropFlavor = flavors[i];
      if (dropFlavor.equals(DataFlavor.javaFileListFlavor) ||
        dropFlavor.equals(MileNixObject.mileNixObjectFlavor) ||
        dropFlavor.equals(DataFlavor.stringFlavor)) {
        return true;
      }
    }
    return false;
  }

  public List<MileNixObject> getDraggedObjects() {
    return draggedObjects;
  }


  public void dragEnter(DragSourceDragEvent dsde) {}

  public void dragOver(DragSourceDragEvent dsde) {}

  public void dropActionChanged(DragSourceDragEvent dsde) {}

  public void dragDropEnd(DragSourceDropEvent dsde) {
    // Clears the dragged set whether the drag ended in a drop or was cancelled.
    draggedObjects = null;
  }

  public void dragExit(DragSourceEvent dse) {}

  public void dragGestureRecognized(DragGestureEvent event) {
    // The gesture source must be a MileNixObject. The selection is captured as the dragged set.
    event.startDrag(null, (MileNixObject) event.getComponent(), this);
    draggedObjects = selectionModel.getSelectedObjects();
  }

  /**
   * Remove the <code>Component</code> <code>comp</code>. If it is an
   * album object, and it is selected, then it is unselected.
   */
  public void remove(Component comp) {
    // The cast assumes every child is a MileNixObject; removed selected items are also dropped
    // from the selection model so it never holds a detached thumbnail.
    super.remove(comp);
    MileNixObject jao = (MileNixObject) comp;
    if (jao.isSelected()) {
      selectionModel.objectSelected(jao, false);
    }
  }

  public void removeAll() {
    super.removeAll();
    // Clears the whole selection, since no selected child remains.
    selectionModel.deselectAll();
  }

  public synchronized void removeStructureListener(StructureListener l) {
		if (structureListeners != null && structureListeners.contains(l)) {
	    // Replaces the Vector with a clone lacking l instead of mutating the one a firing loop may
	    // be reading.
	    Vector v = (Vector) structureListeners.clone();
      v.removeElement(l);
			structureListeners = v;
		}
	}

  public synchronized void addStructureListener(StructureListener l) {
    // A new Vector starts with capacity 2; a listener already present is not added twice.
    Vector v = structureListeners == null ? new Vector(2) : (Vector) structureListeners.clone();
		if (!v.contains(l)) {
	    v.addElement(l);
			structureListeners = v;
		}
	}

  @SuppressWarnings("unchecked")
  protected void fireStructureChanged(StructureEvent e) {
		if (structureListeners != null) {
			// Works on the Vector reference read at entry, so listeners added or removed during
			// firing do not affect this pass.
			Vector listeners = structureListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((StructureListener) listeners.elementAt(i)).structureChanged(e);
			}
		}
	}

  private boolean needsDelayedProcessing(final List files) {
    if (isProjectLoaded()) {
      return false;
    }

    // Deferred with invokeLater so the current drop handling finishes before project loading or
    // dialogs start; returning true tells handleFileAdd to stop.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        createOrLoadProject(files);
      }
    });

    return true;

  }

  private void createOrLoadProject(List files) {
    File file;
    // A single directory loads its milenix-settings.jap if present, and otherwise starts a new
    // project from it. A single .jap file is loaded. Anything else opens the new-project dialog
    // with the supported files.
    if (files.size() == 1) {
      file = (File) files.get(0);
      if (file.isDirectory()) {
        File projectFile = new File(file, "milenix-settings.jap");
        if (projectFile.exists()) {
          context.parent.loadProject(projectFile);
        } else {
          context.parent.initProject(file);
        }
      } else if (file.getName().endsWith(".jap")){
        context.parent.loadProject(file);
      } else {
        // A single file that is neither a directory nor a .jap starts the new-project dialog with
        // only the supported files.
        showNewProjectDialog(filterSupportedFiles(files));
      }
    } else {
      showNewProjectDialog(filterSupportedFiles(files));
    }
  }

  private void showNewProjectDialog(List files) {
    JNewProjectDialog newProjectDialog = new JNewProjectDialog(context.parent);
    // The dialog opens with the suggested name and files prefilled; the dialog itself controls
    // what happens next.
    String albumNameSuggestion = findAlbumNameSuggestion(files);
    newProjectDialog.setAlbumName(albumNameSuggestion);
    newProjectDialog.setFiles(files);
    context.parent.show(newProjectDialog);
  }

  private String findAlbumNameSuggestion(List files) {
    // Returns the shared parent directory name, e.g. /p/Trip/a.jpg and /p/Trip/b.jpg give "Trip";
    // differing parents give the default name, and an empty list gives null.
    String parentNameForAllFiles = null;
    Iterator iter = files.iterator();
    while (iter.hasNext()) {
      File file = (File) iter.next();
      String parentNameOfCurrentFile = file.getParentFile().getName();
      if (parentNameForAllFiles == null) {
        parentNameForAllFiles = parentNameOfCurrentFile;
      } else if (!parentNameForAllFiles.equals(parentNameOfCurrentFile)) {
        return Msg.get("newproject.defaultName");
      }
    }
    return parentNameForAllFiles;
  }
}
