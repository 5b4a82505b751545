package se.dradedex.milenix;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.Debug;

/**
 * A panel for the general album settings: thumbnail, title and description
 *
 */
public class JGeneralSettingsPanel extends ControlPanel {
    JLabel albumThumbnailLabel = new JLabel();
    JThumbnailChooser albumThumbnail = new JThumbnailChooser();
    JLabel albumTitleLabel = new JLabel();
    JBackgroundTextField albumTitle = new JBackgroundTextField(20);

    /* Album description section */
    JLabel albumDescriptionLabel = new JLabel();
    JTextArea albumDescription = new JSmartTextArea(8, 20);

    /* The change listener to use for updating */
    private PropertyChangeListener changeListener;

    /**
     * Creates a new instance of JGeneralSettingsPanel
     */
    public JGeneralSettingsPanel() {
        init();
    } // JGeneralSettingsPanel()

    /**
     * Returns the current album object.
     */
    public AlbumObject getAlbumObject() {
        return albumThumbnail.getAlbumObject();
    } // getAlbumObject()

    /**
     * Sets the current album object and updates all details.
     */
    public void setAlbumObject(AlbumObject root) {

        // Cleared first, so no listener is kept for a null or empty root.
        if (changeListener != null)
            getAlbumObject().removePropertyChangeListener(changeListener);
        changeListener = null;

        albumThumbnail.setAlbumObject(root);

        // A root with no child list counts as empty, and the whole panel is disabled.
        boolean okRoot = (root != null && root.getChildren() != null);
        setEnabled(okRoot);

        if (okRoot) {
            /* Okay now let's show the user what we have got */
            albumTitle.setBackgroundText(root.getName());
            albumTitle.setText(root.getMetadata().getTitle());

            albumDescription.setText(root.getComment());

            changeListener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    // The listener reads from getAlbumObject(), the thumbnail chooser's current
                    // object, not from the root captured here.
                    if (evt.getPropertyName().equals("comment")) {
                        albumDescription.setText(getAlbumObject().getComment());
                        albumDescription.repaint();
                    } else if (evt.getPropertyName().equals("properties")) {
                        albumTitle.setText(getAlbumObject().getMetadata().getTitle());
                    }
                }
            };
            root.addPropertyChangeListener(changeListener);
        } else {
            /* Nothing to show, the album may be empty. */
            albumTitle.setText("");
            albumTitle.setBackgroundText("");
            albumDescription.setText("");
        }
    } // setAlbumObject()

    /**
     * Initiates the panel
     */
    private void init() {

        setLayout(new RiverLayout(0, 0));

        /* Handle Tab in a special way as it is used to switch focus elsewhere */
        albumDescription.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
        // With null, the area inherits the surrounding traversal keys, so Tab and Shift+Tab move
        // focus instead of inserting a tab.
        albumDescription.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
        albumDescription.setLineWrap(true);
        albumDescription.setWrapStyleWord(true);
        
        /* Listen to focus changes */
        albumTitle.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                if (getAlbumObject() == null) return;
                // The title is written and saved only when the field loses focus, to the folder's
                // meta.properties that the engine reads.
                try {
                    AlbumObjectMetadata meta = getAlbumObject().getMetadata();
                    meta.setTitle(albumTitle.getText());
                    getAlbumObject().setMetadata(meta);
                } catch (IOException ex) {
                    Debug.showErrorDialog(JGeneralSettingsPanel.this, ex);
                }
            }
        });

        albumDescription.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                if (getAlbumObject() == null) return;
                try {
                    getAlbumObject().setComment(albumDescription.getText());
                } catch (IOException ex) {
                    Debug.showErrorDialog(JGeneralSettingsPanel.this, ex);
                }
            }
        });

        // Label texts are set before the layout is built.
        setTexts();

        ControlPanel leftPanel = new ControlPanel();
        leftPanel.add(albumThumbnailLabel);
        leftPanel.add("br", albumThumbnail);
        add("vtop", leftPanel);

        ControlPanel rightPanel = new ControlPanel();
        rightPanel.add(albumTitleLabel);
        rightPanel.add("br hfill", albumTitle);
        rightPanel.add("p", albumDescriptionLabel);
        JScrollPane scrollPane = new JScrollPane(albumDescription);
        rightPanel.add("br hfill", scrollPane);

        add("hfill", rightPanel);
    } // init()

    /**
     * Write tooltips etc.
     */
    void setTexts() {
        albumThumbnailLabel.setText(Msg.get("edit.albumThumbnail"));
        albumTitleLabel.setText(Msg.get("edit.albumTitle"));
        albumTitleLabel.setToolTipText(Msg.get("edit.titleToolTip"));
        albumTitle.setToolTipText(Msg.get("edit.titleToolTip"));
        albumDescriptionLabel.setText(Msg.get("edit.albumDescription"));
    } // setTexts()

    /**
     * A text field that, when empty and not focused,
     * displays a background message
     */
    class JBackgroundTextField extends JSmartTextField {
        private String backgroundText;

        public String getBackgroundText() {
            return backgroundText;
        }

        /**
         * Set the text that should be displayed in background when field is empty
         */
        public void setBackgroundText(String backgroundText) {
            this.backgroundText = backgroundText;
            // Repaints so a changed hint shows without waiting for another paint.
            repaint();
        }

        /**
         * Creates a new instance
         */
        public JBackgroundTextField(int chars) {
            super(chars);
            init();
        }

        /**
         * Additional initiation
         */
        private void init() {
            // Both focus changes repaint, because paintComponent shows the hint only while the
            // field is unfocused.
            addFocusListener(new FocusListener() {
                public void focusGained(FocusEvent e) {
                    repaint();
                }

                public void focusLost(FocusEvent e) {
                    repaint();
                }
            });
        } // init()

        /**
         * Paints the component, vertically centering the background text
         */
        public void paintComponent(Graphics g) {
            super.paintComponent(g);

            // The hint shows only when the field is empty, unfocused and has a hint set.
            if (getText().equals("") && !hasFocus() && backgroundText != null) {

                g.setColor(Color.gray);
                FontMetrics fm = g.getFontMetrics();
                String s = backgroundText;
                // Baseline = ascent + (height - text height) / 2; e.g. height 24, text height 16
                // and ascent 12 give y = 12 + 4 = 16.
                Rectangle2D rect = fm.getStringBounds(s, g);
                LineMetrics lm = fm.getLineMetrics(s, g);
                // The x offset of 6 aligns the background text with the field's own text
                g.drawString(s, 6, (int)(lm.getAscent() + (getHeight() - rect.getHeight())/2));
            }
        } // paintComponent()
    } // JBackgroundTextField
}
