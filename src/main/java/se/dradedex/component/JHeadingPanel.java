/*
 * Shows one text label, added to a RiverLayout panel with the "center" constraint.
 */
package se.dradedex.component;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class JHeadingPanel extends JPanel{
	private JLabel heading;

	public JHeadingPanel(String heading) {
		super(new RiverLayout());
		this.heading = new JLabel(heading);
		add("center", this.heading);
	}
	
}
