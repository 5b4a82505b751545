package se.dradedex.milenix;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;

/**
 * Asks for the name and location of a new album, creates its folder and makes it the current
 * project. Files given to the dialog are then added to the new album.
 */
public class JNewProjectDialog extends JSmartDialog {
    private MileNixFrame frame;
    private JTextField albumName = new JSmartTextField(24);
    private JTextField location = new JSmartTextField(32);
    private List<File> files;
    private int dropAction;

    private Action okAction = new AbstractAction(Msg.getString("ok")) {
        public void actionPerformed(ActionEvent e) {
            String name = albumName.getText().trim();
            File dir = new File(location.getText().trim(), name);
            if (name.length() == 0 || !(dir.isDirectory() || dir.mkdirs())) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            setVisible(false);
            frame.initProject(dir);
            if (files != null && files.size() > 0)
                frame.albumExplorer.explorer.handleFileAdd(files, dropAction);
        }
    };

    private Action cancelAction = new AbstractAction(Msg.getString("cancel")) {
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
        }
    };

    /**
     * Creates the dialog for the given main window.
     */
    public JNewProjectDialog(MileNixFrame frame) {
        super(frame, Msg.getString("ui.newProjectMenu"), true);
        this.frame = frame;
        albumName.setText(Msg.getString("newproject.defaultName"));
        location.setText(frame.preferencesWindow.myAlbumsLocation.getText());
        JPanel panel = new JPanel(new RiverLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
        panel.add("p", new JLabel(Msg.getString("edit.name")));
        panel.add("tab hfill", albumName);
        panel.add("br", new JLabel(Msg.getString("prefs.myAlbumsLocation")));
        panel.add("tab hfill", location);
        getContentPane().add(panel);
        registerActions(okAction, cancelAction);
    }

    /**
     * Sets the suggested album name.
     */
    public void setAlbumName(String name) {
        albumName.setText(name);
    }

    /**
     * Sets the files to add to the new album.
     * @param dropAction DnDConstants.ACTION_COPY to copy them, ACTION_LINK to link them
     */
    public void setFiles(List<File> files, int dropAction) {
        this.files = files;
        this.dropAction = dropAction;
    }
}
