package se.dradedex.component;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixBorders;
import se.dradedex.util.JComponentHolder;

/**
 * A panel with a titled thin border and using river layout.
 * <br>
 */
public class ControlPanel extends JPanel implements JComponentHolder {
    
    /**
     * Only read when a titled border is built, so setUseExtraSpace must be called before setTitle
     * to affect it.
     */
    private boolean useExtraSpace = true;    
    
    /**
     * Constructs a new ControlPanel with no title.
     */
    public ControlPanel() {
        super(new RiverLayout());
        setBorder(null);
        // The panel itself is made transparent, not just its children.
        transparentize(this);
    }
    
    /**
     * Constructs a new ControlPanel with the given title.
     * @param title the title of the new panel
     */
    public ControlPanel(String title) {
        this();
        setTitle(title);
    }
    
    /**
     * Sets the title of this JPanel.
     * @param title the new title of this JPanel
     */
    public void setTitle(String title) {
        setBorder(createControlPanelBorder(title));
    }
    
    /**
     * Builds a new border based on the MileNix LAF code.
     * @param title the title of the border
     * @return the new border
     */
    private Border createControlPanelBorder(String title) {
        // An empty title removes the border. A null title throws NullPointerException here.
        if (title.length() <= 0) return null;
        return MileNixBorders.createTitledCurveBorder(title, useExtraSpace);
    }
    
    /**
     * Enables or disables this JPanel and all its children.
     * @param enable true to enable, false to disable
     */
    public void setEnabled(boolean enable) {
        // Only reaches direct children. Nested ControlPanels pass the state further down through
        // this same override.
        super.setEnabled(enable);
        Component[] comps = getComponents();
        for (int i = 0; i < comps.length; i++) comps[i].setEnabled(enable);
    }

    /**
     * Adds the given component to this JPanel with the given constraints
     * @param c the component to add
     * @param o the constraints
     */
    public void add(Component c, Object o) {
        // Every add overload transparentizes first, so no child is added without it.
        transparentize(c);
        super.add(c, o);
    }

    /**
     * Adds the given component to this JPanel with the given constraints
     * @param s the scontraints
     * @param c the component to add
     * @return a Component
     */
    public Component add(String s, Component c) {
        transparentize(c);
        return super.add(s, c);
    }

    /**
     * Adds the given component to this JPanel with the given constraints
     * @param c the component to add
     * @param o the constraints
     * @param i the index at which to add this component
     */
    public void add(Component c, Object o, int i) {
        transparentize(c);
        super.add(c, o, i);
    }

    /**
     * Adds the given component to this JPanel with the given constraints
     * @param c the component to add
     * @param i the index at which to add this component
     * @return a Component
     */
    public Component add(Component c, int i) {
        transparentize(c);
        return super.add(c, i);
    }

    /**
     * Adds the given component to this JPanel with the given constraints
     * @param c the component to add
     * @return a Component
     */
    public Component add(Component c) {
        transparentize(c);
        return super.add(c);
    }
    
    /**
     * If running under a Mac using the default Aqua LAF, this method will make the
     * acceptable gui components of the JPanel transparent so that the underlying Aqua
     * pinstipes may show through and give the appearance of the gui components being part
     * of this JPanel.
     * @param c the component that may have its background set to transparent
     */
    public void transparentize(Component c) {
        // Only acts on a Mac using the system look and feel. Text components stay opaque so their
        // field backgrounds remain visible. Elsewhere components keep their opacity.
        if (MileNix.isMac() && MileNix.isUsingSystemLAF()) {
            boolean isJComponent = c instanceof JComponent;
            boolean isTextComponent = c instanceof JTextComponent;
            if (isJComponent && !isTextComponent) ((JComponent)c).setOpaque(false);
        }
    }
    
    /**
     * Enables or disables the use of extra space in the title of this ControlPanel.
     * @param extraSpace title of the panel will be adjusted for overall height
     */
    public void setUseExtraSpace(boolean extraSpace) {
        this.useExtraSpace = extraSpace;
    }
    
}
