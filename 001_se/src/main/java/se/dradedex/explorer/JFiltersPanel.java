/*
 * Builds the editing side panel: a scrolling list with one button per filter class name from the
 * plugin list, and undo and redo buttons below it. Clicking a filter button creates a fresh filter
 * instance by reflection and passes it to the edit panel's useFilter. Undo and redo both run the
 * same sequence against the shared edit panel's filter manager: set the image in the filter, step
 * the history, save the filters, redraw the image, then re-check which of the two buttons may be
 * enabled.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.milenix.filterManager.MileNixImageFilterInterface;

import se.dradedex.component.JHeadingPanel;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.FilterPluginList;
import se.dradedex.milenix.IconRepository;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

public class JFiltersPanel extends JPanel {
	public final static String NAME="filtersPanel";

	private static final int FILTERS_LIST_PADDING=6;
	/**
	 * One shared fixed preferred size for every filter button, so the buttons in each two-button
	 * row line up.
	 */
	private static Dimension buttonSize=new Dimension(90,34);

	private final JEditPanel context;

	private JButton undoButton,redoButton;
	private JFilterListPanel filters;
	private JPanel undoRedoPanel;
	private JHeadingPanel headingPanel;

	public JFiltersPanel(JEditPanel context) {
		super(new BorderLayout());
		this.context=context;
		init();
	}

	private void init() {
		// Fixes the minimum width at 200 pixels while keeping whatever height the layout prefers.
		setMinimumSize(new Dimension(200,getPreferredSize().height));
		setBorder(BorderFactory.createEmptyBorder(0,FILTERS_LIST_PADDING,0,FILTERS_LIST_PADDING));
		headingPanel=new JHeadingPanel(Msg.get("edit.filtersHeading"));
		add(headingPanel,BorderLayout.NORTH);
		filters=new JFilterListPanel();
		// The horizontal scrollbar is never shown, because buttons are laid out two per row and
		// only the list's height grows.
		JScrollPane filtersScroll=new JScrollPane(filters,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		filtersScroll.setBorder(null);
		add(filtersScroll,BorderLayout.CENTER);

		undoRedoPanel=new JPanel(new RiverLayout());
		undoButton=new JButton(Msg.get("edit.undo"),IconRepository.getIcon("small.undo"));
		undoButton.setToolTipText(Msg.get("edit.undoToolTip"));
		undoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// When the filter manager has no filters in its list, the click does nothing.
				if (context.filterManager.hasFiltersInList()) {
					try {
						// The order matters: the image is set in the filter before the history
						// step, and the filters are saved and the image redrawn only after it.
						context.setImageInFilter();
						context.filterManager.undo();
						context.saveFilters();
						context.updateImage(false);
						setUndoRedoEnabled(true);
					} catch (IOException ex) {
						Debug.showErrorDialog(JFiltersPanel.this,ex);
					}
				}
			}
		});
		redoButton=new JButton(Msg.get("edit.redo"),IconRepository.getIcon("small.redo"));
		redoButton.setToolTipText(Msg.get("edit.redoToolTip"));
		redoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (context.filterManager.hasFiltersInList()) {
					try {
						context.setImageInFilter();
						// Same sequence as undo, stepping the history forward instead.
						context.filterManager.redo();
						context.saveFilters();
						context.updateImage(false);
						setUndoRedoEnabled(true);
					} catch (IOException ex) {
						Debug.showErrorDialog(JFiltersPanel.this,ex);
					}
				}
			}
		});
		// "br center" starts a new centered row, so undo and redo sit side by side.
		undoRedoPanel.add("br center",undoButton);
		undoRedoPanel.add(redoButton);
		add(undoRedoPanel,BorderLayout.SOUTH);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Disabling the panel disables undo and redo outright, while enabling re-enables each one
		// only if the manager reports that step possible.
		setUndoRedoEnabled(enabled);
		for (Component component:filters.getComponents()) {
			component.setEnabled(enabled);
		}
	}

	/**
	 * Passing false disables both buttons whatever the manager's history holds.
	 */
	void setUndoRedoEnabled(boolean isImage) {
		undoButton.setEnabled(isImage && context.filterManager.isUndoPossible());
		redoButton.setEnabled(isImage && context.filterManager.isRedoPossible());
	}

	private class JFilterListPanel extends JPanel {
		public JFilterListPanel() {
			List<String> filters=FilterPluginList.getInstance().getFilterClasses();
			setLayout(new RiverLayout(0,1));
			// The flag flips after every name, including names whose button failed to build, so
			// odd entries (1, 3, 5) start a new row; a failure leaves a row with a single button.
			boolean leftmost=true;
			for (String filterName:filters) {
				try {
					add(leftmost?"br center":"",new FilterButton(this,filterName));
				} catch (InstantiationException ex) {
					Debug.showErrorDialog(this,ex);
				} catch (IllegalAccessException ex) {
					Debug.showErrorDialog(this,ex);
				} catch (ClassNotFoundException ex) {
					Debug.showErrorDialog(this,ex);
				}
				leftmost=!leftmost;
			}
		}
	}

	/**
	 * A button that represents a filter.
	 */
	private class FilterButton extends JButton {
		private String filterName;

		/**
		 * A throwaway filter instance is created here only to read its short name, icon and
		 * description.
		 */
		public FilterButton(JFilterListPanel filtersList,String filterName) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
			super();
			this.filterName=filterName;
			MileNixImageFilterInterface filter=getFilter();
			setText(filter.getShortName());
			setIcon(filter.getIcon());
			setMargin(new Insets(0,0,0,0));
			if (!MileNix.isMac()) {
				Font f=getFont();
				// Outside Mac the label font is one point smaller.
				setFont(f.deriveFont(f.getSize2D()-1.0f));
			}
			if (filter.getDescription()!=null) {
				setToolTipText(filter.getDescription());
			} else {
				setToolTipText(filter.getShortName());
			}
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// Each click creates a new filter instance, so no filter object is shared
						// between uses.
						context.useFilter(getFilter());
					} catch (InstantiationException ex) {
						Debug.showErrorDialog(FilterButton.this,ex);
					} catch (IllegalAccessException ex) {
						Debug.showErrorDialog(FilterButton.this,ex);
					} catch (ClassNotFoundException ex) {
						Debug.showErrorDialog(FilterButton.this,ex);
					}
				}
			});
			setPreferredSize(buttonSize);
		}

		public MileNixImageFilterInterface getFilter() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
			// Needs a class with an accessible no-argument constructor; a missing class or a
			// failed instantiation surfaces as the declared exceptions.
			return (MileNixImageFilterInterface)Class.forName(filterName).newInstance();
		}
	}

}
