package net.milenix.filters;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * <h2>MultipleResizableObjectPanel</h2> 
 * 
 * This class allows to manage multiple {@link ResizableObject} objects 
 * with the help of the {@link MultipleResizableObjectControl}.<br><br>
 * 
 * For extending filters have a look at the method to override in the 
 * section <i>"for extending filters"</i>.<br><br>
 */
public class MultipleResizableObjectPanel extends ResizableObjectPanel {

	private static final long serialVersionUID = -7820278572564980535L;
	
	/** the MultipleResizableObjectControl that is connected to this MultipleResizableObjectPanel */
	protected MultipleResizableObjectControl multipleResizableObjectControl;
	
	/** each new object gets an own indexed name, this is the start of this name */
	protected String namePrefix = "Resizable Object ";
	/** the current counter for the name indexing */
	protected int counter = 0;

	/** if set to <code>true</code> an outline will be shown at the selected object when paintOnlySelected is <code>false</code> */
	protected boolean outlineSelected = true;
	/** if set to <code>true</code> only the selected objects will be painted onto the image */
	protected boolean paintOnlySelected = false;
	/** if set to <code>true</code> the filter will be applied when renderPreview() is called */
	protected boolean applyFilter = false;
	/** if set to <code>true</code> clicking on an empty position in the preview image will create a new object */
	protected boolean emptyClickCreatesNewObject = false;
	
	/** the vector with all existing objects */
	protected Vector<ResizableObject> objectVector;

	/** the object the mouse is currently over, this is set through mouseMoved events */
	protected ResizableObject hoveredOverObject;
	
	
	
	/**
	 * Constructs a <code>MultipleResizableObjectPanel</code> filter
	 */
	public MultipleResizableObjectPanel() {
		// These descriptive fields are set here and only overwritten by subclasses, so a subclass
		// constructor must run after this one to replace them.
		name = "MultipleResizableObjectPanel";
		author = "Alex Sample";
		version = "1.0";
		description = "This is just for inheriting for other filters. This is not applieable.";
		help = "";
		other = "";
		prescale = false;
		postscale = false;
		
		// The control is built before objectVector exists, so it must not read the vector while it
		// is being constructed.
		multipleResizableObjectControl = new MultipleResizableObjectControl(this);
		
		// The inherited initial object is named here but not added to this vector, so the vector
		// can be empty until something is added.
		objectVector = new Vector<ResizableObject>();
		// The initial object takes index 0, for example "Resizable Object 0". The counter then
		// moves to 1, so the first added object becomes "Resizable Object 1".
		resizableObject.setName(namePrefix + counter);
		counter++;
		hoveredOverObject = resizableObject;
		
		// This overrides the field default of false, so a plain instance renders its objects.
		applyFilter = true;
	}
  
	/**
	 * This is the graphical user interface for the user to manage the multiple objects.
	 * @return	the panel with the controls
	 */
	public JPanel getControls() {
		return multipleResizableObjectControl;
	}

	/**
	 * Adds a new object to the image.<br><br>
	 * 
	 * <b>for extending filters</b> overwrite this method to create the correct type of object
	 */
	public void addObject() {
		// only act if the current object was already adjusted 
		// (otherwise we would get another initial object which is equal to this one)
		if(!resizableObject.isInitial()) {
			// reset the state, which is needed to tell the old object that a new one (this one) was created
			resizableObject.setState(10);
			
			// set a new and empty resizableObject and set the current image dimensions
			resizableObject = new ResizableObject(width, height);
			// Inserting at index 0 keeps the newest object first. The remove methods rely on this
			// when they fall back to index 0.
			resizableObject.setParentPanel(this);
			objectVector.add(0, resizableObject);
			
			// select the new object
			resizableObject.setName(namePrefix + counter);
			// The control is switched before the counter moves. Names come from the counter and
			// not the vector size, so names of removed objects are not reused unless setCounter
			// rolls the counter back.
			multipleResizableObjectControl.setResizableObject(resizableObject);
			counter++;
		}
	}
	
