/*
 * Defines a skin settings panel whose fields each hold one Swing component for a single setting,
 * grouped by area: general page options, album info and index page, thumbnails and their text,
 * slides and slide shows, image text, metadata, thumbnail and slide filters, watermark and logo,
 * then credits and links. Every component is created by its field initializer when a SkinPanel is
 * built, since the constructor takes an AlbumBean but its body is empty. The fields have package
 * access, so code in the same package can read or fill them. The shown code gives none of the
 * components items, layout or listeners, except the watermark style list.
 */
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.milenix.AlbumBean;

/**
 * Control panel holding the skin's settings components
 */
public class SkinPanel extends ControlPanel {

  /**
   * Field initializers run before this body even though they are declared below it, and
   * ControlPanel's no-argument constructor is called implicitly first, so every component exists
   * when construction returns.
   */
  public SkinPanel(AlbumBean bean) {
  }

  /**
   * General page settings come first. A JComboBox built with no arguments starts empty, so
   * getSelectedItem returns null until items are added.
   */
  JComboBox language = new JComboBox();
  JComboBox includeNavHelp = new JComboBox();
  JCheckBox customScrollbars = new JCheckBox();
  /**
   * The number passed to JTextField is a column count that only sets the preferred width; here
   * three columns, and the user can still type longer text.
   */
  JTextField fieldSep = new JTextField(3);
  JComboBox subStyle = new JComboBox();
  JComboBox fontFamily = new JComboBox();
  JTextField fontSize = new JTextField(3);
  JComboBox useUpLink = new JComboBox();
  JTextField upLink = new JTextField(16);
  JComboBox printing = new JComboBox();
  /**
   * Created with no text, so it shows nothing until a caller sets a prompt.
   */
  JLabel printprompt = new JLabel();
  JTextField companyId = new JTextField(6);
  JComboBox printingPosition = new JComboBox();
  JCheckBox markOfTheWeb = new JCheckBox();
  JCheckBox newLabel = new JCheckBox();
  JTextField newLabelDaysCount = new JTextField(3);
  JLinkLabel generalManual = new JLinkLabel();

  /**
   * Album info and index page settings.
   */
  JCheckBox albuminfoInTable = new JCheckBox();
  JCheckBox showTotalImages = new JCheckBox();
  JCheckBox showLastUpdate = new JCheckBox();
  /**
   * Two homepage link slots follow, each made of a description field, a link field and a target
   * checkbox, numbered 1 and 2.
   */
  JTextField homepageDesc1 = new JTextField(16);
  JTextField homepageLink1 = new JTextField(16);
  JCheckBox homepageTarget1 = new JCheckBox();
  JTextField homepageDesc2 = new JTextField(16);
  JTextField homepageLink2 = new JTextField(16);
  JCheckBox homepageTarget2 = new JCheckBox();
  JLinkLabel albuminfoManual = new JLinkLabel();
  /**
   * Index page slide show and page transition settings, each an on/off checkbox followed by its
   * delay field.
   */
  JCheckBox includeIndexSlideShow = new JCheckBox();
  JTextField indexSlideShowDelay = new JTextField(2);
  JCheckBox indexSlideShowLoop = new JCheckBox();
  JCheckBox useIndexPageTransition = new JCheckBox();
  JTextField indexPageTransitionDelay = new JTextField(3);
  JComboBox indexLinksPosition = new JComboBox();
  JComboBox folderCommentPosition = new JComboBox();
  JCheckBox includeIndexGuestBook = new JCheckBox();
  /**
   * Settings for the emp picture: type, file name, width and height, position, and whether to omit
   * its thumbnail.
   */
  JComboBox empPicType = new JComboBox();
  JTextField empPicFileName = new JTextField(8);
  JTextField empPicWidth = new JTextField(3);
  JTextField empPicHeight = new JTextField(3);
  JComboBox empPicPosition = new JComboBox();
  JCheckBox empPicOmitThumb = new JCheckBox();

