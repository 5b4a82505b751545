/*
 * Shows one button per configured filter class in a scrolling list, with Undo and Redo buttons
 * below it, all acting on the shared edit context. Clicking a filter button passes its filter
 * instance to the context's useFilter. Undo and Redo step the context's filter manager, then write
 * the filter stack and refresh the image. Buttons are reordered by dragging within the list. Each
 * FilterButton registers the list as its drag gesture listener. The drag carries the button's
 * filter under one custom flavor, and the list, which is also the drop target, inserts a new
 * button for that filter at the drop position and removes the dragged one.
 */
package se.dradedex.explorer;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.milenix.filterManager.MileNixImageFilterInterface;

import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.FilterList;
import se.dradedex.util.Debug;

public class JFiltersPanel extends JPanel {

	public static final String NAME = "filtersPanel";

	/**
	 * The only flavor offered by FilterTransferable and the only one the drop target accepts, so
	 * drags that lack it are rejected.
	 */
	private static DataFlavor filterButtonFlavor = new DataFlavor(
			FilterButton.class, "FilterButton object");

	/**
	 * Only moves are used; source and target action masks are ANDed with this value, so a drag
	 * offering only copy or link is refused.
	 */
	private static int filterDndActions = DnDConstants.ACTION_MOVE;

	private final JEditPanel context;

	public JFiltersPanel(final JEditPanel context) {
		this.context = context;
		init();
	}

