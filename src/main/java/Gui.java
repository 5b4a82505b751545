/*
 * Builds the skin's settings panel. Combo boxes get their choices, every control gets a default,
 * and listeners keep dependent controls enabled or disabled and keep colour pickers and their hex
 * text fields in step. The controls are then arranged into tabbed ControlPanels. initGui fixes the
 * order of work: an optional version warning, setupDefaults, setupEventHandlers, mainLayout, and
 * finally the panel goes to the inherited window, which is packed. Defaults are applied before any
 * listener exists, so setupDefaults sets the starting enabled state of dependent controls itself,
 * matching what the listeners would compute from those defaults. All methods share the ui panel
 * and the fields inherited from CompiledScript, such as texts, engine, window and skinDirectory.
 */
import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.CompiledScript;
import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.Item;
import se.dradedex.util.LanguageMapper;
import se.dradedex.util.VersionNumber;

//
//----------------------- Class Gui ----------------------
//
// This class is responsable for defining the user interface
//
//--------------------------------------------------------

public class Gui extends CompiledScript
{

    /**
     * Choice items for the combo boxes, each pairing a key string with a label from the texts
     * bundle. Field initializers run after the superclass constructor returns, so texts must
     * already be set once super(album) is done. Several listeners test the selected index, not the
     * item, so the order in which setupDefaults adds these items to a combo is part of the logic.
     * TOP and ALIGN_TOP carry the same key and label but are separate objects, and so do BOTTOM
     * and ALIGN_BOTTOM.
     */
    private Item OMIT = new Item("omit", texts.getString("ui.t_omit"));
    private Item TOP = new Item("top", texts.getString("ui.t_top"));
    private Item BOTTOM = new Item("bottom", texts.getString("ui.t_bottom"));
    private Item BOTHSIDES = new Item("bothsides", texts.getString("ui.t_bothSides"));
    private Item NONE = new Item("none", texts.getString("ui.t_none"));
    private Item THIS = new Item("this", texts.getString("ui.t_this"));
    private Item DEFAULT = new Item("default", texts.getString("ui.t_default"));
    private Item ONPAGE = new Item("onpage", texts.getString("ui.t_onPage"));
    private Item POPUPPAGE = new Item("popuppage", texts.getString("ui.t_popupPage"));
    private Item ALIGN_LEFT = new Item("left", texts.getString("ui.t_left"));
    private Item ALIGN_CENTER = new Item("center", texts.getString("ui.t_center"));
    private Item ALIGN_RIGHT = new Item("right", texts.getString("ui.t_right"));
    private Item ALIGN_TOP = new Item("top", texts.getString("ui.t_top"));
    private Item ALIGN_BOTTOM = new Item("bottom", texts.getString("ui.t_bottom"));
    private Item SM_GRAPHIC = new Item("graphic", texts.getString("ui.t_smGraphic"));
    private Item SM_SIMPLE = new Item("simple", texts.getString("ui.t_smSimple"));
    private Item IMNAV2 = new Item("imnav2", texts.getString("ui.t_prevNext"));
    private Item IMNAV3 = new Item("imnav3", texts.getString("ui.t_prevIndexNext"));
    private Item EMP_FIRST = new Item("first", texts.getString("ui.t_firstImage"));
    private Item EMP_FOLDERICON = new Item("foldericon", texts.getString("ui.t_folderIcon"));
    private Item PRINTING_NONE = new Item("none", texts.getString("ui.t_printingNone"));
    /**
     * The print service items use fixed labels instead of bundle texts. In ui.printing they follow
     * PRINTING_NONE in this order, which gives them indexes 1, 2 and 3, the values the printing
     * listener checks.
     */
    private Item PRINTING_DIGIBUG = new Item("digibug", "www.digibug.com (USA)");
    private Item PRINTING_SHUTTERFLY = new Item("shutterfly", "shutterfly.com (USA)");
    private Item PRINTING_PHOTOBOX = new Item("photobox", "photobox.co.uk (Europe)");
    
    /**
     * The guestbook warning is shown only once in a session.
     */
    private boolean guestBookWarning = true;
    
    /**
     * Holds every control this class configures. It is created once in the constructor, then
     * filled, wired and laid out by initGui, which finally passes it to window.setSkinUI.
     */
    public SkinPanel ui = null;
    
    
    /**
     * Only creates the controls. They have no items, defaults, listeners or place in a layout
     * until initGui runs.
     */
    public Gui(AlbumBean album)
    {
        super(album);
        ui = new SkinPanel(album);
    }
    
    
    /**
     * Sets up the defaults, the listeners and the layout of the controls, then installs the skin UI.
     */
    
    public void initGui()
    {
        // Versioning check
        String version = generator.substring(generator.indexOf(' ')+1);
        // Versions are compared part by part as numbers, so "6.0.5" sorts before "6.1" and "10.0"
        // after it. The dialog is only a warning; setup continues either way.
        if (new VersionNumber(version).compareTo(new VersionNumber("6.1")) < 0)
        {
            // The version is the text after the first space in generator. With no space, indexOf
            // returns -1 and the whole string is used. For example, a generator of "App 6.0.5"
            // gives "6.0.5", which compares below 6.1 and brings up this modal dialog. The dialog
            // blocks until it is dismissed.
            JOptionPane.showMessageDialog(window, "Chameleon v4.03 " +
                    "requires MileNix 6.1 at least. Please upgrade to the latest version at http://milenix.net",
                    "Version warning", JOptionPane.WARNING_MESSAGE);
        }
        
        // Must come before setupEventHandlers. Selecting default combo items fires action events,
        // and because no listener is attached yet, those selections run none of the enable/disable
        // logic. That is why setupDefaults sets enabled states directly.
        setupDefaults();
        // The listeners capture ui and the inherited window rather than any panel, so they work
        // wherever mainLayout later places the controls.
        setupEventHandlers();
        // Until this runs, the ui controls exist but sit in no container, so nothing would show in
        // the skin panel.
        mainLayout();
        
        // Handing the finished panel to the host window comes after layout. pack then sizes the
        // window to the preferred size of its contents, including the tabbed pane just added.
        window.setSkinUI(ui);
        window.pack();
    }
    
        
    /**
     * The tab order below is the order the user sees. Each create method returns a new
     * ControlPanel built around controls that already exist in ui.
     */
    private void mainLayout()
    {
        JTabbedPane tp = new JTabbedPane();
        
        // A Swing component can have only one parent. Placing a ui control into a second panel
        // would silently take it out of the first, so each control belongs in exactly one create
        // method.
        tp.addTab(texts.getString("ui.t_general"), createGeneralPanel());
        tp.addTab(texts.getString("ui.t_albumInfo"), createAlbumInfoPanel());
        tp.addTab(texts.getString("ui.t_indexPage"), createIndexPanel());
        tp.addTab(texts.getString("ui.t_thumbs"), createThumbsPanel());
        tp.addTab(texts.getString("ui.t_slidePage"), createSlidePanel());
        // The only tab title here whose bundle key lacks the ui.t_ prefix.
        tp.addTab(texts.getString("images"), createImagesPanel());
        tp.addTab(texts.getString("ui.t_meta"), createMetaPanel());
        tp.addTab(texts.getString("ui.t_filter"), createFilterPanel());
        tp.addTab(texts.getString("ui.t_about"), createAboutPanel());
        
        // The constraint string is read by the layout of SkinPanel. The whole tabbed pane goes
        // into ui as one child.
        ui.add("vtop hfill vfill", tp);
    }
    
    
    /**
     * Fills the language combo from the property files in the skin's texts folder, with a default
     * entry first. It then preselects the entry whose code matches the JVM default locale's
     * language.
     */
    private void addLanguages(JComboBox c)
    {
        // The language code of the JVM default locale, such as "en". The loop below compares it
        // against the lowercased codes taken from file names.
        String lang = Locale.getDefault().getLanguage();
        ArrayList<String> langs = new ArrayList<String>();
        
        // Find Language properties
        File files[] = new File(skinDirectory, "texts").listFiles();
        // Only names of the form texts_<code>.properties add a code. Other files in the folder are
        // ignored.
        for (int i=0;i<files.length;i++)
        {
            int j;
            // Lowercasing makes the prefix and suffix checks case-insensitive and lowercases the
            // code too, so texts_en_US.properties gives "en_us".
            String name = files[i].getName().toLowerCase();
            // j must be greater than 6 for the code to be non-empty. For texts_de.properties,
            // ".properties" starts at 8 and substring(6, 8) gives "de". For texts_.properties it
            // starts at 6, so the file is skipped.
            if (name.startsWith("texts_") && ((j=name.indexOf(".properties")) > 6))
            {
                langs.add(name.substring(6, j));
            }
        }
        
        // Sorts by code, not by display name, so the combo lists languages in code order.
        Collections.sort(langs);
        
        // Add Java default language
        c.addItem(new Item(System.getProperty("user.language"), "<default>"));
        
        // Add all langs
        for (int i=0;i<langs.size();i++)
        {
            // Index 0 of the combo holds the default entry, keyed by the user.language system
            // property. Language i of the sorted list therefore sits at combo index i + 1.
            String l = (String)langs.get(i);
            c.addItem(new Item(l, LanguageMapper.getFullName(l)));
            
            // When the locale's language has its own file, that entry replaces the default as the
            // selection. Otherwise the default entry stays selected, because the first item added
            // to an empty combo becomes selected.
            if (lang.equals(l))
            {
                c.setSelectedIndex(i+1);
            }
        }
    }
    

