/*
 * A preferences dialog for the main frame that lays out general, album and publishing tabs of
 * checkboxes, combo boxes and text fields, loads their values when constructed and writes them
 * back when OK is pressed. The constructor runs jbInit and then loadPreference, so values from the
 * default project file (or from the config when no file exists) replace the defaults set while
 * building. OK merges the dialog's values into that property file and stores it, and Cancel
 * reloads the UI from the file. The language and look-and-feel combos act at once through the
 * shared Config singleton and the parent frame, without waiting for OK.
 */
package se.dradedex.milenix;

import com.enterprisedt.util.debug.Level;
import com.enterprisedt.util.debug.Logger;
import com.incors.plaf.alloy.AlloyLookAndFeel;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

import net.milenix.slideshow.SlideShowFactory;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.Item;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.LanguageMapper;
import se.dradedex.util.PropertyBinder;

public class JPreferencesWindow extends JSmartDialog implements JComponentHolder {
    /**
     * These keys are the values of the afterPublishing combo items; setTexts pairs each with its
     * translated label, so the stored setting does not depend on the UI language.
     */
    public static final String OPEN_PUBLISHING_SUCCESSFUL_PAGE = "openPublishingSuccessfulPage";
    public static final String OPEN_PUBLISHED_ALBUM = "openPublishedAlbum";
    public static final String DO_NOTHING = "doNothing";

    /**
     * Receives error messages in its statusBar and is refreshed when the language or look and feel
     * changes.
     */
    MileNixFrame parent;

    JTabbedPane tabs = new JTabbedPane();

    JCheckBox debugMode = new JCheckBox();
    JCheckBox checkForUpdates = new JCheckBox();
    JCheckBox closeProgressDialog = new JCheckBox();
    JCheckBox useLayoutHints = new JCheckBox();
    JCheckBox restorePreviousSettings = new JCheckBox();
    JCheckBox autoWriteCommentsToFile = new JCheckBox();
    /**
     * Field initializers run before the constructor body, so these static fill methods call
     * Config.getConfig() and Msg before jbInit; both must already work when the dialog is created.
     */
    JComboBox language = new JComboBox(fillLanguages());
    JComboBox lookAndFeel = new JComboBox(fillLookAndFeels());

    ControlPanel general = new ControlPanel();
    ControlPanel album = new ControlPanel();
    ControlPanel skins = new ControlPanel();
    ControlPanel editing = new ControlPanel();
    ControlPanel publishing = new ControlPanel();
    ControlPanel guides = new ControlPanel();
    JCheckBox showWarnings = new JCheckBox();
	ControlPanel multipleProcessors = new ControlPanel();
    JLabel cpuCoresLabel = new JLabel();
    /**
     * Holds the Integers 1 through availableProcessors(), so a single-core machine gets a one-item
     * list.
     */
    JComboBox nThreads = new JComboBox(fillCpuCores());
    JLabel myAlbumsLocationLabel = new JLabel();
    JTextField myAlbumsLocation = new JSmartTextField();
    JLabel languageLabel = new JLabel();
    JLabel lookAndFeelLabel = new JLabel();
    JLabel slideShowLabel = new JLabel();
    JCheckBox cleanOutputFiles = new JCheckBox();
    JCheckBox synchronizeOutputDirectory = new JCheckBox();
    JCheckBox cacheThumbnails = new JCheckBox();
    JCheckBox thumbnailsInFileChooser = new JCheckBox();
    JCheckBox showPreviewInfoBar = new JCheckBox();
    JCheckBox updateProfilePage = new JCheckBox();
    JLabel afterPublishingLabel = new JLabel();
    JComboBox afterPublishing = new JComboBox();
    /**
     * Public and created in the selected state.
     */
    public JToggleButton largeThumbnails = new JToggleButton("", true);
    JCheckBox expandedMainSettings = new JCheckBox();
    JCheckBox expandedFolderSettings = new JCheckBox();
    JTextField userName = new JTextField();
    JTextField password = new JTextField();
    JCheckBox rememberSignIn = new JCheckBox();
    JCheckBox doNotShowSigninAgain = new JCheckBox();
    JCheckBox backgroundSignInOnStart = new JCheckBox();
    
