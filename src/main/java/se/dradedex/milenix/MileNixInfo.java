/*
 * Shows a dialog describing a project in four collapsible sections: the project file, its source
 * images, the locally generated album and the published copy on a remote account. Sizes are worked
 * out off the event thread by SwingWorkers. One walks the included album objects, one walks the
 * local output directory, and a chain first resolves the remote path and then totals the remote
 * files. Each worker's done() hides its spinner and updates its label. Closing the window or
 * pressing Escape cancels the three size calculators, and each section repacks the dialog when it
 * is expanded or collapsed.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFile;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingworker.SwingWorker;

import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.JProgressSpinner;

/**
 * Dialog displaying information about a project.
 */
public class MileNixInfo extends JDialog {

    /**
     * Shared by every dialog for the "changed" timestamps, in the default locale's date-time
     * style.
     */
    static DateFormat dateFormatter = SimpleDateFormat.getDateTimeInstance();
    File albumDir;
    /**
     * Each section is a two-column MigLayout that wraps after two cells, so components must be
     * added as label/value pairs; a "split n" constraint packs several components into one value
     * cell.
     */
    JCollapsiblePanel generalPanel = new JPackingCollapsiblePanel(Msg.get("ui.mainPanel"), new MigLayout("insets 8, wrap 2", "[label][left]"));
    JCollapsiblePanel imagesPanel = new JPackingCollapsiblePanel(Msg.get("ui.imagesLabel"), new MigLayout("insets 8, wrap 2", "[label][left]"));
    JCollapsiblePanel localPanel = new JPackingCollapsiblePanel(Msg.get("ui.localAlbum"), new MigLayout("insets 8, wrap 2", "[label][left]"));
    JCollapsiblePanel publishedPanel = new JPackingCollapsiblePanel(Msg.get("ui.publishedAlbum"), new MigLayout("insets 8, wrap 2", "[label][left]"));
    JLabel objectsSize = new JLabel();
    JLabel localAlbumSize = new JLabel();
    JLabel publishedAlbumSize = new JLabel();
    JLinkLabel projectLocation = new JLinkLabel();
    JLinkLabel imageLocation = new JLinkLabel();
    JLinkLabel localAlbumLocation = new JLinkLabel();
    JLinkLabel publishedLocation = new JLinkLabel();
    ObjectsCalculator objectsCalculator;
    LocalSpaceCalculator localSpaceCalculator;
    /**
     * Created with the dialog, unlike the two calculators built in init(); a SwingWorker runs only
     * once, so each dialog needs its own instances.
     */
    final PathFinderWorker pathFinderWorker = new PathFinderWorker();
    final RemoteSpaceCalculator remoteSpaceCalculator = new RemoteSpaceCalculator();
    JProgressSpinner objectsSpinner = new JProgressSpinner(16, true);
    JProgressSpinner localAlbumSpinner = new JProgressSpinner(16, true);
    JProgressSpinner remoteSpaceSpinner = new JProgressSpinner(16);
    JProgressSpinner publishedLocationSpinner = new JProgressSpinner(16);
    JButton deleteLocalAlbumButton;
    JButton deletePublishedAlbumButton;
    MileNixContext context;
    AlbumBean engine;
    AlbumProject project;
    AccountProfile account;
    UploadBean uploadBean;
    UploadBean.PathFinder pathFinder;
    /**
     * "0.##" drops trailing zeros, so 1.5 stays "1.5" and 2.0 becomes "2".
     */
    private DecimalFormat twoDec = new DecimalFormat("0.##");
    private JLabel icon = new JLabel();

    /**
     * The dialog is owned by the context's frame, and its title is formatted with the project
     * name.
     */
    public MileNixInfo(MileNixContext context, AlbumProject project) {
        super(context.getFrame(), Msg.get("ui.albumInfoTitle", project.getName()));
        this.context = context;
        this.engine = context.getEngine();
        this.project = project;

        // The representing icon is optional: a null result or an IOException leaves the icon label
        // empty.
        try {
            AlbumObject rep = project.getRootFolder().getRepresentingAlbumObject(true);
            if (rep != null) {
                icon.setIcon(rep.getRepresentingIcon(new Dimension(32, 32), true, false));
            }
        } catch (IOException ex) {
        }

        init();
    }

    /**
     * cancel(true) interrupts the calculators. Their recursive walks check isCancelled at each
     * folder, and their done() methods return before reading results. The path finder worker is
     * not cancelled here.
     */
    private void onClose() {
        objectsCalculator.cancel(true);
        localSpaceCalculator.cancel(true);
        remoteSpaceCalculator.cancel(true);
    }

