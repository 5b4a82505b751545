/*
 * Swing panel that adds aspect-ratio controls to a crop box: a keep-ratio checkbox, a list of
 * preset ratios and a landscape/portrait choice. The constructor stores the plugin, runs
 * BoxControl.init, then builds the widgets and fills the presets, which include the image's own
 * ratio. actionPerformed turns a preset or an orientation choice into a centred box, pushes it to
 * the plugin through updateObject and keeps the plugin's resizable box in step with the keep-ratio
 * setting. Box sizes are fractions of the image width and height.
 */
package net.milenix.filters;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import se.dradedex.milenix.Msg;

public class CroppingControl extends BoxControl {

	private static final long serialVersionUID = -5810631993955435525L;

	protected CroppingFilterPlugin croppingFilterPlugin;

	protected JCheckBox keepRatio;

	protected JComboBox predefinedRatio, aspectRatio;

	/**
	 * Ratios behind predefinedRatio's entries, offset by one: combo entry i (i > 0) maps to list
	 * element i - 1, because entry 0 is the blank item. Each value is short side over long side,
	 * so none exceeds 1.
	 */
	protected Vector<Double> predefinedRatioList;

	public CroppingControl() {
	};

	/**
	 * init must run first, because addCroppingControl reads croppingFilterPlugin and, through
	 * initiatePredefinedRatios, the inherited object size.
	 */
	public CroppingControl(CroppingFilterPlugin croppingFilterPlugin) {
		init(croppingFilterPlugin);
		addCroppingControl();
	};

	protected void init(CroppingFilterPlugin croppingFilterPlugin) {
		this.croppingFilterPlugin = croppingFilterPlugin;
		super.init(croppingFilterPlugin);
	}

	protected void addCroppingControl() {
		keepRatio = new JCheckBox(Msg.get(this, "filters.cropping.keepRatio"));
		predefinedRatio = new JComboBox();
		aspectRatio = new JComboBox();
		predefinedRatioList = new Vector<Double>();
		// The presets are filled before any listener is attached, so the selection made inside
		// initiatePredefinedRatios does not trigger a crop.
		initiatePredefinedRatios();
		aspectRatio.addItem(Msg.get(this, "filters.cropping.landscape"));
		aspectRatio.addItem(Msg.get(this, "filters.cropping.portrait"));
		keepRatio.addActionListener(this);
		predefinedRatio.addActionListener(this);
		aspectRatio.addActionListener(this);
		add("br", keepRatio);
		add("p", new JLabel(Msg.get(this,
				"filters.cropping.predefinedRatio")));
		add("br", predefinedRatio);
		add("br", aspectRatio);
		// If the plugin's box already keeps its ratio, start with the checkbox ticked and the
		// presets locked.
		if (croppingFilterPlugin.getResizableBox().isKeepRatio()) {
			keepRatio.setSelected(true);
			predefinedRatio.setEnabled(!keepRatio.isSelected());
		}
	}

	/**
	 * Rebuilds both lists in step and slots the image's own ratio in sorted order, so combo
	 * entries and list elements stay aligned.
	 */
	public void initiatePredefinedRatios() {
		predefinedRatio.removeAllItems();
		predefinedRatioList.removeAllElements();
		predefinedRatio.addItem("");
		predefinedRatio.addItem("1:4");
		predefinedRatioList.add(new Double((double) 1 / 4));
		predefinedRatio.addItem("1:3");
		predefinedRatioList.add(new Double((double) 1 / 3));
		predefinedRatio.addItem("1:2");
		predefinedRatioList.add(new Double((double) 1 / 2));
		predefinedRatio.addItem("5:8 "
				+ Msg.get(this, "filters.cropping.goldenRatio"));
		predefinedRatioList.add(new Double((double) 5 / 8));
		predefinedRatio.addItem("2:3, 10:15, 20:30");
		predefinedRatioList.add(new Double((double) 2 / 3));
		predefinedRatio.addItem("9:13");
		predefinedRatioList.add(new Double((double) 9 / 13));
		predefinedRatio.addItem("11:15");
		predefinedRatioList.add(new Double((double) 11 / 15));
		predefinedRatio.addItem("3:4, 15:20");
		predefinedRatioList.add(new Double((double) 3 / 4));
		predefinedRatio.addItem("13:17");
		predefinedRatioList.add(new Double((double) 13 / 17));
		predefinedRatio.addItem("4:5");
		predefinedRatioList.add(new Double((double) 4 / 5));
		predefinedRatio.addItem("1:1");
		predefinedRatioList.add(new Double((double) 1 / 1));
		// insert current imageRatio at correct position
		int counter = 0;
		// Normalise to short over long so the value can be compared with the presets.
		double imageRatio = (double) objectWidth / (double) objectHeight;
		if (imageRatio > 1)
			imageRatio = 1 / imageRatio;
		// Example: a 1600×1200 image gives 0.75. The scan stops at index 7 (3:4, since 0.75 >=
		// 0.75), so "image ratio" goes in at combo index 8, just before "3:4", and at list index
		// 7. For a ratio in (0, 1] the scan stops at or before 1:1.
		while (!(predefinedRatioList.get(counter).doubleValue() >= imageRatio))
			counter++;
		predefinedRatio.insertItemAt(Msg.get(this, "filters.cropping.imageRatio"),
				counter + 1);
		predefinedRatio.setSelectedIndex(counter + 1); // counter Position +
														// Empty Position
		predefinedRatioList.add(counter, new Double(imageRatio));
	}

