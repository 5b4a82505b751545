/*
 * Adds add, remove, previous and next buttons to a ResizableObjectControl and forwards their
 * clicks to a MultipleResizableObjectPanel. init stores the panel before the buttons are created.
 * checkButtons keeps remove, previous and next enabled only while the panel holds more than one
 * object.
 */
package net.milenix.filters;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;

import se.dradedex.milenix.Msg;

public class MultipleResizableObjectControl extends ResizableObjectControl {
	private static final long serialVersionUID = 4611739482769720963L;

	protected MultipleResizableObjectPanel multipleResizableObjectPanel;
	
	protected JButton addButton, removeButton, nextButton, previousButton;
	
	public MultipleResizableObjectControl() {
		super();
	}
	
	public MultipleResizableObjectControl(MultipleResizableObjectPanel multipleResizableObjectPanel) {
		super();
		init(multipleResizableObjectPanel);
		addMultipleControls();
	}
	
	protected void init(MultipleResizableObjectPanel multipleResizableObjectPanel) {
		this.multipleResizableObjectPanel = multipleResizableObjectPanel;
		super.init(multipleResizableObjectPanel);
	}
	
	protected void addMultipleControls() {
		addButton = new JButton(Msg.get(this,"filters.multiple.add"));
		removeButton = new JButton(Msg.get(this,"filters.multiple.remove"));
		nextButton = new JButton(Msg.get(this,"filters.multiple.next"));
		previousButton = new JButton(Msg.get(this,"filters.multiple.previous"));
		
		addButton.addActionListener(this);
		removeButton.addActionListener(this);
		nextButton.addActionListener(this);
		previousButton.addActionListener(this);
		
		// Starts with only Add enabled, matching what checkButtons sets for zero or one object.
		previousButton.setEnabled(false);
		nextButton.setEnabled(false);
		removeButton.setEnabled(false);
		
		add(addButton);
		add(removeButton);
		add(previousButton);
		add(nextButton);
	}
	

	public void actionPerformed(ActionEvent e) {
		// The inherited handler runs before the dispatch below.
		super.actionPerformed(e);
		
        if(e.getSource() == addButton) {
    		multipleResizableObjectPanel.addObject();
    		checkButtons();
        } else if(e.getSource() == removeButton) {
    		multipleResizableObjectPanel.removeObject();
    		checkButtons();
        } else if(e.getSource() == previousButton) {
    		multipleResizableObjectPanel.previousObject();
        } else if(e.getSource() == nextButton) {
    		multipleResizableObjectPanel.nextObject();
        }
	}
	
	protected void checkButtons() {
		// With one stored object, remove, previous and next all stay disabled; with two they are
		// all enabled.
		if(multipleResizableObjectPanel.getObjectVector().size() > 1) {
    		previousButton.setEnabled(true);
    		nextButton.setEnabled(true);
    		removeButton.setEnabled(true);
    	} else {
    		previousButton.setEnabled(false);
    		nextButton.setEnabled(false);
    		removeButton.setEnabled(false);
    	}
	}
	
    public void keyTyped(KeyEvent e) {}

    public void keyPressed(KeyEvent e) {}

    public void keyReleased(KeyEvent e) {}

}
