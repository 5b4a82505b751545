/*
 * A Swing panel of apply, cancel, preview and info buttons that drives one FilterManager while a
 * new filter is pending. Apply, or Enter anywhere in the window, calls applyFilter; cancel calls
 * cancel. Preview asks the manager for renderPreview and shows that image in a separate window.
 * Info shows the pending filter's name, author, version, description and optional help and other
 * text. The manager builds this panel in its own constructor and calls indicatePreview when a
 * filter is added.
 */
package net.milenix.filterManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.Msg;

public class FilterManagerUI extends JPanel implements ActionListener {

	private static final long serialVersionUID = -4783268072080962112L;

	/**
	 * The manager that builds this panel and receives every button action; it is fixed for the
	 * panel's lifetime.
	 */
	protected final FilterManager filterManager;

	JButton apply;
	JButton cancel;
	JButton preview;
	JButton info;
	
	PreviewWindow previewWindow;
	InfoWindow infoWindow;
	
	/**
	 * Bound to Enter so a filter can be applied without clicking; it calls the same applyFilter as
	 * the apply button.
	 */
	private final Action applyAction;

	public FilterManagerUI(FilterManager filterManager) {

		this.filterManager = filterManager;
		
		applyAction = new AbstractAction() {
			private static final long serialVersionUID = -4810095035671646114L;

			public void actionPerformed(ActionEvent e) {
				filterManager.applyFilter();
			}
		};

		apply = new JButton(Msg.get("filters.filterManager.apply"));
		cancel = new JButton(Msg.get("filters.filterManager.cancel"));
		preview = new JButton(Msg.get("filters.filterManager.preview"));
		info = new JButton(Msg.get("filters.filterManager.info"));

		// Enter with no modifiers; WHEN_IN_FOCUSED_WINDOW makes it fire while any component in the
		// enclosing window has focus, not just this panel.
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		registerKeyboardAction(applyAction, "applyFilter", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Buttons are added in pairs, each pair starting with the "br" constraint, and all four
		// get the same preferred size of 100 by 30.
		setLayout(new RiverLayout());
		apply.addActionListener(this);
		apply.setPreferredSize(new Dimension(100, 30));
		cancel.addActionListener(this);
		cancel.setPreferredSize(new Dimension(100, 30));
		preview.addActionListener(this);
		preview.setPreferredSize(new Dimension(100, 30));
		info.addActionListener(this);
		info.setPreferredSize(new Dimension(100, 30));

		add("br", apply);
		add(cancel);
		add("br", preview);
		add(info);
	}

	/**
	 * Called with true when a prescale filter is added while postscale filters exist: the filter
	 * then works on the image before scaling and postscale filters, and only the preview shows the
	 * full result, which the asterisk on the label marks.
	 */
	public void indicatePreview(boolean indicate) {
		if (indicate) {
			preview.setText(Msg.get("filters.filterManager.preview") + "*");
		}
		else {
			preview.setText(Msg.get("filters.filterManager.preview"));
		}
	}

	/**
	 * Dispatches on which button is the event source, compared by identity.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == apply) {
			filterManager.applyFilter();
		} else if (e.getSource() == cancel) {
			filterManager.cancel();
		} else if (e.getSource() == preview) {
			// The preview is rendered before the window is built or shown, so the window always
			// gets the image for the current filter settings.
			BufferedImage previewImage = filterManager.renderPreview();
			// Both windows are built when first shown, so a manager works without a screen, and
			// reused. Their close buttons only hide them.
			if (previewWindow == null)
				previewWindow = new PreviewWindow();
			previewWindow.showPreview(previewImage);
		} else if (e.getSource() == info) {
			// After applyFilter the manager's pending filter is null, so info then returns without
			// showing anything.
			MileNixImageFilter currentFilter = filterManager.getNewFilter();
			if (currentFilter == null)
				return;
			if (infoWindow == null)
				infoWindow = new InfoWindow();
			infoWindow.showInfo(currentFilter);
		}
	}

	/**
	 * Frame that shows one image through a shared ImageIcon in a JLabel, with a close button below
	 * it.
	 */
	protected class PreviewWindow extends JFrame {

		private static final long serialVersionUID = 3762676519839366070L;
		ImageIcon icon = new ImageIcon();
		JLabel imageLabel = new JLabel(icon);

		public PreviewWindow() {

			JButton closePreview = new JButton(Msg.get("filters.filterManager.close"));
			closePreview.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					PreviewWindow.this.setVisible(false);
				}
			});

			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(imageLabel, BorderLayout.CENTER);
			getContentPane().add(closePreview, BorderLayout.SOUTH);

			this.setTitle(Msg.get("filters.filterManager.previewPage"));
		}

		public void showPreview(BufferedImage previewImage) {
			// The label keeps the same icon object, so pack resizes the frame to the new image and
			// repaint draws the replaced image.
			icon.setImage(previewImage);
			pack();
			repaint();

			setVisible(true);
		}
		
		
	}
	
	/**
	 * Frame that shows the filter's metadata as HTML text in a single label, with a close button
	 * below it.
	 */
	protected class InfoWindow extends JFrame {

		private static final long serialVersionUID = -3025414469162788785L;
		
		JLabel textLabel = new JLabel();
		
		public InfoWindow() {
			JButton closeInfo = new JButton(Msg.get("filters.filterManager.close"));
			closeInfo.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					InfoWindow.this.setVisible(false);
				}
			});

			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(textLabel, BorderLayout.CENTER);
			getContentPane().add(closeInfo, BorderLayout.SOUTH);
		}
		
		/**
		 * Builds the label text from localized captions and the filter's own values, separated by
		 * blank lines, then resizes and shows the frame.
		 */
		public void showInfo(MileNixImageFilter currentFilter) {
			
			String text = "<html><i>" + 
				Msg.get("filters.filterManager.name") + "</i>: " + 
				currentFilter.getName() + "<br><br>" +
				"<i>" + Msg.get("filters.filterManager.author") + "</i>: " +
				currentFilter.getAuthor() + "<br><br>" +
				"<i>" + Msg.get("filters.filterManager.version") + "</i>: " +
				currentFilter.getVersion() + "<br><br>" +
				"<i>" + Msg.get("filters.filterManager.description") + "</i>: " +
				currentFilter.getDescription() + "<br><br>";
			
			// Filter authors use a single space if a value should be empty
			if (! currentFilter.getHelp().equals("") && 
					! currentFilter.getHelp().equals(" ")) {
				// The help section is added only when the help text is neither empty nor a single
				// space.
				text += "<i>" + Msg.get("filters.filterManager.help") + "</i> " +
						currentFilter.getHelp() + "<br><br>";
				}
			// The same rule as for help applies to the other text.
			if (! currentFilter.getOther().equals("") && 
					! currentFilter.getOther().equals(" ")) {
				text += "<i>" + Msg.get("filters.filterManager.other") + "</i> " +
						currentFilter.getOther() + "<br><br>";
				}

			
			text += "</html>";
			
			textLabel.setText(text);
			
			// The title joins the filter name and the localized page caption, for example "Blur -
			// Info".
			setTitle(currentFilter.getName() + " - " + Msg.get("filters.filterManager.infoPage"));
			
			// pack sizes the frame to fit the rendered HTML text.
			pack();
			setVisible(true);
		}
		
	} 
}
