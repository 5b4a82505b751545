package net.milenix.filterManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.CurvedLineBorder;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.Msg;

/**
 * This class handles the JPanels of the filter manager containing buttons and comboboxes to add filters.
 */

public class PipelineManagerUI extends JPanel implements ActionListener, MouseListener {
	private static final long serialVersionUID = -2669545131855949157L;
	
	/** The upper level pipeline manager which controls this user interface */
	PipelineManager pipelineManager;
	
	/** A combobox for adding the filters */
	JComboBox filterComboBox;
	
	/** the jbutton for adding a filter to the filter area */
	JButton addFilter;
	
	/** A list of the filters passed to this pipeline manager that could be instantiated */
	Vector<Class> filters;
	
	/** The ControlPanel used by the filter manager */
	ControlPanel filterArea;
	
	/** A map of the filter panels 
	 * corresponding to the filters used by this pipeline manager */
	Map<MileNixImageFilter, FilterPanel> filterPanels;
	
	/** the currently active (highlighted) filter panel */
	FilterPanel activeFilterPanel;
	
	/** The scroll pane that will contain the filter control panels */
	JScrollPane scrollPane;
	
	/**
	 * Creates a user interface for the pipeline manager. Adds the combobox and add button
	 * in top of the interface.
	 * @param pipelineManager The upper level pipeline manager which controls this user interface
	 * @param filters	A list of all the filters passed to this pipeline manager (for the combobox)
	 */
	public PipelineManagerUI(PipelineManager pipelineManager, Vector<Class> filters) {
		this.pipelineManager = pipelineManager;
		this.filters = new Vector<Class>();
		filterPanels = new HashMap<MileNixImageFilter, FilterPanel>();
		setLayout(new RiverLayout());

		Vector<String> vectorlist = new Vector<String>();
		// Entry 0 is a prompt rather than a filter, so actionPerformed subtracts one from the
		// selected index.
		vectorlist.add(Msg.get("filters.filterManager.addNewFilter"));
		// Each class is instantiated once just to read its short name. Classes whose instantiation
		// or cast fails get no entry and are left out of this.filters.
		for (int i = 0; i < filters.size(); i++) {
			try {
				vectorlist.add(((MileNixImageFilter) filters.get(i).newInstance()).getShortName());
				this.filters.add(filters.get(i));
			} catch (Exception e) { /* continue */ }
		}
		filterComboBox = new JComboBox(vectorlist);
		filterComboBox.setEditable(false);
		addFilter = new JButton("+");
		
		filterArea = new ControlPanel();
		
		scrollPane = new JScrollPane();
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		// The width is 200 pixels, the width of an active enabled filter panel. Horizontal
		// scrolling is turned off.
		scrollPane.setPreferredSize(new Dimension(200, 600));
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.setViewportView(filterArea);
		
		addFilter.addActionListener(this);
		// Releasing the mouse on the empty area of this panel or of the scroll pane clears the
		// active filter.
		addMouseListener(this);
		scrollPane.addMouseListener(this);
		
		add("p", filterComboBox);
		add(addFilter);
		add("br", scrollPane);
		
	}
	
	/**
	 * Sets the active filter in the filter manager GUI
	 * @param filter filter whose panel is to be activated
	 */
	public void setActiveFilter(MileNixImageFilter filter) {
		// A filter with no panel in filterPanels gives null, which deactivates the current panel
		// and selects nothing.
		setActiveFilterPanel(filterPanels.get(filter));
	}

	/**
	 * Sets the active filter panel and handles all GUI calls associated with it. Also rerenders
	 * or shows the preview image in order to update the image in the GUI.
	 * @param panel the active FilterPanel that is to be shown in the GUI, or null for none
	 */
	public void setActiveFilterPanel(FilterPanel panel) {
		// The previous panel is deactivated and its menu removed before the new panel's menu is
		// shown.
		FilterPanel previousFilterPanel = activeFilterPanel;
		activeFilterPanel = panel;

		FilterList filterList = pipelineManager.getFilterManager().getFilterList();
		
		if (previousFilterPanel != null) {
			previousFilterPanel.deactivate();
			pipelineManager.getFilterManagerFriend().removeFilterMenu(previousFilterPanel.filter);
		}
		if (panel != null) {
			panel.activate();
			// An enabled filter shows its own menu and image, which ends the method.
			if (!pipelineManager.getFilterManager().getFilterList().isFilterDisabled(panel.filter)) {
				pipelineManager.getFilterManagerFriend().showFilterMenu(panel.filter);
				pipelineManager.getFilterManager().updateFilterImage(panel.filter);
				return;
			}
		}
		pipelineManager.getFilterManagerFriend().showDefaultMenu();
		// The stored preview is enough when neither the new nor the previous panel is an enabled
		// filter. When an enabled filter loses the selection, the image is fully rerendered.
		if ((panel == null || filterList.isFilterDisabled(panel.filter))
				&& (previousFilterPanel == null || filterList.isFilterDisabled(previousFilterPanel.filter))) {
			pipelineManager.getFilterManager().showPreviewImage();
		} else {
			pipelineManager.getFilterManager().rerenderImage();			
		}
	}

