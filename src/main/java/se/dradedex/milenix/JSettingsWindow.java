/*
 * Builds a settings dialog whose button-bar tabs group folder, page, image and advanced options,
 * plus an optional tab for the current skin. The constructor stores the owning MileNixFrame and
 * calls init, which loads the linking-guide icons, wires every listener and lays out the panels.
 * populateWithDefaultTabs then adds the four fixed tabs, and setTexts fills in labels, tooltips
 * and the scaling and ordering combo items from Msg. Choices are exposed through package-private
 * getters and widget fields. The OK action hides the dialog, reinitialises the frame's view when
 * the image directory changed, and then calls ui2Engine, while setSkinUI swaps a skin's control
 * panel in and out under a lock.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.DimensionFormatter;
import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JColorSelector;
import se.dradedex.component.JDirectoryChooser;
import se.dradedex.component.JMapTable;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.component.StateMonitor;
import se.dradedex.component.buttonbar.JButtonBarPane;
import se.dradedex.component.buttonbar.PercentLayout;
import se.dradedex.dnd.FileDropEvent;
import se.dradedex.dnd.FileDropListener;
import se.dradedex.dnd.JFileDropPanel;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.milenix.scaling.ImageScaler;
import se.dradedex.util.Debug;
import se.dradedex.util.Item;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;

/**
 * Each widget is a package-private field, so code in this package can read or bind it directly as
 * well as through the getters below.
 */
public class JSettingsWindow extends JSmartDialog implements JComponentHolder{
    
    /**
     * Editor for the two size combos that keeps typed text in the form DimensionFormatter
     * understands.
     */
    private static class DimensionComboBoxEditor extends BasicComboBoxEditor{
        @Override
        protected JTextField createEditorComponent() {
            // A formatted field is needed so getItem can reach the formatter through getFormatter.
            // The nine columns give room for a width and a height.
            JTextField editor=new JFormattedTextField(new DimensionFormatter());
            editor.setColumns(9);
            // Outside macOS the combo draws its own border around the editor, so the field's own
            // border is dropped to avoid a double frame.
            if(!Platform.isMac())
                editor.setBorder(null);
            return editor;
        }
        /**
         * Returns what the user typed in normalised form: the text is parsed to a value and then
         * formatted back to a string.
         */
        public Object getItem(){
            JFormattedTextField f=(JFormattedTextField)editor;
            try {
                // Round-tripping through the same formatter means any spelling that stringToValue
                // accepts comes back in the single form valueToString produces.
                return f.getFormatter().valueToString(f.getFormatter().stringToValue(editor.getText()));
            } catch (ParseException ex) {
                // Text the formatter rejects is not turned into an error here; the base editor's
                // own item is returned instead.
                return super.getItem();
            }
        }
    }

    /**
     * Owning frame. It supplies icons, actions, the preferences window and the engine, and
     * receives directory and skin-tab notifications, so it must be set before init runs.
     */
    private MileNixFrame parent;
    JButtonBarPane buttonBarPane=new JButtonBarPane();
    private ControlPanel generalPanel=new ControlPanel();
    private ControlPanel imagesPanel=new ControlPanel();
    private ControlPanel pagesPanel=new ControlPanel();
    private JTabbedPane advancedPanel = new JTabbedPane();
    private ControlPanel advGeneralPanel = new ControlPanel();
    private ControlPanel advMetadataPanel = new ControlPanel();
    private ControlPanel advNamingPanel = new ControlPanel();
    private ControlPanel advUserVariablesPanel = new ControlPanel();
    /**
     * Holds at most one skin control panel at a time, swapped by setSkinUI. Its identity is
     * compared with the selected tab to detect when the skin tab is shown.
     */
    JPanel skinSettingsPanel=new JPanel();
    private ImageIcon thumbnailsSlideIcon;
    private ImageIcon thumbnailsSlideOriginalIcon;
    private ImageIcon thumbnailsSlideHiResIcon;
    private ImageIcon thumbnailsOriginalIcon;
    private ImageIcon thumbnailsOriginalsNoSlidesIcon;
    private ImageIcon thumbnailsScaledNoSlidesIcon;
    private ImageIcon bboxIcon;
    /**
     * Tab that was selected the last time the button bar changed. The change listener compares it
     * with the new selection to fire skin-tab hidden and displayed events.
     */
    private Component currentPanel;
    /**
     * Skin panel currently inside skinSettingsPanel, or null. It is replaced only inside setSkinUI
     * while holding skinUIMonitor.
     */
    ControlPanel skinUI=null;
    
    public JGeneralSettingsPanel generalSettings=new JGeneralSettingsPanel();
    JLabel directoryLabel=new JLabel();
    public JSmartTextField directory=new JSmartTextField(30);
    JButton chooseDirectoryButton=new JButton();
    JLabel outputDirectoryLabel=new JLabel();
    JSmartTextField outputDirectory=new JSmartTextField(30);
    JButton chooseOutputDirectoryButton=new JButton();
    JFileDropPanel outputDirectoryPanel=new JFileDropPanel();
    
