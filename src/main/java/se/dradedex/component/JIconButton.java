package se.dradedex.component;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

import se.dradedex.milenix.MileNix;

/**
 * An Icon button that behavees nicely under OS X.
 * <br>
 */
public class JIconButton extends JButton {
    
    /**
     * Construcs an icon button with no button text and no button icon.
     */
    public JIconButton() {
        super();
        setHints();
    }

    /**
     * Construcs an icon button whose properties are taken from the given action.
     * @param a a button AbstractAction action
     */
    public JIconButton(Action a) {
        super(a);
        setHints();
    }
    
    /**
     * Construcs an icon button with no button text and a button icon.
     * @param iconImage the icon for this button
     */
    public JIconButton(Icon iconImage) {
        super(iconImage);
        setHints();
    }
    
    /**
     * Construcs an icon button with 
     * button text and no button icon.
     * @param text the text of this button
     */
    public JIconButton(String text) {
        super(text);
        setHints();
    }
    
    /**
     * Construcs an icon button with 
     * button text and a button icon.
     * @param text the text of this button
     * @param iconImage the icon for this button
     */
    public JIconButton(String text, Icon iconImage) {
        super(text, iconImage);
        setHints();
    }
    
    /**
     * Applies OS X specific client property hints.
     */
    private void setHints() {
        // Client property read by the Aqua look and feel to pick the control size.
        if (MileNix.isMac()) {
            // OS X should use the regular size variant.
            putClientProperty("JComponent.sizeVariant", "regular");
        }
    }
    
    /**
     * Sets the icon of this button. Under OS X the icon is ignored.
     * @param icon the icon image to be displayed in this button
     */
    public void setIcon(Icon icon) {
        // On a Mac, icons are dropped, including those that the superclass constructors set
        // through this method.
        if (!MileNix.isMac()) {
            super.setIcon(icon);
        }
    }
    
    /**
     * Gets the preferred size of this button.
     * @return preferred size of button
     */
    public Dimension getPreferredSize() {
        // On a Mac, a button with both icon and text is widened by the icon's width.
        Dimension retValue = super.getPreferredSize();
        if (MileNix.isMac()) {
            Icon icon = getIcon();
            String text = getText();
            if (icon != null && text != null && text.length() > 0) retValue.width += icon.getIconWidth();
        }
        return retValue;
    }
    
}
