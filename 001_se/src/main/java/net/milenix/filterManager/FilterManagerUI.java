/*
 * A panel of controls for applying or cancelling a filter through a FilterManager, and for
 * previewing it or showing information about it. The apply and cancel buttons share their Action
 * objects with window-wide Enter and Escape bindings, so a click and a key press call the same
 * manager method. The preview and info link buttons send their events to this panel's
 * actionPerformed, which opens a dialog for each. The info dialog shows filterInfoPanel, so
 * loadFilterInfoPanel has to be called before the info link is used. indicatePreview sets whether
 * the preview link is enabled and which tooltip it shows.
 */
package net.milenix.filterManager;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import se.dradedex.component.JLinkButton;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.IconRepository;
import se.dradedex.milenix.Msg;

public class FilterManagerUI extends JPanel implements ActionListener {
	private static final long serialVersionUID = -4783268072080962112L;

	/**
	 * Used by actionPerformed to render the preview and to get the current filter; the
	 * constructor's actions use the same manager through the parameter instead.
	 */
	protected final FilterManager filterManager;

	JButton apply, cancel;
	JLinkButton preview, info;
	
	/**
	 * Stays null until loadFilterInfoPanel runs, and each call replaces it with a new panel; the
	 * info dialog shows the last one built.
	 */
	private JPanel filterInfoPanel;

	private Action applyAction, cancelAction;

	public FilterManagerUI(final FilterManager manager) {
		super();
		this.filterManager = manager;
		// Each action is a single object shared by a button and a key binding, so clicking and
		// pressing the key run the same code.
		applyAction = new AbstractAction() {
            private static final long serialVersionUID = -4810095035671646114L;

			public void actionPerformed(ActionEvent e) {
				manager.applyFilter();
			}
		};
		
		cancelAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				manager.cancel();
			}
		};

		apply = new JButton(applyAction);
		apply.setText(Msg.get("filters.filterManager.apply"));
		apply.setIcon(IconRepository.getIcon("small.apply"));
		cancel = new JButton(cancelAction);
		cancel.setText(Msg.get("cancel"));
		cancel.setIcon(IconRepository.getIcon("small.cancel"));
		preview = new JLinkButton();
		preview.setIcon(IconRepository.getIcon("small.preview"));
		info = new JLinkButton();
		info.setIcon(IconRepository.getIcon("small.info"));
		info.setToolTipText(Msg.get("filters.filterManager.infoToolTip"));

		// WHEN_IN_FOCUSED_WINDOW makes Enter and Escape fire while any component in the window has
		// focus, not only this panel.
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		registerKeyboardAction(applyAction, "applyFilter", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		registerKeyboardAction(cancelAction, "cancelFilter", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);

		setLayout(new RiverLayout());
		// Both link buttons report here; actionPerformed tells them apart by comparing the event
		// source.
		preview.addActionListener(this);
		info.addActionListener(this);
		add("p center", apply);
		add(cancel);
		add("br center", preview);
		add(info);
	}

	/**
	 * This is the only place the preview link's enabled state and tooltip are set: true enables it
	 * with the normal tooltip, false disables it and shows the disabled tooltip.
	 */
	public void indicatePreview(boolean indicate) {
		if (indicate) {
			preview.setEnabled(true);
			preview.setToolTipText(Msg.get("filters.filterManager.previewToolTip"));
		} else {
			preview.setEnabled(false);
			preview.setToolTipText(Msg.get("filters.filterManager.previewToolTipDisabled"));
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == preview) {
			// The preview image comes from the manager, and the dialog made by createDialog is
			// modal, so setVisible blocks until the user closes it.
			ImageIcon icon = new ImageIcon(filterManager.renderPreview());
			JOptionPane previewPane = new JOptionPane(new JLabel(icon), JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION);
			previewPane.createDialog(getParent(), Msg.get("ui.preview")).setVisible(true);
		} else if (e.getSource() == info) {
			// The dialog title uses the name from getNewFilter, while its body is the panel built
			// earlier by loadFilterInfoPanel.
			MileNixImageFilterInterface currentFilter = filterManager.getNewFilter();
			JOptionPane infoPane = new JOptionPane(filterInfoPanel, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION);
			infoPane.createDialog(getParent(), currentFilter.getName() + " - " + Msg.get("filters.filterManager.info")).setVisible(true);
		}
	}

	/**
	 * Name, author, version and description rows are always added, each with a bold caption and a
	 * plain value. Help and other rows are added only when their value is non-null and longer than
	 * one character.
	 */
	public void loadFilterInfoPanel(MileNixImageFilterInterface filter) {
		filterInfoPanel = new JPanel(new RiverLayout());
		
		JLabel nameLabel = new JLabel(Msg.get("ui.nameOrdering") + ":");
		nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
		filterInfoPanel.add("p left", nameLabel);
		filterInfoPanel.add(new JLabel(filter.getName()));
		
		JLabel authorLabel = new JLabel(Msg.get("filters.filterManager.author") + ":");
		authorLabel.setFont(authorLabel.getFont().deriveFont(Font.BOLD));
		filterInfoPanel.add("p left", authorLabel);
		filterInfoPanel.add(new JLabel(filter.getAuthor()));
		
		JLabel versionLabel = new JLabel(Msg.get("filters.filterManager.version") + ":");
		versionLabel.setFont(versionLabel.getFont().deriveFont(Font.BOLD));
		filterInfoPanel.add("p left", versionLabel);
		filterInfoPanel.add(new JLabel(filter.getVersion()));
		
		JLabel descriptionLabel = new JLabel(Msg.get("filters.filterManager.description") + ":");
		descriptionLabel.setFont(descriptionLabel.getFont().deriveFont(Font.BOLD));
		filterInfoPanel.add("p left", descriptionLabel);
		filterInfoPanel.add(new JLabel(filter.getDescription()));
		
		// The check requires a length above one, so a one-character help text is skipped just like
		// null or an empty string.
		if (filter.getHelp() != null && filter.getHelp().length() > 1) {
			JLabel helpLabel = new JLabel(Msg.get("ui.helpMenu") + ":");
			helpLabel.setFont(helpLabel.getFont().deriveFont(Font.BOLD));
			filterInfoPanel.add("p left", helpLabel);
			filterInfoPanel.add(new JLabel(filter.getHelp()));
		}
		
		if (filter.getOther() != null && filter.getOther().length() > 1) {
			JLabel otherLabel = new JLabel(Msg.get("filters.filterManager.other") + ":");
			otherLabel.setFont(otherLabel.getFont().deriveFont(Font.BOLD));
			filterInfoPanel.add("p left", otherLabel);
			filterInfoPanel.add(new JLabel(filter.getOther()));
		}
	}

}