	/**
	 * Updates the contents of the filter manager GUI
	 */
	public void updateFilterList() {
		// The filter area is rebuilt from scratch on each update and swapped into the scroll pane
		// at the end. The rows are: input, arrow, each prescale filter with an arrow, scaling,
		// arrow, each postscale filter with an arrow, output.
		filterArea = new ControlPanel();
		
		JPanel inputImagePanel = new JPanel();
		inputImagePanel.setBorder(new CurvedLineBorder());
		inputImagePanel.setPreferredSize(new Dimension(150,30));
		inputImagePanel.add(new JLabel(Msg.get("filters.filterManager.inputImage")));
		inputImagePanel.setBackground(new Color(200,200,255));
		filterArea.add(inputImagePanel);
		
		addArrow();
		
		FilterList filterList = pipelineManager.getFilterManager().getFilterList();
		Vector<MileNixImageFilter> filters = filterList.getPrescaleFilters();
		for (int i = 0; i < filters.size(); i++) {
			MileNixImageFilter filter = filters.get(i);
			FilterPanel panel;
			// Panels are kept in filterPanels across rebuilds, so each filter gets its panel once.
			// The active state and button visibility survive reordering.
			if (filterPanels.containsKey(filter)) {
				panel = filterPanels.get(filter);
			} else {
				panel = new FilterPanel(filter, this);
				filterPanels.put(filter, panel);
			}
			filterArea.add("br",panel);
			
			addArrow();
		}
		
		JPanel scalingPanel = new JPanel();
		scalingPanel.setBorder(new CurvedLineBorder());
		scalingPanel.setPreferredSize(new Dimension(150,30));
		scalingPanel.add(new JLabel(Msg.get("filters.filterManager.scaling")));
		scalingPanel.setBackground(new Color(255,255,200));
		filterArea.add("br",scalingPanel);

		addArrow();
		
		filters = filterList.getPostscaleFilters();
		for (int i = 0; i < filters.size(); i++) {
			MileNixImageFilter filter = filters.get(i);
			FilterPanel panel;
			if (filterPanels.containsKey(filter)) {
				panel = filterPanels.get(filter);
			} else {
				panel = new FilterPanel(filter, this);
				filterPanels.put(filter, panel);
			}
			filterArea.add("br",panel);

			addArrow();

		}
		
		JPanel outImagePanel = new JPanel();
		outImagePanel.setBorder(new CurvedLineBorder());
		outImagePanel.setPreferredSize(new Dimension(150,30));
		outImagePanel.add(new JLabel(Msg.get("filters.filterManager.outputImage")));
		outImagePanel.setBackground(new Color(200,200,255));
		filterArea.add("br",outImagePanel);

		// Replacing the viewport view makes the newly built area visible in place of the old one.
		scrollPane.setViewportView(filterArea);
		
		// After a move, add or removal the first and last positions change, so every kept panel
		// recomputes its up and down buttons.
		checkButtons();
	}

	/**
	 * Adds a down arrow to the filter manager GUI in order to show what order the filters
	 * are applied.
	 */
	protected void addArrow() {
		// The resource path is relative to this class's package, and the icon is loaded again for
		// each arrow.
		ImageIcon arrow = new ImageIcon(getClass().getResource("res/arrow.png"));
		JLabel arrowLabel = new JLabel(arrow);
		arrowLabel.setPreferredSize(new Dimension(150,13));
		filterArea.add("br",arrowLabel);
	}

	/**
	 * Checks if the up and down buttons should be enabled or disabled in each filter panel
	 */
	protected void checkButtons() {
		// This visits every panel held in filterPanels, not just those placed in the area by the
		// last rebuild.
		Iterator<FilterPanel> iterator = filterPanels.values().iterator();
		while (iterator.hasNext()) {
			FilterPanel filterPanel = iterator.next();
			filterPanel.checkButtons();
		}
	}

	/**
	 * Gets the pipeline manager
	 * @return the pipeline manager controlling this user interface
	 */
	public PipelineManager getPipelineManager() {
		return pipelineManager;
	}

	/*
	 * Events
	 * 
	 */
	
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == addFilter) {
			// Because of the prompt entry, selecting it gives -1 and adds nothing. Entry n maps to
			// filters.get(n - 1).
			int filterId = filterComboBox.getSelectedIndex() - 1;
			if (filterId != -1) {
				try {
					// A new instance is created on each click, so the same filter class can be
					// added more than once.
					MileNixImageFilter newFilter = (MileNixImageFilter) filters.get(filterId).newInstance();
					pipelineManager.getFilterManager().addFilter(newFilter);
					// The list is rebuilt before activation so the new filter's panel exists in
					// filterPanels. Otherwise setActiveFilter would find no panel and clear the
					// selection.
					updateFilterList();
					setActiveFilter(newFilter);
				} catch (Exception exception) { /* continue */ } 
			}
		}
	}

	public void mouseReleased(MouseEvent e) {
		setActiveFilterPanel(null);
	}
	public void mouseClicked(MouseEvent e) {}

	public void mousePressed(MouseEvent e) {}

	public void mouseEntered(MouseEvent e) {}

	public void mouseExited(MouseEvent e) {}


}