	/**
	 * Selects the object which was named as <code>name</code>.
	 * @return	true if the object was found and could be selected
	 */
	public boolean selectObject(String name) {
		// When several objects share a name, the first match wins, which is the newest one.
		for (int i = 0; i < objectVector.size(); i++)
			if (objectVector.get(i).getName().equals(name)) {
				// reset the state, which is needed to tell the old object that a new one is selected
				resizableObject.setState(10);
				// select the new object
				resizableObject = objectVector.get(i);
				multipleResizableObjectControl.setResizableObject(resizableObject);
				return true;
			}
		return false;
	}
	
	/**
	 * Selects the object at position <code>index</code>.
	 * @return	true if the index is valid and the object could be selected
	 */
	public boolean selectObject(int index) {
		if(index >= 0 && index < objectVector.size()) {
			// reset the state, which is needed to tell the old object that a new one is selected
			resizableObject.setState(10);
			// select the new object
			resizableObject = objectVector.get(index);
			multipleResizableObjectControl.setResizableObject(resizableObject);
			return true;
		} else return false;
	}
	
	/**
	 * Shorthand to delete the currently selected object (if more than one)
	 * @return	true only if at least two objects existed so that the currently selected could be deleted
	 */
	public boolean removeObject() {
		// The last remaining object is never removed, so there is always something left to select.
		if(objectVector.size() > 1) {
			objectVector.remove(resizableObject);
			// select the first object in the list which is the newest or after startup the first object
			resizableObject = objectVector.get(0);
			multipleResizableObjectControl.setResizableObject(resizableObject);
			// update the preview
			renderPreview();
			return true;
		} else return false;
	}
	
	/**
	 * Removes the object at position <code>index</code> (if more than one exists)
	 * @return	true only if the index is valid and at least two objects existed so that the selected could be deleted
	 */
	public boolean removeObject(int index) {
		if(index >= 0 && index < objectVector.size() && objectVector.size() > 1) {
			ResizableObject oldObject = objectVector.get(index);
			objectVector.remove(index);
			
			// if the deleted object was currently selected select the first object in the list
			if(oldObject == resizableObject) {
				resizableObject = objectVector.get(0);
				multipleResizableObjectControl.setResizableObject(resizableObject);
			}
			// update the preview
			renderPreview();
			return true;
		} else return false;
	}
	
	/**
	 * Removes the object that was named as <code>name</code> (if more than one exists)
	 * @return	true only if the object could be found and at least two objects existed so that the selected could be deleted
	 */
	public boolean removeObject(String name) {
		// Names are compared with equals, so only the first match, the newest, is removed.
		if(objectVector.size() > 1) {
			for (int i = 0; i < objectVector.size(); i++)
				if (objectVector.get(i).getName().equals(name)) {
					// save for the comparing after the remove
					ResizableObject oldObject = objectVector.get(i);
					// remove the object
					objectVector.remove(i);
					
					// if the deleted object was currently selected select the first object in the list
					if(oldObject == resizableObject) {
						resizableObject = objectVector.get(0);
						multipleResizableObjectControl.setResizableObject(resizableObject);
					}
					// update the preview
					renderPreview();
					return true;
				}
			return false;
		} else return false;
	}
	
	/**
	 * standard paint
	 * 
	 * <b>for extending filters</b> don't override this method but renderObject(ResizableObject object, BufferedImage bi).
	 */
	public void paint(Graphics g) {
		if (showOutline) {
			// When paintOnlySelected is set, the outline is never drawn.
			if (!paintOnlySelected) {
				for (int i = 0; i < objectVector.size(); i++)
					objectVector.get(i).paint(g);
				// if wanted paint an outline on the selected object
				if (outlineSelected && !resizableObject.isInitial()) paintOutline(g);
			} else {
				resizableObject.paint(g);
			}
		}
	}
	
	/**
	 * paint an outline of the selected object
	 */
	protected void paintOutline(Graphics g) {
		// Object bounds are fractions of the image scaled by (width - 1). For example, outX1 0.5
		// on a 101 pixel wide image gives x 50.
		g.setColor(Color.YELLOW);
		g.drawRect(	(int) (resizableObject.getOutX1() * (width - 1)),
				(int) (resizableObject.getOutY1() * (height - 1)),
				(int) (resizableObject.getObjectWidth() * (width - 1)),
				(int) (resizableObject.getObjectHeight() * (height - 1)));
	}

