/*
 * Shows a modal dialog whose message is HTML, with clickable links and an optional confirmation
 * checkbox. The constructor stores the text and type, init builds the layout, and OK is disabled
 * until the box is ticked when confirmation text is given. The okAction and cancelAction fields
 * are set up before the constructor body runs, so init can register them. They record the outcome
 * in okPressed and hide the dialog, and callers read the result through isOkPressed.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import se.dradedex.component.JSmartDialog;
import se.dradedex.component.RiverLayout;

public class JHyperTextDialog extends JSmartDialog
{
	private JTextPane infoPane = new JTextPane();
	private JCheckBox confirm = new JCheckBox();
	private String htmlMessage;
	private String confirmationText;
	/**
	 * Becomes true only when the OK action runs. Cancel resets it to false.
	 */
	private boolean okPressed;
	private int messageType;

	public JHyperTextDialog(JDialog parent, String title, String htmlMessage, int dialogType)
	{
		this(parent, title, htmlMessage, dialogType, null);
	}

	public JHyperTextDialog(JDialog parent, String title, String htmlMessage, int messageType, String confirmationText)
	{
		super(parent, true);
		setTitle(title);
		this.htmlMessage = htmlMessage;
		this.messageType = messageType;
		this.confirmationText = confirmationText;
		init();
		// OK starts disabled exactly when a confirmation checkbox is shown.
		okAction.setEnabled(confirmationText == null);
	}

	public boolean isOkPressed()
	{
		return okPressed;
	}

	private void init()
	{
		Container container = getContentPane();
		container.setLayout(new RiverLayout());
		infoPane.setFocusable(false);
		infoPane.setContentType("text/html");
		infoPane.setOpaque(false);
		infoPane.setEditable(false);
		infoPane.setText("<html><body><font face=\"sansserif\" size=3>" + htmlMessage + "</font></body></html>");
		if (MileNix.isMac())
		{
			// On Mac the first markup is replaced with a different font and a leading line break.
			infoPane.setText("<html><body><font face=\"Lucida Grande,sansserif\" size=13px><br>" + htmlMessage + "</font></body></html>");
		}
		JLabel dummy = new JLabel();
		infoPane.setFont(dummy.getFont());
		// Giving the pane a fixed width of 360 and an unbounded height makes its preferred height
		// reflect the text wrapped at that width. That height is then locked in with the same
		// width.
		infoPane.setSize(360, Integer.MAX_VALUE);
		infoPane.setPreferredSize(new Dimension(360, infoPane.getPreferredSize().height));
		infoPane.addHyperlinkListener(new HyperlinkListener()
		{
			public void hyperlinkUpdate(HyperlinkEvent e)
			{
				// Only activation opens a link. Hover enter and exit events are ignored.
				if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
				{
					try
					{
						BrowserLauncher.openURL(e.getURL().toExternalForm());
					}
					catch (IOException ex)
					{
						// A browser launch failure is reported in a dialog owned by this dialog's
						// owner.
						JOptionPane.showMessageDialog(getOwner(), ex.getMessage(), Msg.getString("wiz.openFailed"), JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		container.add("hfill vfill", infoPane);

		if (confirmationText != null)
		{
			confirm.setText(confirmationText);
			confirm.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Keeps OK in step with the checkbox, so the user must tick it before
					// continuing.
					okAction.setEnabled(confirm.isSelected());
				}
			});
			container.add("br", confirm);
			// Cancel exists only in confirmation mode. Without a checkbox the dialog offers OK
			// alone.
			registerActions(okAction, cancelAction);
		}
		else
		{
			registerActions(okAction);
		}

		Icon icon = getIconForType(messageType);
		if (icon != null)
		{
			JLabel iconLabel = new JLabel(icon);
			iconLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 3, 3));
			iconLabel.setVerticalAlignment(SwingConstants.TOP);
			// The icon goes outside the river-laid-out container, at the leading edge next to the
			// message.
			getRealContentPane().add(iconLabel, "Before");
		}
		pack();
	}

	protected Icon getIconForType(int type)
	{
		// JOptionPane types 0 to 3 (error to question) get an icon. PLAIN_MESSAGE (-1) or any
		// other value gets none.
		if (type < JOptionPane.ERROR_MESSAGE || type > JOptionPane.QUESTION_MESSAGE)
		{
			return null;
		}
		switch (type)
		{
			case JOptionPane.ERROR_MESSAGE:
				return UIManager.getIcon("OptionPane.errorIcon");
			case JOptionPane.INFORMATION_MESSAGE:
				return UIManager.getIcon("OptionPane.informationIcon");
			case JOptionPane.WARNING_MESSAGE:
				return UIManager.getIcon("OptionPane.warningIcon");
			case JOptionPane.QUESTION_MESSAGE:
				return UIManager.getIcon("OptionPane.questionIcon");
		}
		return null;
	}

	private Action okAction = new AbstractAction(Msg.getString("ok"))
	{
		public void actionPerformed(ActionEvent e)
		{
			okPressed = true;
			setVisible(false);
		}
	};

	private Action cancelAction = new AbstractAction(Msg.getString("cancel"))
	{
		public void actionPerformed(ActionEvent e)
		{
			okPressed = false;
			setVisible(false);
		}
	};
}
