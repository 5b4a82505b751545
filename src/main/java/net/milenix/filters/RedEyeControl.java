package net.milenix.filters;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.Msg;

/**
 * <h2>RedEyeControl</h2>
 * This class is the graphical user interface (GUI) {@link JPanel} and gets connected with the
 * {@link RedEyeFilterPlugin} to allow for user set adjustments to multiple red eye areas.<br>
 * Relevant methods for this class are declared in the {@link MultipleResizableCircleControl} class<br><br>
 */
public class RedEyeControl extends MultipleResizableCircleControl implements FocusListener {

	private static final long serialVersionUID = 5684493925517473234L;
	
	/** the parent redEyeFilterPlugin */
	protected RedEyeFilterPlugin redEyeFilterPlugin;
	
	/** checkbox for adjusting more values */
	protected JCheckBox showAdvanced;
	
	/** the JTextField for the general value 1 */
	protected JTextField value1;
	/** the JTextField for the general value 2 */
	protected JTextField value2;
	/** the JTextField to adjust the max gap */
	protected JTextField maxGap;
	
	/** the controlPanel that is added when showing advanced options */
	protected ControlPanel advancedPanel;
	
	/**
	 * Constructs a <code>RedEyeControl</code> with no components.
	 */
	public RedEyeControl() {;}
	
	/**
	 * Constructs a <code>RedEyeControl</code> with the object controls
	 * and the advanced options.
	 * @param redEyeFilterPlugin	the filter plugin associated with this control
	 */
	public RedEyeControl(RedEyeFilterPlugin redEyeFilterPlugin) {
		// init must run first so that both plugin references are set before any control is built.
		init(redEyeFilterPlugin);
		
		addCircleControls();
		addMultipleControls();
		addResizableControls();
		
		// This must come last because it calls removeAll, which drops every control added before
		// it except the remove button.
		addAdvancedOptions();
	}
	
	/**
	 * Initialize the internal variables
	 * @param redEyeFilterPlugin
	 */
	protected void init(RedEyeFilterPlugin redEyeFilterPlugin) {
		this.redEyeFilterPlugin = redEyeFilterPlugin;
		
		super.init(redEyeFilterPlugin);
	}

	/**
	 * Adds the "show advanced options" checkbox and registers it as listener.
	 * Also adds and registers the <code>value1</code>, <code>value2</code> and
	 * <code>maxGap</code> JTextFields and the <code>advancedPanel</code> with these.
	 */
	protected void addAdvancedOptions() {
		// first we have to remove all existing
		removeAll();
		
		// keep only the remove button, disabled until there is something to remove
		add(removeButton);
		// The button starts disabled, and checkButtons later decides its state.
		removeButton.setEnabled(false);
		
		showAdvanced = new JCheckBox(Msg.get(this, "filters.redEye.showAdvanced"), false);
		value1 = new JTextField(4);
		value2 = new JTextField(4);
		maxGap = new JTextField(4);
		advancedPanel = new ControlPanel();
		// Each text field commits on Enter through actionPerformed and on leaving the field
		// through focusLost.
		showAdvanced.addActionListener(this);
		value1.addActionListener(this);
		value2.addActionListener(this);
		maxGap.addActionListener(this);
		value1.addFocusListener(this);
		value2.addFocusListener(this);
		maxGap.addFocusListener(this);
		// The advanced fields stay hidden until the checkbox is ticked.
		advancedPanel.setVisible(false);
		add("p", showAdvanced);
		advancedPanel.add("br", new JLabel(Msg.get(this, "filters.redEye.value1")));
		advancedPanel.add("br", value1);
		advancedPanel.add("br", new JLabel(Msg.get(this, "filters.redEye.value2")));
		advancedPanel.add("br", value2);
		advancedPanel.add("p", new JLabel(Msg.get(this, "filters.redEye.maxGap")));
		advancedPanel.add("br", maxGap);
		add("br", advancedPanel);
	}
	
	/**
	 * Disables the remove button while only the initial, untouched object exists.
	 */
	protected void checkButtons() {
		// Removing is only pointless when the single remaining object is still initial.
		if(multipleResizableObjectPanel.getObjectVector().size() == 1 &&
				multipleResizableObjectPanel.getObjectVector().get(0).isInitial()) {
			removeButton.setEnabled(false);
		} else removeButton.setEnabled(true);
	}

	/**
	 * Handles user interaction by setting the new parameters as set by the user.
	 * @param e action event
	 */
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		
		if(e.getSource() == showAdvanced) {
			advancedPanel.setVisible(showAdvanced.isSelected());
		} else if (e.getSource() == value1) {
			// Text that does not parse, or any exception from the adjust call, puts the current
			// value back into the field.
			try {
				redEyeFilterPlugin.adjustValue1(Double.parseDouble(value1.getText()));
			} catch(Exception ex) {
				value1.setText(Double.toString(redEyeFilterPlugin.getValue1()));
			}
		} else if (e.getSource() == value2) {
			try {
				redEyeFilterPlugin.adjustValue2(Double.parseDouble(value2.getText()));
			} catch(Exception ex) {
				value2.setText(Double.toString(redEyeFilterPlugin.getValue2()));
			}
		} else if (e.getSource() == maxGap) {
			try {
				redEyeFilterPlugin.adjustMaxGap(Double.parseDouble(maxGap.getText()));
			} catch(Exception ex) {
				maxGap.setText(Double.toString(redEyeFilterPlugin.getMaxGap()));
			}
		}
	}

	/**
	 * Set all new values also in the textfields
	 */
	public void setResizableObject(ResizableObject resizableObject) {
		// The fields are refilled from the plugin after every selection change, so they show the
		// values that are in effect.
		super.setResizableObject(resizableObject);
		value1.setText(Double.toString(redEyeFilterPlugin.getValue1()));
		value2.setText(Double.toString(redEyeFilterPlugin.getValue2()));
		maxGap.setText(Double.toString(redEyeFilterPlugin.getMaxGap()));
	}
	
	/**
	 * Do nothing
	 * @param e
	 */
	public void focusGained(FocusEvent e) {;}

	/**
	 * Handles user interaction by setting the new parameters as set by the user.
	 * @param e focus event
	 */
	public void focusLost(FocusEvent e) {
		// Leaving a field applies its value in the same way as pressing Enter does in
		// actionPerformed.
		if(e.getSource() == showAdvanced) {
			advancedPanel.setVisible(showAdvanced.isSelected());
		} else if (e.getSource() == value1) {
			try {
				redEyeFilterPlugin.adjustValue1(Double.parseDouble(value1.getText()));
			} catch(Exception ex) {
				value1.setText(Double.toString(redEyeFilterPlugin.getValue1()));
			}
		} else if (e.getSource() == value2) {
			try {
				redEyeFilterPlugin.adjustValue2(Double.parseDouble(value2.getText()));
			} catch(Exception ex) {
				value2.setText(Double.toString(redEyeFilterPlugin.getValue2()));
			}
		} else if (e.getSource() == maxGap) {
			try {
				redEyeFilterPlugin.adjustMaxGap(Double.parseDouble(maxGap.getText()));
			} catch(Exception ex) {
				maxGap.setText(Double.toString(redEyeFilterPlugin.getMaxGap()));
			}
		}
	}
}