	/**
	 * performs the multiple objects dependening on what the flag applyFilter says
	 * to do this for all objects you have to implement the renderObject() method
	 * that is called for each object
	 * @return	the BufferedImage, manipulated or not
	 */
	public BufferedImage renderPreview(BufferedImage bi) {
		// When applyFilter is false, the very same instance comes back unchanged.
		BufferedImage returnBi = bi;
		if (applyFilter) {
			// create a new image of the same type
			returnBi = new BufferedImage(bi.getWidth(), bi.getHeight(), bi.getType());
			
			// set the data of bi onto returnBi
			returnBi.setData(bi.getData());
			
			// call the manipulation function for each ResizableObject
			for (int i = 0; i < objectVector.size(); i++) 
				returnBi = renderObject(objectVector.get(i), returnBi);
			
			return returnBi;
		} else return returnBi;
	}

	/**
	 * The filter code for one object.
	 * This is called by the renderPreview() method.
	 *
	 * @param object			the ResizableObject to process
	 * @param bi				The source image to apply the filter to. If not able to 
	 * 						apply the filter (e.g. because of invalid parameters), return
	 * 						the source image (all changes to the image have to be done in 
	 * 						the return object)
	 * @return 					The image after the filter was applied. Note: It is possible 
	 * 						and allowed to modify the source image and use it as the return 
	 * 						value. However, this is not possible if the bi parameter is 
	 * 						altered by the filter as Java seems to prohibit the ability to
	 * 						modify a {@link BufferedImage} object into another (e.g. prohibits 
	 * 						converting a <code>BufferedImage.TYPE_INT_ARGB</code> into a 
	 * 						<code>BufferedImage.TYPE_INT_RGB</code>). This may happen if the
	 * 						bi object is for example used as input to <code>Graphics.drawImage()</code>, as
	 * 						the Java documentation claims that this will create a new image with 
	 * 						the same properties.
	 */
	protected BufferedImage renderObject(ResizableObject object, BufferedImage bi) {
		// By default each object leaves the image as it is. Subclasses override this to do the
		// work.
		return bi;
	}

	/**
	 * Handles key events<br>
	 * Use the Insert key to add a new object.<br>
	 * Use the Delete key to delete the currently selected object.<br>
	 * @param keyEvent
	 */
	public void keyPressed(KeyEvent keyEvent) {
		if (keyEvent.getKeyCode() == KeyEvent.VK_INSERT) {
			addObject();
			// Adding or removing changes the object count, so the button states and the preview
			// are refreshed.
			multipleResizableObjectControl.checkButtons();
			renderPreview();
		} else if (keyEvent.getKeyCode() == KeyEvent.VK_DELETE) {
			removeObject();
			multipleResizableObjectControl.checkButtons();
			renderPreview();
		} else if (keyEvent.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
			previousObject();
		} else if (keyEvent.getKeyCode() == KeyEvent.VK_PAGE_UP) {
			nextObject();
		} else if (keyEvent.getKeyCode() == KeyEvent.VK_ALT ||
				keyEvent.getKeyCode() == KeyEvent.VK_CONTROL) {
			for (int i = 0; i < objectVector.size(); i++)
				objectVector.get(i).keyPressed(keyEvent);
		} else {
			// The null check covers key events that arrive after dispose.
			if(resizableObject != null) resizableObject.keyPressed(keyEvent);
		}
	}

	/**
	 * Handles key events
	 * @param keyEvent
	 */
	public void keyReleased(KeyEvent keyEvent) {
		if (keyEvent.getKeyCode() == KeyEvent.VK_ALT ||
				keyEvent.getKeyCode() == KeyEvent.VK_CONTROL) {
			for (int i = 0; i < objectVector.size(); i++)
				objectVector.get(i).keyReleased(keyEvent);
		} else {
			if(resizableObject != null) resizableObject.keyReleased(keyEvent);
		}
	}

	/**
	 * selects the object that follows the selected one in the vector
	 */
	public void previousObject() {
		// The modulo wraps around. For a size of 3, index 2 becomes 0. If the selected object is
		// not in the vector, indexOf returns -1 and index 0 is chosen. An empty vector throws
		// ArithmeticException.
		selectObject((objectVector.indexOf(resizableObject) + 1) % objectVector.size());
		renderPreview();
	}

