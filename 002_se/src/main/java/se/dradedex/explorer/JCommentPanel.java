/*
 * Holds an editable, word-wrapped comment for one album object. setAlbumObject loads that object's
 * comment into the text area, and losing focus writes the text back through save, but only when it
 * differs. While the text is empty and the area is unfocused, the area paints a centred grey
 * prompt. Page Up and Page Down, pressed while the area has focus, go to the edit panel's previous
 * and next image actions.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

import se.dradedex.component.JSmartTextArea;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * Panel that shows comments for a given album object. Can only manipulate one 
 * single album object at a time.
 */
public class JCommentPanel extends JPanel
{
    public static class JSmallTextArea extends JSmartTextArea {
        public JSmallTextArea() {
            super();
            init();
        }
        public JSmallTextArea(int rows, int columns) {
            super(rows, columns);
            init();
        }
        /**
         * Copies a plain text field's font so the comment matches single-line inputs; on Mac the
         * font is two points smaller.
         */
        private void init() {
            JTextField dummyField = new JTextField();
            setFont(dummyField.getFont());

            if (MileNix.isMac()) {
                setFont(getFont().deriveFont(getFont().getSize2D() - 2));
            }
            
            setLineWrap(true);
            setWrapStyleWord(true);
        }
        
        /**
         * Repaints after every text change so the prompt appears or disappears at once, for
         * example when an object with an empty comment is loaded.
         */
        public void setText(String text) {
        	super.setText(text);
        	repaint();
        }
        
        public void paintComponent(Graphics g) {
        	super.paintComponent(g);
        	// Show a prompt while the comment is empty and unfocused
        	if (getText().equals("") && !hasFocus()) {
    			g.setColor(Color.gray);
    	    	FontMetrics fm = g.getFontMetrics();
    	    	String s = Msg.get("edit.commentPrompt");
    	    	Rectangle2D rect = fm.getStringBounds(s, g);
    	    	LineMetrics lm = fm.getLineMetrics(s, g);
    	    	// Centres the prompt. x is half the spare width, so a 200-pixel area and a
    	    	// 120-pixel prompt give x = 40. y adds the ascent because drawString takes the
    	    	// baseline, not the top.
    	    	g.drawString(s, (int) (getWidth()-rect.getWidth())/2, (int) (lm.getAscent()+(getHeight()-rect.getHeight())/2));
            	
        	}
        }
    }

    /** The comment part */
    private JSmallTextArea comment = new JSmallTextArea(3, 40);
    
    /** A scroll pane for the comment */
    private JScrollPane scrollPane = new JScrollPane(comment);
    
    /**
     * Set by init; both stay null when the scroll pane has no default border.
     */
    private Border originalScrollBorder;
    private Border emptyScrollBorder;
    
    /** The current album object */
    private AlbumObject ao;
    
    /**
     * Target of the Page Up and Page Down actions; it must be non-null before those keys are
     * pressed.
     */
    JEditPanel editPanel;

    /** Actions for keyboard shortcuts */ 
    Action previousImage = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            editPanel.previousImageAction.actionPerformed(e);
        }
    };
    Action nextImage = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            editPanel.nextImageAction.actionPerformed(e);
        }
    };

    /**
     * Constructs a new comment panel.
     */
    public JCommentPanel(JEditPanel editPanel) {
        this.editPanel = editPanel;
        init();
    }
    
    /**
     * Sets whether the comment field is focusable.
     */
    public void setFocusable(boolean focusable) {
        comment.setFocusable(focusable);
    }
    
    /**
     * A null object only clears the target for save; the previous text stays in the area.
     */
    public void setAlbumObject(AlbumObject ao) {
        this.ao = ao;
        if (ao == null) return;
        comment.setText(ao.getComment());
    }
    
    /**
     * This panel was shown, we request focus.
     */
    public void componentShown() {
    	// Focusing the comment area also hides the empty-text prompt.
    	comment.requestFocusInWindow();
    }

    private void init() {
        setBackground(SystemColor.text);
        setOpaque(true);
        setLayout(new BorderLayout());
        
        // Passing null makes the area inherit the traversal keys of its focus cycle root instead
        // of keeping its own.
        comment.setFocusTraversalKeys(FocusManager.FORWARD_TRAVERSAL_KEYS, null);
        comment.setFocusTraversalKeys(FocusManager.BACKWARD_TRAVERSAL_KEYS, null);
        
        // WHEN_FOCUSED means the shortcuts fire only while the comment area itself has focus.
        comment.registerKeyboardAction(
            previousImage,
            KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0),
            JComponent.WHEN_FOCUSED
        );        
        comment.registerKeyboardAction(
            nextImage,
            KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0),
            JComponent.WHEN_FOCUSED
        );        
        
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setOpaque(false);
        originalScrollBorder = scrollPane.getBorder();
        if (originalScrollBorder != null) {
            Insets in = originalScrollBorder.getBorderInsets(scrollPane);
            // An empty border with the same insets keeps the original spacing without drawing a
            // frame.
            emptyScrollBorder = BorderFactory.createEmptyBorder(in.top, in.left, in.bottom, in.right);
            scrollPane.setBorder(emptyScrollBorder);
        }
        add(scrollPane, BorderLayout.CENTER);

        // Repainting on both focus events shows or hides the prompt. On focus loss the text is
        // also saved, so an edit reaches the album object as soon as the user leaves the field.
        FocusListener fl = new FocusListener() { 
            public void focusGained(FocusEvent e) {
                repaint();
            }
            public void focusLost(FocusEvent e) {
                repaint();
                save();
            }
        };
        comment.addFocusListener(fl);
    }
    
    /**
     * Saves the comment to the current album object if it has changed.
     * Called when the comment field loses focus.
     */
    void save() {
        if (ao == null) {
           return;
        }
        
        try {
            // Comparing first skips setComment, which may throw IOException, when nothing changed.
            // On failure a dialog is shown and the edited text stays in the area.
            if (!comment.getText().equals(ao.getComment())) {
                ao.setComment(comment.getText());
            }
        } catch (IOException ex) {
            Debug.showErrorDialog(this, ex);
        }
    }

    /**
     * Square rigid spacer; a size of 5 gives a 5 by 5 gap.
     */
    private static Component emptyArea(int size) {
        return Box.createRigidArea(new Dimension(size, size));
    }
}
