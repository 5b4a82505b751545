/*
 * Builds an about dialog from three stacked panels: a gradient-painted header with a localized
 * title, slogan and image; a tabbed center with application, team and system-property tabs; and a
 * bottom bar whose close button disposes the dialog. The constructor runs init, which asks each
 * create method for its panel and places them north, center and south. Only after that does it
 * lock the size and pack, so the preferred sizes set inside the panels decide the window size. The
 * license line and license link read the SignInManager singleton once, when the dialog is built.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JBackgroundPanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JMapTable;
import se.dradedex.component.MarginIcon;
import se.dradedex.component.RiverLayout;
import se.dradedex.component.buttonbar.PercentLayout;

class JAboutWindow extends JDialog {

	private final Icon dorImage = new MarginIcon(new Insets(0, 0, 0, 10), new ImageIcon(JAboutWindow.class.getResource("images/make_64.png")));
	private final ImageIcon teamImage = new ImageIcon(JAboutWindow.class.getResource("images/team.png"));
	/**
	 * Black at alpha 70 of 255, so the one-pixel line under the header is a translucent dark gray.
	 */
	private final Color lineColor = new Color(0, 0, 0, 70);
	
	public JAboutWindow(Frame parent) {
		super(parent, "mileNix");
		// Any exception while building the panels is printed and swallowed, so the constructor
		// still goes on to size the dialog.
		try {
			init();
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Packing comes after every panel exists so the dialog takes their preferred sizes, and
		// resizing is off so that size stays fixed.
		setResizable(false);
		pack();
	}

	// Component initialization
	private void init() throws Exception {  
		Container content = getContentPane();
		content.setLayout(new BorderLayout());
		content.add(createTopPanel(), BorderLayout.NORTH);
		content.add(createCenterPanel(), BorderLayout.CENTER);
		content.add(createBottomPanel(), BorderLayout.SOUTH);
	}
	
	private JComponent createTopPanel() {
		JPanel p = new JPanel(new BorderLayout()) {
			public void paintComponent(Graphics go) {
				// The super call fills the white background set below, and the translucent
				// gradient is then painted over it.
				super.paintComponent(go);
				Graphics2D g = (Graphics2D)go;
				// Render a nice background
				Point startPoint = new Point(80, 0);
				// GradientPaint built this way is acyclic: left of x=80 the fill stays at this
				// nearly white start color, and it fades to the light gray end color at the right
				// edge.
				Color startColor = new Color(255, 255, 255, 190);
				Point endPoint = new Point(getWidth(), 0);
				Color endColor = new Color(140, 140, 140, 50);
				g.setPaint(new GradientPaint(startPoint, startColor, endPoint, endColor));
				g.fillRect(0, 0, getWidth(), getHeight());
				// Render vivid lines around for extra crisp
				g.setColor(endColor);
				// The overlapping translucent rectangles stack, so the outermost row at top and
				// the two outermost rows at bottom come out darker than the row inside them.
				g.fillRect(0, 0, getWidth(), 1);
				g.fillRect(0, 0, getWidth(), 2);
				g.fillRect(0, getHeight() - 3, getWidth(), getHeight());
				g.fillRect(0, getHeight() - 2, getWidth(), getHeight());
			}
		};
		// The north panel's preferred width counts toward BorderLayout's width, so the packed
		// dialog is at least 510 pixels wide.
		p.setPreferredSize(new Dimension(510, 79));
		Border lineSouth = BorderFactory.createMatteBorder(0, 0, 1, 0, lineColor);
		Border insets = BorderFactory.createEmptyBorder(9, 12, 3, 3);
		// The matte line is the outer border, so the 9/12/3/3 padding sits inside it, above the
		// bottom line.
		p.setBorder(BorderFactory.createCompoundBorder(lineSouth, insets));
		p.setBackground(Color.white);
		// Panel for text
		JPanel left = new JPanel(new BorderLayout());
		// Transparent so the gradient shows behind the text.
		left.setOpaque(false);
		// Non-breaking spaces indent the slogan, because plain spaces would collapse in HTML.
		String tab = "&nbsp;&nbsp;&nbsp;&nbsp;";
		String header = "<b>" + Msg.get("about.aboutMileNix") + "</b>";
		String slogan = Msg.get("about.slogan");
		// WEST keeps the label at its preferred width against the left side of the text panel.
		left.add(html(header + "<p>" + tab + slogan), BorderLayout.WEST);
		p.add(left, BorderLayout.CENTER);
		p.add(new JLabel(dorImage), BorderLayout.EAST);
		return p;
	}
	
	private JComponent createCenterPanel() {
		JPanel p = new JPanel(new BorderLayout());
		JTabbedPane tabPane = new JTabbedPane();
		tabPane.setBorder(BorderFactory.createEmptyBorder(9, 9, 0, 9));
		tabPane.addTab(Msg.get("about.application"), createApplicationTab());
		JComponent teamTab = createTeamTab();
		JComponent systemTab = createSystemTab();
		// ... to get a proper size
		systemTab.setPreferredSize(teamTab.getPreferredSize());
		tabPane.addTab(Msg.get("about.team"), teamTab);
		tabPane.addTab(Msg.get("about.system"), systemTab);
		p.add(tabPane, BorderLayout.CENTER);
		return p;
	}

    /**
     * Gives an extra query parameter for the license link: empty when nobody is signed in,
     * otherwise "&cid=" followed by what AccountManager.getCid returns for the stored user name
     * and password. The leading ampersand relies on the URL already having a query part.
     */
    private String attemptSignIn() {
        SignInManager mgr = SignInManager.getInstance();
        if (!mgr.isSignedIn()) return "";
        return "&cid=" + AccountManager.getCid(mgr.getUserName(), mgr.getPassword());
    }

    private JComponent createApplicationTab() {
		JPanel p = new ControlPanel();
		p.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		p.setLayout(new RiverLayout(6, 6));
		p.add("hfill", html("<b>mileNix " + AlbumBean.getInternalVersion() + "</b>"));
		p.add("br hfill", text("Copyright 2002-2011 Example Company"));
		p.add("p hfill", text(Msg.get("about.translationInfo")));
		p.add("p", text(Msg.get("about.freeForNonCommercialUse")));
		SignInManager mgr = SignInManager.getInstance();
		// Shows the licensee name when the license is valid, else the unlicensed notice; it is
		// read once and does not follow later sign-in changes.
		p.add("p", text(mgr.isLicenseValid() ? Msg.get("about.licensedTo", mgr.getUserName()) : Msg.get("ui.unlicensed")));
		// Information about license
		JLinkLabel licenseInfoLink = new JLinkLabel(Msg.get("ui.licenseInfo"));
		// Example: a signed-in user gets <license url>/?referrer=milenixAboutDialog&cid=<value>,
		// while a signed-out user gets the URL ending at the referrer parameter.
		licenseInfoLink.setURL(MileNixSite.getInstance().getMileNixLicenseUrl() + "/?referrer=milenixAboutDialog" + attemptSignIn());
		p.add("br", licenseInfoLink);
		return p;
	}

	private JComponent createTeamTab() {
		JBackgroundPanel p = new JBackgroundPanel();
		// The team image is drawn as background over this solid color; the only child is the link
		// row at the bottom.
		p.setBackground(new Color(194, 254, 100));
		p.setBackgroundImage(teamImage.getImage());
		p.setLayout(new BorderLayout());
		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// Transparent so the background image shows behind the link.
		bottomPanel.setOpaque(false);
		bottomPanel.add(new JLinkLabel(MileNixSite.getInstance().getAboutUsUrl(), Msg.get("about.moreAboutUs")));
		bottomPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
		p.add(bottomPanel, BorderLayout.SOUTH);
		return p;
	}
	
	private JComponent createSystemTab() {
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		p.setBorder(BorderFactory.createEmptyBorder(0, 6, 12, 6));
		JMapTable table = new JMapTable("Property", "Value");
		// Loads the JVM system properties into the table once, when the tab is built.
		table.putAll(System.getProperties());
		// Adds two pixels to each row for spacing.
		table.setRowHeight(table.getRowHeight() + 2);
		JScrollPane scrollTable = new JScrollPane(table);
		JPanel insetPanel = new JPanel(new BorderLayout());
		insetPanel.setOpaque(false);
		insetPanel.setBorder(BorderFactory.createEmptyBorder(14, 9, 3, 9));
		insetPanel.add(scrollTable, BorderLayout.CENTER);
		p.add(insetPanel, BorderLayout.CENTER);
		return p;
	}
	
	private JComponent createBottomPanel() {
		JPanel p = new JPanel(new PercentLayout());
		p.setBorder(BorderFactory.createEmptyBorder(3, 12, 9, 12));
		Action closeAction = new AbstractAction(Msg.get("close")) {
			public void actionPerformed(ActionEvent e) {
				// Disposing closes the dialog and frees its native resources; to show it again, a
				// new instance is built.
				dispose();
			}
		};
		p.add(Box.createGlue(), "*");
		p.add(new JButton(closeAction));
		return p;
	}
	
	private static JLabel text(String text) {
		return new JLabel(text);
	}
	
	/**
	 * Wrapping in html tags makes the JLabel render the text as HTML, which the bold header and
	 * the paragraph break rely on.
	 */
	private static JLabel html(String text) {
		return new JLabel("<html>" + text + "</html>");
	}
	
}