	/**
	 * selects the object that precedes the selected one in the vector
	 */
	public void nextObject() {
		// Adding the size before the modulo keeps the result non-negative. For a size of 3, index
		// 0 becomes (0 + 3 - 1) % 3 = 2.
		selectObject((objectVector.indexOf(resizableObject) + objectVector.size() - 1) % objectVector.size());
		renderPreview();
	}
	
	/**
	 * Checks if the mouse event happened within the boundaries of an object.
	 * If so this object becomes the hovered object and receives the same mouse event,
	 * otherwise the selected object receives it.
	 */
	public void mouseMoved(MouseEvent mouseEvent) {
		// translate the mouse event into coordinates on the image
		Point point = filterManager.getImageCoordinates(mouseEvent);
		// The copy carries image coordinates in place of panel coordinates. All other fields are
		// taken unchanged from the original event.
		MouseEvent me = new MouseEvent((Component)mouseEvent.getSource(),
				mouseEvent.getID(), mouseEvent.getWhen(), mouseEvent.getModifiers(),
				(int) point.getX(), (int) point.getY(),
				mouseEvent.getClickCount(), mouseEvent.isPopupTrigger(),
				mouseEvent.getButton());
		int x = me.getX();
		int y = me.getY();
        if(resizableObject != null) {
	        boolean insideOfAnObject = false;
	        
	        // The selected object is tested first, so it wins where objects overlap. An initial
	        // object takes every movement. The 5 pixel margin makes edges grabbable: outX1 0.2 on
	        // a 501 pixel wide image gives x 100, so hits start at 95.
	        if(resizableObject.isInitial() || (
	        	x >= resizableObject.getOutX1()*(width-1) - 5 &&
	        	x <= resizableObject.getOutX2()*(width-1) + 5 &&
	        	y >= resizableObject.getOutY1()*(height-1) - 5 &&
	        	y <= resizableObject.getOutY2()*(height-1) + 5)) {
	        	// The previously hovered object is reset before the new one takes over, even when
	        	// both are the same object.
	        	hoveredOverObject.setState(10);
	        	hoveredOverObject = resizableObject;
	        	hoveredOverObject.mouseMoved(me);
	        } else {
		        for (int i = 0; i < objectVector.size(); i++) {
		        	// Objects are searched newest first, and only the first hit receives the
		        	// event.
		        	if( x >= objectVector.get(i).getOutX1()*(width-1) - 5 &&
		        		x <= objectVector.get(i).getOutX2()*(width-1) + 5 &&
		        		y >= objectVector.get(i).getOutY1()*(height-1) - 5 &&
		        		y <= objectVector.get(i).getOutY2()*(height-1) + 5) {
		        		insideOfAnObject = true;
		        		hoveredOverObject.setState(10);
		        		hoveredOverObject = objectVector.get(i);
		        		hoveredOverObject.mouseMoved(me);
		        		break;
		        	}
		        }
		        // Outside every object, the event falls back to the selected object.
		        if(!insideOfAnObject) {
		        	hoveredOverObject.setState(10);
		        	hoveredOverObject = resizableObject;
		        	resizableObject.mouseMoved(me);
		        }
	        }
        }
	}

