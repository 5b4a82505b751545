/*
 * Shows an album folder's items as MileNixObject thumbnails in a flow layout, and is both a drag
 * source and a drop target for them. While a drag is over the panel, dragOver finds the nearest
 * thumbnail and stores closestComp and insertBefore. It then sets either a caret position or a
 * folder to drop into, and paint draws that. drop either moves or reorders the dragged thumbnails,
 * or turns dropped files into album objects through handleFileAdd. When no project is loaded,
 * dropped files go to project loading or creation instead. Structure listeners are told after the
 * thumbnails of the current folder change.
 */
package se.dradedex.explorer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import se.dradedex.explorer.event.StructureEvent;
import se.dradedex.explorer.event.StructureListener;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFactory;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.FileCopier;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.JNewProjectDialog;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.SkinManager;
import se.dradedex.milenix.TipOfTheDay;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;

public class JExplorerPanel extends JPanel implements DragSourceListener, DragGestureListener, DropTargetListener {

	public static final String NAME = "explorerPanel"; 

	/**
	 * Edge lengths in pixels of the square icon area; setIconBounds adds LABEL_HEIGHT below the
	 * icon, so a large object is 160 by 180.
	 */
	static final int SMALL_OBJECT_SIZE = 96;
	static final int LARGE_OBJECT_SIZE = 160;
	static final int LABEL_HEIGHT = 20;

	SmartFlowLayout explorerThumbsLayout = new SmartFlowLayout();
	/**
	 * When not null, paint fills and outlines this rectangle over the thumbnails.
	 */
	Rectangle rubberband;
	/**
	 * Top of the insertion caret set by dragOver; null hides it, and drop treats null with no
	 * dropFolder as an invalid spot on a non-empty panel.
	 */
	private Point caretLocation;
	ExplorerSelectionModel selectionModel = new ExplorerSelectionModel(this);
	final MileNixExplorer context;
	/**
	 * closestComp and insertBefore feed findInsertIndex; dropFolder is the folder thumbnail under
	 * the pointer, and while set, drops go into that folder instead of being inserted.
	 */
	MileNixObject closestComp, dropFolder;
	boolean insertBefore;
	/**
	 * Snapshot of the selection taken when a drag starts here; cleared at dragDropEnd and in
	 * drop's finally block.
	 */
	private LinkedList<MileNixObject> draggedObjects;
	/**
	 * Copy-on-write list: add and remove swap in a modified clone under the lock, so
	 * fireStructureChanged can loop over the reference it read without locking.
	 */
	private transient Vector structureListeners;

	Dimension iconBounds, objectSize;
	
