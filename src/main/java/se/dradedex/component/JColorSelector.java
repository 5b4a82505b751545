/*
 * Draws a small rounded swatch of the current colour and opens a colour chooser when it is
 * clicked. It can also show the colour as a "#rrggbb" string in an attached text field, and
 * changes flow both ways. setColor fires a "color" property change that the internal listener
 * writes into the field. Pressing Enter in the field, or leaving it, parses the text back through
 * setColor. A colour picked in the dialog also notifies the action listeners.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import se.dradedex.util.Colors;

public class JColorSelector extends JPanel
	{
	protected String title;
	protected Color color = Color.black;
	protected JTextField textComponent;

	/**
	 * Keeps the text field showing the current colour, and does nothing while no field is
	 * attached.
	 */
	private PropertyChangeListener propertyChangeListener = new PropertyChangeListener()
		{
		public void propertyChange(PropertyChangeEvent evt)
			{
			if (textComponent != null)
				textComponent.setText(getHTMLColor());
			}
		};

	private ActionListener actionListener = new ActionListener()
		{
		public void actionPerformed(ActionEvent e)
			{
			textComponentChanged();
			}
		};

	private FocusListener focusListener = new FocusListener()
		{
		public void focusGained(FocusEvent e){};

		public void focusLost(FocusEvent e)
			{
			textComponentChanged();
			}

		};
		
	protected void textComponentChanged()
		{
		// Detaching the listener keeps setColor from rewriting the field with the normalised
		// string while its text is being read back.
		removePropertyChangeListener("color", propertyChangeListener);
		setColor(textComponent.getText());
		addPropertyChangeListener("color", propertyChangeListener);
		}

	/**
	 * Construct a ColorSelector with an empty title.
	 */
	public JColorSelector()
		{
		this("");
		}

	/**
	 * Construct a ColorSelector with the specified title.
	 */
	public JColorSelector(String title)
		{
		this.title = title;

		addPropertyChangeListener("color", propertyChangeListener);
		try
			{
			jbInit();
			}
		catch(Exception e)
			{
			e.printStackTrace();
			}
		}

	/**
	 * Construct a ColorSelector with the specified textComponent as output.
	 */
	public JColorSelector(JTextField comp)
		{
		this("");
		setTextComponent(comp);
		}

	/**
	 * Construct a ColorSelector with the specified title and textComponent as output.
	 */
	public JColorSelector(String title, JTextField comp)
		{
		this(title);
		setTextComponent(comp);
		}

	/**
	 * @param title The title to set.
	 */
	public void setTitle(String title)
		{
		this.title = title;
		}

	/**
	 * @return Returns the title.
	 */
	public String getTitle()
		{
		return title;
		}

	/**
	 * @return Returns the textComponent.
	 */
	public JTextField getTextComponent()
		{
		return textComponent;
		}

	/**
	 * @param textComponent The textComponent to set.
	 */
	public void setTextComponent(JTextField textComponent)
		{
		// The listeners move from the old field to the new one, so only one field drives the
		// colour; the new field must not be null and is filled at once.
		if (this.textComponent != null)
			{
			this.textComponent.removeActionListener(actionListener);
			this.textComponent.removeFocusListener(focusListener);
			}
		
		this.textComponent = textComponent;

		textComponent.addActionListener(actionListener);
		textComponent.addFocusListener(focusListener);

		textComponent.setText(getHTMLColor());
		}

	public String getHTMLColor()
		{
		// Forcing the alpha byte to ff makes toHexString give exactly eight digits, and
		// substring(2) drops the alpha; blue gives 0xff0000ff, then "ff0000ff", then "#0000ff",
		// where a colour with a small alpha would otherwise lose leading digits.
		return "#"+Integer.toHexString(color.getRGB() | 0xff000000).substring(2);
		}
		
	public String toString()
		{
		return getHTMLColor();
		}

	/**
	 * @return Returns the color.
	 */
	public Color getColor()
		{
		return color;
		}

	/**
	 * @param htmlColor The color to set, as an HTML color string.
	 */
	public void setColor(String htmlColor)
		{
		setColor(Colors.getHTMLColor(htmlColor));
		}
		
	public void setColor(Color color)
		{
		Color oldColor = this.color;
		this.color = color;
		
		repaint();

		// The old value is sent as a Color and the new one as a String, so they never compare
		// equal and the event fires on every call.
		firePropertyChange("color", oldColor, getHTMLColor());
		}

	private void jbInit() throws Exception
		{
		// Y_OFFSET is an instance constant set before this runs, which gives a preferred size of
		// 20 by 16.
		setPreferredSize(new Dimension(20, 15+Y_OFFSET));
		
		
		addMouseListener(new MouseAdapter()
			{
			public void mouseClicked(MouseEvent e)
				{
				// Component is disabled
				if (!isEnabled())
					return;
				
				Color newColor = JColorChooser.showDialog(SwingUtilities.getWindowAncestor(JColorSelector.this),
						title, color);
				// showDialog returns null on cancel, which leaves the colour unchanged and fires
				// no action.
				if (newColor != null)
					{
					setColor(newColor);
					fireActionOccured(new ActionEvent(JColorSelector.this, 0, getHTMLColor()));
					}
				}
			});
		// Fires the initial "color" event and a repaint; the constructors attach any text field
		// only after this has run.
		setColor(color);
		}
	
	/**
	 * Add and remove replace this Vector with an edited clone instead of changing it in place; a
	 * listener already present is not added twice.
	 */
	Vector listeners;
	
	public synchronized void removeActionListener(ActionListener l)
		{
		if(listeners != null && listeners.contains(l))
			{
			Vector v = (Vector) listeners.clone();
			v.removeElement(l);
			listeners = v;
			}	
		}
	
	public synchronized void addActionListener(ActionListener l)
		{
		Vector v = listeners == null ? new Vector(2) : (Vector) listeners.clone(); 
		if (!v.contains(l))
			{
			v.addElement(l);
			listeners = v;
			}	
		}

	protected void fireActionOccured(ActionEvent e)
		{
		if (listeners != null) 
			{
			int count = listeners.size();
			for (int i = 0; i < count; i++) 
				{
				((ActionListener) listeners.elementAt(i)).actionPerformed(e);
				}
			}
		}
	
	private final int Y_OFFSET = 1; 
	
	/**
	 * Paints three layers: a brighter rounded fill, the exact colour inset by one pixel, and a
	 * darker rounded outline, all shifted down by Y_OFFSET.
	 */
	protected void paintComponent(Graphics g)
		{
		int w = getWidth();
		int h = getHeight();

		g.setColor(color.brighter());
		g.fillRoundRect(0, Y_OFFSET, w - 1, h - 1 - Y_OFFSET, 5, 5);
		g.setColor(color);
		g.fillRoundRect(1, 1 + Y_OFFSET, w - 2, h - 1 - 2, 0, 0);
		

		g.setColor(color.darker());
		g.drawRoundRect(0, Y_OFFSET, w - 1, h - 1 - Y_OFFSET, 5, 5);

		}

	}
