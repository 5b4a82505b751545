/*
 * Turns album settings into page-building state and HTML fragments for a gallery skin that runs as
 * a CompiledScript. initSkin runs once: it reads skin and user variables into fields, registers
 * the image filters, and copies the help page and guest book files into the output. After that,
 * initIndex prepares each index page, makeThumb prints one thumbnail block per file, and initSlide
 * prepares each slide page. All settings come through getVarAsObject, which checks template
 * variables, then skin variables, then user variables; the typed getters turn missing or blank
 * values into defaults. Slide setup reads simplePath, slideInfo and tableWidth, which initIndex
 * leaves behind, so it relies on initIndex having run for the folder.
 */
import com.sun.image.codec.jpeg.ImageFormatException;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumImage;
import se.dradedex.milenix.CompiledScript;
import se.dradedex.tags.ElementException;
import se.dradedex.util.IO;

/**
 * The public fields hold two kinds of state. Some are settings, filled once by initSkin. The rest
 * are per-page results, which initIndex, makeThumb and initSlide overwrite on every call.
 */
public class Chameleon extends CompiledScript {

    /**
     * Holds fourteen '../' segments. rootPath takes a prefix of level * 3 characters from it, so
     * paths can climb at most fourteen folders; a larger level makes substring throw.
     */
    private final String back = "../" +
            "../" +
            "../" +
            "../" +
            "../" +
            "../" +
            "../" +
            "../" +
            "../" +
            "../" +
            "../" +
            "../" +
            "../" +
            "../";
    /**
     * Base name of index pages. indexLinkList appends the page number for pages after the first,
     * then pageExtension.
     */
    public String indexPageName;
    public String pageExtension;
    /**
     * Both stay empty unless includeNavHelpOnPage is set; initHelp then fills them with keyboard
     * hints joined by fieldSep.
     */
    public String indexHelp = "";
    public String slideHelp = "";
    /**
     * Credit line that compileInfo appends to both info lines. Its length also takes part in the
     * tableAtBottom decision when albuminfoInTable is on.
     */
    public String copyrightStr;
    /**
     * Style sheet name without its '.css' suffix. It names the substyles subfolder that
     * copySubStyle reads from.
     */
    public String styleStr;
    public String subStyle;
    /**
     * True whenever subStyle is anything other than 'default'; it adds the bracketed sub-style to
     * the credit title.
     */
    public boolean subStyleDefined;
    /**
     * Set per index page by initIndex and per slide by initSlide. The name is derived from
     * simplePath, so each folder, and each page or slide of it, gets its own file.
     */
    public String guestBookFile;   // guest book html file
    public String guestBookPath;   // guest book base path
    /**
     * Separator between breadcrumb links built by writePath.
     */
    public final String pathSep = " &raquo; ";
    /**
     * Line break that appendSep places between the parts of thumbnail text.
     */
    public final String ttSep = "<br>";
    /**
     * Set in initIndexTables from the largest image width. initSlideTables reuses it to size slide
     * tables.
     */
    public int tableWidth;
    /**
     * Cell sizes and text width for one thumbnail, recomputed for each index page by
     * initIndexTables.
     */
    public int thumbCellWidth;
    public int thumbCellHeight;
    public int thumbTextWidth;
    public int thumbVpad;
    /**
     * Attribute text for the thumbnail TD, built by compileThumbStyle and printed by makeThumb.
     */
    public String thumbStyle;
    public boolean includeNavHelpOnPage;
    public boolean includeNavHelpPopupPage;
    public boolean customScrollbars;
    public String fontFamily;
    public int fontSize;
    /**
     * Separator between info items, help hints, metadata items and page links; it defaults to '|'.
     */
    public String fieldSep;
    public boolean includeIndexSlideShow;
    public String indexSlideShowDelay;
    public boolean indexSlideShowLoop;
    public boolean useIndexPageTransition;
    public String indexTransDelay;
    public boolean includeIndexGuestBook;
    public boolean indexLinksPositionTop;
    public boolean indexLinksPositionBottom;
    /**
     * Number of page links per block in indexLinkList. A value of zero or less falls back to 20.
     */
    public int indexLinksCount;
    public boolean folderCommentPositionTop;
    public boolean folderCommentPositionBottom;
    /**
     * Only one of the three type flags can match a given empPicType value. empPicTypeNone comes
     * from empPicPosition instead. compileEmpPic shows nothing when no flag picks a source.
     */
    public boolean empPicTypeNone;
    public boolean empPicTypeThis;
    public boolean empPicTypeFirst;
    public boolean empPicTypeFolderIcon;
    public String empPicFileName;
    /**
     * Bounding box passed to fitDimension for the featured picture.
     */
    public int empPicWidth;
    public int empPicHeight;
    public boolean empPicPositionTop;
    public boolean empPicPositionLeft;
    public boolean empPicPositionRight;
    public boolean empPicOmitThumb;
    public int thumbSpacing;
    public int thumbBorderWidth;
    public int thumbPadding;
    public boolean showThumbTitle;
    public boolean useUpLinkThis;
    public boolean useUpLinkDefault;
    public String upLink;
    public boolean albuminfoInTable;
    public boolean showTotalImages;
    public boolean showLastUpdate;
    public String homepageDesc1;
    public String homepageLink1;
    public boolean homepageTarget1;
    public String homepageDesc2;
    public String homepageLink2;
    public boolean homepageTarget2;
    public boolean printingNone;
    public boolean printingPhotobox;
    public String companyId;
    public boolean printingPositionTop;
    /**
     * Holds the saved-from comment line when markOfTheWeb is on, otherwise an empty string.
     */
    public String markOfTheWebStr = "";
    public boolean newLabel;
    public int newLabelDaysCount;
    public String thumbBorderColor;
    public String thumbBorderColorHover;
    /**
     * When set, makeThumb gives folders a full thumbnail cell instead of the small folder graphic.
     */
    public boolean largeThumbs;
    public boolean forceLinkToEmptyFolders;
    /**
     * After initThumbVariables, at most one of graphic and simple is true. slideMountNone is true
     * when neither value was chosen in the settings.
     */
    public boolean slideMountGraphic;
    public boolean slideMountSimple;
    public boolean slideMountNone;
    /**
     * The two flags are always opposite; bottom is the default.
     */
    public boolean ttPositionRight;
    public boolean ttPositionBottom;
    public boolean ttNumber;
    public boolean ttComment;
    public boolean ttUseLabelIfNoComment;
    public boolean ttAbbreviateComment;
    /**
     * Maximum comment length in thumbnail text before compileThumbText shortens it. This includes
     * the three dots it adds.
     */
    public int ttAbbreviateCommentLength;
    public boolean ttDate;
    public boolean ttLabel;
    public boolean ttFileName;
    public boolean ttSize;
    public boolean ttFolderName;
    public boolean ttImageCount;
    /**
     * True when any per-image thumbnail text item is enabled. makeThumb builds text for slides
     * only in that case.
     */
    public boolean textBelowThumbs;
    public boolean includeSlideShow;
    public String slideShowDelay;
    public boolean slideShowLoop;
    public boolean usePageTransition;
    public String pageTransitionDelay;
    public boolean includeGuestBook;
    public boolean slideLinksPositionTop;
    public boolean slideLinksPositionBottom;
    /**
     * Number of image links per block in slideLinkList. A value of zero or less falls back to 20.
     */
    public int slideLinksCount;
    public boolean thumbsPositionTop;
    public boolean thumbsPositionBottom;
    public boolean thumbsPositionBothSides;
    /**
     * Number of neighbour thumbnails shown on each side of the current slide, and their longest
     * edge in pixels.
     */
    public int thumbsCount;
    public int thumbsSize;
    /**
     * Thumbnail border width scaled down to the small slide thumbnails, computed in
     * initSlideVariables.
     */
    public int mThumbBorderWidth;
    public boolean tsTextPositionTop;
    public boolean tsTextPositionBottom;
    public boolean tsNumber;
    public boolean tsComment;
    public boolean tsUseLabelIfNoComment;
    public boolean tsDate;
    public boolean tsLabel;
    public boolean tsFileName;
    public boolean tsSize;
    public int imageBorderWidth;
    public String imageBorderColor;
    public boolean copyProtection;
    /**
     * Attribute text for the image tag when copyProtection is on. It is assigned only in that
     * case.
     */
    public String copyProtectStr;
    /**
     * Image-map navigation mode. None is true unless 'imnav2' or 'imnav3' is chosen.
     */
    public boolean imageNavigationNone;
    public boolean imageNavigation2;
    public boolean imageNavigation3;
    public boolean embedMovies;
    public boolean movieAutoPlay;
    public int movieWidth;
    public int movieHeight;
    public boolean movieScaleToFit;
    public boolean voiceAnnotations;
    public boolean exifPositionTop;
    public boolean exifPositionBottom;
    /**
     * The per-field flags are assigned only when their group switch (showXp, showExif, showIptc)
     * is on, and compileMetadata reads them only then.
     */
    boolean showXp, xpTitle, xpSubject, xpKeywords, xpComment;
    boolean showExif, exifPhotographer, exifCamera, exifDate, exifResolution, exifIsoSetting, exifExposureMode, exifExposureTime;
    boolean exifAperture, exifFocalLength, exifWhiteBalance, exifFlash, exifExposureBias;
    boolean showIptc, iptcHeadline, iptcObjectName, iptcCategory, iptcAuthor, iptcLocation, iptcCity, iptcProvince, iptcCountry;
    boolean iptcSource, iptcCopyright, iptcCaption, iptcKeywords;
    /**
     * Set by initFilters when the square shape filter is used for thumbnails. makeThumb and
     * addThumb then draw thumbnails as squares.
     */
    public boolean emSquareThumbs;

    /**
     * Every setting stays at its Java default until initSkin runs.
     */
    public Chameleon(AlbumBean b) {
        super(b);
    }

    /**
     * Runs the setup steps in an order the later steps depend on. initThumbVariables reads
     * printingPhotobox from the general step, initSlideVariables reads thumbBorderWidth from the
     * index step, and initHelp reads both slide-show flags. copyGuestBook reads both guest book
     * flags. Moving a step earlier would make it read defaults.
     */
    public void initSkin() {
        initGeneralVariables();  // Init all general variables
        initIndexVariables();    // Init index page variables
        initThumbVariables();    // Init thumbnail variables
        initSlideVariables();    // Init slide page variables
        initMetaVariables();     // Init metadata variables
        initHelp();              // Create help entries
        initFilters();           // Init any filters we need
        copyGuestBook();         // Copy guest book files
    }

    // Init general variables
    private void initGeneralVariables() {
        // Page name and extension come from the engine and appear in every generated link.
        indexPageName = engine.getIndexPageName();
        pageExtension = engine.getPageExtension();

        // Requires style to contain '.css', otherwise indexOf gives -1 and substring throws. For
        // 'dark.css' the result is 'dark'.
        styleStr = style.substring(0, style.indexOf(".css"));
        subStyle = getVarAsString("subStyle", "default");
        subStyleDefined = !subStyle.equals("default");

        // Both flags test the same variable, so at most one is true; any other value turns
        // navigation help off.
        includeNavHelpOnPage = varEquals("includeNavHelp", "onpage");
        includeNavHelpPopupPage = varEquals("includeNavHelp", "popuppage");
        fontFamily = getVarAsString("fontFamily", "Verdana");
        fontSize = getVarAsInteger("fontSize", 12);
        customScrollbars = getVarAsBoolean("customScrollbars");
        fieldSep = getVarAsString("fieldSep", "|");
        // The same one-variable pattern applies here: 'this' and 'default' set different flags,
        // and any other value sets neither.
        useUpLinkThis = varEquals("useUpLink", "this");
        useUpLinkDefault = varEquals("useUpLink", "default");
        upLink = getVarAsString("upLink", "../index.html");
        // These three switches default to true when unset, unlike most booleans here.
        albuminfoInTable = getVarAsBoolean("albuminfoInTable", true);
        showTotalImages = getVarAsBoolean("showTotalImages", true);
        showLastUpdate = getVarAsBoolean("showLastUpdate", true);
        homepageDesc1 = getVarAsString("homepageDesc1");
        homepageLink1 = getVarAsString("homepageLink1");
        homepageTarget1 = getVarAsBoolean("homepageTarget1");
        homepageDesc2 = getVarAsString("homepageDesc2");
        homepageLink2 = getVarAsString("homepageLink2");
        homepageTarget2 = getVarAsBoolean("homepageTarget2");
        // Built once from localized texts and engine values. The style name, and the sub-style in
        // brackets when one is set, appear only inside the link title.
        copyrightStr = texts.getString("generatedBy") + " <a href=\"" + generatorUrl + "\" title=\"" + texts.getString("milenixLabel") + "\" target=\"_blank\">" + generator + "</a> &amp; "
                + "<a href=\"http://pixelcraft.example\" title=\"" + skin + " " + "v4.03" + " " + style.substring(0, style.indexOf(".css")) + (subStyleDefined ? "[" + subStyle + "]" : "") + " skin by PixelCraft\" target=\"_blank\">" + skin + "</a>";
        // Exactly one of the printing flags can be true. Both stay false for any other value.
        printingNone = varEquals("printing", "none");
        printingPhotobox = varEquals("printing", "photobox");
        companyId = getVarAsString("companyId");
        printingPositionTop = varEquals("printingPosition", "top");
        // On by default. When off, the string stays empty and pages get no extra comment line.
        markOfTheWebStr = getVarAsBoolean("markOfTheWeb", true) ? "<!-- saved from url=(0013)about:internet -->" : "";
        newLabel = getVarAsBoolean("newLabel");
        // Number of days for the new label, 14 when unset.
        newLabelDaysCount = getVarAsInteger("newLabelDaysCount", 14);
    }

