/*
 * Builds the edit view's filter side panel: a heading, a scrollable two-column grid with one
 * button per filter class named by FilterPluginList, and undo and redo buttons at the bottom. Each
 * filter button loads its class by name, creating one instance to read its label, icon and tooltip
 * and a fresh instance on every click, which it passes to the JEditPanel context's useFilter. Undo
 * and redo act on the context's filterManager and then save and redraw through the context. The
 * undo and redo buttons change state only through setUndoRedoEnabled, so it must be called
 * whenever the manager's history changes.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.JHeadingPanel;
import se.dradedex.component.JSiteButton;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.FilterPluginList;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

public class JFiltersPanel extends JPanel {

    public static final String NAME = "filtersPanel";

    /**
     * Horizontal padding in pixels on both sides of the panel; the top and bottom get none.
     */
    private static final int FILTERS_LIST_PADDING = 6;

    private static Dimension buttonSize = new Dimension(96, 34);

    /**
     * Edit panel that supplies the filter manager and the image, and that every button here calls
     * back into.
     */
    private final JEditPanel context;
    private JButton undoButton;
    private JButton redoButton;
    private JFilterListPanel filters;
    private JPanel undoRedoPanel;
    private JHeadingPanel headingPanel;

    public JFiltersPanel(JEditPanel context) {
        super(new BorderLayout());
        this.context = context;
        init();
    }

    private void init() {
        setBorder(BorderFactory.createEmptyBorder(0, FILTERS_LIST_PADDING, 0, FILTERS_LIST_PADDING));
        headingPanel = new JHeadingPanel(Msg.get("edit.filtersHeading"));
        add(headingPanel, BorderLayout.NORTH);
        // Built once here, so the grid shows the filter classes listed when the panel is
        // constructed; later changes to the plugin list do not appear.
        filters = new JFilterListPanel();
        JScrollPane filtersScroll = new JScrollPane(filters, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        filtersScroll.setBorder(null);
        add(filtersScroll, BorderLayout.CENTER);
        undoRedoPanel = new JPanel(new RiverLayout());
        undoButton = new JButton(Msg.get("edit.undo"), Icons.getIcon("small.undo"));
        undoButton.setToolTipText(Msg.get("edit.undoToolTip"));
        undoButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Nothing happens when no filters are in the list. Otherwise the context image is
                // passed to the filter manager first, then undo runs, the filter list is saved and
                // the image redrawn. The buttons are then re-evaluated because undo changed what
                // is possible. An IOException from any step skips the remaining ones and is shown
                // in a dialog.
                if (context.filterManager.hasFiltersInList()) {
                    try {
                        context.setImageInFilter();
                        context.filterManager.undo();
                        context.saveFilters();
                        context.updateImage(false);
                        setUndoRedoEnabled(true);
                        context.requestFocusInWindow();
                    } catch (IOException ex) {
                        Debug.showErrorDialog(JFiltersPanel.this, ex);
                    }
                }
            }
        });
        redoButton = new JButton(Msg.get("edit.redo"), Icons.getIcon("small.redo"));
        redoButton.setToolTipText(Msg.get("edit.redoToolTip"));
        redoButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Same sequence as undo, with redo in place of undo.
                if (context.filterManager.hasFiltersInList()) {
                    try {
                        context.setImageInFilter();
                        context.filterManager.redo();
                        context.saveFilters();
                        context.updateImage(false);
                        setUndoRedoEnabled(true);
                        context.requestFocusInWindow();
                    } catch (IOException ex) {
                        Debug.showErrorDialog(JFiltersPanel.this, ex);
                    }
                }
            }
        });
        // The "br center" constraint starts a centred row, and redo follows on the same row.
        undoRedoPanel.add("br center", undoButton);
        undoRedoPanel.add(redoButton);
        add(undoRedoPanel, BorderLayout.SOUTH);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling the panel also disables undo, redo and every filter button. Enabling restores
        // undo and redo only where the filter manager allows them, not unconditionally.
        super.setEnabled(enabled);
        setUndoRedoEnabled(enabled);
        for (Component component : filters.getComponents()) {
            component.setEnabled(enabled);
        }
    }

    /**
     * isImage gates both buttons: false disables both, and true enables each one only when the
     * manager reports that step is possible.
     */
    void setUndoRedoEnabled(boolean isImage) {
        undoButton.setEnabled(isImage && context.filterManager.isUndoPossible());
        redoButton.setEnabled(isImage && context.filterManager.isRedoPossible());
    }

    /**
     * Grid of filter buttons in the order FilterPluginList returns their class names.
     */
    private class JFilterListPanel extends JPanel {

        public JFilterListPanel() {
            List<String> filters = FilterPluginList.getInstance().getFilterClasses();
            setLayout(new RiverLayout(0, 1));
            boolean leftmost = true;
            for (String filterName : filters) {
                try {
                    // leftmost alternates between the "br" (new row) and "tab" constraints, so
                    // buttons pair up two per row. It flips even when a button fails to build, so
                    // a class that cannot be loaded leaves the next button in the other column.
                    // The failure is shown in a dialog and the remaining filters are still added.
                    add(leftmost ? "br" : "tab", new FilterButton(this, filterName));
                } catch (InstantiationException ex) {
                    Debug.showErrorDialog(this, ex);
                } catch (IllegalAccessException ex) {
                    Debug.showErrorDialog(this, ex);
                } catch (ClassNotFoundException ex) {
                    Debug.showErrorDialog(this, ex);
                }
                leftmost = !leftmost;
            }
        }
    }

    private class FilterButton extends JSiteButton {

        private final String filterName;

        public FilterButton(JFilterListPanel filtersList, String filterName) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
            this.filterName = filterName;
            // This instance only supplies the label, icon and tooltip; it is not reused when the
            // button is clicked.
            MileNixImageFilter filter = getFilter();
            setText(filter.getShortName());
            setIcon(filter.getIcon());
            setBorderPainted(false);
            // Background is the system control colour passed through darken with 18. There is no
            // painted border and no keyboard focus, so clicking a filter does not take focus from
            // elsewhere.
            setBackground(MileNixColor.darken(SystemColor.control, 18));
            setFocusable(false);
            // The tooltip uses the description when it is non-null and non-empty, else the short
            // name.
            if (filter.getDescription() != null && !filter.getDescription().equals("")) {
                setToolTipText(filter.getDescription());
            } else {
                setToolTipText(filter.getShortName());
            }
            addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    try {
                        // A new filter instance is created per click, so each use gets its own
                        // filter object. Class-loading errors are shown in a dialog and nothing is
                        // applied.
                        context.useFilter(getFilter());
                    } catch (InstantiationException ex) {
                        Debug.showErrorDialog(FilterButton.this, ex);
                    } catch (IllegalAccessException ex) {
                        Debug.showErrorDialog(FilterButton.this, ex);
                    } catch (ClassNotFoundException ex) {
                        Debug.showErrorDialog(FilterButton.this, ex);
                    }
                }
            });

        }

        /* Creates a fresh instance of the filter class */
        public MileNixImageFilter getFilter() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
            // filterName must name a MileNixImageFilter class with an accessible no-argument
            // constructor. Otherwise one of the declared exceptions is thrown.
            return (MileNixImageFilter) Class.forName(filterName).newInstance();
        }
    }
}
