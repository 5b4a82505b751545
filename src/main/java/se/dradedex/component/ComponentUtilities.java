/*
 * Ties the enabled state of components to whether a button is selected, either following the
 * selection or opposing it.
 */
package se.dradedex.component;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ComponentUtilities
	{
	public static void whenSelectedEnable(AbstractButton button, JComponent... comps)
		{
		whenSelectedEnable(button, false, comps);
		}

	public static void whenSelectedDisable(AbstractButton button, JComponent... comps)
		{
		whenSelectedEnable(button, true, comps);
		}

	private static void whenSelectedEnable(AbstractButton button, boolean invert, JComponent... comps)
		{
		ChangeListener cl = new ChangeListener()
			{
			public void stateChanged(ChangeEvent e)
				{
				for (JComponent comp : comps)
					{
					comp.setEnabled(button.isSelected() ^ invert);
					}
				}
			};
		button.addChangeListener(cl);
		// Runs once with no event so the components match the button before any change; with
		// invert true and the button selected, they start disabled.
		cl.stateChanged(null);
		}
	}
