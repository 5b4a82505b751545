/*
 * Panel with two icon buttons that toggle horizontal and vertical mirroring on a FlipFilterPlugin.
 * The constructor stores the plugin, runs FilterControl.init, then builds the buttons. Clicks
 * reach actionPerformed, which calls the plugin's matching toggle.
 */
package net.milenix.filters;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import se.dradedex.milenix.Msg;

public class FlipControl extends FilterControl {

	private static final long serialVersionUID = -8762814379216308341L;

	protected FlipFilterPlugin flipFilterPlugin;

	protected JButton flipVertically;
	protected JButton flipHorizontally;

	public FlipControl() {
	};

	public FlipControl(FlipFilterPlugin flipFilterPlugin) {
		init(flipFilterPlugin);
		addFlipControls();

	};

	protected void init(FlipFilterPlugin flipFilterPlugin) {
		this.flipFilterPlugin = flipFilterPlugin;
		super.init(flipFilterPlugin);
	}

	/**
	 * Icons are loaded relative to this class; the vertical button uses flip2.png and the
	 * horizontal one uses flip.png.
	 */
	public void addFlipControls() {
		ImageIcon icon = new ImageIcon(this.getClass().getResource(
				"res/flip.png"));
		ImageIcon icon2 = new ImageIcon(this.getClass().getResource(
				"res/flip2.png"));

		flipVertically = new JButton(
				Msg.get(this, "filters.flip.flipVertically"), icon2);
		flipHorizontally = new JButton(Msg.get(this,
				"filters.flip.flipHorizontally"), icon);

		flipVertically.addActionListener(this);
		flipHorizontally.addActionListener(this);
		add(flipHorizontally);
		add("br", flipVertically);

	}

	/**
	 * The inherited handling runs first, and then at most one toggle is called for the clicked
	 * button.
	 */
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == flipVertically) {
			flipFilterPlugin.flipVertically();
		} else if (e.getSource() == flipHorizontally) {
			flipFilterPlugin.flipHorizontally();
		}

	}

}