	/**
	 * Checks if the mouse press event happened within the boundaries of an object.
	 * If so this object is selected and receives the same mouse event. If not and
	 * emptyClickCreatesNewObject is set a new object will be created. 
	 */
	public void mousePressed(MouseEvent mouseEvent) {
		// translate the mouse event into coordinates on the image
		Point point = filterManager.getImageCoordinates(mouseEvent);
		MouseEvent me = new MouseEvent((Component)mouseEvent.getSource(),
				mouseEvent.getID(), mouseEvent.getWhen(), mouseEvent.getModifiers(),
				(int) point.getX(), (int) point.getY(),
				mouseEvent.getClickCount(), mouseEvent.isPopupTrigger(),
				mouseEvent.getButton());
		int x = me.getX();
		int y = me.getY();
		// The null check covers presses that arrive after dispose.
		if(resizableObject != null) {
	        boolean outside = true;
        
	        if(resizableObject.isInitial() || (
	        		x >= resizableObject.getOutX1()*(width-1) - 5 &&
	        		x <= resizableObject.getOutX2()*(width-1) + 5 &&
	        		y >= resizableObject.getOutY1()*(height-1) - 5 &&
	        		y <= resizableObject.getOutY2()*(height-1) + 5)) {
	        	resizableObject.mousePressed(me);
	        } else {
		        for (int i = 0; i < objectVector.size(); i++)
		    		if (	x >= objectVector.get(i).getOutX1()*(width-1) - 5 &&
		    				x <= objectVector.get(i).getOutX2()*(width-1) + 5 &&
		    				y >= objectVector.get(i).getOutY1()*(height-1) - 5 &&
		    				y <= objectVector.get(i).getOutY2()*(height-1) + 5) {
		    			outside = false; // might be inside not the first one but that doesn't matter
		    			// select the object where the mouse was pressed
		    			selectObject(i);
		    			resizableObject.mousePressed(me);
		    			break;
		    		}
            
		        // no object was hit
		        if(outside) {
		        	if(emptyClickCreatesNewObject) {
		        		// This branch is only reached when the selected object is not initial, so
		        		// addObject really creates a new object here.
		        		addObject();
		        		// after an object was added pass the event on to the new object
		        		mousePressed(mouseEvent);
		        		multipleResizableObjectControl.checkButtons();
		        		renderPreview();
		        	} else resizableObject.mousePressed(me);
		        }
	        }
        }
	}

	/**
	 * Disposes the panel and drops the selected object.
	 */
	public void dispose() {
		super.dispose();
		// The key and mouse handlers check for null so that they ignore events after this point.
		resizableObject = null;
	}

	/**
	 * Resets the cursor when the mouse leaves the panel
	 * @param mouseEvent
	 */
	public void mouseExited(MouseEvent mouseEvent) {
		// The default cursor is restored whenever the pointer leaves the panel.
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * @return the namePrefix
	 */
	public String getNamePrefix() {
		return namePrefix;
	}

	/**
	 * @param namePrefix the namePrefix to set
	 */
	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	/**
	 * @return the counter
	 */
	public int getCounter() {
		return counter;
	}

	/**
	 * @param counter the counter to set
	 */
	public void setCounter(int counter) {
		this.counter = counter;
	}

	/**
	 * @return the outlineSelected
	 */
	public boolean isOutlineSelected() {
		return outlineSelected;
	}

	/**
	 * @param outlineSelected the outlineSelected to set
	 */
	public void setOutlineSelected(boolean outlineSelected) {
		this.outlineSelected = outlineSelected;
	}

	/**
	 * @return the paintOnlySelected
	 */
	public boolean isPaintOnlySelected() {
		return paintOnlySelected;
	}

	/**
	 * @param paintOnlySelected the paintOnlySelected to set
	 */
	public void setPaintOnlySelected(boolean paintOnlySelected) {
		this.paintOnlySelected = paintOnlySelected;
	}

	/**
	 * @return the applyFilter
	 */
	public boolean isApplyFilter() {
		return applyFilter;
	}

	/**
	 * @param applyFilter the applyFilter to set
	 */
	public void setApplyFilter(boolean applyFilter) {
		this.applyFilter = applyFilter;
	}

	/**
	 * @return the objectVector
	 */
	public Vector<ResizableObject> getObjectVector() {
		// This returns the live vector, so changes made by callers affect painting and rendering
		// directly.
		return objectVector;
	}

	/**
	 * @param objectVector the objectVector to set
	 */
	public void setObjectVector(Vector<ResizableObject> objectVector) {
		// Replacing the vector does not change resizableObject or hoveredOverObject.
		this.objectVector = objectVector;
	}

	/**
	 * @return the hoveredOverObject
	 */
	public ResizableObject getHoveredOverObject() {
		return hoveredOverObject;
	}

	/**
	 * @param hoveredOverObject the hoveredOverObject to set
	 */
	public void setHoveredOverObject(ResizableObject hoveredOverObject) {
		this.hoveredOverObject = hoveredOverObject;
	}
}
