package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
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
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;

import se.dradedex.component.JSmartTextArea;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;
import se.dradedex.util.Platform;

/**
 * A simple text area with no visible border that lets change the comment 
 * attribute of an <code>AlbumObject</code>. This panel does not include the buttons 
 * that are needed to change image by next/previous and to close the edit panel. 
 */
@SuppressWarnings("serial")
public class JCommentPanel extends JPanel {
	
	/**
	 * A small multiline text area that wraps on words and displays 
	 * a prompt message when no text has been entered and it does not have focus.
	 */	
	public static class JSmallTextArea extends JSmartTextArea {
		/**
		 * Just sets some useful defaults.
		 */
		public JSmallTextArea() {
			init();
		}
		public JSmallTextArea(int rows, int columns) {
			super(rows, columns);
			init();
		}
		private void init() {
			// Takes the font of a plain text field so the comment matches single-line inputs. On
			// the Mac it is 2 points smaller.
			JTextField dummyField = new JTextField();
			setFont(dummyField.getFont());
			if (Platform.isMac())
				setFont(getFont().deriveFont(getFont().getSize2D()-2));
			setLineWrap(true);
			setWrapStyleWord(true);
		}
		/**
		 * This method is overridden to always repaint when a new text is set, 
		 * so that the prompt drawn by {@link #paintComponent paintComponent} is updated.
		 * @see se.dradedex.component.JSmartTextArea#setText(java.lang.String) 
		 */
		public @Override void setText(String text) {
			super.setText(text);
			this.repaint();
		}
		/**
		 * Paints the prompt if no text is entered and the text area does 
		 * not have focus.
		 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
		 */
		public @Override void paintComponent(Graphics g) {
			super.paintComponent(g);
			// The prompt shows only when the area is empty and unfocused. It is centred
			// horizontally, e.g. width 200 with text 80 wide gives x=60. The baseline is the
			// ascent plus half the free height.
			if (getText().equals("") && !this.hasFocus()) {
				g.setColor(Color.gray);
				FontMetrics fm = g.getFontMetrics();
				String s = Msg.get("edit.commentPrompt");
				Rectangle2D rect = fm.getStringBounds(s, g);
				LineMetrics lm = fm.getLineMetrics(s, g);
				g.drawString(s, (int)(getWidth()-rect.getWidth())/2, (int)(lm.getAscent()+(getHeight()-rect.getHeight())/2));
			}
		}
	}

	/**
	 * The comment text area
	 */
	private JSmallTextArea comment = new JSmallTextArea(3, 40);
	/**
	 * A scroll pane holding the comment
	 */
	private JScrollPane scrollPane = new JScrollPane(comment);
	/**
	 * The original scroll border.
	 */
	private Border originalScrollBorder;
	/**
	 * An empty border with the same insets as the original scroll border.
	 */
	private Border emptyScrollBorder;
	/**
	 * The associated <code>AlbumObject</code>
	 */
	private AlbumObject ao;
	/**
	 * The parent edit panel
	 */
	JEditPanel editPanel;
	/**
	 * Action bound to PageUp, moves to the previous image
	 */
	Action previousImage = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			editPanel.previousImageAction.actionPerformed(e); 
		}
	};
	/**
	 * Action bound to PageDown, moves to the next image
	 */
	Action nextImage = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			editPanel.nextImageAction.actionPerformed(e); 
		}
	};
	
	
	public JCommentPanel(JEditPanel editPanel) {
		this.editPanel = editPanel;
		init();
	}
	
	/**
	 * Focusability is forwarded to the text area only. The panel's own setting is unchanged.
	 */
	public @Override void setFocusable(boolean focusable) {
		comment.setFocusable(focusable);
	}

	/**
	 * Sets a new AlbumObject to attach to. 
	 * @param ao the bound <code>AlbumObject</code>
	 */
	public void setAlbumObject(AlbumObject ao) {
		this.ao = ao;
		// With null, the old text stays in the area, but save() does nothing until a new object is
		// set.
		if (ao==null) return;
		comment.setText(ao.getComment());
	}
	
	public void componentShown() {
		comment.requestFocusInWindow();
	}
	
	private void init() {
		this.setBackground(SystemColor.text);
		this.setOpaque(true);
		this.setLayout(new BorderLayout());
		// Null inherits the focus manager's keys, so Tab and Shift+Tab move focus out of the
		// comment instead of inserting a tab.
		comment.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		comment.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
		// PageUp and PageDown reach the edit panel's previous and next image actions only while
		// the text area has focus.
		comment.registerKeyboardAction(previousImage, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), WHEN_FOCUSED);
		comment.registerKeyboardAction(nextImage, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), WHEN_FOCUSED);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setOpaque(false);
		originalScrollBorder = scrollPane.getBorder();
		// Replaces the scroll border with an empty one of the same insets, hiding the frame
		// without shifting the text. This is skipped when no border is set.
		if (originalScrollBorder!=null) {
			Insets in = originalScrollBorder.getBorderInsets(scrollPane);
			emptyScrollBorder = BorderFactory.createEmptyBorder(in.top, in.left, in.bottom, in.right);
			scrollPane.setBorder(emptyScrollBorder);
		}
		add(scrollPane, BorderLayout.CENTER);
		/*
		 * The focus listener repaints the prompt and commits changes in the 
		 * comment editor to the AlbumObject when focus leaves.
		 */
		FocusListener fl = new FocusListener() {
			public void focusGained(FocusEvent e) {
				JCommentPanel.this.repaint();
			}
			// Leaving the text area commits the comment, so focus moving anywhere else saves it.
			public void focusLost(FocusEvent e) {
				JCommentPanel.this.repaint();
				/* Update the comment */
				JCommentPanel.this.save();
			}
		};
		comment.addFocusListener(fl);
	}

	/**
	 * Commits changes in the comment editor to the {@link AlbumObject} bound earlier with 
	 * {@link #setAlbumObject setAlbumObject} if the content has changed
	 */
	void save() {
		if (ao==null) return;
		try {
			// Only changed text is written. An IOException is shown in a dialog and the typed text
			// stays in the area.
			if (!comment.getText().equals(ao.getComment()))
				ao.setComment(comment.getText());			
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
		}
	}
	
	private static Component emptyArea(int size) {
		return Box.createRigidArea(new Dimension(size, size));
	}
}
