/*
 * Offers one radio button for each Flag value in a single ButtonGroup, so at most one flag is
 * selected, and passes each button's action event on to its own listeners. The selected look of a
 * button is its flag icon painted onto the album buttons background color. Adding or removing a
 * listener builds a new vector under the object's lock and then replaces the field, while
 * notification reads the field without locking.
 */
package se.dradedex.milenix;

import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

public class JFlagSelector extends JComponent implements ActionListener {

    protected Flag[] flags = Flag.values();
    protected JRadioButton[] flagButtons = new JRadioButton[flags.length];
    protected Vector<ActionListener> listeners;
    
    public JFlagSelector() {
        init();
    }
    
    /**
     * Returns null while no button is selected, which is the state until the user clicks a flag or
     * setSelectedFlag is called.
     */
    public Flag getSelectedFlag() {
        for (int i = 0; i < flagButtons.length; i++) {
            if (flagButtons[i].isSelected()) return flags[i];
        }
        return null;
    }
    
    /**
     * The group deselects the previous button. setSelected fires no action event, so listeners are
     * not told of this change.
     */
    public void setSelectedFlag(Flag flag) {
        flagButtons[flag.ordinal()].setSelected(true);
    }
    
    private void init() {
        // No horizontal gap, and a 3-pixel vertical gap.
        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 3));
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        setOpaque(false);
        ButtonGroup bg = new ButtonGroup();
        for (int i = 0; i < flagButtons.length; i++) {
            JRadioButton b = new JRadioButton(flags[i].getIcon());
            b.setSelectedIcon(getSelectedIcon(flags[i].getIcon()));
            b.setBorder(BorderFactory.createEmptyBorder());
            b.setOpaque(false);
            b.setToolTipText(flags[i].toString());
            b.addActionListener(this);
            bg.add(b);
            flagButtons[i] = b;
            add(b);
        }
        validate();
    }
    
    // Renders the icon on top of the album buttons background color
    private Icon getSelectedIcon(Icon icon) {
        // TYPE_INT_RGB has no alpha, so the transparent parts of the flag icon take the background
        // color instead of showing what lies behind the button.
        BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), 
                        BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setBackground(MileNixColor.albumButtonsBackground);
        g.clearRect(0, 0, icon.getIconWidth(), icon.getIconHeight());
        icon.paintIcon(this, g, 0, 0);
        g.dispose();
        return new ImageIcon(bi);
    }
    
    public synchronized void removeActionListener(ActionListener l) {
        // Nothing to do when no listener was ever added or l is not registered.
        if (listeners == null || !listeners.contains(l)) return;
        @SuppressWarnings("unchecked")
        Vector<ActionListener> v = (Vector<ActionListener>)listeners.clone();
        v.removeElement(l);
        listeners = v;
    }
    
    /**
     * Add a listener which will be notified of action occured.
     * Duplicate entries (by equality) are ignored.
     * @param l The listener to add.
     */
    public synchronized void addActionListener(ActionListener l) {
        @SuppressWarnings("unchecked")
        Vector<ActionListener> v = listeners == null ? new Vector<ActionListener>(2) : (Vector<ActionListener>)listeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            listeners = v;
        }
    }
    
    /**
     * Notify listeners that the a flag has been selected.
     */
    protected void fireActionOccured(ActionEvent e) {
        if (listeners != null) {
            int count = listeners.size();
            // Listeners are called in the order they were added.
            for (int i = 0; i < count; i++) listeners.elementAt(i).actionPerformed(e);
        }
    }

    // Selected flag has changed
    public void actionPerformed(ActionEvent e) {
        // Every radio button click arrives here and is passed on unchanged, so listeners see the
        // clicked button as the event source.
        fireActionOccured(e);
    }
    
}