  /**
   * Thumbnail grid settings, sized in the panel by short two- and three-column fields.
   */
  JTextField indexLinksCount = new JTextField(3);
  JTextField thumbSpacing = new JTextField(2);
  JTextField thumbBorderWidth = new JTextField(2);
  JTextField thumbPadding = new JTextField(2);
  JComboBox slideMount = new JComboBox();
  JCheckBox largeThumbs = new JCheckBox();
  JCheckBox forceLinkToEmptyFolders = new JCheckBox();
  JCheckBox showThumbTitle = new JCheckBox();
  JCheckBox grayscaleEffect = new JCheckBox();
  /**
   * Each border color pairs a JColorBox with a six-column text field, wide enough for an RRGGBB
   * hex string such as FF8800. The shown code does not link the two.
   */
  JColorBox thumbBorderColor = new JColorBox();
  JTextField thumbBorderColorHex = new JTextField(6);
  JColorBox thumbBorderColorHover = new JColorBox();
  JTextField thumbBorderColorHoverHex = new JTextField(6);
  /**
   * The tt checkboxes choose which items appear in thumbnail text, with ttPosition choosing where
   * that text goes.
   */
  JComboBox ttPosition = new JComboBox();
  JCheckBox ttNumber = new JCheckBox();
  JCheckBox ttLabel = new JCheckBox();
  JCheckBox ttFileName = new JCheckBox();
  JCheckBox ttDate = new JCheckBox();
  JCheckBox ttComment = new JCheckBox();
  JCheckBox ttSize = new JCheckBox();
  JCheckBox ttFolderName = new JCheckBox();
  JCheckBox ttImageCount = new JCheckBox();
  JCheckBox ttUseLabelIfNoComment = new JCheckBox();
  JCheckBox ttAbbreviateComment = new JCheckBox();
  /**
   * Length field that belongs with ttAbbreviateComment above.
   */
  JTextField ttAbbreviateCommentLength = new JTextField(3);
  JLinkLabel indexManual = new JLinkLabel();
  JLinkLabel thumbsManual = new JLinkLabel();

  /**
   * Slide page settings, with the same slide show, transition and guest book pattern as the index
   * page group.
   */
  JCheckBox includeSlideShow = new JCheckBox();
  JTextField slideShowDelay = new JTextField(2);
  JCheckBox slideShowLoop = new JCheckBox();
  JCheckBox usePageTransition = new JCheckBox();
  JTextField pageTransitionDelay = new JTextField(3);
  JCheckBox includeGuestBook = new JCheckBox();
  JComboBox slideLinksPosition = new JComboBox();
  JTextField slideLinksCount = new JTextField(3);
  JComboBox thumbsPosition = new JComboBox();
  JTextField thumbsCount = new JTextField(3);
  JTextField thumbsSize = new JTextField(3);
  /**
   * Movie embedding settings: a switch, a width and height pair, then playback options.
   */
  JCheckBox embedMovies = new JCheckBox();
  JTextField movieWidth = new JTextField(3);
  JTextField movieHeight = new JTextField(3);
  JCheckBox movieAutoPlay = new JCheckBox();
  JCheckBox movieScaleToFit = new JCheckBox();
  JCheckBox voiceAnnotations = new JCheckBox();
  JLinkLabel slideManual = new JLinkLabel();

  /**
   * Image display settings on slide pages.
   */
  JComboBox imageNavigation = new JComboBox();
  JCheckBox copyProtection = new JCheckBox();
  JTextField imageBorderWidth = new JTextField(3);
  JColorBox imageBorderColor = new JColorBox();
  JTextField imageBorderColorHex = new JTextField(6);
  /**
   * The ts checkboxes mirror the tt set for text shown with slide images, with no folder name or
   * image count options.
   */
  JComboBox tsTextPosition = new JComboBox();
  JCheckBox tsNumber = new JCheckBox();
  JCheckBox tsComment = new JCheckBox();
  JCheckBox tsLabel = new JCheckBox();
  JCheckBox tsFileName = new JCheckBox();
  JCheckBox tsDate = new JCheckBox();
  JCheckBox tsSize = new JCheckBox();
  JCheckBox tsUseLabelIfNoComment = new JCheckBox();
  JLinkLabel imagesManual = new JLinkLabel();

