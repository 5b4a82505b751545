/*
 * Shows a clickable title row with a triangle icon and flips between collapsed and expanded when
 * the title is clicked. Children added to the panel itself are redirected into the content panel,
 * which sits in the centre only while the panel is expanded. While expanded, a bottom panel with a
 * lower border also appears, and its border takes the place of the title's border. Each state
 * change revalidates the parent and fires an "expanded" property change.
 */
package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class JCollapsiblePanel extends JPanel
	{
	private static ImageIcon collapsedTriangle = new ImageIcon(JCollapsiblePanel.class.getResource("images/triangle0-dark.png"));
	private static ImageIcon expandedTriangle = new ImageIcon(JCollapsiblePanel.class.getResource("images/triangle1-dark.png"));

	/**
	 * Holds the user's components; it starts detached because the panel starts collapsed.
	 */
	private JPanel contentPanel = new JPanel();
	private JLabel titleLabel = new JLabel(collapsedTriangle);
	private JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
	private Border titleBorder = BorderFactory.createMatteBorder(0, 0, 1, 0,
			SystemColor.lightGray);
	private JPanel bottomPanel = new JPanel();
	private boolean expanded = false;

	public JCollapsiblePanel()
		{
		init(null);
		}

	public JCollapsiblePanel(LayoutManager layout)
		{
		// The layout goes to the content panel, not to this panel, which init always gives a
		// BorderLayout.
		contentPanel.setLayout(layout);
		init(null);
		}

	public JCollapsiblePanel(String title)
		{
		init(title);
		}

	public JCollapsiblePanel(String title, LayoutManager layout)
		{
		contentPanel.setLayout(layout);
		init(title);
		}

	private void init(String title)
		{
		setLayout(new BorderLayout());

		setOpaque(false);
		titlePanel.setOpaque(false);
		contentPanel.setOpaque(false);
		bottomPanel.setOpaque(false);

		titlePanel.setBorder(titleBorder);

		titleLabel.setText(title);
		titleLabel.setForeground(SystemColor.darkGray);
		if (System.getProperty("mrj.version") != null) // Mac OSX compensation :(
			{
			Font f = titleLabel.getFont();
			titleLabel.setFont(f.deriveFont(f.getSize2D() - 1.0f));
			}
		titlePanel.add(titleLabel);

		// Passes through addImpl, which lets the title panel onto this container itself rather
		// than into the content panel.
		add(titlePanel, BorderLayout.NORTH);

		titlePanel.addMouseListener(new MouseAdapter()
			{
			public void mouseClicked(MouseEvent e)
				{
				setExpanded(!expanded);
				}

			public void mouseEntered(MouseEvent e)
				{
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				}

			public void mouseExited(MouseEvent e)
				{
				setCursor(Cursor.getDefaultCursor());
				}
			});

		bottomPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, SystemColor.lightGray));

		}

	public JLabel getLabel()
		{
		return titleLabel;
		}

	public void setLabel(JLabel label)
		{
		titleLabel = label;
		}

	public JPanel getContentPanel()
		{
		return contentPanel;
		}

	public void setContentPanel(JPanel contentPanel)
		{
		// While expanded, the new panel is swapped in place; while collapsed, it is only stored
		// and gets added on the next expand.
		if (this.expanded)
			{
			remove(this.contentPanel);
			this.contentPanel = contentPanel;
			add(contentPanel, BorderLayout.CENTER);
			invalidate();
			}
		this.contentPanel = contentPanel;
		}

	public boolean isExpanded()
		{
		return expanded;
		}

	public void setExpanded(boolean expanded)
		{
		// The early return on no change means the property change below always reports a real
		// flip.
		if (this.expanded == expanded)
			return;
		
		this.expanded = expanded;
		if (expanded)
			{
			titleLabel.setIcon(expandedTriangle);
			add(contentPanel, BorderLayout.CENTER);
			titlePanel.setBorder(null);
			add(bottomPanel, BorderLayout.SOUTH);
			}
		else
			{
			titleLabel.setIcon(collapsedTriangle);
			titlePanel.setBorder(titleBorder);
			remove(contentPanel);
			remove(bottomPanel);
			}
		invalidate();
		// Validating the parent lets the surrounding layout pick up the new size at once.
		if (getParent() != null)
			getParent().validate();
		
		firePropertyChange("expanded", !expanded, expanded);

		}

	/**
	 * Components other than the title, content and bottom panels go to the content panel.
	 */
	protected void addImpl(Component comp, Object constraints, int index)
		{
		// These are identity checks; the three panels are set by field initializers before any
		// constructor calls init, so they are known when init adds them.
		if (comp == titlePanel || comp == contentPanel || comp == bottomPanel)
			super.addImpl(comp, constraints, index);
		else
			contentPanel.add(comp, constraints, index);
		}

	public void setTitle(String title)
		{
		titleLabel.setText(title);
		}

	public String getTitle()
		{
		return titleLabel.getText();
		}
	}
