package net.milenix.filters.components;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A slider with a text field showing its value and a button that resets it to the starting
 * value. Every change of the value is passed on to the action listeners, with this panel as the
 * event source.
 */
public class ExtendedSlider extends JPanel implements ActionListener, ChangeListener, FocusListener {

	private static final long serialVersionUID = 4950312841672271503L;

	protected JSlider slider;

	protected JTextField textfield;

	protected JButton resetButton;

	/** The value the reset button goes back to. */
	protected int defaultValue;

	/**
	 * Makes a slider from min to max that starts at, and resets to, value.
	 */
	public ExtendedSlider(int orientation, int min, int max, int value) {
		super(new FlowLayout(FlowLayout.LEFT, 2, 0));
		defaultValue = value;
		slider = new JSlider(orientation, min, max, value);
		textfield = new JTextField(Integer.toString(value), 3);
		resetButton = new JButton(Integer.toString(value));
		slider.addChangeListener(this);
		textfield.addActionListener(this);
		textfield.addFocusListener(this);
		resetButton.addActionListener(this);
		add(slider);
		add(textfield);
		add(resetButton);
	}

	/**
	 * Makes a horizontal slider from min to max that starts at, and resets to, value.
	 */
	public ExtendedSlider(int min, int max, int value) {
		this(SwingConstants.HORIZONTAL, min, max, value);
	}

	public JSlider getSlider() {
		return slider;
	}

	/**
	 * Sets the preferred width of the slider alone.
	 */
	public void setSliderWidth(int width) {
		slider.setPreferredSize(new Dimension(width, slider.getPreferredSize().height));
	}

	public void removeResetButton() {
		remove(resetButton);
	}

	/**
	 * Adds a listener that is told of every change of the value.
	 */
	public void addActionListener(ActionListener listener) {
		listenerList.add(ActionListener.class, listener);
	}

	/**
	 * Tells every action listener that the value has changed.
	 */
	protected void postActionEvent() {
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "");
		ActionListener[] listeners = listenerList.getListeners(ActionListener.class);
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].actionPerformed(event);
		}
	}

	public int getValue() {
		return slider.getValue();
	}

	/**
	 * Moves the slider, which updates the text field and informs the listeners if the value
	 * changed.
	 */
	public void setValue(int value) {
		slider.setValue(value);
	}

	/**
	 * Sets the starting value again.
	 */
	public void reset() {
		setValue(defaultValue);
	}

	/**
	 * Moves the slider to the number typed in the text field. Text that is no number is replaced
	 * by the current value.
	 */
	protected void readTextfieldValue() {
		try {
			slider.setValue(Integer.parseInt(textfield.getText().trim()));
		} catch (NumberFormatException e) {
		}
		textfield.setText(Integer.toString(slider.getValue()));
	}

	/**
	 * Shows the slider's new value and tells the listeners.
	 */
	public void stateChanged(ChangeEvent e) {
		textfield.setText(Integer.toString(slider.getValue()));
		postActionEvent();
	}

	/**
	 * Takes the value typed when Enter is pressed in the text field, and resets on the button.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == textfield) {
			readTextfieldValue();
		} else if (e.getSource() == resetButton) {
			reset();
		}
	}

	public void focusGained(FocusEvent e) {
	}

	/**
	 * Takes the value typed when the text field loses the focus.
	 */
	public void focusLost(FocusEvent e) {
		readTextfieldValue();
	}

	/**
	 * Enables or disables the slider, the text field and the button together.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		slider.setEnabled(enabled);
		textfield.setEnabled(enabled);
		resetButton.setEnabled(enabled);
	}

}
