package se.dradedex.milenix;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.NameSpace;
import bsh.ParseException;
import bsh.Primitive;
import bsh.TargetError;
import bsh.UtilEvalError;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifDescriptor;
import com.drew.metadata.exif.ExifDirectory;
import com.drew.metadata.iptc.IptcDirectory;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.ImageObserver;
import java.awt.image.Kernel;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

import marcoschmidt.ImageInfo;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterManager;
import net.milenix.filterManager.MileNixImageFilter;
import net.milenix.filterManager.UnscaledFilterManagerFriend;

import se.dradedex.explorer.MileNixObject;
import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.scaling.ImageScaler;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.FileFilters;
import se.dradedex.util.FormattedDate;
import se.dradedex.util.IO;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.Replacer;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.Scope;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.Template;

/**
 * Central class that creates an album based on a source image directory and a set of parameters
 * that specify how the album will be put together.
 */
public class AlbumBean implements Serializable, ImageObserver
{
    public final static String PRODUCT_DISPLAY_VERSION = "8.0";
    public final static String PRODUCT_INTERNAL_VERSION = "8.0a1";
    /** Constant indicating 'Order by date' image order. */
    public final static String ORDER_BY_DATE = "OrderByDate";
    /** Constant indicating 'Order by name' image order. */
    public final static String ORDER_BY_NAME = "OrderByName";
    /** Constant indicating 'Order by simple name' image order. */
    public final static String ORDER_BY_SIMPLE_NAME = "OrderBySimpleName";
    /** Name of user provider custom order file. */
    public final static String CUSTOM_ORDER_FILE = "albumfiles.txt";
    /** Constant indicating that the generated html pages should link directly to original images. */
    public final static String LINK_ORIGINALS = "LinkOriginals";
    /**
     * Constant indicating that the generated html pages should link to images via scaled images.
     */
    public final static String LINK_ORIGINALS_VIA_SCALED = "LinkOriginalsViaScaled";
    /**
     * Constant indicating that the generated html pages should link to scaled images.
     */
    public final static String LINK_SCALED = "LinkScaled";
    /** Constant indicating the smoothest image scaling method. */
    public static final String SCALE_SMOOTH = "ScaleSmooth";
    /** Constant indicating an image scaling method which is balance between speed and smoothness. */
    public static final String SCALE_MEDIUM = "ScaleMedium";
    /** Constant indicating the fastest image scaling method. */
    public static final String SCALE_FAST = "ScaleFast";
	/** Filename of the default folder icon. */
    private final static String FOLDER_FILE = "folder.gif";
	/** Directory within skin that contains the images for the skin. */
    final static String GIFS_DIR = "gifs";
    /** Name of the generated style sheet file. */
    private static final String STYLES_FILE = "styles.css";
    /** Film strip overlay drawn on thumbnails and images of media files. */
    static Image filmImage = new ImageIcon(MileNixObject.class.getResource("images/bigfilm.png")).getImage();
    /** Default name of index page. */
    private static final String DEFAULT_INDEX_PAGE_NAME = "index";
    /** Number of images per index page if rows is set to zero. */
    private static final int MAX_ROWS = 999;
    /**
     * Application information Map, available to templates and scripts as <code>application</code>.
     */
    protected final static Map application = new PrintSafeHashMap();
    public HashMap evalStats = new HashMap();

    /**
     * Factory creating AlbumObjects.
     */
    AlbumObjectFactory albumObjectFactory;
    /** Object used to format Exif data. */
    private ImageInfoFormatter formatter = new ImageInfoFormatter();
    /** The current configuration. */
    private Config cfg = Config.getConfig();
    /** Object to 'use' in direct field access scripting elements. */
    Object using;
    /** Hash map used to cache album information for variable substitution in templates. */
    private Map album;
    /** Global variables available in all templates. */
    Scope globalVariables;
    /** Mapping between source images and variables for that image. */
    Map fileVariables;
    /** Compiled index template. */
    Template indexTemplate;
    /** Compiled slide template. */
    Template slideTemplate;
    /** If set to true, generates Media RSS file. */
    private boolean mediaRSS = true;
    /** Path to the media RSS file. */
    private final static String mediaRSSPath =  "album.rss";
    /** Start time of album rendering. */
    private long startTime;
    /** Current number of processed files. */
    private int processedFiles;
    /** Total number of source images in source directory. */
    private int totalFiles;
    /** Directory containing the images to build an album from. */
    private String directory = "";
    /** Maximum size of thumbnails. */
    private String thumbSize = "124x124";
    /** Maximum size of reduced images or images shown in frames. */
    private String imageSize = "800x800";
    /** Thumbnail size used when rendering images previously. */
    private String lastThumbSize;
    /** Image size used when rendering images previously. */
    private String lastImageSize;
    /** Object that holds thumbnail size in dimensions. */
    Dimension thumbDim = new Dimension(124, 124);
    /** Object that holds image size in dimensions. */
    Dimension imageDim = new Dimension(800, 800);
    /** Number of columns in index page. */
    private int cols = 6;
    /** Number of rows in index page. */
    private int rows = 4;
    /** Image quality in percent - applied to reduced images and thumbnails.*/
    private int qualityPercent = 75;
    /** Sharpening factor in percent - used during scaling of images. */
    private int sharpenPercent = 50;
    /**
     * If set to <code>true</code>, progressive mode will be enabled for all jpegs generated.
     */
    private boolean progressiveMode = true;
    /**
     * Classic image reader setting.
     */
    private boolean classicReaders = true;
    /** If set to true, an image within an album will be used as folder icon. */
    private boolean useThumbForFolderIcon = false;
    /** Number of threads that will process images. */
    private int nThreads = 1;
    /** If <code>true</code>, slide pages are generated. */
    private boolean slides = true;
    /** Date format used when generating time-related information. */
    private String dateFormat = "";
    /**
     * Image scaling method.
     */
    private String scalingMethod = SCALE_MEDIUM;
    /** If set to <code>true</code>, current dir and all sub dirs will be processed. */
    private boolean subdirs = true;
    /**
     * Append -- only generate new files that don't already exist and only regenerate thumbnail
     * files that are older than the corresponding source image files.
     */
    private boolean appendImages = false;
    /**
     * When set to true, only directories which have any of the they themselves or any of their
     * subdirectories have been updated will be processed.
     */
    private boolean updatedDirsOnly = false;
    /**
     * When set to true, all images will be excluded by default but yet to be explicitly included
     * individually in the exclude editor.
     */
    private boolean excludeByDefault = false;
    /**
     * If set to true, meta data information (Exif and IPTC) will be preserved.
     */
    private boolean keepMetaData = false;
    /** Name of index page. */
    private String indexPageName = DEFAULT_INDEX_PAGE_NAME;
    /** Name of the frameset page HTML file. <code>null</code> if not frame-based album. */
    private String framesetPageName;
    /** If set to true, generated HTML files are URL encoded. */
    private boolean urlEncode = false;
    /** Order in which index pages shows images (order by date or name). */
    private String imageOrdering = ORDER_BY_DATE;
    /** Custom image ordering. */
    private Comparator customImageOrdering;
    /** If set to <code>true</code>, meta data will be extracted from image files and rendered on slide pages. */
    private boolean metaData = true;
    /** If set to <code>true</code>, images (originals) will be generated in source directory. */
    private boolean sameDirectory = false;
    /** Directory within source directory in which to output generated images (thumbs, slides). */
    private String outputDirectory = "album";
    /** Linking method to use. Valid values are found in the LINK_* constants. */
    private String imageLinking = LINK_SCALED;
    /** If set to <code>true</code>, originals will be copied into the destination directory. */
    private boolean copyOriginals;
    /** Name of skin to use. */
    private String skin = "Chameleon";
    /** The style to use. */
    private String style = "Black.css";
    private String resourceDirectory = "res"; //$NON-NLS-1$
    private String thumbDirectory = "thumbs"; //$NON-NLS-1$
    /**
     * Scaled images are written under slideDirectory; closeupDirectory is only returned by its
     * getter.
     */
    private String closeupDirectory = "slides"; //$NON-NLS-1$
    private String slideDirectory = "slides"; //$NON-NLS-1$
    private String thumbnailPrefix = ""; //$NON-NLS-1$
    private String closeupPrefix = ""; //$NON-NLS-1$
    /** Extension for generated pages. */
    private String pageExtension = ".html"; //$NON-NLS-1$
    /** Include directories within same level as image in index pages. */
    private boolean includeDirectories = true;
    private Map userVariables = new PrintSafeHashMap();
    private Map skinVariables = new PrintSafeHashMap();
    /**
     * extras holds user variables overlaid by skin variables and is rebuilt whenever either map is
     * set.
     */
    private Map extras = new PrintSafeHashMap();
    /**
     * frames is true only while makeAlbum runs a skin with frameset.htt.
     */
    private boolean frames;

    /** Name of FTP account profile to use. */
    private String accountProfileName = "";
    /** Remote path on FTP server to put generated file. */
    private String remoteDirectory = "album";
    /**
     * If set to true, the order by date option will sort in reverse order.
     */
    private boolean reverseOrder;
    /** Filters to apply to images. */
    private java.util.LinkedList filters = new java.util.LinkedList();
    /** Character encoding setting. */
    private String characterEncoding;
    /** Text encoding. */
    private String textEncoding;
    /**
     * When set, all generated text is written as UTF-8 regardless of textEncoding.
     */
    private boolean writeUTF8 = true;
    /** Sort directories first in index pages. */
    private boolean directoriesFirst = true;
    /** An regular expression pattern specifying file names that should be excluded. */
    private String ignorePattern = "\\..*";
    /** A regular expression pattern specifying file names that should be included. */
    private String includePattern = "";
    /** Look in a text file to see if there are any comments for the images. */
    boolean textFileComment = true;
    /** Look in JPEG file comment entry for comments. */
    boolean jpegComment = false;
    /** Look in IPTC data entry for comments. */
    boolean iptcCaption = true;
    /** Look in EXIF user comment entry for comments. */
    boolean exifUserComment = true;
    /** If set to <code>true</code> thumbnails are always scaled with the smooth scaling method. */
    boolean highQualityThumbs = true;
    /**
     * If set to <code>true</code>, descriptions will be take from Exif image description and
     * appear on slide pages.
     */
    boolean exifImageDescription = false;
    /**
     * makeAlbum replaces this from dateFormat.
     */
    private DateFormat df = new SimpleDateFormat();
    /** The skin directory. */
    private File skinDir = cfg.chainedSkinsDir.getFile(skin);
    /** The output directory for slides. */
    private File slidesDir;
    /** The resource directory. */
    private File resDir;
    /** The skin resource directory. */
    public File srcResDir;
    /** Root directory containing all the directories with images. */
    private File rootImageDir;
    /** Root directory for all the output. */
    private File rootOutputDir;
    /** Number of rows on current index page. */
    int currentRows;
    /** The index number currently processed. */
    int indexNum;
    /** The source files for current directory processed. */
    File[] files;
    /** Number of images per index page. */
    int imagesPerIndex;
    /** The number of images on the current index page. */
    int indexImageCount;
    /** Variables for this particular index page. */
    Scope indexVariables;
    /** BeanShell interpreter. */
    Interpreter interpreter;
    /** Parser used to process templates. */
    TemplateParser parser;

    /**
     * Returns the internal version of the program, such as "8.0a1".
     */
    public static String getInternalVersion() {
        return PRODUCT_INTERNAL_VERSION;
    }

    /**
     * Main constructor.
     */
    public AlbumBean()
    {
        // Replace MacRoman/Cp1252 default encodings with ISO-8859-1.
        textEncoding = System.getProperty("file.encoding"); //$NON-NLS-1$
        if (textEncoding.equals("MacRoman") || textEncoding.equals("Cp1252")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            // setTextEncoding also changes file.encoding for the whole process.
            setTextEncoding("ISO-8859-1"); //$NON-NLS-1$
        }
        initInterpreter();
    }
    
    /**
     * The interpreter's class loader searches the skin's plugins folder, when present, before the
     * global plugins folder. If a URL cannot be built, the default loader stays.
     */
    void initInterpreter() {
        interpreter = new Interpreter();
        File skinPluginsDir = new File(skinDir, "plugins");
        ClassLoader loader = null;
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        try {
            if (skinPluginsDir.exists())
                loader = new URLClassLoader(new URL[] {skinPluginsDir.toURI().toURL(), cfg.pluginsDir.toURI().toURL()}, parent);
            else
                loader = new URLClassLoader(new URL[] {cfg.pluginsDir.toURI().toURL()}, parent);
            interpreter.setClassLoader(loader);
        } catch (MalformedURLException e) {
        }
    }

    /**
     * Performs custom serialization.
     * 
     * @param oos The output stream.
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // albumBeanListeners is transient, so listeners are not serialized.
        oos.defaultWriteObject();
    }

    /**
     * Performs custom serialization.
     * 
     * @param ois The input stream.
     * @throws ClassNotFoundException
     * @throws IOException
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
    }

    /**
     * Sets the source image directory.
     * 
     * @param newDirectory The directory containing the source images.
     */
    public void setDirectory(String newDirectory)
    {
        directory = newDirectory;
    }

    /**
     * Returns the source image directory.
     * 
     * @return The source image directory.
     */
    public String getDirectory()
    {
        return directory;
    }

    /**
     * Sets the thumbnail size.
     * 
     * @param newThumbSize The thumbnail size {width}x{height}.
     * @throws ParameterException
     */
    public void setThumbSize(String newThumbSize) throws ParameterException
    {
        thumbSize = newThumbSize;
        thumbDim = parseSize(thumbSize);
    }

    /**
     * Returns the thumbnail size.
     * 
     * @return The thumbnail size {width}x{height}.
     */
    public String getThumbSize()
    {
        return thumbSize;
    }

    /**
     * Sets the image size.
     * 
     * @param newImageSize The new image size {width}x{height}.
     * @throws ParameterException
     */
    public void setImageSize(String newImageSize) throws ParameterException
    {
        imageSize = newImageSize;
        imageDim = parseSize(imageSize);
    }

    /**
     * Returns the image size.
     * 
     * @return The image size {width}x{height}.
     */
    public String getImageSize()
    {
        return imageSize;
    }

    String getLastImageSize()
    {
        return lastImageSize;
    }

    String getLastThumbSize()
    {
        return lastThumbSize;
    }

    /**
     * Sets the number of columns on index/thumbnail pages.
     * 
     * @param newCols The number of columns to display.
     */
    public void setCols(int newCols)
    {
        cols = newCols;
    }

    /**
     * Returns the number of columns displayed in index pages.
     * 
     * @return The number of columns displayed in index pages.
     */
    public int getCols()
    {
        return cols;
    }

    /**
     * Sets the image quality (jpeg quality) in percent.
     * 
     * @param newQualityPercent The quality (0 - 100).
     */
    public void setQualityPercent(int newQualityPercent)
    {
        qualityPercent = newQualityPercent;
    }

    /**
     * Returns the image quality in percent.
     * 
     * @return The image quality.
     */
    public int getQualityPercent()
    {
        return qualityPercent;
    }

    /**
     * Sets the sharpening amount used when scaling images.
     * 
     * @param newSharpenPercent The sharpening amount in percent (0 - 100).
     */
    public void setSharpenPercent(int newSharpenPercent)
    {
        sharpenPercent = newSharpenPercent;
    }

    /**
     * Returns the image sharpening amount in effect during image scaling.
     * 
     * @return The image sharpening amount.
     */
    public int getSharpenPercent()
    {
        return sharpenPercent;
    }

    /**
     * Sets the 'progressive mode' for thumbnails and resized images (true = progressive).
     * 
     * @param newProgressiveMode indicates if progressive mode is in effect.
     */
    public void setProgressiveMode(boolean newProgressiveMode)
    {
        progressiveMode = newProgressiveMode;
    }

    /**
     * Checks if 'progressive mode' is in effect.
     * 
     * @return <code>true</code> if progressive mode is in effect.
     */
    public boolean isProgressiveMode()
    {
        return progressiveMode;
    }

    /**
     * Sets the 'classic image reader mode' for thumbnails and resized images.
     * 
     * @param newClassicReaders indicates if classic reader mode is in effect.
     */
    public void setClassicReaders(boolean newClassicReaders)
    {
        classicReaders = newClassicReaders;
    }

    /**
     * Checks if classic readers are being used.
     * 
     * @return <code>true</code> if classic readers are being used.
     */
    public boolean isClassicReaders()
    {
        return classicReaders;
    }

    /**
     * Specifies if an image should be used as folder thumbnail when another icon has not been
     * specified.
     * 
     * @param newUseThumbForFolderIcon Specifies if an image should be used as folder thumbnail.
     */
    public void setUseThumbForFolderIcon(boolean newUseThumbForFolderIcon)
    {
        useThumbForFolderIcon = newUseThumbForFolderIcon;
    }

    /**
     * Checks if an image thumbnail should be used as folder icon if no other icon was specified.
     * 
     * @return true if an image thumbnail should be used as folder icon if no other icon was
     *         specified.
     */
    public boolean isUseThumbForFolderIcon()
    {
        return useThumbForFolderIcon;
    }

    /**
     * Specifies the number of threads that will concurrently process images.
     * 
     * @param nThreads The number of threads. If 1, then no additional threads will be spawned.
     */
    public void setNThreads(int nThreads)
    {
        this.nThreads = nThreads;
    }

    /**
     * Returns the number of threads that will concurrently process images if several threads have
     * been specified.
     * 
     * @return The number of threads that will concurrently process images.
     */
    public int getNThreads()
    {
        return nThreads;
    }

    /**
     * Specifies if slide pages will be generated.
     * 
     * @param newSlides Set to <code>true</code> if slide pages should be generated in output.
     */
    public void setSlides(boolean newSlides)
    {
        slides = newSlides;
    }

    /**
     * Checks if slide pages will be generated in the output.
     * 
     * @return <code>true</code> if slide pages are generated in the output.
     */
    public boolean isSlides()
    {
        return slides;
    }

    /**
     * Sets the date format to use in generated index and slide pages. The date format specification
     * is the same as used by SimpleDateFormat in the java.text package. If the date format
     * specified is null or empty then the default date format for the system is used.
     * 
     * @param newDateFormat The date format to be used when generating date output.
     */
    public void setDateFormat(String newDateFormat)
    {
        dateFormat = newDateFormat;
    }

    /**
     * Returns the date format specification which is currently in effect.
     * 
     * @return The current date format specification.
     */
    public String getDateFormat()
    {
        return dateFormat;
    }
    
    /**
     * Reads and parse a template file and store the result in a disk file.
     * 
     * @param source The template file to read.
     * @param dest The file to store result in.
     * @throws IOException
     * @throws ElementException
     */
    public void processTemplateFile(File source, File dest) throws IOException, ElementException {
        String data = IO.readTextFile(source);
        data = processTemplate(data);
        IO.writeTextFile(data, dest, writeUTF8 ? "UTF-8" : textEncoding);
    }
    
    /**
     * Parse a template markup string.
     * 
     * @param template The template to parse.
     * @return The parsed template.
     * @throws ElementException
     */
    public String processTemplate(String template) throws ElementException {
        String data = template;
        // Variables already loaded into the parser are used as they are; nothing is reset.
        Replacer replacer = fillReplacer(new Replacer(), parser.getVariables());
        data = replacer.replace(data);
        data = parser.parseElements(data);        
        return data;
    }

    /**
     * Reads and parse a template file and store the result in a disk file.
     * 
     * @param source The template file to read.
     * @param dest The file to store result in.
     * @param vars The variables used when parsing the template.
     * @throws IOException
     * @throws ElementException
     */
    public void processTemplateFile(File source, File dest, Map vars) throws IOException, ElementException {
        processTemplateFile(source, dest, vars, writeUTF8 ? "UTF-8" : textEncoding);
    }