    private void init() {
        // The location links open the folder in the system file browser. Failures are only printed
        // to stderr.
        final File projectDir = project.getProjectFile().getParentFile();
        final File imageDir = project.getRootFolder().getFile();
        projectLocation.setText(project.getProjectFile().getAbsolutePath());
        projectLocation.setURL(project.getProjectFile().getAbsolutePath());
        projectLocation.setToolTipText(Msg.get("edit.showInFilesystem"));
        projectLocation.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    BrowserLauncher.openLocal(projectDir);
                } catch (IOException ex) {
                    System.err.println(ex.toString());
                }
            }
        });

        imageLocation.setText(imageDir.getAbsolutePath());
        imageLocation.setURL(imageDir.getAbsolutePath());
        imageLocation.setToolTipText(Msg.get("edit.showInFilesystem"));
        imageLocation.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    BrowserLauncher.openLocal(imageDir);
                } catch (IOException ex) {
                    System.err.println(ex.toString());
                }
            }
        });

        // The local album lives in the engine's interpreted output directory. The link opens the
        // index page there: with an index page name of index and an extension of .html, it would
        // open albumDir/index.html.
        albumDir = engine.getInterpretedOutputDirectory();
        objectsCalculator = new ObjectsCalculator(project.getRootFolder());
        localSpaceCalculator = new LocalSpaceCalculator(albumDir);

        localAlbumLocation.setText(albumDir.getAbsolutePath());
        final File indexFile = new File(albumDir, engine.getIndexPageName() + engine.getPageExtension());
        localAlbumLocation.setURL(indexFile.getAbsolutePath());
        localAlbumLocation.setToolTipText(Msg.get("ui.openInBrowser"));
        localAlbumLocation.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    BrowserLauncher.openLocal(indexFile);
                } catch (IOException ex) {
                    System.err.println(ex.toString());
                }
            }
        });

        // Init delete action buttons
        MileNixManager manager = context.getFrame().albumExplorer.albumManager;
        // The delete buttons reuse the manager's actions. The local one shows only if the output
        // directory exists when the dialog opens. The published one stays hidden until
        // PathFinderWorker finds the album on the server.
        deleteLocalAlbumButton = new JPlainButton(manager.deleteLocalAlbumAction, false);
        deleteLocalAlbumButton.setIcon(Icons.getIcon("small.delete"));
        deleteLocalAlbumButton.setVisible(albumDir.exists());
        deleteLocalAlbumButton.setToolTipText((String) manager.deleteLocalAlbumAction.getValue(Action.NAME));

        deletePublishedAlbumButton = new JPlainButton(manager.deletePublishedAlbumAction, false);
        deletePublishedAlbumButton.setIcon(Icons.getIcon("small.delete"));
        deletePublishedAlbumButton.setToolTipText((String) manager.deletePublishedAlbumAction.getValue(Action.NAME));
        deletePublishedAlbumButton.setVisible(false);


        // Closing cancels the workers first, and DISPOSE_ON_CLOSE then releases the dialog.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                MileNixInfo.this.onClose();
            }
        });

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Escape hides the dialog rather than disposing it, then cancels the calculators the same
        // way closing does.
        addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ESCAPE:
                        setVisible(false);
                        onClose();
                        break;
                }
            }
        });

        // ~ Finished creating frame, let's organize it

        getRootPane().putClientProperty("Window.alpha", new Float(0.95f));
        // A single column (wrap 1); each section is added with growx so it fills the dialog's
        // width.
        setLayout(new MigLayout("insets 0, fillx, wrap 1"));

        generalPanel.add(new JLabel(Msg.get("ui.location") + ":"));
        generalPanel.add(projectLocation);
        generalPanel.add(new JLabel(Msg.get("ui.changed") + ":"));
        generalPanel.add(new JLabel(lastModified(project.getProjectFile())));

        imagesPanel.add(new JLabel(Msg.get("ui.size") + ":"));
        imagesPanel.add(objectsSize, "split 2");
        imagesPanel.add(objectsSpinner);
        imagesPanel.add(new JLabel(Msg.get("ui.location") + ":"));
        imagesPanel.add(imageLocation);
        imagesPanel.add(new JLabel(Msg.get("ui.changed") + ":"));
        // The images section's "changed" time is taken from albumfiles.txt in the image folder. It
        // stays blank if that file is absent.
        File albumFilesFile = new File(imageDir, "albumfiles.txt");
        imagesPanel.add(new JLabel(lastModified(albumFilesFile)));

        localPanel.add(new JLabel(Msg.get("ui.size") + ":"));
        localPanel.add(localAlbumSize, "split 2");
        localPanel.add(localAlbumSpinner);
        localPanel.add(new JLabel(Msg.get("ui.location") + ":"));
        localPanel.add(localAlbumLocation, "split 2");
        localPanel.add(deleteLocalAlbumButton);
        localPanel.add(new JLabel(Msg.get("ui.changed") + ":"));
        localPanel.add(new JLabel(lastModified(albumDir)));

        publishedPanel.add(new JLabel(Msg.get("ui.size") + ":"));
        publishedPanel.add(publishedAlbumSize, "split 2");
        publishedPanel.add(remoteSpaceSpinner);
        publishedPanel.add(new JLabel(Msg.get("ui.location") + ":"));
        publishedPanel.add(publishedLocation, "split 3");
        publishedPanel.add(deletePublishedAlbumButton);
        publishedPanel.add(publishedLocationSpinner);

        add(generalPanel, "growx");
        add(imagesPanel, "growx");
        add(localPanel, "growx");
        add(publishedPanel, "growx");

        // Only these three sections are expanded here; generalPanel keeps JCollapsiblePanel's
        // default state.
        imagesPanel.setExpanded(true);
        localPanel.setExpanded(true);
        publishedPanel.setExpanded(true);

        // Packing before the workers start gives the dialog its initial size. The local
        // calculators repack again once their labels are filled in.
        pack();
        objectsCalculator.execute();
        localSpaceCalculator.execute();

        // The account is looked up by the engine's profile name, with AccountManager's
        // first-account lookup as a fallback. With no account, the album is shown as not published
        // and no remote work starts. Otherwise the size spinner stays hidden while the path is
        // being resolved.
        String accountProfileName = engine.getAccountProfileName();
        account = AccountManager.getInstance().findAccountByName(accountProfileName);
        if (account == null) {
            account = AccountManager.getInstance().getFirstMyjalbumAccount();
        }
        if (account == null) {
            publishedLocation.setText(Msg.get("ui.notPublished"));
            publishedLocationSpinner.setVisible(false);
        } else {
            uploadBean = new UploadBean();
            publishedLocationSpinner.setSpinning(true);
            remoteSpaceSpinner.setVisible(false);
            pathFinderWorker.execute();
        }
    }

    /**
     * Converts bytes to mebibytes with up to two decimals: 1,572,864 bytes / 1024 / 1024 = 1.5,
     * giving "1.5", and 5,242,880 bytes gives "5".
     */
    protected String formatAsMB(long bytes) {
        return twoDec.format((double) bytes / 1024.0 / 1024.0);
    }

    /**
     * A missing file yields an empty string, so its label stays blank.
     */
    protected String lastModified(File f) {
        if (f.exists()) {
            return dateFormatter.format(new Date(f.lastModified()));
        } else {
            return "";
        }
    }

    /**
     * Connects the upload bean to the chosen account and resolves where this album would live
     * remotely, all on a background thread.
     */
    class PathFinderWorker extends SwingWorker<UploadBean.PathFinder, Object> {

        @Override
        protected UploadBean.PathFinder doInBackground() throws Exception {
            uploadBean.connect(account);
            return uploadBean.getPathFinder(account, engine);
        }

        /**
         * Runs on the event thread, including the remote albumExists check. IO or remote errors
         * are logged and leave the location text unchanged. The remote size calculation starts on
         * every path that gets a PathFinder, even when no URL was resolved or the album was not
         * found. A failure in get() is rethrown as a RuntimeException.
         */
        @Override
        protected void done() {
            publishedLocationSpinner.setSpinning(false);
            publishedLocationSpinner.setVisible(false);
            try {
                pathFinder = (UploadBean.PathFinder) get();
                String url = pathFinder.getResolvedAlbumURL();
                if (url == null) {
                    publishedLocation.setText(Msg.get("publish.NoWebDirectorySelected"));
                } else {
                    try {
                        if (!pathFinder.albumExists()) {
                            publishedLocation.setText(Msg.get("ui.notPublished"));
                        } else {
                            publishedLocation.setText(url);
                            publishedLocation.setURL(url);
                            publishedLocation.setToolTipText(Msg.get("ui.openInBrowser"));
                            deletePublishedAlbumButton.setVisible(true);
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(MileNixInfo.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (RemoteFSException ex2) {
                        Logger.getLogger(MileNixInfo.class.getName()).log(Level.SEVERE, null, ex2);
                    }
                }
                remoteSpaceSpinner.setVisible(true);
                remoteSpaceSpinner.setSpinning(true);
                remoteSpaceCalculator.execute();
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            } catch (ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    class RemoteSpaceCalculator extends SwingWorker<String, Object> {

        int nFiles;

        /**
         * Any exception is printed and null is returned, so done() leaves the size label
         * unchanged; nFiles is set only on success.
         */
        @Override
        protected String doInBackground() throws Exception {
            try {
                Set<RemoteFile> files = uploadBean.getExistingAlbumFiles(pathFinder.getResolvedRemoteDirectory());
                long totalSize = UploadBean.getTotalSize(files, 1);
                nFiles = files.size();
                return formatAsMB(totalSize);
            } catch (Exception ex) {
                System.err.println(ex);
            }
            return null;
        }

        /**
         * The spinner is hidden even after cancellation. The upload bean is disconnected only when
         * the worker was not cancelled, before the result is read.
         */
        @Override
        protected void done() {
            remoteSpaceSpinner.setSpinning(false);
            remoteSpaceSpinner.setVisible(false);
            if (isCancelled()) {
                return;
            }
            uploadBean.disconnect();
            try {
                String size = (String) get();
                if (size != null) {
                    publishedAlbumSize.setText(Msg.get("ui.sizeFiles", size, nFiles));
                }
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            } catch (ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    class LocalSpaceCalculator extends SwingWorker<Long, Object> {

        private File albumRootDir;
        private long size = 0;
        private long nFiles = 0;
        private long nFolders = 0;

        public LocalSpaceCalculator(File albumRootDir) {
            this.albumRootDir = albumRootDir;
        }

        /**
         * Depth-first walk that counts every subdirectory below the root as a folder and sums the
         * lengths of all files. The cancel check runs once per directory and throws
         * InterruptedException to unwind the whole recursion.
         */
        private void processDir(File dir) throws InterruptedException {

            if (isCancelled()) {
                throw new InterruptedException();
            }

            File[] files = dir.listFiles();

            for (File f : files) {
                if (f.isDirectory()) {
                    nFolders++;
                    processDir(f);
                } else {
                    nFiles++;
                    size += f.length();
                }
            }
        }

        @Override
        protected Long doInBackground() throws Exception {
            if (albumRootDir.exists()) {
                processDir(albumRootDir);
            }
            return size;
        }

        /**
         * The spinner is hidden before the cancel check, so it disappears even when the result is
         * discarded.
         */
        @Override
        protected void done() {
            localAlbumSpinner.setVisible(false);

            try {
                if (isCancelled()) {
                    return;
                }
                localAlbumSize.setText(Msg.get("ui.sizeFilesFolders", formatAsMB(get()), nFiles, nFolders));
                pack();
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            } catch (ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    class ObjectsCalculator extends SwingWorker<Long, Object> {

        private AlbumObject root;
        private long size = 0;
        private long nObjects = 0;

        public ObjectsCalculator(AlbumObject root) {
            this.root = root;
        }

        /**
         * Excluded objects are skipped together with their whole subtree. Included folders count
         * as objects but add only their children's file lengths. For example, an included folder
         * with two included images plus one excluded image gives nObjects 3.
         */
        private void processFolder(AlbumObject folder) throws InterruptedException {

            if (isCancelled()) {
                throw new InterruptedException();
            }

            List<AlbumObject> children = folder.getChildren();

            for (AlbumObject ao : children) {
                if (!ao.isIncluded()) {
                    continue;
                }

                nObjects++;

                if (ao.isFolder()) {
                    processFolder(ao);
                } else {
                    size += ao.getFile().length();
                }
            }
        }

        @Override
        protected Long doInBackground() throws Exception {
            processFolder(root);
            return size;
        }

        @Override
        protected void done() {
            objectsSpinner.setVisible(false);
            try {
                if (isCancelled()) {
                    return;
                }
                objectsSize.setText(Msg.get("ui.sizeObjects", formatAsMB(get()), nObjects));
                pack();
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            } catch (ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Repacks the dialog whenever a section's "expanded" property changes, so the window grows or
     * shrinks with the section.
     */
    class JPackingCollapsiblePanel extends JCollapsiblePanel implements PropertyChangeListener {

        public JPackingCollapsiblePanel(String title, LayoutManager layout) {
            super(title, layout);
            addPropertyChangeListener("expanded", this);
        }

        public void propertyChange(PropertyChangeEvent evt) {
            pack();
        }
    }
}
