package net.milenix.filters;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import se.dradedex.component.ControlPanel;

/**
 * Base class of the filters' control panels. The controls are laid out with the river layout of
 * ControlPanel and report their changes to actionPerformed.
 */
public class FilterControl extends ControlPanel implements ActionListener {

	private static final long serialVersionUID = 2981437625412330787L;

	/** The filter these controls adjust. */
	protected BasicFilter basicFilter;

	protected void init(BasicFilter basicFilter) {
		this.basicFilter = basicFilter;
	}

	/**
	 * Handles the events of the controls this class adds; it adds none.
	 */
	public void actionPerformed(ActionEvent e) {
	}

}
