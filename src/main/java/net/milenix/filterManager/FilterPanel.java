package net.milenix.filterManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.border.Border;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.CurvedLineBorder;
import se.dradedex.milenix.Msg;

/**
 * This class handles the JPanels in the filter manager list of image filters.
 */

public class FilterPanel extends ControlPanel implements MouseListener, ActionListener {
	/**
	 * Filter panels begin at 150x30 with their action buttons hidden. Only activate() enlarges the
	 * panel and shows the buttons.
	 */
	private static final long serialVersionUID = -6805732917503045310L;

	/** The filter that this filter panel holds */
	MileNixImageFilter filter;
	
	/** The object handling the whole filter manager user interface */
	PipelineManagerUI parent;
	
	/** whether the filter is currently active or deactive i.e. highlighted */
	boolean active = false;
	JButton remove;
	JButton disable;
	JButton up;
	JButton down;
	JLabel title;
	
	/**
	 * Creates a filter panel for the filter
	 * @param filter	filter that this filter panel is responsible for
	 * @param parent	object handling the filter manager user interface
	 */
	public FilterPanel(MileNixImageFilter filter, PipelineManagerUI parent) {
		this.filter = filter;
		this.parent = parent;
		
		Border border = new CurvedLineBorder();
		setBorder(border);
		
		title = new JLabel(filter.getName());
		add(title);
		setPreferredSize(new Dimension(150,30));
		addMouseListener(this);
		
		if (parent.getPipelineManager().getFilterManager().getFilterList().isFilterDisabled(filter))
			title.setForeground(Color.GRAY);
				
		remove = new JButton("<html>X</html>");
		disable = new JButton("<html>&Oslash;</html>");
		
		// Enabled filters get a white background. Disabled ones keep the panel's default, and
		// their title was greyed out above.
		if (parent.getPipelineManager().getFilterManager().getFilterList().isFilterDisabled(filter)) {
			disable.setText("<html>O</html>");
		} else {
			setBackground(Color.WHITE);
		}
		up = new JButton("<html>&#x2191;</html>");
		up.setEnabled(parent.getPipelineManager().getFilterManager().getFilterList().canFilterBeMovedUp(filter));
		down = new JButton("<html>&#x2193;</html>");
		down.setEnabled(parent.getPipelineManager().getFilterManager().getFilterList().canFilterBeMovedDown(filter));

		Dimension buttonSize = new Dimension(30,20);
		remove.setPreferredSize(buttonSize);
		disable.setPreferredSize(buttonSize);
		up.setPreferredSize(buttonSize);
		down.setPreferredSize(buttonSize);
		remove.addActionListener(this);
		disable.addActionListener(this);
		up.addActionListener(this);
		down.addActionListener(this);
		
		remove.setToolTipText(Msg.get("filters.filterManager.toolTipDelete"));
		disable.setToolTipText(Msg.get(parent.getPipelineManager().getFilterManager().getFilterList().isFilterDisabled(filter)
				? "filters.filterManager.toolTipEnable" : "filters.filterManager.toolTipDisable"));
		up.setToolTipText(Msg.get("filters.filterManager.toolTipMoveUp"));
		down.setToolTipText(Msg.get("filters.filterManager.toolTipMoveDown"));
		
		add("br",remove);
		add(disable);
		add(up);				
		add(down);				
		
		// The buttons stay hidden until activate() shows them, so an inactive panel shows only its
		// title.
		remove.setVisible(false);
		disable.setVisible(false);
		up.setVisible(false);
		down.setVisible(false);
	}

	/**
	 * Activates this filter panel marking it as the currently active filter i.e. being highlighted
	 */
	public void activate() {
		active = true;
		// Only an enabled filter gets the green highlight and the wider 200-pixel size. A disabled
		// one only grows from 30 to 60 pixels in height.
		if (!parent.getPipelineManager().getFilterManager().getFilterList().isFilterDisabled(filter)) {
			setBackground(new Color(200,255,200));
			setPreferredSize(new Dimension(200,60));			
		} else {
			setPreferredSize(new Dimension(150,60));						
		}
		remove.setVisible(true);
		disable.setVisible(true);
		up.setVisible(true);
		down.setVisible(true);
	}
	
