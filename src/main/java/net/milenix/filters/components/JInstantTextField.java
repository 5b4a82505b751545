/*
 * A text field that fires its action event when it loses focus, as it does on Enter, so listeners
 * also see edits the user leaves by tabbing or clicking away. Every constructor calls init to
 * install this.
 */
package net.milenix.filters.components;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;
import javax.swing.text.Document;

public class JInstantTextField extends JTextField {

	private static final long serialVersionUID = -8713603631612565826L;

	public JInstantTextField(Document doc, String text, int columns) {
		super(doc, text, columns);
		init();
	}

	public JInstantTextField(String text, int columns) {
		super(text, columns);
		init();
	}

	public JInstantTextField(int columns) {
		super(columns);
		init();
	}

	public JInstantTextField(String text) {
		super(text);
		init();
	}

	public JInstantTextField() {
		init();
	}

	// fires an action event whenever the field loses focus
	private void init() {
		addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
				
			}

			public void focusLost(FocusEvent e) {
				fireActionPerformed();
			}
			
		});
	}

}