	public void update(double x1, double y1, double boxWidth,
			double boxHeight) {
		super.update(x1, y1, boxWidth, boxHeight);
	}

	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == predefinedRatio) {
			// check if predefinedRatio fits ( index=0 is not a double but ""
			// )
			int index = predefinedRatio.getSelectedIndex();
			// Only real presets act; choosing the blank entry changes nothing here.
			if (index > 0) {
				Double desieredRatio = predefinedRatioList.get(index - 1);
				// Presets are stored short over long, and landscape (index 0) inverts them to long
				// over short, so 1:2 becomes 2.
				if (aspectRatio.getSelectedIndex() == 0) // landscape ratio
					desieredRatio = 1 / desieredRatio;
				double imageRatio = (double) objectWidth / (double) objectHeight;
				// Example: a 1600×1200 image (1.333) with 1:2 landscape gives 2. Since 1.333 < 2,
				// the box spans the full width and 1.333/2 = 0.667 of the height, which is
				// 1600×800 pixels, a 2:1 crop.
				if (imageRatio < desieredRatio) {
					this.boxWidth = 1;
					this.boxHeight = 1 / desieredRatio * imageRatio;
				} else {
					this.boxHeight = 1;
					this.boxWidth = desieredRatio / imageRatio;
				}
				// Centre the box; on the axis where its side is 1, its origin is 0.
				X1 = 0.5 - this.boxWidth / 2;
				Y1 = 0.5 - this.boxHeight / 2;
				croppingFilterPlugin.updateObject(X1, Y1, this.boxWidth,
						this.boxHeight);
				keepRatio.setSelected(true); // enforce that keepRatio is on
				// Because the source is rewritten, the keepRatio branch below runs in this same
				// call, so the resizable box locks the new ratio and the preset list is disabled.
				e.setSource(keepRatio); // force to update keepRatio
			}
		} else if (e.getSource() == aspectRatio) {
			// check if current ratio is OK
			double imageRatio = (double) objectWidth / (double) objectHeight;
			// The box's pixel aspect is the box fractions scaled by the image width over height.
			// For example, a 0.5×1 box on a 1600×1200 image gives 0.667, which is portrait;
			// choosing landscape then swaps it to 1.5 through the inverse below.
			double currentRatio = boxWidth * imageRatio / boxHeight;
			if ((currentRatio < 1 && aspectRatio.getSelectedIndex() == 0)
					|| (currentRatio > 1 && aspectRatio.getSelectedIndex() == 1)) {
				Double desieredRatio = 1 / currentRatio;
				if (imageRatio < desieredRatio) {
					this.boxWidth = 1;
					this.boxHeight = 1 / desieredRatio * imageRatio;
				} else {
					this.boxHeight = 1;
					this.boxWidth = desieredRatio / imageRatio;
				}
				X1 = 0.5 - this.boxWidth / 2;
				Y1 = 0.5 - this.boxHeight / 2;
				croppingFilterPlugin.updateObject(X1, Y1, this.boxWidth,
						this.boxHeight);
				croppingFilterPlugin.getResizableBox().adjustKeepRatio(
						keepRatio.isSelected());
			}
		}
		if (e.getSource() == keepRatio) {

			croppingFilterPlugin.getResizableBox().adjustKeepRatio(
					keepRatio.isSelected());
			predefinedRatio.setEnabled(!keepRatio.isSelected());
			// Unticking resets the presets to the blank entry, and index 0 makes the
			// predefinedRatio branch do nothing.
			if (!keepRatio.isSelected())
				predefinedRatio.setSelectedIndex(0);
		}
		// Runs for every event, so the current box is pushed even when no branch changed it.
		croppingFilterPlugin.updateObject(X1, Y1, boxWidth, boxHeight);
	}

}
