/*
 * The panel holds one AlbumObject in the shared field ao, and every listener checks that field
 * before writing anything. setAlbumObject must be called to fill the fields and set ao; until
 * then, and after a null is passed, edits are shown but never written back. init builds the layout
 * once and installs the listeners, so the panel is reused for each object instead of being
 * rebuilt. Writes take two paths: the rating listener writes the "rating" property directly, while
 * focus loss runs save, which compares each field with the stored value first.
 */
package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.SystemColor;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.dradedex.component.JRatingSlider;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.MileNixBorders;
import se.dradedex.util.Debug;

/**
 * Shows the name, title, date, time, rating and comment of one AlbumObject. Rating changes are
 * saved at once; name, title and comment are saved when their field loses focus.
 */
public class JPropertyPanel extends JPanel {
	/**
	 * Uses the default label font in bold, one point smaller, and leaves the label transparent so
	 * the panel's text-colored background shows through.
	 */
	public static class JSmallLabel extends JLabel {
		public JSmallLabel(String text) {
			super(text);
			setFont(getFont().deriveFont(Font.BOLD, getFont().getSize()-1f));
			setOpaque(false);
		}
	}
	/**
	 * A smaller, transparent text field that shows its normal border only while it has focus, so
	 * unfocused fields read like plain labels.
	 */
	public static class JSmallTextField extends JSmartTextField {
		Border originalBorder;
		Border emptyBorder;
		public JSmallTextField() {
			init();
		}

		public JSmallTextField(int col) {
			super(col);
			init();
		}

		private void init() {
			setFont(getFont().deriveFont(getFont().getSize()-1f));
			setOpaque(false);
			originalBorder = getBorder();
			// The empty border copies the original border's insets, so the text keeps its position
			// when the border is swapped on focus changes.
			Insets in = originalBorder.getBorderInsets(this);
			emptyBorder =
				BorderFactory.createEmptyBorder(in.top, in.left, in.bottom,
						in.right);
			setBorder(emptyBorder);
			addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent e) {
					setBorder(originalBorder);
				}