    /**
     * Reads and parse a template file and store the result in a disk file (use specified encoding).
     * 
     * @param source The template file to read.
     * @param dest The file to store result in.
     * @param vars The variables used when parsing the template.
     * @param encoding The encoding to use.
     * @throws IOException
     * @throws ElementException
     */
    private void processTemplateFile(File source, File dest, Map vars, String encoding)
            throws IOException, ElementException
    {
        String data = IO.readTextFile(source);
        Replacer replacer = fillReplacer(new Replacer(), vars);
        data = replacer.replace(data);        
        // reset clears the previous caller's variables before vars are loaded.
        parser.reset();
        parser.putAll(vars);
        data = parser.parseElements(data);        
        IO.writeTextFile(data, dest, encoding);
    }

    /**
     * Returns an array containing the array of files (or subdirectories) within a certain directory
     * that should be considered when generating the album.
     * 
     * @param dir The directory to list.
     * @param includeDirs Indicates if sub-directories should be included in the file list. If false
     *        then only files will be included.
     * @param outputDir The output directory (excluded) directory.
     * @return An array containing all the files of interest.
     * @throws IOException
     */
    public File[] listFiles(File dir, boolean includeDirs, File outputDir) throws IOException
    {
        // The listing comes back sorted.
        FileCollection fc = new FileCollection(this, dir);
        fc.setDoSort(true);

        // Use a FileFilter that handles the greater details when filtering the files.
        FileFilter filter;
        // The output directory is only passed to the filter when directories are included.
        if (includeDirs)
        {
            // The output folder is passed only when folders are listed, so an output folder inside
            // the source folder is not treated as a sub-album.
            filter = new AlbumFileFilter(this, outputDir, ignorePattern);
        } else
        {
            filter = new AlbumFileFilter(this, null, ignorePattern);
        }

        File[] files = fc.listFiles(filter);

        return files;
    }

    /**
     * Creates a directory and cleans it if requested by global options.
     * 
     * @param dir The directory to clean.
     * @throws IOException
     */
    private void cleanIfRequested(File dir) throws IOException
    {
        // Only one level is created; the caller has already made the parent.
        dir.mkdir();
        // Cleaning deletes files older than startTime, i.e. files not written during this run. It
        // never happens in append mode.
        if (cfg.isCleanOutputFiles() && !appendImages)
        {
            cleanDirectory(dir);
        }
    }