    // Init index page variables
    public void initIndexVariables() {
        // The assignment inside the condition stores the flag and also decides whether the delay
        // and loop settings are read. When the flag is off, indexSlideShowDelay stays null.
        if (includeIndexSlideShow = getVarAsBoolean("includeIndexSlideShow")) {
            indexSlideShowDelay = getVarAsString("indexSlideShowDelay", "4");
            if (indexSlideShowDelay.length() == 0) {
                indexSlideShowDelay = "4"; // Default value
            }
            indexSlideShowLoop = getVarAsBoolean("indexSlideShowLoop");
        }
        if (useIndexPageTransition = getVarAsBoolean("useIndexPageTransition")) {
            indexTransDelay = getVarAsString("indexPageTransitionDelay", "0.5");
            if (indexTransDelay.length() > 0) {
                // Commas become dots, so a setting entered as '0,5' is written out as '0.5'.
                indexTransDelay = indexTransDelay.replace(',', '.');
            } else {
                indexTransDelay = "0.5"; // Default value
            }
        }
        includeIndexGuestBook = getVarAsBoolean("includeIndexGuestBook");
        indexLinksPositionTop = varEquals("indexLinksPosition", "top");
        indexLinksPositionBottom = varEquals("indexLinksPosition", "bottom");
        // Page links per block, 10 when unset.
        indexLinksCount = getVarAsInteger("indexLinksCount", 10);
        folderCommentPositionTop = varEquals("folderCommentPosition", "top");
        folderCommentPositionBottom = varEquals("folderCommentPosition", "bottom");
        // Read from empPicPosition rather than empPicType. The position value 'omit' turns the
        // featured picture off entirely.
        empPicTypeNone = varEquals("empPicPosition", "omit");
        empPicTypeThis = varEquals("empPicType", "this");
        empPicTypeFirst = varEquals("empPicType", "first");
        empPicTypeFolderIcon = varEquals("empPicType", "foldericon");
        empPicFileName = getVarAsString("empPicFileName");
        // The featured picture fits within 320 by 320 unless these are set.
        empPicWidth = getVarAsInteger("empPicWidth", 320);
        empPicHeight = getVarAsInteger("empPicHeight", 320);
        empPicPositionTop = varEquals("empPicPosition", "top");
        empPicPositionLeft = varEquals("empPicPosition", "left");
        empPicPositionRight = varEquals("empPicPosition", "right");
        empPicOmitThumb = getVarAsBoolean("empPicOmitThumb");
        // Spacing, border and padding in pixels. initIndexTables uses them to size the thumbnail
        // cells.
        thumbSpacing = getVarAsInteger("thumbSpacing", 6);
        thumbBorderWidth = getVarAsInteger("thumbBorderWidth", 1);
        thumbPadding = getVarAsInteger("thumbPadding", 12);
    }

    // Init thumbnail variables
    public void initThumbVariables() {
        // slideMountNone is fixed before the size check below, so falling back from graphic to
        // simple leaves it false.
        slideMountGraphic = varEquals("slideMount", "graphic");
        slideMountSimple = varEquals("slideMount", "simple");
        slideMountNone = !slideMountGraphic && !slideMountSimple;
        // The graphic mount uses a fixed 140-pixel background cell in initIndexTables. It is kept
        // only when both thumbnail limits are 128 or less; for example, maxThumbWidth 160 switches
        // to the simple mount.
        if (slideMountGraphic && (maxThumbWidth > 128 || maxThumbHeight > 128)) {
            slideMountGraphic = false; // Disable graphic slide mount to large thumbnails
            slideMountSimple = true; // Use simple slide mount instead
        }
        thumbBorderColor = getVarAsString("thumbBorderColorHex", "#aaaaaa");
        thumbBorderColorHover = getVarAsString("thumbBorderColorHoverHex", "#ffffff");
        forceLinkToEmptyFolders = getVarAsBoolean("forceLinkToEmptyFolders");
        showThumbTitle = getVarAsBoolean("showThumbTitle", true);
        largeThumbs = getVarAsBoolean("largeThumbs");
        ttPositionRight = varEquals("ttPosition", "right");
        // Any value other than 'right', including unset, puts thumbnail text below the thumbnail.
        ttPositionBottom = !ttPositionRight;
        ttNumber = getVarAsBoolean("ttNumber");
        ttComment = getVarAsBoolean("ttComment");
        ttUseLabelIfNoComment = getVarAsBoolean("ttUseLabelIfNoComment");
        ttAbbreviateComment = getVarAsBoolean("ttAbbreviateComment");
        ttAbbreviateCommentLength = getVarAsInteger("ttAbbreviateCommentLength", 60);
        ttDate = getVarAsBoolean("ttDate");
        ttLabel = getVarAsBoolean("ttLabel");
        ttFileName = getVarAsBoolean("ttFileName");
        ttSize = getVarAsBoolean("ttSize");
        // Folder names under folder thumbnails are on unless turned off.
        ttFolderName = getVarAsBoolean("ttFolderName", true);
        ttImageCount = getVarAsBoolean("ttImageCount");
        // Photobox ordering counts as thumbnail text because compileThumbText adds the order box.
        // Folders get text regardless; see makeThumb.
        textBelowThumbs = printingPhotobox || ttNumber || ttLabel || ttFileName || ttDate || ttComment || ttSize;
    }

    // Init slide page variables
    public void initSlideVariables() {
        // The same pattern as on index pages: the flag gates reading the delay and loop settings,
        // and the delay defaults to 3 seconds.
        if (includeSlideShow = getVarAsBoolean("includeSlideShow")) {
            slideShowDelay = getVarAsString("slideShowDelay", "3");
            if (slideShowDelay.length() == 0) {
                slideShowDelay = "3"; // Default value
            }
            slideShowLoop = getVarAsBoolean("slideShowLoop");
        }
        if (usePageTransition = getVarAsBoolean("usePageTransition")) {
            pageTransitionDelay = getVarAsString("pageTransitionDelay", "0.5");
            if (pageTransitionDelay.length() > 0) {
                // Commas in the transition delay become dots, so '0,5' is written as '0.5'.
                pageTransitionDelay = pageTransitionDelay.replace(',', '.');
            } else {
                pageTransitionDelay = "0.5"; // Default value
            }
        }
        includeGuestBook = getVarAsBoolean("includeGuestBook");
        slideLinksPositionTop = varEquals("slideLinksPosition", "top");
        slideLinksPositionBottom = varEquals("slideLinksPosition", "bottom");
        slideLinksCount = getVarAsInteger("slideLinksCount", 20);
        thumbsPositionTop = varEquals("thumbsPosition", "top");
        thumbsPositionBottom = varEquals("thumbsPosition", "bottom");
        // These three flags come from one variable, so at most one is true; with none of them set,
        // initSlide builds no neighbour thumbnails.
        thumbsPositionBothSides = varEquals("thumbsPosition", "bothsides");
        thumbsCount = getVarAsInteger("thumbsCount", 5);  // Slide show thumbs to the left and right of current image
        thumbsSize = getVarAsInteger("thumbsSize", 48);

        // Border width of the scaled slide show thumbnails
        if (maxThumbWidth > 0) {
            // Scales the index thumbnail border to the small thumbnails, rounding up. Border 1,
            // thumbsSize 48 and maxThumbWidth 120 give (48 + 119) / 120 = 1, so a positive border
            // stays at least one pixel. The zero check avoids dividing by zero.
            mThumbBorderWidth = (thumbBorderWidth * thumbsSize + maxThumbWidth - 1) / maxThumbWidth;
        } else {
            mThumbBorderWidth = 0;
        }
        tsTextPositionTop = varEquals("tsTextPosition", "top");
        tsTextPositionBottom = varEquals("tsTextPosition", "bottom");
        tsNumber = getVarAsBoolean("tsNumber");
        tsComment = getVarAsBoolean("tsComment");
        tsUseLabelIfNoComment = getVarAsBoolean("tsUseLabelIfNoComment");
        tsDate = getVarAsBoolean("tsDate");
        tsLabel = getVarAsBoolean("tsLabel");
        tsFileName = getVarAsBoolean("tsFileName");
        tsSize = getVarAsBoolean("tsSize");
        imageBorderWidth = getVarAsInteger("imageBorderWidth", 1);
        imageBorderColor = getVarAsString("imageBorderColorHex", "#CCCCCC");
        // The assignment stores the flag. initSlide also uses it to hide the download icon.
        if (copyProtection = getVarAsBoolean("copyProtection")) {
            copyProtectStr = "ondragstart=\"return false\" onselectstart=\"return false\" oncontextmenu=\"return false\" galleryimg=\"no\" ";
        }
        imageNavigation2 = varEquals("imageNavigation", "imnav2");
        imageNavigation3 = varEquals("imageNavigation", "imnav3");
        // None unless one of the two map layouts was chosen; compileImagemapCode then emits no
        // map.
        imageNavigationNone = !imageNavigation2 && !imageNavigation3;
        // Movie and voice options default to on, with a 640 by 480 movie size.
        embedMovies = getVarAsBoolean("embedMovies", true);
        movieAutoPlay = getVarAsBoolean("movieAutoPlay", true);
        movieWidth = getVarAsInteger("movieWidth", 640);
        movieHeight = getVarAsInteger("movieHeight", 480);
        movieScaleToFit = getVarAsBoolean("movieScaleToFit", true);
        voiceAnnotations = getVarAsBoolean("voiceAnnotations", true);
    }

    // Init metadata variables
    public void initMetaVariables() {
        // Position of the metadata line on slide pages. When neither value is set, it joins no
        // table.
        exifPositionTop = varEquals("exifPosition", "top");
        exifPositionBottom = varEquals("exifPosition", "bottom");

        // Each assignment in a condition stores a group switch and, when it is on, reads that
        // group's field flags.
        if (showXp = getVarAsBoolean("showXp")) {
            xpTitle = getVarAsBoolean("xpTitle");
            xpSubject = getVarAsBoolean("xpSubject");
            xpKeywords = getVarAsBoolean("xpKeywords");
            xpComment = getVarAsBoolean("xpComment");
        }

        // EXIF is on unless turned off. Most of its fields default to on; exposure mode, white
        // balance, flash and bias default to off.
        if (showExif = getVarAsBoolean("showExif", true)) {
            exifPhotographer = getVarAsBoolean("exifPhotographer", true);
            exifCamera = getVarAsBoolean("exifCamera", true);
            exifDate = getVarAsBoolean("exifDate", true);
            exifResolution = getVarAsBoolean("exifResolution", true);
            exifIsoSetting = getVarAsBoolean("exifIsoSetting", true);
            exifExposureMode = getVarAsBoolean("exifExposureMode");
            exifExposureTime = getVarAsBoolean("exifExposureTime", true);
            exifAperture = getVarAsBoolean("exifAperture", true);
            exifFocalLength = getVarAsBoolean("exifFocalLength", true);
            exifWhiteBalance = getVarAsBoolean("exifWhiteBalance");
            exifFlash = getVarAsBoolean("exifFlash");
            exifExposureBias = getVarAsBoolean("exifExposureBias");
        }

        // IPTC and all of its fields are off unless set.
        if (showIptc = getVarAsBoolean("showIptc")) {
            iptcHeadline = getVarAsBoolean("iptcHeadline");
            iptcObjectName = getVarAsBoolean("iptcObjectName");
            iptcCategory = getVarAsBoolean("iptcCategory");
            iptcAuthor = getVarAsBoolean("iptcAuthor");
            iptcLocation = getVarAsBoolean("iptcLocation");
            iptcCity = getVarAsBoolean("iptcCity");
            iptcProvince = getVarAsBoolean("iptcProvince");
            iptcCountry = getVarAsBoolean("iptcCountry");
            iptcSource = getVarAsBoolean("iptcSource");
            iptcCopyright = getVarAsBoolean("iptcCopyright");
            iptcCaption = getVarAsBoolean("iptcCaption");
            iptcKeywords = getVarAsBoolean("iptcKeywords");
        }
    }

    // Set up image filters
    private void initFilters() {
        // The stage numbers passed to addFilter match the applyFilters calls in this class.
        // copyEnhanced runs stage 1 before scaling and 3 after; copyFolderThumb runs 4 before
        // scaling and 5 after. So zoom and square shape act on the full image, gray and color
        // mapping act on the scaled result, and the watermark and logo go on after slide scaling.
        ZoomFilter zoomFilter;
        ColorMapFilter colorFilter;
        FixedShapeFilter shapeFilter;
        GrayscaleFilter grayFilter;
        WatermarkFilter watermarkFilter;
        LogoFilter logoFilter;
        String s;

        // Thumbnails
        if (getVarAsBoolean("zoomThumbs")) {
            zoomFilter = new ZoomFilter();
            // zoomPercent has no default, so an unset value reaches the filter as 0.
            zoomFilter.setZoomPercent(getVarAsInteger("zoomPercent"));
            engine.addFilter(zoomFilter, 4);
        }
        // The assignment keeps emSquareThumbs for makeThumb and addThumb, which then size
        // thumbnails as squares.
        if (emSquareThumbs = getVarAsBoolean("emSquareThumbs")) {
            shapeFilter = new FixedShapeFilter();
            engine.addFilter(shapeFilter, 4);
        }
        if (getVarAsBoolean("grayscaleThumbs")) {
            grayFilter = new GrayscaleFilter();
            engine.addFilter(grayFilter, 5);
        }
        if (getVarAsBoolean("colorMapThumbs")) {
            colorFilter = new ColorMapFilter();
            // An unset color reaches the filter as an empty string, because the one-argument
            // getter never returns null.
            colorFilter.setDarkColor(getVarAsString("colorMapDarkColorThumbsHex"));
            colorFilter.setMediumColor(getVarAsString("colorMapMediumColorThumbsHex"));
            colorFilter.setLightColor(getVarAsString("colorMapLightColorThumbsHex"));
            engine.addFilter(colorFilter, 5);
        }

        // Slides
        if (getVarAsBoolean("zoomSlides")) {
            zoomFilter = new ZoomFilter();
            zoomFilter.setZoomPercent(getVarAsInteger("zoomPercentSlides"));
            engine.addFilter(zoomFilter, 1);
        }
        if (getVarAsBoolean("emSquareSlides")) {
            shapeFilter = new FixedShapeFilter();
            engine.addFilter(shapeFilter, 1);
        }
        if (getVarAsBoolean("grayscaleSlides")) {
            grayFilter = new GrayscaleFilter();
            engine.addFilter(grayFilter, 3);
        }
        if (getVarAsBoolean("colorMapSlides")) {
            colorFilter = new ColorMapFilter();
            colorFilter.setDarkColor(getVarAsString("colorMapDarkColorSlidesHex"));
            colorFilter.setMediumColor(getVarAsString("colorMapMediumColorSlidesHex"));
            colorFilter.setLightColor(getVarAsString("colorMapLightColorSlidesHex"));
            engine.addFilter(colorFilter, 3);
        }

        // Slide watermark text
        s = getVarAsString("watermarkText");
        // The one-argument getter returns an empty string for missing or blank text, so the length
        // check alone decides; the null test never changes the outcome.
        if (s != null && s.length() > 0) {
            watermarkFilter = new WatermarkFilter();
            watermarkFilter.setText(s);
            watermarkFilter.setFace(getVarAsString("watermarkFont", "Arial"));
            watermarkFilter.setStyle(getVarAsString("watermarkStyle", "normal"));
            watermarkFilter.setSize(getVarAsInteger("watermarkSize", 36));
            watermarkFilter.setColor(getVarAsString("watermarkColor", "#ffffff"));
            watermarkFilter.setAlign(getVarAsString("watermarkHorAlign", "right"));
            watermarkFilter.setValign(getVarAsString("watermarkVertAlign", "bottom"));
            watermarkFilter.setMargin(getVarAsInteger("watermarkMargin", 20));
            watermarkFilter.setAntialias(true);
            // Watermark strength is a percentage, 10 when unset.
            watermarkFilter.setStrengthPercent(getVarAsInteger("watermarkOpacity", 10));
            engine.addFilter(watermarkFilter, 3);
        }

        // Slide watermark logo
        s = getVarAsString("logoFileName");
        if (s != null && s.length() > 0) {
            logoFilter = new LogoFilter();
            if (!s.startsWith("http:") && !s.startsWith("file:")) {
                s = "file:///" + programDirectory + "/res/" + s;
            }
            try {
                // A load failure is only logged. The filter is still configured and added below.
                logoFilter.setSrc(s);
            } catch (IOException e) {
                log("File error: " + s, e);
            }
            logoFilter.setAlign(getVarAsString("logoHorAlign", "right"));
            logoFilter.setValign(getVarAsString("logoVertAlign", "bottom"));
            logoFilter.setMargin(getVarAsInteger("logoMargin", 20));
            engine.addFilter(logoFilter, 3);
        }
    }

