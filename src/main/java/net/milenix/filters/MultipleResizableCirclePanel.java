/*
 * Manages several circles drawn over the image preview. One circle is current, and earlier ones
 * are kept in objectVector. Mouse moves and presses are converted to image coordinates, hit-tested
 * against the current circle and then the stored ones, and forwarded to the circle that should
 * handle them. A press on empty space can start a new circle through addObject.
 * MultipleResizableCircleControl, created by the constructor and returned by getControls, edits
 * the current circle through updateCircle.
 */
package net.milenix.filters;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

public class MultipleResizableCirclePanel extends MultipleResizableObjectPanel {
	private static final long serialVersionUID = -1065478330671173810L;


	protected MultipleResizableCircleControl multipleResizableCircleControl;

	
	protected ResizableCircle resizableCircle;
	protected boolean showRadius2 = true;
	
	/**
	 * Read only by the constructor. Field initialisers run before its body, so these defaults are
	 * what the first circle gets; setting them later does not change it.
	 */
	protected double initalX = 0;
	protected double initalY = 0;
	protected double initalRadius1 = 0.2;
	protected double initalRadius2 = 0.1;
	

	public MultipleResizableCirclePanel() {
		name = "MultipleResizableCirclePanel";
		author = "Alex Sample";
		version = "1.0";
		description = "This is just for inheriting for other filters. This is not applieable.";
		help = "";
		other = "";

		prescale = true;
		postscale = false;
		
		resizableCircle = new ResizableCircle();
		resizableCircle.setName(namePrefix + counter);
		resizableCircle.setParentPanel(this);
		resizableCircle.setShowRadius2(showRadius2);
		resizableCircle.setX1(initalX);
		resizableCircle.setY1(initalY);
		resizableCircle.setRadius(initalRadius1);
		resizableCircle.setRadius2(initalRadius2);
		
		// The vector is emptied, and the first circle is held only as the current object, not as a
		// vector entry.
		objectVector.clear();
		resizableObject = resizableCircle;
		hoveredOverObject = resizableObject;
		
		// Created last, once the first circle and the hovered object are set, since the control
		// receives this panel.
		multipleResizableCircleControl = new MultipleResizableCircleControl(this);
	}
	
	public JPanel getControls() {
		return multipleResizableCircleControl;
	}

	public void addObject() {
		// While the current circle is still in its initial state no new one is added, so repeated
		// clicks do not pile up untouched circles.
		if(!resizableObject.isInitial()) {
			resizableObject.setState(10);
			resizableCircle = new ResizableCircle(width, height);
			resizableCircle.setParentPanel(this);
			resizableCircle.setShowRadius2(showRadius2);
			// New circles go to index 0, so the hit-test loops check the most recently added
			// stored circle first.
			objectVector.add(0, resizableCircle);
			
			resizableCircle.setName(namePrefix + counter);
			resizableObject = resizableCircle;
			counter++;
		}
	}
	
    protected void paintOutline(Graphics g) {
    	g.setColor(new Color(255, 255, 127, 127));
    	resizableCircle = (ResizableCircle)resizableObject;
    	// Centre and radius are scaled by width - 1 or height - 1. For width 401, outX1 0.5 and
    	// radius 0.1 give centre 200 and radius 40, so the oval's box starts 40 pixels left and up
    	// with size 80.
    	int intX1 = (int)(resizableCircle.getOutX1() * (width - 1));
    	int intY1 = (int)(resizableCircle.getOutY1() * (height - 1));
    	int intRadius1 = (int)(resizableCircle.getRadiusOut() * (width - 1));
    	g.drawOval(intX1 - intRadius1, intY1 - intRadius1, intRadius1*2, intRadius1*2);
    }

    public void updateCircle(double x, double y, double radius, double radius2) {
    	((ResizableCircle)resizableObject).update(x, y, radius, radius2);
    	// Clearing the initial flag lets the control's later edits and addObject take effect, and
    	// the preview is rendered with the new circle.
    	resizableObject.setInitial(false);
    	renderPreview();
	}