				public void focusLost(FocusEvent e) {
					setBorder(emptyBorder);
				}
			});
		}
	}
	
	public static class JSmallTextArea extends JSmartTextArea {
		public JSmallTextArea() {
			init();
		}

		public JSmallTextArea(int rows, int columns) {
			super(rows, columns);
			init();
		}

		/**
		 * Word wrapping keeps comment lines inside the panel's width, because the enclosing scroll
		 * pane never shows a vertical bar.
		 */
		private void init() {
			setFont(getFont().deriveFont(getFont().getSize()-1f));
			setOpaque(false);
			setLineWrap(true);
			setWrapStyleWord(true);
		}
	}

	/**
	 * Column count for each of the four text fields, which sets their preferred width.
	 */
	private static final int LEN = 14;

	private JSmallTextField fileName = new JSmallTextField(LEN);
	private JSmallTextField title = new JSmallTextField(LEN);
	private JSmallTextField date = new JSmallTextField(LEN);
	private JSmallTextField time = new JSmallTextField(LEN);
	private JRatingSlider rating = new JRatingSlider(5);
	private JSmallTextArea comment = new JSmallTextArea(5, 18);
	private JScrollPane scrollPane = new JScrollPane(comment);
	private Border originalScrollBorder;
	private Border emptyScrollBorder;
	/**
	 * Null until setAlbumObject gets a non-null object; the rating listener and save both return
	 * early while it is null.
	 */
	private AlbumObject ao;
	
	public JPropertyPanel() {
		init();
	}

	/**
	 * A null argument clears ao but leaves the previous text in the fields. The date and time
	 * fields are only refreshed for AlbumObjectImpl, so other kinds keep the last shown values.
	 */
	public void setAlbumObject(AlbumObject ao) {
		this.ao = ao;
		if (ao == null)
			return;
		
		fileName.setText(ao.getName());
		
		if (ao instanceof AlbumObjectImpl) {
			File file = ((AlbumObjectImpl)ao).getFile();
			// The file's last-modified time is split into a short date and a short time in the
			// default locale.
			Date fileDate = new Date(file.lastModified());
			DateFormat datePart = DateFormat.getDateInstance(DateFormat.SHORT);
			DateFormat timePart = DateFormat.getTimeInstance(DateFormat.SHORT);
			date.setText(datePart.format(fileDate));
			time.setText(timePart.format(fileDate));
		}
		
		AlbumObjectProperties aoprop = ao.getProperties();
		if (aoprop == null)
			throw new RuntimeException("aoprop is null");
		title.setText((String) aoprop.get("title"));
		
		Integer r = (Integer)aoprop.get("rating");
		if (r != null) {
			rating.setValue(r.intValue());
		}
		else {
			// An object with no stored rating shows as 0.
			rating.setValue(0);
		}
		
		comment.setText(ao.getComment());
	}

	private void init() {
		setBackground(SystemColor.text);
		setLayout(new RiverLayout(4, 0));
		
		// Let tab move focus to the next component instead of being typed
		// into the comment
		comment.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		comment.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
		
		add(new JSmallLabel("Name"));
		add("tab hfill", fileName);
		add("br", new JSmallLabel("Title"));
		add("tab hfill", title);
		add("br", new JSmallLabel("Date"));
		add("tab hfill", date);
		add("br", new JSmallLabel("Time"));
		add("tab hfill", time);
		
		add("br", new JSmallLabel("Rating"));
		add("tab hfill", rating);
		
		JLabel line = new JLabel();
		line.setBorder(MileNixBorders.createNorthLineBorder());
		add("br", emptyArea(3));
		add("br hfill", line);
		add("br", emptyArea(1));
		
		// Long comments wrap and never get a vertical scroll bar.
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setOpaque(false);
		originalScrollBorder = scrollPane.getBorder();
		// Same inset-matching trick as JSmallTextField, applied to the scroll pane that wraps the
		// comment.
		Insets in = originalScrollBorder.getBorderInsets(scrollPane);
		emptyScrollBorder =
			BorderFactory.createEmptyBorder(in.top, in.left, in.bottom,
					in.right);
		scrollPane.setBorder(emptyScrollBorder);
		
		// The comment gets two focus listeners: this one toggles the scroll pane border, and fl
		// saves the edits.
		comment.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				scrollPane.setBorder(originalScrollBorder);
			}

			public void focusLost(FocusEvent e) {
				scrollPane.setBorder(emptyScrollBorder);
			}
		});
		add("p hfill vfill", scrollPane);
		
		// Every change writes and saves the properties at once, unlike name, title and comment,
		// which wait for focus loss.
		rating.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				System.out.println("Rating is " + rating.getValue());
				if (ao == null)
					return;
				AlbumObjectProperties aop = ao.getProperties();
				aop.put("rating", rating.getValue());
				aop.save();
			}
		});
		
		// One listener is shared by the name, title and comment fields, so leaving any of them
		// runs save for all three.
		FocusListener fl = new FocusListener() {
			public void focusGained(FocusEvent e) {
			}

			public void focusLost(FocusEvent e) {
				System.out.println("focus lost");
				save();
			}
		};
		
		fileName.addFocusListener(fl);
		title.addFocusListener(fl);
		comment.addFocusListener(fl);
	}
	
	/**
	 * A stored title of null counts as empty, so leaving an empty title field does not write a
	 * title that was never set. Only the title goes through the properties save. Name and comment
	 * go through the object's setters, and an IOException from either is shown in an error dialog.
	 * If setName throws, the comment is not written.
	 */
	private void save() {
		if (ao == null)
			return;
		AlbumObjectProperties aop = ao.getProperties();
		Object oldTitle = aop.get("title");
		if (!title.getText().equals(oldTitle == null ? "" : oldTitle)) {
			aop.put("title", title.getText());
			aop.save();
		}
		try {
			if (!fileName.getText().equals(ao.getName()))
				ao.setName(fileName.getText());
			if (!comment.getText().equals(ao.getComment()))
				ao.setComment(comment.getText());
		}
		catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
		}
	}

	private static Component emptyArea(int size) {
		// A square spacer of the given size in pixels, used here for vertical gaps around the
		// divider line.
		return Box.createRigidArea(new Dimension(size, size));
	}
}