    /**
     * Clean all files not created/modified the last generate album process.
     * 
     * @param dir The directory to be cleaned.
     * @throws IOException
     */
    private void cleanDirectory(File dir) throws IOException
    {
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++)
        {
            // Subfolders are kept, since they may hold sub-albums.
            if (!files[i].isDirectory() && (files[i].lastModified() < startTime))
            {
                files[i].delete();
            }
        }
    }

    /**
     * Clean all files not created/modified the last generate album process.
     * 
     * @param dir Directory to be cleaned.
     * @throws IOException
     */
    private void cleanDirectoryTree(File dir) throws IOException
    {
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++)
        {
            // Children are handled first so a folder can be empty by the time its own delete is
            // attempted.
            if (files[i].isDirectory())
                cleanDirectoryTree(files[i]);
            if (files[i].lastModified() < startTime)
                files[i].delete();
        }
    }

    /**
     * Main method that handles processing of source directory and generation of the output. If
     * succesful all the output files for the output directory will exist.
     * 
     * @param dir The directory containing original images.
     * @param outputDir The output directory to store resulting files.
     * @param level The level of directories we are in (first directory = 0, next = 1 and so on...).
     * @throws IOException
     * @throws ElementException 
     * @throws ParameterException 
     * @throws OperationAbortedException 
     */
    private void makeAlbumForDirectory(File dir, File outputDir, int level) throws ParameterException, IOException, OperationAbortedException, ElementException
    {
        if (!dir.isDirectory()) 
            throw new ParameterException(Msg.getString("engine.invalidDirectoryError")); //$NON-NLS-1$

        // Now list both files and directories within this directory.
        File[] files = listFiles(dir, false, null);
        // filesDirs also holds folders when subdirs or includeDirectories is set.
        File[] filesDirs = files;
        if (subdirs || includeDirectories)
        {
            filesDirs = listFiles(dir, true, outputDir);
        }

        // Abort if no files.
        if (filesDirs.length == 0)
            return;

        // Make sure output dirs exist.
        outputDir.mkdirs();
        if (!outputDir.equals(dir))
        {
            cleanIfRequested(outputDir); // Never clean original dir!
        }
        File thumbsDir = new File(outputDir, thumbDirectory);
        cleanIfRequested(thumbsDir);

        // Create resource directory in output dir.
        File srcResDir2 = new File(skinDir, "styles/" + IO.baseName(style));
        // Resources go to the shared resource directory, so they are copied only for the top
        // folder.
        if (resDir != null && level == 0)
        {
            IO.copyDirectoryContent(srcResDir, resDir, true);
            if (srcResDir2.exists())
                IO.copyDirectoryContent(srcResDir2, resDir, true);
            File styleFile = new File(skinDir, "styles/" + style);
            if (style != null && styleFile.exists()) {
                processTemplateFile(styleFile, new File(resDir, STYLES_FILE), globalVariables);
            }
        }
        File gifsDir = new File(skinDir, GIFS_DIR);
        if (gifsDir.exists()) {
	        File outputGifsDir = new File(outputDir, GIFS_DIR);
	        cleanIfRequested(outputGifsDir);
	        IO.copyDirectoryContent(gifsDir, outputGifsDir, true);
        }
        // This first event marks the metadata pass and reports image index 0.
        AlbumBeanEvent eventObject = new AlbumBeanEvent(this, dir, IO.relativePath(dir, rootImageDir.getParentFile()),
        		Msg.getString("engine.readingMetadataInfo"), //$NON-NLS-1$
        		0, files.length, processedFiles, totalFiles);
        fireImageProcessingStarted(eventObject);
        // Every entry needs its variables before index pages are built, because pages and slides
        // read them through fileVariables. Entries that threw during registration are removed from
        // both lists, so no page or slide refers to them.
        Collection errorFiles = registerVariables(dir, filesDirs, outputDir);
        filesDirs = excludeErrorFiles(filesDirs, errorFiles);
        files = excludeErrorFiles(files, errorFiles);
        eventObject = new AlbumBeanEvent(this, dir, IO.relativePath(dir, rootImageDir.getParentFile()),
        		Msg.getString("engine.makingIndexPages"), //$NON-NLS-1$
        		0, files.length, processedFiles, totalFiles);
        fireImageProcessingStarted(eventObject);
        // Folders appear on index pages only when includeDirectories is set.
        makeIndexPages(dir, outputDir, (includeDirectories ? filesDirs : files), files, level);
        // The != test compares references. It works because setImageLinking and the field default
        // only ever store the LINK_* constants themselves.
        if (slides || imageLinking != LINK_ORIGINALS)
        {
        	// slidesDir is a field read by makeThumbs and makeSlide, so it is set for this folder
        	// before any image is processed.
        	slidesDir = new File(outputDir, slideDirectory);
            slidesDir.mkdir();
            cleanIfRequested(slidesDir);
        }
        // This must run after makeIndexPages. It rewrites thumbPath, imagePath and closeupPath in
        // each file scope so they are relative to the slides directory. The index pages have
        // already been written with index-relative paths; swapping the two calls would give index
        // pages links such as ../thumbs/x.jpg.
        adjustImageLinks(outputDir, files);

        // Now process all the images, possibly in separate threads sharing a counter.
        Counter c = new Counter(0);
        // Threads share this counter. Each pulls the next file index, so every file is handled
        // once.
        if (nThreads > 1)
        {
            ThreadGroup threads = new ThreadGroup("Image processing threads"); //$NON-NLS-1$
            ImageProcessingThread[] processThreads = new ImageProcessingThread[nThreads];
            for (int i = 0; i < nThreads; i++)
            {
                processThreads[i] = new ImageProcessingThread(threads,
                        "Processing thread " + i, c, dir, outputDir, files); //$NON-NLS-1$
                processThreads[i].start();
            }
            for (int i = 0; i < nThreads; i++)
            {
                try
                {
                    // An interrupted join is ignored and the next thread is joined.
                    processThreads[i].join();
                } catch (InterruptedException e)
                {
                }
            }
            // The first recorded failure, in thread order, is rethrown. Checked types keep their
            // type; anything else is wrapped in a RuntimeException.
            for (int i = 0; i < nThreads; i++)
            {
                Throwable t = processThreads[i].throwable;
                if (t != null) {
                    if (t instanceof ElementException) throw (ElementException) t;
                    else if (t instanceof IOException) throw (IOException) t;
                    else if (t instanceof OperationAbortedException) throw (OperationAbortedException) t;
                    else if (t instanceof RuntimeException) throw (RuntimeException) t;
                    else if (t instanceof Error) throw (Error) t;
                    else throw new RuntimeException(t);
                }
            }
        } else
        {
            makeThumbs(c, dir, outputDir, files);
        }

        // Check and see if we have any files in thumbs, slides directories
        // If not, just delete them.
        removeIfEmpty(new File(outputDir, thumbDirectory));
        removeIfEmpty(new File(outputDir, slideDirectory));

        // Finally, if requested, recursively process all subdirectories of the source dir.
        if (subdirs)
        {
            for (int i = 0; i < filesDirs.length; i++)
            {
                if (filesDirs[i].isDirectory())
                {
                    File sourceSubDir = filesDirs[i];
                    File outputSubDir = new File(outputDir, sourceSubDir.getName());
                    // Subfolders are entered only when needsToProcessDir says so.
                    if (needsToProcessDir(sourceSubDir, outputSubDir))
                    {
                        makeAlbumForDirectory(filesDirs[i], outputSubDir, level + 1);
                    }
                }
            }
        }
    }

    /**
     * Check if a directory needs to be processed, i.e. if new images have been added or images have been updated.
     * @param inputDir     The directory to process
     * @param outputDir    The output directory
     * @return             Returns true if directory needs to be processed
     * @throws IOException
     */
    private boolean needsToProcessDir(File inputDir, File outputDir) throws IOException {
        // Processing is required unless updatedDirsOnly is on, the output folder exists, and
        // nothing under the source folder is newer than the output.
        boolean needToProcessDir = !updatedDirsOnly || !outputDir.exists() ||
                IO.deepLastModified(inputDir) > IO.deepLastModified(outputDir);
        return needToProcessDir;
    }

    /**
     * Remove an empty directory.
     * 
     * @param dir The directory to check and remove if empty.
     * @throws IOException
     */
    private static void removeIfEmpty(File dir) throws IOException
    {
        if (dir.exists())
            if (dir.listFiles().length == 0)
                dir.delete();
    }

    /**
     * Remove images which generated errors during registration face.
     * 
     * @param files The orginal list of files.
     * @param errorFiles A collection of files to remove.
     * @return A filtered list of files.
     */
    private File[] excludeErrorFiles(File[] files, Collection errorFiles)
    {
        // With no errors, the same array is returned. Otherwise order is kept and matching uses
        // File.equals.
        if (errorFiles.size() == 0)
            return files;
        java.util.LinkedList files2 = new java.util.LinkedList();
        for (int i = 0; i < files.length; i++)
            files2.addLast(files[i]);
        files2.removeAll(errorFiles);
        files = new File[files2.size()];
        Iterator it = files2.iterator();
        int i = 0;
        while (it.hasNext())
        {
            files[i] = (File) it.next();
            i++;
        }
        return files;
    }

    /**
     * Reads and parses image info.
     * 
     * @param file The source file.
     * @return Parsed info.
     * @throws IOException
     */
    ImageInfo getImageInfo(File file) throws IOException
    {
        ImageInfo ii = new ImageInfo();
        FileInputStream fis = new FileInputStream(file);
        try
        {
            ii.setCollectComments(true);
            ii.setInput(fis);
            ii.setEncoding(textEncoding);
            // check parses the header; an unsupported format raises an IOException naming the file.
            if (!ii.check())
            {
                throw new IOException(Msg.getString("engine.unsupportedFileFormatError") + file.getName()); //$NON-NLS-1$
            }
        } finally
        {
            fis.close();
        }
        return ii;
    }

    private String getOriginalPath(File file, File fromDir, boolean inSlides) {
        String fromSlides = inSlides ? "../" : ""; //$NON-NLS-1$

        String path;
        // The path leads back to the source file only when output and source directories differ,
        // originals are not copied, and linking is not LINK_SCALED. Otherwise the original sits in
        // the output directory, one level up from the slides directory.
        if (!outputDirectory.equals(directory) && !copyOriginals && imageLinking != LINK_SCALED) {
        	path = attemptRelativePath(file, fromDir);
        } else {
        	path = fromSlides + encode(file.getName());
        }
    	return path;
    }
    
    private String attemptRelativePath(File file, File fromDir) {
        String rel = IO.relativePath(file, fromDir);
        File relativeFile = new File(rel);
    	// If no relative path exists, for example across drives, the absolute path gets a file:
    	// prefix. Only relative results go through encode.
    	if (relativeFile.isAbsolute()) {
    		// Absolute paths get a 'file:' prefix.
    		return "file:" + rel;
    	} else {
    		return encode(rel);
    	}
    }

    /**
     * Gets the folder properties map for a particular directory. Data is stored in a properties map
     * in meta.properties stored in the directory. Empty values are ignored.
     * 
     * @param dir The directory to get map for.
     * @return The map containing the directory meta data. A new empty map is created if the
     *         properties file is not found.
     * @throws IOException
     */
    static Map getFolderProperties(File dir) throws IOException
    {
    	File mapFile = new File(dir, "meta.properties");
    	if (mapFile.exists()) {
	    	Map props = IO.readMapFile(mapFile);
            Iterator it = props.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                // Blank values are removed so callers treat a blank entry like a missing one. For
                // example, a blank title falls back to the folder name.
                if (((String) e.getValue()).equals("")) {
                    it.remove();
                }
            }
	    	return props;
    	} else {
    		return new HashMap();
    	}
    }

    /**
     * Gets the folder thumbnail for a particular directory.
     * 
     * @param file The directory.
     * @return A file containing the folder thumbnail.
     */
    File getFolderThumbnailFile(File file, boolean useThumbForFolderIcon)
    {
        // An explicit folderIcon wins. Otherwise, when enabled, the first supported file in
        // listing order is used. rootOutputDir is passed so the output folder is skipped.
        File f = doGetFolderThumbnailFile(file, useThumbForFolderIcon);
        if (f == null && useThumbForFolderIcon) {
            // Pick up an image from this folder instead.
            try
            {
                File [] files = listFiles(file, false, rootOutputDir);
                for (int i = 0; i < files.length; i++) {
                    if (FileFilters.isFileSupported(files[i])) {
                        return files[i];
                    }
                }
            } catch (IOException ex) {
            }
            
        }
        return f;
    }

    private File makeFile(File dir, String path)
    {
        File f = new File(dir, path);
        if (f.exists())
            return f;

        // Look for an exact name match among the listed files.
        FileCollection fc = new FileCollection(this, dir);
        // When no file exists at the literal path, the filtered listing is scanned for an exact
        // name match; null means none.
        File[] files = fc.listFiles(new AlbumFileFilter(this, null, ignorePattern), true);
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].getName().equals(path))
                return files[i];
        }
        return null;
    }

    private File doGetFolderThumbnailFile(File file, boolean useThumbForFolderIcon)
    {
        try
        {
            Map props = getFolderProperties(file);
            String fileName = (String) props.get("folderIcon"); //$NON-NLS-1$
            if (!exists(fileName))
                return null;

            String directoryName = (String) props.get("folderIconDirectory"); //$NON-NLS-1$
            File dir = file;
            // folderIconDirectory, when set, is the base folder for folderIcon.
            if (exists(directoryName))
            {
                dir = new File(file, directoryName);
            }

            File f = makeFile(dir, fileName);
            if (f == null || !f.exists())
                return null;
            if (!f.isDirectory())
                return f;
            // An icon that names a folder defers to that folder's own icon settings.
            return getFolderThumbnailFile(f, useThumbForFolderIcon);
        } catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Adds image info to variables Map and also return image file to use as thumbnail.
     * 
     * @param file The image to use for thumbnail creation.
     * @param vars The map to add values to.
     * @param outputDir The output directory.
     * @param fromDir The directory where the slide will reside.
     * @param inSlides <code>true</code> if the slide will reside in slide directory.
     * @return The file used as thumbnail.
     * @throws IOException
     */
    private File addImageLinks(File file, Scope vars, File outputDir,
        File fromDir, boolean inSlides) throws IOException
    {
        // The slide pages live in slideDirectory under the output directory. Example with no
        // prefixes and defaults, for source IMG.png: from an index page, thumbPath is
        // thumbs/IMG.jpg and imagePath is slides/IMG.jpg. From a slide page they are
        // ../thumbs/IMG.jpg and IMG.jpg.
        String toSlides = inSlides ? "" : slideDirectory + "/"; //$NON-NLS-1$
        String fromSlides = inSlides ? "../" : ""; //$NON-NLS-1$
        String fileName = file.getName();
        String label = IO.baseName(fileName);
        String closeupPath = null;
        String originalPath = null;
        String iconPath = null;
        // Without a shared resource directory, resources sit in the gifs folder beside the pages,
        // one level up from slides.
        String resPath = resDir != null ? IO.relativePath(resDir, fromDir)
            : fromSlides + GIFS_DIR;

        // A same-named .THM file beside the source stands in as the image for thumbnails and
        // scaled images.
        File thmFile = new File(file.getParentFile(), IO.baseName(file.getName()) + ".THM"); //$NON-NLS-1$
        // Process directories.
        File representingFile;
        String imagePath, thumbPath;
        if (file.isDirectory())
        {
            // Folder links point at the subfolder's entry page, which is the frameset page while
            // frames are active.
            closeupPath = fromSlides + encode(file.getName()) + "/" + getMileNixWeb(); //$NON-NLS-1$

            // Look for a user defined icon.
            AlbumObject ao = albumObjectFactory.createInstance(file);
            representingFile = ao.getRepresentingIconFile();
            if (representingFile != null)
            {
            	// For a LinkFile, the icon's path is taken from the link target's folder. The
            	// result is folder name, then the path to the icon's folder, then thumbDirectory,
            	// then the thumbnail name. Example: an icon inside folder Sub itself gives Sub,
            	// thumbs and its jpeg name.
            	File to = representingFile instanceof LinkFile ? ((LinkFile) representingFile).getLink() : representingFile;
            	String path = IO.relativePath(to.getParentFile(), file);
            	// relativePath gives "." for the same folder. It is cleared so no "." segment is
            	// added.
            	if (".".equals(path))
            		path = "";
            	path = IO.combinePaths(file.getName(), path);
            	path = IO.combinePaths(path, thumbDirectory);
            	path = IO.combinePaths(path, (thumbnailPrefix + jpegName(representingFile.getName())));
		        thumbPath = imagePath = encode(path);
            } else // Default folder icon.
            {
                String s = resPath + '/' + FOLDER_FILE;
                imagePath = s;
                iconPath = s;
                thumbPath = s;
                // The skin's copy of the folder icon is returned so its dimensions can be read
                // during registration.
                representingFile = new File(srcResDir, FOLDER_FILE);
            }
        } else if (!isSupported(file))
        {
            // Unsupported files link both their slide and their original straight to the original
            // file.
            closeupPath = originalPath = getOriginalPath(file, fromDir, inSlides);

            // With a .THM, thumbnail and scaled image are generated from it under the media file's
            // own jpeg name.
            if (thmFile.exists())
            {
				thumbPath = fromSlides + thumbDirectory
						+ "/" + thumbnailPrefix + encode(jpegName(fileName));
				imagePath = toSlides + encode(jpegName(fileName));
                representingFile = thmFile;
            } else
            {
                // Use the icon for the file type.
                representingFile = FileFilters.getIconFor(file, this);
                IO.copyFile(representingFile, resDir != null ? resDir : new File(outputDir, GIFS_DIR), false);
                String s = resPath + '/' + representingFile.getName();
                imagePath = s;
                iconPath = s;
                thumbPath = s;
            }
        } else
        {
            thumbPath = fromSlides + thumbDirectory
                + "/" + thumbnailPrefix //$NON-NLS-1$
                + encode(jpegName(fileName));

            if (thmFile.exists())
            {
                representingFile = thmFile;
            } else
            {
                representingFile = file;
            }

            // Handle links to slides from index pages.
            if (slides || imageLinking == LINK_ORIGINALS_VIA_SCALED)
                closeupPath = toSlides + encode(label) + pageExtension;

            // Alternative 1: plain links directly to original images.
            if (imageLinking == LINK_ORIGINALS)
            {
                imagePath = getOriginalPath(file, fromDir, inSlides);
                // If no slides, then we link directly to original.
                if (!slides)
                    closeupPath = imagePath;
            }
            // Alternative 2: scaled images with links to the originals.
            else if (imageLinking == LINK_ORIGINALS_VIA_SCALED)
            {
                imagePath = toSlides + encode(jpegName(fileName));
                originalPath = getOriginalPath(file, fromDir, inSlides);
            }
            // Alternative 3: scaled images only.
            else
            {
                imagePath = toSlides + encode(jpegName(fileName));
				// If no slides, then we link directly to the closeup image.
                if (!slides)
                    closeupPath = toSlides + encode(jpegName(fileName));
            }
        }
        vars.put("thumbPath", thumbPath); //$NON-NLS-1$
        if (iconPath != null)
            vars.put("iconPath", iconPath); //$NON-NLS-1$
        vars.put("closeupPath", closeupPath); //$NON-NLS-1$
        vars.put("imagePath", imagePath); //$NON-NLS-1$
        if (originalPath != null)
            vars.put("originalPath", originalPath); //$NON-NLS-1$
        vars.put("representingFile", representingFile); //$NON-NLS-1$

        return representingFile;
    }

    /**
     * Adds global variables to a Map.
     */
    void addGlobals(Map vars)
    {
        vars.put("generator", "MileNix " + PRODUCT_DISPLAY_VERSION); //$NON-NLS-1$
        vars.put("generatorUrl", "http://album-generator.example"); //$NON-NLS-1$ //$NON-NLS-2$
        vars.put("internalVersion", PRODUCT_INTERNAL_VERSION); //$NON-NLS-1$
        vars.put("styleFile", STYLES_FILE); //$NON-NLS-1$
        vars.put("skin", skin); // Skin to use. //$NON-NLS-1$
        if (style != null)
            vars.put("style", style); // Style to use. //$NON-NLS-1$

        vars.put("maxImageWidth", new Integer(imageDim.width)); //$NON-NLS-1$  Image size in pixels.
        vars.put("maxImageHeight", new Integer(imageDim.height)); //$NON-NLS-1$ Image size in pixels.
        vars.put("maxThumbWidth", new Integer(thumbDim.width)); //$NON-NLS-1$ Thumbnail size in pixels.
        vars.put("maxThumbHeight", new Integer(thumbDim.height)); //$NON-NLS-1$ Thumbnail size in pixels.
        vars.put("rows", new Integer(rows)); // Rows per page. //$NON-NLS-1$
        vars.put("cols", new Integer(cols)); // Columns per page. //$NON-NLS-1$
        // Scripts and templates reach this bean as engine.
        vars.put("engine", this); //$NON-NLS-1$
        // mainFrame may be null, as checked below, and window is then put as null.
        vars.put("window", MileNix.mainFrame); //$NON-NLS-1$
        if (MileNix.mainFrame != null) {
            vars.put("explorer", MileNix.mainFrame.albumExplorer.explorer); //$NON-NLS-1$
        }
        // makeAlbum recreates album before the globals are built, so all scopes of one run share
        // it.
        vars.put("album", album); //$NON-NLS-1$
        vars.put("application", application); //$NON-NLS-1$

        vars.put("programDirectory", cfg.progDir.getAbsoluteFile()); // The directory //$NON-NLS-1$
                                                                        // where milenix is
                                                                        // installed.
        vars.put("skinDirectory", skinDir); // The directory for the skin we are going to use. //$NON-NLS-1$
        vars.put("rootImageDirectory", rootImageDir); // The directory where all the sources start. //$NON-NLS-1$
        vars.put("rootOutputDirectory", rootOutputDir); // The directory where all the output goes. //$NON-NLS-1$
        if (resDir != null)
            vars.put("resDirectory", resDir); // The directory where all the resources go. //$NON-NLS-1$
        if (srcResDir != null)
            vars.put("skinResDirectory", srcResDir); // The directory where the skin resources reside. //$NON-NLS-1$
        
        vars.put("currentDate", df.format(new java.util.Date())); //$NON-NLS-1$
        // With updatedDirsOnly, totalFiles counts only changed files, so the full count is
        // computed again. An IOException leaves the changed count.
        int tf = totalFiles;
        if (updatedDirsOnly) {
        	try {
				tf = countFiles(new File(directory));
			} catch (IOException e) {
			}
        }
        vars.put("totalAlbumImages", new Integer(tf)); //$NON-NLS-1$
        vars.put("textEncoding", writeUTF8 ? "UTF-8" : textEncoding); //$NON-NLS-1$
        
        addInternationalTexts(vars);
    }
    
    /**
     * Creates a comment for a single image. Comments can come from various sources like a
     * comment file, JPEG comments, EXIF or IPTC data.
     *
     * @param file Source image.
     * @param imageDir Directory containing the comment file.
     * @param metadata Meta data of the image, or <code>null</code>.
     * @return A comment (or an empty String).
     */
    String readComment(File file, File imageDir, Metadata metadata) {
    	// Later sources override earlier ones, in this order: Exif user comment, then Exif image
    	// description (only when no user comment), then IPTC caption, then JPEG comment, then
    	// comments.properties. The result is never null; an empty string means no comment.
    	String comment = null;
        if (metadata != null) {
    	    try {
		        if (metadata.containsDirectory(ExifDirectory.class)) {
		            formatter.setMetadata(metadata);
		            formatter.setDateFormat(df);
		            // This local shadows the directory field.
		            Directory directory = metadata.getDirectory(ExifDirectory.class);
		            ExifDescriptor desc = new ExifDescriptor(directory);
		            if (exifUserComment) {
		    			comment = desc.getUserCommentDescription();
		    		}
		            if (exifImageDescription && !exists(comment))
		            	comment = (String) formatter.format(ExifDirectory.TAG_IMAGE_DESCRIPTION);
		        }
		        if (iptcCaption && metadata.containsDirectory(IptcDirectory.class)) {
		            Directory directory = metadata.getDirectory(IptcDirectory.class);
		            String iptcComment = directory.getString(IptcDirectory.TAG_CAPTION);
		            if (exists(iptcComment)) {
		            	comment = iptcComment;
		            }
		        }
		    } catch (MetadataException e) {
		    }
        }

    	if (jpegComment) {
	    	try {
	        	ImageInfo ii = getImageInfo(file);
	        	String jpegComment = "";
	            // Several comments are joined, e.g. "a" and "b" give "a, b".
	            int ncomm = ii.getNumberOfComments();
                for (int i = 0; i < ncomm; i++) {
                    if (i > 0)
                		jpegComment += ", "; //$NON-NLS-1$
                	jpegComment += ii.getComment(i);
                }
	            // Stock texts recognised by isCopyright are not used as comments.
	            if (exists(jpegComment) && !isCopyright(jpegComment)) {
	            	comment = jpegComment;
	            }
	    	} catch (Throwable e) {
	        }
    	}
        if (textFileComment) {
            File commentFile = new File(imageDir, "comments.properties");
            if (commentFile.exists())
            {
                try
                {
                    Map comments = IO.readMapFile(commentFile);
                    String textFileComment = (String) comments.get(file.getName());
                    if (textFileComment != null)
                        comment = textFileComment;
                } catch (IOException e)
                {
                }
            }
        }
        return comment!= null ? comment : "";
    }
    
    private void addInternationalTexts(Map vars) {
        try {
            Locale locale;
            // A language key in extras selects the locale, with no country. Otherwise the default
            // locale is used.
            if (extras.containsKey("language")) {
                locale = new Locale((String) extras.get("language"), "");
            } else {
                locale = Locale.getDefault();
            }
            SmartResourceBundle texts = null;
            
            // The skin's texts folder is tried first, then the skin folder. If both are missing,
            // the outer catch leaves the variables without texts.
            try {
                // Try the texts dir within the skin.
                texts = SmartResourceBundle.getBundle(new File(skinDir, "texts"), "texts", locale);
            } catch (MissingResourceException ex) {
                // Try the skin dir itself.
                texts = SmartResourceBundle.getBundle(skinDir, "texts", locale);
            }
            
            Iterator it = texts.getKeys().iterator();
            while (it.hasNext()) {
                String k = (String) it.next();
                // Dotted keys are skipped by setVars, so text.* values reach templates through $
                // substitution and expressions. Scripts read them through texts.
                vars.put("text." + k, texts.getString(k));
            }
            vars.put("texts", texts);
        } catch (MissingResourceException e) {
        }
    }

    /**
     * Prefix matches, case-sensitive.
     */
    private static boolean isCopyright(String s) {
        if (s.startsWith("ACD Systems Digital Imaging") || //$NON-NLS-1$
                s.startsWith("LEAD Technologies") || //$NON-NLS-1$
                s.startsWith("AppleMark") || //$NON-NLS-1$
                s.startsWith("Intel(R) JPEG Library") || //$NON-NLS-1$
                s.startsWith("Created with The GIMP") ||
                s.startsWith("ASCII") ||
                s.startsWith("OLYMPUS DIGITAL CAMERA") ||
                s.startsWith("KONICA MINOLTA") ||
                s.startsWith("File written by Adobe Photoshop")) //$NON-NLS-1$
            return true;
        return false;
    }

    /**
     * Read information in meta.properties for a particular directory and put variables in map
     * with correct names.
     * 
     * @param file A directory containing a meta.properties file.
     * @param vars The variable map to add the folder properties' data.
     * @throws IOException
     */
    private void registerFolderVariables(File file, Scope vars) throws IOException
    {
        Map fp = getFolderProperties(file);
        String desc = (String) fp.get("descript"); //$NON-NLS-1$
        // Variable used in template is description not descript.
        if (desc != null)
            fp.put("description", desc); //$NON-NLS-1$
        fp.remove("descript"); //$NON-NLS-1$
        // A given title is also exposed as folderTitle. Without one, title is the folder name and
        // folderTitle is absent.
        String title = (String) fp.get("title"); //$NON-NLS-1$
        if (title != null)
            fp.put("folderTitle", title); //$NON-NLS-1$
        else 
            fp.put("title", file.getName());
        vars.putAll(fp);
    }

    /**
     * Public wrapper to allow sampling of variables for a single file.
     * 
     * @param file File for which to register variables.
     * @param outputDir Output directory.
     * @throws IOException
     */
    public void registerVariables(File file, File outputDir) throws IOException
    {
        registerVariables(file, outputDir, true);
    }

    private void registerVariables(File file, File outputDir, boolean calculateSizes) throws IOException
    {
        // An existing scope is reused, so calling this for a file that has already been registered
        // updates its variables in place.
        Scope vars = (Scope) fileVariables.get(file);
        if (vars == null) {
            vars = new Scope(globalVariables);
            fileVariables.put(file, vars);
        }
        String fileName = file.getName();
        vars.put("fileName", fileName); //$NON-NLS-1$
        vars.put("fileDate", new FormattedDate(file.lastModified(), df)); //$NON-NLS-1$
        if (!file.isDirectory())
        {
            vars.put("fileSize", new Long(file.length())); //$NON-NLS-1$
            vars.put("label", IO.baseName(fileName)); //$NON-NLS-1$
        } else
        {
            vars.put("folder", true); //$NON-NLS-1$
            vars.put("label", fileName); //$NON-NLS-1$
            registerFolderVariables(file, vars);
        }

        if (isSupported(file)) {
            if (metaData) {
                try {
                	Metadata imageInfo = JpegMetadataReader.readMetadata(file);
                    if (imageInfo != null) {
                        addImageInfo(file, imageInfo, vars);
        	            // This is put after addImageInfo and replaces the raw Exif orientation
        	            // value stored there with the RotationSupport string.
        	            // addFilteredImageSizes compares this value with "normal", so the order
        	            // matters.
        	            vars.put("orientation", RotationSupport.getOrientationAsString(file)); //$NON-NLS-1$
                    }
                } catch (MetadataException e) {
                } catch (JpegProcessingException ex) {
                    System.err.println(ex);
                } catch (ArrayIndexOutOfBoundsException ex) {
                    System.err.println(ex);
                } catch (IOException ex) {
                    System.err.println(ex);
                }
            } else {
                try {
        	        vars.put("orientation", RotationSupport.getOrientationAsString(file)); //$NON-NLS-1$
                } catch (IOException e) {
                } catch (ArrayIndexOutOfBoundsException ex) {
                    System.err.println(ex);
                }
            }
        }
        // Dimensions are read from the representing file, which may be a .THM, an icon or the
        // image itself.
        File representingFile = addImageLinks(file, vars, outputDir, outputDir, false);
        int originalWidth, originalHeight;
        String ext = IO.extensionOf(representingFile).toLowerCase();
        // GIF dimensions come from ImageInfo. All other types use the first ImageIO reader. With
        // no reader an IOException is thrown, and the directory pass then lists the file as an
        // error.
        if (ext.equals("gif")) {
            ImageInfo ii = getImageInfo(representingFile);
            originalWidth = ii.getWidth();
            originalHeight = ii.getHeight();
            vars.put("formatName", ii.getFormatName());
        } else {
            ImageInputStream iis = new FileImageInputStream(representingFile);
            try {
                Iterator it = ImageIO.getImageReaders(iis);
                if (!it.hasNext()) {
                    throw new IOException("Unsupported file format for " + representingFile);
                }
                ImageReader reader = (ImageReader) it.next();
                try {
                    // The reader is set to read forward only and ignore metadata, since only the header
                    // dimensions are needed.
                    reader.setInput(iis, true, true);
                    int minIndex = reader.getMinIndex();
                    originalWidth = reader.getWidth(minIndex);
                    originalHeight = reader.getHeight(minIndex);
                    vars.put("formatName", reader.getFormatName());
                } finally {
                    reader.dispose();
                }
            } finally {
                iis.close();
            }
        }
        // This reads from the representing file and may replace the metadata comment. The
        // directory pass applies comments.properties afterwards, and that overrides both.
        if (jpegComment) {
            addOldJPEGComment(representingFile, vars);
        }
        vars.put("originalWidth", new Integer(originalWidth));
        vars.put("originalHeight", new Integer(originalHeight));
        // The directory pass passes false. makeIndexPages calls addFilteredImageSizes later, once
        // each file scope has been linked to its index page variables.
        if (calculateSizes)
            addFilteredImageSizes(file, vars);
    }

    private void addOldJPEGComment(File file, Map vars) {
        try {
        	ImageInfo ii = getImageInfo(file);
        	String comment = "";
            int ncomm = ii.getNumberOfComments();
            for (int i = 0; i < ncomm; i++) {
                if (i > 0)
            		comment += ", "; //$NON-NLS-1$
            	comment += ii.getComment(i);
            }
            if (exists(comment) && !isCopyright(comment)) {
            	vars.put("comment", comment);
            }
    	} catch (Throwable e) {
        }
    }

    private Collection registerVariables(File imageDir, File[] files,
        File outputDir)
    {
    	LinkedList errorFiles = new LinkedList();
        // Try to read comments for this directory.
        File commentFile = new File(imageDir, "comments.properties");
        Map comments = new HashMap();
        if (commentFile.exists())
        {
            try
            {
                comments = IO.readMapFile(commentFile);
            } catch (IOException e)
            {
            }
        }
        for (int i = 0; i < files.length; i++)
        {
            try {
            	// Each directory pass gives every entry a fresh scope, replacing any scope left
            	// from an earlier call.
            	Scope vars = new Scope(globalVariables);
                fileVariables.put(files[i], vars);
                registerVariables(files[i], outputDir, false);
            	
	            // A comments.properties entry overrides any comment taken from metadata.
	            if (textFileComment) {
	                String comment = (String) comments.get(files[i].getName());
	                if (comment != null)
	                    vars.put("comment", comment);
	            }
	        } catch (Throwable t) {
        		// A failure on one entry is logged, reported to listeners and recorded.
        		// Registration continues with the next entry.
        		t.printStackTrace(System.err);
        		errorFiles.add(files[i]);
	            fireErrorOccured(t, files[i]);
	        }
        }
    	return errorFiles;
    }
    
    /**
     * Reads and executes a bean shell initialization file.
     * 
     * @param f The bean shell initialization file to process.
     * @throws ElementException 
     * @throws IOException 
     */
    public void processBeanShellFile(File f) throws ElementException, IOException {
    	// The globals are rebuilt and the extras are pushed over them before the script runs.
    	globalVariables = new Scope();
    	addGlobals(globalVariables);
        globalVariables = globalVariables.push(extras);
        processBeanShellFile(f, globalVariables);
    }
    
    void processBeanShellFile(File f, Map vars) throws ElementException, IOException {
    	// A missing file is silently skipped.
    	if (f.exists()) {
    		String content = IO.readTextFile(f);
    		processExpression(content, vars);
    	}
    }
    
    Object processExpression(String expr) throws ElementException {
        Scope vars = new Scope(globalVariables);
        vars = vars.push(extras);
        return processExpression(expr, vars);
    }
    
    Object processExpression(String expr, Map vars) throws ElementException {
    	// Every entry of vars is copied into the interpreter. Variables set earlier are not
    	// cleared.
    	setVars(vars, interpreter);
        return doProcessExpression(expr);
    }

    Object doProcessExpression(String expr) throws ElementException {
        try {
            return interpreter.eval(expr);
        } catch (ParseException e) {
            throw new ElementException(e.getMessage() + "\n\nDetails:\n" + e.getErrorSourceFile());
        } catch (TargetError e) {
            Throwable t = e.getTarget();
            // An abort raised inside a script is rethrown as is, so it ends processing instead of
            // being reported as a script error.
            if (t instanceof OperationAbortedException) {
                throw (OperationAbortedException) t;
            }
            String s = "Exception caused by line " + e.getErrorLineNumber() + ": " + e.getTarget() + "\n\nDetails:\n" + e.getMessage();
            java.io.StringWriter sw = new java.io.StringWriter();
            PrintWriter out = new PrintWriter(sw);
            e.getTarget().printStackTrace(out);
            out.close();
            throw new ElementException(s + "\n\nStack trace:\n" + sw.toString());
        } catch (EvalError e) {
            throw new ElementException("Evaluation error on line " + e.getErrorLineNumber() + ":\n\nDetails:\n" + e.getMessage());
        }
    }

    /**
     * Returns the number of images found in the entire album.
     * 
     * @param dir The directory to check for files.
     * @return The number of images in the source tree.
     */
    public int countFiles(File dir) throws IOException
    {
        int counter = 0;
        FileCollection fc = new FileCollection(this, dir);
        // The output folder is excluded. Every non-folder entry that passes the filter is counted,
        // not only supported images.
        File[] filesDirs = fc.listFiles(new AlbumFileFilter(this,
            getInterpretedOutputDirectory(), ignorePattern));
        if (filesDirs == null)
            return 0;

        for (int i = 0; i < filesDirs.length; i++)
        {
            if (filesDirs[i].isDirectory())
            {
                if (subdirs)
                    counter += countFiles(filesDirs[i]);
            } else
                counter++; // Got one image.
        }
        return counter;
    }

    /**
     * Returns the number of images which need to be processed (including sub-directories that
     * need processing).
     * 
     * @param inputDir The directory to check for files.
     * @param outputDir The corresponding output directory.
     * @return The number of images in the source tree.
     */
    int countChangedFiles(File inputDir, File outputDir) throws IOException
    {
        int counter = 0;
        FileCollection fc = new FileCollection(this, inputDir);
        File[] inputSubFiles = fc.listFiles(new AlbumFileFilter(this,
                getInterpretedOutputDirectory(), ignorePattern));
        if (inputSubFiles == null) {
            return 0;
        }
        for (int i = 0; i < inputSubFiles.length; i++)
        {
            File inputSubFile = inputSubFiles[i];
            // Files in inputDir itself are always counted. Subfolders count only when
            // needsToProcessDir accepts them, so this total drives progress for the run.
            if (inputSubFile.isDirectory())
            {
            	File outputSubDir = new File(outputDir, inputSubFile.getName());
                if (subdirs && needsToProcessDir(inputSubFile, outputSubDir))
                    counter += countChangedFiles(inputSubFiles[i], outputSubDir);
            } else
                counter++; // Got one image.
        }
        return counter;
    }
    
    /**
     * This only initialises: counts, maps and the date format. No templates, interpreter, globals
     * or output are produced.
     */
    public void init() throws ParameterException, IOException, OperationAbortedException, ElementException {
        makeAlbum(false);
    }
    
    /**
     * Call this method to make an album. When the method returns the generation was successful.
     */
    public void makeAlbum() throws ParameterException, IOException, OperationAbortedException, ElementException {
        makeAlbum(true);
    }

    /**
     * Initializes the engine and, if <code>doMake</code> is set, makes the album. When the method
     * returns the generation was successful.
     */
    private void makeAlbum(boolean doMake) throws ParameterException, IOException, OperationAbortedException, ElementException
    {
        // startTime must be set before any output is written, because cleaning deletes every file
        // older than it.
        startTime = System.currentTimeMillis();
        myAssert(directory != null, Msg.getString("engine.missingDirectoryError")); //$NON-NLS-1$
        if (!sameDirectory) {
            myAssert(outputDirectory != null, Msg.getString("engine.missingOutputDirectoryError")); //$NON-NLS-1$
        } else {
            // In same-directory mode the outputDirectory field is overwritten and keeps that value
            // after the run.
            outputDirectory = directory;
        }
        myAssert(thumbSize != null, Msg.getString("engine.missingThumbSizeError")); //$NON-NLS-1$
        myAssert(imageSize != null, Msg.getString("engine.missingImageSizeError")); //$NON-NLS-1$

        File inputDir = new File(directory);
        // The directory checks below run when a directory is given or when making the album.
        // Otherwise outputDir stays null and rootOutputDir keeps its old value.
        File outputDir = null;

        // Check directories for validity.
        if (directory != null && directory.length() > 0 || doMake) {
            if (!inputDir.isDirectory())
                throw new IOException(Msg.getString("engine.notADirectoryError")); //$NON-NLS-1$

            outputDir = getInterpretedOutputDirectory();

            // Make sure that output dir exists.
            if (!outputDir.exists())
            {
                outputDir.mkdirs();
            }
            rootImageDir = inputDir;
            rootOutputDir = outputDir;
        }

        // Use the skin's res directory if it exists, otherwise fall back to its gifs directory.
        srcResDir = new File(skinDir, "res");
        // A skin res folder means one shared resource folder at the output root. Otherwise resDir
        // is null and the skin's gifs folder is copied beside each folder's pages.
        if (srcResDir.exists()) {
            resDir = new File(rootOutputDir, resourceDirectory);
            // The shared folder is cleaned once here, not per folder.
            if (doMake && resDir.exists() && cfg.isCleanOutputFiles() && !appendImages)
                cleanDirectoryTree(resDir);
        } else {
            resDir = null;
            srcResDir = new File(skinDir, "gifs");
        }

        processedFiles = 0;
        totalFiles = countChangedFiles(inputDir, outputDir); // The total file count.

        fileVariables = new PrintSafeHashMap();
        album = new PrintSafeHashMap();

        // Reset the data format.
        if (dateFormat == null || dateFormat.equals("")) {
            // An empty or null dateFormat gives the locale's default format.
            df = new SimpleDateFormat();
        } else {
            df = new SimpleDateFormat(dateFormat);
        }
        
        if (!doMake) {
            return;
        }
        // slide.htt is read only when slides are on.
        indexTemplate = new Template(IO.readTextFile(new File(skinDir, "index.htt")));
        if (slides) {
        	slideTemplate = new Template(IO.readTextFile(new File(skinDir, "slide.htt")));
        }
        albumObjectFactory = new AlbumObjectFactory(this);

        // The interpreter is rebuilt so the class path follows the current skin's plugins folder.
        initInterpreter();
        parser = new TemplateParser();
        
        globalVariables = new Scope();
        addGlobals(globalVariables);
        globalVariables = globalVariables.push(extras);
        
        // The system init script runs before the parser receives the globals; the skin init script
        // runs after.
        setUsing(null);
        removeAllFilters(); // A build starts from the filters that the init scripts add.
        processBeanShellFile(new File(cfg.progDir, "system/init.bsh"), globalVariables);
        parser.putAll(globalVariables);
        processBeanShellFile(new File(skinDir, "init.bsh"), globalVariables);
        
        // This sticks after the run: LINK_ORIGINALS_VIA_SCALED always turns slides on.
        if (imageLinking == LINK_ORIGINALS_VIA_SCALED)
            setSlides(true);
        
        try
        {
            File framesetFile = new File(skinDir, "frameset.htt");
            // A skin with frameset.htt moves the index pages aside. For example, with
            // indexPageName "index" the pages become index-frame.html and index-frame2.html, and
            // the frameset is written as index.html. The finally block restores the names even
            // when generation fails.
            if (framesetFile.exists()) {
            	frames = true;
            	framesetPageName = indexPageName;
            	indexPageName += "-frame";
            }
            makeAlbumForDirectory(inputDir, outputDir, 0);
        } finally
        {
            if (frames) {
            	frames = false;
            	indexPageName = framesetPageName;
            	framesetPageName = null;
            }
        }
        inputDir = null;
    }

    // Defines an image observer needed to determine useful dimensions for scaled images.
    public boolean imageUpdate(
        Image img,
        int infoflags,
        int x,
        int y,
        int width,
        int height)
    {
        // Returning false once ALLBITS arrives tells AWT that no more updates are wanted.
        if ((infoflags & ImageObserver.ALLBITS) != 0)
            return false;
        else
            return true;
    }

    /**
     * Make the appropriate number of index pages for the current directory according to the current
     * settings for rows and columns.
     * 
     * @param imageDir The directory containing the source jpegs for this album.
     * @param outputDir The output directory to store generated pages in.
     * @param files The source files for the index pages.
     * @param filesOnly The source files excluding directories.
     * @param level The current level processed. Zero for the top directory.
     * @throws IOException
     * @throws ElementException 
     */
    private void makeIndexPages(File imageDir, File outputDir, File[] files, File[] filesOnly, int level)
            throws IOException, ElementException
    {
        // The files field and indexNum are read by TemplateParser's row, column and file
        // iterators, so both must be set before a page is parsed.
        this.files = files;
        imagesPerIndex = rows * cols;
        if (rows == 0)
            imagesPerIndex = MAX_ROWS;
        // Example: 30 entries at 4 rows of 6 is 24 per page, giving 2 pages with 24 and 6 entries.
        // rows 0 puts up to 999 on one page.
        int totalIndexes =
            (int) Math.ceil((double) files.length / imagesPerIndex); // Number of
                                                                     // index pages.

        if (files.length == 0)
        {
            // Skip directories with no files at all.
            return;
        }

        Scope dirVars = new Scope(globalVariables);
        dirVars.put("level", new Integer(level)); //$NON-NLS-1$
        registerFolderVariables(imageDir, dirVars); // Add title, description and so on.
        dirVars.put("imageDirectory", imageDir); //$NON-NLS-1$
        dirVars.put("outputDirectory", outputDir); //$NON-NLS-1$
        dirVars.put("firstIndexPage", encode(getIndexName(0))); // Default index name. //$NON-NLS-1$
        // With 2 pages this is index2.html; see getIndexName.
        dirVars.put("lastIndexPage", encode(getIndexName(totalIndexes - 1))); // Default index name. //$NON-NLS-1$
        dirVars.put("files", files); //$NON-NLS-1$
        dirVars.put("fileVariables", fileVariables); //$NON-NLS-1$
        dirVars.put("totalImages", new Integer(filesOnly.length)); // Not sub dirs //$NON-NLS-1$
        dirVars.put("currentDate", df.format(new java.util.Date())); //$NON-NLS-1$
		// The folder's scope was registered while its parent was processed. When it holds an
		// indexPage and frames are off, that value forms the parent link. Otherwise the parent output
		// folder is searched for an existing index file.
		Map parentVars = (Map) fileVariables.get(imageDir);
		if (parentVars != null && parentVars.get("indexPage") != null && !frames) {
			dirVars.put("parentIndexPage", "../" + parentVars.get("indexPage")); //$NON-NLS-1$
		} else {
	        // Search the filesystem for an index page.
	        String parentWeb = getExistingWeb(outputDir.getParentFile());
	        if (parentWeb != null)
	        	dirVars.put("parentIndexPage", "../" + parentWeb); //$NON-NLS-1$
		}
        dirVars.put("rootPath", IO.relativePath(rootOutputDir, outputDir)); //$NON-NLS-1$
        dirVars.put("resPath", resDir != null ? IO.relativePath(resDir,
            outputDir) : "gifs"); //$NON-NLS-1$
        dirVars.put("stylePath", //$NON-NLS-1$
            resDir != null ? IO.relativePath(resDir, outputDir) + '/'
                + STYLES_FILE : STYLES_FILE);
        
        // If there is no resource directory process the chosen style (if any) into the output.
        if (resDir == null) {
            // Without a shared resource directory, the style is processed into every output
            // folder.
            File styleFile = new File(skinDir, "styles/" + style);
            if (style != null && styleFile.exists()) {
                processTemplateFile(styleFile, new File(outputDir, STYLES_FILE), dirVars.push(extras));
            }
        }
        File framesetFile = new File(skinDir, "frameset.htt");
        if (framesetFile.exists()) {
        	processTemplateFile(framesetFile,  new File(outputDir, framesetPageName + pageExtension), dirVars.push(extras));
        }        

        // We may have several index pages on one directory.
        for (indexNum = 0; indexNum < totalIndexes; indexNum++)
        {
        	indexVariables = new Scope(dirVars);
            indexVariables.put("indexPage", encode(getIndexName(indexNum))); // Current
                                                                             // index
                                                                             // page.
            indexImageCount =
                Math.min(
                    imagesPerIndex,
                    files.length - indexNum * imagesPerIndex);
            // The last page holds the remainder, e.g. 30 - 24 = 6.
            indexVariables.put("indexImageCount", new Integer(indexImageCount)); // Number of images at this page. //$NON-NLS-1$
            // Example: 6 entries at 6 columns gives 1 row; 7 gives 2.
            currentRows = (int) Math.ceil((double) indexImageCount / cols);
            indexVariables.put("currentRows", new Integer(currentRows)); // Number of rows for this page. //$NON-NLS-1$

            // Display paging info only if more than one page.
            if (totalIndexes > 1)
            {
            	// Paging variables exist only when there is more than one page, so templates can
            	// test for them.
            	indexVariables.put("indexNum", new Integer(indexNum + 1)); // The current index number. //$NON-NLS-1$
            	indexVariables.put("totalIndexes", new Integer(totalIndexes)); // The total number of index pages. //$NON-NLS-1$
                if (indexNum > 0)
                {
                	indexVariables.put(
                            "previousIndexPage", encode(getIndexName(indexNum - 1))); //$NON-NLS-1$
                }
                if (indexNum < totalIndexes - 1)
                {
                	indexVariables.put(
                        "nextIndexPage", encode(getIndexName(indexNum + 1))); //$NON-NLS-1$
                }
            }

            // Index files, but include info about next and previous when generating.
            for (int i = indexNum * imagesPerIndex; i < files.length
                && (i < (imagesPerIndex * (indexNum + 1)));
                i++)
            {
                Scope locals = (Scope) fileVariables.get(files[i]);
                // Each file scope's outer scope is re-pointed to the current page. imageNum counts
                // from 1 across the whole folder, not per page.
                locals.setOuter(indexVariables);
                locals.put("imageNum", new Integer(i + 1)); //$NON-NLS-1$
                locals.put("currentFile", files[i]); //$NON-NLS-1$ The image file this is all about.
                locals.put("current", fileVariables.get(files[i])); //$NON-NLS-1$
                locals.put("local", locals.getMap()); //$NON-NLS-1$ Hook up inner variables up for mapping.
                if (i > 0)
                    locals.put("previous", fileVariables.get(files[i - 1])); //$NON-NLS-1$ Get information about previous file.
                if (i < files.length - 1)
                    locals.put("next", fileVariables.get(files[i + 1])); //$NON-NLS-1$ Get information about next file.

                addFilteredImageSizes(files[i], locals);
            }

            // The template's $ variables are substituted first; ja: elements and scriptlets are
            // parsed afterwards.
            String template = indexTemplate.toString(indexVariables.push(extras));
            StringBuilder buf = new StringBuilder();
            // reset unsets the previous page's variables in the interpreter before this page's
            // variables are loaded.
            parser.reset();
            parser.putAll(indexVariables.push(extras));
            if (mediaRSS) {
            	// A self-closing link is used for XHTML documents. It is inserted before both
            	// </head> and </HEAD>; other letter cases are not matched.
            	String injectCode = "<link rel=\"alternate\" href=\"album.rss\" type=\"application/rss+xml\"" + (isXHTML(template) ? "/>" : ">");
            	template = template.replaceAll("</head>", injectCode + "\r\n</head>");
            	template = template.replaceAll("</HEAD>", injectCode + "\r\n</HEAD>");
            }
            parser.parseElements(template, buf);
            String indexContent = buf.toString();
            File f = new File(outputDir, getIndexName(indexNum));
            IO.writeChangedTextFile(indexContent, f, writeUTF8 ? "UTF-8" : textEncoding);
            if (mediaRSS) {
                // The feed is produced from dirVars each time this loop runs, so every page writes
                // the same album.rss.
                File mediaRSSFile = new File(cfg.progDir, "system/album.rss");
            	if (mediaRSSFile.exists()) {
	        	    dirVars.put("mediarssPath", mediaRSSPath);
	                processTemplateFile(mediaRSSFile, new File(outputDir, mediaRSSPath), dirVars.push(extras), "UTF-8");
            	}
            }
        } // For each index page.
    }
    
    private boolean isXHTML(String doc) {
    	// Only the first DOCTYPE is inspected, and XHTML is matched case-insensitively inside it.
    	int doctypeIndex = doc.indexOf("<!DOCTYPE");
    	if (doctypeIndex == -1)
    		return false;
    	int endTagIndex = doc.indexOf('>', doctypeIndex);
    	if (endTagIndex == -1)
    		return false;
    	if (doc.substring(doctypeIndex, endTagIndex).toUpperCase().indexOf("XHTML") > 0)
    		return true;
    	return false;
    }

    /**
     * Add sizes for image to variables.
     * 
     * @param file The image file to add sizes for.
     * @param vars The map to add to.
     */
    private void addFilteredImageSizes(File file, Scope vars) throws IOException
    {
    	// Files drawn with a type icon get no filters in their predicted sizes. A .THM or a custom
    	// representing icon means real pixels are rendered, so filters then apply.
    	boolean hasIcon = FileFilters.hasIcon(file);
		File repFile = new File(file.getParentFile(), IO.baseName(file.getName()) + ".THM"); //$NON-NLS-1$
 		if (repFile.exists())
 			hasIcon = false;
 		// repFile now holds the album object's icon, not the .THM checked above. That icon is what
 		// the orientation fallback below reads.
 		AlbumObject ao = albumObjectFactory.createInstance(file);
 		repFile = ao.getRepresentingIconFile();
 		if (repFile != null)
 			hasIcon = false;
        // originalWidth and originalHeight must already be in the scope, put there by
        // registerVariables.
        int originalWidth = ((Integer) vars.get("originalWidth")).intValue();
        int originalHeight = ((Integer) vars.get("originalHeight")).intValue();

        // Get orientation data. If we have no orientation data and repFile exists, read that
        // file's orientation.
        String orientation = (String) vars.get("orientation"); //$NON-NLS-1$
        if (orientation == null && repFile != null) {
            try {
                orientation = RotationSupport.getOrientationAsString(repFile);
            } catch (IOException e) {
            } catch (Throwable t) {
                System.err.println("File " + repFile + " has broken data structures. Orientation data ignored");
            }
        }

        Dimension imageDim;
        // Swap width and height for rotated landscape images.
        if (orientation != null && !orientation.equals("normal") && originalWidth > originalHeight) { //$NON-NLS-1$
            // A landscape image with a non-normal orientation is swapped, e.g. 3000x2000 becomes
            // 2000x3000. makeThumbs likewise rotates only images wider than tall.
            imageDim = new Dimension(originalHeight, originalWidth);
        } else {
            imageDim = new Dimension(originalWidth, originalHeight);
        }
        // The filters saved in edit mode run first, on the full image, as in makeThumbs.
        FilterList edits = (FilterList) ao.getProperties().get("filterList"); //$NON-NLS-1$
        if (edits != null && edits.getVersionNumber() < 2)
            edits.update();
        if (edits != null && edits.getPosition() > 0) {
            Vector<MileNixImageFilter> used = new Vector<MileNixImageFilter>(edits.getPrescaleFilters());
            used.addAll(edits.getPostscaleFilters());
            for (MileNixImageFilter filter : used)
                if (filter instanceof ModifiesSize && !edits.isFilterDisabled(filter)) {
                    // Decoded filters are initialised as FilterManager.setImage does before rendering.
                    filter.init();
                    imageDim = ((ModifiesSize) filter).getModifiedSize(imageDim, vars);
                }
        }
    	Dimension closeupDim = imageDim;
        // The predicted sizes follow the same stages as makeThumbs. Stage 1 runs first, then
        // scaling to imageDim, then stage 2, and stage 3 gives the closeup size. The thumbnail
        // comes from stage 4 applied to the stage-2 size, then scaling to thumbDim, then stage 5.
        // Any change to the rendering order in makeThumbs must be repeated here, or imageWidth,
        // imageHeight, thumbWidth and thumbHeight will no longer match the files written.
        if (imageLinking != LINK_ORIGINALS) {
            // calcDimension never enlarges. Example: 2000x3000 in the default 800x800 box scales
            // by 3.75 to 533x800.
            if (!hasIcon)
                imageDim = getFilteredSize(imageDim, vars, 1);
            imageDim = closeupDim = calcDimension(imageDim.width, imageDim.height, this.imageDim);
            if (!hasIcon) {
    	        imageDim = getFilteredSize(imageDim, vars, 2);
    	        // Stage 3 goes into closeupDim only, so imageDim keeps the stage-2 size. This
    	        // matches makeThumbs, which renders stage 3 on a copy and builds the thumbnail
    	        // from the stage-2 image.
    	        closeupDim = getFilteredSize(imageDim, vars, 3);
            }
	        vars.put("imageWidth", new Integer(closeupDim.width)); //$NON-NLS-1$
	        vars.put("imageHeight", new Integer(closeupDim.height)); //$NON-NLS-1$
        } else {
	        // With LINK_ORIGINALS the original, unrotated size is reported.
	        vars.put("imageWidth", new Integer(originalWidth)); //$NON-NLS-1$
	        vars.put("imageHeight", new Integer(originalHeight)); //$NON-NLS-1$
        }
        Dimension thumbDim = calcDimension(imageDim.width, imageDim.height, this.thumbDim);
        if (!hasIcon) {
	        imageDim = getFilteredSize(imageDim, vars, 4);
	        thumbDim = calcDimension(imageDim.width, imageDim.height, this.thumbDim);
	        thumbDim = getFilteredSize(thumbDim, vars, 5);
        }
        vars.put("thumbWidth", new Integer(thumbDim.width)); //$NON-NLS-1$
        vars.put("thumbHeight", new Integer(thumbDim.height)); //$NON-NLS-1$
    }
    
    /**
     * Null values and Maps are skipped, and keys get a $ prefix, e.g. title becomes $title.
     */
    static Replacer fillReplacer(Replacer replacer, Map variables) {
        Iterator it = variables.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            if (e.getValue() == null || e.getValue() instanceof Map)
                continue;
            replacer.add('$' + (String) e.getKey(), e.getValue().toString());
        }
        return replacer;
    }
    
    private String getMileNixWeb() {
    	return (framesetPageName != null ? framesetPageName : indexPageName) + pageExtension;
    }
    
    /**
     * The configured page name is tried first, then common index names.
     */
    private String getExistingWeb(File dir) {
        String[] indexFiles = {
        		getMileNixWeb(),
        		"index.htm",
        		"index.html",
        		"index.jsp",
        		"index.asp",
        		"index.php3"
        };
        for (int i = 0; i < indexFiles.length; i++) {
			File test = new File(dir, indexFiles[i]);
			if (test.exists())
				return indexFiles[i];
		}
		return null;
    }
    
    /**
     * Examples: a.PNG gives a.jpg, b.JPEG stays b.JPEG, and c (no dot) stays c. Distinct sources
     * such as x.png and x.gif both map to x.jpg.
     */
    public static String jpegName(String name) {
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex == -1) {
            return name;
        }
        String ext = name.substring(dotIndex + 1).toLowerCase();
        if (ext.equals("jpg") || ext.equals("jpeg")) {
            return name;
        }
        return name.substring(0, dotIndex) + ".jpg";
    }

    /**
     * Registers the slide page variables for a set of files.
     * 
     * @param outputDir The current output directory.
     * @param files The files within current directory that should be included in pages to be made.
     */
    private void adjustImageLinks(File outputDir, File[] files)
        throws IOException
    {
    	// Nothing is set when slides are off, so file scopes keep the index-relative links.
    	if (!slides)
    		return;
		File slidesDir = new File(outputDir, slideDirectory);
		// Without a shared resource directory, resources and styles are reached from the slides
		// folder through "../".
		String resPath = resDir != null ? IO.relativePath(resDir, slidesDir) : "../" + GIFS_DIR;
		String stylePath = resDir != null ? IO.relativePath(resDir, slidesDir) + '/' + STYLES_FILE : "../" + STYLES_FILE;
		
		for (int i = 0; i < files.length; i++) {
			
	        Scope locals = (Scope) fileVariables.get(files[i]);
	        locals.put("resPath", resPath); //$NON-NLS-1$
	        locals.put("stylePath", stylePath); //$NON-NLS-1$
	        addImageLinks(files[i], locals, outputDir, new File(outputDir, slideDirectory), true);

	        // Navigation here covers only the files list, not folders, so previous and next skip
	        // directories.
	        locals.put("files", files);
	        locals.put("current", fileVariables.get(files[i]));
	        locals.put("local", locals.getMap());
	        if (i > 0)
	            locals.put("previous", fileVariables.get(files[i - 1]));
	        if (i < files.length - 1)
	            locals.put("next", fileVariables.get(files[i + 1]));

	        locals.put("imageNum", new Integer(i + 1)); //$NON-NLS-1$
	        locals.put("currentFile", files[i]); //$NON-NLS-1$
	        // This overrides the folder-level totalImages from dirVars in each file scope.
	        locals.put("totalImages", new Integer(files.length)); //$NON-NLS-1$
	        if (i > 0)
	            locals.put("previousPage", encode(getSlideName(files[i-1]))); //$NON-NLS-1$
	        locals.put("currentPage", encode(getSlideName(files[i]))); //$NON-NLS-1$
	        if (i < files.length - 1)
	            locals.put("nextPage", encode(getSlideName(files[i+1]))); //$NON-NLS-1$
	        locals.put("firstPage", encode(getSlideName(files[0]))); //$NON-NLS-1$ First slide.
	        locals.put("lastPage", encode(getSlideName(files[files.length-1]))); //$NON-NLS-1$ Last slide.
		}
    }

    /**
     * Generate slides, thumbnails and scaled images for the files handed out by a counter.
     * 
     * @param c The counter containing next index to process.
     * @param dir The directory from which the images were taken.
     * @param outputDir The current output directory.
     * @param files The source files.
     * @throws IOException
     * @throws ElementException 
     * @throws OperationAbortedException 
     */
    private void makeThumbs(Counter c, File dir, File outputDir, File[] files) throws IOException, OperationAbortedException, ElementException {
        File thumbsDir = new File(outputDir, thumbDirectory);
        thumbsDir.mkdir();

    	// Counter.next is synchronized, so each index is taken by exactly one thread even when
    	// several run this loop.
    	for (int i = c.next(); i < files.length; i = c.next()) {
			// The copy step below copies the original into the output directory only when output
			// and source differ and one of two cases holds. Either copyOriginals is set and
			// linking is not LINK_SCALED, or linking is LINK_SCALED and the file is unsupported,
			// since there is then no scaled image to link to. This matches the paths
			// getOriginalPath hands out.
			Scope locals = (Scope) fileVariables.get(files[i]);
			
        	// Copy original to output dir if requested.
		    if (outputDirectory.equals(directory) || 
		    	(!copyOriginals || imageLinking == LINK_SCALED) &&
            	(imageLinking != LINK_SCALED || isSupported(files[i])))
		        ; // Don't copy anything, use path from filevariables.
		    else 
		        IO.copyFile(files[i], outputDir, !appendImages);

		    // The slide page is written before its images are generated.
		    if (slides)
		        makeSlide(files, i);

	        AlbumBeanEvent eventObject = new AlbumBeanEvent(this, dir, 
                    IO.relativePath(dir, rootImageDir.getParentFile()), files[i].getName(), i + 1, files.length, processedFiles, totalFiles);

	        fireImageProcessingStarted(eventObject);

			File file = files[i];
			File repFile =
				new File(file.getParentFile(), IO.baseName(file.getName())
					+ ".THM"); //$NON-NLS-1$

            // The film overlay is drawn only for media files that have a .THM.
            boolean mediaFile = "Media file".equals(FileFilters.getFileCategory(file));
			if (repFile.exists())
				file = repFile; // Tricky lines - assume that replacement
								// file is correct.
			if (repFile.exists() || isSupported(files[i]))
			{
				// Check for the flag that will tell us to abort any running
				// threads now.
				if (eventObject.isAborted())
				{
					// A listener can mark the event as aborted, which stops all processing at the
					// next file.
					throw new OperationAbortedException();
				}

				// Output names derive from the original file name through jpegName, even when
				// pixels come from a .THM.
				File thumbFile =
					new File(thumbsDir, thumbnailPrefix
						+ jpegName(files[i].getName()));
				File scaledFile =
					new File(slidesDir, closeupPrefix
						+ jpegName(files[i].getName()));
				// An edit in edit mode changes only the image's .info, whose filters are rendered
				// into the output.
				File info = AlbumObjectProperties.getPropertyFile(files[i]);
				try
				{
				    BufferedImage original;
				    // In append mode the source is only decoded when the thumbnail is missing or
				    // older, or when a scaled image is needed and is missing or older. A null
				    // original means neither file is regenerated.
				    if (!appendImages || isDirty(thumbFile, file, info)
				            || (imageLinking != LINK_ORIGINALS && isDirty(scaledFile, file, info))) {
                        original = FileFilters.loadImage(file, this);
                        // Rotation is applied only to images wider than tall, the same rule
                        // addFilteredImageSizes uses.
                        if (original.getWidth() > original.getHeight())
                            original = RotationSupport.adjustOrientation(original, (String) locals.get("orientation")); //$NON-NLS-1$
                        // The filters saved in edit mode run on the full image before the skin's filters.
                        FilterList edits = (FilterList) new AlbumObjectProperties(files[i]).get("filterList"); //$NON-NLS-1$
                        if (edits != null && edits.getVersionNumber() < 2)
                            edits.update();
                        if (edits != null && edits.getPosition() > 0)
                            original = new FilterManager(new UnscaledFilterManagerFriend()).setImage(original, edits);
                    } else {
                        original = null;
                    }
					if (original != null && imageLinking != LINK_ORIGINALS) {
                        BufferedImage bi;
					    bi = processFilters(original, locals, 1);
						bi = scaleToFit(bi, imageDim, getScalingMethod());
                        bi = processFilters(bi, locals, 2);
                        // From here, original refers to the stage-2 image, which the thumbnail
                        // step uses.
                        original.flush();
                        original = bi;
                        // processFilters copies the image before the first stage-3 filter. Stage-3
                        // changes therefore land only in the saved closeup, and bi stays the clean
                        // stage-2 image used for the thumbnail.
                        BufferedImage tmpImage = processFilters(bi, locals, 3);
						if (repFile.exists() && mediaFile)
	                    {
                            // With no stage-3 filter, processFilters returns the same object. It
                            // is copied here so the film overlay does not end up on the image the
                            // thumbnail is built from.
                            if (tmpImage == bi) {
                                tmpImage = copyImage(bi);
                            }
	                        Graphics g = tmpImage.getGraphics();
	                        g.drawImage(filmImage, 1, 2, null);
	                        g.dispose();
	                    }
						IIOMetadata meta = null;
						// Metadata is read with the reader found for the source suffix. With no
						// reader, meta stays null.
						if (keepMetaData) {
	    		            ImageInputStream iis = ImageIO.createImageInputStream(file);
	    		            try {
	    		                Iterator it = ImageIO.getImageReadersBySuffix(IO.extensionOf(file));
	    		                if (it.hasNext()) {
	                                ImageReader ir = (ImageReader) it.next();
	                                try {
	                                    ir.setInput(iis);
	                                    meta = ir.getImageMetadata(ir.getMinIndex());
	                                } finally {
	                                    ir.dispose();
	                                }
	    		                }
	    		            } finally {
	    		                if (iis != null)
	    		                    iis.close();
	    		            }
	                	}
						FileFilters.saveJPEG(tmpImage, scaledFile, this, meta);
                        lastImageSize = imageSize;
					}

					// When this branch runs, original is non-null: the same conditions forced it
					// to be loaded above. With LINK_ORIGINALS, original is the unscaled,
					// unfiltered source at this point.
					if (!appendImages || isDirty(thumbFile, file, info))
					{
					    BufferedImage bi = processFilters(original, locals, 4);
					    // highQualityThumbs forces smooth scaling regardless of the chosen method.
					    BufferedImage thumb = scaleToFit(bi, thumbDim, highQualityThumbs ? SCALE_SMOOTH : getScalingMethod());
						if (repFile.exists() && mediaFile)
	                    {
	                        Graphics g = thumb.getGraphics();
	                        g.drawImage(filmImage, 1, 2, null);
	                        g.dispose();
	                    }
                        bi = processFilters(thumb, locals, 5);
						FileFilters.saveJPEG(bi, thumbFile, this);

						lastThumbSize = thumbSize;
					}
				} catch (Exception ex) {
				    // A failure on one image is reported and the loop moves on. Errors that are
				    // not Exceptions propagate.
				    fireErrorOccured(ex, files[i]);
				}
			}
	        // processedFiles advances once per file, whether or not any image was produced.
	        eventObject =
	            new AlbumBeanEvent(
	            		this, dir, IO.relativePath(dir, rootImageDir.getParentFile()),
	            		files[i].getName(),
	                    i + 1,
	                    files.length,
	                    incrementProcessedFiles(), totalFiles);
	        fireImageProcessingFinished(eventObject);
	        if (eventObject.isAborted())
	            throw new OperationAbortedException();
	    }
    }

    private synchronized int incrementProcessedFiles() {
        return ++processedFiles;
    }

    private static boolean isDirty(File dest, File source, File info) {
        if (!dest.exists()) {
            return true;
        }
        // Equal timestamps count as up to date.
        if (source.lastModified() > dest.lastModified() || info.lastModified() > dest.lastModified()) {
            return true;
        }
        return false;
    }

    /**
     * Creates one slide page.
     * 
     * @param files The images used within current directory.
     * @param i Index into images that point to image.
     * @throws IOException
     * @throws ElementException 
     */
    private void makeSlide(File[] files, int i) throws IOException, ElementException {
        Scope locals = (Scope) fileVariables.get(files[i]);
        Scope allLocals = locals.push(extras);
        locals.put("currentDate", df.format(new java.util.Date()));
        String template = slideTemplate.toString(allLocals);
        // The parser and interpreter are shared by all image threads, so reset, load and parse
        // must not interleave.
        synchronized (parser) {
	        parser.reset();
	        parser.putAll(allLocals);
	        String slideContent = parser.parseElements(template);
	        File f = new File(slidesDir, getSlideName(files[i]));
	        IO.writeChangedTextFile(slideContent, f, (writeUTF8 ? "UTF-8" : textEncoding));
        }
    }
    
    private void addImageInfo(File file, Metadata metadata, Map variables) throws MetadataException
    {
    	formatter.setMetadata(metadata);
    	formatter.setDateFormat(df);
        if (metadata.containsDirectory(ExifDirectory.class)) {
            Directory dir = metadata.getDirectory(ExifDirectory.class);
            ExifDescriptor desc = new ExifDescriptor(dir);

            String comment = null;
    		if (exifUserComment) {
    			comment = desc.getUserCommentDescription();
    		}
            if (exifImageDescription && !exists(comment))
            	comment = (String) formatter.format(ExifDirectory.TAG_IMAGE_DESCRIPTION);
            // comment is put even when null; an IPTC caption below may replace it.
            variables.put("comment", comment);
            
            variables.put("originalDate", formatter.format(ExifDirectory.TAG_DATETIME_ORIGINAL)); //$NON-NLS-1$
            variables.put("resolution", formatter.format(ExifDirectory.TAG_EXIF_IMAGE_WIDTH)
            		+ " x " //$NON-NLS-1$
            		+ formatter.format(ExifDirectory.TAG_EXIF_IMAGE_HEIGHT));
            
            variables.put("flash", desc.getFlashDescription()); //$NON-NLS-1$

            variables.put("focalLength", formatter.format(ExifDirectory.TAG_FOCAL_LENGTH)); //$NON-NLS-1$
            variables.put("exposureTime", formatter.format(ExifDirectory.TAG_EXPOSURE_TIME)); //$NON-NLS-1$
            variables.put("aperture", formatter.format(33437)); //$NON-NLS-1$
            variables.put("focusDistance", formatter.format(ExifDirectory.TAG_SUBJECT_DISTANCE)); //$NON-NLS-1$
            variables.put("meteringMode", desc.getDescription(ExifDirectory.TAG_METERING_MODE)); //$NON-NLS-1$
            variables.put("cameraMake", formatter.format(ExifDirectory.TAG_MAKE)); //$NON-NLS-1$
            variables.put("cameraModel", formatter.format(ExifDirectory.TAG_MODEL)); //$NON-NLS-1$

            variables.put("sensorType", formatter.format(41495)); //$NON-NLS-1$
            variables.put("compressionLevel", formatter.format(37122)); //$NON-NLS-1$
            variables.put("originalWidthDpi", formatter.format(ExifDirectory.TAG_X_RESOLUTION)); //$NON-NLS-1$
            variables.put("originalHeightDpi", formatter.format(ExifDirectory.TAG_Y_RESOLUTION)); //$NON-NLS-1$
            variables.put("isoEquivalent", formatter.format(ExifDirectory.TAG_ISO_EQUIVALENT)); //$NON-NLS-1$
            variables.put("orientation", dir.getString(ExifDirectory.TAG_ORIENTATION)); //$NON-NLS-1$
        }
        
        // These default to "" only when there is no IPTC directory.
        String author = "";
        String photographer = "";
        String objectName = "";
        String keywords = "";
        String copyright = "";
        String category = "";
        if (metadata.containsDirectory(IptcDirectory.class)) {
            Directory dir = metadata.getDirectory(IptcDirectory.class);
            String iptcComment = dir.getString(IptcDirectory.TAG_CAPTION);
    		if (iptcCaption && exists(iptcComment)) {
    			variables.put("comment", iptcComment);
    		}
            author = dir.getString(634);
            photographer = dir.getString(592);
            objectName = dir.getString(IptcDirectory.TAG_OBJECT_NAME);
            keywords = dir.getString(IptcDirectory.TAG_KEYWORDS);
            copyright = dir.getString(IptcDirectory.TAG_COPYRIGHT_NOTICE);
            category = dir.getString(IptcDirectory.TAG_CATEGORY);
        }
        variables.put("author", author); //$NON-NLS-1$
        // writer repeats author.
        variables.put("writer", author); //$NON-NLS-1$
        variables.put("photographer", photographer); //$NON-NLS-1$
        variables.put("objectName", objectName); //$NON-NLS-1$
        variables.put("keywords", keywords); //$NON-NLS-1$
        variables.put("copyright", copyright); //$NON-NLS-1$
        variables.put("category", category); //$NON-NLS-1$
        // Full meta data is made available to templates as meta.xxx.
        if (metadata.containsDirectory(ExifDirectory.class) || metadata.containsDirectory(IptcDirectory.class)) {
            // meta is put only when Exif or IPTC data exists.
            variables.put("meta", new MetaObjectCache(file, null)); //$NON-NLS-1$
        }
    }
    
    static Map getMetaObjectContent(Metadata imageInfo) {
        HashMap meta = new PrintSafeHashMap();
        Iterator dirs = imageInfo.getDirectoryIterator();
        while (dirs.hasNext()) {
        	Directory dir = (Directory) dirs.next();
        	// Tags are keyed as directory name, dot, tag name. Exif tags carry no prefix, and a
        	// later directory overwrites an equal key.
        	String prefix = dir.getName() + ".";
        	if (prefix.equalsIgnoreCase("exif.")) {
        		prefix = "";
        	}
           Iterator it = dir.getTagIterator();
           while (it.hasNext()) {
        	   Tag tag = (Tag) it.next();
        	   try {
				// Tags whose description fails are skipped.
				meta.put(prefix + tag.getTagName(), tag.getDescription());
        	   } catch (MetadataException e) {
			   }
        	}
        }
    	return meta;
    }

    /**
     * Whitespace-only strings count as absent.
     */
    private static boolean exists(String s) {
        if (s != null && s.trim().length() > 0) return true;
        return false;
    }

    /**
     * Return the slide file name for one image. The slide name is used in multiple places and thus
     * needs a separate method.
     * 
     * @param file The file to use as source.
     * @return The slide file name.
     */
    private String getSlideName(File file)
    {
        // Slide names use the base name, so sources that differ only in extension share a slide
        // page.
        String imageFileName = file.getName();
        String base = IO.baseName(imageFileName);
        return base + pageExtension;
    }

    /**
     * Returns the name of an index page.
     * 
     * @param indexNum Current index page.
     * @return The name of the current index page.
     */
    private String getIndexName(int indexNum)
    {
        // Example: index 0 gives index.html and index 1 gives index2.html; the first page is
        // unnumbered.
        if (indexNum == 0)
            return indexPageName + pageExtension;
        return indexPageName + (indexNum + 1) + pageExtension;
    }
    
    /**
     * Create bufferedImage from Image.
     * 
     * @param img The image to buffer.
     * @return A BufferedImage.
     */
    BufferedImage createBufferedImage(Image img)
    {
        int iw = img.getWidth(this), ih = img.getHeight(this);
        return createBufferedImage(img, iw, ih);
    }

    private BufferedImage createBufferedImage(Image img, int iw, int ih)
    {
        BufferedImage bi = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        // The source image is flushed, so callers must not reuse it. TYPE_INT_RGB drops any alpha.
        img.flush();
        return bi;
    }

    static Dimension calcDimension(int width, int height, Dimension boundingBox) {
        // No scaling needed if the size already fits.
        if (width <= boundingBox.width && height <= boundingBox.height) {
            return new Dimension(width, height);
        }

        // The width and height of the final image.
        double widthScale = width / (double) boundingBox.width;
        double heightScale = height / (double) boundingBox.height;
        double maxScale = Math.max(widthScale, heightScale);

        // Example: 4000x3000 in 124x124 scales by about 32.26, giving 124x93.
        return new Dimension((int) (width / maxScale), (int) (height / maxScale));
    }

    /**
     * Scale an image to fit within a bounding box.
     * 
     * @param image The image to scale. Ownership is converted to this method.
     * @param boundingBox The area (height and width) the image will be scaled to fit in. If image is smaller
     *            than bounding box, a BufferedImage created from the image will be returned.
     * @param method The scaling method to use. Use {@link #SCALE_SMOOTH},
     *            {@link #SCALE_MEDIUM} or {@link #SCALE_FAST} constants.
     * @return The scaled image.
     * @see #SCALE_SMOOTH
     * @see #SCALE_FAST
     */
    BufferedImage scaleToFit(Image image, Dimension boundingBox, String method)
    {
        // Ownership passes to this method: the input is flushed.
        int width = image.getWidth(this), height = image.getHeight(this);
        
        // Test to see if scaling necessary. If not, return image as BufferedImage.
        if (width <= boundingBox.width && height <= boundingBox.height) {
            return createBufferedImage(image);
        }

        // The width and height of the final image.
        double widthScale = width / (double) boundingBox.width;
        double heightScale = height / (double) boundingBox.height;
        double maxScale = Math.max(widthScale, heightScale);
        int newWidth = (int) (width / maxScale);
		int newHeight = (int) (height / maxScale);
        ImageScaler scaler = ImageScaler.getScaler(method);
        BufferedImage bufImage = scaler.scale(image, newWidth, newHeight);
        image.flush();
        // Sharpening applies only at 5 percent or more and never to SCALE_FAST.
        if (sharpenPercent >= 5 && !SCALE_FAST.equals(method)) {
            BufferedImageOp sharpenOp = getSharpenOperation(sharpenPercent);
            bufImage = sharpenOp.filter(bufImage, null);
        }
        try {
            System.gc();
        	Thread.sleep(20);
        } catch (InterruptedException e) {
        }
        return bufImage;
    }

    private static BufferedImageOp getSharpenOperation(int percent) {
        // The weights sum to 1: four corners of -1/12, four edges of -1/4 and a centre of 7/3.
        // Blending with the identity kernel therefore keeps brightness.
        float[] sharpenKernel = { -1.0f / 12, -1.0f / 4, -1.0f / 12, -1.0f / 4, 7.0f / 3, -1.0f / 4, -1.0f / 12,
                -1.0f / 4, -1.0f / 12 };
        float[] originalKernel = { 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f };
        float[] resultingKernel = new float[9];
        // Example: 50 percent gives w of about 0.417 and a centre weight of about 1.556; 100
        // percent gives a centre of about 2.111.
        float w = (float) (percent / 120.0);
        for (int i = 0; i < resultingKernel.length; i++) {
            resultingKernel[i] = (1.0f - w) * originalKernel[i] + w * sharpenKernel[i];
        }
        // EDGE_NO_OP leaves the one-pixel border unsharpened.
        BufferedImageOp op = new ConvolveOp(new Kernel(3, 3, resultingKernel), ConvolveOp.EDGE_NO_OP, null);
        return op;
    }

    /**
     * Throws an exception if a precondition for the engine is not met.
     * 
     * @param test
     * @param msg
     * @throws ParameterException
     */
    private void myAssert(boolean test, String msg) throws ParameterException
    {
        if (!test)
            throw new ParameterException(msg);
    }

    /**
     * Parses string containing a size specification (i.e. a String formated as
     * [width]x[height]
     * 
     * @param sizeString String containing the size specification.
     * @return A dimension object where fields width and height are set according to the input
     *         String.
     * @throws ParameterException if the sizeString does not describe a valid size.
     */
    private static Dimension parseSize(String sizeString) throws ParameterException
    {
        String size = sizeString.toLowerCase();
        // x or space separates the numbers, and case does not matter. "640X480" and "640 480" both
        // give 640x480, and extra tokens are ignored.
        StringTokenizer tokens = new StringTokenizer(size, "x "); //$NON-NLS-1$
        try
        {
            int w = Integer.parseInt(tokens.nextToken());
            int h = Integer.parseInt(tokens.nextToken());
            // Zero is accepted; negative values and non-numbers raise a ParameterException.
            if (w < 0 || h < 0)
                throw new Exception();
            return new Dimension(w, h);
        } catch (Exception ex)
        {
            throw new ParameterException(MessageFormat.format(Msg.getString("engine.invalidSizeError"), sizeString)); //$NON-NLS-1$
        }
    }

    /** If URL encoding is set, encodes string. */
    private String encode(String s)
    {
        if (!urlEncode)
            return s;
        return IO.urlEncode(s);
    }

    /** Returns true if the file is a supported image file. */
    static boolean isSupported(File file)
    {
        return FileFilters.isFileSupported(file);
    }
    
    // EVENT HANDLING
    private transient Vector albumBeanListeners;

    /**
     * Remove a listener for album bean events.
     * 
     * @param l The listener to remove.
     */
    public synchronized void removeAlbumBeanListener(AlbumBeanListener l)
    {
        // Listener lists are replaced, never changed in place, so a fire loop in progress keeps
        // its snapshot.
        if (albumBeanListeners != null && albumBeanListeners.contains(l))
        {
            Vector v = (Vector) albumBeanListeners.clone();
            v.removeElement(l);
            albumBeanListeners = v;
        }
    }

    /**
     * Add a listener for album bean events.
     * 
     * @param l The listener to add.
     */
    public synchronized void addAlbumBeanListener(AlbumBeanListener l)
    {
        // Adding a listener that is already present changes nothing.
        Vector v = albumBeanListeners == null ? new Vector(2) : (Vector) albumBeanListeners.clone();
        if (!v.contains(l))
        {
            v.addElement(l);
            albumBeanListeners = v;
        }
    }

    public void addFilter(JAFilter filter) {
    	// Filters added without a stage run at stage 2, after scaling to image size.
    	addFilter(filter, 2);
    }

    /**
     * A snapshot in insertion order is returned.
     */
    public Iterator filterIterator(int stage) {
        Iterator all = filters.iterator();
        java.util.LinkedList matching = new java.util.LinkedList();
        while (all.hasNext()) {
            JAFilterNode node = (JAFilterNode) all.next();
            if (node.stage == stage) {
                matching.addLast(node.filter);
            }
        }
        return matching.iterator();
    }

    public boolean addFilter(JAFilter filter, int stage) {
        filters.addLast(new JAFilterNode(filter, stage));
        return true;
    }
    
    public boolean removeFilter(JAFilter filter, int stage) {
        // Matching uses JAFilterNode.equals on a new node.
        return filters.remove(new JAFilterNode(filter, stage));
    }

    public void removeAllFilters() {
        filters = new java.util.LinkedList();
    }
    
    private static BufferedImage copyImage(BufferedImage im) {
        BufferedImage bi = new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(im, 0, 0, null);
        return bi;
    }

    BufferedImage processFilters(BufferedImage im, Scope vars, int stage) {
        // stage is put before the extras are pushed, so filters can read which stage is running.
        vars.put("stage", new Integer(stage));
        vars = vars.push(extras);
        boolean isACopy = false;
        Iterator it = filters.iterator();
        while (it.hasNext()) {
            JAFilterNode node = (JAFilterNode) it.next();
            if (node.stage == stage) {
                // See if we must create a copy of the image.
                if (stage == 3 && !isACopy) {
                    // The caller's image is copied once, before the first stage-3 filter.
                    im = copyImage(im);
                    isACopy = true;
                }
                JAFilter filter = node.filter;
                // Make sure only one thread acts on this filter at a time.
                synchronized (filter) {
                    // One filter instance may be shared by several image threads.
                    im = filter.filter(im, vars);
                }
            }
        }
        // With no filter for the stage, the same object comes back; makeThumbs relies on this.
        return im;
    }

    /**
     * Find out the size of an image when creating an image with filters applied.
     * 
     * @param size The size before filtering.
     * @param vars The scope with mileNix variables.
     * @param stage The filter stage.
     * @return The size after the filters of the stage.
     */
    Dimension getFilteredSize(Dimension size, Scope vars, int stage) {
        vars.put("stage", new Integer(stage));
        vars = vars.push(extras);
        Iterator it = filters.iterator();
        while (it.hasNext()) {
            JAFilterNode node = (JAFilterNode) it.next();
            // Only ModifiesSize filters affect predicted sizes.
            if (node.stage == stage && node.filter instanceof ModifiesSize) {
                size = ((ModifiesSize) node.filter).getModifiedSize(size, vars);
            }
        }
        return size;
    }

    protected void fireImageProcessingStarted(AlbumBeanEvent e)
    {
        if (albumBeanListeners != null)
        {
            // The field is read once, so a concurrent add or remove does not affect this loop.
            Vector listeners = albumBeanListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++)
            {
                ((AlbumBeanListener) listeners.elementAt(i)).imageProcessingStarted(e);
            }
        }
    }

    protected void fireImageProcessingFinished(AlbumBeanEvent e)
    {
        if (albumBeanListeners != null)
        {
            Vector listeners = albumBeanListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++)
            {
                ((AlbumBeanListener) listeners.elementAt(i)).imageProcessingFinished(e);
            }
        }
    }

    protected void fireErrorOccured(Throwable t, File f)
    {
        if (albumBeanListeners != null)
        {
            Vector listeners = albumBeanListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++)
            {
                ((AlbumBeanListener) listeners.elementAt(i)).errorOccured(t, f);
            }
        }
    }

    /**
     * Sets subdirs flag.
     * 
     * @param newSubdirs The directory flag to set.
     */
    public void setSubdirs(boolean newSubdirs)
    {
        subdirs = newSubdirs;
    }

    /**
     * Returns true if subdirs flag is set.
     * 
     * @return True if subdirs is set.
     */
    public boolean isSubdirs()
    {
        return subdirs;
    }

    /**
     * Sets the append flag. See method documentation for field appendImages.
     * 
     * @param newAppendImages Sets append flag to use.
     */
    public void setAppendImages(boolean newAppendImages)
    {
        appendImages = newAppendImages;
    }

    /**
     * Returns true if append mode is on.
     * 
     * @return True if append mode is on.
     */
    public boolean isAppendImages()
    {
        return appendImages;
    }

    /**
     * Sets the only update dirs if modified flag. See field field updatedDirsOnly for details.
     * 
     * @param newUpdatedDirsOnly Sets updateDirsOnly flag.
     */
    public void setUpdatedDirsOnly(boolean newUpdatedDirsOnly)
    {
        updatedDirsOnly = newUpdatedDirsOnly;
    }

    /**
     * Returns updateDirsOnly flag.
     * 
     * @return True if updated dirs only flag is set.
     */
    public boolean isUpdatedDirsOnly()
    {
        return updatedDirsOnly;
    }

    /**
     * Sets exclude images by default flag. See excludeByDefault field for details.
     * 
     * @param newExcludeByDefault Sets flag newExcludeByDefault.
     */
    public void setExcludeByDefault(boolean newExcludeByDefault)
    {
        excludeByDefault = newExcludeByDefault;
    }

    /**
     * Checks if exclude images by default flag in effect.
     * 
     * @return True if exclude by default flag is in effect.
     *  
     */
    public boolean isExcludeByDefault()
    {
        return excludeByDefault;
    }

    /**
     * Turns meta data copying on or off.
     * 
     * @param newKeepMetaData Boolean value for meta data copying.
     */
    public void setKeepMetaData(boolean newKeepMetaData)
    {
        keepMetaData = newKeepMetaData;
    }

    /**
     * Get the current state of the meta data copying flag.
     * 
     * @return True if meta data copying is on.
     */
    public boolean isKeepMetaData()
    {
        return keepMetaData;
    }

    /**
     * Sets the style to use for next album generation.
     * 
     * @param newStyle The style to set.
     */
    public void setStyle(String newStyle)
    {
        style = newStyle;
    }

    /**
     * Returns the current style.
     * 
     * @return The current style.
     */
    public String getStyle()
    {
        return style;
    }

    /**
     * Sets the name to use for first index page. Other pages will have this name with an index
     * number appended.
     * 
     * @param newIndexPageName The name as a String.
     */
    public void setIndexPageName(String newIndexPageName)
    {
        indexPageName = newIndexPageName.trim();
    }

    /**
     * Returns the current index page name.
     * 
     * @return The name of the first index page for the album.
     */
    public String getIndexPageName()
    {
        return indexPageName;
    }

    /**
     * Sets URL encoding on or off.
     * 
     * @param newUrlEncode True if URL encoding should be on.
     */
    public void setUrlEncode(boolean newUrlEncode)
    {
        urlEncode = newUrlEncode;
    }

    /**
     * Returns the current status of the URL encoding flag.
     * 
     * @return The current status of the URL encoding flag.
     * @see #setUrlEncode(boolean)
     */
    public boolean isUrlEncode()
    {
        return urlEncode;
    }

    /**
     * Sets the image ordering. Valid parameters are ORDER_BY_DATE, ORDER_BY_NAME and
     * ORDER_BY_SIMPLE_NAME.
     * 
     * @param newImageOrdering order to use for displaying images.
     */
    public void setImageOrdering(String newImageOrdering)
    {
        if (newImageOrdering.equals(ORDER_BY_DATE))
        {
            imageOrdering = ORDER_BY_DATE;
        } else if (newImageOrdering.equals(ORDER_BY_NAME))
        {
            imageOrdering = ORDER_BY_NAME;
        } else
        {
            // Any unknown value falls back to ORDER_BY_SIMPLE_NAME.
            imageOrdering = ORDER_BY_SIMPLE_NAME;
        }
        // Choosing a built-in order drops any custom comparator.
        customImageOrdering = null;
    }

    /**
     * Returns the ordering in use for the output.
     * 
     * @return The ordering method used in output. Either ORDER_BY_DATE, ORDER_BY_NAME or
     *         ORDER_BY_SIMPLE_NAME.
     * @see #setImageOrdering(String)
     */
    public String getImageOrdering()
    {
        return imageOrdering;
    }

    /**
     * Sets a custom image comparator which will override the current image ordering. Set
     * <code>null</code> to remove custom ordering and go back to image ordering set by the
     * {@link #setImageOrdering(String)} method.
     * 
     * @param fileComparator
     *            A comparator that compares {@link File} objects. Set <code>null</code> to remove
     *            current custom ordering.
     * @see #setImageOrdering(String)
     */
    public void setCustomImageOrdering(Comparator fileComparator)
    {
        customImageOrdering = fileComparator;
    }

    /**
     * Returns the current custom image ordering. If <code>null</code> then a built-in ordering
     * will be used.
     * 
     * @return A Comparator used for determining the image order in the output.
     * @see #setImageOrdering(String)
     * @see #setCustomImageOrdering(Comparator)
     */
    public Comparator getCustomImageOrdering()
    {
        return customImageOrdering;
    }

    /**
     * Set to <code>true</code> if a Media RSS file should be generated.
     * 
     * @param newMediaRSS Set media RSS flag.
     */
    public void setMediaRSS(boolean newMediaRSS)
    {
    	mediaRSS = newMediaRSS;
    }

    /**
     * Get the status of the flag that determines if a Media RSS file is generated.
     * 
     * @return The <code>mediaRSS</code> field.
     * @see #setMediaRSS(boolean)
     */
    public boolean isMediaRSS()
    {
        return mediaRSS;
    }

    /**
     * Set to <code>true</code> if picture information from photographs should
     * be copied to slide pages.
     * 
     * @param newMetaData Set meta data flag.
     */
    public void setMetaData(boolean newMetaData)
    {
        metaData = newMetaData;
    }

    /**
     * Get the status of the currently set flag that decides if picture
     * information is copied to slide pages.
     * 
     * @return The <code>metaData</code> field.
     * @see #setMetaData(boolean)
     */
    public boolean isMetaData()
    {
        return metaData;
    }

    /**
     * Set whether to place originals and output in the same directory or not.
     * 
     * @param newSameDirectory Set to <code>true</code> if output is to be placed within source
     *  directory. Set to <code>false</code> if output is to be placed in separate directory.
     */
    public void setSameDirectory(boolean newSameDirectory)
    {
        sameDirectory = newSameDirectory;
    }

    /**
     * Get the status of the <code>sameDirectory</code> field.
     * 
     * @return the current value of the <code>sameDirectory</code> field.
     * @see #setSameDirectory(boolean)
     */
    public boolean isSameDirectory()
    {
        return sameDirectory;
    }

    /**
     * Set a directory to keep images (originals, thumbs, slides) in.
     * 
     * @param newOutputDirectory The directory to put generated files into.
     */
    public void setOutputDirectory(String newOutputDirectory)
    {
        outputDirectory = newOutputDirectory;
    }

    /**
     * Get output directory (name). If directory and output dir are the same, then this is the
     * directory returned.
     * 
     * @return the name of the directory used to put generated files into.
     */
    public String getOutputDirectory()
    {
        return sameDirectory ? directory : outputDirectory;
    }

    /**
     * Get output directory converted into a File object. If output directory is not an absolute
     * path, then it is assumed to be relative to the source image directory.
     * 
     * @return the output directory as a File object.
     * @see #getOutputDirectory()
     */
    File getInterpretedOutputDirectory()
    {
        File f = new File(getOutputDirectory());
        if (!f.isAbsolute() && !sameDirectory)
        {
            // A relative output folder is resolved against the source folder.
            f = new File(directory, outputDirectory);
        }
        return f;
    }

    /**
     * Sets the number of rows on index/thumbnail pages.
     * 
     * @param newRows The number of rows to display.
     */
    public void setRows(int newRows)
    {
        rows = newRows;
    }

    /**
     * Returns the number of rows to display on index pages.
     * 
     * @return The number of rows.
     */
    public int getRows()
    {
        return rows;
    }

    /**
     * Set the linking method for scaled images to use. Valid values are
     * {@link #LINK_ORIGINALS},
     * {@link #LINK_ORIGINALS_VIA_SCALED} and
     * {@link #LINK_SCALED}.
     * 
     * @param newImageLinking the linking method to use.
     * @see #getImageLinking()
     */
    public void setImageLinking(String newImageLinking)
    {
        if (newImageLinking.equals(LINK_ORIGINALS))
        {
            imageLinking = LINK_ORIGINALS;
        } else if (newImageLinking.equals(LINK_ORIGINALS_VIA_SCALED))
        {
            imageLinking = LINK_ORIGINALS_VIA_SCALED;
        } else
        {
            // Unknown values fall back to LINK_SCALED. Only the constants are stored, which the
            // identity tests rely on.
            imageLinking = LINK_SCALED;
        }
    }

    /**
     * Get the method used for linking images.
     * 
     * @return The current linking method. Valid methods are
     *         {@link #LINK_ORIGINALS},
     *         {@link #LINK_ORIGINALS_VIA_SCALED} and
     *         {@link #LINK_SCALED}.
     * @see #setImageLinking(String)
     */
    public String getImageLinking()
    {
        return imageLinking;
    }

    /**
     * Set to <code>true</code> if all images in the source directory are to be
     * copied to the target directory.
     * 
     * @param newCopyOriginals A boolean indicating if originals should be copied.
     */
    public void setCopyOriginals(boolean newCopyOriginals)
    {
        copyOriginals = newCopyOriginals;
    }

    /**
     * Get the status of the <code>copyOriginals</code> flag.
     * 
     * @return the <code>copyOriginals</code> flag.
     * @see #setCopyOriginals(boolean)
     */
    public boolean isCopyOriginals()
    {
        return copyOriginals;
    }

    /**
     * Sets the skin to use.
     * 
     * @param newSkin The name of the skin directory.
     */
    public void setSkin(String newSkin)
    {
        skin = newSkin;
        // The interpreter's plugin path follows the new skin only after initInterpreter runs
        // again.
        skinDir = cfg.chainedSkinsDir.getFile(skin);
        srcResDir = new File(skinDir, "res");
    }

    /**
     * Returns the name of the skin currently set.
     * 
     * @return the name of the skin directory.
     * @see #setSkin(String)
     */
    public String getSkin()
    {
        return skin;
    }
    
    /**
     * Set the desired extension to append when naming generated HTML pages.
     * 
     * @param newPageExtension The extension to append.
     */
    public void setPageExtension(String newPageExtension)
    {
        pageExtension= newPageExtension.trim();
    }

    /**
     * Get the extension appended to generated HTML pages.
     * 
     * @return The extension currently appended to generated HTML pages.
     * @see #setPageExtension(String)
     */
    public String getPageExtension()
    {
        return pageExtension;
    }

    /**
     * Get name of the directory where all the resources (styles, images and so on) are put with the generated album.
     * @return The name of the directory where resource files will be copied into.
     */
    public String getResourceDirectory()
    {
        return resourceDirectory;
    }

    /**
     * Get name of the directory containing generated thumbnail images.
     * @return The name of the directory where thumbnail images will be put into.
     */
    public String getThumbnailDirectory()
    {
        return thumbDirectory;
    }

    /**
     * Get name of the directory containing reduced size images shown in albums.
     * @return Name of directory containing reduced size images.
     */
    public String getCloseupDirectory()
    {
        return closeupDirectory;
    }

    /**
     * Get name of the directory containing slide files (HTML pages).
     * @return Name of directory containing slide files.
     */
    public String getSlideDirectory()
    {
        return slideDirectory;
    }

    /**
     * If set to something, all generated thumbnail images will have that String prepended to the name of the source images.
     * @return The prefix for thumbnail images.
     */
    public String getThumbnailPrefix()
    {
        return thumbnailPrefix;
    }

    /**
     * If set to something, all images displayed in the album will have that String prepended to the name of the source images.
     * @return The prefix for reduced size album images.
     */
    public String getCloseupPrefix()
    {
        return closeupPrefix;
    }

    /**
     * Set value for text file commenting. If set to on, comments get taken from a comment file in
     * the source directory.
     * 
     * @param newtextFileComment boolean that sets the value of textFileComment.
     * @see #isTextFileComment()
     */
    public void setTextFileComment(boolean newtextFileComment)
    {
        textFileComment = newtextFileComment;
    }

    /**
     * Checks if the text file comment flag is set. See documentation for method
     * <code>setTextFileComment</code> for details about this flag.
     * 
     * @return boolean value reflecting the textFileComment flag.
     * @see #setTextFileComment(boolean)
     */
    public boolean isTextFileComment()
    {
        return textFileComment;
    }

    /**
     * Set if image comments should be read from the comment entry of the JPEG file.
     * @param newjpegComment boolean setting for jpeg comment.
     */
    public void setJpegComment(boolean newjpegComment)
    {
        jpegComment = newjpegComment;
    }

    /**
     * Get the status of the jpeg comment flag. If true, then jpeg comments will be read from the source image files.
     * @return Status of jpeg comment flag.
     */
    public boolean isJpegComment()
    {
        return jpegComment;
    }

    /**
     * Set if image comments should be read from IPTC tags (the Caption tag). 
     * @param newiptcCaption boolean setting for iptc caption.
     */
    public void setIptcCaption(boolean newiptcCaption)
    {
        iptcCaption = newiptcCaption;
    }

    /**
     * Get the status of the IPTC caption flag. If true, then IPTC comments will be read from the source image files.
     * @return Status of IPTC caption flag.
     */
    public boolean isIptcCaption()
    {
        return iptcCaption;
    }

    /**
     * Set if image comments should be read from EXIF user comment (the User Comment tag). 
     * @param newexifUserComment boolean setting for EXIF user comment.
     */
    public void setExifUserComment(boolean newexifUserComment)
    {
        exifUserComment = newexifUserComment;
    }

    /**
     * Get the status of the EXIF user comment flag. If true, then EXIF user comments will be read from the source image files.
     * @return Status of EXIF user comment flag.
     */
    public boolean isExifUserComment()
    {
        return exifUserComment;
    }

    /**
     * Set if high quality scaling for thumbnails should be used or not.
     * @param newhighQualityThumbs <code>true</code> if hgh quality scaling is to be used, <code>false</code> if scaling quality selected by user should be used. 
     */
    public void setHighQualityThumbs(boolean newhighQualityThumbs)
    {
        highQualityThumbs = newhighQualityThumbs;
    }

    /**
     * Returns the status if high quality thumbnails should be used. This option overrides the scaling method selected by the user for thumbnails.
     * @return <code>true</code> if high quality thumbnails should be used.
     */
    public boolean isHighQualityThumbs()
    {
        return highQualityThumbs;
    }

    /**
     * If set to true, EXIF image descriptions will be read from images and put in a variable named <code>comment</code>.
     * @param newexifImageDescription If <code>true</code>, image description field in EXIF data will be used as image description.
     */
    public void setExifImageDescription(boolean newexifImageDescription)
    {
        exifImageDescription = newexifImageDescription;
    }

    /**
     * Gets the value for the flag controlling the use of EXIF image description field as image description. 
     * @return the value for the flag controlling the use of EXIF image description field as image description.
     */
    public boolean isExifImageDescription()
    {
        return exifImageDescription;
    }

    /**
     * Set to <code>true></code> if directories should be included within index pages.
     * @param newIncludeDirectories indicates if directories should be included in album.
     */
    public void setIncludeDirectories(boolean newIncludeDirectories)
    {
        includeDirectories = newIncludeDirectories;
    }

    /**
     * Retrieves the current setting for the includeDirectories option.
     * @return the current setting for the includeDirectories option.
     */
    public boolean isIncludeDirectories()
    {
        return includeDirectories;
    }
    
    /**
     * Set user defined variables. These variables are used internally to represent all variables
     * that the user can override.
     * 
     * @param newUserVariables A Map containing all user overridable variables.
     * @see #getUserVariables()
     */
    public void setUserVariables(Map newUserVariables)
    {
        userVariables = newUserVariables;
        // User values are converted from strings only when the skin has onload.bsh. Skin values
        // are always converted. setValue changes the caller's map in place.
        File f = new File(skinDir, "onload.bsh");
        if (f.exists()) {
            Iterator it = userVariables.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                if (e.getValue() instanceof String) {
                    e.setValue(interpretDataType((String) e.getValue()));
                }
            }
        }
        // extras is rebuilt from both maps, user variables first and skin variables second, so a
        // skin value wins for a shared key.
        extras = new PrintSafeHashMap();
        extras.putAll(userVariables);
        extras.putAll(skinVariables);
    }

    /**
     * Set skin defined variables. These variables override the user variables.
     * 
     * @param newSkinVariables A Map containing all skin overridable variables.
     * @see #getSkinVariables()
     */
    public void setSkinVariables(Map newSkinVariables)
    {
        skinVariables = newSkinVariables;
        Iterator it = skinVariables.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            if (e.getValue() instanceof String) {
                e.setValue(interpretDataType((String) e.getValue()));
            }
        }
        extras = new PrintSafeHashMap();
        extras.putAll(userVariables);
        extras.putAll(skinVariables);
    }

    /**
     * Figure out the data type of a map entry. All values arrive as strings, so quoted strings,
     * booleans and numbers are converted into their equivalent types.
     * 
     * @param s The incoming string.
     * @return The detected data type converted into its equivalent type.
     */
    private Object interpretDataType(String s) {
        // A leading quote marks a literal string; the first and last characters are dropped, so
        // "\"42\"" stays the string 42. Otherwise only exact lowercase true and false become
        // Booleans, then an Integer is tried, then a Double, and anything else stays a String.
        if (s.length() >= 2 && s.charAt(0) == '"') {
            return s.substring(1, s.length()-1);
        } else if (s.equals("true")) {
            return Boolean.TRUE;
        } else if (s.equals("false")) {
            return Boolean.FALSE;
        } else {
            try {
                return new Integer(s);
            } catch (NumberFormatException e) {
                try {
                    return new Double(s);
                } catch (NumberFormatException e2) {
                    return s;
                }
            }
        }
    }

    /**
     * Returns the currently set user variables.
     * 
     * @return A Map containing the variables that the user has set.
     * @see #setUserVariables(Map)
     */
    public Map getUserVariables()
    {
        return userVariables;
    }

    /**
     * Returns the currently set skin variables.
     * 
     * @return A Map containing the variables that the skin has set.
     * @see #setSkinVariables(Map)
     */
    public Map getSkinVariables()
    {
        return skinVariables;
    }

    /**
     * Set the remote directory used when publishing the generated album to a remote directory.
     * 
     * @param newRemoteDirectory The remote directory to use when putting the album on a remote directory.
     */
    public void setRemoteDirectory(String newRemoteDirectory)
    {
        remoteDirectory = newRemoteDirectory.trim();
    }

    /**
     * Returns the remote directory to use during album publishing.
     * 
     * @return remote directory currently specified.
     */
    public String getRemoteDirectory()
    {
        return remoteDirectory;
    }

    /**
     * Set account profile to be used when publishing the generated album remotely.
     * 
     * @param newAccountProfileName Name of account profile to use.
     */
    public void setAccountProfileName(String newAccountProfileName)
    {
        accountProfileName = newAccountProfileName;
    }

    /**
     * Returns the account profile currently in use.
     * 
     * @return account profile currently in use.
     */
    public String getAccountProfileName()
    {
        return accountProfileName;
    }

    /**
     * Set to <code>true</code> if the order by date option should sort in reverse order.
     * 
     * @param newReverseOrder a boolean indicating presence of reverse date ordering.
     * 
     * @see #isReverseOrder()
     */
    public void setReverseOrder(boolean newReverseOrder)
    {
        reverseOrder = newReverseOrder;
    }

    /**
     * Get the status of the reverse order flag.
     * 
     * @return The reverse order flag.
     * @see #setReverseOrder(boolean)
     */
    public boolean isReverseOrder()
    {
        return reverseOrder;
    }

    /**
     * Set the character encoding setting.
     * 
     * @param newCharacterEncoding String with name of charset.
     */
    public void setCharacterEncoding(String newCharacterEncoding)
    {
        characterEncoding= newCharacterEncoding;
    }

    /**
     * Get the character encoding setting. This is not the encoding used by Java for text files,
     * see method <code>getTextEncoding</code>.
     * 
     * @return The character encoding setting.
     * @see #setCharacterEncoding(String)
     */
    public String getCharacterEncoding()
    {
        return characterEncoding;
    }

    /**
     * Set text encoding as expected by Java. Affects text file reading and writing.
     * Setting text encoding will also invoke <code>System.setProperty</code> to set the
     * default file encoding.
     * 
     * @param newTextEncoding A String with a Java encoding key (i.e. ISO8859_1).
     * @see #getTextEncoding()
     * @see #setCharacterEncoding(String)
     */
    public void setTextEncoding(String newTextEncoding)
    {
        textEncoding = newTextEncoding;
        // The file.encoding system property is changed, which affects the whole process.
        System.setProperty("file.encoding", textEncoding); //$NON-NLS-1$
    }

    /**
     * Get the the text encoding that will be used when reading and writing text files.
     * 
     * @return The text encoding as a string readable by Java.
     * @see #setTextEncoding(String)
     */
    public String getTextEncoding()
    {
        return textEncoding;
    }

    /**
     * Specifies if all generated text files should be written as UTF-8.
     * @param newWriteUTF8 flag to set.
     */
    public void setWriteUTF8(boolean newWriteUTF8)
    {
        writeUTF8 = newWriteUTF8;
    }

    /**
     * If true, all generated text files will be written as UTF-8, otherwise the text encoding
     * is used.
     * 
     * @return <code>true</code> if all generated text files will be written with UTF-8 encoding.
     */
    public boolean isWriteUTF8()
    {
        return writeUTF8;
    }

    /**
     * Set to <code>true</code> if index pages should sort directories in the album first.
     * 
     * @param newDirectoriesFirst <code>true</code> if directories should be sorted first.
     */
    public void setDirectoriesFirst(boolean newDirectoriesFirst)
    {
        directoriesFirst = newDirectoriesFirst;
    }

    /**
     * Get the status of the <code>directoriesFirst</code> flag.
     * 
     * @return The directories first flag.
     * @see #setDirectoriesFirst(boolean)
     */
    public boolean isDirectoriesFirst()
    {
        return directoriesFirst;
    }

    /**
     * Set a pattern to use for ignoring certain file names.
     * 
     * @param ignorePattern
     *            A regular expression pattern describing the files that should be ignored (not
     *            included in the generated album).
     */
    public void setIgnorePattern(String ignorePattern)
    {
        this.ignorePattern = ignorePattern;
    }

    /**
     * Get the ignore pattern, all files with names matching this pattern will be ignored.
     * 
     * @return the ignore pattern.
     * @see #setIgnorePattern(String)
     */
    public String getIgnorePattern()
    {
        return ignorePattern;
    }
    
    /**
     * Set a pattern to use for explicitly including file names.
     * 
     * @param includePattern
     *            A regular expression pattern describing the files that should be included.
     */
    public void setIncludePattern(String includePattern)
    {
        this.includePattern = includePattern;
    }

    /**
     * Get the include pattern.
     * 
     * @return the include pattern.
     * @see #setIncludePattern(String)
     */
    public String getIncludePattern()
    {
        return includePattern;
    }

    /**
     * Assigns a map containing variables to a BeanShell interpreter. Names containing a dot are
     * skipped.
     * @param variables
     * @param interpreter
     * @throws ElementException 
     */
    static void setVars(Map variables, Interpreter interpreter) throws ElementException {
        Iterator it = variables.entrySet().iterator();
        try {
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                String name = (String) e.getKey();
                // Dotted keys never become interpreter variables.
                if (name.indexOf('.') != -1)
                    continue;
                        
                Object val = e.getValue();
                // Boxed numbers and booleans are unwrapped so scripts see primitive values.
                if (val instanceof Integer) {
                    interpreter.set(name, ((Integer) val).intValue());
                } else if (val instanceof Long) {
                    interpreter.set(name, ((Long) val).longValue());
                } else if (val instanceof Float) {
                    interpreter.set(name, ((Float) val).floatValue());
                } else if (val instanceof Double) {
                    interpreter.set(name, ((Double) val).doubleValue());
                } else if (val instanceof Boolean) {
                    interpreter.set(name, ((Boolean) val).booleanValue());
                } else
                    interpreter.set(name, val);
            }
        } catch (EvalError e) {
            throw new ElementException(e.getMessage());
        }
    }
    
    /**
     * Sets an object that will be used when processing scripting elements that access public fields directly.
     * @param using
     */
    public void setUsing(Object using) {
        this.using = using;
    }
    
    /**
     * Returns the current image scaling method used when generating albums.
     * @return The current image scaling method.
     */
    public String getScalingMethod() {
		return scalingMethod;
	}
    
	/**
	 * Sets the current image scaling method used when generating albums.
	 * @param scalingMethod
	 *            The current image scaling method (i.e. {@link #SCALE_SMOOTH}).
	 */
	public void setScalingMethod(String scalingMethod) {
		this.scalingMethod = scalingMethod;
	}

    private class ImageProcessingThread extends Thread {
        private Counter counter;
        private File dir, outputDir;
        private File [] files;
        Throwable throwable;

        public ImageProcessingThread(ThreadGroup tg, String name, Counter counter, File dir, File outputDir, File [] files) {
            super(tg, name);
            this.counter = counter;
            this.dir = dir;
            this.outputDir = outputDir;
            this.files = files;
            // Daemon threads do not keep the JVM alive.
            setDaemon(true);
        }

        public void run() {
            try {
                makeThumbs(counter, dir, outputDir, files);
            } catch (Throwable t) {
                // The throwable is kept so makeAlbumForDirectory can rethrow it after the join.
                throwable = t;
                if (!(t instanceof OperationAbortedException)) {
                    // Aborting is expected; all other throwables are not.
                    t.printStackTrace(System.err);
                }
            }
        }
    }
    
    class EvalStat {
        String expr;
        int invocations;
        Stopwatch stopwatch = new Stopwatch();
        
        public String toString() {
            // At most the first 40 characters of the expression are shown.
            return stopwatch + "\tInvocations: " + invocations + "\tExpr: " + expr.substring(0, expr.length() <= 40 ? expr.length() : 40);
        }
    }
    
    static class Counter {
        private int x;        
        
        public Counter(int startValue) {
            x = startValue;
        }
        
        public synchronized int value() {
            return x;
        }
        
        /**
         * This returns the current value, then increments.
         */
        public synchronized int next() {
            return x++;
        }
        
    }

    class TemplateParser {
        private Map variables = new HashMap();
        int imageNum;
        Set includedPages = new HashSet();
        Set evaluatedDefinitions = new HashSet();
        private final String[] names = new String[] {
                "ja:ignore", "ja:if", "ja:switch", 
                "ja:eval", "%", "ja:include", "ja:rowiterator", "ja:coliterator",
                "ja:fileiterator", "$"
        };

        public TemplateParser() {
        }
        
        public TemplateParser(Map variables) throws ElementException {
            this();
            putAll(variables);
        }

        /**
         * Values go both to the parser map, used by $ substitution and exists tests, and to the
         * interpreter.
         */
        public void putAll(Map variables) throws ElementException {        
            this.variables.putAll(variables);
            AlbumBean.setVars(variables, interpreter);
        }
        
        /**
         * Only variables known to the parser are unset; variables a script created itself remain.
         */
        public void reset() throws ElementException
        {
            try {
                Iterator it = variables.keySet().iterator();
                while (it.hasNext()) {
                    String name = (String) it.next();
                    if (name.indexOf('.') != -1) {
                        continue;
                    }
                    interpreter.unset(name);
                }
                variables.clear();
            } catch (EvalError e) {
                throw new ElementException(e.getMessage());
            }
        }

        public void removeAll(Collection variableKeys) throws ElementException {
            try {
                variables.keySet().removeAll(variableKeys);
                Iterator it = variableKeys.iterator();
                while (it.hasNext()) {
                    String name = (String) it.next();
                    if (name.indexOf('.') != -1) {
                        continue;
                    }
                    interpreter.unset(name);
                }
            } catch (EvalError e) {
                throw new ElementException(e.getMessage());
            }
        }
        
        public Map getVariables() {
            return variables;
        }
        
        public String parseElements(String doc) throws ElementException {
            StringBuilder buf = new StringBuilder();
            parseElements(doc, buf);
            return buf.toString();
        }
        
        /**
         * Each handler parses its own element and then recursively parses the rest of the
         * document.
         */
        public void parseElements(String doc, StringBuilder buf) throws ElementException {
            try {
                doc = Elements.stripJSPComments(doc);
                Element elem = Elements.getNextElement(names, doc, true);
                if (elem == null) {
                    buf.append(doc);
                    return;
                } else {
                    buf.append(elem.getPreElement());
                }
                if (elem.getName().equals("ja:if")) { //$NON-NLS-1$
                    handleIfElse(elem, buf);
                } else if (elem.getName().equals("ja:switch")) {
                    handleSwitch(elem, buf);
                } else if (elem.getName().equals("ja:ignore")) { //$NON-NLS-1$
                    handleIgnore(elem, buf);
                } else if (elem.getName().equals("ja:include")) { //$NON-NLS-1$
                    handleInclude(elem, buf);
                } else if (elem.getName().equals("ja:eval")) {
                    handleEval(elem, buf);
                } else if (elem.getName().equals("%")) {
                    handleScriptlet(elem, buf);
                } else if (elem.getName().equals("$")) {
                    handleExpressionLanguage(elem, buf);
                } else if (elem.getName().equals("ja:rowiterator")) {
                    handleRowIterator(elem, buf);
                } else if (elem.getName().equals("ja:coliterator")) {
                    handleColIterator(elem, buf);
                } else if (elem.getName().equals("ja:fileiterator")) {
                    handleFileIterator(elem, buf);
                }  else {
                    throw new ElementException(Msg.getString("scripting.unknownElementError") + elem.getName());
                }
            } catch (EvalError ex) {
                throw new ElementException(ex.getMessage());
            } catch (UtilEvalError ex) {
                throw new ElementException(ex.getMessage());
            }
        }

        /**
         * Handles a ja:rowiterator element by merging template source into destination string buffer.
         * 
         * @param rowIterator Row iterator to process.
         * @param buf Destination string buffer to receive web page content for current row iterator.
         * @throws ElementException configuration error.
         */
        private void handleRowIterator(Element rowIterator, StringBuilder buf) throws ElementException {
            // Example: page 2 at 24 per page and 6 columns starts at 24, and each row advances by
            // 6.
            imageNum = indexNum * imagesPerIndex;
            for (int row = 0; row < currentRows; row++) {
                parseElements(rowIterator.getContent(), buf);
                imageNum += cols;
            }
            parseElements(rowIterator.getPostElement(), buf);
        }

        /**
         * Handles a ja:coliterator element by merging template source into destination string buffer.
         * 
         * @param colsElement Column iterator to process.
         * @param buf Destination string buffer to receive web page content for current column iterator.
         * @throws ElementException configuration error.
         */
        private void handleColIterator(Element colsElement, StringBuilder buf)
            throws ElementException {
            Template template = new Template(colsElement.getContent());
            // At most cols entries are taken from imageNum onward.
            for (int i = imageNum; i < files.length && i < imageNum + cols; i++) {
                Scope locals = (Scope) fileVariables.get(files[i]);
                Map allLocals = locals.push(extras).flatten();
                putAll(allLocals);
                parseElements(template.toString(allLocals), buf);
                // Removing an entry's keys also unsets page variables with the same names, so they
                // are loaded again after the loop.
                removeAll(allLocals.keySet());
            }
            putAll(indexVariables.push(extras));
            parseElements(colsElement.getPostElement(), buf);
        }

        /**
         * Handles a ja:fileiterator element by merging template source into destination string
         * buffer.
         * 
         * @param fileIterator File iterator to process.
         * @param buf Destination string buffer to receive web page content for current file
         *            iterator.
         * @throws ElementException configuration error.
         */
        private void handleFileIterator(Element fileIterator, StringBuilder buf) throws ElementException {
            imageNum = indexNum * imagesPerIndex;
            // dirs renders only folders and nodirs renders only files.
            boolean dirs = fileIterator.getAttributes().containsKey("dirs");
            boolean nodirs = fileIterator.getAttributes().containsKey("nodirs");

            // Back up the variables so they can be restored after the iteration.
            Map variablesBackup = new HashMap();
            // Page variables are restored after the loop, because each iteration unsets its keys.
            variablesBackup.putAll(variables);

            Template template = new Template(fileIterator.getContent());
            if (fileIterator.getAttributes().containsKey("start")) {
                // Pick up to count images from start with a step of step.
                boolean relative = false;
                String s = fileIterator.getAttribute("start");
                int start;
                if (s.startsWith("+")) {
                    relative = true;
                    start = Integer.parseInt(s.substring(1));
                } else {
                    start = Integer.parseInt(fileIterator.getAttribute("start"));
                }
                // A negative start is always treated as relative.
                if (start < 0) {
                    // Treat a negative start as a relative start.
                    relative = true;
                }
                
                int count = Integer.parseInt(fileIterator.getAttribute("count", "2147483647"));
                int step = Integer.parseInt(fileIterator.getAttribute("step", "1"));
                if (relative) {
                    NameSpace ns = interpreter.getNameSpace();
                    try {
                        Primitive imageNum = (Primitive) ns.getVariable("imageNum");
                        if (imageNum == Primitive.VOID) {
                            throw new ElementException("Relative indexing in ja:fileiterator not allowed in this scope");
                        }
                        // imageNum in the interpreter is 1-based, so subtracting one gives the
                        // current index. "+1" on imageNum 5 therefore starts at index 5, the next
                        // file.
                        int current = imageNum.intValue() - 1;
                        start += current;
                    } catch (UtilEvalError ex) {
                        throw new ElementException(ex.toString());
                    }
                }
                // The start is clamped into 0..files.length-1, and count shrinks by the distance
                // clamped. Example: a relative start of -2 on the first file becomes 0, with two
                // fewer items.
                int oldStart = start;
                if (start < 0) start = 0;
                if (start >= files.length) start = files.length - 1;
                count -= Math.abs(start - oldStart);
                // count limits the number of matches and step may be negative; the loop stops at
                // either end of files. Example: start="-1" on the slide for imageNum 5 gives
                // current 4 and start 3, the previous file. With an empty files array start
                // becomes -1 and nothing is rendered.
                for (int i = start; i >= 0 && i < files.length && count-- > 0; i += step) {
                    handleIteration(i, template, buf, dirs, nodirs);
                }
            } else {
                // Without start, the entries of the current page are visited.
                for (int i = imageNum; i < files.length &&
                        i - imageNum < currentRows * cols; i++) {
                    handleIteration(i, template, buf, dirs, nodirs);
                }
            }
            putAll(variablesBackup);
            parseElements(fileIterator.getPostElement(), buf);
        }

        private void handleIteration(int i, Template template, StringBuilder buf, boolean dirs,
                boolean nodirs) throws ElementException {
            if (files[i].isDirectory()) {
                if (nodirs) {
                    return;
                }
            } else {
                if (dirs) {
                    return;
                }
            }
            Scope locals = (Scope) fileVariables.get(files[i]);
            // imageNum is overridden with the iteration position.
            Scope imageNumFix = new Scope(locals);
            imageNumFix.put("imageNum", new Integer(i + 1));
            Map allLocals = imageNumFix.push(extras).flatten();
            putAll(allLocals);
            parseElements(template.toString(allLocals), buf);
            removeAll(allLocals.keySet());
        }

        private void handleSwitch(Element switchElem, StringBuilder buf) throws ElementException {
            String testExpression = switchElem.getAttribute("test");
            if (testExpression == null)
                throw new ElementException(
                        Msg.getString("scripting.missingTestAttibuteForJaSwitchElement"));
            try {
                // The test result is compared as text with each case value.
                String value = parseAttributeValue(testExpression);
                Element nextElem = Elements.getElementByName("ja:", switchElem.getContent(), true);
                while (nextElem != null) {
                    if (nextElem.getName().equals("ja:case")) {
                        String caseValue = nextElem.getAttribute("value");
                        // The first matching case is rendered and the search stops. A case without
                        // a value attribute never matches.
                        if (value.equals(caseValue)) {                        
                            parseElements(nextElem.getContent(), buf);
                            break;
                        }
                    } else if (nextElem.getName().equals("ja:default")) {
                        // ja:default must be the last element.
                        if (Elements.getElementByName("ja:", nextElem.getPostElement(), true) != null)
                            throw new ElementException(Msg.getString("scripting.JaDefaultNotLastInJaSwitch"));
                        // A default is reached only when no earlier case matched, and it must be
                        // the last element.
                        parseElements(nextElem.getContent(), buf);
                    } else {
                        throw new ElementException(Msg.getString("scripting.invalidElementForJaSwitch")
                            + ": " + nextElem.getName());
                    }
                    nextElem = Elements.getElementByName("ja:", nextElem.getPostElement(), true);
                }
                parseElements(switchElem.getPostElement(), buf);
            } catch (Exception ex) {
                throw new ElementException(ex.toString());
            }
        }

        private void handleIfElse(Element ifElem, StringBuilder buf) throws ElementException
        {
            String existTest = ifElem.getAttribute("exists"); //$NON-NLS-1$
            String testExpression = ifElem.getAttribute("test"); //$NON-NLS-1$
            String valueExpression = ifElem.getAttribute("value"); //$NON-NLS-1$
            if (valueExpression == null)
                valueExpression= "true"; //$NON-NLS-1$
            boolean not = ifElem.getAttributes().containsKey("not");
            if (existTest == null && testExpression == null)
                throw new ElementException(
                        Msg.getString("scripting.missingAttibutesForJaIfElement")); //$NON-NLS-1$

            // Check if there is an else clause.
            Element elseElem = null;
            Element nextElem =
                Elements.getElementByName(
                    "ja:",
                    ifElem.getPostElement(),
                    true); //$NON-NLS-1$
            if (nextElem != null && nextElem.getName().equals("ja:else"))
            {
                elseElem= nextElem;
                // Check so there is nothing but white space between ja:if and ja:else.
                String whiteCheck= elseElem.getPreElement();
                // An else clause is accepted only with nothing but whitespace between ja:if and
                // ja:else.
                java.util.StringTokenizer testTokenizer= new java.util.StringTokenizer(whiteCheck);
                if (testTokenizer.hasMoreTokens())
                {
                    throw new ElementException(
                        Msg.getString("scripting.elseNotFollowingIfError")); //$NON-NLS-1$
                }
            }

            try
            {
                // exists uses the parser's variables, not the interpreter. test output is compared
                // as text with value, default "true", and not inverts both tests. With both
                // attributes given, either one can succeed.
                if ((existTest != null && (not ? !exists(variables.get(existTest)) : exists(variables.get(existTest)))) ||
                    (testExpression != null && (not ? !parseAttributeValue(testExpression).equals(valueExpression)
                        : parseAttributeValue(testExpression).equals(valueExpression))))
                {
                    // Evaluation resulted in true; parse nested elements.
                    parseElements(ifElem.getContent(), buf);
                    // Handle remaining elements (skip the else).
                    if (elseElem == null)
                    {
                        parseElements(ifElem.getPostElement(), buf);
                    } else
                    {
                        parseElements(elseElem.getPostElement(), buf);
                    }
                } else // Evaluation resulted in false. Parse else element if the case.
                {
                    if (elseElem == null)
                    {
                        parseElements(ifElem.getPostElement(), buf);
                    } else
                    {
                        parseElements(elseElem.getContent(), buf);
                        parseElements(elseElem.getPostElement(), buf);
                    }
                }
            } catch (ElementException ex)
            {
                throw ex; // Throw wrapped exception up in the call chain.
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
                throw new ElementException(
                    Msg.getString(
                        "scripting.expressionNotEvaluatingToBooleanError") //$NON-NLS-1$
                        + testExpression
                        + Msg.getString("scripting.expressionNotEvaluatingToBooleanError2")); //$NON-NLS-1$
            }
        }

        private boolean exists(Object o) {
            if (o == null) return false;
            // Only an empty string counts as absent here. Unlike the outer exists, whitespace-only
            // strings count as present.
            if (o instanceof String || o instanceof StringBuilder) {
                if (o.toString().length() > 0) return true;
                else return false;
            }
            return true;
        }

        /**
         * Appends the content of a ja:ignore element unparsed to a StringBuilder.
         * 
         * @param elem An Element object describing the ja:ignore element.
         * @param buf A StringBuilder to append the data to.
         * @throws ElementException if the following content cannot be parsed.
         */
        private void handleIgnore(Element elem, StringBuilder buf) throws ElementException
        {
            // The content is appended without parsing.
            buf.append(elem.getContent());
            parseElements(elem.getPostElement(), buf);
        }

        /**
         * Processes a ja:include element and puts the included content in a StringBuilder.
         * 
         * @param elem An Element object describing the ja:include element.
         * @param buf A StringBuilder to append the data to.
         * @throws ElementException if the page attribute is missing or content cannot be parsed.
         * @throws EvalError 
         * @throws UtilEvalError 
         */
        private void handleInclude(Element elem, StringBuilder buf) throws ElementException, EvalError, UtilEvalError
        {
            String page= (String) elem.getAttributes().get("page"); //$NON-NLS-1$
            if (page == null)
                throw new ElementException(
                        Msg.getString("scripting.missingPageAttributeForJaIncludeElementError")); //$NON-NLS-1$
            page = parseAttributeValue(page);
            File f= new File(page);
            boolean once = elem.getAttributes().containsKey("once");
            boolean root = elem.getAttributes().containsKey("root");
            if (once && includedPages.contains(f.getAbsolutePath())) {
                parseElements(elem.getPostElement(), buf);
                return;
            } else {
                includedPages.add(f.getAbsolutePath());
            }

            // If not absolute, look relative to the image, skin and includes directories.
            if (!f.isAbsolute())
            {
                // With root, only rootImageDirectory is searched. Otherwise the image folder, the
                // skin folder and then progDir/includes are tried in turn.
                if (root) {
                    File curdir = (File) variables.get("rootImageDirectory");
                    if (curdir != null) {
                        f= new File(curdir, page);
                    }
                } else {
                    File curdir = (File) variables.get("imageDirectory");
                    if (curdir != null) {
                        f= new File(curdir, page);
                    }
                    if (!f.exists()) {
                        // Try skin dir.
                        curdir= (File) variables.get("skinDirectory");
                        if (curdir != null) {
                            f= new File(curdir, page);
                            if (!f.exists()) {
                                // As a last alternative, check the 'includes' dir in the program dir.
                                curdir = new File(cfg.progDir, "includes");
                                f= new File(curdir, page);
                            }
                        }
                    }
                }
            }
            try {
                if (f.exists()) {
                    String data= IO.readTextFile(f);
                    Template t = new Template(data);
                    // Included text gets $ substitution with the current variables before its
                    // elements are parsed.
                    data= t.toString(variables);
                    parseElements(data, buf);
                } else {
                    // A missing file renders the element's own content instead.
                    parseElements(elem.getContent(), buf);
                }
            }catch (IOException ex) {
            	// In case of problems, take whole include content.
                buf.append(elem.getContent());
            }
            parseElements(elem.getPostElement(), buf);
        }

        private void handleEval(Element evalElem, StringBuilder buf) throws ElementException
        {
            StringWriter sw = new StringWriter();
            String result = eval(evalElem.getContent(), sw);
            // Text written to out comes before the returned value.
            buf.append(sw.toString());
            buf.append(result);
            parseElements(evalElem.getPostElement(), buf);
        }

        private String upperInitial(String s) {
            return Character.toUpperCase(s.charAt(0)) + s.substring(1);
        }

        /**
         * Used to invoke getter in required property in a EL expression (like 
         * ${album.title}).
         *  
         * @param bean The object to get property on.
         * @param name The property name.
         * @return The value obtained by invoking the getter.
         * @throws SecurityException
         * @throws NoSuchMethodException
         * @throws InvocationTargetException
         * @throws IllegalArgumentException
         * @throws IllegalAccessException
         */
        private Object invokeGetter(Object bean, String name) 
                throws SecurityException, NoSuchMethodException, InvocationTargetException,
                IllegalArgumentException, IllegalAccessException {
            Class beanClass = bean.getClass();
            Method m = null;
            try {
    			// Example: title tries getTitle() and then isTitle(); if both are missing, the
    			// first exception is rethrown.
    			m = beanClass.getMethod("get" + upperInitial(name), null);
            } catch (NoSuchMethodException ex) {
                try {
                    m = beanClass.getMethod("is" + upperInitial(name), null);
                } catch (NoSuchMethodException ex2) {
                    throw ex;
                }
            }
    		return m.invoke(bean, null);
        }

        private void handleExpressionLanguage(Element exprElem, StringBuilder buf) throws ElementException
        {
            try {
                String expr = exprElem.getContent();
                Object o = null;
                // Each dotted segment after the first is read with Map.get or a getter, as in
                // ${album.title}. A null part stays null and prints nothing.
                if (expr.indexOf('.') != -1) {
                    StringTokenizer tokens = new StringTokenizer(expr, ".");
                    String token = tokens.nextToken();
                    String next = tokens.nextToken();
                    o = interpreter.get(token);
                    while (true) {
                        if (o instanceof Map) {
                            o = ((Map) o).get(next);
                        } else if (o != null) {
                            o = invokeGetter(o, next);
                        }
                        if (tokens.hasMoreTokens()) {
                            next = tokens.nextToken();
                        } else {
                            break;
                        }
                    }
                } else if (using != null) {
                    try {
                        // Without a dot, a public field of the using object is tried first, then
                        // the interpreter variable.
                        Field f = using.getClass().getField(expr);
                        o = f.get(using);
                    } catch (NoSuchFieldException ex) {
                        // If direct field access fails, try to read from interpreter.                
                        NameSpace ns = interpreter.getNameSpace();
                        o = ns.getVariable(expr);
                    }                
                } else {
                    NameSpace ns = interpreter.getNameSpace();
                    o = ns.getVariable(expr);
                }
                // Null and void results print nothing.
                if (o != null && o != Primitive.NULL && o != Primitive.VOID) {
                    buf.append(o.toString());
                }
            } catch (Exception ex) {
                throw new ElementException(ex.toString());
            }
            parseElements(exprElem.getPostElement(), buf);
        }
        
        private void handleScriptlet(Element scriptlet, StringBuilder buf) throws ElementException {
            if (scriptlet.isDefinitionScriptlet()) {
                // A definition scriptlet runs once per parser, keyed by the hash of its text;
                // reset does not clear this set.
                Integer contentHash = new Integer(scriptlet.getContent().hashCode());
                if (evaluatedDefinitions.contains(contentHash)) {
                    // Skip definition already evaluated.
                    parseElements(scriptlet.getPostElement(), buf);
                    return;
                } else {                
                    evaluatedDefinitions.add(contentHash);
                }
            }
            StringWriter sw = new StringWriter();
            String result = eval(scriptlet.getContent(), sw);
            buf.append(sw.toString());
            // out output is always kept, but the result is appended only for eval scriptlets.
            if (scriptlet.isEvalScriptlet()) {
                buf.append(result);
            }
            parseElements(scriptlet.getPostElement(), buf);
        }
        
        private String parseAttributeValue(String s) throws ElementException, EvalError, UtilEvalError
        {
            StringWriter sw = new StringWriter();
            StringBuilder buf = new StringBuilder();
            // A scriptlet is tried first, then an expression. Plain text is returned unchanged,
            // and text after the element is appended unparsed.
            Element scriptlet = Elements.getScriptlet(s);
            if (scriptlet == null) {
                scriptlet = Elements.getExpressionLanguage(s);
                if (scriptlet == null) {
                    return s;
                }
                buf.append(scriptlet.getPreElement());
                handleExpressionLanguage(scriptlet, buf);
                return buf.toString();
            } else {
                buf.append(scriptlet.getPreElement());
                String result = eval(scriptlet.getContent(), sw);
                buf.append(sw.toString());
                if (scriptlet.isEvalScriptlet()) {
                    buf.append(result);
                }
                buf.append(scriptlet.getPostElement());
                return buf.toString();
            }
        }
        
        /**
         * Evaluates a script and returns the result.
         * 
         * @param expr The script to evaluate.
         * @param writer The writer that receives output written to <code>out</code>.
         * @throws ElementException 
         */
        private String eval(String expr, Writer writer)
                throws ElementException {
            PrintWriter out = new PrintWriter(writer);
            try {    
                // out is rebound for every evaluation so output reaches this writer.
                interpreter.set("out", out);
                Object ret = doProcessExpression(expr);
                // The flush is needed so buffered text is in the writer before the caller reads
                // it.
                out.flush();
                return ret != null ? ret.toString() : "";
            } catch (EvalError e) {
                throw new ElementException("Evaluation error on line " + e.getErrorLineNumber() +
                    ":\n\nDetails:\n" + e.getMessage());
            }
        }

    }
}
