package se.dradedex.milenix;

import java.awt.Font;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * Toolbar button with a Mac-specific style and an option to show its text only as a tooltip.
 */
class JToolBarButton extends JButton {

	public JToolBarButton() {
		init(true);
	}
	
	public JToolBarButton(Action action) {
		super(action);
		init(true);
	}

	public JToolBarButton(Action action, boolean showLabel) {
		super(action);
		init(showLabel);
	}
	
	private void init(boolean showLabel) {
		if (MileNix.isMac()) {
			// Give buttons the Mac "finished" look.
			setFocusable(false);
			
			// Mac specific properties controlling the button style
			putClientProperty("JComponent.sizeVariant", "regular");
			putClientProperty("JButton.buttonType", "segmentedTextured");
			putClientProperty("JButton.segmentPosition", "only");
		
			// Use an 11pt font
			setFont(getFont().deriveFont(Font.PLAIN, 11));
		} else {
			setMargin(new Insets(1, 2, 1, 3));
		}
		
		// The text set by the action is moved to the tooltip. With the no-argument constructor the
		// text is empty.
		if (!showLabel) {
			// Move label to tooltip		
			String text = getText();
			setText("");
			setToolTipText(text);
		}		
	}
	
}