    /**
     * Populates each combo's choices and gives each control its text, initial selection and
     * initial enabled state. The groups follow the tabs roughly, though includeNavHelp, shown on
     * the album info tab, is set next to the language. The enabled states chosen here must agree
     * with the listener rules in setupEventHandlers, since those listeners only react to later
     * user actions.
     */
    private void setupDefaults()
    {
        // The default-locale preselection happens inside addLanguages, so nothing needs selecting
        // here.
        addLanguages(ui.language);
        ui.includeNavHelp.addItem(OMIT);
        ui.includeNavHelp.addItem(ONPAGE);
        ui.includeNavHelp.addItem(POPUPPAGE);
        ui.includeNavHelp.setSelectedItem(POPUPPAGE);
        // Starts disabled because newLabel is set unselected below. After that, the newLabel
        // listener mirrors the checkbox into this field.
        ui.newLabelDaysCount.setEnabled(false);

        // The order NONE, THIS, DEFAULT matters. The useUpLink listener enables upLink only at
        // index 1, which is THIS. Since THIS is the default, upLink starts enabled.
        ui.useUpLink.addItem(NONE);
        ui.useUpLink.addItem(THIS);
        ui.useUpLink.addItem(DEFAULT);
        ui.useUpLink.setSelectedItem(THIS);
        // Defaults to the index page one folder up, built from the engine's page name and
        // extension. For example, "index" and ".html" give "../index.html".
        ui.upLink.setText("../" + engine.getIndexPageName() + engine.getPageExtension());
        
        ui.printprompt.setText(texts.getString("ui.t_printService"));
        ui.printing.addItem(PRINTING_NONE);
        ui.printing.addItem(PRINTING_DIGIBUG);
        ui.printing.addItem(PRINTING_SHUTTERFLY);
        ui.printing.addItem(PRINTING_PHOTOBOX);
        // Starts disabled to match PRINTING_NONE, the first item added and so the initial
        // selection. The printing listener enables this field only for the services at indexes 1
        // and 3.
        ui.companyId.setText("1010432");
        ui.companyId.setEnabled(false);
        ui.printingPosition.addItem(TOP);
        ui.printingPosition.addItem(BOTTOM);
        ui.printingPosition.setSelectedItem(TOP);
        // Like the ID field, the position starts disabled because no service is selected. The
        // printing listener enables it for any index above 0.
        ui.printingPosition.setEnabled(false);
        
        ui.markOfTheWeb.setSelected(true);
        ui.markOfTheWeb.setText(texts.getString("ui.t_markOfTheWeb"));
        
        ui.newLabel.setSelected(false);
        ui.newLabel.setText(texts.getString("ui.t_useNewLabel"));
        ui.newLabelDaysCount.setText("14");
        ui.customScrollbars.setSelected(true);
        ui.customScrollbars.setText(texts.getString("ui.t_customScrollbars"));
        ui.customScrollbars.setToolTipText(texts.getString("ui.t_worksWithIE"));

        // addSubStyles resets the combo to "default" plus any substyles of the current style. The
        // combo is enabled only when more than one item is present, which means at least one
        // substyle was found. The style-change listener repeats this same pair of calls.
        addSubStyles(ui.subStyle);
        ui.subStyle.setEnabled(ui.subStyle.getItemCount() > 1);
        // Font choices are CSS font-family lists kept as plain strings. Nothing is explicitly
        // selected, so the first list added becomes the selection.
        ui.fontFamily.addItem("Verdana, Arial, sans-serif");
        ui.fontFamily.addItem("Georgia, Times New Roman, serif");
        ui.fontFamily.addItem("Trebuchet MS");
        ui.fontFamily.addItem("Arial, Helvetica, sans-serif");
        ui.fontFamily.addItem("Times New Roman, Times, serif");
        ui.fontFamily.addItem("Courier New, Courier, mono");
        ui.fontFamily.addItem("Geneva, Arial, sans-serif");
        ui.fontFamily.addItem("Comic Sans MS, sans-serif");
        ui.fontSize.setText("12");
        ui.fieldSep.setText("|");
        ui.generalManual.setText(texts.getString("ui.t_help"));
        ui.generalManual.setURL("file://"+skinDirectory+"/help/general.html");

        ui.albuminfoInTable.setText(texts.getString("ui.t_showInTable"));
        ui.albuminfoInTable.setSelected(true);
        ui.showTotalImages.setText(texts.getString("ui.t_showTotalImages"));
        ui.showTotalImages.setSelected(true);
        ui.showLastUpdate.setText(texts.getString("ui.t_showLastUpdate"));
        ui.showLastUpdate.setSelected(true);
        ui.homepageDesc1.setToolTipText("E.g.: Visit my homepage!");
        ui.homepageLink1.setToolTipText("E.g.: http://www.mypage.com");
        ui.homepageTarget1.setText(texts.getString("ui.t_newWindow"));
        ui.homepageTarget1.setSelected(true);
        ui.homepageDesc2.setToolTipText("E.g.: Write me!");
        ui.homepageLink2.setToolTipText("E.g.: mailto:itsme@mypage.com");
        ui.homepageTarget2.setText(texts.getString("ui.t_newWindow"));
        ui.homepageTarget2.setSelected(true);
        ui.albuminfoManual.setText(texts.getString("ui.t_help"));
        ui.albuminfoManual.setURL("file://"+skinDirectory+"/help/albuminfo.html");

        ui.includeIndexSlideShow.setText(texts.getString("ui.t_includeSlideshow"));
        ui.includeIndexSlideShow.setSelected(false);
        ui.indexSlideShowDelay.setText("4");
        // Delay and loop start disabled because includeIndexSlideShow starts unselected. The
        // includeIndexSlideShow listener mirrors the checkbox into both.
        ui.indexSlideShowDelay.setEnabled(false);
        ui.indexSlideShowLoop.setText(texts.getString("ui.t_slideshowLoop"));
        ui.indexSlideShowLoop.setSelected(false);
        ui.indexSlideShowLoop.setEnabled(false);
        ui.useIndexPageTransition.setText(texts.getString("ui.t_pageTrans"));
        ui.useIndexPageTransition.setSelected(false);
        ui.useIndexPageTransition.setToolTipText(texts.getString("ui.t_worksWithIE"));
        ui.indexPageTransitionDelay.setText("0.5");
        // Starts disabled because useIndexPageTransition starts unselected. The listener for that
        // checkbox enables it later.
        ui.indexPageTransitionDelay.setEnabled(false);
        ui.indexLinksPosition.addItem(OMIT);
        ui.indexLinksPosition.addItem(TOP);
        ui.indexLinksPosition.addItem(BOTTOM);
        // TOP is at index 1, so the indexLinksPosition listener's rule (enabled above index 0)
        // leaves indexLinksCount enabled, as it is by default.
        ui.indexLinksPosition.setSelectedItem(TOP);
        ui.indexLinksCount.setText("10");
        ui.includeIndexGuestBook.setText(texts.getString("ui.t_guestBook"));
        ui.includeIndexGuestBook.setSelected(false);
        
        ui.folderCommentPosition.addItem(OMIT);
        ui.folderCommentPosition.addItem(TOP);
        ui.folderCommentPosition.addItem(BOTTOM);
        ui.folderCommentPosition.setSelectedItem(TOP);
        // No default is selected, so OMIT, the first item, stays selected. That is why type, file
        // name, size and omit-thumb below all start disabled, matching what the empPicPosition
        // listener computes for index 0.
        ui.empPicPosition.addItem(OMIT);
        ui.empPicPosition.addItem(ALIGN_TOP);
        ui.empPicPosition.addItem(ALIGN_LEFT);
        ui.empPicPosition.addItem(ALIGN_RIGHT);
        // Item order THIS, EMP_FIRST, EMP_FOLDERICON. The listeners treat index 0 as the case that
        // enables empPicFileName and disables empPicOmitThumb, and any later index as the reverse.
        ui.empPicType.addItem(THIS);
        ui.empPicType.addItem(EMP_FIRST);
        ui.empPicType.addItem(EMP_FOLDERICON);
        ui.empPicType.setEnabled(false);
        ui.empPicFileName.setText("enhanced.jpg");
        ui.empPicFileName.setEnabled(false);
        ui.empPicWidth.setText("320");
        ui.empPicWidth.setEnabled(false);
        ui.empPicHeight.setText("240");
        ui.empPicHeight.setEnabled(false);
        ui.empPicOmitThumb.setText(texts.getString("ui.t_omitThumb"));
        // Starts selected but disabled. It becomes editable only once a position other than OMIT
        // and a type other than THIS are both chosen.
        ui.empPicOmitThumb.setSelected(true);
        ui.empPicOmitThumb.setEnabled(false);
        ui.indexManual.setText(texts.getString("ui.t_help"));
        ui.indexManual.setURL("file://"+skinDirectory+"/help/indexpage.html");

        ui.largeThumbs.setText(texts.getString("ui.t_largeThumbs"));
        ui.largeThumbs.setSelected(false);
        ui.thumbSpacing.setText("6");
        ui.thumbBorderWidth.setText("1");
        ui.thumbBorderColor.setTitle(texts.getString("ui.t_normal"));
        ui.thumbBorderColor.setColor("#aaaaaa");
        ui.thumbBorderColor.setToolTipText(texts.getString("ui.t_normal"));
        // Each hex field is seeded from getHTMLColor after setColor, so its text matches the
        // picker's own formatting rather than the literal given to setColor.
        ui.thumbBorderColorHex.setText(ui.thumbBorderColor.getHTMLColor());
        ui.thumbBorderColorHover.setTitle(texts.getString("ui.t_hover"));
        // The hover colour is set directly here, not derived through getHoverColor. Only a later
        // change to thumbBorderColor recomputes it from the normal colour.
        ui.thumbBorderColorHover.setColor("#ffffff");
        ui.thumbBorderColorHover.setToolTipText(texts.getString("ui.t_hover"));
        ui.thumbBorderColorHoverHex.setText(ui.thumbBorderColorHover.getHTMLColor());
        ui.slideMount.addItem(NONE);
        ui.slideMount.addItem(SM_GRAPHIC);
        ui.slideMount.addItem(SM_SIMPLE);
        // The order NONE, SM_GRAPHIC, SM_SIMPLE matters. The slideMount listener enables
        // thumbPadding only above index 1, that is for SM_SIMPLE. With SM_GRAPHIC as the default,
        // padding starts disabled.
        ui.slideMount.setSelectedItem(SM_GRAPHIC);
        ui.thumbPadding.setText("12");
        ui.thumbPadding.setEnabled(false);
        ui.forceLinkToEmptyFolders.setText(texts.getString("ui.t_forceLinkToEmptyFolders"));
        ui.forceLinkToEmptyFolders.setSelected(false);
        ui.showThumbTitle.setText(texts.getString("ui.t_showThumbTitle"));
        ui.showThumbTitle.setSelected(true);
        ui.grayscaleEffect.setText(texts.getString("ui.t_grayscaleEffect"));
        ui.grayscaleEffect.setSelected(false);
        ui.grayscaleEffect.setToolTipText(texts.getString("ui.t_worksWithIE"));

        ui.ttPosition.addItem(ALIGN_BOTTOM);
        ui.ttPosition.addItem(ALIGN_RIGHT);
        ui.ttPosition.setSelectedItem(ALIGN_BOTTOM);
        ui.ttNumber.setText(texts.getString("ui.t_number"));
        ui.ttNumber.setSelected(false);
        ui.ttLabel.setText(texts.getString("ui.t_label"));
        ui.ttLabel.setSelected(false);
        ui.ttFileName.setText(texts.getString("ui.t_fileName"));
        ui.ttFileName.setSelected(false);
        ui.ttDate.setText(texts.getString("ui.t_date"));
        ui.ttDate.setSelected(false);
        ui.ttComment.setText(texts.getString("ui.t_comment"));
        ui.ttComment.setSelected(false);
        ui.ttSize.setText(texts.getString("ui.t_size"));
        ui.ttSize.setSelected(false);
        ui.ttFolderName.setText(texts.getString("ui.t_folderName"));
        ui.ttFolderName.setSelected(true);
        ui.ttImageCount.setText(texts.getString("ui.t_imageCount"));
        ui.ttImageCount.setSelected(false);
        ui.ttUseLabelIfNoComment.setText(texts.getString("ui.t_useLabelIfNoComment"));
        ui.ttUseLabelIfNoComment.setSelected(true);
        // The comment sub-options start disabled because ttComment starts unselected. The
        // ttComment listener enables them, and enables the length field only when abbreviation is
        // also selected.
        ui.ttUseLabelIfNoComment.setEnabled(false);
        ui.ttAbbreviateComment.setText(texts.getString("ui.t_abbreviateComment"));
        ui.ttAbbreviateComment.setSelected(true);
        ui.ttAbbreviateComment.setEnabled(false);
        ui.ttAbbreviateCommentLength.setText("60");
        ui.ttAbbreviateCommentLength.setEnabled(false);
        ui.thumbsManual.setText(texts.getString("ui.t_help"));
        ui.thumbsManual.setURL("file://"+skinDirectory+"/help/thumbs.html");

        ui.includeSlideShow.setText(texts.getString("ui.t_includeSlideshow"));
        ui.includeSlideShow.setSelected(true);
        ui.slideShowDelay.setText("3");
        ui.slideShowLoop.setText(texts.getString("ui.t_slideshowLoop"));
        ui.slideShowLoop.setSelected(false);
        ui.usePageTransition.setText(texts.getString("ui.t_pageTrans"));
        ui.usePageTransition.setSelected(true);
        ui.usePageTransition.setToolTipText(texts.getString("ui.t_worksWithIE"));
        ui.pageTransitionDelay.setText("0.5");
        ui.includeGuestBook.setText(texts.getString("ui.t_guestBook"));
        ui.includeGuestBook.setSelected(false);
        ui.imageBorderWidth.setText("1");
        ui.imageBorderColor.setColor("#ffffff");
        ui.imageBorderColor.setToolTipText(texts.getString("ui.t_color"));
        ui.imageBorderColorHex.setText(ui.imageBorderColor.getHTMLColor());
        // When the inherited grid has rows, the slide link count defaults to one page of
        // thumbnails: 4 columns by 3 rows gives "12". When rows is 0 or negative, it falls back to
        // 20.
        ui.slideLinksCount.setText(String.valueOf(rows > 0 ? cols * rows: 20));
        ui.slideLinksPosition.addItem(OMIT);
        ui.slideLinksPosition.addItem(TOP);
        ui.slideLinksPosition.addItem(BOTTOM);
        // BOTTOM is at index 2, so slideLinksCount, which starts enabled, agrees with the
        // slideLinksPosition listener's rule.
        ui.slideLinksPosition.setSelectedItem(BOTTOM);
        ui.thumbsPosition.addItem(OMIT);
        ui.thumbsPosition.addItem(TOP);
        ui.thumbsPosition.addItem(BOTTOM);
        ui.thumbsPosition.addItem(BOTHSIDES);
        // BOTHSIDES is index 3. Any index above 0 keeps thumbsCount and thumbsSize enabled, so
        // their default enabled state fits.
        ui.thumbsPosition.setSelectedItem(BOTHSIDES);
        ui.thumbsCount.setText("5");
        ui.thumbsSize.setText("48");
        ui.embedMovies.setText(texts.getString("ui.t_embedMovies"));
        // embedMovies starts selected, so the four movie fields keep their default enabled state.
        // The embedMovies listener updates them together when the box is clicked.
        ui.embedMovies.setSelected(true);
        ui.movieAutoPlay.setText(texts.getString("ui.t_autoPlay"));
        ui.movieAutoPlay.setSelected(true);
        ui.movieWidth.setText("640");
        ui.movieHeight.setText("480");
        ui.movieScaleToFit.setText(texts.getString("ui.t_scaleToFit"));
        ui.movieScaleToFit.setSelected(true);
        ui.voiceAnnotations.setText(texts.getString("ui.t_voiceAnnotations"));
        ui.voiceAnnotations.setSelected(true);
        ui.slideManual.setText(texts.getString("ui.t_help"));
        ui.slideManual.setURL("file://"+skinDirectory+"/help/slidepage.html");

        ui.tsTextPosition.addItem(OMIT);
        ui.tsTextPosition.addItem(TOP);
        ui.tsTextPosition.addItem(BOTTOM);
        // With BOTTOM selected and tsComment selected, every slide text option, including
        // tsUseLabelIfNoComment, starts enabled. This matches the tsTextPosition listener.
        ui.tsTextPosition.setSelectedItem(BOTTOM);
        ui.tsNumber.setText(texts.getString("ui.t_number"));
        ui.tsNumber.setSelected(false);
        ui.tsComment.setText(texts.getString("ui.t_comment"));
        ui.tsComment.setSelected(true);
        ui.tsLabel.setText(texts.getString("ui.t_label"));
        ui.tsLabel.setSelected(false);
        ui.tsFileName.setText(texts.getString("ui.t_fileName"));
        ui.tsFileName.setSelected(false);
        ui.tsDate.setText(texts.getString("ui.t_date"));
        ui.tsDate.setSelected(false);
        ui.tsSize.setText(texts.getString("ui.t_size"));
        ui.tsSize.setSelected(false);
        ui.tsUseLabelIfNoComment.setText(texts.getString("ui.t_useLabelIfNoComment"));
        ui.tsUseLabelIfNoComment.setSelected(true);
        ui.copyProtection.setText(texts.getString("ui.t_copyProtection"));
        ui.copyProtection.setSelected(false);
        ui.imageNavigation.addItem(NONE);
        ui.imageNavigation.addItem(IMNAV2);
        ui.imageNavigation.addItem(IMNAV3);
        // Defaults to the three-link navigation item. No listener depends on this combo's index.
        ui.imageNavigation.setSelectedItem(IMNAV3);
        ui.imagesManual.setText(texts.getString("ui.t_help"));
        ui.imagesManual.setURL("file://"+skinDirectory+"/help/images.html");

        ui.exifPosition.addItem(TOP);
        ui.exifPosition.addItem(BOTTOM);
        ui.exifPosition.setSelectedItem(BOTTOM);
        ui.showExif.setText(texts.getString("ui.t_exif"));
        // showExif starts selected and its checkboxes keep their default enabled state. showIptc
        // and showXp start unselected, so their checkboxes are disabled further down through
        // setIptcEnabled and setXpEnabled.
        ui.showExif.setSelected(true);
        ui.exifPhotographer.setText(texts.getString("photographer"));
        ui.exifPhotographer.setSelected(true);
        ui.exifCamera.setText(texts.getString("camera"));
        ui.exifCamera.setSelected(true);
        ui.exifDate.setText(texts.getString("date"));
        ui.exifDate.setSelected(true);
        ui.exifResolution.setText(texts.getString("resolution"));
        ui.exifResolution.setSelected(true);
        ui.exifIsoSetting.setText(texts.getString("isoSetting"));
        ui.exifIsoSetting.setSelected(true);
        ui.exifExposureMode.setText(texts.getString("exposureMode"));
        ui.exifExposureMode.setSelected(false);
        ui.exifExposureBias.setText(texts.getString("exposureBias"));
        ui.exifExposureBias.setSelected(false);
        ui.exifExposureTime.setText(texts.getString("exposureTime"));
        ui.exifExposureTime.setSelected(true);
        ui.exifAperture.setText(texts.getString("aperture"));
        ui.exifAperture.setSelected(true);
        ui.exifFocalLength.setText(texts.getString("focalLength"));
        ui.exifFocalLength.setSelected(true);
        ui.exifWhiteBalance.setText(texts.getString("whiteBalance"));
        ui.exifWhiteBalance.setSelected(false);
        ui.exifFlash.setText(texts.getString("flash"));
        ui.exifFlash.setSelected(false);
        ui.showIptc.setText(texts.getString("ui.t_iptc"));
        ui.showIptc.setSelected(false);
        ui.iptcCaption.setText(texts.getString("iptc.caption"));
        ui.iptcCaption.setSelected(true);
        ui.iptcAuthor.setText(texts.getString("iptc.author"));
        ui.iptcAuthor.setSelected(true);
        ui.iptcHeadline.setText(texts.getString("iptc.headline"));
        ui.iptcHeadline.setSelected(true);
        ui.iptcObjectName.setText(texts.getString("iptc.objectName"));
        ui.iptcObjectName.setSelected(true);
        ui.iptcLocation.setText(texts.getString("iptc.location"));
        ui.iptcLocation.setSelected(true);
        ui.iptcCountry.setText(texts.getString("iptc.country"));
        ui.iptcCountry.setSelected(true);
        ui.iptcProvince.setText(texts.getString("iptc.province"));
        ui.iptcProvince.setSelected(true);
        ui.iptcCity.setText(texts.getString("iptc.city"));
        ui.iptcCity.setSelected(true);
        ui.iptcCategory.setText(texts.getString("iptc.category"));
        ui.iptcCategory.setSelected(true);
        ui.iptcSource.setText(texts.getString("iptc.source"));
        ui.iptcSource.setSelected(true);
        ui.iptcKeywords.setText(texts.getString("iptc.keywords"));
        ui.iptcKeywords.setSelected(true);
        ui.iptcCopyright.setText(texts.getString("iptc.copyright"));
        ui.iptcCopyright.setSelected(true);
        ui.showXp.setText(texts.getString("ui.t_xpData"));
        ui.showXp.setSelected(false);
        ui.xpTitle.setText(texts.getString("title"));
        ui.xpTitle.setSelected(true);
        ui.xpSubject.setText(texts.getString("subject"));
        ui.xpSubject.setSelected(true);
        ui.xpKeywords.setText(texts.getString("keywords"));
        ui.xpKeywords.setSelected(true);
        ui.xpComment.setText(texts.getString("comment"));
        ui.xpComment.setSelected(true);
        ui.metaManual.setText(texts.getString("ui.t_help"));
        ui.metaManual.setURL("file://"+skinDirectory+"/help/metadata.html");

        ui.emSquareThumbs.setText(texts.getString("ui.t_emSquare"));
        ui.emSquareThumbs.setSelected(false);
        ui.grayscaleThumbs.setText(texts.getString("ui.t_grayscale"));
        ui.grayscaleThumbs.setSelected(false);
        ui.colorMapThumbs.setText(texts.getString("ui.t_colorMap"));
        ui.colorMapThumbs.setSelected(false);
        ui.colorMapDarkColorThumbs.setTitle(texts.getString("ui.t_dark"));
        ui.colorMapDarkColorThumbs.setToolTipText(texts.getString("ui.t_dark"));
        ui.colorMapDarkColorThumbs.setColor("#241c0b");
        ui.colorMapDarkColorThumbsHex.setText(ui.colorMapDarkColorThumbs.getHTMLColor());
        ui.colorMapMediumColorThumbs.setTitle(texts.getString("ui.t_medium"));
        ui.colorMapMediumColorThumbs.setToolTipText(texts.getString("ui.t_medium"));
        ui.colorMapMediumColorThumbs.setColor("#887f64");
        ui.colorMapMediumColorThumbsHex.setText(ui.colorMapMediumColorThumbs.getHTMLColor());
        ui.colorMapLightColorThumbs.setTitle(texts.getString("ui.t_light"));
        ui.colorMapLightColorThumbs.setToolTipText(texts.getString("ui.t_light"));
        ui.colorMapLightColorThumbs.setColor("#f6eecb");
        ui.colorMapLightColorThumbsHex.setText(ui.colorMapLightColorThumbs.getHTMLColor());
        ui.zoomThumbs.setText(texts.getString("ui.t_zoom"));
        ui.zoomThumbs.setSelected(false);
        ui.zoomPercent.setText("30");
        ui.emSquareSlides.setText(texts.getString("ui.t_emSquare"));
        ui.emSquareSlides.setSelected(false);
        ui.grayscaleSlides.setText(texts.getString("ui.t_grayscale"));
        ui.grayscaleSlides.setSelected(false);
        ui.colorMapSlides.setText(texts.getString("ui.t_colorMap"));
        ui.colorMapSlides.setSelected(false);
        ui.colorMapDarkColorSlides.setTitle(texts.getString("ui.t_dark"));
        ui.colorMapDarkColorSlides.setToolTipText(texts.getString("ui.t_dark"));
        ui.colorMapDarkColorSlides.setColor("#241c0b");
        ui.colorMapDarkColorSlidesHex.setText(ui.colorMapDarkColorSlides.getHTMLColor());
        ui.colorMapMediumColorSlides.setTitle(texts.getString("ui.t_medium"));
        ui.colorMapMediumColorSlides.setToolTipText(texts.getString("ui.t_medium"));
        ui.colorMapMediumColorSlides.setColor("#887f64");
        ui.colorMapMediumColorSlidesHex.setText(ui.colorMapMediumColorSlides.getHTMLColor());
        ui.colorMapLightColorSlides.setTitle(texts.getString("ui.t_light"));
        ui.colorMapLightColorSlides.setToolTipText(texts.getString("ui.t_light"));
        ui.colorMapLightColorSlides.setColor("#f6eecb");
        ui.colorMapLightColorSlidesHex.setText(ui.colorMapLightColorSlides.getHTMLColor());
        ui.zoomSlides.setText(texts.getString("ui.t_zoom"));
        ui.zoomSlides.setSelected(false);
        ui.zoomPercentSlides.setText("30");
        ui.watermarkColor.setTitle(texts.getString("ui.t_color"));
        ui.watermarkColor.setToolTipText(texts.getString("ui.t_color"));
        ui.watermarkColor.setColor("#ffffff");
        // The watermark font list comes from the fonts installed on this machine, so its contents
        // differ between systems.
        String fontNames[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        // String's natural order is case-sensitive, so names starting with capitals sort before
        // lowercase ones.
        Arrays.sort(fontNames);
        // Cleared first so that only the installed families appear, each once.
        ui.watermarkFont.removeAllItems();
        
        for (int i=0;i<fontNames.length;i++)
        {
            ui.watermarkFont.addItem(fontNames[i]);
        }
        // For a non-editable combo, selecting a value that is not in the list leaves the current
        // selection unchanged. If no Arial family is installed, the first sorted font stays
        // selected.
        ui.watermarkFont.setSelectedItem("Arial");
        
        ui.watermarkSize.setText("36");
        ui.watermarkHorAlign.addItem(ALIGN_LEFT);
        ui.watermarkHorAlign.addItem(ALIGN_CENTER);
        ui.watermarkHorAlign.addItem(ALIGN_RIGHT);
        ui.watermarkHorAlign.setSelectedItem(ALIGN_RIGHT);
        ui.watermarkVertAlign.addItem(ALIGN_TOP);
        ui.watermarkVertAlign.addItem(ALIGN_CENTER);
        ui.watermarkVertAlign.addItem(ALIGN_BOTTOM);
        ui.watermarkVertAlign.setSelectedItem(ALIGN_BOTTOM);
        ui.watermarkMargin.setText("20");
        ui.watermarkOpacity.setText("10");
        // The tooltip tells the user where a logo file name without a folder is looked for, built
        // from the inherited programDirectory.
        ui.logoFileName.setToolTipText(texts.getString("ui.t_defaultFolder") + ": " + programDirectory + "/res");
        ui.logoHorAlign.addItem(ALIGN_LEFT);
        ui.logoHorAlign.addItem(ALIGN_CENTER);
        ui.logoHorAlign.addItem(ALIGN_RIGHT);
        ui.logoHorAlign.setSelectedItem(ALIGN_RIGHT);
        ui.logoVertAlign.addItem(ALIGN_TOP);
        ui.logoVertAlign.addItem(ALIGN_CENTER);
        ui.logoVertAlign.addItem(ALIGN_BOTTOM);
        ui.logoVertAlign.setSelectedItem(ALIGN_BOTTOM);
        ui.logoMargin.setText("20");
        ui.filterManual.setText(texts.getString("ui.t_help"));
        ui.filterManual.setURL("file://"+skinDirectory+"/help/filters.html");

        // Brings the IPTC and XP checkboxes into line with showIptc and showXp being unselected.
        // The EXIF boxes need no such call because showExif starts selected.
        setIptcEnabled(false);
        setXpEnabled(false);
            
        // The About tab's labels and link targets are fixed strings rather than bundle texts,
        // apart from homePageText and homePageLink.
        ui.skinVersionLabel.setText("Chameleon v4.03");
        ui.skinAuthor.setText("Sam Skinmaker");
        ui.userManual.setText("/help/help.html");
        ui.userManual.setURL("file://"+skinDirectory+"/help/help.html");
        ui.history.setText("/help/history.html");
        ui.history.setURL("file://"+skinDirectory+"/help/history.html");
        ui.forum.setText("MileNix Community Forum");
        ui.forum.setURL("http://milenix.net/forum/forum.jspa?forumID=24");
        ui.repository.setText("Skin Repository");
        ui.repository.setURL("http://skinrepository.example/default.asp?Action=viewskin&GUID={9F5EDEA9-3A37-44AE-88AC-26B5E20102C4}");
        ui.flvPlayer.setText("Pat Videocoder");
        ui.flvPlayer.setURL("http://flvplayer.example/?item=Flash_Video_Player");
        ui.guestBookCredit.setText("Robin Guestwriter");
        ui.guestBookCredit.setURL("http://www.kirupa.com/web/xml_guestbook.htm");
        // Swing renders a label's text as HTML when it begins with <html>, which lets the
        // localized homepage text wrap inside the label.
        ui.homePageText.setText("<html>"+texts.getString("ui.t_homepageText")+"</html>");
        ui.homePageLink.setText(texts.getString("ui.t_clickHere"));
        ui.homePageLink.setURL("http://skinmaker.example");
    }
    
    
    /**
     * Builds the general tab: rows for language, up link, mark of the web and new label, then a
     * titled design group, a titled print service group and the help button. ControlPanel reads
     * each constraint string passed to add.
     */
    private ControlPanel createGeneralPanel()
    {
        ControlPanel c = new ControlPanel("");
        c.setBorder(javax.swing.BorderFactory.createEmptyBorder());
        
        c.add("", new JLabel(texts.getString("ui.t_language")));
        c.add("", ui.language);
        c.add("br", new JLabel(texts.getString("ui.t_upLink")));
        c.add("", ui.useUpLink);
        c.add("hfill", ui.upLink);
        c.add("br", ui.markOfTheWeb);
        c.add("br", ui.newLabel);
        c.add("", ui.newLabelDaysCount);
        c.add("", new JLabel(texts.getString("ui.t_days")));

        // A ControlPanel built with a title string forms a titled group. Its children are placed
        // first, then the group goes into c as a single control. The spaces around the title keep
        // its text apart from the group's border.
        ControlPanel c2 = new ControlPanel(" "+texts.getString("ui.t_design")+" ");
        c2.add("", new JLabel(texts.getString("ui.t_subStyle")));
        c2.add("tab", ui.subStyle);
        c2.add("tab", ui.customScrollbars);
        c2.add("br", new JLabel(texts.getString("ui.t_fontFace")));
        c2.add("tab", ui.fontFamily);
        c2.add("br", new JLabel(texts.getString("ui.t_size")));
        c2.add("tab", ui.fontSize);
        c2.add("tab", new JLabel(texts.getString("ui.t_separator")));
        c2.add("tab", ui.fieldSep);
        c.add("br hfill", c2);
        
        ControlPanel c3 = new ControlPanel(" "+texts.getString("ui.t_printService")+" ");
        c3.add("", ui.printing);
        c3.add("", new JLabel("ID"));
        c3.add("", ui.companyId);
        c3.add("", ui.printingPosition);
        c.add("br hfill", c3);
        
        c.add("br center", ui.generalManual);
        
        return c;
    }
    
    
    /**
     * Builds the album info tab. The two custom-link groups share one layout and differ only in
     * their field suffix and in the number in the title.
     */
    private ControlPanel createAlbumInfoPanel()
    {
        ControlPanel c = new ControlPanel("");
        c.setBorder(javax.swing.BorderFactory.createEmptyBorder());

        c.add("", ui.albuminfoInTable);
        c.add(" ", new JLabel(texts.getString("ui.t_includeNavHelp")));
        c.add("", ui.includeNavHelp);
        c.add("br", ui.showTotalImages);
        c.add(" ", ui.showLastUpdate);
        
        ControlPanel g1 = new ControlPanel(" "+texts.getString("ui.t_customLink")+" 1 ");
        g1.add("", new JLabel(texts.getString("ui.t_name")));
        g1.add("tab hfill", ui.homepageDesc1);
        g1.add("br", new JLabel(texts.getString("ui.t_link")));
        g1.add("tab hfill", ui.homepageLink1);
        g1.add("br", ui.homepageTarget1);
        c.add("br hfill", g1);
        
        ControlPanel g2 = new ControlPanel(" "+texts.getString("ui.t_customLink")+" 2 ");
        g2.add("", new JLabel(texts.getString("ui.t_name")));
        g2.add("tab hfill", ui.homepageDesc2);
        g2.add("br", new JLabel(texts.getString("ui.t_link")));
        g2.add("tab hfill", ui.homepageLink2);
        g2.add("br", ui.homepageTarget2);
        c.add("br hfill", g2);
        
        c.add("br center", ui.albuminfoManual);

        return c;
    }
    
    
    /**
     * Builds the index page tab: slideshow and transition rows with their second-unit labels, the
     * guestbook box, a link-list group, a folder-comment group and the emphasized picture group.
     */
    private ControlPanel createIndexPanel()
    {
        ControlPanel c = new ControlPanel("");
        c.setBorder(javax.swing.BorderFactory.createEmptyBorder());

        c.add("", ui.includeIndexSlideShow);
        c.add(" ", ui.indexSlideShowDelay);
        c.add("", new JLabel("s"));
        c.add(" ", ui.indexSlideShowLoop);
        c.add("br", ui.useIndexPageTransition);
        c.add(" ", ui.indexPageTransitionDelay);
        c.add("", new JLabel("s"));
        c.add("br", ui.includeIndexGuestBook);
        
        ControlPanel g1 = new ControlPanel(" "+texts.getString("ui.t_linkList")+" ");
        g1.add("", ui.indexLinksPosition);
        g1.add("", new JLabel(texts.getString("ui.t_count")));
        g1.add("", ui.indexLinksCount);
        c.add("br", g1);
        
        ControlPanel g2 = new ControlPanel(" "+texts.getString("ui.t_folderComments")+" ");
        g2.add("", ui.folderCommentPosition);
        c.add("hfill", g2);
        
        // The controls in this group start disabled, except empPicPosition. The two empPic
        // listeners enable them as position and type change.
        ControlPanel g3 = new ControlPanel(" "+texts.getString("ui.t_emphasizedPicture")+" ");
        g3.add("br", ui.empPicPosition);
        g3.add("", ui.empPicType);
        g3.add("", ui.empPicFileName);
        g3.add("br", new JLabel(texts.getString("ui.t_size")));
        g3.add("", ui.empPicWidth);
        g3.add("", new JLabel("x"));
        g3.add("", ui.empPicHeight);
        g3.add("", new JLabel("px"));
        g3.add(" ", ui.empPicOmitThumb);
        c.add("br hfill", g3);
        
        c.add("br center", ui.indexManual);

        return c;
    }
    
    
    /**
     * Builds the thumbnails tab: slide mount and grayscale options, frame and spacing sizes, the
     * border group with normal and hover colours, and the text-to-display group.
     */
    private ControlPanel createThumbsPanel()
    {
        ControlPanel c = new ControlPanel("");
        c.setBorder(javax.swing.BorderFactory.createEmptyBorder());

        c.add("br", new JLabel(texts.getString("ui.t_useSlideMount")));
        c.add("", ui.slideMount);
        c.add(" ", ui.grayscaleEffect);
        c.add("br", new JLabel(texts.getString("ui.t_frameWidth")));
        c.add("", ui.thumbPadding);
        c.add("", new JLabel("px"));
        c.add(" ", new JLabel(texts.getString("ui.t_spacing")));
        c.add("tab", ui.thumbSpacing);
        c.add("", new JLabel("px"));
        c.add(" ", ui.showThumbTitle);
        c.add("br", ui.largeThumbs);
        c.add(" ", ui.forceLinkToEmptyFolders);
        
        ControlPanel g1 = new ControlPanel(" "+texts.getString("ui.t_imageBorder")+" ");
        g1.add("", new JLabel(texts.getString("ui.t_width")));
        g1.add("", ui.thumbBorderWidth);
        g1.add("", new JLabel("px"));
        g1.add(" ", new JLabel(texts.getString("ui.t_color")));
        // The normal and hover colour pickers each sit beside their own hex field. The listeners
        // keep each pair in step and derive the hover colour from the normal one.
        g1.add("", ui.thumbBorderColor);
        g1.add("", ui.thumbBorderColorHex);
        g1.add("", ui.thumbBorderColorHover);
        g1.add("", ui.thumbBorderColorHoverHex);
        c.add("br hfill", g1);
        
        ControlPanel g2 = new ControlPanel(" "+texts.getString("ui.t_textToDisplay")+" ");
        g2.add("", ui.ttPosition);
        g2.add("tab", ui.ttNumber);
        g2.add("tab", ui.ttComment);
        g2.add("tab", ui.ttLabel);
        g2.add("br tab", ui.ttFileName);
        g2.add("tab", ui.ttDate);
        g2.add("tab", ui.ttSize);
        g2.add("br tab", ui.ttFolderName);
        g2.add("tab", ui.ttImageCount);
        g2.add("br", ui.ttUseLabelIfNoComment);
        g2.add("br", ui.ttAbbreviateComment);
        g2.add("", ui.ttAbbreviateCommentLength);
        g2.add("", new JLabel(texts.getString("ui.t_chars")));
        c.add("br hfill", g2);
        
        c.add("br center", ui.thumbsManual);

        return c;
    }
    
    
    /**
     * Builds the slide page tab: slideshow and transition rows, guestbook, a link-list group, an
     * included-thumbnails group and a media group for movie and voice settings.
     */
    private ControlPanel createSlidePanel()
    {
        ControlPanel c = new ControlPanel("");
        c.setBorder(javax.swing.BorderFactory.createEmptyBorder());

        c.add("", ui.includeSlideShow);
        c.add("", ui.slideShowDelay);
        c.add(" ", new JLabel("s"));
        c.add(" ", ui.slideShowLoop);
        c.add("br", ui.usePageTransition);
        c.add(" ", ui.pageTransitionDelay);
        c.add("", new JLabel("s"));
        c.add("br", ui.includeGuestBook);

        ControlPanel g1 = new ControlPanel(" "+texts.getString("ui.t_linkList")+" ");
        g1.add("", ui.slideLinksPosition);
        g1.add("br", new JLabel(texts.getString("ui.t_count")));
        g1.add("", ui.slideLinksCount);
        c.add("br", g1);
        
        ControlPanel g2 = new ControlPanel(" "+texts.getString("ui.t_includeThumbs")+" ");
        g2.add("", ui.thumbsPosition);
        g2.add("br", new JLabel(texts.getString("ui.t_count")));
        g2.add("", ui.thumbsCount);
        g2.add(" ", new JLabel(texts.getString("ui.t_size")));
        g2.add("", ui.thumbsSize);
        g2.add("", new JLabel("px"));
        c.add("hfill", g2);
        
        ControlPanel g3 = new ControlPanel(" "+texts.getString("ui.t_media")+" ");
        g3.add("", ui.embedMovies);
        g3.add("tab", ui.movieAutoPlay);
        g3.add("br", new JLabel(texts.getString("ui.t_size")));
        g3.add("", ui.movieWidth);
        g3.add("", new JLabel("x"));
        g3.add("", ui.movieHeight);
        g3.add("", new JLabel("px"));
        g3.add("tab", ui.movieScaleToFit);
        g3.add("br", ui.voiceAnnotations);
        c.add("br hfill", g3);
        
        c.add("br center", ui.slideManual);

        return c;
    }
    
    
    /**
     * Builds the images tab. The image border controls placed here got their defaults in the
     * slide-page section of setupDefaults.
     */
    private ControlPanel createImagesPanel()
    {
        ControlPanel c = new ControlPanel("");
        c.setBorder(javax.swing.BorderFactory.createEmptyBorder());

        c.add("", new JLabel(texts.getString("ui.t_imageNavigation")));
        c.add("", ui.imageNavigation);
        c.add("br", ui.copyProtection);
        
        ControlPanel g1 = new ControlPanel(" "+texts.getString("ui.t_imageBorder")+" ");
        g1.add("", new JLabel(texts.getString("ui.t_width")));
        g1.add("", ui.imageBorderWidth);
        g1.add("", new JLabel("px"));
        g1.add("", new JLabel(texts.getString("ui.t_color")));
        g1.add("", ui.imageBorderColor);
        g1.add("", ui.imageBorderColorHex);
        c.add("br hfill", g1);
        
        ControlPanel g2 = new ControlPanel(" "+texts.getString("ui.t_textToDisplay")+" ");
        g2.add("", ui.tsTextPosition);
        g2.add("tab", ui.tsNumber);
        g2.add("tab", ui.tsComment);
        g2.add("tab", ui.tsLabel);
        g2.add("br tab", ui.tsFileName);
        g2.add("tab", ui.tsDate);
        g2.add("tab", ui.tsSize);
        g2.add("br", ui.tsUseLabelIfNoComment);
        c.add("br hfill", g2);
        
        c.add("br center", ui.imagesManual);

        return c;
    }
    
    
    /**
     * Builds the metadata tab. The top row holds the position combo and the three show checkboxes,
     * and below it a tabbed pane holds one page of field checkboxes per metadata kind. Each show
     * checkbox enables or disables its page's boxes through setExifEnabled, setIptcEnabled or
     * setXpEnabled.
     */
    private ControlPanel createMetaPanel()
    {
        ControlPanel c = new ControlPanel("");
        c.setBorder(javax.swing.BorderFactory.createEmptyBorder());
        
        c.add("", ui.exifPosition);
        c.add("tab", ui.showExif);
        c.add("tab", ui.showIptc);
        c.add("tab", ui.showXp);
        
        // A nested tabbed pane inside the metadata tab. Its three pages are added in EXIF, IPTC,
        // XP order.
        JTabbedPane pane = new JTabbedPane();

        ControlPanel c2 = new ControlPanel("");
        c2.setBorder(javax.swing.BorderFactory.createEmptyBorder());        
        c2.add("", ui.exifPhotographer);
        c2.add("tab", ui.exifCamera);
        c2.add("br", ui.exifDate);
        c2.add("tab", ui.exifResolution);
        c2.add("br", ui.exifIsoSetting);
        c2.add("tab", ui.exifExposureMode);
        c2.add("br", ui.exifExposureBias);
        c2.add("tab", ui.exifExposureTime);
        c2.add("br", ui.exifAperture);
        c2.add("tab", ui.exifFocalLength);
        c2.add("br", ui.exifWhiteBalance);
        c2.add("tab", ui.exifFlash);

        pane.addTab(texts.getString("ui.t_exif"), c2);

        ControlPanel c3 = new ControlPanel("");
        c3.setBorder(javax.swing.BorderFactory.createEmptyBorder()); 
        c3.add("", ui.iptcHeadline);
        c3.add("tab", ui.iptcObjectName);
        c3.add("br", ui.iptcCategory);
        c3.add("tab", ui.iptcAuthor);
        c3.add("br", ui.iptcLocation);
        c3.add("tab", ui.iptcCity);
        c3.add("br", ui.iptcProvince);
        c3.add("tab", ui.iptcCountry);
        c3.add("br", ui.iptcSource);
        c3.add("tab", ui.iptcCopyright);
        c3.add("br", ui.iptcCaption);
        c3.add("tab", ui.iptcKeywords);
        pane.addTab(texts.getString("ui.t_iptc"), c3);

        ControlPanel c4 = new ControlPanel("");
        c4.setBorder(javax.swing.BorderFactory.createEmptyBorder());       
        c4.add("", ui.xpTitle);
        c4.add("tab", ui.xpSubject);
        c4.add("br", ui.xpKeywords);
        c4.add("tab", ui.xpComment);
        pane.addTab(texts.getString("ui.t_xpData"), c4);

        c.add("br hfill", pane);
        
        c.add("br center", ui.metaManual);
        
        return c;
    }
    
    
    /**
     * Builds the filter tab as a nested tabbed pane with four pages: general filters for
     * thumbnails and slides, colour maps, watermark and logo.
     */
    private ControlPanel createFilterPanel()
    {
        ControlPanel c = new ControlPanel();
        c.setBorder(javax.swing.BorderFactory.createEmptyBorder());
        
        JTabbedPane pane = new JTabbedPane();
        
        ControlPanel c2 = new ControlPanel();
        c2.setBorder(javax.swing.BorderFactory.createEmptyBorder());
        
        ControlPanel c3 = new ControlPanel(" "+texts.getString("ui.t_thumbs")+" ");
        c3.add("", ui.grayscaleThumbs);
        c3.add("br", ui.emSquareThumbs);
        c3.add(" ", ui.zoomThumbs);
        c3.add("", ui.zoomPercent);
        c3.add("", new JLabel("%"));
        c2.add("hfill", c3);
        
        ControlPanel c4 = new ControlPanel(" "+texts.getString("ui.t_slides")+" ");
        c4.add("", ui.grayscaleSlides);
        c4.add("br", ui.emSquareSlides);
        c4.add(" ", ui.zoomSlides);
        c4.add("", ui.zoomPercentSlides);
        c4.add("", new JLabel("%"));
        c2.add("br hfill", c4);
        
        pane.addTab(texts.getString("ui.t_general"), c2);
        
        ControlPanel c5 = new ControlPanel();
        c5.setBorder(javax.swing.BorderFactory.createEmptyBorder());
        
        // The thumbnail and slide colour maps each show three pickers, dark, medium and light,
        // each followed by its hex field. Their defaults are identical in setupDefaults.
        ControlPanel c6 = new ControlPanel(" "+texts.getString("ui.t_thumbs")+" ");
        c6.add("br", ui.colorMapThumbs);
        c6.add("br", ui.colorMapDarkColorThumbs);
        c6.add("", ui.colorMapDarkColorThumbsHex);
        c6.add("", ui.colorMapMediumColorThumbs);
        c6.add("", ui.colorMapMediumColorThumbsHex);
        c6.add("", ui.colorMapLightColorThumbs);
        c6.add("", ui.colorMapLightColorThumbsHex);
        c5.add("hfill", c6);
        
        ControlPanel c7 = new ControlPanel(" "+texts.getString("ui.t_slides")+" ");
        c7.add("br", ui.colorMapSlides);
        c7.add("br", ui.colorMapDarkColorSlides);
        c7.add("", ui.colorMapDarkColorSlidesHex);
        c7.add("", ui.colorMapMediumColorSlides);
        c7.add("", ui.colorMapMediumColorSlidesHex);
        c7.add("", ui.colorMapLightColorSlides);
        c7.add("", ui.colorMapLightColorSlidesHex);
        c5.add("br hfill", c7);

        pane.addTab(texts.getString("ui.t_colorMap"), c5);

        // The watermark page gathers text, font, style, size, colour, alignment, margin and
        // opacity. Font choices come from the installed families loaded in setupDefaults.
        ControlPanel c9 = new ControlPanel();
        c9.setBorder(javax.swing.BorderFactory.createEmptyBorder());
        c9.add("", new JLabel(texts.getString("ui.t_text")));
        c9.add("hfill", ui.watermarkText);
        c9.add("br", new JLabel(texts.getString("ui.t_fontFace")));
        c9.add("", ui.watermarkFont);
        c9.add("br ", new JLabel(texts.getString("ui.t_style")));
        c9.add("", ui.watermarkStyle);
        c9.add(" ", new JLabel(texts.getString("ui.t_size")));
        c9.add("", ui.watermarkSize);
        c9.add(" ", new JLabel(texts.getString("ui.t_color")));
        c9.add("", ui.watermarkColor);
        c9.add("br", new JLabel(texts.getString("ui.t_horAlign")));
        c9.add("tab", ui.watermarkHorAlign);
        c9.add("tab", new JLabel(texts.getString("ui.t_margin")));
        c9.add("tab", ui.watermarkMargin);
        c9.add("", new JLabel("px"));
        c9.add("br", new JLabel(texts.getString("ui.t_vertAlign")));
        c9.add("tab", ui.watermarkVertAlign);
        c9.add("tab", new JLabel(texts.getString("ui.t_opacity")));
        c9.add("tab", ui.watermarkOpacity);
        c9.add("", new JLabel("%"));        
        pane.addTab(texts.getString("ui.t_watermark"), c9);

        ControlPanel c10 = new ControlPanel(" "+texts.getString("ui.t_logo")+" ");
        c10.setBorder(javax.swing.BorderFactory.createEmptyBorder());
        c10.add("", new JLabel(texts.getString("ui.t_fileName")));
        c10.add("hfill", ui.logoFileName);
        c10.add("br", new JLabel(texts.getString("ui.t_horAlign")));
        c10.add("tab", ui.logoHorAlign);
        c10.add("br", new JLabel(texts.getString("ui.t_vertAlign")));
        c10.add("tab", ui.logoVertAlign);
        c10.add("br", new JLabel(texts.getString("ui.t_margin")));
        c10.add("tab", ui.logoMargin);
        c10.add("", new JLabel("px"));
        pane.addTab(texts.getString("ui.t_logo"), c10);

        c.add("br hfill", pane);
        
        c.add("br center", ui.filterManual);
        
        return c;
    }
    
    
    /**
     * Builds the About tab: a picture, a homepage group, a group titled with the inherited skin
     * name, and a credits group.
     */
    private ControlPanel createAboutPanel()
    {
        ControlPanel c = new ControlPanel("");
        c.setBorder(javax.swing.BorderFactory.createEmptyBorder());

        // ImageIcon loads this relative path from the process working directory, not from
        // skinDirectory.
        c.add("vtop", new JLabel(new ImageIcon("skins/Chameleon/plugins/Laza.jpg", "Sam Skinmaker")));
        ControlPanel g1 = new ControlPanel(texts.getString("ui.t_homepage"));
        g1.add("", ui.homePageText);
        g1.add("br", ui.homePageLink);
        c.add("tab", g1);
        
        ControlPanel g2 = new ControlPanel(" "+skin+" ");
        g2.add("", new JLabel(texts.getString("ui.t_skinDate")));
        g2.add("tab", new JLabel("08/02/2007 / v4.03"));
        g2.add("br", new JLabel(texts.getString("ui.t_author")));
        g2.add("tab", ui.skinAuthor);
        g2.add("br", new JLabel(texts.getString("ui.t_forum")));
        g2.add("tab", ui.forum);
        c.add("br tab", g2);
        
        ControlPanel g3 = new ControlPanel(" "+texts.getString("ui.t_credits")+" ");
        g3.add("", new JLabel("Flash Video Player"));
        g3.add("tab", ui.flvPlayer);
        g3.add("br", new JLabel(texts.getString("ui.t_guestBook")));
        g3.add("tab", ui.guestBookCredit);
        c.add("br tab", g3);

        return c;
    }
    

    /**
     * Rebuilds the substyle combo for the engine's current style. It always holds "default" at
     * index 0, followed by the sorted names found in that style's substyle folder. setupDefaults
     * and the style-change listener call it.
     */
    private void addSubStyles(JComboBox c)
    {
        // The current style name from the engine, possibly with a .css ending.
        String style = engine.getStyle();
        
        int i;
        // Cuts at the first ".css" in any letter case: "Dark.CSS" becomes "Dark". A name without
        // ".css" is used whole.
        if ((i = style.toLowerCase().indexOf(".css")) != -1)
        {
            style = style.substring(0, i);
        }
        
        // Clearing first keeps repeated calls, one per style change, from stacking up entries.
        // "default" then becomes index 0 and starts selected.
        c.removeAllItems();
        c.addItem("default");
        c.setSelectedIndex(0);
        
        // Substyles for a style live in skinDirectory/styles/substyles/<style>.
        File styleDir = new File(skinDirectory, "styles/substyles/" + style);
        if (styleDir != null)
        {
            File[] files;
            ArrayList<String> substyles = new ArrayList<String>();

            // listFiles returns null when the folder does not exist or cannot be read. In that
            // case the combo keeps only "default", and callers disable it because it has just one
            // item.
            if ((files = styleDir.listFiles()) != null)
            {
                for (int i2=0;i2<files.length;i2++)
                {
                    // A substyle can be a folder, or a file whose name contains ".css" after its
                    // first character. Both forms reduce to the same name and are added only once,
                    // so a folder "blue" and a file "blue.css" give a single "blue".
                    String x = files[i2].getName();

                    // Style Directory?
                    if (files[i2].isDirectory() && !substyles.contains(x))
                    {
                        substyles.add(x);
                    }
                    // CSS file?
                    else if (x.indexOf(".css") > 0)
                    {
                        // Drops everything from the first ".css" on, so "blue.css.bak" also gives
                        // "blue". This test is case-sensitive, unlike the handling of the style
                        // name above.
                        x = x.substring(0, x.indexOf(".css"));
                        if (!substyles.contains(x))
                        {
                            substyles.add(x);
                        }
                    }
                }

                // Sorted before adding, so substyles appear alphabetically after "default"
                // whatever order listFiles returned them in.
                Collections.sort(substyles);
                for (int i2=0;i2<substyles.size();i2++)
                {
                    c.addItem((String)substyles.get(i2));
                }
            }
        }
    }
    
    
    /**
     * Attaches every listener that keeps the panel consistent. Most recompute the enabled state of
     * dependent controls from current selections rather than toggling, so repeated events leave
     * the same result. Checkbox ActionListeners fire on user clicks, not on programmatic
     * setSelected, so they are no substitute for the enabled states setupDefaults sets. Combo
     * listeners do fire when a combo's selection changes.
     */
    private void setupEventHandlers()
    {
        // Handles Style Change Event and add SubStyles
        window.addMileNixListener(new MileNixAdapter()
        {
            public void styleChanged(MileNixEvent event)
            {
                try
                {
                    // Runs before addSubStyles, which reads engine.getStyle(). If it throws, the
                    // stack trace goes to standard output and the substyle list is still rebuilt.
                    window.ui2Engine();
                }
                catch (BeanBinderException e)
                {
                    if (e != null)
                    {
                        e.printStackTrace(System.out);
                    }
                }
                
                // The same pair of calls as in setupDefaults: rebuild the list, then enable the
                // combo only if a substyle was found.
                addSubStyles(ui.subStyle);
                ui.subStyle.setEnabled(ui.subStyle.getItemCount() > 1);
            }
            
            // Stop listening when skin is changed
            public void skinChanged(MileNixEvent event)
            {
                // Removes this same adapter from window. After a skin change, neither styleChanged
                // nor skinChanged of this Gui is called again.
                window.removeMileNixListener(this);
            }
        });
        
        
        // Handles up link enabled
        ui.useUpLink.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Index 1 is THIS in the order NONE, THIS, DEFAULT. Choosing THIS makes the link
                // field editable, while NONE or DEFAULT disables it and leaves its text in place.
                boolean c = (ui.useUpLink.getSelectedIndex() == 1);
                ui.upLink.setEnabled(c);
            }
        });
        
        // Handles new label text field enabled
        ui.newLabel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Mirrors the checkbox, so the day count can be edited only while the new label is
                // in use.
                ui.newLabelDaysCount.setEnabled(ui.newLabel.isSelected());
            }
        });
        
        // Handles delay field and loop checkbox enabled
        ui.includeSlideShow.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Delay and loop both follow the same checkbox, so they are enabled or disabled
                // together.
                ui.slideShowDelay.setEnabled(ui.includeSlideShow.isSelected());
                ui.slideShowLoop.setEnabled(ui.includeSlideShow.isSelected());
            }
        });
        ui.includeIndexSlideShow.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                ui.indexSlideShowDelay.setEnabled(ui.includeIndexSlideShow.isSelected());
                ui.indexSlideShowLoop.setEnabled(ui.includeIndexSlideShow.isSelected());
            }
        });
        
        // Handles the slide page transition delay active
        ui.usePageTransition.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                ui.pageTransitionDelay.setEnabled(ui.usePageTransition.isSelected());
            }
        });
        
        // Handles the index page transition delay active
        ui.useIndexPageTransition.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                ui.indexPageTransitionDelay.setEnabled(ui.useIndexPageTransition.isSelected());
            }
        });
        
        // Handles enhanced picture position enabled
        ui.empPicPosition.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // For example, position ALIGN_LEFT (index 2) with type THIS (index 0) enables
                // type, file name, width and height and disables omit-thumb. With type EMP_FIRST
                // (index 1), the file name goes off and omit-thumb comes on. Position OMIT
                // disables all five.
                boolean enabled = ui.empPicPosition.getSelectedIndex() > 0;
                boolean disabled = ui.empPicType.getSelectedIndex() > 0;
                ui.empPicType.setEnabled(enabled);
                ui.empPicFileName.setEnabled(enabled && !disabled);
                ui.empPicWidth.setEnabled(enabled);
                ui.empPicHeight.setEnabled(enabled);
                ui.empPicOmitThumb.setEnabled(enabled && disabled);
            }
        });
        // Handles enhanced picture type enabled
        ui.empPicType.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Index 0 (THIS) enables the file name and disables omit-thumb, and indexes 1 and
                // 2 do the opposite. The position is not checked here, since the type combo can
                // only change while the position listener keeps it enabled.
                boolean enabled = ui.empPicType.getSelectedIndex() > 0;
                ui.empPicFileName.setEnabled(!enabled);
                ui.empPicOmitThumb.setEnabled(enabled);
            }
        });
        
        // Handles thumbnail border color
        ui.thumbBorderColor.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Also recomputes the hover colour from the new normal colour, replacing any hover
                // colour picked by hand. Picking #aaaaaa gives a hover of #e5e5e5 through
                // getHoverColor. Both hex fields are refreshed.
                ui.thumbBorderColorHex.setText(ui.thumbBorderColor.getHTMLColor());
                ui.thumbBorderColorHover.setColor(getHoverColor(ui.thumbBorderColor.getColor()));
                ui.thumbBorderColorHoverHex.setText(ui.thumbBorderColorHover.getHTMLColor());
            }
        });
        
        ui.thumbBorderColorHex.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent evt)
            {
                // Typed hex text reaches the picker only when the field loses focus. No listener
                // here handles Enter, so pressing it alone does not apply the text.
                ui.thumbBorderColor.setColor(ui.thumbBorderColorHex.getText());
            }
        });
        
        ui.thumbBorderColorHover.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Picking a hover colour directly only updates its own hex field and does not
                // affect the normal colour.
                ui.thumbBorderColorHoverHex.setText(ui.thumbBorderColorHover.getHTMLColor());
            }
        });
        
        ui.thumbBorderColorHoverHex.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent evt)
            {
                ui.thumbBorderColorHover.setColor(ui.thumbBorderColorHoverHex.getText());
            }
        });
        
        // Handles thumbnails comment enabled
        ui.ttComment.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                boolean enabled = ui.ttComment.isSelected();
                ui.ttAbbreviateComment.setEnabled(enabled);
                ui.ttUseLabelIfNoComment.setEnabled(enabled);
                // The length field needs both boxes. With ttComment on and ttAbbreviateComment
                // off, the two sub-options are enabled but the length stays disabled. With
                // ttComment off, all three are disabled.
                ui.ttAbbreviateCommentLength.setEnabled(enabled ? ui.ttAbbreviateComment.isSelected(): false);
            }
        });
        
        // Handles thumbnails abbreviate comment enabled
        ui.ttAbbreviateComment.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Checks only the abbreviate box. That box can be clicked only while ttComment
                // keeps it enabled.
                ui.ttAbbreviateCommentLength.setEnabled(ui.ttAbbreviateComment.isSelected());
            }
        });
        
        // Handles slide comment enabled
        ui.tsComment.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // The label fallback applies only to comments, so it follows the comment checkbox.
                ui.tsUseLabelIfNoComment.setEnabled(ui.tsComment.isSelected());
            }
        });
        
        // Handles Print company id and posiion
        ui.printing.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Indexes 1 and 3 enable the ID field. Index 2 leaves it disabled but still
                // enables the position combo, which any index above 0 enables. Index 0 disables
                // both.
                boolean enabled = ui.printing.getSelectedItem().equals(PRINTING_PHOTOBOX) || 
                        ui.printing.getSelectedItem().equals(PRINTING_DIGIBUG);
                ui.companyId.setEnabled(enabled);
                ui.printingPosition.setEnabled(ui.printing.getSelectedIndex() > 0);
            }
        });
        
        // Handles Links count and position
        ui.indexLinksPosition.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Index 0 is OMIT, so the link count can be edited only when a top or bottom list
                // is chosen.
                boolean enabled = ui.indexLinksPosition.getSelectedIndex() > 0;
                ui.indexLinksCount.setEnabled(enabled);
            }
        });
        ui.slideLinksPosition.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                boolean enabled = ui.slideLinksPosition.getSelectedIndex() > 0;
                ui.slideLinksCount.setEnabled(enabled);
            }
        });
        
        // Handles Thumbs settings
        ui.thumbsPosition.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Any position above OMIT, including BOTHSIDES, enables both count and size.
                boolean enabled = ui.thumbsPosition.getSelectedIndex() > 0;
                ui.thumbsCount.setEnabled(enabled);
                ui.thumbsSize.setEnabled(enabled);
            }
        });
        
        // Handles Thumbs - padding active
        ui.slideMount.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Only index 2, SM_SIMPLE, is above 1. NONE and SM_GRAPHIC both disable the
                // padding field.
                boolean enabled = ui.slideMount.getSelectedIndex() > 1;
                ui.thumbPadding.setEnabled(enabled);
            }
        });
        
        // Handles border color
        ui.imageBorderColor.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Picker-to-text direction of the image border pair. The focus listener below
                // handles text-to-picker.
                ui.imageBorderColorHex.setText(ui.imageBorderColor.getHTMLColor());
            }
        });
        
        ui.imageBorderColorHex.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent evt)
            {
                ui.imageBorderColor.setColor(ui.imageBorderColorHex.getText());
            }
        });
        
        // Handles text settings on slide page
        ui.tsTextPosition.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // OMIT (index 0) disables every slide text option. The label fallback requires
                // both a position other than OMIT and tsComment selected.
                boolean enabled = ui.tsTextPosition.getSelectedIndex() > 0;
                ui.tsNumber.setEnabled(enabled);
                ui.tsComment.setEnabled(enabled);
                ui.tsLabel.setEnabled(enabled);
                ui.tsFileName.setEnabled(enabled);
                ui.tsDate.setEnabled(enabled);
                ui.tsSize.setEnabled(enabled);
                ui.tsUseLabelIfNoComment.setEnabled(enabled && ui.tsComment.isSelected());
            }
        });
        
        // Handles exif, iptc and xp settings
        ui.showExif.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // The exif, iptc and xp listeners pass their checkbox state to the matching
                // helper, which enables or disables that metadata kind's field boxes as a group.
                setExifEnabled(ui.showExif.isSelected());
            }
        });
        
        ui.showIptc.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                setIptcEnabled(ui.showIptc.isSelected());
            }
        });
        
        ui.showXp.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                setXpEnabled(ui.showXp.isSelected());
            }
        });
        
        // Handles embed movie enable/disable
        ui.embedMovies.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // The four movie settings follow the embed checkbox together.
                boolean enable = ui.embedMovies.isSelected();
                ui.movieWidth.setEnabled(enable);
                ui.movieHeight.setEnabled(enable);
                ui.movieAutoPlay.setEnabled(enable);
                ui.movieScaleToFit.setEnabled(enable);
            }
        });
        
        // Handles Guestbook checkbox
        ui.includeIndexGuestBook.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // guestBookWarning is shared by this listener and the slide-page one. Whichever
                // guestbook box is ticked first shows the dialog and clears the flag, so neither
                // shows it again while this Gui exists. Unticking shows nothing.
                if (ui.includeIndexGuestBook.isSelected() && guestBookWarning)
                {
                    JOptionPane.showMessageDialog(window, texts.getString("ui.t_guestBookSetting"), "Warning", JOptionPane.WARNING_MESSAGE);
                    guestBookWarning = false;
                }
            }
        });
        ui.includeGuestBook.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                if (ui.includeGuestBook.isSelected() && guestBookWarning)
                {
                    JOptionPane.showMessageDialog(window, texts.getString("ui.t_guestBookSetting"), "Warning", JOptionPane.WARNING_MESSAGE);
                    guestBookWarning = false;
                }
            }
        });
        
        // Handles Colormap Thumbnails
        ui.colorMapDarkColorThumbs.addActionListener(new ActionListener()
        {
            // The six colour map pickers, three for thumbnails and three for slides, each use the
            // same two-way pairing: a picker change rewrites its hex field, and the hex field's
            // text is applied to the picker when it loses focus.
            public void actionPerformed(ActionEvent evt)
            {
                ui.colorMapDarkColorThumbsHex.setText(ui.colorMapDarkColorThumbs.getHTMLColor());
            }
        });
        ui.colorMapDarkColorThumbsHex.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent evt)
            {
                ui.colorMapDarkColorThumbs.setColor(ui.colorMapDarkColorThumbsHex.getText());
            }
        });
        ui.colorMapMediumColorThumbs.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                ui.colorMapMediumColorThumbsHex.setText(ui.colorMapMediumColorThumbs.getHTMLColor());
            }
        });
        ui.colorMapMediumColorThumbsHex.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent evt)
            {
                ui.colorMapMediumColorThumbs.setColor(ui.colorMapMediumColorThumbsHex.getText());
            }
        });
        ui.colorMapLightColorThumbs.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                ui.colorMapLightColorThumbsHex.setText(ui.colorMapLightColorThumbs.getHTMLColor());
            }
        });
        ui.colorMapLightColorThumbsHex.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent evt)
            {
                ui.colorMapLightColorThumbs.setColor(ui.colorMapLightColorThumbsHex.getText());
            }
        });

        // Handles Colormap Slides
        ui.colorMapDarkColorSlides.addActionListener(new ActionListener()
        {
            // Same pairing as for the thumbnail colour map, for the slide pickers. The two maps
            // are independent, and changing one never touches the other.
            public void actionPerformed(ActionEvent evt)
            {
                ui.colorMapDarkColorSlidesHex.setText(ui.colorMapDarkColorSlides.getHTMLColor());
            }
        });
        ui.colorMapDarkColorSlidesHex.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent evt)
            {
                ui.colorMapDarkColorSlides.setColor(ui.colorMapDarkColorSlidesHex.getText());
            }
        });
        ui.colorMapMediumColorSlides.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                ui.colorMapMediumColorSlidesHex.setText(ui.colorMapMediumColorSlides.getHTMLColor());
            }
        });
        ui.colorMapMediumColorSlidesHex.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent evt)
            {
                ui.colorMapMediumColorSlides.setColor(ui.colorMapMediumColorSlidesHex.getText());
            }
        });
        ui.colorMapLightColorSlides.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                ui.colorMapLightColorSlidesHex.setText(ui.colorMapLightColorSlides.getHTMLColor());
            }
        });
        ui.colorMapLightColorSlidesHex.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent evt)
            {
                ui.colorMapLightColorSlides.setColor(ui.colorMapLightColorSlidesHex.getText());
            }
        });
    }
    
    
    // Dark colors are lightened by 70%, light ones darkened by 20%
    private Color getHoverColor(Color c)
    {
        int r = c.getRed();
        int g = c.getGreen();
        int b = c.getBlue();
        
        Color nc;
        
        // Weighted brightness: the weights 3, 4 and 1 sum to 8, and 8 × 255 = 2040, so the ratio
        // runs from 0 for black to 1 for white. Below 0.85 the colour counts as dark. For #aaaaaa,
        // 8 × 170 = 1360 and 1360 / 2040 ≈ 0.67, so it takes the lightening branch.
        if ((3*r + 4*g + b)/2040.0f < 0.85)
        {
            // Moves each channel 70% of the way to 255, using integer division that truncates. For
            // 170: 170 + 85 × 70 / 100 = 170 + 59 = 229. The result never exceeds 255, so the
            // Color constructor's range check always passes.
            nc = new Color(r+(255-r)*70/100,
                    g+(255-g)*70/100,
                    b+(255-b)*70/100);
        }
        else
        {
            // Scales each channel to 80% with truncation. White becomes 255 × 80 / 100 = 204, that
            // is #cccccc.
            nc = new Color(r*80/100, g*80/100, b*80/100);
        }
        
        return nc;
    }
    
    
    /**
     * Covers the twelve EXIF checkboxes created in setupDefaults. setupDefaults never calls it, so
     * these boxes keep their default enabled state until showExif is clicked.
     */
    private void setExifEnabled(boolean enabled)
    {
        ui.exifPhotographer.setEnabled(enabled);
        ui.exifCamera.setEnabled(enabled);
        ui.exifDate.setEnabled(enabled);
        ui.exifResolution.setEnabled(enabled);
        ui.exifIsoSetting.setEnabled(enabled);
        ui.exifExposureMode.setEnabled(enabled);
        ui.exifExposureTime.setEnabled(enabled);
        ui.exifAperture.setEnabled(enabled);
        ui.exifFocalLength.setEnabled(enabled);
        ui.exifWhiteBalance.setEnabled(enabled);
        ui.exifFlash.setEnabled(enabled);
        ui.exifExposureBias.setEnabled(enabled);
    }
    
    
    /**
     * Covers the twelve IPTC checkboxes. setupDefaults calls it with false because showIptc starts
     * unselected, and the showIptc listener calls it afterwards.
     */
    private void setIptcEnabled(boolean enabled)
    {
        ui.iptcHeadline.setEnabled(enabled);
        ui.iptcObjectName.setEnabled(enabled);
        ui.iptcCategory.setEnabled(enabled);
        ui.iptcAuthor.setEnabled(enabled);
        ui.iptcLocation.setEnabled(enabled);
        ui.iptcCity.setEnabled(enabled);
        ui.iptcProvince.setEnabled(enabled);
        ui.iptcCountry.setEnabled(enabled);
        ui.iptcSource.setEnabled(enabled);
        ui.iptcCopyright.setEnabled(enabled);
        ui.iptcCaption.setEnabled(enabled);
        ui.iptcKeywords.setEnabled(enabled);
    }
    
    
    /**
     * Covers the four XP checkboxes. setupDefaults disables them because showXp starts unselected,
     * and the showXp listener restores them.
     */
    private void setXpEnabled(boolean enabled)
    {
        ui.xpTitle.setEnabled(enabled);
        ui.xpSubject.setEnabled(enabled);
        ui.xpKeywords.setEnabled(enabled);
        ui.xpComment.setEnabled(enabled);
    }
    
}