	/**
	 * Deactivates this panel, removing the highlight and hiding its buttons
	 */
	public void deactivate() {
		active = false;
		// A disabled panel's background was cleared when it was disabled, so it is not reset to
		// white here.
		if (!parent.getPipelineManager().getFilterManager().getFilterList().isFilterDisabled(filter)) {
			setBackground(Color.WHITE);			
		}
		setPreferredSize(new Dimension(150,30));
		remove.setVisible(false);
		disable.setVisible(false);
		up.setVisible(false);
		down.setVisible(false);
	}
	
	/**
	 * Checks whether to enable the move up or move down buttons. The move up button will be disabled
	 * when the filter panel cannot be moved further up and the down button will be disabled when the 
	 * panel can no longer be moved down the queue of filters.
	 */
	public void checkButtons() {
		up.setEnabled(parent.getPipelineManager().getFilterManager().getFilterList().canFilterBeMovedUp(filter));
		down.setEnabled(parent.getPipelineManager().getFilterManager().getFilterList().canFilterBeMovedDown(filter));
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == remove) {
			// With custom options the dialog returns the index of the chosen option. Index 0
			// ("delete") equals YES_OPTION. "Do not delete" (1) and closing the dialog (-1) both
			// keep the filter. "Do not delete" is the default choice.
			int dialogAnswer = JOptionPane.showOptionDialog(null, 
					Msg.get("filters.filterManager.confirmDelete.message"), 
					Msg.get("filters.filterManager.confirmDelete.deleteFilter"), JOptionPane.YES_NO_OPTION, 
					JOptionPane.WARNING_MESSAGE, null, 
					new Object[]{Msg.get("filters.filterManager.confirmDelete.delete"),
								Msg.get("filters.filterManager.confirmDelete.doNotDelete")},
								Msg.get("filters.filterManager.confirmDelete.doNotDelete"));
			if (dialogAnswer == JOptionPane.YES_OPTION) {
				// The early return skips reactivating a panel whose filter is gone, and the
				// default menu is shown instead.
				parent.getPipelineManager().removeFilter(filter);
				parent.pipelineManager.getFilterManagerFriend().showDefaultMenu();
				return;
			}
		} else if (e.getSource() == disable) {
			// The panel's look is switched first, and then the pipeline manager changes the filter
			// state and rerenders.
			if (!parent.getPipelineManager().getFilterManager().getFilterList().isFilterDisabled(filter)) {
				title.setForeground(Color.GRAY);
				disable.setText("<html>O</html>");
				disable.setToolTipText(Msg.get("filters.filterManager.toolTipEnable"));
				// A null background makes the panel take its parent's background.
				setBackground(null);
				parent.getPipelineManager().disableFilter(filter);
			} else {
				title.setForeground(null);
				disable.setText("<html>&Oslash;</html>");
				disable.setToolTipText(Msg.get("filters.filterManager.toolTipDisable"));
				setBackground(Color.WHITE);
				parent.getPipelineManager().enableFilter(filter);
			}
			
		} else if (e.getSource() == up) {
			parent.getPipelineManager().moveFilterUp(filter);
		} else if (e.getSource() == down) {
			parent.getPipelineManager().moveFilterDown(filter);
		}
		// Every button path that does not return ends here, including a declined delete. The
		// clicked panel becomes the active one, and any previously active panel is deactivated.
		parent.setActiveFilterPanel(this);
	}

	/**
	 * Swing delivers the release to this panel rather than the surrounding list. Clicking a filter
	 * therefore selects it, while a click on the background clears the selection.
	 */
	public void mouseReleased(MouseEvent e) {
		parent.setActiveFilterPanel(this);
	}
	public void mouseClicked(MouseEvent e) {}

	public void mouseEntered(MouseEvent e) {}

	public void mouseExited(MouseEvent e) {}

	public void mousePressed(MouseEvent e) {}
	
}
