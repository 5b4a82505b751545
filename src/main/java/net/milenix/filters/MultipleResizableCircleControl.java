/*
 * Edits the circles of a MultipleResizableCirclePanel through text fields for the centre, radius
 * and second radius. Values are kept normalised to the object size: typed pixel numbers are
 * clamped and divided by the object width or height minus one. They are written back as whole
 * pixels and passed to the panel's updateCircle. After the inherited add, remove, previous and
 * next buttons act, the fields are refilled from the panel's current circle.
 */
package net.milenix.filters;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JTextField;

import se.dradedex.milenix.Msg;

public class MultipleResizableCircleControl extends MultipleResizableObjectControl {
	private static final long serialVersionUID = 7586624283212259387L;

	protected MultipleResizableCirclePanel multipleResizableCirclePanel;

	/**
	 * Radii are stored as fractions of objectWidth - 1, like the centre in X1 and Y1.
	 */
	protected double Radius = 0.2;
	protected double Radius2 = 0.1;

	protected JTextField textX, textY, textRadius, textRadius2;	

	public MultipleResizableCircleControl() {
		super();
	}
	
	public MultipleResizableCircleControl(MultipleResizableCirclePanel multipleResizableCirclePanel) {
		super();
		init(multipleResizableCirclePanel);
		addMultipleControls();
	}
	
	/**
	 * In this class only this method creates the four fields, so it must run before update or the
	 * Enter handling uses them. It reads isShowRadius2 from the panel, so init must have set the
	 * panel first. textRadius2 is always created and listened to, even when it is not shown.
	 */
	protected void addCircleControls() {
		textX = new JTextField(3);
		textY = new JTextField(3);
		textRadius = new JTextField(3);
		textRadius2 = new JTextField(3);
		textX.addActionListener(this);
		textY.addActionListener(this);
		textRadius.addActionListener(this);
		textRadius2.addActionListener(this);

		add("p", new JLabel(Msg.get(this,"filters.focus.positionX")));
		add(textX);
		add("p", new JLabel(Msg.get(this,"filters.focus.positionY")));
		add(textY);
		add("p", new JLabel(Msg.get(this,"filters.focus.radius")));
		add(textRadius);
		if(multipleResizableCirclePanel.isShowRadius2()) {
			add("p", new JLabel(Msg.get(this,"filters.focus.radius2")));
			add(textRadius2);
		}
	}
	
	protected void init(MultipleResizableCirclePanel multipleResizableCirclePanel) {
		this.multipleResizableCirclePanel = multipleResizableCirclePanel;
		super.init(multipleResizableCirclePanel);
	}


	/**
	 * Writes the fractions themselves into the fields, unlike actionPerformed, which writes pixel
	 * numbers.
	 */
	public void update(double x, double y, double radius, double radius2) {
		this.X1 = x;
		textX.setText(Double.toString(x));
		this.Y1 = y;
		textY.setText(Double.toString(y));
		this.Radius = radius;
		textRadius.setText(Double.toString(radius));
		this.Radius2 = radius2;
		textRadius2.setText(Double.toString(radius2));
	}
	