    JCheckBox copyOriginals=new JCheckBox();
    JCheckBox includeHiResImages=new JCheckBox();
    JCheckBox subdirs=new JCheckBox();
    JCheckBox slides=new JCheckBox();
    JCheckBox excludeBacklinks=new JCheckBox();
    ControlPanel imageLinkingPanel=new ControlPanel();
    JLabel linkingGuide;
    ButtonGroup imageLinking = new ButtonGroup();
    JRadioButton linkOriginals = new JRadioButton();
    JRadioButton linkOriginalsViaScaled = new JRadioButton();
    JRadioButton linkHiResViaScaled = new JRadioButton();
    JRadioButton linkScaled = new JRadioButton();
    ControlPanel imageBoundsPanel = new ControlPanel();
    JLabel thumbSizeLabel=new JLabel();
    /**
     * The trailing "..." entry is turned into an empty selection by SmartComboBoxModel so the user
     * can type a custom size. The same applies to imageSize below.
     */
    JComboBox thumbSize=new JComboBox(new String[]{"240x240", "180x180", "160x160", "124x124", "90x90","..."});
    JLabel imageSizeLabel=new JLabel();
    JComboBox imageSize=new JComboBox(new String[]{"1024x1024", "800x800", "720x720", "640x640", "512x512", "400x400", "..."});
    ControlPanel thumbnailLayoutPanel=new ControlPanel();
    JCollapsiblePanel advancedImagesPanel=new JCollapsiblePanel();
    JLabel imageBackgroundColorLabel=new JLabel();
    JColorSelector imageBackgroundColor=new JColorSelector(new JTextField(6));
    JCheckBox superimposeFilmIcon=new JCheckBox();
    JLabel colsLabel=new JLabel();
    JTextField cols=new JSmartTextField(4);
    JLabel rowsLabel=new JLabel();
    JTextField rows=new JSmartTextField(4);
    ControlPanel imageOrderingPanel=new ControlPanel();
    JCollapsiblePanel advancedPagesPanel=new JCollapsiblePanel(new RiverLayout());
    JComboBox imageOrdering=new JComboBox();
    JCheckBox reverseOrder=new JCheckBox();
    JCheckBox directoriesFirst=new JCheckBox();
    /**
     * Both directory pickers are DeferredChooser instances built for JDirectoryChooser and
     * configured through the same calls a JFileChooser takes.
     */
    DeferredChooser directoryChooser=new DeferredChooser(JDirectoryChooser.class);
    DeferredChooser outputDirectoryChooser=new DeferredChooser(JDirectoryChooser.class);
    {
        directoryChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        outputDirectoryChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    }
    JFileDropPanel jFileDropPanel1=new JFileDropPanel();
    JLabel qualityPercentLabel=new JLabel();
    /**
     * Slider range is 0 to 100 with a default of 75; the sharpen slider below defaults to 50.
     */
    JSlider qualityPercent=new JSlider(JSlider.HORIZONTAL, 0, 100, 75);
    JLabel sharpenPercentLabel=new JLabel();
    JSlider sharpenPercent=new JSlider(JSlider.HORIZONTAL, 0, 100, 50);
    JLabel scalingMethodLabel=new JLabel();
    JCheckBox highThumbnailCompressionQuality=new JCheckBox();
    JComboBox scalingMethod=new JComboBox();
    JCheckBox hardwareScaling=new JCheckBox();
    JCheckBox progressiveMode=new JCheckBox();
    JCheckBox keepMetaData=new JCheckBox();
    JCheckBox mediaRSS=new JCheckBox();
    ControlPanel commentSourcesPanel=new ControlPanel();
    JCheckBox textFileComment=new JCheckBox();
    JCheckBox jpegComment=new JCheckBox();
    JCheckBox iptcCaption=new JCheckBox();
    JCheckBox exifUserComment=new JCheckBox();
    JCheckBox exifImageDescription=new JCheckBox();
    JTextField dateFormat=new JSmartTextField(16);
    JLabel dateFormatLabel=new JLabel();
    JCheckBox urlEncode=new JCheckBox();
    JTextField indexPageName=new JTextField(20);
    JLabel indexPageNameLabel=new JLabel();
    JCheckBox metaData=new JCheckBox();
    JCheckBox updatedDirsOnly=new JCheckBox();
    JCheckBox excludeByDefault=new JCheckBox();
    JCheckBox useThumbForFolderIcon=new JCheckBox();
    JLabel dateFormatTemplateLabel=new JLabel();
    JTextField pageExtension=new JTextField(20);
    JLabel pageExtensionLabel=new JLabel();
    JTextField thumbnailDirectory=new JTextField(20);
    JLabel thumbnailDirectoryLabel=new JLabel();
    JTextField closeupDirectory=new JTextField(20);
    JLabel closeupDirectoryLabel=new JLabel();
    JTextField slideDirectory=new JTextField(20);
    JLabel slideDirectoryLabel=new JLabel();
    JTextField thumbnailPrefix=new JTextField(20);
    JLabel thumbnailPrefixLabel=new JLabel();
    JTextField closeupPrefix=new JTextField(20);
    JLabel closeupPrefixLabel=new JLabel();
    JCheckBox includeDirectories=new JCheckBox();
    JLabel encodingLabel=new JLabel();
    JComboBox textEncoding=new JComboBox(Msg.getCharsetNames());
    JCheckBox writeUTF8=new JCheckBox();
    JScrollPane userVariablesScrollPane=new JScrollPane();
    JMapTable userVariablesTable=new JMapTable();
    JLabel ignorePatternLabel=new JLabel();
    JTextField ignorePattern=new JSmartTextField(16);
    JCheckBox widgetInjection=new JCheckBox();
    JCheckBox suppressIEWarnings=new JCheckBox();
    /**
     * Lock object for setSkinUI. It keeps the removal and adding of skin panels and of the skin
     * tab from interleaving across threads.
     */
    private Object skinUIMonitor=new Object();


    /**
     * parent is assigned before init because init reads parent.icons and parent.preferencesWindow
     * while building listeners and layout.
     */
    JSettingsWindow(MileNixFrame frame){
        super(frame);
        parent=frame;
        init();
    }
    