    private void initHelp() {
        File f;

        if (includeNavHelpOnPage) {
            // Each hint is a bold key name followed by its localized action. The hints are joined
            // by fieldSep with spaces around it.
            indexHelp = "<b>&lt;-/-&gt;</b> " + texts.getString("previousPage") + " / " + texts.getString("nextPage") + " " + fieldSep + " "
                    + "<b>" + texts.getString("h_Backspace") + "</b> " + texts.getString("upOneLevel") + " " + fieldSep + " "
                    + "<b>" + texts.getString("h_Home") + "</b> " + texts.getString("firstPage") + " " + fieldSep + " "
                    + "<b>" + texts.getString("h_End") + "</b> " + texts.getString("lastPage");
            // The Space hint appears on index pages only when the index slide show is on.
            if (includeIndexSlideShow) {
                indexHelp += " " + fieldSep + " " + "<b>" + texts.getString("h_Space") + "</b> " + texts.getString("startStopSlideShow");
            }

            slideHelp = "<b>&lt;-/-&gt;</b> " + texts.getString("previousImage") + " / " + texts.getString("nextImage") + " " + fieldSep + " "
                    + "<b>" + texts.getString("h_Backspace") + "</b> " + texts.getString("indexPage") + " " + fieldSep + " "
                    + "<b>" + texts.getString("h_Home") + "</b> " + texts.getString("firstImage") + " " + fieldSep + " "
                    + "<b>" + texts.getString("h_End") + "</b> " + texts.getString("lastImage");
            // With slide shows on, index pages get an Enter hint, which matches the key code 13
            // case built by compileSlideShowCode. Slide pages get a Space hint to start or stop
            // the show.
            if (includeSlideShow) {
                indexHelp += " " + fieldSep + " " + "<b>" + texts.getString("h_Enter") + "</b> " + texts.getString("firstImage");
                slideHelp += " " + fieldSep + " " + "<b>" + texts.getString("h_Space") + "</b> " + texts.getString("startStopSlideShow");
            }
        } else if (includeNavHelpPopupPage) {
            // Popup help is a template, processed once into help.html at the output root.
            // compileInfo links to it with rootPath. A missing template is skipped without a
            // message.
            f = new File(skinDirectory, "help.htt");
            if (f.exists()) {
                File outFile = new File(rootOutputDirectory, "help.html");
                try {
                    engine.processTemplateFile(f, outFile);
                } catch (IOException e) {
                    log("File error: help.htt", e);
                } catch (ElementException e) {
                    log("Error processing help.htt file", e);
                }
            }
        }
    }

    private void copyGuestBook() {
        File inDir;
        File outDir;

        // Runs when either page type has a guest book. mkdir creates only the last folder, so the
        // exists test below also catches a failed create and skips the copy.
        if (includeGuestBook || includeIndexGuestBook) {
            inDir = new File(skinDirectory, "guestbook");
            outDir = new File(rootOutputDirectory, "guestbook");
            if (!outDir.exists()) {
                outDir.mkdir();
            }
            if (inDir.exists() && outDir.exists()) {
                try {
                    IO.copyDirectoryContent(inDir, outDir, true);
                } catch (IOException e) {
                    log("Error copying guestbook files", e);
                }
            }
        }
    }

    private void copySubStyle() {
        File inDir;
        File outDir;
        File inFile;
        File outFile;

        if (!subStyle.equals("default")) {
            // Sub-style assets live in styles/substyles/<styleStr>/<subStyle> under the skin
            // folder and are copied into 'res' at the output root.
            inDir = new File(skinDirectory + "/styles/substyles/" + styleStr, subStyle);
            outDir = new File(rootOutputDirectory, "res");
            if (inDir.exists()) {
                try {
                    IO.copyDirectoryContent(inDir, outDir, true); // copy sub-style files
                } catch (IOException e) {
                    log("Error copying sub-style files", e);
                }
            }
            // A matching <subStyle>.css beside that folder is processed as a template into
            // substyle.css in resDirectory.
            inFile = new File(skinDirectory + "/styles/substyles/" + styleStr, subStyle + ".css");
            outFile = new File(resDirectory, "substyle.css");
            if (inFile.exists()) {
                try {
                    engine.processTemplateFile(inFile, outFile);
                } catch (IOException e) {
                    log("Error copying " + subStyle + ".css", e);
                } catch (ElementException e) {
                    log("Error processing " + subStyle + ".css", e);
                }
            } else {
                // Without a template, an existing substyle.css is deleted, so the output never
                // keeps a sheet for a sub-style that has none.
                if (outFile.exists()) {
                    outFile.delete();   // No sub-style template: remove old output file
                }
            }
        }
    }

/***************** Template helper functions ********************/

    public boolean isMediaFile(String fileName) {
        int p;

        // Takes the text from the last dot, lower-cased, and searches for it in the list of
        // extensions. 'Clip.MOV' matches; names without a dot are never media.
        if ((p = fileName.lastIndexOf('.')) != -1) {
            return (".avi.divx.xvid.mpg.mpe.mpeg.mp3.mp4.mov.wmv.wma.asf.ram.rm.3gp.qt.swf.flv.mid".indexOf(fileName.substring(p).toLowerCase()) != -1);
        } else {
            return false;
        }
    }

    public boolean isEmpty(Object o) {
        // Null, or text that is only whitespace after toString, counts as empty. Every typed
        // getter below relies on this test.
        return ((o == null) || (o.toString().trim().equals("")));
    }

    // Removes HTML tags
    public String stripHTML(String str) {
        StringBuffer s;
        int startPos = 0;
        int endPos = 0;

        // Null input gives an empty string rather than null, so callers can embed the result
        // directly in attributes.
        if (str == null) {
            return "";
        }
        s = new StringBuffer(str);
        // Each tag, from '<' to the next '>', is replaced by one space, so 'a<b>bold</b>c' becomes
        // 'a bold c'. A '<' with no later '>' ends the loop and leaves the rest unchanged.
        while ((startPos = s.toString().indexOf("<")) != -1) {
            if ((endPos = s.toString().indexOf(">", startPos)) > 0) {
                s.delete(startPos, endPos + 1);
                s.insert(startPos, " "); // Separate words that may have become conjoined by the tag removal
            } else {
                break; // No closing bracket left
            }
        }

        return s.toString();
    }

    // Replaces every character that is not an ASCII letter or digit with '_'
    public String stripNonWeb(String str) {
        StringBuffer s;
        int i;
        char c;

        if (str == null) {
            return "";
        }
        s = new StringBuffer(256);
        for (i = 0; i < str.length(); i++) {
            c = str.charAt(i);
            // Only ASCII letters and digits survive; accented letters become '_' as well. 'My
            // Trip/Day 1' becomes 'My_Trip_Day_1', and the output always has the input's length.
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                s.append(c);
            } else {
                s.append('_');
            }
        }

