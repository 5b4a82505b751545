/*
 * Shows a row of toggle buttons, one for each star rating from 0 to 5 and one for each Flag value,
 * and filters album objects by which of them are pressed. Each toggle reports to this panel's
 * actionPerformed, which asks the explorer context to reapply its filters and then refresh the
 * status bar. The close button does not remove the panel itself. Instead it clears the selection
 * of the context's filterBarAction and runs that action.
 */
package se.dradedex.explorer;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import se.dradedex.component.JPlainButton;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFilter;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class JFilterBar extends JPanel implements AlbumObjectFilter, ActionListener {

    private MileNixExplorer context;
    @ToolTipText("close")
    private JButton closeButton = new JPlainButton(Icons.getIcon("small.abort"), 
                    Icons.getIcon("small.abort1"));
    @Text(value="ui.filters", postfix=": ")
    private JLabel filterLabel = new JLabel();
    /**
     * Indexed by rating, 0 for unrated through 5.
     */
    private JToggleButton[] starButtons = new JToggleButton[6];
    private final Flag[] flags = Flag.values();
    /**
     * Indexed by Flag ordinal, matching the order of flags.
     */
    private JToggleButton[] flagButtons = new JToggleButton[Flag.values().length];
    
   	public JFilterBar(MileNixExplorer context) {
		super(new FlowLayout(FlowLayout.LEFT));
		this.context = context;
		init();
	}
		
	// Filter interface implementation
	public boolean accept(AlbumObject ao) {
	    int rating = ao.getRating();
	    if (starButtons[rating].isSelected()) return true;
	    Flag flag = ao.getFlag();
	    if (flagButtons[flag.ordinal()].isSelected()) return true;
	    for (JToggleButton tb : starButtons) if (tb.isSelected()) return false;
	    for (JToggleButton tb : flagButtons) if (tb.isSelected()) return false;
	    return true;
	}

    public void actionPerformed(ActionEvent e) {
        context.applyFilters();
        context.updateStatusBar();
    }
    
	private void init() {
	    Msg.maintainTranslated(this);
	    closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clearing SELECTED_KEY before calling the action makes it run with the unselected
                // state, as if the user had turned the filter bar off.
                context.filterBarAction.putValue(Action.SELECTED_KEY, false);
                context.filterBarAction.actionPerformed(e);
            }
	    });
	    add(closeButton);
	    add(filterLabel);
	    for (int i = 0; i <= 5; i++) {
	        JToggleButton tb = new JToggleButton(Icons.getIcon("small.star" + i));
	        tb.setSelectedIcon(Icons.getIcon("small.star.selected" + i));
	        tb.setToolTipText(Msg.get("ui.ratingToolTip", i));
	        tb.setMargin(new Insets(0, 0, 0, 0));
	        tb.addActionListener(this);
	        starButtons[i] = tb;
	        add(tb);
	    }
	    add(Box.createHorizontalStrut(4));
	    // Replaces the rating tooltip on the zero-star button, which stands for unrated objects.
	    starButtons[0].setToolTipText(Msg.get("edit.unrated"));
	    for (int i = 0; i < flagButtons.length; i++) {
	        JToggleButton tb = new JToggleButton(flags[i].getIcon());
	        tb.setToolTipText(flags[i].toString());
	        tb.setMargin(new Insets(0, 0, 0, 0));
	        tb.addActionListener(this);
	        flagButtons[i] = tb;
	        add(tb);
	    }
	    validate();
	}

}