	public void mouseMoved(MouseEvent e) {
		Point point = filterManager.getImageCoordinates(e);
		// The event is rebuilt with image coordinates so the circles hit-test in the same units as
		// width and height.
		MouseEvent event = new MouseEvent((Component)(e.getSource()), e.getID(), e.getWhen(), e.getModifiers(), (int)point.getX(), (int)point.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton());
        int x = event.getX();
        int y = event.getY();
        if(resizableObject != null) {
        	// Outside the current object: look for another object under the pointer
        	if(!resizableObject.isInitial() && !(x >= (resizableObject.getOutX1() - resizableObject.getObjectWidth() / 2.0) * (width - 1) - 5
        			&& x <= (resizableObject.getOutX1() + resizableObject.getObjectWidth() / 2.0) * (width - 1) + 5
        			&& y >= (resizableObject.getOutY1() - resizableObject.getObjectHeight() / 2.0) * (height - 1) - 5
        			&& y <= (resizableObject.getOutY1() + resizableObject.getObjectHeight() / 2.0) * (height - 1) + 5)) {
	        	// Each box is the centre plus and minus half the object size, scaled by width - 1
	        	// or height - 1 and widened by 5 pixels. With width 401, outX1 0.5 and object
	        	// width 0.2, the x range is 155 to 245. The first stored circle that contains the
	        	// pointer wins.
	        	for(int i = 0; i < objectVector.size(); i++) {
	        		if(x >= (objectVector.get(i).getOutX1() - objectVector.get(i).getObjectWidth() / 2.0) * (width - 1) - 5
	        			&& x <= (objectVector.get(i).getOutX1() + objectVector.get(i).getObjectWidth() / 2.0) * (width - 1) + 5
	        			&& y >= (objectVector.get(i).getOutY1() - objectVector.get(i).getObjectHeight() / 2.0) * (height - 1) - 5
	        			&& y <= (objectVector.get(i).getOutY1() + objectVector.get(i).getObjectHeight() / 2.0) * (height - 1) + 5) {
	        	    	// The previously hovered circle is set back to state 10 before hover moves
	        	    	// on.
	        	    	hoveredOverObject.setState(10);
	        	    	hoveredOverObject = objectVector.get(i);
	        			hoveredOverObject.mouseMoved(event);
	    				return;
	        		}
	        	}
        	}
        	// Reached when no stored circle matched or the pointer is on the current circle: hover
        	// returns to the current circle.
        	hoveredOverObject.setState(10);
        	hoveredOverObject = resizableObject;
        	resizableObject.mouseMoved(event);
        }
	}
	
	public void mousePressed(MouseEvent e) {
		Point point = filterManager.getImageCoordinates(e);
		MouseEvent event = new MouseEvent((Component)(e.getSource()), e.getID(), e.getWhen(), e.getModifiers(), (int)point.getX(), (int)point.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton());
        int x = event.getX();
        int y = event.getY();
        if(resizableObject != null) {
        	// Outside the current object: select another object or create a new one
        	if(!resizableObject.isInitial() && !(x >= (resizableObject.getOutX1() - resizableObject.getObjectWidth() / 2.0) * (width - 1) - 5
        			&& x <= (resizableObject.getOutX1() + resizableObject.getObjectWidth() / 2.0) * (width - 1) + 5
        			&& y >= (resizableObject.getOutY1() - resizableObject.getObjectHeight() / 2.0) * (height - 1) - 5
        			&& y <= (resizableObject.getOutY1() + resizableObject.getObjectHeight() / 2.0) * (height - 1) + 5)) {
	        	for(int i = 0; i < objectVector.size(); i++) {
	        	    if(x >= (objectVector.get(i).getOutX1() - objectVector.get(i).getObjectWidth() / 2.0) * (width - 1) - 5
	        			&& x <= (objectVector.get(i).getOutX1() + objectVector.get(i).getObjectWidth() / 2.0) * (width - 1) + 5
	        			&& y >= (objectVector.get(i).getOutY1() - objectVector.get(i).getObjectHeight() / 2.0) * (height - 1) - 5
	        			&& y <= (objectVector.get(i).getOutY1() + objectVector.get(i).getObjectHeight() / 2.0) * (height - 1) + 5) {
	        	    	selectObject(i);
	        			resizableObject.mousePressed(event);
	    				return;
	        		}
	        	}
	        	// addObject succeeds here because the current circle is not initial. The new
	        	// circle is initial, so the recursive call skips the hit test and presses it
	        	// directly. The original event is passed because the recursive call converts
	        	// coordinates again.
	        	if(emptyClickCreatesNewObject) {
	        		addObject();
	        		mousePressed(e);
	        		// The buttons are rechecked because the object count changed.
	        		multipleResizableObjectControl.checkButtons();
	        		renderPreview();
	        		return;
	        	}
        	}
        	resizableObject.mousePressed(event);
        }
	}

	public void dispose() {
		super.dispose();
		resizableCircle = null;
	}
	
	public ResizableCircle getResizableCircle() {
		// Casts the current object, so every object held as current must be a ResizableCircle.
		return (ResizableCircle)resizableObject;
	}
	
	public boolean isShowRadius2() {
		return showRadius2;
	}

	public void setShowRadius2(boolean showRadius2) {
		this.showRadius2 = showRadius2;
	}

	public double getInitalX() {
		return initalX;
	}

	public void setInitalX(double initalX) {
		this.initalX = initalX;
	}

	public double getInitalY() {
		return initalY;
	}

	public void setInitalY(double initalY) {
		this.initalY = initalY;
	}

	public double getInitalRadius1() {
		return initalRadius1;
	}

	public void setInitalRadius1(double initalRadius1) {
		this.initalRadius1 = initalRadius1;
	}

	public double getInitalRadius2() {
		return initalRadius2;
	}

	public void setInitalRadius2(double initalRadius2) {
		this.initalRadius2 = initalRadius2;
	}

	public MultipleResizableCircleControl getMultipleResizableCircleControl() {
		return multipleResizableCircleControl;
	}

	public void setResizableCircle(ResizableCircle resizableCircle) {
		this.resizableCircle = resizableCircle;
	}
	
}
