package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Shows the thumbnail that represents an album folder. While enabled, a click lets the user pick
 * another image as the folder's icon.
 */
public class JThumbnailChooser extends JLabel {
    private static final Dimension THUMB_SIZE = new Dimension(96, 96);

    private AlbumObject albumObject;

    /**
     * Creates a chooser showing a blank frame until an album object is set.
     */
    public JThumbnailChooser() {
        setHorizontalAlignment(CENTER);
        setBorder(BorderFactory.createEtchedBorder());
        setPreferredSize(new Dimension(THUMB_SIZE.width + 8, THUMB_SIZE.height + 8));
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (isEnabled() && albumObject != null) {
                    chooseThumbnail();
                }
            }
        });
    }

    /**
     * Returns the album object whose thumbnail is shown, or null.
     */
    public AlbumObject getAlbumObject() {
        return albumObject;
    }

    /**
     * Shows the representing thumbnail of the given album object; null shows a blank frame.
     */
    public void setAlbumObject(AlbumObject root) {
        albumObject = root;
        ImageIcon icon = null;
        if (root != null) {
            try {
                icon = root.getRepresentingIcon(THUMB_SIZE, false);
            } catch (IOException ex) {
                // A thumbnail that cannot be read leaves the frame blank
            }
        }
        setIcon(icon);
    }

    /* Lets the user pick an image in the folder and makes it the folder's icon */
    private void chooseThumbnail() {
        JFileChooser chooser = new JFileChooser(albumObject.getFile());
        chooser.setFileFilter(new FileNameExtensionFilter(Msg.get("edit.albumThumbnail"), ImageIO.getReaderFileSuffixes()));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            albumObject.setRepresentingIconFile(chooser.getSelectedFile());
            setAlbumObject(albumObject);
        }
    }
}