	public void actionPerformed(ActionEvent e) {
		// The inherited handler runs first, so for remove, next and previous the panel has already
		// changed its current circle before the fields are refilled below.
		super.actionPerformed(e);
		
        if( e.getSource() == textX ) {
        	try {
	        	int x = Integer.parseInt(textX.getText());
	        	// Clamped to 0..objectWidth - 1. With objectWidth 201, typing 50 gives X1 0.25,
	        	// and typing 300 becomes 200, so X1 is 1.0. Text that is not an integer is caught
	        	// and leaves X1 unchanged.
	        	if(x < 0)
	        		x = 0;
	        	else if (x > (objectWidth - 1))
	        		x = objectWidth - 1;
	        	X1 = (double)(x) / (double)(objectWidth - 1);
        	} catch(Exception ex) {
        		
        	}
        } else if( e.getSource() == textY ) {
        	try {
	        	int y = Integer.parseInt(textY.getText());
	        	if(y < 0)
	        		y = 0;
	        	else if (y > (objectHeight - 1))
	        		y = objectHeight - 1;
	        	Y1 = (double)(y) / (double)(objectHeight - 1);
        	} catch(Exception ex) {
        		
        	}
        } else if( e.getSource() == textRadius ) {
        	try {
	        	int radius = Integer.parseInt(textRadius.getText());
	        	// A negative radius is made positive and capped at the larger object side minus
	        	// one. It is then divided by objectWidth - 1 even for tall objects; with width
	        	// 201, typing 40 gives 0.2.
	        	if(radius < 0)
	        		radius = Math.abs(radius);
	        	if(radius > (Math.max(objectWidth, objectHeight) - 1))
	        		radius = Math.max(objectWidth, objectHeight) - 1;
	        	Radius = (double)(radius) / (double)(objectWidth - 1);
        	} catch(Exception ex) {
        		
        	}
        } else if( e.getSource() == textRadius2 ) {
        	try {
	        	int radius2 = Integer.parseInt(textRadius2.getText());
	        	if(radius2 < 0)
	        		radius2 = Math.abs(radius2);
	        	// The pixel limit is Radius times the larger side minus one. With Radius 0.2 and
	        	// width 201 the limit is 40, so typing 60 exceeds it and Radius2 becomes equal to
	        	// Radius.
	        	if(radius2 > (Radius * Math.max(objectWidth - 1, objectHeight - 1)))
	        		Radius2 = Radius;
	        	else
	        		Radius2 = (double)(radius2) / (double)(objectWidth - 1);
        	} catch(Exception ex) {
        		
        	}
        }
        
        
        // Edits reach the panel only once the current circle has left its initial state; before
        // that they change only this control's fields.
        if ((e.getSource() == textX || e.getSource() == textY || e.getSource() == textRadius || e.getSource() == textRadius2) && !multipleResizableCirclePanel.getResizableCircle().isInitial()) {
        	// User hit enter on any textfield
        	textX.setText(Integer.toString((int)(X1 * (objectWidth - 1))));
        	textY.setText(Integer.toString((int)(Y1 * (objectHeight - 1))));
        	textRadius.setText(Integer.toString((int)(Radius * (objectWidth - 1))));
        	textRadius2.setText(Integer.toString((int)(Radius2 * (objectWidth - 1))));
			multipleResizableCirclePanel.updateCircle(X1, Y1, Radius, Radius2);
		}
        // Refills the fields from the circle the panel now holds, converting its fractions back to
        // truncated pixel numbers.
        if ((e.getSource() == removeButton || e.getSource() == nextButton || e.getSource() == previousButton) && !multipleResizableCirclePanel.getResizableCircle().isInitial()) {
        	// User switched to a different object
        	this.textX.setText(Integer.toString((int)(multipleResizableCirclePanel.getResizableCircle().getX1() * (objectWidth - 1))));
			this.textY.setText(Integer.toString((int)(multipleResizableCirclePanel.getResizableCircle().getY1() * (objectHeight - 1))));
			this.textRadius.setText(Integer.toString((int)(multipleResizableCirclePanel.getResizableCircle().getRadius() * (objectWidth - 1))));
			this.textRadius2.setText(Integer.toString((int)(multipleResizableCirclePanel.getResizableCircle().getRadius2() * (objectWidth - 1))));
		}
    }
	
	public MultipleResizableCirclePanel getMultipleResizableCirclePanel() {
		return multipleResizableCirclePanel;
	}

	public void setMultipleResizableCirclePanel(
			MultipleResizableCirclePanel multipleResizableCirclePanel) {
		this.multipleResizableCirclePanel = multipleResizableCirclePanel;
	}

	public double getRadius() {
		return Radius;
	}

	/**
	 * Goes through update so the text fields stay in step with the stored radius.
	 */
	public void setRadius(double radius) {
		update(X1, Y1, radius, Radius2);
	}

	public double getRadius2() {
		return Radius2;
	}

	public void setRadius2(double radius2) {
		update(X1, Y1, Radius, radius2);
	}

}