  /**
   * Metadata settings: three groups, EXIF, IPTC and XP, each led by a show checkbox and followed
   * by one checkbox per field.
   */
  JComboBox exifPosition = new JComboBox();
  JCheckBox showExif = new JCheckBox();
  JCheckBox exifPhotographer = new JCheckBox();
  JCheckBox exifCamera = new JCheckBox();
  JCheckBox exifDate = new JCheckBox();
  JCheckBox exifResolution = new JCheckBox();
  JCheckBox exifIsoSetting = new JCheckBox();
  JCheckBox exifExposureMode = new JCheckBox();
  JCheckBox exifExposureTime = new JCheckBox();
  JCheckBox exifAperture = new JCheckBox();
  JCheckBox exifFocalLength = new JCheckBox();
  JCheckBox exifWhiteBalance = new JCheckBox();
  JCheckBox exifFlash = new JCheckBox();
  JCheckBox exifExposureBias = new JCheckBox();
  JCheckBox showIptc = new JCheckBox();
  JCheckBox iptcCaption = new JCheckBox();
  JCheckBox iptcAuthor = new JCheckBox();
  JCheckBox iptcHeadline = new JCheckBox();
  JCheckBox iptcObjectName = new JCheckBox();
  JCheckBox iptcLocation = new JCheckBox();
  JCheckBox iptcCountry = new JCheckBox();
  JCheckBox iptcProvince = new JCheckBox();
  JCheckBox iptcCity = new JCheckBox();
  JCheckBox iptcCategory = new JCheckBox();
  JCheckBox iptcSource = new JCheckBox();
  JCheckBox iptcKeywords = new JCheckBox();
  JCheckBox iptcCopyright = new JCheckBox();
  JCheckBox showXp = new JCheckBox();
  JCheckBox xpTitle = new JCheckBox();
  JCheckBox xpSubject = new JCheckBox();
  JCheckBox xpKeywords = new JCheckBox();
  JCheckBox xpComment = new JCheckBox();
  JLinkLabel metaManual = new JLinkLabel();

  /**
   * Filters applied to thumbnails. The three color map entries, dark, medium and light, each pair
   * a color box with a hex field.
   */
  JCheckBox emSquareThumbs = new JCheckBox();
  JCheckBox grayscaleThumbs = new JCheckBox();
  JCheckBox colorMapThumbs = new JCheckBox();
  JColorBox colorMapDarkColorThumbs = new JColorBox();
  JTextField colorMapDarkColorThumbsHex = new JTextField(6);
  JColorBox colorMapMediumColorThumbs = new JColorBox();
  JTextField colorMapMediumColorThumbsHex = new JTextField(6);
  JColorBox colorMapLightColorThumbs = new JColorBox();
  JTextField colorMapLightColorThumbsHex = new JTextField(6);
  JCheckBox zoomThumbs = new JCheckBox();
  JTextField zoomPercent = new JTextField(3);

  /**
   * The same filter set for slides, told apart by the Slides suffix.
   */
  JCheckBox emSquareSlides = new JCheckBox();
  JCheckBox grayscaleSlides = new JCheckBox();
  JCheckBox colorMapSlides = new JCheckBox();
  JColorBox colorMapDarkColorSlides = new JColorBox();
  JTextField colorMapDarkColorSlidesHex = new JTextField(6);
  JColorBox colorMapMediumColorSlides = new JColorBox();
  JTextField colorMapMediumColorSlidesHex = new JTextField(6);
  JColorBox colorMapLightColorSlides = new JColorBox();
  JTextField colorMapLightColorSlidesHex = new JTextField(6);
  JCheckBox zoomSlides = new JCheckBox();
  JTextField zoomPercentSlides = new JTextField(3);

  /**
   * Watermark text settings.
   */
  JTextField watermarkText = new JTextField(20);
  JTextField watermarkSize = new JTextField(3);
  JColorBox watermarkColor = new JColorBox();
  JComboBox watermarkFont = new JComboBox();
  /**
   * The only combo box given items at creation. Built from an array, it selects the first entry,
   * "normal", until changed.
   */
  JComboBox watermarkStyle = new JComboBox(new Object[] { "normal", "italic", "bold", "bolditalic"});
  JComboBox watermarkHorAlign = new JComboBox();
  JComboBox watermarkVertAlign = new JComboBox();
  JTextField watermarkMargin = new JTextField(3);
  JTextField watermarkOpacity = new JTextField(3);
  /**
   * Logo image settings, with alignment and margin fields that mirror the watermark's.
   */
  JTextField logoFileName = new JTextField(12);
  JComboBox logoHorAlign = new JComboBox();
  JComboBox logoVertAlign = new JComboBox();
  JTextField logoMargin = new JTextField(3);
  JLinkLabel filterManual = new JLinkLabel();

  /**
   * Skin information: the author and version labels and the documentation and community links.
   */
  JLabel skinAuthor = new JLabel();
  JLinkLabel userManual = new JLinkLabel();
  JLinkLabel history = new JLinkLabel();
  JLinkLabel forum = new JLinkLabel();
  JLinkLabel repository = new JLinkLabel();
  JLabel skinVersionLabel = new JLabel();
  JLinkLabel readme = new JLinkLabel();

  /**
   * Credit links for the bundled player and guest book.
   */
  JLinkLabel flvPlayer = new JLinkLabel();
  JLinkLabel guestBookCredit = new JLinkLabel();

  /**
   * Homepage text and link.
   */
  JLabel homePageText = new JLabel();
  JLinkLabel homePageLink = new JLinkLabel();

}