    JCollapsiblePanel paranoia = new JCollapsiblePanel(new RiverLayout());
    JCheckBox encryptManifest = new JCheckBox();
    JLabel manifestPasswordLabel = new JLabel();
    JTextField manifestPassword = new JTextField(12);

    JCollapsiblePanel advancedPublishing = new JCollapsiblePanel(new RiverLayout());
    JCheckBox zipstreaming = new JCheckBox();
    
    /**
     * Any exception from building or loading is only printed, and the dialog is still returned
     * half-built.
     */
    public JPreferencesWindow(MileNixFrame parent) {
        super(parent, false);
        this.parent = parent;
        try {
            jbInit();
            loadPreference();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        // At this point no tab has been added yet, so renameTab finds no index and skips the tab
        // titles; the second setTexts call below names them once they exist.
        setTexts();
              
        // Defaults for a first run; loadPreference runs after jbInit and overwrites whichever of
        // these the file or the config supplies.
        rememberSignIn.setSelected(true);
        useLayoutHints.setSelected(true);
        restorePreviousSettings.setSelected(true);
        showWarnings.setSelected(true);
        cleanOutputFiles.setSelected(true);
        synchronizeOutputDirectory.setSelected(true);
        cacheThumbnails.setSelected(true);
        thumbnailsInFileChooser.setSelected(true);
        updateProfilePage.setSelected(true);
        checkForUpdates.setSelected(true);
        zipstreaming.setSelected(true);
        ComponentUtilities.whenSelectedEnable(encryptManifest, manifestPasswordLabel, manifestPassword);
        
        // The album folder defaults to a localized subfolder of the platform's default user
        // directory, shown as an absolute path.
        File userHome = FileSystemView.getFileSystemView().getDefaultDirectory();
        File myAlbums = new File(userHome, Msg.get("newproject.myAlbumsDirectory"));
        myAlbumsLocation.setText(myAlbums.getAbsolutePath());
        // Picks the highest thread count: with four processors the items are 1 to 4, index 3 is
        // selected and the value is 4.
        nThreads.setSelectedIndex(nThreads.getItemCount() - 1);
        
        debugMode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The level is written to the log.level system property and read back, so other
                // code that reads that property sees the same level; since it was just set, the
                // null branch cannot be taken here.
                System.setProperty("log.level", debugMode.isSelected() ? "DEBUG" : "OFF");
        	    String logLevel = java.lang.System.getProperty("log.level");
        		if (logLevel != null && !logLevel.equals("OFF")) {
        			Logger.setLevel(Level.getLevel(logLevel));
        		}else{
        			Logger.setLevel(Level.OFF);    			
        		}   
            }
        });

        // The dialog hides before saving, so if the save fails the error dialog appears with the
        // preferences already closed.
        Action okAction = new AbstractAction(Msg.get("ok")) {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                savePreferences();
            }
        };
        // Discards edits by reloading the UI from the saved project file rather than restoring
        // values held in memory.
        Action cancelAction = new AbstractAction(Msg.get("cancel")) {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                cancelPreferences();
            }
        };
        registerActions(okAction, cancelAction);
        
        language.addActionListener(new JPrefsPanel_language_actionAdapter(this));
        lookAndFeel.addActionListener(new JPrefsPanel_lookAndFeel_actionAdapter(this));

        Container contentPane = getContentPane();
        contentPane.setLayout(new RiverLayout());
        
        tabs.add(general);
        tabs.add(album);
        tabs.add(publishing);
        // Runs again now that the three tabs are added, so renameTab can set their titles.
        setTexts();
        
        contentPane.add("br hfill vfill", tabs);
        
        general.add("br", languageLabel);
        general.add("tab", language);
        general.add("br", lookAndFeelLabel);
        general.add("tab", lookAndFeel);
        general.add("br", cpuCoresLabel);
        general.add("tab", nThreads);
        general.add("p", checkForUpdates);
        general.add("br", closeProgressDialog);
        general.add("br", showWarnings);
        general.add("br", debugMode);
        general.add("br", thumbnailsInFileChooser);
        general.add("br", showPreviewInfoBar);

        album.add("br", myAlbumsLocationLabel);
        album.add("tab hfill", myAlbumsLocation);
        // On a single-processor machine the multiple-processor panel is disabled.
        if (Runtime.getRuntime().availableProcessors() < 2) {
            multipleProcessors.setEnabled(false);
        }
        album.add("br", cleanOutputFiles);
        album.add("br", synchronizeOutputDirectory);
        
        skins.add(useLayoutHints);
        skins.add("br", restorePreviousSettings);
        // The skins and editing panels sit inside the album tab as titled sub-panels; setTexts
        // sets their titles.
        album.add("br hfill", skins);
        
        editing.add(autoWriteCommentsToFile);

        album.add("br hfill", editing);
        
        publishing.add("br", updateProfilePage);
        publishing.add("br", afterPublishingLabel);
        publishing.add("tab", afterPublishing);
        // Collapsible panels take their controls through getContentPanel rather than through add
        // on the panel itself.
        advancedPublishing.getContentPanel().add(zipstreaming);
        publishing.add("br hfill", advancedPublishing);
        
        paranoia.getContentPanel().add(encryptManifest);
        paranoia.getContentPanel().add("br", manifestPasswordLabel);
        paranoia.getContentPanel().add("tab", manifestPassword);
        publishing.add("p hfill", paranoia);
    }
    
    /**
     * Does nothing when the component is not a tab, which is what makes setTexts safe to call
     * before jbInit adds the tabs.
     */
    private void renameTab(JComponent comp, String newName) {
        int index = tabs.indexOfComponent(comp);
        if (index != -1) {
            tabs.setTitleAt(index, newName);
        }
    }
    
    /**
     * Re-set all text or tooltips for GUI elements in the preference. This is typically
     * necessary when switching language in the GUI at runtime.
     */
    public void setTexts() {
        renameTab(general, Msg.get("ui.mainPanel"));
        renameTab(album, Msg.get("ui.albumMenu"));
        renameTab(publishing, Msg.get("ui.publishingTitle"));
        
        languageLabel.setText(Msg.get("prefs.language"));
        lookAndFeelLabel.setText(Msg.get("prefs.lookAndFeel"));
        slideShowLabel.setText(Msg.get("prefs.slideShow"));
        debugMode.setText(Msg.get("ui.debugMode"));
        debugMode.setToolTipText(Msg.get("ui.debugModeToolTip"));
        cleanOutputFiles.setText(Msg.get("prefs.cleanOutputFiles"));
        synchronizeOutputDirectory.setText(Msg.get("prefs.synchronizeOutputDirectory"));
        synchronizeOutputDirectory.setToolTipText(Msg.get("prefs.synchronizeOutputDirectoryToolTip"));
        cacheThumbnails.setText(Msg.get("prefs.cacheThumbnails"));
        thumbnailsInFileChooser.setText(Msg.get("prefs.thumbnailsInFileChooser"));
        showPreviewInfoBar.setText(Msg.get("prefs.showPreviewInfoBar"));
        advancedPublishing.setTitle(Msg.get("ui.advancedPanel"));
        zipstreaming.setText(Msg.get("prefs.zipstreaming"));
        zipstreaming.setToolTipText(Msg.get("prefs.zipstreamingToolTip"));
        updateProfilePage.setText(Msg.get("prefs.updateProfilePage"));
        afterPublishingLabel.setText(Msg.get("prefs.afterPublishingAction"));
        checkForUpdates.setText(Msg.get("ui.checkForUpdates"));
        checkForUpdates.setToolTipText(Msg.get("ui.checkForUpdatesToolTip"));
        closeProgressDialog.setText(Msg.get("prefs.closeProgressDialog"));
        useLayoutHints.setText(Msg.get("ui.useLayoutHints"));
        useLayoutHints.setToolTipText(Msg.get("ui.useLayoutHintsToolTip"));
        restorePreviousSettings.setText(Msg.get("ui.restorePreviousSettings"));
        restorePreviousSettings.setToolTipText(Msg.get("ui.restorePreviousSettingsToolTip"));
        autoWriteCommentsToFile.setText(Msg.get("prefs.autoWriteCommentsToFile"));
        skins.setTitle(Msg.get("prefs.skinsBorder"));
        editing.setTitle(Msg.get("prefs.imageEditingBorder"));
        guides.setTitle(Msg.get("prefs.guidesBorder"));
        showWarnings.setText(Msg.get("prefs.showWarnings"));
        multipleProcessors.setTitle(Msg.get("prefs.multipleProcessorsBorder"));
        cpuCoresLabel.setText(Msg.get("prefs.nThreadsLabel"));
        myAlbumsLocationLabel.setText(Msg.get("prefs.myAlbumsLocation"));
        
        // The items are rebuilt so their labels follow the current language. Emptying the combo
        // clears its selection, and the first item added becomes selected, so after any call the
        // choice is back at OPEN_PUBLISHING_SUCCESSFUL_PAGE.
        afterPublishing.removeAllItems();
        afterPublishing.addItem(new Item(OPEN_PUBLISHING_SUCCESSFUL_PAGE, Msg.get("prefs.openPublishingSuccessfulPage")));
        afterPublishing.addItem(new Item(OPEN_PUBLISHED_ALBUM, Msg.get("prefs.openPublishedAlbum")));
        afterPublishing.addItem(new Item(DO_NOTHING, Msg.get("prefs.doNothing")));
        
        paranoia.setTitle(Msg.get("ui.paranoia"));
        encryptManifest.setText(Msg.get("prefs.encryptManifest"));
        encryptManifest.setToolTipText(Msg.get("prefs.encryptManifestToolTip"));
        manifestPasswordLabel.setText(Msg.get("prefs.manifestPassword"));
    }

    /**
     * With an existing project file its properties are pushed into the components; a read error is
     * swallowed and leaves the components as they were. Without a file, values come from the
     * Config bean through BeanBinder.
     */
    public void loadPreference() {
        if(MileNixFrame.defaultProjectFile != null && MileNixFrame.defaultProjectFile.exists()) {
            Properties props;
            try {
                props = IO.readPropertyFile(MileNixFrame.defaultProjectFile);
                PropertyBinder.syncUI(props, this);
            } catch(IOException ex) {
            }
        } else {
            // Load some basic preferences from the config itself
            BeanBinder.getProperties(Config.getConfig(), this);
        }
    }
    
    public void savePreferences() {
        FileOutputStream fos = null;
        try {
            Properties defaults = new Properties();
            // Starts from the file's current contents so keys that this dialog does not handle are
            // kept when the file is rewritten.
            if(MileNixFrame.defaultProjectFile.exists()) {
                defaults = IO.readPropertyFile(MileNixFrame.defaultProjectFile);
            }
            // The dialog's values and then the config's bean properties go through their binders
            // with the same Properties object, and that object is the one written out below.
            PropertyBinder.getProperties(this, defaults);
            BeanBinder.setProperties(Config.getConfig(), defaults);
            
            fos = new FileOutputStream(MileNixFrame.defaultProjectFile);
            // Properties.store writes the given header as a comment line, followed by a timestamp
            // comment, before the entries.
            defaults.store(fos, "MileNix Project");
        } catch(Exception ex) {
            Debug.showErrorDialog(this, ex);
            parent.statusBar.setText(ex.getMessage());
            // The finally block still runs after this return, so the stream is closed on failure
            // too.
            return;
        } finally {
            IO.close(fos);
        }
    }

    /**
     * Reads the file into a fresh Properties and syncs the UI from it; a read failure is reported
     * the same way as in savePreferences.
     */
    private void cancelPreferences() {
        try {
            Properties defaults = new Properties();
            if(MileNixFrame.defaultProjectFile.exists()) {
                defaults = IO.readPropertyFile(MileNixFrame.defaultProjectFile);
            }
            PropertyBinder.syncUI(defaults, this);
        } catch(Exception ex) {
            Debug.showErrorDialog(this, ex);
            parent.statusBar.setText(ex.getMessage());
        }
    }

    /**
     * Index 0 is the system-default entry and the rest are one entry per .properties file in the
     * program's texts folder.
     */
    private static Object[] fillLanguages() {
        // Find all language files
        File dir = new File(Config.getConfig().progDir, "texts");
        File[] files = dir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.getName().endsWith(".properties");
            }
        });
        Object[] result = new Object[files.length + 1];
        // Extract language codes for those files
        for(int i=0; i < files.length; i++) {
            String name = files[i].getName();
            String iso2;
            int underscoreIndex = name.indexOf('_');
            // A file name without an underscore counts as English.
            if(underscoreIndex == -1)
                iso2 = "en";
            else // Get the language part of the name
                iso2 = name.substring(underscoreIndex + 1, name.lastIndexOf('.'));
            result[i + 1] = new Item(iso2, LanguageMapper.getFullName(iso2));
        }
        // Sorting starts at index 1 because slot 0 is still null here; it is filled only after the
        // sort, so the default entry stays first and the comparator never receives null.
        Arrays.sort(result, 1, result.length, new Comparator() {
            public int compare(Object o1, Object o2) {
                // Compares the item fields case-insensitively, casting each to String.
                return ((String) ((Item) o1).item).compareToIgnoreCase((String) ((Item) o2).item);
            }
        });
        result[0] = new Item("default", Msg.get("prefs.systemDefault"));
        return result;
    }

    private static Object[] fillLookAndFeels() {
        // System default.
        // Alloy.
        // Installed look and feels
        UIManager.LookAndFeelInfo[] lafInfo = UIManager.getInstalledLookAndFeels();
        // Two extra slots: system default first, Alloy second, then every installed look and feel
        // in UIManager order, so a look and feel may appear twice.
        Object[] result = new Object[lafInfo.length + 2];
        result[0] = new Item(UIManager.getSystemLookAndFeelClassName(), Msg.get("prefs.systemDefault"));
        result[1] = new Item("com.incors.plaf.alloy.AlloyLookAndFeel", "Alloy");
        for(int i = 0; i < lafInfo.length; i++) {
            result[i + 2] = new Item(lafInfo[i].getClassName(), lafInfo[i].getName());
        }
        return result;
    }

    private static Object[] fillSlideShow() {
        String[] slideShowKeys = SlideShowFactory.getSlideShowKeys();
        return slideShowKeys;
    }

    /**
     * availableProcessors() is at least 1, so the list is never empty; eight processors give the
     * items 1 to 8.
     */
    private static Object[] fillCpuCores() {
        // Find number of available cores
        Object[] result = new Object[Runtime.getRuntime().availableProcessors()];

        for(int i = 0; i < result.length; i++) {
            result[i] = new Integer(i + 1);
        }
        return result;
    }

    void language_actionPerformed(ActionEvent e) {
        // The selected Item's value holds the language code that the config stores.
        Item lang = (Item) language.getSelectedItem();
        String newLang = (String) lang.value;
        Config config = Config.getConfig();
        // Only a real change goes on to the parent frame calls, so selecting the language that is
        // already current does nothing.
        if(! config.getLanguage().equals(newLang)) {
            config.setLanguage(newLang);
            // The parent's three calls run in this order, with setTexts between ui2Engine and
            // engine2UI.
            parent.ui2Engine();
            parent.setTexts();
            parent.engine2UI();
        }
    }

    void lookAndFeel_actionPerformed(ActionEvent e) {
        String laf = (String) ((Item) lookAndFeel.getSelectedItem()).value;
        Config config = Config.getConfig();
        // The new class name is stored in the config before the switch is tried, so it stays
        // recorded even when UIManager rejects it.
        if(! config.getLookAndFeel().equals(laf)) {
            config.setLookAndFeel(laf);
            try {
                UIManager.setLookAndFeel(laf);
                // Refresh the UI of all components for the new look and feel
                AlloyLookAndFeel.updateAllUIs();
                pack();
                parent.validate();
            } catch(Exception ex) {
                // A class that cannot be loaded or is unsupported ends up only as text in the
                // parent's status bar.
                parent.statusBar.setText(ex.toString());
            }
        }
    }
}
