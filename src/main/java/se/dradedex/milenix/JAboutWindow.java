/*
 * Shows a non-resizable about dialog in three stacked parts: a painted banner with text and an
 * image, a tabbed pane with application, team and system tabs, and a Close button. The constructor
 * builds everything once through init and then packs the dialog to the panels' preferred sizes.
 * Each part and tab has its own builder method, and the html and text helpers make the labels they
 * use.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.Border;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JMapTable;
import se.dradedex.component.JSmartSeparator;
import se.dradedex.component.RiverLayout;
import se.dradedex.component.buttonbar.PercentLayout;

class JAboutWindow extends JDialog {
    
    
    /**
     * Both image paths resolve relative to this class's package on the classpath.
     */
    private final ImageIcon dorImage = new ImageIcon(JAboutWindow.class
            .getResource("images/about_dor.png"));
    
    private final ImageIcon theTeamImage = new ImageIcon(JAboutWindow.class
            .getResource("images/the_team.jpg"));
    
    /**
     * Black at alpha 70 of 255, so the line under the banner blends to a soft gray over what lies
     * behind it.
     */
    private final Color lineColor = new Color(0, 0, 0, 70);
    
    
    /**
     * Constructor.
     */
    public JAboutWindow(Frame parent) {
        super(parent, "MileNix");
        // A failure while building content is printed, and the dialog is still packed, so it can
        // show with only part of its content.
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setResizable(false);
        // With BorderLayout the packed width is the largest of the three parts, here 540 from the
        // center panel against 510 for the banner.
        pack();
    }
    
    private void init() throws Exception {
        Container content = getContentPane();
        content.setLayout(new BorderLayout());
        content.add(createTopPanel(), BorderLayout.NORTH);
        content.add(createCenterPanel(), BorderLayout.CENTER);
        content.add(createBottomPanel(), BorderLayout.SOUTH);
    }
    
    private JComponent createTopPanel() {
        JPanel p = new JPanel(new BorderLayout()) {
            @Override
            public void paintComponent(Graphics go) {
                // Runs first so the white background set below lies under the translucent layers.
                super.paintComponent(go);
                Graphics2D g = (Graphics2D) go;
                
                // The gradient runs horizontally from x=80, white at alpha 190, to the right edge,
                // gray at alpha 50; left of x=80 the paint keeps the start color.
                Point startPoint = new Point(80, 0);
                Color startColor = new Color(255, 255, 255, 190);
                Point endPoint = new Point(getWidth(), 0);
                Color endColor = new Color(140, 140, 140, 50);
                
                g.setPaint(new GradientPaint(startPoint, startColor, endPoint,
                        endColor));
                g.fillRect(0, 0, getWidth(), getHeight());
                
                // The overlapping translucent fills darken the edges in steps: at the top row 0 is
                // covered twice and row 1 once, at the bottom row height-3 once and the last two
                // rows twice; heights past the edge are clipped.
                g.setColor(endColor);
                g.fillRect(0, 0, getWidth(), 1);
                g.fillRect(0, 0, getWidth(), 2);
                g.fillRect(0, getHeight() - 3, getWidth(), getHeight());
                g.fillRect(0, getHeight() - 2, getWidth(), getHeight());
            }
        };
        p.setPreferredSize(new Dimension(510, 79));
        
        // The line sits outside the padding of 9 top, 12 left, 3 bottom and 3 right that insets
        // the text and image.
        Border lineSouth = BorderFactory.createMatteBorder(0, 0, 1, 0,
                lineColor);
        Border insets = BorderFactory.createEmptyBorder(9, 12, 3, 3);
        
        p.setBorder(BorderFactory.createCompoundBorder(lineSouth, insets));
        p.setBackground(Color.white);
        
        JPanel left = new JPanel(new BorderLayout());
        left.setOpaque(false);
        // HTML collapses ordinary spaces, so non-breaking space entities indent the slogan under
        // the bold header.
        String tab = "&nbsp;&nbsp;&nbsp;&nbsp;";
        String header = "<b>About the MileNix Application</b>";
        String slogan = "Set your pictures free!";
        left.add(html(header + "<p>" + tab + slogan), BorderLayout.WEST);
        p.add(left, BorderLayout.CENTER);
        
        p.add(new JLabel(dorImage), BorderLayout.EAST);
        
        return p;
    }
    
    private JComponent createCenterPanel() {
        JPanel p = new JPanel(new BorderLayout());
        p.setPreferredSize(new Dimension(540, 310));
        JTabbedPane tabPane = new JTabbedPane();
        tabPane.setBorder(BorderFactory.createEmptyBorder(9, 9, 0, 9));
        tabPane.addTab("Application", createApplicationTab());
        tabPane.addTab("Team", createTeamTab());
        tabPane.addTab("System", createSystemTab());
        p.add(tabPane, BorderLayout.CENTER);
        return p;
    }
    
    private JComponent createApplicationTab() {
        JPanel p = new ControlPanel();
        p.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        p.setLayout(new RiverLayout(6, 6));
        p.add("hfill", html("<b>MileNix 8.0a1</b>"));
        p.add("br hfill", text("Copyright 2002-2007 Example Software Ltd"));
        p.add("p hfill", text(Msg.getString("about.translationInfo")));
        p.add("p", text(Msg.getString("about.freewareInfo")));
        p.add("br", new JLinkLabel("http://albumsite.example", "www.albumsite.example"));
        return p;
    }
    
    private JComponent createTeamTab() {
        JPanel p = new ControlPanel();
        p.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        JLabel teamLabel = new JLabel(theTeamImage);
        teamLabel.setBorder(createImageBorder());
        p.add("vtop", teamLabel);
        
        JPanel namesPanel = new ControlPanel();
        namesPanel.setLayout(new RiverLayout(12,6));
        namesPanel.add("hfill", new JSmartSeparator("The MileNix Team"));

        JLinkLabel clientDeveloper = new JLinkLabel("mailto:alex@albumsite.example", "Alex Berg");
        JLinkLabel founder = new JLinkLabel("mailto:sam@albumsite.example", "Sam Lind");
        JLinkLabel webDeveloper = new JLinkLabel("mailto:robin@albumsite.example", "Robin Hall");
        JLinkLabel businessDeveloper = new JLinkLabel("mailto:kim@albumsite.example", "Kim Dahl");
        JLinkLabel mascot = new JLinkLabel("mailto:frog@albumsite.example", "Dor");
        
        namesPanel.add("p", clientDeveloper);
        namesPanel.add("tab", text("Client Developer"));
        namesPanel.add("br", founder);
        namesPanel.add("tab", text("Client Developer/Founder"));
        namesPanel.add("br", webDeveloper);
        namesPanel.add("tab", text("Web Developer"));
        namesPanel.add("br", businessDeveloper);
        namesPanel.add("tab", text("Business Developer"));
        namesPanel.add("br", mascot);
        namesPanel.add("tab", text("Friendly Frog"));
        p.add(namesPanel);
        
        return p;
    }

    private Border createImageBorder() {
        // The loop wraps each later border around the previous one, so b[0] ends innermost: a
        // 1-pixel dark line against the image, a 7-pixel pale band, then a 1-pixel light gray
        // outer line, adding 9 pixels on each side.
        Border[] b = new Border[] {
                BorderFactory.createLineBorder(new Color(0x333333)),
                BorderFactory.createLineBorder(new Color(0xFDFBF8), 7),
                BorderFactory.createLineBorder(new Color(0xCCCCCC))
        };
                
        Border border = b[0];
        for (int i = 1; i < b.length; i++)
            border = BorderFactory.createCompoundBorder(b[i], border);
        return border;
    }
    
    private JComponent createSystemTab() {
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
        p.setBorder(BorderFactory.createEmptyBorder(0, 6, 12, 6));
        JMapTable table = new JMapTable("Property", "Value");
        // Every JVM system property becomes one row, and each row gets 2 extra pixels of height.
        table.putAll(System.getProperties());
        table.setRowHeight(table.getRowHeight() + 2);
        
        JScrollPane scrollTable = new JScrollPane(table);
        
        JPanel insetPanel = new JPanel(new BorderLayout());
        insetPanel.setOpaque(false);
        // Together with the outer panel's border of 0, 6, 12, 6 this puts the table 14 pixels from
        // the top and 15 from the sides and bottom.
        insetPanel.setBorder(BorderFactory.createEmptyBorder(14, 9, 3, 9));
        insetPanel.add(scrollTable, BorderLayout.CENTER);
        p.add(insetPanel, BorderLayout.CENTER);
        
        return p;
    }
    
    private JComponent createBottomPanel() {
        JPanel p = new JPanel(new PercentLayout());
        p.setBorder(BorderFactory.createEmptyBorder(3, 12, 9, 12));
        
        Action closeAction = new AbstractAction("Close") {
            public void actionPerformed(ActionEvent e) {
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
     * The html tags make the JLabel render its text as HTML, which is what lets callers pass tags
     * such as b and p and entities such as nbsp.
     */
    private static JLabel html(String text) {
        return new JLabel("<html>" + text + "</html>");
    }

}
