/*
 * Shows and edits one album object's name, title, file date and time, and rating in rows of label
 * and field. setAlbumObject fills the fields. Rating changes are written to the object's
 * properties immediately, while the four text fields are written back through save whenever any of
 * them loses focus. save renames the object, updates the title property and resets the file's
 * last-modified time from the date and time fields; title, date and time are handled only for
 * AlbumObjectImpl. With no album object set, saving and rating changes do nothing.
 */
package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.dradedex.component.JRatingSlider;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.Msg;

public class JPropertyPanel extends JPanel {
	/**
	 * On Mac the label is bold and two points smaller.
	 */
	public static class JSmallLabel extends JLabel {
		public JSmallLabel(String text) {
			super(text);
			if (MileNix.isMac()) {
				setFont(getFont().deriveFont(Font.BOLD,getFont().getSize2D()-2));
			}
			setOpaque(false);
		}
	}

	public class JSmallTextField extends JSmartTextField {
		/**
		 * The original border is restored while the field has focus; otherwise an empty border
		 * with the same insets is used, so the text does not shift when the borders swap.
		 */
		private Border originalBorder;
		private Border emptyBorder;

		public JSmallTextField() {
			super();
			init();
		}

		public JSmallTextField(int length) {
			super(length);
			init();
		}

		private void init() {
			if (MileNix.isMac()) {
				setFont(getFont().deriveFont(getFont().getSize2D()-2));
			}
			setOpaque(false);
			originalBorder=getBorder();
			Insets in=originalBorder.getBorderInsets(this);
			emptyBorder=BorderFactory.createEmptyBorder(in.top,in.left,in.bottom,in.right);
			setBorder(emptyBorder);
			registerKeyboardAction(null,KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP,0),WHEN_FOCUSED);
			registerKeyboardAction(null,KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN,0),WHEN_FOCUSED);
			// Pressing Enter moves focus onward, and the resulting focus loss triggers the panel's
			// save.
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Move focus to next focusable element
					getFocusCycleRootAncestor().transferFocus();

				}
			});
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

	/**
	 * Column count used for all four text fields.
	 */
	private static final int LEN=14;
	private JSmallTextField fileName=new JSmallTextField(LEN);
	private JSmallTextField title=new JSmallTextField(LEN);
	private JSmallTextField date=new JSmallTextField(LEN);
	private JSmallTextField time=new JSmallTextField(LEN);
	private JRatingSlider rating=new JRatingSlider(5);
	private AlbumObject ao;
	JEditPanel editPanel;
	/**
	 * These forward to the edit panel's navigation actions, so editPanel must be set before they
	 * fire.
	 */
	Action previousImage=new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			editPanel.previousImageAction.actionPerformed(e);
		}

	};
	Action nextImage=new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			editPanel.nextImageAction.actionPerformed(e);
		}
	};

	public JPropertyPanel(JEditPanel editPanel) {
		this.editPanel=editPanel;
		init();
	}

	/**
	 * Focusability is passed on to the four text fields only, not to the rating slider.
	 */
	public void setFocusable(boolean focusable) {
		super.setFocusable(focusable);
		fileName.setFocusable(focusable);
		title.setFocusable(focusable);
		date.setFocusable(focusable);
		time.setFocusable(focusable);
	}

	public void setAlbumObject(AlbumObject ao) {
		this.ao=ao;
		// The reference is stored even when it is null, so later saves and rating changes are
		// ignored, but the fields keep the previous object's text.
		if (ao==null) return;

		// Update gui
		fileName.setText(ao.getName());
		// For other object types the date and time fields are not refreshed and keep earlier
		// values.
		if (ao instanceof AlbumObjectImpl) {
			File file=((AlbumObjectImpl)ao).getFile();
			Date orgDate=new Date(file.lastModified());
			// Dates are shown in the locale's SHORT styles, the same formats save uses to detect
			// edits.
			DateFormat datePart=DateFormat.getDateInstance(DateFormat.SHORT);
			DateFormat timePart=DateFormat.getTimeInstance(DateFormat.SHORT);
			date.setText(datePart.format(orgDate));
			time.setText(timePart.format(orgDate));
		}
		AlbumObjectProperties aoprop=ao.getProperties();
		title.setText((String)aoprop.get("title"));
		Integer r=(Integer)aoprop.get("rating");
		// A missing rating property is shown as 0.
		if (r!=null)
			rating.setValue(r.intValue());
		else
			rating.setValue(0);
	}

	public void componentShown() {
		requestFocus();
	}

	private void init() {
		setBackground(SystemColor.text);
		setOpaque(true);
		setLayout(new RiverLayout(4,0));
		// Rigid areas of 1 and 5 pixels pad the top and bottom of the form.
		add("br",emptyArea(1));
		add("br",new JSmallLabel(Msg.get("edit.name")));
		add("tab hfill",fileName);
		add("br",new JSmallLabel(Msg.get("edit.titleLabel")));
		add("tab hfill",title);
		add("br",new JSmallLabel(Msg.get("edit.date")));
		add("tab hfill",date);
		add("br",new JSmallLabel(Msg.get("edit.time")));
		add("tab hfill",time);
		add("br",new JSmallLabel(Msg.get("edit.rating")));
		add("tab hfill",rating);
		add("br",emptyArea(5));

		// Add listeners
		rating.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Every slider change writes and saves the properties at once, unlike the text
				// fields.
				if (ao==null) return;
				AlbumObjectProperties aop=ao.getProperties();
				aop.put("rating",rating.getValue());
				aop.save();
			}
		});
		// One shared listener, so losing focus on any of the four fields saves all of them.
		FocusListener fl=new FocusListener() {
			public void focusGained(FocusEvent e) {
			}
			public void focusLost(FocusEvent e) {
				save();
			}
		};
		fileName.addFocusListener(fl);
		title.addFocusListener(fl);
		date.addFocusListener(fl);
		time.addFocusListener(fl);
	}

	void save() {
		if (ao==null) return;
		
		// Rename
		if (!fileName.getText().equals(ao.getName())) {
			ao.setName(fileName.getText());
		}

		// Save properties
		if (ao instanceof AlbumObjectImpl) {
			AlbumObjectProperties props=ao.getProperties();
			// If no title is stored, the comparison is always unequal, so even an empty field
			// writes "" and saves.
			if (!title.getText().equals(props.get("title"))) {
				props.put("title",title.getText());
				props.save(); // Only save if we made a change
			}

			// Set date and time
			File file=((AlbumObjectImpl)ao).getFile();
			// The displayed strings are derived again from the file's timestamp to tell whether
			// the user edited either field.
			Date orgDate=new Date(file.lastModified());
			DateFormat datePart=DateFormat.getDateInstance(DateFormat.SHORT);
			DateFormat timePart=DateFormat.getTimeInstance(DateFormat.SHORT);
			if (!date.getText().equals(datePart.format(orgDate)) || !time.getText().equals(timePart.format(orgDate))) {
				// When either field differs, both are joined with a space and parsed as a SHORT
				// date-time.
				DateFormat dateTimeFormat=DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
				try {
					Date newDate=dateTimeFormat.parse(date.getText()+" "+time.getText());
					file.setLastModified(newDate.getTime());
				} catch (ParseException ex) {
					// Unparsable date or time leaves the file date unchanged
				}
			}
		}
	}

	private static Component emptyArea(int size) {
		// Square rigid area, size pixels on each side.
		return Box.createRigidArea(new Dimension(size,size));
	}
}