    /**
     * Builds the whole dialog once: icons, popup actions, chooser and drop handling, listeners,
     * panel layout and the OK action. Tabs are added later by populateWithDefaultTabs and
     * setSkinUI, and texts by setTexts.
     */
    private void init() {
        { // Load linking guide and bounding box icons
            // Icons are resolved relative to this class's package. The linking guide starts with
            // the slides-plus-originals image until updateLinkingGuide picks the icon for the
            // current choice.
            thumbnailsSlideIcon=new ImageIcon(getClass().getResource("images/linking/thsd.png"));
            thumbnailsSlideOriginalIcon=new ImageIcon(getClass().getResource("images/linking/thsdor.png"));
            thumbnailsSlideHiResIcon=new ImageIcon(getClass().getResource("images/linking/thsdhi.png"));
            thumbnailsOriginalIcon=new ImageIcon(getClass().getResource("images/linking/thor.png"));
            thumbnailsOriginalsNoSlidesIcon=new ImageIcon(getClass().getResource("images/linking/thorns.png"));
            thumbnailsScaledNoSlidesIcon=new ImageIcon(getClass().getResource("images/linking/thsdns.png"));
            linkingGuide=new JLabel(thumbnailsSlideOriginalIcon);
            bboxIcon=new ImageIcon(getClass().getResource("images/bbox.png"));
        }
		
        // Popup action that opens the current image directory text in the platform file browser.
        // An IOException from the launcher is shown in an error dialog owned by this window.
        Action showDirectoryInFileSystemAction=new AbstractAction(Msg.get("edit.showInFilesystem"), parent.icons.openIcon){
            @Override
            public void actionPerformed(ActionEvent e) {
                try{
                    File dest=new File(directory.getText());
                    BrowserLauncher.openLocal(dest);
                }
                catch(IOException ex){
                    Debug.showErrorDialog(JSettingsWindow.this,ex);
                }
            }
        };
        // Inserted at index 0 with a separator at index 1, so the show-in-filesystem entry sits
        // above the text field's existing popup items.
        directory.getPopupMenu().insert(showDirectoryInFileSystemAction, 0);
        directory.getPopupMenu().insert(new JSeparator(), 1);

        // Same as the image-directory action, but a relative output path is first resolved against
        // the image directory. For example, directory /photos and output web open /photos/web.
        Action showOutputDirectoryInFileSystemAction=new AbstractAction(Msg.get("edit.showInFilesystem"), parent.icons.openIcon){
            @Override
            public void actionPerformed(ActionEvent e) {
                try{
                    File dest=new File(outputDirectory.getText());
                    if(!dest.isAbsolute())
                        dest=new File(directory.getText(), outputDirectory.getText());
                    BrowserLauncher.openLocal(dest);
                }
                catch(IOException ex){
                    Debug.showErrorDialog(JSettingsWindow.this,ex);
                }
            }
        };
        outputDirectory.getPopupMenu().insert(showOutputDirectoryInFileSystemAction, 0);
        outputDirectory.getPopupMenu().insert(new JSeparator(), 1);


        directoryLabel.setLabelFor(directory);
        // Opens the image-directory chooser, starts it at a sensible folder, and on approval
        // stores the absolute path, notifies the frame and rescans.
        chooseDirectoryButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String dir=directory.getText();
                // A non-empty field that names an existing directory becomes the start folder.
                // Non-empty text that is not a directory leaves the chooser wherever it already
                // was.
                if(dir.length()>0){
                    File d=new File(dir);
                    if(d.isDirectory())
                        directoryChooser.setCurrentDirectory(d);
                }
                else{
                    // With an empty field, the start folder comes from the my.pictures.path system
                    // property, but only when that property is set.
                    String myPicturesPath=System.getProperty("my.pictures.path");
                    if(myPicturesPath!=null){
                        File myPicturesDir=new File(myPicturesPath);
                        directoryChooser.setCurrentDirectory(myPicturesDir);
                    }
                }
                int returnVal = directoryChooser.showOpenDialog(JSettingsWindow.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    // The absolute path is written before directorySelected and scanImageDirectory
                    // run, so both see the newly chosen folder.
                    directory.setText(directoryChooser.getSelectedFile().getAbsolutePath());
                    directorySelected();
                    parent.scanImageDirectory();
                }
            }
        });
        colsLabel.setLabelFor(cols);
        thumbSizeLabel.setLabelFor(thumbSize);
        imageSizeLabel.setLabelFor(imageSize);
        cols.setInputVerifier(new NumericVerifier());
        // Every key release reports to the frame, so it follows the directory field while the user
        // types, not only after a chooser pick.
        directory.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                directorySelected();
            }
        });
        directoryChooser.setTitle(Msg.get("ui.chooseDirectoryToolTip"));
        outputDirectoryChooser.setTitle(Msg.get("ui.chooseDirectoryToolTip"));
        directoryChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        outputDirectoryChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooseDirectoryButton.setMargin(new Insets(3,3,3,3));
        chooseDirectoryButton.setIcon(parent.icons.openIcon);
        outputDirectoryPanel.addComponent(outputDirectory);
        outputDirectoryPanel.addComponent(outputDirectoryPanel);
        // Dropping onto the image-directory field is handled by jFileDropPanel1.
        jFileDropPanel1.addComponent(directory);

        // Only the first dropped file counts, and it must be a directory. Anything else is ignored
        // here without a message, and this listener does not call directorySelected.
        jFileDropPanel1.addFileDropListener(new FileDropListener(){
            public void filesDropped(FileDropEvent e){
                File droppedFile=e.getFirstFile();
                if(droppedFile.isDirectory())
                    directory.setText(e.getFirstFile().getAbsolutePath());
            }
        });

        imageSize.setEditable(true);
        // The wrapper takes the model the combo already holds, the one built from the string
        // array, so it must be installed before any other model replaces that one.
        imageSize.setModel(new SmartComboBoxModel(imageSize));
        // The custom editor is installed after the combo is made editable, and it supplies the
        // formatted text field used for typing sizes.
        imageSize.setEditor(new DimensionComboBoxEditor());
        thumbSize.setEditable(true);
        thumbSize.setModel(new SmartComboBoxModel(thumbSize));
        thumbSize.setEditor(new DimensionComboBoxEditor());

        rowsLabel.setLabelFor(rows);
        // A dropped directory becomes the output directory and notifies the frame. A dropped
        // non-directory shows an error message box instead.
        outputDirectoryPanel.addFileDropListener(new FileDropListener(){
            public void filesDropped(FileDropEvent e){
                if(e.getFirstFile().isDirectory()){
                    outputDirectory.setText(e.getFirstFile().getAbsolutePath());
                    directorySelected();
                }
                else
                    parent.messageBox(Msg.get("ui.filesDroppedError2"));
            }
        });
        outputDirectoryPanel.setLayout(new RiverLayout());
        outputDirectoryLabel.setLabelFor(outputDirectory);
        chooseOutputDirectoryButton.setMargin(new Insets(3,3,3,3));
        chooseOutputDirectoryButton.setIcon(parent.icons.openIcon);
        // Starts the output chooser at the current output folder, resolving a relative value
        // against the image directory first. On approval it stores the absolute path and notifies
        // the frame.
        chooseOutputDirectoryButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // An empty output field leaves the chooser's start folder unchanged. For example,
                // directory /photos and output album resolve to /photos/album.
                if(outputDirectory.getText().length()>0){
                    File dir=new File(outputDirectory.getText());
                    if(!dir.isAbsolute()){
                        dir=new File(directory.getText(), outputDirectory.getText());
                    }
                    outputDirectoryChooser.setCurrentDirectory(dir);
                }
                int returnVal = outputDirectoryChooser.showOpenDialog(JSettingsWindow.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    outputDirectory.setText(outputDirectoryChooser.getSelectedFile().getAbsolutePath());
                    directorySelected();
                }
            }
        });
        linkOriginals.setActionCommand("LinkOriginals");
        // Choosing to link straight to originals also ticks copyOriginals, so the originals are
        // available to link to.
        linkOriginals.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                copyOriginals.setSelected(true);
            }
        });
        linkOriginalsViaScaled.setActionCommand("LinkOriginalsViaScaled");
        linkHiResViaScaled.setActionCommand("LinkHiResViaScaled");
        linkScaled.setActionCommand("LinkScaled");
        // Scaled-only linking is selected before the radio buttons join imageLinking. A group that
        // receives an already selected button adopts it as its selection.
        linkScaled.setSelected(true);
        // One shared listener refreshes the guide picture whenever a linking radio button or the
        // slides checkbox is clicked.
        ActionListener linkingGuideListener=new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateLinkingGuide();
            }
        };
        linkScaled.addActionListener(linkingGuideListener);
        linkHiResViaScaled.addActionListener(linkingGuideListener);
        linkOriginalsViaScaled.addActionListener(linkingGuideListener);
        linkOriginals.addActionListener(linkingGuideListener);
        slides.addActionListener(linkingGuideListener);
        outputDirectory.addKeyListener(new KeyAdapter(){
            @Override
            public void keyReleased(KeyEvent e){
                directorySelected();
            }
        });
        // The warning is shown only when keepMetaData is switched on; switching it off is silent.
        keepMetaData.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                if(keepMetaData.isSelected())
                    JOptionPane.showMessageDialog(JSettingsWindow.this,
                        Msg.get("ui.keepMetaDataWarning"),
                        Msg.get("ui.keepMetaDataInfo"),
                        JOptionPane.WARNING_MESSAGE);
            }
        });
        // As with keepMetaData, the information dialog appears only when the box is ticked.
        excludeBacklinks.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                if(excludeBacklinks.isSelected()){
                    JOptionPane.showMessageDialog(JSettingsWindow.this,
                        Msg.get("ui.excludeBacklinksInfo"),
                        Msg.get("ui.excludeBacklinks"),
                        JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        if(Platform.isMac())
            generalPanel.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
        generalPanel.add("br hfill", generalSettings);
        // The checkbox starts ticked here but is overwritten from the saved preference further
        // down.
        final JCheckBox editFolderSettings=new JCheckBox(Msg.get("ui.editFolderSettings"), true);
        ControlPanel directoriesPanel=new ControlPanel();
        // onChange makes both directory fields editable and both chooser buttons enabled only
        // while editFolderSettings is ticked. add registers it for that checkbox.
        new StateMonitor(){
            @Override
            public void onChange() {
                directory.setEditable(editFolderSettings.isSelected());
                outputDirectory.setEditable(editFolderSettings.isSelected());
                enable(editFolderSettings.isSelected(), 
                        chooseDirectoryButton,
                        chooseOutputDirectoryButton);
            }
        }.add(editFolderSettings);
        directoriesPanel.add(directoryLabel);
        directoriesPanel.add("tab hfill", directory);
        directoriesPanel.add(chooseDirectoryButton);
        directoriesPanel.add("br", outputDirectoryLabel);
        directoriesPanel.add("tab hfill", outputDirectory);
        directoriesPanel.add(chooseOutputDirectoryButton);
        // A user click copies the new state into the preferences window's expandedFolderSettings
        // box and saves the preferences at once.
        editFolderSettings.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                parent.preferencesWindow.expandedFolderSettings.setSelected(((JCheckBox)e.getSource()).isSelected());
                parent.preferencesWindow.savePreferences();
            }

        });
        // setSelected on a JCheckBox fires no ActionEvent, so restoring the saved state here does
        // not trigger the save listener above.
        editFolderSettings.setSelected(parent.preferencesWindow.expandedFolderSettings.isSelected());
        generalPanel.add("p", editFolderSettings);
        generalPanel.add("br hfill", directoriesPanel);
        

        if(Platform.isMac())
            pagesPanel.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));

        // ComponentUtilities ties the image-size label and combo to the linkOriginals selection.
        ComponentUtilities.whenSelectedDisable(linkOriginals, imageSizeLabel, imageSize);
        imageLinking.add(linkScaled);
        imageLinking.add(linkHiResViaScaled);
        imageLinking.add(linkOriginals);
        imageLinking.add(linkOriginalsViaScaled);
        // The guide picture sits above the four radio buttons, and updateLinkingGuide swaps its
        // icon to match the selection.
        imageLinkingPanel.add("br", linkingGuide);
        imageLinkingPanel.add("p hfill", linkScaled);
        imageLinkingPanel.add("br hfill", linkHiResViaScaled);
        imageLinkingPanel.add("br hfill", linkOriginals);
        imageLinkingPanel.add("br hfill", linkOriginalsViaScaled);
        pagesPanel.add("br", imageLinkingPanel);

        ControlPanel cp=new ControlPanel();

        cp.setLayout(new PercentLayout(1,9));
        thumbnailLayoutPanel.add("br", colsLabel);
        thumbnailLayoutPanel.add("tab", cols);
        thumbnailLayoutPanel.add("br", rowsLabel);
        thumbnailLayoutPanel.add("tab", rows);
        cp.add(thumbnailLayoutPanel);
        imageOrderingPanel.add("hfill", imageOrdering);
        imageOrderingPanel.add("p hfill", reverseOrder);
        imageOrderingPanel.add("br hfill", directoriesFirst);
        cp.add(imageOrderingPanel);
        pagesPanel.add(cp);
        pagesPanel.add("br", excludeBacklinks);
        advancedPagesPanel.add("hfill", copyOriginals);
        advancedPagesPanel.add("br hfill", slides);
        pagesPanel.add("p hfill", advancedPagesPanel);
        // Refreshes the guide each time the pages panel becomes visible, so it matches the slides
        // and linking state even when these changed elsewhere.
        pagesPanel.addComponentListener(new ComponentAdapter(){
            @Override
            public void componentShown(ComponentEvent e) {
                updateLinkingGuide();
            }
        });

        if(Platform.isMac())
            imagesPanel.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));

        ControlPanel imageGenerationGroup=new ControlPanel();
        imageGenerationGroup.add("br", scalingMethodLabel);
        imageGenerationGroup.add("tab", scalingMethod);
        imageGenerationGroup.add("p hfill", sharpenPercentLabel);
        imageGenerationGroup.add("tab", sharpenPercent);
        imageGenerationGroup.add("br hfill", qualityPercentLabel);
        imageGenerationGroup.add("tab", qualityPercent);
        imagesPanel.add("br", imageGenerationGroup);
        // Size label and combo pairs go in their own RiverLayout panel, and the bounding-box
        // picture sits beside them inside imageBoundsPanel.
        JPanel left=new JPanel();
        left.setLayout(new RiverLayout());
        left.add("", thumbSizeLabel);
        left.add("tab", thumbSize);
        left.add("br", imageSizeLabel);
        left.add("tab", imageSize);
        imageBoundsPanel.add(left);
        imageBoundsPanel.add("", new JLabel(bboxIcon));
        imagesPanel.add("br", imageBoundsPanel);
        advancedImagesPanel.getContentPanel().setLayout(new RiverLayout());
        advancedImagesPanel.add("br", highThumbnailCompressionQuality);
        advancedImagesPanel.add("br", hardwareScaling);
        advancedImagesPanel.add("br", progressiveMode);
        advancedImagesPanel.add("br", superimposeFilmIcon);
        advancedImagesPanel.add("br", imageBackgroundColorLabel);
        // The colour selector and its text component are added as separate components, so both the
        // swatch and the hex field appear in the row.
        advancedImagesPanel.add(imageBackgroundColor);
        advancedImagesPanel.add(imageBackgroundColor.getTextComponent());
        imagesPanel.add("p hfill", advancedImagesPanel);
        // Expanding or collapsing the advanced section changes its height, so the dialog is
        // repacked to fit its new preferred size.
        advancedImagesPanel.addPropertyChangeListener("expanded", new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent evt) {
                pack();
            }
        });

        qualityPercent.setMajorTickSpacing(25);
        qualityPercent.setMinorTickSpacing(5);
        // With minor ticks every 5 and snapping on, both sliders only settle on multiples of 5
        // between 0 and 100.
        qualityPercent.setSnapToTicks(true);
        qualityPercent.setPaintTicks(true);
        qualityPercent.setPaintLabels(true);
        qualityPercentLabel.setLabelFor(qualityPercent);
        sharpenPercent.setMajorTickSpacing(25);
        sharpenPercent.setMinorTickSpacing(5);
        sharpenPercent.setSnapToTicks(true);
        sharpenPercent.setPaintTicks(true);
        sharpenPercent.setPaintLabels(true);
        sharpenPercentLabel.setLabelFor(sharpenPercent);
        // An editable encoding combo accepts charset names that Msg.getCharsetNames did not list.
        textEncoding.setEditable(true);
        dateFormatLabel.setLabelFor(dateFormat);
        indexPageNameLabel.setLabelFor(indexPageName);
        dateFormatTemplateLabel.setFont(new Font("Dialog", Font.PLAIN, 10));
        pageExtensionLabel.setLabelFor(pageExtension);
        thumbnailDirectoryLabel.setLabelFor(thumbnailDirectory);
        // All five naming fields and their labels are disabled here, and nothing in this class
        // enables them again.
        thumbnailDirectoryLabel.setEnabled(false);
        thumbnailDirectory.setEnabled(false);
        closeupDirectoryLabel.setLabelFor(closeupDirectory);
        closeupDirectoryLabel.setEnabled(false);
        closeupDirectory.setEnabled(false);
        slideDirectoryLabel.setLabelFor(slideDirectory);
        slideDirectoryLabel.setEnabled(false);
        slideDirectory.setEnabled(false);
        thumbnailPrefixLabel.setLabelFor(thumbnailPrefix);
        thumbnailPrefixLabel.setEnabled(false);
        thumbnailPrefix.setEnabled(false);
        closeupPrefixLabel.setLabelFor(closeupPrefix);
        closeupPrefixLabel.setEnabled(false);
        closeupPrefix.setEnabled(false);
        // The supporter check runs once while the dialog is built, so a later change of that
        // status does not re-enable excludeBacklinks here.
        if(!JDonateDialog.isSupporter())
            excludeBacklinks.setEnabled(false);
        advancedPanel.setBorder(BorderFactory.createEmptyBorder(12, 9, 6, 9));
        advGeneralPanel.add("p", encodingLabel);
        advGeneralPanel.add("tab", textEncoding);
        advGeneralPanel.add("hfill", writeUTF8);
        advGeneralPanel.add("br", dateFormatLabel);
        advGeneralPanel.add("tab", dateFormat);
        advGeneralPanel.add("hfill", dateFormatTemplateLabel);
        advGeneralPanel.add("br", ignorePatternLabel);
        advGeneralPanel.add("tab", ignorePattern);
        advGeneralPanel.add("br", new JLabel());
        advGeneralPanel.add("br hfill", subdirs);
        advGeneralPanel.add("br hfill", updatedDirsOnly);
        advGeneralPanel.add("br hfill", includeDirectories);
        advGeneralPanel.add("br hfill", useThumbForFolderIcon);
        advGeneralPanel.add("br hfill", excludeByDefault);
        advancedPanel.addTab(Msg.get("ui.mainPanel"), advGeneralPanel);
        advMetadataPanel.add("br", commentSourcesPanel);
        advMetadataPanel.add("p hfill", metaData);
        advMetadataPanel.add("br hfill", keepMetaData);
        advMetadataPanel.add("br hfill", widgetInjection);
        advMetadataPanel.add("br hfill", suppressIEWarnings);
        advMetadataPanel.add("br hfill", mediaRSS);
        advancedPanel.addTab(Msg.get("ui.metadataPanel"), advMetadataPanel);
        advNamingPanel.add("p hfill", indexPageNameLabel);
        advNamingPanel.add("tab", indexPageName);
        advNamingPanel.add("br hfill", pageExtensionLabel);
        advNamingPanel.add("tab", pageExtension);
        advNamingPanel.add("br hfill", thumbnailDirectoryLabel);
        advNamingPanel.add("tab", thumbnailDirectory);
        advNamingPanel.add("br hfill", closeupDirectoryLabel);
        advNamingPanel.add("tab", closeupDirectory);
        advNamingPanel.add("br hfill", slideDirectoryLabel);
        advNamingPanel.add("tab", slideDirectory);
        advNamingPanel.add("br hfill", thumbnailPrefixLabel);
        advNamingPanel.add("tab", thumbnailPrefix);
        advNamingPanel.add("br hfill", closeupPrefixLabel);
        advNamingPanel.add("tab", closeupPrefix);
        advNamingPanel.add("p hfill", urlEncode);
        advancedPanel.addTab(Msg.get("ui.namingPanel"), advNamingPanel);
        commentSourcesPanel.add("hfill", textFileComment);
        commentSourcesPanel.add("br hfill", jpegComment);
        commentSourcesPanel.add("br hfill", iptcCaption);
        commentSourcesPanel.add("br hfill", exifUserComment);
        commentSourcesPanel.add("br hfill", exifImageDescription);
        userVariablesScrollPane.getViewport().add(userVariablesTable);
        // The small preferred size stops the table from forcing a large dialog. The BorderLayout
        // centre slot then stretches it to whatever space the tab has.
        userVariablesScrollPane.setPreferredSize(new Dimension(50,50));
        if(Platform.isMac())
            userVariablesScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        advUserVariablesPanel.setLayout(new BorderLayout());
        advUserVariablesPanel.add(userVariablesScrollPane, BorderLayout.CENTER);
        advUserVariablesPanel.setBorder(BorderFactory.createEmptyBorder(9,9,9,9));
        advancedPanel.addTab(Msg.get("ui.varsPanel"), advUserVariablesPanel);
        skinSettingsPanel.setLayout(new BorderLayout());
        // Fires skin-UI events on the frame as the user moves between tabs. previousPanel must be
        // read before currentPanel is updated, or the hidden case could never match.
        buttonBarPane.addChangeListener(new ChangeListener(){

            public void stateChanged(ChangeEvent e) {
                Component previousPanel=currentPanel;
                currentPanel=buttonBarPane.getSelectedComponent();
                // Leaving the skin tab fires hidden; else, arriving on it fires displayed.
                // Switching between two non-skin tabs fires nothing.
                if(previousPanel==skinSettingsPanel)
                    parent.fireSkinUIHidden(new MileNixEvent(this));
                else if(currentPanel==skinSettingsPanel)
                    parent.fireSkinUIDisplayed(new MileNixEvent(this));
            }
            
        });
        Container c=getContentPane();
        c.add(buttonBarPane, BorderLayout.CENTER);

        // OK hides the dialog first, then reinitialises the view only when the directory field
        // differs from the engine's directory, and only after that copies the UI into the engine
        // with ui2Engine.
        Action closeAction=new AbstractAction(Msg.get("ok")) {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                // A new directory has been selected - reinitialize the view
                if(!directory.getText().equals(parent.engine.getDirectory()))
                    parent.initView();
                parent.ui2Engine();
            }
        };
        // The OK action is handed to the JSmartDialog base through registerActions.
        registerActions(closeAction);
     }
    
    /**
     * True while the skin tab, not one of the fixed tabs, is the selected button-bar page.
     */
    boolean isSkinUISelected(){
        return buttonBarPane.getSelectedComponent()==skinSettingsPanel;
    }
    
    /**
     * Replaces the skin control panel: the old one is removed, the new one is synced with the
     * engine's user and skin variables, and the skin tab is rebuilt. Passing null removes the tab
     * and leaves the skin-settings action disabled.
     */
    void setSkinUI(ControlPanel ui){
        synchronized(skinUIMonitor){
            if(skinUI!=null)
                skinSettingsPanel.remove(skinUI);
            skinUI=ui;
            if(ui!=null){
                skinSettingsPanel.add(ui);
                // User variables are synced before skin variables, both through
                // PropertyBinder.syncUI against the same panel.
                PropertyBinder.syncUI(parent.engine.getUserVariables(), ui);
                PropertyBinder.syncUI(parent.engine.getSkinVariables(), ui);
            }
            
            // The tab is always removed and the action disabled first, so a call with a new panel
            // never leaves two skin tabs. The action is re-enabled only once the tab is back.
            buttonBarPane.remove(skinSettingsPanel);
            parent.actions.skinSettingsAction.setEnabled(false);
            if(ui!=null){
                // The tab is titled with the skin name currently selected in the main settings
                // panel and is appended after any tabs already present.
                buttonBarPane.addTab(parent.mainSettingsPanel.getSelectedSkin(), Icons.getIcon("settings.skin"), skinSettingsPanel);
                buttonBarPane.validate();
                parent.actions.skinSettingsAction.setEnabled(true);
            }
        }
    }

    /**
     * Picks the guide picture from the slides state and the selected linking radio button.
     * Whenever no case matches, icon stays null and the label shows no picture.
     */
    private void updateLinkingGuide(){
        ImageIcon icon=null;
        // The no-slides pictures are used only when slides is both unticked and enabled. A
        // disabled slides box falls into the second branch even if unticked.
        if(!(slides.isSelected())&&(slides.isEnabled())){
            // In this branch linkOriginalsViaScaled maps to the same no-slides scaled picture as
            // linkScaled, and linkHiResViaScaled has no case, so it yields null.
            if(linkScaled.isSelected())
                icon=thumbnailsScaledNoSlidesIcon;
            else if(linkOriginalsViaScaled.isSelected())
                icon=thumbnailsScaledNoSlidesIcon;
            else if(linkOriginals.isSelected())
                icon=thumbnailsOriginalsNoSlidesIcon;
        }
        else{
            if(linkScaled.isSelected())
                icon=thumbnailsSlideIcon;
            else if(linkOriginalsViaScaled.isSelected())
                icon=thumbnailsSlideOriginalIcon;
            else if(linkHiResViaScaled.isSelected())
                icon=thumbnailsSlideHiResIcon;
            else if(linkOriginals.isSelected())
                icon=thumbnailsOriginalIcon;
        }
        linkingGuide.setIcon(icon);
    }

    /**
     * Adds the four fixed tabs in order: general, pages, images, advanced. setSkinUI later appends
     * the skin tab after them.
     */
    void populateWithDefaultTabs(){
        buttonBarPane.addTab(Msg.get("ui.mainPanel"),Icons.getIcon("settings.general"),generalPanel);
        buttonBarPane.addTab(Msg.get("ui.pagesPanel"),Icons.getIcon("settings.pages"),pagesPanel);
        buttonBarPane.addTab(Msg.get("ui.imagesPanel"),Icons.getIcon("settings.images"),imagesPanel);
        buttonBarPane.addTab(Msg.get("ui.advancedPanel"),Icons.getIcon("settings.advanced"),advancedPanel);        
    }

    /**
     * Applies the current Msg texts to every tab title, label and tooltip, and rebuilds the
     * scaling and ordering combos. It can be run again to refresh texts for another language.
     */
    void setTexts(){
        renameTab(generalPanel, Msg.get("ui.mainPanel"));
        renameTab(imagesPanel, Msg.get("ui.imagesPanel"));
        renameTab(pagesPanel, Msg.get("ui.pagesPanel"));
        renameTab(advancedPanel, Msg.get("ui.advancedPanel"));
        renameAdvancedTab(advGeneralPanel, Msg.get("ui.mainPanel"));
        renameAdvancedTab(advMetadataPanel, Msg.get("ui.metadataPanel"));
        renameAdvancedTab(advNamingPanel, Msg.get("ui.namingPanel"));
        renameAdvancedTab(advUserVariablesPanel, Msg.get("ui.varsPanel"));
        generalSettings.setTexts();
        directoryLabel.setText(Msg.get("ui.imageDirectoryLabel"));
        imageBoundsPanel.setTitle(Msg.get("ui.imageBoundsBorder"));
        imageOrderingPanel.setTitle(Msg.get("ui.imageOrderingBorder"));
        imageLinkingPanel.setTitle(Msg.get("ui.imageLinkingBorder"));
        thumbnailLayoutPanel.setTitle(Msg.get("ui.thumbnailLayoutBorder"));
        advancedPagesPanel.setTitle(Msg.get("ui.advancedPanel"));
        subdirs.setText(Msg.get("ui.processSubdirectoriesCheckbox"));
        subdirs.setToolTipText(Msg.get("ui.processSubdirectoriesToolTip"));
        imageSizeLabel.setText(Msg.get("ui.imagesLabel"));
        colsLabel.setText(Msg.get("ui.columnsLabel"));
        thumbSizeLabel.setText(Msg.get("ui.thumbnailsLabel"));
        advancedImagesPanel.setTitle(Msg.get("ui.advancedPanel"));
        imageBackgroundColorLabel.setText(Msg.get("ui.imageBackgroundColor"));
        imageBackgroundColor.setTitle(Msg.get("ui.imageBackgroundColor"));
        superimposeFilmIcon.setText(Msg.get("ui.superimposeFilmIcon"));
        chooseDirectoryButton.setToolTipText(Msg.get("ui.chooseDirectoryToolTip"));
        directory.setToolTipText(Msg.get("ui.imageDirectoryToolTip"));
        imageSize.setToolTipText(Msg.get("ui.imageSizeToolTip"));
        thumbSize.setToolTipText(Msg.get("ui.thumbSizeToolTip"));
        slides.setText(Msg.get("ui.makeSlides"));
        slides.setToolTipText(Msg.get("ui.makeSlidesToolTip"));
        excludeBacklinks.setText(Msg.get("ui.excludeBacklinks"));
        excludeBacklinks.setToolTipText(Msg.get("ui.excludeBacklinksToolTip"));
        rowsLabel.setText(Msg.get("ui.rows"));
        outputDirectoryLabel.setText(Msg.get("ui.outputDirectory"));
        chooseOutputDirectoryButton.setToolTipText(Msg.get("ui.outputDirectoryToolTip"));
        copyOriginals.setText(Msg.get("ui.copyOriginals"));
        copyOriginals.setToolTipText(Msg.get("ui.copyOriginalsToolTip"));
        linkOriginals.setText(Msg.get("ui.linkToOriginals"));
        linkOriginalsViaScaled.setText(Msg.get("ui.linkToOriginalsViaScaledImages"));
        linkHiResViaScaled.setText(Msg.get("ui.linkToHiResViaScaledImages"));
        linkHiResViaScaled.setToolTipText(Msg.get("ui.includeHiresImagesToolTip"));
        linkScaled.setText(Msg.get("ui.linkToScaledImagesOnly"));
        // The scaling and ordering combos are emptied before being refilled, so repeated calls do
        // not duplicate entries, but each call also clears their selection.
        scalingMethod.removeAllItems();
        Map<String, String> sm=new HashMap<String, String>();
        sm.put("ScaleFast", Msg.get("ui.scaleFast"));
        sm.put("ScaleMedium", Msg.get("ui.scaleMedium"));
        sm.put("ScaleSmooth", Msg.get("ui.scaleSmooth"));
        // Each Item pairs the scaler's internal name with a display label. For example,
        // ScaleSmooth shows the ui.scaleSmooth text, while a scaler name missing from the map is
        // shown as itself.
        for(String methodName : ImageScaler.getScalerNames()){
            String translated=sm.get(methodName);
            if(translated==null)
                translated=methodName;
            scalingMethod.addItem(new Item(methodName, translated)); // NOI18N
        }
        imageOrdering.removeAllItems();
        // The ordering keys OrderByDate, OrderByName and OrderBySimpleName are the stored values;
        // only the label beside each is translated.
        imageOrdering.addItem(new Item("OrderByDate", Msg.get("ui.dateOrdering")));
        imageOrdering.addItem(new Item("OrderByName", Msg.get("ui.nameOrdering")));
        imageOrdering.addItem(new Item("OrderBySimpleName", Msg.get("ui.simpleNameOrdering")));
        // The rows tooltip joins two message keys directly, with no separator added between them.
        rows.setToolTipText(Msg.get("ui.rowsToolTip")+Msg.get("ui.rowsToolTip2"));
        reverseOrder.setText(Msg.get("ui.reverseOrder"));
        directoriesFirst.setText(Msg.get("ui.directoriesFirst"));
        directoriesFirst.setToolTipText(Msg.get("ui.directoriesFirstToolTip"));
        outputDirectory.setToolTipText(Msg.get("ui.outputDirectoryToolTip"));
        dateFormatLabel.setText(Msg.get("ui.dateFormat"));
        urlEncode.setText(Msg.get("ui.urlEncode"));
        urlEncode.setToolTipText(Msg.get("ui.urlEncodeToolTip"));
        indexPageNameLabel.setText(Msg.get("ui.indexPageName"));
        metaData.setText(Msg.get("ui.metaData"));
        metaData.setToolTipText(Msg.get("ui.metaDataToolTip"));
        updatedDirsOnly.setText(Msg.get("ui.updatedDirsOnly"));
        updatedDirsOnly.setToolTipText(Msg.get("ui.updatedDirsOnlyToolTip"));
        excludeByDefault.setText(Msg.get("ui.excludeByDefault"));
        excludeByDefault.setToolTipText(Msg.get("ui.excludeByDefaultToolTip"));
        useThumbForFolderIcon.setText(Msg.get("ui.useThumbForFolderIcon"));
        useThumbForFolderIcon.setToolTipText(Msg.get("ui.useThumbForFolderIconToolTip"));
        dateFormatTemplateLabel.setText(Msg.get("ui.dateFormatTemplate"));
        dateFormat.setToolTipText(Msg.get("ui.dateFormatTemplateToolTip"));
        ignorePatternLabel.setText(Msg.get("ui.ignorePattern"));
        commentSourcesPanel.setTitle(Msg.get("ui.commentSourcesBorder"));
        commentSourcesPanel.setToolTipText(Msg.get("ui.commentSourcesToolTip"));
        textFileComment.setText(Msg.get("ui.textFileComment"));
        jpegComment.setText(Msg.get("ui.jpegComment"));
        iptcCaption.setText(Msg.get("ui.iptcCaption"));
        exifUserComment.setText(Msg.get("ui.exifUserComment"));
        exifImageDescription.setText(Msg.get("ui.exifImageDescription"));
        ignorePattern.setToolTipText(Msg.get("ui.ignorePatternToolTip"));
        qualityPercentLabel.setText(Msg.get("ui.jpegQuality"));
        sharpenPercentLabel.setText(Msg.get("ui.sharpenAmount"));
        scalingMethodLabel.setText(Msg.get("ui.scalingMethod"));
        highThumbnailCompressionQuality.setText(Msg.get("ui.highThumbnailCompressionQuality"));
        hardwareScaling.setText(Msg.get("ui.hardwareScaling"));
        hardwareScaling.setToolTipText(Msg.get("ui.hardwareScalingToolTip"));
        progressiveMode.setText(Msg.get("ui.progressiveMode"));
        progressiveMode.setToolTipText(Msg.get("ui.progressiveModeToolTip"));
        keepMetaData.setText(Msg.get("ui.keepMetaDataInfo"));
        keepMetaData.setToolTipText(Msg.get("ui.metaDataToolTip"));
        widgetInjection.setText(Msg.get("ui.widgetSupport"));
        suppressIEWarnings.setText(Msg.get("ui.suppressIEWarnings"));
        suppressIEWarnings.setToolTipText(Msg.get("ui.suppressIEWarningsToolTip"));
        mediaRSS.setText(Msg.get("ui.mediaRSS"));
        mediaRSS.setToolTipText(Msg.get("ui.mediaRSSToolTip"));
        qualityPercent.setToolTipText(Msg.get("ui.qualityPercentToolTip"));
        pageExtensionLabel.setText(Msg.get("ui.pageExtension"));
        thumbnailDirectoryLabel.setText(Msg.get("ui.thumbnailDirectory"));
        closeupDirectoryLabel.setText(Msg.get("ui.closeupDirectory"));
        slideDirectoryLabel.setText(Msg.get("ui.slideDirectory"));
        thumbnailPrefixLabel.setText(Msg.get("ui.thumbnailPrefix"));
        closeupPrefixLabel.setText(Msg.get("ui.closeupPrefix"));
        includeDirectories.setText(Msg.get("ui.includeDirectories"));
        userVariablesTable.setToolTipText(Msg.get("ui.userVariablesToolTip"));
        encodingLabel.setText(Msg.get("ui.encoding"));
        writeUTF8.setText(Msg.get("ui.writeUTF8"));
        writeUTF8.setToolTipText(Msg.get("ui.writeUTF8ToolTip"));
        textEncoding.setToolTipText(Msg.get("ui.textEncodingToolTip"));
        userVariablesTable.setHeaderNames(Msg.get("ui.userVariablesNameColumn"), Msg.get("ui.userVariablesValueColumn"));
    }

    /**
     * indexOfTab returns -1 for a panel not yet added, for example before populateWithDefaultTabs.
     * In that case nothing is renamed.
     */
    private void renameTab(JComponent comp, String newName){
        int index=buttonBarPane.indexOfTab(comp);
        if(index!=-1)
            buttonBarPane.setTitleAt(index, newName);
    }

    /**
     * Finds the advanced sub-tab by identity, not by equals, and stops at the first match. A panel
     * not found leaves all titles unchanged.
     */
    private void renameAdvancedTab(Component comp, String newName){
        for(int i=0;i<advancedPanel.getTabCount();i++){
            Component c=advancedPanel.getComponentAt(i);
            if(c==comp){
                advancedPanel.setTitleAt(i, newName);
                break;
            }
        }
    }

    /**
     * Returns the selected size as a string. The "..." entry becomes an empty string through
     * SmartComboBoxModel, so this returns "".
     */
    String getImageSize(){
        return imageSize.getSelectedItem().toString();
    }

    /**
     * Goes through SmartComboBoxModel, so passing "..." selects an empty value rather than that
     * entry.
     */
    void setImageSize(String size){
        imageSize.setSelectedItem(size);
    }

    String getThumbsSize(){
        return thumbSize.getSelectedItem().toString();
    }

    void setThumbsSize(String size){
        thumbSize.setSelectedItem(size);
    }

    boolean getLinkScaled(){
        return linkScaled.isSelected();
    }

    boolean getLinkOriginals(){
        return linkOriginals.isSelected();
    }

    boolean isLinkOriginalsViaScaled(){
        return linkOriginalsViaScaled.isSelected();
    }

    boolean getCopyOriginals(){
        return copyOriginals.isSelected();
    }

    /**
     * The window has no same-directory control, so the output never goes into the image directory.
     */
    boolean getSameDirectory(){
        return false;
    }

    String getDirectory(){
        return directory.getText();
    }

    String getOutputDirectory(){
        return outputDirectory.getText();
    }

    /**
     * Forwards to the frame; every directory edit, drop and chooser approval in this dialog ends
     * up here.
     */
    void directorySelected(){
        parent.directorySelected();
    }
    
    /**
     * Wraps a combo's original model and delegates every call to it, except that selecting "..."
     * selects an empty string instead. The list itself stays unchanged, so "..." remains visible
     * as an entry.
     */
    private static class SmartComboBoxModel implements ComboBoxModel{
        private ComboBoxModel theModel;
        
        public SmartComboBoxModel(JComboBox comp){
            // The wrapped model is captured when the wrapper is built. A model set on the combo
            // after that is not seen by this wrapper.
            theModel=comp.getModel();
        }

        /**
         * anItem must not be null, since toString is called on it before the comparison.
         */
        public void setSelectedItem(Object anItem) {
            if("...".equals(anItem.toString())) // NOI18N
                anItem="";
            theModel.setSelectedItem(anItem);
        }

        public Object getSelectedItem() {
            Object item=theModel.getSelectedItem();
            return item;
        }

        public int getSize() {
            return theModel.getSize();
        }

        public Object getElementAt(int index) {
            return theModel.getElementAt(index);
        }

        public void addListDataListener(ListDataListener l) {
            theModel.addListDataListener(l);
        }

        public void removeListDataListener(ListDataListener l) {
            theModel.removeListDataListener(l);
        }
        
    }

}