	private void init() {

		setLayout(new RiverLayout());

		JFiltersList filters = new JFiltersList();
		JScrollPane scrollPane = new JScrollPane(filters);
		scrollPane.setBorder(null);
		add(scrollPane);

		JButton undoButton = new JButton("Undo");
		undoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// An IOException from any step skips the remaining steps and is shown in an error
				// dialog.
				try {
					context.filterManager.undo();
					context.writeFilterStack();
					context.updateImage();
				} catch (IOException ex) {
					Debug.showErrorDialog(JFiltersPanel.this, ex);
				}
			}
		});

		JButton redoButton = new JButton("Redo");
		redoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					context.filterManager.redo();
					context.writeFilterStack();
					context.updateImage();
				} catch (IOException ex) {
					Debug.showErrorDialog(JFiltersPanel.this, ex);
				}
			}
		});

		// RiverLayout constraints put Undo on a new centered row under the list, and Redo follows
		// on the same row.
		add("p center", undoButton);
		add(redoButton);

	}

	private class JFiltersList extends JPanel implements DragGestureListener,
			DragSourceListener, DropTargetListener {

		/**
		 * Button that started the current drag, set when the gesture is recognized. The drop uses
		 * it to ignore a drop onto the same button and to remove the original, then clears it.
		 */
		private Component dragComponent;

		public JFiltersList() {

			List<String> filters = FilterList.getInstance().getFilterClasses();
			// One row per configured name in a single column, fixed before any class is loaded.
			GridLayout layout = new GridLayout(filters.size(), 1);
			setLayout(layout);

			DropTarget dropTarget = new DropTarget(this, filterDndActions, this,
					true);
			setDropTarget(dropTarget);
			for (String filterName : filters) {
				// Each name is loaded reflectively through its no-arg constructor; for the three
				// caught failures a dialog is shown, that filter is skipped and the loop
				// continues.
				try {
					add(new FilterButton(this, (MileNixImageFilterInterface) Class
							.forName(filterName).newInstance()));
				} catch (InstantiationException ex) {
					Debug.showErrorDialog(this, ex);
				} catch (IllegalAccessException ex) {
					Debug.showErrorDialog(this, ex);
				} catch (ClassNotFoundException ex) {
					Debug.showErrorDialog(this, ex);
				}
			}
		}

		public void dragGestureRecognized(DragGestureEvent e) {
			dragComponent = e.getComponent();
			// Only FilterButtons register this list as gesture listener, so the cast holds. A null
			// cursor lets the drag source choose its default.
			e.startDrag(null, ((FilterButton) dragComponent)
					.getFilterTransferable(), this);
		}

		public void dragEnter(DragSourceDragEvent e) {
			DragSourceContext context = e.getDragSourceContext();
			if ((e.getDropAction() & filterDndActions) != 0) {
				context.setCursor(DragSource.DefaultMoveDrop);
			} else {
				context.setCursor(DragSource.DefaultMoveNoDrop);
			}
		}

		public void dragOver(DragSourceDragEvent e) {
		}

		public void dropActionChanged(DragSourceDragEvent e) {
		}

		public void dragExit(DragSourceEvent e) {
		}

		public void dragDropEnd(DragSourceDropEvent e) {
		}

		private boolean isValidDragDrop(DataFlavor[] flavors) {
			for (DataFlavor flavor : flavors) {
				if (flavor.equals(filterButtonFlavor)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Both the action mask and the flavor must match. dragEnter, dragOver and
		 * dropActionChanged all repeat this check, so the accept or reject state follows the drag
		 * as it changes.
		 */
		private boolean isDragOk(DropTargetDragEvent e) {
			if ((e.getSourceActions() & filterDndActions) != 0
					&& isValidDragDrop(e.getCurrentDataFlavors())) {
				return true;
			}
			return false;
		}

		public void dragEnter(DropTargetDragEvent e) {
			if (isDragOk(e)) {
				e.acceptDrag(filterDndActions);
			} else {
				e.rejectDrag();
			}
		}

		public void dragOver(DropTargetDragEvent e) {
			if (isDragOk(e)) {
				e.acceptDrag(filterDndActions);
			} else {
				e.rejectDrag();
			}
		}

		public void dropActionChanged(DropTargetDragEvent e) {
			if (isDragOk(e)) {
				e.acceptDrag(filterDndActions);
			} else {
				e.rejectDrag();
			}
		}

		public void dragExit(DropTargetEvent e) {
		}

		public void drop(DropTargetDropEvent e) {

			// Re-checks the same conditions as isDragOk, because a drop can arrive without a prior
			// accepted drag event.
			if ((e.getSourceActions() & filterDndActions) == 0
					|| !e.isDataFlavorSupported(filterButtonFlavor)) {
				e.rejectDrop();
				return;
			}
			try {
				e.acceptDrop(filterDndActions);
				Transferable t = e.getTransferable();
				Object data = t.getTransferData(filterButtonFlavor);
				if (data == null) {
					throw new NullPointerException();
				}
				if (data instanceof MileNixImageFilterInterface) {
					MileNixImageFilterInterface filter = (MileNixImageFilterInterface) data;
					Component nearest = null;
					Rectangle smallest = null;
					int index = -1;
					Component[] comps = getComponents();
					Point p = e.getLocation();
					// Find the button under the drop point, or else the closest one
					for (int i = 0; i < comps.length; i++) {
						Rectangle bounds = comps[i].getBounds();
						if (bounds.contains(p)) {
							nearest = comps[i];
							index = i;
							break;
						} else {
							bounds.add(p);
							if (smallest == null
									|| bounds.width * bounds.height < smallest.width
											* smallest.height) {
								smallest = bounds;
								nearest = comps[i];
								index = i;
							}
						}
					}
					if (nearest != null && index > -1) {
						// The new button is inserted before the original is removed. Example:
						// dragging index 2 onto index 0 inserts at 0, which shifts the original to
						// 3, and removing it leaves the new button at 0.
						if (!nearest.equals(dragComponent)) {
							FilterButton filterButton = new FilterButton(this,
									filter);
							add(filterButton, index);
							remove(dragComponent);
							// Lays out and repaints at once so the reordered list shows without
							// waiting for a later paint.
							validate();
							paintAll(getGraphics());
							filterButton.requestFocus();
						}
					}
					// Reports success even when the drop landed on the dragged button itself and
					// nothing moved.
					e.dropComplete(true);
					dragComponent = null;
					return;
				}
			} catch (Throwable t) {
				t.printStackTrace();
				e.dropComplete(false);
				return;
			}
			// Reached only when the transferred object is not a filter.
			e.rejectDrop();
		}

	}

	/**
	 * Wraps one filter instance under the single filter flavor. getTransferData hands back that
	 * same filter object, not a button.
	 */
	private class FilterTransferable implements Transferable {

		private MileNixImageFilterInterface filter;

		public FilterTransferable(MileNixImageFilterInterface filter) {
			this.filter = filter;
		}

		public DataFlavor[] getTransferDataFlavors() {
			DataFlavor[] flavors = { filterButtonFlavor };
			return flavors;
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return flavor.equals(filterButtonFlavor);
		}

		public Object getTransferData(DataFlavor flavor)
				throws UnsupportedFlavorException, IOException {
			if (flavor.equals(filterButtonFlavor)) {
				return filter;
			} else {
				throw new UnsupportedFlavorException(flavor);
			}
		}
	}

	private class FilterButton extends JButton {

		private MileNixImageFilterInterface filter;

		/**
		 * The label is the filter's short name. A default gesture recognizer is created for this
		 * button with the given list as listener, which is why the list must be passed in.
		 */
		public FilterButton(final JFiltersList filtersList,
				MileNixImageFilterInterface filter) {
			super(filter.getShortName());

			this.filter = filter;
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					context.useFilter(FilterButton.this.filter);
				}
			});
			setRolloverEnabled(false);
			DragSource ds = DragSource.getDefaultDragSource();
			ds.createDefaultDragGestureRecognizer(this, filterDndActions,
					filtersList);
		}

		public FilterTransferable getFilterTransferable() {
			return new FilterTransferable(filter);
		}

	}

}