	public JExplorerPanel(MileNixExplorer context) {
		this.context = context;
		setFocusable(true);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				requestFocusInWindow();
			}
		});
		setBackground(SystemColor.text);
		setBorder(new EmptyBorder(5, 15, 5, 15));
		// The thumbnail size follows the preference only when the panel is built.
		if (context.parent.preferencesWindow.largeThumbnails.isSelected()) {
			setIconBounds(new Dimension(LARGE_OBJECT_SIZE, LARGE_OBJECT_SIZE));
		} else {
			setIconBounds(new Dimension(SMALL_OBJECT_SIZE, SMALL_OBJECT_SIZE));
		}
		explorerThumbsLayout.setAlignment(FlowLayout.LEFT);
		// dragOver also reads hgap to place the caret in the middle of the gap between thumbnails.
		explorerThumbsLayout.setHgap(32);
		explorerThumbsLayout.setVgap(26);
		
		
		setLayout(explorerThumbsLayout);
		setDropTarget(new DropTarget(this, this));
	}
	
	/**
	 * Sets the icon bounds. A few pixels will be added for the label to get the
	 * total object size.
	 * @param bounds
	 */
	public void setIconBounds(Dimension bounds) {
		// Small icons give an objectSize of 96 by 116, the height that paintCaret uses.
		iconBounds = bounds;
		objectSize = new Dimension(iconBounds.width, iconBounds.height + LABEL_HEIGHT);		
	}
	
	@Override
	public Dimension getPreferredSize() {
		Dimension p = super.getPreferredSize();
		// The width follows the parent so the flow layout wraps rows instead of growing sideways;
		// the panel must have a parent when this is called.
		int preferredWidth = getParent().getWidth();
		return new Dimension(preferredWidth, p.height);
	}
	
	private boolean isProjectLoaded() {
		// A project counts as loaded only when a root folder exists and its name is not empty.
		return context.rootFolder != null && context.rootFolder.getName().length() > 0;
	}
     
	public void paint(Graphics g) {
		// Overlays are drawn after the children so they appear on top of the thumbnails.
		super.paint(g);
		if (rubberband != null) {
			paintRubberband(g);
		}
		if (caretLocation != null) {
			paintCaret(g);
		}
		if (dropFolder != null) {
			paintDropTargetFolder(g);
		}
	}
	
	private void paintRubberband(Graphics g) {
		g.setColor(MileNixColor.rubberBand);
		g.fillRect(rubberband.x, rubberband.y, rubberband.width, rubberband.height);
		g.setColor(SystemColor.textHighlight);
		g.drawRect(rubberband.x, rubberband.y, rubberband.width, rubberband.height);
	}
	
	private void paintCaret(Graphics g) {
		g.setColor(Color.black);
		Point cl = this.caretLocation;
		// The caret is 4 pixels taller than an object; dragOver starts it 2 pixels above the
		// thumbnail, so it sticks out 2 pixels at each end (120 pixels tall for small icons).
		int h = objectSize.height + 4;
		g.fillRect(cl.x, cl.y, 2, h);
		// Painting the head of the caret with one pixel wide lines
		g.drawLine(cl.x - 2, cl.y, cl.x + 3, cl.y);
		g.drawLine(cl.x - 1, cl.y + 1, cl.x + 2, cl.y + 1);
		// Same two-line head, mirrored at the bottom end.
		g.drawLine(cl.x - 2, cl.y + h, cl.x + 3, cl.y + h);
		g.drawLine(cl.x - 1, cl.y + h - 1, cl.x + 2, cl.y + h - 1);
	}
	
	private void paintDropTargetFolder(Graphics g) {
		// Drawn after the children, so the highlight covers the folder thumbnail under the
		// pointer.
		Rectangle r = dropFolder.getBounds();
		g.setColor(MileNixColor.rubberBand);
		g.fillRect(r.x, r.y, r.width, r.height);
	}

	/**
	 * Return a component that is immediately before the given relative. If an invisible component exists
	 * immediately before, that one will not be returned.
	 * @param rel
	 * @return A visible component or null if all components are invisible
	 */
	MileNixObject getPreviousComponent(MileNixObject rel) {
		Component[] comps = getComponents();
		// Starts at 1 because the first component has no predecessor; on a match, walks backward
		// past invisible components.
		for (int i = 1; i < comps.length; i++) {
			if (comps[i] == rel) {
				while (--i >= 0) {
					if (comps[i].isVisible()) {
						break;
					}
				}
				if (i >= 0) {
					return (MileNixObject)comps[i];
				}
			}
		}
		return null;
	}
	
	/**
	 * Return a component that is immediately after the given relative. If an invisible component exists
	 * immediately after, that one will not be returned.
	 * @param rel
	 * @return A visible component or null if all components are invisible
	 */
	MileNixObject getNextComponent(MileNixObject rel) {
		Component[] comps = getComponents();
		// Stops one before the end because the last component has no successor; after a match,
		// walks forward past invisible ones, and returns null when none are visible.
		for (int i = 0; i < comps.length - 1; i++) {
			if (comps[i] == rel) {
				while (++i < comps.length) {
					if (comps[i].isVisible()) {
						break;
					}
				}
				if (i < comps.length) {
					return (MileNixObject)comps[i];
				}
			}
		}
		return null;
	}
	
	/**
	 * A component containing p is returned at once. Otherwise each component's bounds, a copy, are
	 * grown to include p, and the smallest grown area wins. For example, a 100x100 thumbnail 10
	 * pixels to the right grows to 11000, and one 50 pixels above grows to 15000, so the first is
	 * chosen. Returns null on an empty panel.
	 */
	Component getNearestComponent(Point p) {
		Component nearestComp = null;
		Rectangle smallest = null;
		Component[] comps = getComponents();
		for (int i = 0; i < comps.length; i++) {
			Rectangle bounds = comps[i].getBounds();
			if (bounds.contains(p)) {
				return comps[i];
			}
			bounds.add(p);
			if (smallest == null || bounds.width * bounds.height < smallest.width * smallest.height) {
				smallest = bounds;
				nearestComp = comps[i];
			}
		}
		return nearestComp;
	}

	/**
	 * Lists the names of the set action bits, each followed by a space; COPY plus MOVE gives
	 * "ACTION_COPY ACTION_MOVE ".
	 */
	private static String dndActionsToString(int sa) {
		return (
		(sa & DnDConstants.ACTION_COPY) != 0? "ACTION_COPY ": "") +
		((sa & DnDConstants.ACTION_MOVE) != 0? "ACTION_MOVE ": "") + 
		((sa & DnDConstants.ACTION_LINK) != 0? "ACTION_LINK ": "");
	}
	
	// Complicated handling of drop actions.
	private int decideDropAction(DropTargetEvent dtde) {
		// Drags of MileNixObject always become MOVE. A plain drop (MOVE) uses the configured
		// action. Under COPY behavior, a COPY drop uses the alternative action, or MOVE when no
		// project is loaded. Under other behaviors, a LINK drop does the same. MOVE with no
		// project lets createOrLoadProject start a project from a dropped folder. Any other action
		// passes through unchanged.
		boolean isMileNixObject;
		int dropAction;
		if(dtde instanceof DropTargetDragEvent) {
			isMileNixObject = ((DropTargetDragEvent)dtde).isDataFlavorSupported(MileNixObject.mileNixObjectFlavor);
			dropAction = ((DropTargetDragEvent)dtde).getDropAction();
		} else {
			isMileNixObject = ((DropTargetDropEvent)dtde).isDataFlavorSupported(MileNixObject.mileNixObjectFlavor);
			dropAction = ((DropTargetDropEvent)dtde).getDropAction();
		}
		
		// Special handling for MileNixObject. We really want a move to be performed without bringing up modifier menu.
		if(isMileNixObject) {
			return DnDConstants.ACTION_MOVE;
		}
		
		Config.FileAddBehavior defaultBehavior = Config.getConfig().getFileAddBehavior(); 
		
		if(dropAction == DnDConstants.ACTION_MOVE) {
			// A plain drop uses the configured behavior
			return defaultBehavior.getAction();
		}
		if(defaultBehavior == Config.FileAddBehavior.COPY) {
			if(dropAction == DnDConstants.ACTION_COPY) {
				// Modified drop uses the alternative behavior once a project is loaded
				return isProjectLoaded() ? defaultBehavior.getAltAction() : DnDConstants.ACTION_MOVE;
			} else {
				return dropAction;
			}
		}
		if(dropAction == DnDConstants.ACTION_LINK) {
			// Modified drop uses the alternative behavior once a project is loaded
			return isProjectLoaded() ? defaultBehavior.getAltAction() : DnDConstants.ACTION_MOVE;
		}
		return dropAction;
	}

	// From java.awt.dnd.DropTargetListener
    public void dragEnter(DropTargetDragEvent dtde) {
        // isValidDragDrop checks only the flavors; the action argument is not used in the test.
        if(isValidDragDrop(dtde.getDropAction(), dtde.getCurrentDataFlavors())) {
        	dtde.acceptDrag(decideDropAction(dtde));
        } else {
        	dtde.rejectDrag();
        }
    }

    // From java.awt.dnd.DropTargetListener
	public void dragOver(DropTargetDragEvent dtde) {
		// The flavors are not checked again here; each move re-accepts with the decided action.
		dtde.acceptDrag(decideDropAction(dtde));
		// Keep the area around the drag location visible
		Rectangle r = new Rectangle(dtde.getLocation(), new Dimension(60, 60));
		r.translate(-30, -30);
		scrollRectToVisible(r);
		Point dragLocation = dtde.getLocation();
		int xpos = getInsets().left, ypos = getInsets().top;
		// Example: a thumbnail at x=100, width 96, hgap 32 has its centre at 148. A pointer at
		// x=120 puts the caret before it at x=84; one at x=160 puts it after at x=212. An empty
		// panel keeps the caret at the top-left insets.
		MileNixObject jao = closestComp = (MileNixObject)getNearestComponent(dragLocation);
		if(jao != null) {
			ypos = jao.getY() - 2;
			int center = jao.getX() + jao.getWidth() / 2;
			insertBefore = dragLocation.x < center;
			if( insertBefore ) {
				xpos = jao.getX() - explorerThumbsLayout.hgap / 2;
			} else {
				xpos = jao.getX() + jao.getWidth() + explorerThumbsLayout.hgap / 2;
			}
		}
		caretLocation = new Point(xpos, ypos);
		dropFolder = null;
		if( jao != null ) {
			 // A pointer inside a folder thumbnail makes that folder the target and hides the
			 // caret, so the drop goes into the folder.
			 if( jao.ao.isFolder() && jao.getBounds().contains(dragLocation) ) {
				dropFolder = jao;
				caretLocation = null;
			 }
		}
		repaint();
	}

	// From java.awt.dnd.DropTargetListener
	public void dropActionChanged(DropTargetDragEvent dtde) {
        dtde.acceptDrag(decideDropAction(dtde));	
	}

	// From java.awt.dnd.DropTargetListener
	public void dragExit(DropTargetEvent dte) {
		// Clears both overlays so nothing stays drawn after the pointer leaves.
		caretLocation = null;
		dropFolder = null;
		repaint();
	}		

	// From java.awt.dnd.DropTargetListener
	public void drop(final DropTargetDropEvent dtde) {
			
		// Decided before anything is cleared, and final so the deferred file-add task can use it.
		final int dropAction = decideDropAction(dtde);
		if(isValidDragDrop(dtde.getDropAction(), dtde.getCurrentDataFlavors())) {
			// An empty panel accepts a drop anywhere; a non-empty one needs a caret or a folder
			// target.
			if(getComponentCount() > 0 && caretLocation == null && dropFolder == null) {
				// Reject drops that are neither at an insert position nor on a folder
				dtde.rejectDrop();
				return;
			}
			// dropFolder is kept on purpose: handleMileNixObjectDrop and the deferred
			// handleFileAdd read it, then clear it.
			caretLocation = null;
			try {
				dtde.acceptDrop(decideDropAction(dtde));
				if(dtde.isDataFlavorSupported(MileNixObject.mileNixObjectFlavor)) {
					// MileNixObject moves are always performed immediately 
					handleMileNixObjectDrop(dtde);
					dropFolder = null;
				} else {
					// File lists are handled later on the event thread
					List<File> files = getFilesFromTransferable(dtde.getTransferable());
					// Null means no usable flavor, or that reading the data failed.
					if(files == null) {
						dtde.dropComplete(false);
						return;
					}
					// An empty list is not deferred; it falls through to the custom-ordering
					// update below.
					if(files != null && files.size() > 0) {
						dtde.dropComplete(true);
						if(files.size() == 1) {
							Tracer.getInstance().trace(files.get(0).isDirectory() ? "folder dropped" : "file dropped");
						} else {
							Tracer.getInstance().trace("files dropped", "fileCount:" + files.size());
						}
						// The early return skips the ordering and listener update below;
						// handleFileAdd notifies listeners itself when it adds to the current
						// folder.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								handleFileAdd(files, dropAction);							
								dropFolder = null;
							}
						});
						return;
					}
				}
				// Reached after a thumbnail move or an empty file list; the panel order now
				// defines the folder order.
				dtde.dropComplete(true);
				// Dropping implies a custom ordering
				context.currentFolder.setOrdering("custom");
				context.customOrderingAction.setSelected(true);
				context.handleDisablingOfOrderingMenus();					
				fireStructureChanged(new StructureEvent(this));
			} catch( Exception exc ) {
				exc.printStackTrace();
				dtde.dropComplete(false);
			} finally {
				// Runs on the early returns too, so a finished or failed drop never leaves a stale
				// drag list.
				draggedObjects = null;
			}
		} else {
			dtde.rejectDrop();
		}
        // Re-lays out the panel after thumbnails were added or removed.
        validate();
		repaint();
	}

	private void handleMileNixObjectDrop(DropTargetDropEvent dtde) {
		Tracer.getInstance().trace("albumobjects move");
		// Into a folder, each object is moved and its thumbnail removed; an IOException stops the
		// loop, and earlier objects stay moved. Within the same folder, all thumbnails are removed
		// before findInsertIndex runs, so the index counts only what remains. If closestComp was
		// one of the removed thumbnails, they go to the end. Into another folder, each object is
		// moved and inserted at the caret.
		List<MileNixObject> objectsToMove = getDraggedObjects();
		if( dropFolder != null ) {
			try {
				for(MileNixObject jao : objectsToMove) {
					jao.ao.moveTo(dropFolder.ao);
					remove(jao);
				}
			} catch (IOException ex) {
				Debug.showFriendlyErrorDialog(this, ex);
			}
		} else {
			// Are the files moved within the same directory
			if( context.currentFolder.equals(objectsToMove.get(0).ao.getParent())) {
				for(MileNixObject jao : objectsToMove) {
					if( jao.isFocusOwner() ) {
						// Moves focus off a thumbnail before it is taken out of the panel.
						jao.transferFocusBackward();
					}
					remove(jao);
				}
				int insertIndex = findInsertIndex();
				for(MileNixObject jao : objectsToMove) {
					add(jao, insertIndex++);
					objectsToMove.get(0).requestFocusInWindow();
				}
			} else {
				// We are moving to a new directory
				try {
					int insertIndex = findInsertIndex();
					for( MileNixObject jao : objectsToMove ) {
						jao.ao.moveTo(context.currentFolder);
						add(jao, insertIndex++);
					}
				} catch (IOException ex) {
					Debug.showFriendlyErrorDialog(this, ex);
				}
			}
		}
	}

	/**
	 * Every child is cast to MileNixObject; the result keeps the panel order.
	 */
	public AlbumObject[] getSelectedAlbumObjects() {
		List<AlbumObject> selected = new ArrayList<AlbumObject>();
		Component[] comps = getComponents();
		for(int i = 0; i < comps.length; i++) {
			MileNixObject jao = (MileNixObject)comps[i];
			if( jao.isSelected() ) {
				selected.add(jao.ao);
			}
		}
		return selected.toArray(new AlbumObject[selected.size()]);
	}
	
	@SuppressWarnings("unchecked") 
	private static List<File> getFilesFromTransferable(Transferable t) {
		try {
			if(t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				return (List<File>)t.getTransferData(DataFlavor.javaFileListFlavor);
			} else if(t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				// We can only handle file URLs at this time.
				String urls = (String)t.getTransferData(DataFlavor.stringFlavor);
				urls = urls.replace(" ", "%20");
				List<File> files = new LinkedList<File>();
				StringTokenizer tokens = new StringTokenizer(urls);
				while(tokens.hasMoreTokens()) {
					String urlString = tokens.nextToken();
					URL url = new URL(urlString);
					files.add(new File(URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8")));
				}
				return files;
			}
		} catch (Exception e) {
		    e.printStackTrace();
        }
		return null;
	}

	/**
	 * Keeps the files that are supported or have an icon, in their original order.
	 */
	private List filterSupportedFiles(List files) {
		List supported = new LinkedList();
		for(Iterator it = files.iterator(); it.hasNext();) {
			File f = (File)it.next();
			if(FileFilters.isFileSupported(f) || FileFilters.hasIcon(f)) {
				supported.add(f);
			}
		}
		return supported;
	}

	public boolean handleFileAdd(List<File> files) {
		// Uses the configured action as if the files were dropped with no modifier.
		return handleFileAdd(files, Config.getConfig().getFileAddBehavior().getAction());
	}
	
	public boolean handleFileAdd(List<File> files, int dropAction) {
		// MOVE is kept only for a single folder, which createOrLoadProject reads as "start a
		// project here"; anything else gets the configured action. Returns true when the files
		// went to project or skin handling, or were copied into a drop folder.
		if(!(files.size() == 1 && files.get(0).isDirectory()) && dropAction == DnDConstants.ACTION_MOVE)	{
			// Anything but a single folder falls back to the configured behavior
			dropAction = Config.getConfig().getFileAddBehavior().getAction();
		}
		// Handle special files first and return true so that the caller won't tamper with dropActions.
		if(handleSpecialFileTypes(files, dropAction)) {
			return true;
		}
		
		// With no project loaded, the files go to createOrLoadProject on a later event.
		if(needsDelayedProcessing(files, dropAction)) {
			return true;
		}
		context.setExplorerView();
		files = filterSupportedFiles(files);
		// Files dropped before any folder is opened land in the root folder.
		if( context.currentFolder == null ) {
			context.currentFolder = context.rootFolder; 
		}
		AlbumObject target = dropFolder != null ? dropFolder.ao : context.currentFolder;
		// FileCopier returns the copies, which replace the originals in the steps below. For a
		// drop folder, the copy is the whole add, so the folder is only invalidated.
		if( dropAction == DnDConstants.ACTION_COPY) {
			FileCopier fc = new FileCopier(context.parent);
			files = fc.copyFiles(files, target);
			if( dropFolder != null ) {
				dropFolder.ao.invalidate();
				return true;
			}
		}
		if( dropFolder != null ) {
			try {
                dropFolder.ao.add(files);
            } catch (IOException ex) {
                Debug.showFriendlyErrorDialog(context, ex);
            }
		} else {
			// Thumbnails are inserted one after another from the caret position. LINK makes a
			// LinkFile in the current folder's directory that points at the original file.
			AlbumObjectFactory factory = MileNixContext.getInstance().getAlbumObjectfactory();
			int insertIndex = findInsertIndex(); 
			MileNixObject firstAdded = null;
			for( Iterator<File> it = files.iterator(); it.hasNext(); ) {
				File file = it.next();
				AlbumObject ao;
				if( dropAction == DnDConstants.ACTION_LINK ) {
					LinkFile link = new LinkFile(context.currentFolder.getFile(), file.getName(), file);
					ao = factory.createInstance(link, context.currentFolder);
				} else {
					ao = factory.createInstance(file, context.currentFolder);
				}
				MileNixObject jao = new MileNixObject(ao, this);
				context.prepareJAO(jao);
				add(jao, insertIndex++);
				// Only the first new thumbnail gets focus after layout.
				if( firstAdded == null ) {
					firstAdded = jao;
				}
			}
			validate();
			context.currentFolder.invalidate();
			fireStructureChanged(new StructureEvent(this));
			if(firstAdded != null) {
				firstAdded.requestFocusInWindow();
			}
			if(context.parent.actions.makeAction.isEnabled()) {
				TipOfTheDay.showInBackground(Msg.get("tip.makeAlbum", Msg.get("ui.makeAlbum")));
			}
		}
		return false;
	}
	
	/**
	 * Turns a possibly complex tree structure into file objects structured by parent AlbumObject.
	 */
	private AlbumObject buildVirtualTree(AlbumObject parent, File target) throws IOException {
		File dir = new File(parent.getFile(), target.getName());
		dir.mkdir();
		AlbumObjectFactory factory = MileNixContext.getInstance().getAlbumObjectfactory();
		AlbumObject ao = factory.createInstance(dir, parent);
		List<AlbumObject> children = new LinkedList<AlbumObject>();
		for(File f : target.listFiles(parent.getFactory().getFilter())) {
			if(FileFilters.isFileSupported(f) || FileFilters.hasIcon(f)) {
				if(f.isDirectory()) {
					children.add(buildVirtualTree(ao, f));
				} else {
					LinkFile link = new LinkFile(ao.getFile(), f.getName(), f);
					AlbumObject child = factory.createInstance(link, ao);
					children.add(child);
				}
			}
		}
		ao.setChildren(children);
		return ao;
	}

	/**
	 * Process drag of .jap or .jaskin files.
	 * @return true if a special file type has been found.
	 */
	private boolean handleSpecialFileTypes(List files, int dropAction) {
		// Only the first file's name is checked: .jap starts project handling with all the files,
		// .jaskin installs that one skin, and anything else returns false.
		if(files.size() > 0) {
			File file = (File)files.get(0);
			String fileName = file.getName();
			if(fileName.endsWith(".jap")) {
				createOrLoadProject(files, dropAction);
				return true;
			}
			if(fileName.endsWith(".jaskin")) {
				new SkinManager().installSkin(file);
				return true;
			}
		}		
		return false;
	}

	/**
	 * Example: closestComp at index 3 with insertBefore false gives 4. A closestComp that is null
	 * or not in the panel gives the end.
	 */
	private int findInsertIndex() {
		int insertIndex = -1;
		Component[] comps = getComponents();
		for(int i = 0; i < comps.length; i++) {
			if( comps[i] == closestComp ) {
				insertIndex = i;
				if( !insertBefore ) insertIndex++;
				break;
			}
		}
		if( insertIndex < 0 ) insertIndex = comps.length;
		return insertIndex;
	}
	
	
	/**
	 * True as soon as any offered flavor is a file list, a MileNixObject, or a string.
	 */
	private boolean isValidDragDrop(int dropActions, DataFlavor[] flavors) {
    	for(int i = 0; i < flavors.length; i++) {
    		DataFlavor dropFlavor = flavors[i];
    		if( dropFlavor.equals(DataFlavor.javaFileListFlavor) 
    			|| dropFlavor.equals(MileNixObject.mileNixObjectFlavor)
    			|| dropFlavor.equals(DataFlavor.stringFlavor)) {
    			return true;
    		}
    	}	
    	return false;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<MileNixObject> getDraggedObjects() {
    	return draggedObjects;
    }

    // From java.awt.dnd.DragSourceListener
    public void dragEnter(DragSourceDragEvent dsde) {
    }

	// From java.awt.dnd.DragSourceListener
    public void dragOver(DragSourceDragEvent dsde) {
    }

	// From java.awt.dnd.DragSourceListener
    public void dropActionChanged(DragSourceDragEvent dsde) {
    }

	// From java.awt.dnd.DragSourceListener
    public void dragExit(DragSourceEvent dse) {
    }

	// From DragGestureListener
    public void dragGestureRecognized(DragGestureEvent event) {
		// A null cursor lets the platform choose one; the dragged thumbnail is the Transferable,
		// and this panel hears the drag-source events.
		event.startDrag(null, (MileNixObject)event.getComponent(), this);
		draggedObjects = selectionModel.getSelectedObjects();
    }

	// From DragSourceListener
    public void dragDropEnd(DragSourceDropEvent dsde) {
    	// Runs when a drag started here ends, so a cancelled drag does not leave the selection
    	// snapshot behind.
    	draggedObjects = null;
    }

    /**
     * We override this method to remove the associated JAO from the ExplorerSelectionModel.
     */
    public void remove(Component comp) {
    	// Every removed component is cast to MileNixObject; a selected one is removed from the
    	// selection model too.
    	super.remove(comp);
    	MileNixObject jao = (MileNixObject)comp;
    	if(jao.isSelected()) {
    		selectionModel.objectSelected(jao, false);
    	}
    }
    
    /**
     * We override this method to clear the ExplorerSelectionModel.
     */
    public void removeAll() {
    	super.removeAll();
    	selectionModel.deselectAll();
    }

    /**
     * Removes a StructureListener.
     */
    public synchronized void removeStructureListener(StructureListener l) {
        // Removal clones the list rather than changing the one a notification may be iterating.
        if (structureListeners != null && structureListeners.contains(l)) {
            Vector v = (Vector) structureListeners.clone();
            v.removeElement(l);
            structureListeners = v;
        }
    }

    /**
     * Adds a listener to be notified of changes.
     */
    public synchronized void addStructureListener(StructureListener l) {
        // The list starts with room for 2; a listener already present is not added twice.
        Vector v = structureListeners == null ? new Vector(2) : (Vector) structureListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            structureListeners = v;
        }
    }
    
    /**
     * Notifies all registered listeners
     */
    protected void fireStructureChanged(StructureEvent e) {
        // Reads the field once, so listeners added or removed during notification do not change
        // this pass.
        if (structureListeners != null) {
            Vector listeners = structureListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((StructureListener) listeners.elementAt(i)).structureChanged(e);
            }
        }
    }    
    
    /**
     * Defers creating or loading a project when no project is loaded yet.
     * @return true if processing was deferred
     */
    private boolean needsDelayedProcessing(final List files, final int dropAction) {
    	// Returns false when a project is loaded, so handleFileAdd goes on to add the files
    	// directly.
    	if(isProjectLoaded()) {
    		return false;
    	}
    	SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createOrLoadProject(files, dropAction);
			}
    	});
    	return true;
    }

    private void createOrLoadProject(List files, int dropAction) {
    	// For a single folder: load its milenix-settings.jap if present; otherwise MOVE starts a
    	// project from the folder, and other actions offer its supported top-level files in the
    	// new-project dialog. A single .jap file is loaded. Any other single file, or several
    	// files, go to the dialog.
    	if(files.size() == 1) {
    		File file = (File)files.get(0);                		
    		if(file.isDirectory()) {
    			File projectFile = new File(file, "milenix-settings.jap");
    			if(projectFile.exists()) {
    				context.parent.loadProject(projectFile);
    			} else {
    				if(dropAction == DnDConstants.ACTION_MOVE) {
    					context.parent.initProject(file);
    				} else {
    					showNewProjectDialog(filterSupportedFiles(Arrays.asList(file.listFiles())), dropAction);
    				}
    			}
    		} else {
	    		// First check if this a milenix project file
	    		if(file.getName().endsWith(".jap")) {
	    			context.parent.loadProject(file);
	    		} else {
					showNewProjectDialog(filterSupportedFiles(files), dropAction);
	    		}
    		}
    	} else {
			showNewProjectDialog(filterSupportedFiles(files), dropAction);
    	}
    	
    }


	private void showNewProjectDialog(List files, int dropAction) {
		// The album name is suggested from the files' common parent folder.
		JNewProjectDialog newProjectDialog = new JNewProjectDialog(context.parent); 
		String albumNameSuggestion = findAlbumNameSuggestion(files);
		newProjectDialog.setAlbumName(albumNameSuggestion);
		newProjectDialog.setFiles(files, dropAction);
		context.parent.show(newProjectDialog);
	}

	/**
	 * Example: /p/Rome/a.jpg and /p/Rome/b.jpg suggest "Rome"; adding /p/Paris/c.jpg gives the
	 * default name. An empty list gives null.
	 */
	private String findAlbumNameSuggestion(List files) {
		String parentNameForAllFiles = null;
		for(Iterator iter = files.iterator(); iter.hasNext();) {
			File file = (File)iter.next();
			String parentNameOfCurrentFile = file.getParentFile().getName();
			if(parentNameForAllFiles == null) {
				parentNameForAllFiles = parentNameOfCurrentFile;
			} else if(!parentNameForAllFiles.equals(parentNameOfCurrentFile)) {
				return Msg.get("newproject.defaultName");
			}
		}
		return parentNameForAllFiles;
	}

}
