/*
 * Hosts a ResizableBox together with its BoxControl and keeps the shared corner fields x1, y1, x2,
 * y2 in step between them. Changes from the box arrive as corners and changes from the control
 * arrive as origin plus size; each is converted, pushed to the other side, and followed by a
 * preview render.
 */
package net.milenix.filters;

import javax.swing.JPanel;

public class BoxPanel extends ResizableObjectPanel {

  private static final long serialVersionUID = -4709218896876154263L;

  protected ResizableBox resizableBox;

  /**
   * Built in a field initializer, so it is still null while the superclass constructor runs.
   */
  protected BoxControl boxControl = new BoxControl(this);

  /**
   * This constructor sets the default values...
   */
  public BoxPanel() {
    super();

    // Create new box
    resizableBox = new ResizableBox();
    resizableBox.setParentPanel(this);
    resizableObject = resizableBox;
  }

  public JPanel getControls() {
    return boxControl;
  }

  public ResizableBox getResizableBox() {
    return resizableBox;
  }

  public void setResizableBox(ResizableBox resizableBox) {
    this.resizableBox = resizableBox;
  }

  public void updateController(double x1, double y1, double x2, double y2) {
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;

    // Update Control
    resizableObjectControl.update(x1, y1, x2 - x1, y2 - y1);

    // Now update Preview
    renderPreview();
  }

  public void updateObject(double x1, double y1, double width, double height) {
    this.x1 = x1;
    this.y1 = y1;
    // Converts size back to corners: x1 10 and width 30 give x2 40.
    this.x2 = width + x1;
    this.y2 = height + y1;

    // Update resizableObject
    resizableObject.update(x1, y1, width + x1, height + y1);
    resizableObject.setInitial(false);
    renderPreview();
  }

  public void dispose() {
    super.dispose();
    resizableBox = null;
  }

  public void init() {
    super.init();

    // Create new box
    resizableBox = new ResizableBox();
    resizableBox.setParentPanel(this);
    resizableObject = resizableBox;

    // Set Start values
    resizableBox.update(x1, y1, x2, y2);
    resizableBox.setWidth(width);
    resizableBox.setHeight(height);

    // Update control
    boxControl.update(x1, y1, x2 - x1, y2 - y1);
  }

}