        return s.toString();
    }

    // Converts apostrophes to backslashed entities for JavaScript
    public String convertApostrophe(String str) {
        StringBuffer s;
        int startPos = 0;
        int endPos = 0;

        if (str == null) {
            return "";
        }
        s = new StringBuffer();
        // Copies the text between apostrophes and puts a backslash before each one, so it's
        // becomes it\'s. The result is meant for single-quoted JavaScript strings.
        while ((endPos = str.indexOf("'", startPos)) != -1) {
            s.append(str.substring(startPos, endPos));
            s.append("\\'");
            startPos = endPos + 1;
        }
        s.append(str.substring(startPos));

        return s.toString();
    }

    // Generate path to root directory
    public String rootPath(int level) {
        // Each level is three characters: level 2 yields '../../', and level 0 or below yields
        // './'. The level must not exceed the fourteen segments held in back.
        return ((level > 0) ? back.substring(0, level * 3) : "./");
    }

    // Converts file size in bytes to a string representation
    public String getSizeAsString(long l) {
        // Megabytes show one truncated decimal: 1572864 bytes give 1 and 524288 / 104857.6 = 5, so
        // '1.5MB'. Smaller sizes show whole kilobytes rounded down, so 3000 bytes give '2kB'.
        if (l >= 1048576) { // 1024*1024
            return ((int) (l / 1048576)) + "." + ((int) (l % 1048576 / 104857.6)) + "MB";
        } else {
            return (l / 1024) + "kB";
        }
    }

    // Prints a message and a stack trace to standard output
    public void log(String s, Throwable t) {
        // Every catch block in this class reports through here and then continues or returns, so
        // caught exceptions are not rethrown.
        if (s != null) {
            System.out.println(s);
        }
        if (t != null) {
            t.printStackTrace(System.out);
        }
    }

    // Displays a message dialog, or prints the message if there is no window
    public void displayMessage(String msg) {
        if (window != null) {
            window.messageBox(msg);
        } else {
            System.out.println(msg);
        }
    }

    // Returns the latest modification day (days since epoch) of the media files in a folder and its subfolders, 0 if none
    public int folderNewCheck(File folder) {
        // Walks subfolders recursively and keeps the largest day number, computed as lastModified
        // / 86400000 ms per day, among image and media files. compileFolderText passes the result
        // to the page script generatenew. Files without a dot or with other extensions are
        // ignored, and 0 suppresses the label.
        int newestDay = 0;
        File[] folderFiles;

        folderFiles = folder.listFiles();
        for (int i = 0; i < folderFiles.length; i++) {
            File f = folderFiles[i];
            int p;

            if (f.isDirectory()) {
                int lastModified;

                if ((lastModified = folderNewCheck(f)) > newestDay) {
                    newestDay = lastModified;
                }
            } else if ((p = f.getName().lastIndexOf(".")) != -1) {
                // Test if it is a slide file
                if (".jpg.gif.avi.divx.xvid.mpg.mpe.mpeg.mov.mp3.mp4.wmv.wma.asf.ram.rm.3gp.qt.swf.flv.mid".indexOf(f.getName().substring(p).toLowerCase()) != -1) {
                    int lastModified;

                    if ((lastModified = (int) (f.lastModified() / 86400000L)) > newestDay) {
                        newestDay = lastModified;
                    }
                }
            }
        }

        return newestDay;
    }

    // Adds a separator string to a StringBuffer, if it is not empty and appends a given string.
    public void appendSep(StringBuffer sb, String sep, String str) {
        // Joins optional items: the separator is added only when something is already present, so
        // the first item never gets a leading separator.
        if (sb.length() > 0) {
            sb.append(sep);
        }
        sb.append(str);
    }

    // Adds a separator string to a StringBuffer, if it is not empty
    public void appendSep(StringBuffer sb, String sep) {
        if (sb.length() > 0) {
            sb.append(sep);
        }
    }

    // Converts a string to an int number. Returns 0 if the string is not a number
    public int getInteger(Object obj) {
        int number = 0;
        String s;

        // Null or blank input returns 0 without logging. Text that does not parse also returns 0
        // after logging 'Number error'; this includes text with spaces around it, because it is
        // not trimmed before parsing.
        if (!isEmpty(obj)) {
            s = obj.toString();
            if (s != null && s.length() > 0) {
                try {
                    number = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    log("Number error", e);
                }
            }
        }

        return number;
    }

    // Converts a string to a long number. Returns 0 if the string is not a number
    public long getLong(Object obj) {
        long number = 0;
        String s;

        // Follows the same rules as getInteger, for long values.
        if (!isEmpty(obj)) {
            s = obj.toString();
            if (s != null && s.length() > 0) {
                try {
                    number = Long.parseLong(s);
                } catch (NumberFormatException e) {
                    log("Number error", e);
                }
            }
        }

        return number;
    }

    /***************** Integer and String testing ********************/
    public boolean varEquals(String name, boolean value) {
        // An unset variable reads as false, so varEquals(name, false) is true for it.
        return (getVarAsBoolean(name) == value);
    }

    public boolean varEquals(String name, String value) {
        Object obj;

        // Compares the stored object using equals, so only a String that exactly equals the value
        // matches; case and spaces count. An unset or blank variable gives false.
        obj = getVarAsObject(name);
        if (!isEmpty(obj)) {
            return obj.equals(value);
        } else {
            return false;
        }
    }

    /************** These routines retrieve a value with the given key from the given HashMap ******************/

    public boolean getVarAsBoolean(Map map, String name) {
        Object obj;

        // A Boolean object is passed through. Any other value is true only when its trimmed text
        // equals 'true' in any case, so 'yes' or '1' read as false.
        obj = map.get(name);
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        } else {
            if (!isEmpty(obj)) {
                return obj.toString().trim().equalsIgnoreCase("true");
            } else {
                return false;
            }
        }
    }

    public int getVarAsInteger(Map map, String name) {
        Object obj;

        // An Integer object is passed through. Other values go to getInteger, so missing or
        // unparsable entries give 0.
        obj = map.get(name);
        if (obj instanceof Integer) {
            return (Integer) obj;
        } else {
            return getInteger(obj);
        }
    }

    public long getVarAsLong(Map map, String name) {
        Object obj;

        // A Long is passed through; anything else is parsed, and missing or blank entries give 0.
        obj = map.get(name);
        if (obj instanceof Long) {
            return (Long) obj;
        } else {
            if (!isEmpty(obj)) {
                return getLong(obj);
            } else {
                return 0;
            }
        }
    }

    public String getVarAsString(Map map, String name) {
        Object obj;

        // Unlike the name-based getter, this one returns null for a missing or blank entry.
        // compileSlideShowCode, compileEmpPic and addThumb test for that null.
        obj = map.get(name);
        if (!isEmpty(obj)) {
            return obj.toString();
        } else {
            return null;
        }
    }

    /************** These routines look up a value with getVarAsObject and return it converted, ******************/
    /************** or false, 0 or an empty string if it is not set                             ******************/

    public boolean getVarAsBoolean(String name) {
        // Same conversion rules as the map version, with the value found through getVarAsObject.
        Object obj = getVarAsObject(name);
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        } else {
            if (!isEmpty(obj)) {
                return obj.toString().trim().equalsIgnoreCase("true");
            } else {
                return false;
            }
        }
    }

    public int getVarAsInteger(String name) {
        Object obj = getVarAsObject(name);
        // Missing, blank or unparsable values all give 0.
        if (obj instanceof Integer) {
            return (Integer) obj;
        } else {
            return getInteger(obj);
        }
    }

    public long getVarAsLong(String name) {
        Object obj = getVarAsObject(name);
        if (obj instanceof Long) {
            return (Long) obj;
        } else {
            if (!isEmpty(obj)) {
                return getLong(obj);
            } else {
                return 0;
            }
        }
    }

    public String getVarAsString(String name) {
        // Missing or blank gives an empty string, never null, so callers such as compileMetadata
        // can call string methods on the result directly.
        Object obj = getVarAsObject(name);
        if (!isEmpty(obj)) {
            return obj.toString();
        } else {
            return "";
        }
    }

    /************** These routines look up a value with getVarAsObject and return it converted, ******************/
    /************** or a default value if it is not set                                         ******************/

    public boolean getVarAsBoolean(String name, boolean defValue) {
        // The default applies only when the value is missing or blank. Present text other than
        // 'true' still gives false.
        Object obj = getVarAsObject(name);
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        } else {
            if (!isEmpty(obj)) {
                return obj.toString().trim().equalsIgnoreCase("true");
            } else {
                return defValue;
            }
        }
    }

    public int getVarAsInteger(String name, int defValue) {
        Object obj = getVarAsObject(name);
        // The default covers only missing or blank values; present but unparsable text gives 0,
        // not defValue.
        if (obj instanceof Integer) {
            return (Integer) obj;
        } else if (!isEmpty(obj)) {
            return getInteger(obj);
        } else {
            return defValue;
        }
    }

    public long getVarAsLong(String name, long defValue) {
        Object obj = getVarAsObject(name);
        // Same default rule as the int version: only missing or blank input yields defValue.
        if (obj instanceof Long) {
            return (Long) obj;
        } else if (!isEmpty(obj)) {
            return getLong(obj);
        } else {
            return defValue;
        }
    }

    public String getVarAsString(String name, String defValue) {
        Object obj = getVarAsObject(name);
        // Returns the stored text as is, without trimming, when it is not blank.
        if (!isEmpty(obj)) {
            return obj.toString();
        } else {
            return defValue;
        }
    }

    /************** These routines try to retrieve a value with the given key from the  ******************/
    /************** top template variable hashmap, the skin hashmap or the user hashmap ******************/

    // Looked up in the top variables first, then in the skin variables, then in the user variables
    public Object getVarAsObject(String name) {

        Object obj;
        // Looks in the template variables through get first. When that gives null, it uses the
        // skin variables if they contain the key, even when the stored value there is null, and
        // otherwise the user variables.
        if ((obj = get(name)) == null) {
            if (engine.getSkinVariables().containsKey(name)) { // skin
                obj = engine.getSkinVariables().get(name);
            } else { // user
                obj = engine.getUserVariables().get(name);
            }
        }

        return obj;
    }

    /* Returns true if this is an absolute path to an address on the Internet */
    public boolean isAbsolutePath(String path) {
        // Works on a trimmed, lower-case copy, so 'Mailto:' counts. Paths starting with '/' count
        // as well, so compileInfo leaves them alone while other links get a rootPath prefix.
        if (path != null) {
            path = path.trim().toLowerCase();
            if (path.startsWith("http:") || path.startsWith("https:") ||
                    path.startsWith("ftp:") || path.startsWith("ftps:") ||
                    path.startsWith("mailto:") || path.startsWith("/") ||
                    path.startsWith("javascript:")) {
                return true;
            }
        }
        return false;
    }

    // Index Page

    public String indexPath = "";
    /**
     * Breadcrumb HTML for index pages and for slide pages, plus a plain 'A/B/C' title path;
     * writePath rebuilds all three.
     */
    public String slidePath = "";
    public String simplePath = "";
    /**
     * Info lines built by compileInfo; the slide version uses links that climb one more folder.
     */
    public String indexInfo = "";
    public String slideInfo = "";
    /**
     * Tells the index page whether it can run a slide show: either a next page exists or looping
     * is on, and there is at least one index.
     */
    public boolean doIndexSlideShow;
    /**
     * Empty unless slide shows are on and this page shows an image; otherwise it holds one
     * key-switch case.
     */
    public String slideShowCode;
    /**
     * Featured-picture state, reset on every index page by compileEmpPic. empPicNum is a files
     * index or -1.
     */
    public boolean empPicFound;
    public int empPicNum;
    public String empPicCode;
    /**
     * Shared by both page types: initIndexTables sets them for an index page, and initSlideTables
     * overwrites them for each slide.
     */
    public boolean tableAtTop;
    public boolean tableAtBottom;

    /**
     * Folder depth from the 'level' variable, 0 at the album root. It drives rootPath prefixes and
     * breadcrumb trimming.
     */
    private int level;
    private boolean firstIndex = true;  // Sub-style files are copied on the first index page only

    public void initIndex() {
        // level must be read first, because compilePath, compileInfo and the guest book name all
        // depend on it. compilePath must also run before the guest book name, which reads
        // simplePath.
        level = getVarAsInteger("level");
        compilePath();
        compileInfo();
        compileSlideShowCode();
        initIndexTables();
        compileEmpPic();
        if (firstIndex) {
            copySubStyle();
            firstIndex = false;
        }
        if (includeIndexGuestBook) {
            // Set guestbook file and path
            if (level > 0) {
                // For simplePath 'Album/Trips/Paris', the part after the first slash,
                // 'Trips/Paris', becomes 'Trips_Paris', and the name is 'Trips_Paris_' plus
                // indexPageName. Root pages use indexPageName alone.
                guestBookFile = stripNonWeb(simplePath.substring(simplePath.indexOf("/") + 1)) + "_" + indexPageName;
            } else {
                guestBookFile = indexPageName;
            }
            // Later pages of the same folder add their number, so page 2 gets a separate guest
            // book file.
            if (indexNum > 1) {
                guestBookFile += indexNum;
            }
            // Uses the string rootPath held by the script, not the rootPath(int) method.
            guestBookPath = rootPath + '/' + "guestbook";
        }
    }

    private void initIndexTables() {
        // The widest image plus two borders, capped at 960: 1024 + 2 * 1 = 1026 becomes 960.
        tableWidth = maxImageWidth + 2 * imageBorderWidth;
        if (tableWidth > 960) {
            tableWidth = 960; // Width is limited to 960px
        }
        // The graphic mount uses a fixed 140 by 140 cell for its background image. Other mounts
        // fit the largest thumbnail plus two borders, and the simple mount adds padding on every
        // side.
        if (slideMountGraphic) {
            thumbCellWidth = 140;
            thumbCellHeight = 140;
        } else {
            thumbCellWidth = maxThumbWidth + 2 * thumbBorderWidth;
            thumbCellHeight = maxThumbHeight + 2 * thumbBorderWidth;
            if (slideMountSimple) {
                thumbCellWidth += 2 * thumbPadding;
                thumbCellHeight += 2 * thumbPadding;
            }
        }
        // With text to the right and fewer than four columns, the leftover width is shared per
        // column. For example, 960 - 3 * 140 - 2 * 6 = 528, and 528 / 3 = 176 pixels of text
        // width.
        if (ttPositionRight && cols < 4) {
            thumbTextWidth = tableWidth - cols * thumbCellWidth - (cols - 1) * thumbSpacing;
            if (empPicPositionLeft || empPicPositionRight) {
                thumbTextWidth -= empPicWidth;
            }
            thumbTextWidth /= cols;
        } else {
            thumbTextWidth = thumbCellWidth;
        }
        // Text width never drops below 30 pixels, even when thumbnails fill the table.
        if (thumbTextWidth < 30) {
            thumbTextWidth = 30;
        }
        // Vertical padding above the 100-pixel folder graphic. For a 140-pixel cell with text
        // below, it is 40, halved to 20 when a mount or right-side text is used. makeThumb prints
        // the spacer only when the value exceeds 10.
        thumbVpad = thumbCellHeight - (textBelowThumbs ? 100 : 120);
        if (!slideMountNone || ttPositionRight) {
            thumbVpad /= 2;
        }
        compileThumbStyle();
        // A top table is needed for page links, a folder description placed on top, or photobox
        // ordering placed on top.
        tableAtTop = (indexLinksPositionTop && totalIndexes > 0) ||
                (folderCommentPositionTop && !isEmpty(get("description"))) ||
                (printingPositionTop && printingPhotobox);
        // A bottom table is also needed for the guest book, on-page help, or album info shown
        // inside the table.
        tableAtBottom = (indexLinksPositionBottom && totalIndexes > 0) ||
                (folderCommentPositionBottom && !isEmpty(get("description"))) ||
                (!printingPositionTop && printingPhotobox) ||
                (includeIndexGuestBook) ||
                (includeNavHelpOnPage) ||
                (albuminfoInTable && (includeNavHelpPopupPage || copyrightStr.length() > 0));
    }

    private void compileThumbStyle() {
        StringBuffer sb = new StringBuffer(256);

        // The cell height is fixed only when a mount frames the thumbnail or the grid has more
        // than one column.
        sb.append("style=\"width:" + thumbCellWidth + "px;");
        if (!slideMountNone || cols > 1) {
            sb.append(" height:" + thumbCellHeight + "px;");
        }
        if (slideMountGraphic) {
            // The graphic mount draws dia.gif from the res folder behind the thumbnail.
            sb.append(" background:url(" + resPath + "/dia.gif); background-repeat:no-repeat;");
        }
        sb.append("\" align=\"center\" valign=\"middle\"");
        if (slideMountSimple) {
            sb.append(" class=\"thumb\"");
        }
        thumbStyle = sb.toString();
    }

    // Encodes slide show start code
    private void compileSlideShowCode() {
        int firstImageNum;
        String imagePageName;

        // Reset on each index page, so a page without a usable image gets no handler.
        slideShowCode = "";
        doIndexSlideShow = (includeIndexSlideShow && (nextIndexPage != null || indexSlideShowLoop) && totalIndexes > 0);
        if (includeSlideShow) {
            Map map;

            // Searches only the images shown on this index page.
            if ((firstImageNum = findFirstImage(true)) != -1) {
                map = (Map) fileVariables.get(files[firstImageNum]);
                if (getVarAsString(map, "iconPath") != null) {
                    imagePageName = "slides/" + getVarAsString(map, "label") + pageExtension;
                } else {
                    imagePageName = getVarAsString(map, "closeupPath");
                }
                // Builds one case of a JavaScript key switch: key code 13 (Enter) opens the first
                // slide of this page, with show_param set to the slide-show delay.
                slideShowCode = "\tcase 13: window.location=\"" + imagePageName + "?show_param=" + slideShowDelay + "\"; break;\n";
            }
        }
    }

    // Find any folder icon used for this index page
    private int findFolderIcon() {
        Map map;
        File f = new File(imageDirectory, "meta.properties");
        String name;

        if (files == null) {
            return -1; // Only folders
        }
        // The folder icon is named by the folderIcon entry in meta.properties in the source
        // folder. The result is its position in files, or -1 when the properties file is missing
        // or unreadable, has no such entry, or names no listed file.
        if (f.exists()) {
            try {
                map = IO.readMapFile(f);
            } catch (IOException e) {
                log("Error reading meta.properties", e);
                return -1; // Misc file error
            }
            if ((name = (String) map.get("folderIcon")) != null) {
                for (int i = 0; i < files.length; i++) {
                    if (name.equals(files[i].getName())) {
                        return i;
                    }
                }

            }
        }
        return -1; // No folder icon
    }

    // Find the first image (not a folder or icon file) in the album, or only on this index page
    private int findFirstImage(boolean onlyThisIndex) {
        int i = 0;
        int fileMax = totalImages;
        Map map;

        if (files == null) {
            return -1; // Only folders
        }
        // On a folder with several pages, only this page's slice is searched. With 4 columns, 3
        // rows and indexNum 2, i starts at 12 and fileMax is 24, unless the images run out first.
        if (onlyThisIndex && totalIndexes > 1) {
            if (indexNum > 1) {
                i = cols * rows * (indexNum - 1);
            }
            if (i + cols * rows < totalImages) {
                fileMax = i + cols * rows;
            }
        }

        for (; i < fileMax; i++) {
            // Skip folders and files shown as icons
            map = (Map) fileVariables.get(files[i]);
            // Entries marked as folders or shown through an icon are skipped; the first other
            // entry is the result.
            if (map.get("folder") == null && map.get("iconPath") == null) {
                return i;
            }
        }

        // No image found
        return -1;
    }

    // Path variables
    private int prevLevel = 0;
    /**
     * Breadcrumb titles from the root down to the current folder; prevLevel is the depth of the
     * last recorded index. Both persist across initIndex calls.
     */
    private ArrayList pathList = new ArrayList();

    private void writePath(String title) {
        StringBuffer sb = new StringBuffer(512);
        StringBuffer sbs = new StringBuffer(512);
        StringBuffer sbl = new StringBuffer(256);

        // Keeps pathList in step with folder depth. A page on the same level replaces the last
        // title, and a shallower page cuts the list to level entries before adding. A deeper page
        // is appended without trimming.
        if (level == prevLevel) { // Index on same level as last index
            if (pathList.size() > 0) {
                pathList.remove(pathList.size() - 1);
            }
        } else if (level < prevLevel) { // Index page on earlier level than last index
            while (pathList.size() > level) {
                pathList.remove(pathList.size() - 1);
            }
        }
        pathList.add(title);
        prevLevel = level;
        // Entry i links up j = size - i - 1 folders. For [Album, Trips, Paris] the index links use
        // '../../', '../' and './'. Slide links climb one folder more because slide pages sit
        // below their index.
        for (int i = 0; i < pathList.size(); i++) {
            int j = pathList.size() - i - 1;

            appendSep(sb, pathSep, "<a href=\"" + rootPath(j) + indexPageName + pageExtension + "\">" + (String) pathList.get(i) + "</a>");
            appendSep(sbs, pathSep, "<a href=\"" + rootPath(j + 1) + indexPageName + pageExtension + "\">" + (String) pathList.get(i) + "</a>");
            appendSep(sbl, "/", (String) pathList.get(i));
        }
        indexPath = sb.toString();
        slidePath = sbs.toString();
        simplePath = sbl.toString();
    }

    // Encode current index path
    public void compilePath() {
        String title = "";

        // Only the first page of a folder records the path, so later pages reuse it. When rows is
        // zero, every call records it.
        if (rows != 0 && indexNum != 1) {
            return;
        }

        if (get("title") != null) {
            title = get("title").toString();
        }
        // Falls back to the folder name, with underscores shown as spaces.
        if (isEmpty(title) && imageDirectory.getName() != null) {
            title = imageDirectory.getName().toString().replace('_', ' ');
        }
        writePath(title);
    }

    // Encode current index info
    public void compileInfo() {
        StringBuffer buff = new StringBuffer(512);
        StringBuffer slideBuff = new StringBuffer(512);
        // Builds each item twice: buff for index pages and slideBuff for slide pages, whose
        // relative links need one more level of rootPath.
        String separator = " " + fieldSep + " ";

        // Number of slides
        if (showTotalImages) {
            if (level > 0) {
                // Only counts above one use the plural text key, so 0 uses the singular.
                buff.append("<strong>" + totalImages + "</strong> " + texts.getString(totalImages > 1 ? "images" : "image"));
            } else { // Root level
                // At the root, the line shows the total for the whole album instead of the folder
                // count.
                buff.append(texts.getString("totalImages") + ": <strong>" + totalAlbumImages + "</strong>");
            }
            slideBuff.append(texts.getString("totalImages") + ": <strong>" + totalImages + "</strong>");
        }

        // Last update
        if (showLastUpdate && level == 0 && imagePath == null) {
            appendSep(buff, separator, texts.getString("lastUpdate") + ": <strong>" + currentDate + "</strong>");
            appendSep(slideBuff, separator, texts.getString("lastUpdate") + ": <strong>" + currentDate + "</strong>");
        }

        // Custom links 1
        if (!isEmpty(homepageDesc1)) {
            // The separator goes in first; the link or plain text is then appended piece by piece
            // to both buffers.
            appendSep(buff, separator);
            appendSep(slideBuff, separator);
            if (!isEmpty(homepageLink1)) {
                // Absolute links are kept as given. Other links get the rootPath prefix for the
                // page's depth, one level deeper on slides.
                if (isAbsolutePath(homepageLink1)) {
                    buff.append("<a href=\"" + homepageLink1 + "\"");
                    slideBuff.append("<a href=\"" + homepageLink1 + "\"");
                } else {
                    buff.append("<a href=\"" + rootPath(level) + homepageLink1 + "\"");
                    slideBuff.append("<a href=\"" + rootPath(level + 1) + homepageLink1 + "\"");
                }
                if (homepageTarget1) {
                    buff.append(" target=\"_blank\"");
                    slideBuff.append(" target=\"_blank\"");
                }
                buff.append(">" + homepageDesc1 + "</a>");
                slideBuff.append(">" + homepageDesc1 + "</a>");
            } else {
                buff.append(homepageDesc1);
                slideBuff.append(homepageDesc1);
            }
        }

        // Custom links 2
        if (!isEmpty(homepageDesc2)) {
            appendSep(buff, separator);
            appendSep(slideBuff, separator);
            if (!isEmpty(homepageLink2)) {
                if (isAbsolutePath(homepageLink2)) {
                    buff.append("<a href=\"" + homepageLink2 + "\"");
                    slideBuff.append("<a href=\"" + homepageLink2 + "\"");
                } else {
                    buff.append("<a href=\"" + rootPath(level) + homepageLink2 + "\"");
                    slideBuff.append("<a href=\"" + rootPath(level + 1) + homepageLink2 + "\"");
                }
                if (homepageTarget2) {
                    buff.append(" target=\"_blank\"");
                    slideBuff.append(" target=\"_blank\"");
                }
                buff.append(">" + homepageDesc2 + "</a>");
                slideBuff.append(">" + homepageDesc2 + "</a>");
            } else {
                buff.append(homepageDesc2);
                slideBuff.append(homepageDesc2);
            }
        }

        // Copyright
        appendSep(buff, separator, copyrightStr);
        // The credit is always added, so neither info line ends up empty.
        appendSep(slideBuff, separator, copyrightStr);

        // Navigation help
        if (includeNavHelpPopupPage) {
            // The help link opens help.html from the output root in a 560 by 560 popup window.
            appendSep(buff, separator, "<A href=\"javascript:void(0)\" onClick=\"window.open('" + rootPath(level) + "help.html','" + texts.getString("help") +
                    "','toolbar=no,location=no,directories=no,status=no,menubar=no,scrollbars=yes,copyhistory=no,resizable=yes,width=560,height=560')\">" + texts.getString("help") +
                    "</A>");
            appendSep(slideBuff, separator, "<A href=\"javascript:void(0)\" onClick=\"window.open('" + rootPath(level + 1) + "help.html','" + texts.getString("help") +
                    "','toolbar=no,location=no,directories=no,status=no,menubar=no,scrollbars=yes,copyhistory=no,resizable=yes,width=560,height=560')\">" + texts.getString("help") +
                    "</A>");
        }

        indexInfo = buff.toString();
        slideInfo = slideBuff.toString();
    }

    // Encode index page link list
    public String indexLinkList() {
        int start;
        int i;
        int blocksize = indexLinksCount;
        StringBuffer buff = new StringBuffer(1024);

        // Pages appear in blocks of indexLinksCount, or 20 when that is not positive. With block
        // 10, indexNum 13 and 25 pages: start is 11, the back arrow leads to page 10, the links
        // run from 11 to 20, and the forward arrow leads to page 21.
        if (blocksize <= 0) {
            blocksize = 20;
        }

        // Page block heading
        if (indexNum <= blocksize) {
            start = 1;
            buff.append(texts.getString("page") + " ");
        } else {
            // Rounds down to the first page of the current block: (13 - 1) / 10 * 10 + 1 = 11.
            start = (indexNum - 1) / blocksize * blocksize + 1;
            buff.append("<a href=\"" + firstIndexPage + "\" title=\"" + texts.getString("firstPage") + "\">&nbsp;&laquo;&nbsp;</a>" + fieldSep);
            buff.append("<a href=\"" + indexPageName);
            if (start > 1) {
                buff.append(start - 1);
            }
            buff.append(pageExtension + "\" title=\"" + texts.getString("previousPage") + "\">&nbsp;&lt;&nbsp;</a>");
        }

        // Page links
        buff.append(fieldSep);
        for (i = start; i <= totalIndexes && i < start + blocksize; i++) {
            // The current page is shown as a span without a link.
            if (i == indexNum) {
                buff.append("<span class=\"current\">&nbsp;" + i + "&nbsp;</span>" + fieldSep);
            } else {
                buff.append("<a href=\"" + indexPageName);
                // The first page's file has no number; later pages append theirs, giving
                // indexPageName + 2 + pageExtension.
                if (i != 1) {
                    buff.append(i);
                }
                buff.append(pageExtension + "\">&nbsp;" + i + "&nbsp;</a>" + fieldSep);
            }
        }

        // Page block footer
        if (i <= totalIndexes) {
            buff.append("<a href=\"" + indexPageName + i + pageExtension + "\" title=\"" + texts.getString("nextPage") + "\">&nbsp;&gt;&nbsp;</a>" + fieldSep);
            buff.append("<a href=\"" + lastIndexPage + "\" title=\"" + texts.getString("lastPage") + "\">&nbsp;&raquo;&nbsp;</a>");
        }

        return buff.toString();
    }

    // Scale dim to fit inside boundingDim
    private Dimension fitDimension(Dimension dim, Dimension boundingDim) {
        int w, h;
        double xScale, yScale;

        // Returns dim unchanged only when it is strictly smaller in both directions. Otherwise the
        // smaller scale factor wins, so the result fits and keeps its shape, rounded to the
        // nearest pixel. 800x600 in 320x320: xScale 0.4 < yScale 0.533, giving 320x240.
        if (dim.width < boundingDim.width && dim.height < boundingDim.height) {
            return dim; // No resize needed
        }
        // Zero or negative sizes cannot be scaled, and dividing by them would fail, so the box
        // itself is returned.
        if (dim.width <= 0 || dim.height <= 0) {
            return boundingDim; // No scaling possible
        }

        xScale = (double) boundingDim.width / (double) dim.width;
        yScale = (double) boundingDim.height / (double) dim.height;
        if (xScale < yScale) {
            w = boundingDim.width;
            h = (int) (dim.height * xScale + 0.5);
        } else {
            w = (int) (dim.width * yScale + 0.5);
            h = boundingDim.height;
        }

        return new Dimension(w, h);
    }

    // Copy enhanced picture
    private void copyEnhanced() {
        AlbumImage img;
        Dimension dim;
        File inFile;
        File outFile;

        // Reset first, so a missing file or any load or save error leaves the flag false.
        empPicFound = false;

        inFile = new File(imageDirectory, empPicFileName);
        if (!inFile.exists()) {
            return;
        }

        outFile = new File(outputDirectory, empPicFileName);
        // In append mode an existing output file is kept without reprocessing, and the flag is
        // still set below.
        if (!engine.isAppendImages() || !outFile.exists()) {
            try {
                img = new AlbumImage(inFile, engine);
            } catch (ImageFormatException e) {
                log("File format error: " + inFile, e);
                return;
            } catch (IOException e) {
                log("Error opening enhanced picture: " + inFile, e);
                return;
            }

            // Applies slide stage 1, fits the image into the bounding box (scaling only when it is
            // larger), then applies stage 3 before saving as JPEG.
            img = img.applyFilters(1);
            dim = new Dimension(img.getImage().getWidth(null), img.getImage().getHeight(null));
            dim = fitDimension(dim, new Dimension(empPicWidth, empPicHeight)); // Max dimensions
            if (img.getImage().getWidth(null) > dim.width || img.getImage().getHeight(null) > dim.height) {
                img = img.scaleToFit(dim);
            }
            img = img.applyFilters(3);
            try {
                img.saveJPEG(outFile);
            } catch (ImageFormatException e) {
                log("File format error: " + outFile, e);
                return;
            } catch (IOException e) {
                log("Error saving enhanced picture: " + outFile, e);
                return;
            }
        }
        empPicFound = true;
    }

    // Encode index enhanced picture
    private void compileEmpPic() {
        StringBuffer sb = new StringBuffer(256);
        int index;
        String caption;

        // State is cleared for every index page, so later pages do not carry over the first page's
        // picture.
        empPicNum = -1;
        empPicFound = false;
        empPicCode = "";

        // Only the first page of a folder gets a featured picture, and the 'omit' position turns
        // it off.
        if (empPicTypeNone || indexNum > 1) {
            return;
        }
        // 'this' copies a custom file named empPicFileName and leaves empPicNum at -1. 'first' and
        // 'foldericon' point at an existing album entry instead.
        if (empPicTypeThis) {
            copyEnhanced();
        } else {
            if (empPicTypeFirst) {
                if ((index = findFirstImage(false)) != -1) {
                    empPicNum = index;
                    empPicFound = true;
                }
            } else if (empPicTypeFolderIcon) {
                if ((index = findFolderIcon()) != -1) {
                    empPicNum = index;
                    empPicFound = true;
                }
            }
        }
        if (empPicNum != -1) {
            Map map;
            Dimension dim;

            // For an album entry, the cell links to its closeup and shows imagePath at the
            // fitDimension size. The caption uses the comment, or the label when there is no
            // comment.
            if ((map = (Map) fileVariables.get(files[empPicNum])) != null) {
                dim = new Dimension(getVarAsInteger(map, "imageWidth"), getVarAsInteger(map, "imageHeight"));
                dim = fitDimension(dim, new Dimension(empPicWidth, empPicHeight));
                if ((caption = getVarAsString(map, "comment")) == null) {
                    caption = getVarAsString(map, "label"); // Use label if no comment
                }
                // Side positions fix the cell width, and the top position fixes its height.
                if (empPicPositionLeft || empPicPositionRight) {
                    sb.append("<TD style=\"width:" + dim.width + "px;");
                } else {
                    sb.append("<TD style=\"height:" + dim.height + "px;");
                }
                if (slideMountSimple) {
                    sb.append(" padding:" + thumbPadding + "px\" class=\"thumb\"");
                } else {
                    sb.append("\"");
                }
                sb.append(" align=\"center\" valign=\"top\">");
                sb.append("<A href=\"" + getVarAsString(map, "closeupPath") + "\">" + "<IMG src=\"" + getVarAsString(map, "imagePath") + "\"");
                sb.append(" width=\"" + dim.width + "\" height=\"" + dim.height + "\"");
                sb.append(" alt=\"\" title=\"" + stripHTML(caption) + "\" class=\"image\"></A></TD>");
            }
        } else {
            // Reached only after copyEnhanced has succeeded; it shows the copied file without a
            // link.
            if (empPicFound) {
                sb.append("<TD");
                if (slideMountSimple) {
                    sb.append(" style=\"padding:" + thumbPadding + "px\" class=\"thumb\"");
                }
                sb.append(" align=\"center\" valign=\"top\">");
                sb.append("<IMG src=\"" + empPicFileName + "\" alt=\"\" title=\"\"></TD>");
            }
        }
        empPicCode = sb.toString();
    }

    /* Replaces every occurrence of junk in a string with new */
    private String replaceString(String s, String junk, String nu) {
        int pos;
        // Returns null when s or junk is null. Each pass searches again from the beginning of the
        // string.
        if (s == null || junk == null) return null;
        int len2 = junk.length();
        while ((pos = s.indexOf(junk)) != -1)
            s = s.substring(0, pos) + nu + s.substring(pos + len2);
        return s;
    }

    /* Strips leading "../" segments from a path, together with as many of the folder names that follow them */
    private String correctVirtualPath(String path) {
        int ups = 0;

        // Counts leading '../' segments and then drops as many folder names.
        // '../../a/b/thumbs/x.jpg' becomes 'a/b/thumbs/x.jpg' and then 'thumbs/x.jpg'.
        while (path.startsWith("../")) {
            path = path.substring(3);
            ups++;
        }
        for (; ups > 0; ups--)
            path = path.substring(path.indexOf("/") + 1);

        return path;
    }

    /* Copies a folder thumb to the output directory and sets folderImageThumbPath to it */
    private void copyFolderThumb() {
        File inFile, outDir, outFile;
        AlbumImage img;
        String path;
        String relPath;
        String fileName;

        // Starts with the path as given, so any early return leaves makeThumb using thumbPath.
        folderImageThumbPath = thumbPath;
        if (thumbPath.startsWith("../"))
            relPath = path = correctVirtualPath(thumbPath);
        else relPath = path = thumbPath;
        // For 'Paris/thumbs/tower%20view.jpg' the source name is 'tower view.jpg', looked up
        // inside the folder itself.
        fileName = replaceString(replaceString(path.substring(path.indexOf("/") + 1), "thumbs/", ""), "%20", " ");
        inFile = new File(currentFile.toString(), fileName);
        if (!inFile.exists())
            return;

        outDir = new File(outputDirectory, "thumbs");
        if (!outDir.exists())
            outDir.mkdir();
        if (!outDir.exists())
            return; // Could not create directory

        // The output name removes 'thumbs/' and turns slashes and %20 into underscores:
        // 'Paris_tower_view.jpg' under the thumbs output folder.
        fileName = replaceString(replaceString(relPath, "thumbs/", ""), "/", "_");
        fileName = replaceString(fileName, "%20", "_");
        outFile = new File(outDir, fileName);
        // In append mode an existing thumbnail is reused, and the path below is still switched to
        // it.
        if (!engine.isAppendImages() || !outFile.exists()) {
            try {
                img = new AlbumImage(inFile, engine);
            } catch (ImageFormatException e) {
                log("File format error: " + inFile, e);
                return;
            } catch (IOException e) {
                log("Error opening folder thumbnail: " + inFile, e);
                return;
            }
            // Thumbnail stage 4 runs on the full image, and stage 5 runs after scaling.
            img = img.applyFilters(4);
            img = img.scaleToThumbnail();
            img = img.applyFilters(5);
            try {
                img.saveJPEG(outFile);
            } catch (ImageFormatException e) {
                log("File format error: " + outFile, e);
                return;
            } catch (IOException e) {
                log("Error saving folder thumbnail: " + outFile, e);
                return;
            }
        }
        folderImageThumbPath = "thumbs/" + fileName;
    }

    // Thumbnail variables
    public boolean isFolder;
    /**
     * Per-file flags set by initThumb and initSlide. A movie has a media extension; 'other' is a
     * non-folder shown by an icon that is not media.
     */
    public boolean isMovie;
    public boolean isOther;

    /**
     * Per-thumbnail values that initThumb fills before makeThumb prints.
     */
    private String thumbLink;
    private String thumbComment;
    private String thumbTitle;
    /**
     * Set to -1 when counting fails; compileFolderText prints it as is.
     */
    private int folderImageCount;
    private String folderImageThumbPath;   // Folder thumbnail

    /**
     * Slide-page fragments rebuilt by initSlide for each slide.
     */
    public String slideText;
    public String slideThumbList;
    public String slideThumbListLeft;
    public String slideThumbListRight;
    public String imagemapCode;

    private void initThumb() {
        // The folder test uses the file system, and the media test uses the file name extension.
        isFolder = currentFile.isDirectory();
        isMovie = (!isFolder && isMediaFile(fileName));
        isOther = (!isFolder && iconPath != null && !isMovie);

        if (isFolder) { // Folder
            try {
                folderImageCount = engine.countFiles(currentFile);
            } catch (IOException e) {
                log("Error counting files in folder", e);
                folderImageCount = -1;
            }
            // Check if this folder is empty
            File f = new File(outputDirectory, closeupPath);
            // A folder counts as empty when the engine counts no files and no page exists at
            // closeupPath. Its thumbnail then gets a dead javascript link, unless
            // forceLinkToEmptyFolders is set.
            if (!forceLinkToEmptyFolders && folderImageCount <= 0 && !f.exists()) {
                thumbLink = "javascript:void(0)"; // Don't link to this folder
            } else {
                thumbLink = closeupPath;
            }
            // Folders without an icon get a thumbnail copied from their contents.
            if (isFolder && iconPath == null) { // Folder with no icon set
                copyFolderThumb();
            }
        } else { // Slide
            // Movies link to their page under slides/, named after the label; images link to
            // closeupPath.
            thumbLink = (isMovie ? "slides/" + label + pageExtension : closeupPath);
        }

        // Folders use their description as the comment, and files use their own comment.
        thumbComment = getVarAsString((isFolder ? "description" : "comment"));
        // The title tooltip uses the comment without tags, or the file name when there is no
        // comment.
        if (showThumbTitle) {
            if (!isEmpty(thumbComment)) {
                thumbTitle = stripHTML(thumbComment);
            } else {
                thumbTitle = fileName;
            }
        } else {
            thumbTitle = "";
        }
    }

    private String compileFolderText() {
        StringBuffer sb = new StringBuffer(256);
        // The title falls back to the label, with underscores shown as spaces.
        String title = getVarAsString("title");

        // Folder name
        if (ttFolderName) {
            appendSep(sb, ttSep, "<SPAN class=\"dirname\"><A href=\"" + thumbLink + "\">" + (isEmpty(title) ? label.replace('_', ' ') : title) + "</A></SPAN>");
        }

        // Folder description
        if (ttComment && !isEmpty(thumbComment)) {
            appendSep(sb, ttSep, "<A href=\"" + thumbLink + "\">" + thumbComment + "</A>");
        }

        // Image count
        if (ttImageCount) {
            // Only counts above one use the plural key, so 0 and -1 read as singular.
            appendSep(sb, ttSep, "(" + folderImageCount + "&nbsp;" + texts.getString(folderImageCount > 1 ? "images" : "image") + ")");
        }

        // New label
        if (newLabel) {
            int newestDay;
            // A positive day number puts a generatenew script call before the text.
            if ((newestDay = folderNewCheck(currentFile)) > 0) {
                return ("<script type=\"text/javascript\">generatenew(" + newestDay + ");</script>") + sb.toString();
            }
        }

        return sb.toString();
    }

    private String compileThumbText() {
        StringBuffer sb = new StringBuffer(512);

        // Image number
        if (ttNumber) {
            // Items appear in a fixed order (number, comment, label, file name, date, size, order
            // box), separated by line breaks.
            appendSep(sb, ttSep, "<A href=\"" + thumbLink + "\">" + imageNum + "</A>");
        }

        // Description
        if (ttComment) {
            if (!isEmpty(thumbComment)) {
                appendSep(sb, ttSep, "<A href=\"" + thumbLink + "\">");
                // A long comment is cut at the last space at or before length - 3, then '...' is
                // added. With length 60, the cut happens at the last space up to index 57. Without
                // such a space the cut is exactly 57 characters.
                if (ttAbbreviateComment && ttAbbreviateCommentLength > 3 && thumbComment.length() > ttAbbreviateCommentLength) {
                    int p;
                    if ((p = thumbComment.lastIndexOf(" ", ttAbbreviateCommentLength - 3)) > 0) {
                        sb.append(thumbComment.substring(0, p));
                    } else {
                        sb.append(thumbComment.substring(0, ttAbbreviateCommentLength - 3));
                    }
                    sb.append("...");
                } else {
                    sb.append(thumbComment);
                }
                sb.append("</A>");
            } else if (ttUseLabelIfNoComment && !ttLabel && !ttFileName) {
                appendSep(sb, ttSep, "<A HREF=\"" + thumbLink + "\">" + label.replace('_', ' ') + "</A>");
            }
        }

        // Label
        if (ttLabel) {
            appendSep(sb, ttSep, "<strong><A href=\"" + thumbLink + "\">" + label.replace('_', ' ') + "</A></strong>");
        }

        // File name
        if (ttFileName) {
            appendSep(sb, ttSep, "<strong><A href=\"" + thumbLink + "\">" + fileName + "</A></strong>");
        }

        // Date taken/file date
        if (ttDate) {
            String date;
            // The date taken is preferred; the file date is used when it is missing.
            if (isEmpty(date = getVarAsString("originalDate"))) {
                date = getVarAsString("fileDate");
            }
            if (!isEmpty(date)) {
                appendSep(sb, ttSep, date);
            }
        }

        // File size/image dimensions
        if (ttSize) {
            appendSep(sb, ttSep);
            if (!isMovie && !isOther) {
                sb.append(originalWidth + "x" + originalHeight + " ");
            }
            // Without a separate original, the size comes from the file itself; otherwise it comes
            // from the fileSize variable.
            sb.append("(" + getSizeAsString(originalPath == null ? currentFile.length() : getVarAsLong("fileSize")) + ")");
        }

        // The order box appears for images only, and only when a companyId is set.
        if (!isMovie && !isOther && printingPhotobox && companyId != null) {
            appendSep(sb, ttSep);
            sb.append(texts.getString("order") + "&nbsp;\n");
            sb.append("<script type=\"text/javascript\">buy('");
            sb.append(convertApostrophe(originalPath == null ? imagePath : originalPath));
            sb.append("','checkbox');</script>\n");
            int maxSize;
            if (originalPath == null) {
                maxSize = imageWidth < imageHeight ? imageHeight : imageWidth;
            } else {
                int w = getVarAsInteger("imageWidth");
                int h = getVarAsInteger("imageHeight");
                maxSize = w < h ? h : w;
            }
            // The warning icon appears when the longest side is under 800 pixels; a 640x480 image
            // gets it.
            if (maxSize < 800) {
                sb.append("<img src=\"" + resPath + "/danger.gif\" alt=\"\" width=\"13\" height=\"13\" border=\"0\" align=\"absmiddle\" title=\"" + texts.getString("resolutionWarning") + "\">\n");
            }
        }

        // New label
        if (newLabel) {
            // The day number is the file's last-modified time divided by the milliseconds in a
            // day.
            return ("<script type=\"text/javascript\">generatenew(" + (int) (currentFile.lastModified() / 86400000L) + ");</script>") + sb.toString();
        }

        return sb.toString();
    }

    // Generate thumbnail
    public void makeThumb() {
        String text = "";

        initThumb(); // Initiate thumb variables

        // Folders without large thumbnails are drawn as a 100-pixel folder graphic.
        if (isFolder && !largeThumbs) {
            out.println("<TABLE width=\"100\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
            if (thumbVpad > 10) {
                out.println("<TR><TD style=\"height:" + thumbVpad + "px;\">&nbsp;</TD></TR>");
            }
            // Folders with an icon show folder.gif instead of a picture.
            if (iconPath != null) { // Folder icon
                out.println("<TR><TD style=\"height:100px;\" align=\"right\" valign=\"middle\">");
                out.println("<A href=\"" + thumbLink + "\"><IMG src=\"" + resPath + "/folder.gif\" width=\"100\" height=\"100\" border=\"0\" title=\"" + thumbTitle + "\" alt=\"\"></A></TD></TR>");
            } else {
                int w, h;

                // The mini picture fits 60 pixels. A 120x90 thumbnail becomes 60x45, and square
                // mode forces 60x60.
                if (emSquareThumbs) {
                    w = h = 60;
                } else {
                    if (thumbHeight > thumbWidth) {
                        w = thumbWidth * 60 / thumbHeight;
                        h = 60;
                    } else {
                        w = 60;
                        h = thumbHeight * 60 / thumbWidth;
                    }
                }
                // folder0.gif is used without a mount and folder1.gif with one.
                out.println("<TR><TD style=\"height:100px; background:url(" + resPath + "/folder" + (slideMountNone ? "0" : "1") + ".gif); background-repeat:no-repeat;\" align=\"right\" valign=\"top\">");
                out.println("<TABLE style=\"width:78px; height:80px;\" border=\"0\">");
                out.println("<TR><TD align=\"center\"><A HREF=\"" + thumbLink + "\"><IMG class=\"mthumb\" src=\"" + folderImageThumbPath + "\" width=\"" + w + "\" height=\"" + h +
                        "\" title=\"" + thumbTitle + "\" alt=\"\"></A></TD></TR>");
                out.println("</TABLE></TD></TR>");
            }
        } else { // Slides and large folder thumbnails
            out.println("<TABLE width=\"" + thumbCellWidth + "\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
            out.println("<TR><TD " + thumbStyle + ">");
            // Folders without an icon use the copied folder thumbnail; everything else uses
            // thumbPath.
            out.println("<A href=\"" + thumbLink + "\"><IMG src=\"" + (isFolder && iconPath == null ? folderImageThumbPath : thumbPath) + "\" title=\"" + thumbTitle + "\" alt=\"\"" +
                    (iconPath == null ? " class=\"image\"" : " border=\"0\"") + "></A></TD></TR>");
        }
        out.println("</TABLE>");

        // Folders always get text; slides get it only when some text item is enabled.
        if (isFolder) {
            text = compileFolderText();
        } else if (textBelowThumbs) {
            text = compileThumbText();
        }

        // Print text
        if (text.length() > 0) {
            // Right-side text closes the current cell and opens another one beside it.
            if (ttPositionRight) {
                out.println("</TD><TD align=\"left\" valign=\"middle\">");
            }
            out.println("<TABLE width=\"" + thumbTextWidth + "\" border=\"0\" cellspacing=\"0\" cellpadding=\"10\">");
            out.println("<TR><TD style=\"text-align:" + (ttPositionRight ? "left" : "center") + "\" class=\"smalltxt\">" + text + "</TD></TR></TABLE>");
        }
    }

    // Slide

    public String soundCode = "";
    public String originalPage;
    public boolean doSlideShow;
    public boolean printOrderOn;
    public boolean downloadIconOn;
    public boolean firstRowOn;
    public boolean firstRowAtTop;
    public boolean firstRowAtBottom;
    public String tsCellWidthStr;
    public String tColSpanStr;

    // Initiate slide
    public void initSlide() {
        // Recomputed here because initThumb does not run for slide pages.
        isMovie = isMediaFile(fileName);
        isOther = (iconPath != null && !isMovie);
        // copyOriginals sets originalPage before compileImagemapCode uses it. compileSlideText and
        // compileMetadata run before initSlideTables, which reads slideText and metadata.
        copyOriginals();
        compileSlideText();
        compileImagemapCode();
        // A slide show can run when a next page exists or looping is on.
        doSlideShow = (includeSlideShow && (nextPage != null || slideShowLoop));
        printOrderOn = (!printingNone && !isMovie && !isOther);
        downloadIconOn = !copyProtection;
        compileMetadata();
        if (thumbsPositionTop || thumbsPositionBottom) {
            compileSlideThumbs();
        } else if (thumbsPositionBothSides) {
            compileSlideThumbsLeft();
            compileSlideThumbsRight();
        }
        initSlideTables();
        // For simplePath 'Album/Trips/Paris' and file 'tower.jpg' the name is
        // 'Trips_Paris_tower_jpg'.
        if (includeGuestBook) {
            // Set guestbook file and path
            guestBookFile = stripNonWeb(simplePath.substring(simplePath.indexOf("/") + 1)) + "_" + stripNonWeb(fileName);
            // Slides sit one folder below their index, hence the extra '/..'.
            guestBookPath = rootPath + "/../" + "guestbook";
        }
        compileSoundCode();
    }

    private void initSlideTables() {
        int w = tableWidth, cols = 1;

        // The first row holds the slide text, the order box and the download icon; it is placed on
        // top only when the text position is top.
        firstRowOn = (slideText.length() > 0 || printOrderOn || downloadIconOn);
        firstRowAtTop = tsTextPositionTop && firstRowOn;
        firstRowAtBottom = !tsTextPositionTop && firstRowOn;
        tableAtTop = firstRowAtTop ||
                (totalImages > 1 && (slideLinksPositionTop || thumbsPositionTop)) ||
                (exifPositionTop && metadata.length() > 0);
        tableAtBottom = firstRowAtBottom ||
                (totalImages > 1 && (slideLinksPositionBottom || thumbsPositionBottom)) ||
                (exifPositionBottom && metadata.length() > 0) ||
                (includeGuestBook) ||
                (includeNavHelpOnPage) ||
                (albuminfoInTable && (includeNavHelpPopupPage || copyrightStr.length() > 0));
        // Each extra column narrows the text cell. For 960 with both extras on, the cell is 960 -
        // 120 - 19 = 821 pixels wide with colspan 3.
        if (printOrderOn) {
            w -= 120;
            cols++;
        }
        if (downloadIconOn) {
            w -= 19;
            cols++;
        }
        if (cols > 1) {
            tsCellWidthStr = "style=\"width:" + w + "px;\" ";
            tColSpanStr = "colspan=\"" + cols + "\" ";
        } else {
            tColSpanStr = "";
            tsCellWidthStr = "";
        }
    }

    // Create HTML page for the original picture
    private void copyOriginals() {
        File inFile;
        File outFile;

        // Movies default to their closeup page. With a template, a page named like 'clip_mov_orig'
        // plus the extension is written next to the index output.
        if (isMovie) {
            originalPage = closeupPath;
            inFile = new File(skinDirectory, "originalmovie.htt");
            if (inFile.exists()) {
                originalPage = fileName.replace('.', '_') + "_orig" + engine.getPageExtension();
                outFile = new File(outputDirectory, originalPage);
                try {
                    engine.processTemplateFile(inFile, outFile);
                } catch (IOException e) {
                    log("Error opening originalmovie.htt", e);
                } catch (ElementException e) {
                    log("Syntax error in originalmovie.htt", e);
                }
            }
        } else if (originalPath != null) {
            originalPage = originalPath;
            inFile = new File(skinDirectory, "originalslide.htt");
            // For images, the template output goes into the slides folder, and originalPage names
            // it relative to the slide page.
            if (inFile.exists()) {
                originalPage = fileName.replace('.', '_') + "_orig" + engine.getPageExtension();
                outFile = new File(outputDirectory, "slides/" + originalPage);
                try {
                    engine.processTemplateFile(inFile, outFile);
                } catch (IOException e) {
                    log("Error opening originalslide.htt", e);
                } catch (ElementException e) {
                    log("Syntax error in originalslide.htt", e);
                }
            }
        } else {
            // No original and no movie means no original page, so the image map omits that area.
            originalPage = "";
        }
    }

    // Initiate slide sound
    private void compileSoundCode() {
        StringBuffer sb = new StringBuffer(256);
        File f;

        soundCode = "";
        if (voiceAnnotations && !isMovie) {

            // Extensions are tried in the order of Constants.soundExt. The first file that exists
            // is copied and used; a failed copy logs and moves on to the next extension.
            for (int i = 0; i < Constants.soundExt.length; i++) {
                f = new File(imageDirectory, label + Constants.soundExt[i]);
                if (f.exists()) {
                    try {
                        IO.copyFile(f, outputDirectory);
                        sb.append("<script language=\"JavaScript\" type=\"text/javascript\">\n");
                        // Browsers whose appName contains 'Explorer' get a bgsound tag; others get
                        // a hidden embed.
                        sb.append("if(navigator.appName.indexOf('Explorer') != -1) ");
                        // The sound is copied into outputDirectory, one folder above the slide
                        // page, so the path climbs with '../'.
                        sb.append("document.writeln(\"<bgsound src=\\\"../" + label + Constants.soundExt[i] + "\\\" loop=\\\"false\\\">\");\n");
                        sb.append("else ");
                        sb.append("document.writeln(\"<embed src=\\\"../" + label + Constants.soundExt[i] + "\\\" autostart=true width=0 height=0 loop=false><\\/embed>\");\n");
                        sb.append("</script>\n");
                        soundCode = sb.toString();
                        break;
                    } catch (IOException e) {
                        log("Error opening sound file:" + f, e);
                    }
                }
            }
        }
    }

    // Compile imagemap code
    private void compileImagemapCode() {
        StringBuffer buff;
        int splitPos;
        int splitHeight;

        // Movies, icon files and the 'none' mode get no image map.
        if (imageNavigationNone || isMovie || isOther) {
            imagemapCode = "";
            return;
        }
        buff = new StringBuffer(512);
        // The two-part layout splits at half the width. The three-part layout uses thirds: for a
        // 600x400 image the areas start at 0, 200 and 400, and the middle column splits at a
        // height of 200.
        if (imageNavigation2) {
            splitPos = splitHeight = imageWidth / 2;
        } else {
            splitPos = imageWidth / 3;
            splitHeight = 2 * imageWidth / 3;
        }
        int splitWidth = imageHeight / 2;
        buff.append("<map name=\"imagemap\" style=\"text-decoration:none\">");
        // The left area goes back, and the right area goes forward. At either end it keeps a
        // tooltip but has no link.
        if (previousPage != null) {
            buff.append("<area coords=\"0,0," + splitPos + "," + imageHeight + "\" href=\"" + previousPage + "\" title=\"" + texts.getString("previousImage") + "\" alt=\"\">");
        } else {
            buff.append("<area coords=\"0,0," + splitPos + "," + imageHeight + "\" title=\"" + texts.getString("atFirstPage") + "\" alt=\"\">");
        }
        if (nextPage != null) {
            buff.append("<area coords=\"" + splitHeight + ",0," + imageWidth + "," + imageHeight + "\" href=\"" + nextPage + "\" title=\"" + texts.getString("nextImage") + "\" alt=\"\">");
        } else {
            buff.append("<area coords=\"" + splitHeight + ",0," + imageWidth + "," + imageHeight + "\" title=\"" + texts.getString("atLastPage") + "\" alt=\"\">");
        }
        if (imageNavigation3) {
            // With an original, the middle column is split in two: the top leads to the index and
            // the bottom opens the original page in a popup.
            if (originalPath != null) {
                buff.append("<area coords=\"" + splitPos + ",0," + splitHeight + "," + splitWidth + "\" href=\"../" + getVarAsString("indexPage") + "\" title=\"" + texts.getString("indexPage") + "\" alt=\"\">");
                buff.append("<area coords=\"" + splitPos + "," + splitWidth + "," + splitHeight + "," + imageHeight + "\" href=\"javascript:void(0)\" ");
                buff.append("onClick=\"window.open('" + convertApostrophe(originalPage) + "','originalslide','toolbar=no,location=no,directories=no,status=no,menubar=no,scrollbars=yes,copyhistory=no,resizable=yes')\" ");
                buff.append("title=\"" + texts.getString("originalImage") + " [" + getVarAsString("fileName") + " - " + getSizeAsString(getVarAsLong("fileSize")) + "]\" alt=\"\">");
            } else {
                buff.append("<area coords=\"" + splitPos + ",0," + splitHeight + "," + imageHeight + "\" href=\"../" + getVarAsString("indexPage") + "\" title=\"" + texts.getString("indexPage") + "\" alt=\"\">");
            }
        }
        buff.append("</map>");
        imagemapCode = buff.toString();
    }

    private void addFormatted(StringBuffer sb, String str) {
        // Skips blank items and puts fieldSep, with spaces around it, only between items.
        if (!isEmpty(str)) {
            if (sb.length() > 0) {
                sb.append(" " + fieldSep + " ");
            }
            sb.append(str);
        }
    }

    // Encode slide image text
    private void compileSlideText() {
        // With no text position chosen, no slide text is built at all.
        if (!tsTextPositionTop && !tsTextPositionBottom) {
            slideText = "";
            return;
        }
        StringBuffer sb = new StringBuffer(512);

        // Image number
        if (tsNumber) {
            addFormatted(sb, Integer.toString(imageNum));
        }

        // Description
        if (tsComment) {
            String comment = getVarAsString("comment");
            if (isEmpty(comment)) {
                // The label replaces a missing comment only when neither the label nor the file
                // name is shown anyway.
                if (tsUseLabelIfNoComment && !tsFileName && !tsLabel) {
                    addFormatted(sb, "<span class=\"comment\">" + label.replace('_', ' ') + "</span>");
                }
            } else {
                addFormatted(sb, "<span class=\"comment\">" + comment + "</span>");
            }
        }

        // Label
        if (tsLabel) {
            // The label gets the comment style only when the comment itself is not shown.
            if (!tsComment) {
                addFormatted(sb, "<span class=\"comment\">" + label.replace('_', ' ') + "</span>");
            } else {
                addFormatted(sb, label.replace('_', ' '));
            }
        }

        // File name
        if (tsFileName) {
            addFormatted(sb, fileName);
        }

        // Date taken/file date
        if (tsDate) {
            // Presence is tested with get, so the date taken is used only when it is a template
            // variable.
            addFormatted(sb, (get("originalDate") != null ? getVarAsString("originalDate") : getVarAsString("fileDate")));
        }

        // File size/image dimensions
        if (tsSize) {
            if (!isMovie && !isOther) {
                // Dimensions are shown for images only; the file size is shown for every file
                // type.
                addFormatted(sb, getVarAsString("originalWidth") + "x" + getVarAsString("originalHeight") + "px");
            }
            addFormatted(sb, getSizeAsString(originalPath == null ? currentFile.length() : getVarAsLong("fileSize")));
        }

        // New label
        if (newLabel) {
            // The new-label script is appended without a separator.
            sb.append("&nbsp;<script type=\"text/javascript\">generatenew(" + (int) (currentFile.lastModified() / 86400000L) + ");</script>");
        }
        slideText = sb.toString();
    }

    // Add thumbnail with link to cell
    private void addThumb(StringBuffer sb, int num) {
        // Icons are capped at 64 pixels, however large thumbsSize is.
        int iconSize = thumbsSize < 64 ? thumbsSize : 64; // Limit size of icons to 64px
        int w, h, ow, oh;
        String s;
        String thumbTitle;
        // num is a zero-based index into files, while imageNum starts at 1, so num + 1 == imageNum
        // marks the current slide. The current slide gets the cthumb class and no link.
        Map map = (Map) fileVariables.get(files[num]);

        if (showThumbTitle) {
            if (!isEmpty(s = getVarAsString(map, "comment"))) {
                thumbTitle = stripHTML(s);
            } else {
                thumbTitle = getVarAsString(map, "fileName");
            }
        } else {
            thumbTitle = "";
        }
        // The caller leaves the TD tag open; this closes it, adding a class when a mount is used.
        if (slideMountGraphic || slideMountSimple) {
            sb.append(" class=\"" + (num + 1 == imageNum ? "cthumb" : "thumb") + "\">");
        } else {
            sb.append(">");
        }
        if (num + 1 != imageNum) {  // Current slide lacks link
            sb.append("<A href=\"" + getVarAsString(map, "currentPage") + "\">");
        }
        if (getVarAsString(map, "iconPath") == null) {
            sb.append("<IMG src=\"" + getVarAsString(map, "thumbPath") + "\" ");
            ow = getVarAsInteger(map, "thumbWidth");
            oh = getVarAsInteger(map, "thumbHeight");
            if (emSquareThumbs) {
                w = h = thumbsSize;
            } else {
                // The longer side becomes thumbsSize. A 120x90 thumbnail at 48 becomes 48x36.
                if (ow >= oh) {
                    h = thumbsSize * oh / ow;
                    w = thumbsSize;
                } else {
                    w = thumbsSize * ow / oh;
                    h = thumbsSize;
                }
            }
            sb.append("title=\"" + thumbTitle + "\" width=\"" + w + "\" height=\"" + h + "\" alt=\"\" class=\"mthumb\">");
        } else {
            sb.append("<IMG src=\"" + getVarAsString(map, "iconPath") + "\" border=\"0\" ");
            sb.append("title=\"" + thumbTitle + "\" width=\"" + iconSize + "px\" height=\"" + iconSize + "px\" alt=\"\">");
        }
        if (num + 1 != imageNum) {
            sb.append("</A>");
        }
    }

    // Make slide show thumbnail list
    private void compileSlideThumbs() {
        StringBuffer sb = new StringBuffer(512);

        sb.append("<TABLE style=\"height:" + (thumbsSize + 12) + "px;\"><TR>");
        // Builds 2 * thumbsCount + 1 cells centered on the current slide. For imageNum 3 and
        // thumbsCount 5, i runs from -3 to 7, and the negative positions become blank cells.
        for (int i = (imageNum - thumbsCount - 1); i < (imageNum + thumbsCount); i++) {
            sb.append("<TD width=\"" + (thumbsSize + 4) + "\" align=\"center\" valign=\"middle\" style=\"padding:4px; ");
            // Without a mount, the current slide's cell gets a one-pixel border.
            if ((i + 1) == imageNum && slideMountNone) {
                sb.append(" border: 1px;\"");
            } else {
                sb.append(" border: 0px;\"");
            }
            if (i >= 0 && i < files.length) {
                addThumb(sb, i);
            } else {
                sb.append(">&nbsp;");
            }
            sb.append("</TD>");
        }
        sb.append("</TR></TABLE>");
        slideThumbList = sb.toString();
    }

    // Make left slide show thumbnail list
    private void compileSlideThumbsLeft() {
        StringBuffer sb = new StringBuffer(512);

        sb.append("<TD valign=\"top\"><TABLE style=\"width:" + (thumbsSize + 16) + "px;\">");
        // Holds the thumbsCount slides before the current one; positions before the first file
        // stay blank.
        for (int i = (imageNum - thumbsCount - 1); i < (imageNum - 1); i++) {
            sb.append("<TR><TD align=\"center\" valign=\"middle\" style=\"padding:4px; border:0px; height:" + (thumbsSize + 2) + "px\"");
            if (i >= 0 && i < files.length) {
                addThumb(sb, i);
            } else {
                sb.append(">&nbsp;");
            }
            sb.append("</TD></TR>");
        }
        sb.append("</TABLE></TD><TD style=\"width:12px\">&nbsp;</TD>");
        slideThumbListLeft = sb.toString();
    }

    // Make right slide show thumbnail list
    private void compileSlideThumbsRight() {
        StringBuffer sb = new StringBuffer(512);

        sb.append("<TD style=\"width:12px\">&nbsp;</TD><TD valign=\"bottom\"><TABLE style=\"width:" + (thumbsSize + 16) + "px;\">");
        // Holds the thumbsCount slides after the current one; positions past the last file stay
        // blank.
        for (int i = imageNum; i < (imageNum + thumbsCount); i++) {
            sb.append("<TR><TD align=\"center\" valign=\"middle\" style=\"padding:4px; border:0px; height:" + (thumbsSize + 2) + "px\"");
            if (i >= 0 && i < files.length) {
                addThumb(sb, i);
            } else {
                sb.append(">&nbsp;");
            }
            sb.append("</TD></TR>");
        }
        sb.append("</TABLE></TD>");
        slideThumbListRight = sb.toString();
    }

    // Encode slide show page link list
    public String slideLinkList() {
        int start;
        int i;
        int blocksize = slideLinksCount;
        StringBuffer buff = new StringBuffer(1024);

        // Works like indexLinkList, but the page links come from each file's currentPage variable.
        if (blocksize <= 0) {
            blocksize = 20;
        }

        // Image block heading
        if (imageNum <= blocksize) {
            start = 1;
            buff.append(texts.getString("image") + " ");
        } else {
            start = (imageNum - 1) / blocksize * blocksize + 1;
            buff.append("<a href=\"" + get("firstPage") + "\" title=\"" + texts.getString("firstPage") + "\">&laquo; </a>" + fieldSep);
            // start is at least blocksize + 1 here, so start - 2 is the zero-based index of the
            // last image of the previous block.
            buff.append("<a href=\"" + ((Map) fileVariables.get(files[start - 2])).get("currentPage") + "\" title=\"" + texts.getString("previousPage") + "\"> &lt; </a>");
        }

        // Image links
        buff.append(fieldSep);
        // The loop is bounded by files.length, and i - 1 converts the one-based image number to a
        // files index.
        for (i = start; (i <= files.length) && (i < start + blocksize); i++) {
            Map map = (Map) fileVariables.get(files[i - 1]);
            if (i != imageNum)
                buff.append("<a href=\"" + getVarAsString(map, "currentPage") + "\">");
            else buff.append("<span class=\"current\">");
            buff.append("&nbsp;" + (i) + "&nbsp;");
            if (i != imageNum) buff.append("</a>");
            else buff.append("</span>");
            buff.append(fieldSep);
        }

        // Block footer
        if (i <= files.length) {
            // After the loop, i - 1 is the first image of the next block.
            buff.append("<a href=\"" + ((Map) fileVariables.get(files[i - 1])).get("currentPage") + "\" title=\"" + texts.getString("nextPage") + "\"> &gt; </a>" + fieldSep);
            buff.append("<a href=\"" + get("lastPage") + "\" title=\"" + texts.getString("lastPage") + "\"> &raquo;</a>");
        }

        return buff.toString();
    }

    // --------------------------------------- Metadata ---------------------------------

    private String getMeta(String key) {
        Object obj;

        // Returns null for a missing key. addFormatted treats that null as empty and skips the
        // item.
        if ((obj = meta.get(key)) != null) {
            return obj.toString();
        } else {
            return null;
        }
    }

    private void addFormatted(StringBuffer sb, String key, String value) {
        // Writes a bold localized label for key, followed by the value; blank values add nothing.
        if (!isEmpty(value)) {
            if (sb.length() > 0) {
                sb.append(" " + fieldSep + " ");
            }
            sb.append("<b>" + texts.getString(key) + ":&nbsp;</b>" + value);
        }
    }

    /**
     * One line of metadata items for the slide page. initSlideTables checks whether it is empty.
     */
    public String metadata;

    // Encode metadata
    private void compileMetadata() {
        StringBuffer sb;
        String str;
        String empty = "";

        // Icon files and files without metadata get an empty line.
        if (iconPath != null || meta == null) {
            metadata = "";
            return;
        }
        sb = new StringBuffer(512);

        // Windows XP group
        if (showXp) {

            if (xpTitle) {
                addFormatted(sb, "title", getMeta("Windows XP Title"));
            }

            if (xpSubject) {
                addFormatted(sb, "subject", getMeta("Windows XP Subject"));
            }

            if (xpKeywords) {
                addFormatted(sb, "keywords", getMeta("Windows XP Keywords"));
            }

            if (xpComment) {
                addFormatted(sb, "comment", getMeta("Windows XP Comment"));
            }

        }

        // EXIF group
        if (showExif) {

            if (exifPhotographer) {
                // Falls back to the maker-note owner name when Artist is blank.
                if (isEmpty(str = getMeta("Artist"))) {
                    str = getMeta("Canon Makernote.Owner Name");
                }
                addFormatted(sb, "photographer", str);
            }

            if (exifCamera) {
                String make = getVarAsString("cameraMake");
                String model = getVarAsString("cameraModel");

                // Two makes get the make name prefixed to the model; for others the model alone is
                // shown, or the make when there is no model. cameraMake is never null, because the
                // getter returns an empty string.
                if (make.equalsIgnoreCase("nikon") || make.equalsIgnoreCase("sony")) {
                    addFormatted(sb, "camera", make + (isEmpty(model) ? empty : " " + model));
                } else {
                    if (!isEmpty(model)) {
                        addFormatted(sb, "camera", model);
                    } else {
                        addFormatted(sb, "camera", make);
                    }
                }
            }

            if (exifDate) {
                addFormatted(sb, "date", getVarAsString("originalDate"));
            }

            if (exifResolution) {
                // Skipped when the value is exactly ' x '.
                if ((str = getVarAsString("resolution")).compareTo(" x ") != 0) {
                    addFormatted(sb, "resolution", str);
                }
            }

            if (exifIsoSetting) {
                // Each chain of isEmpty tests stops at the first non-blank source, and the last
                // source is used regardless.
                if (isEmpty(str = getVarAsString("isoEquivalent")) && isEmpty(str = getMeta("ISO Speed Ratings"))) {
                    str = getMeta("Canon Makernote.Iso");
                }
                addFormatted(sb, "isoSetting", str);
            }

            if (exifExposureMode) {
                // Tries the exposure program first, then the exposure mode, then the maker-note
                // mode.
                if (isEmpty(str = getMeta("Exposure Program")) && isEmpty(str = getMeta("Exposure Mode"))) {
                    str = getMeta("Canon Makernote.Exposure Mode");
                }
                addFormatted(sb, "exposureMode", str);
            }

            if (exifExposureBias) {
                str = getMeta("Exposure Bias Value");
                addFormatted(sb, "exposureBias", str);
            }

            if (exifExposureTime) {
                // Falls back to the shutter speed value when exposureTime is blank.
                if (isEmpty(str = getVarAsString("exposureTime"))) {
                    str = getMeta("Shutter Speed Value");
                }
                addFormatted(sb, "exposureTime", str);
            }

            if (exifAperture) {
                addFormatted(sb, "aperture", getVarAsString("aperture"));
            }

            if (exifFocalLength) {
                addFormatted(sb, "focalLength", getVarAsString("focalLength"));
            }

            if (exifWhiteBalance) {
                addFormatted(sb, "whiteBalance", getMeta("White Balance"));
            }

            if (exifFlash) {
                addFormatted(sb, "flash", getVarAsString("flash"));
            }
        }

        // IPTC group
        if (showIptc) {

            if (iptcHeadline) {
                addFormatted(sb, "iptc.headline", getMeta("Iptc.Headline"));
            }

            if (iptcObjectName) {
                // Tries three IPTC name keys in turn; the last one is taken whatever it holds.
                if (isEmpty(str = getMeta("Iptc.Object Name")) && isEmpty(str = getMeta("Iptc.Title"))) {
                    str = getMeta("Iptc.Document title");
                }
                addFormatted(sb, "iptc.objectName", str);
            }

            if (iptcCategory) {
                if (isEmpty(str = getMeta("Iptc.Category")) && isEmpty(str = getMeta("Iptc.Categories"))) {
                    str = getMeta("Iptc.Genre");
                }
                addFormatted(sb, "iptc.category", str);
            }

            if (iptcAuthor) {
                // The album author variable wins over the three IPTC author keys.
                if (isEmpty(str = getVarAsString("author")) && isEmpty(str = getMeta("Iptc.Author")) && isEmpty(str = getMeta("Iptc.Byline"))) {
                    str = getMeta("Iptc.Creator");
                }
                addFormatted(sb, "iptc.author", str);
            }

            if (iptcLocation) {
                addFormatted(sb, "iptc.location", getMeta("Iptc.Location"));
            }

            if (iptcCity) {
                addFormatted(sb, "iptc.city", getMeta("Iptc.City"));
            }

            if (iptcProvince) {
                // Four spellings of the province key are tried in order.
                if (isEmpty(str = getMeta("Iptc.Province/State")) && isEmpty(str = getMeta("Iptc.State")) &&
                        isEmpty(str = getMeta("Iptc.Province-State"))) {
                    str = getMeta("Iptc.State/Province");
                }
                addFormatted(sb, "iptc.province", str);
            }

            if (iptcCountry) {
                if (isEmpty(str = getMeta("Iptc.Country/Primary Location")) && isEmpty(str = getMeta("Iptc.Country"))) {
                    str = getMeta("Iptc.Country name");
                }
                addFormatted(sb, "iptc.country", str);
            }

            if (iptcSource) {
                addFormatted(sb, "iptc.source", getMeta("Iptc.Source"));
            }

            if (iptcCopyright) {
                if (isEmpty(str = getVarAsString("copyright")) && isEmpty(str = getMeta("Iptc.Copyright Notice"))) {
                    str = getMeta("Iptc.Copyright");
                }
                addFormatted(sb, "iptc.copyright", str);
            }

            if (iptcCaption) {
                // Four caption keys are tried in order; the last is used even when blank, and
                // addFormatted then skips it.
                if (isEmpty(str = getMeta("Iptc.Caption")) && isEmpty(str = getMeta("Iptc.Caption/Description")) && isEmpty(str = getMeta("Iptc.Description"))) {
                    str = getMeta("Iptc.Caption/Abstract");
                }
                addFormatted(sb, "iptc.caption", str);
            }

            if (iptcKeywords) {
                str = getVarAsString("keywords");
                addFormatted(sb, "iptc.keywords", str);
            }

        }

        // Empty when every selected field is blank, which keeps the metadata rows out of
        // tableAtTop and tableAtBottom.
        metadata = sb.toString();
    }
}
