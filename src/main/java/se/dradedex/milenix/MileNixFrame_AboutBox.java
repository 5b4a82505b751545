package se.dradedex.milenix;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JMapTable;
import se.dradedex.component.RiverLayout;

class MileNixFrame_AboutBox extends JDialog implements ActionListener {
    JPanel panel1 = new JPanel();
    JPanel panel2 = new JPanel();
    JPanel insetsPanel1;
    JPanel insetsPanel2;
    JButton button1;
    JLabel imageLabel;
    BorderLayout borderLayout1;
    BorderLayout borderLayout2;
    FlowLayout flowLayout1;
    String comments;
    JLinkLabel jLinkLabel1;
    JPanel centerPanel;
    JLabel descriptionLabel;
    JLabel dradedexLabel;
    JPanel textPanel;
    JLabel copyrightLabel;
    JLinkLabel davidEkholmLinkLabel;
    JLabel freewareLabel;
    JLabel translationLabel;
    JLabel webSiteLabel;
    JLinkLabel webSiteLinkLabel;
    BorderLayout borderLayout3;
    JScrollPane jScrollPane1;
    JMapTable systemPropertiesTable;

    public MileNixFrame_AboutBox(Frame parent) {
        super(parent);
        insetsPanel1 = new JPanel();
        insetsPanel2 = new JPanel();
        button1 = new JButton();
        imageLabel = new JLabel();
        borderLayout1 = new BorderLayout();
        borderLayout2 = new BorderLayout();
        flowLayout1 = new FlowLayout();
        comments = Msg.getString("about.commentsInfo");
        jLinkLabel1 = new JLinkLabel();
        centerPanel = new JPanel();
        descriptionLabel = new JLabel();
        dradedexLabel = new JLabel();
        textPanel = new JPanel();
        copyrightLabel = new JLabel();
        davidEkholmLinkLabel = new JLinkLabel();
        freewareLabel = new JLabel();
        translationLabel = new JLabel();
        webSiteLabel = new JLabel();
        webSiteLinkLabel = new JLinkLabel();
        borderLayout3 = new BorderLayout();
        jScrollPane1 = new JScrollPane();
        systemPropertiesTable = new JMapTable();
        // Window events are enabled here so that `processWindowEvent` receives the close event
        // even though no WindowListener is registered.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pack();
    }

    /**
     * Only the OK button is registered with this listener, so this source check is what closes the
     * dialog.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == button1) {
            cancel();
        }
    }

    void cancel() {
        dispose();
    }

    //Component initialization
    private void jbInit() throws Exception {
        setTitle(Msg.getString("about.aboutTitle"));
        // The table headers reuse the name and value column texts from the user-variables table.
        systemPropertiesTable.setHeaderNames(Msg.getString("ui.userVariablesNameColumn"), Msg.getString("ui.userVariablesValueColumn"));
        setResizable(true);
        panel1.setLayout(borderLayout1);
        panel2.setLayout(borderLayout2);
        insetsPanel1.setLayout(flowLayout1);
        // Both inset panels share the one FlowLayout instance, so changing `flowLayout1` affects
        // both.
        insetsPanel2.setLayout(flowLayout1);
        insetsPanel2.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        button1.setText(Msg.getString("ok"));
        button1.addActionListener(this);
        // The image is looked up relative to MileNixFrame's package, not this class's.
        imageLabel.setIcon(new ImageIcon(MileNixFrame.class.getResource("author.jpg")));
        descriptionLabel.setText(comments);
        dradedexLabel.setText(", Example Software");
        RiverLayout rl = new RiverLayout();
        rl.setHgap(0);
        textPanel.setLayout(rl);
        // The 60-pixel left inset moves the text away from the picture next to it.
        textPanel.setBorder(BorderFactory.createEmptyBorder(10, 60, 10, 10));
        // This version text is also hard-coded in MileNixConsole's startup message. Keep the two in
        // step.
        copyrightLabel.setText("MileNix 6.5.3 Copyright (c) 2006 ");
        davidEkholmLinkLabel.setToolTipText(Msg.getString("about.mailAuthorToolTip"));
        davidEkholmLinkLabel.setText("Alex Sample");
        // The author link label opens a mail message with a preset subject.
        davidEkholmLinkLabel.setURL("mailto:author@albums.example?Subject=MileNix");
        freewareLabel.setText(Msg.getString("about.freewareInfo"));
        translationLabel.setText(Msg.getString("about.translationInfo"));
        webSiteLabel.setText(Msg.getString("about.webSiteInfo2"));
        webSiteLinkLabel.setToolTipText(Msg.getString("about.webSiteToolTip"));
        webSiteLinkLabel.setText("albums.example");
        webSiteLinkLabel.setURL("http://albums.example");
        centerPanel.setLayout(borderLayout3);
        insetsPanel2.add(imageLabel, null);
        panel2.add(insetsPanel2, BorderLayout.WEST);
        this.getContentPane().add(panel1, null);
        insetsPanel1.add(button1, null);
        panel1.add(insetsPanel1, BorderLayout.SOUTH);
        // The image and text go in the north of `panel1`, so the OK button row always stays at the
        // bottom.
        panel1.add(panel2, BorderLayout.NORTH);
        panel2.add(centerPanel, BorderLayout.CENTER);
        centerPanel.add(textPanel, BorderLayout.NORTH);
        textPanel.add(copyrightLabel);
        textPanel.add(davidEkholmLinkLabel);
        textPanel.add(dradedexLabel);
        textPanel.add("br", descriptionLabel);
        textPanel.add("br", webSiteLabel);
        textPanel.add(webSiteLinkLabel);
        textPanel.add("br", freewareLabel);
        textPanel.add("br", translationLabel);
        centerPanel.add(jScrollPane1, BorderLayout.CENTER);
        // The table is filled once, during construction, so properties changed later are not
        // shown.
        systemPropertiesTable.putAll(System.getProperties());
        jScrollPane1.getViewport().add(systemPropertiesTable, null);
    }
    //Overridden so the dialog is disposed when the window is closed
    protected void processWindowEvent(WindowEvent e) {
        // On closing, the dialog is disposed first, and then the event is passed on to the normal
        // window handling.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            cancel();
        }
        super.processWindowEvent(e);
    }
}
