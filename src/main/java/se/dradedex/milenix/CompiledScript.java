package se.dradedex.milenix;

import bsh.NameSpace;
import bsh.Primitive;
import bsh.UtilEvalError;

import java.io.File;
import java.io.PrintWriter;
import java.util.Map;

import se.dradedex.util.SmartResourceBundle;

/**
 * This class simplyfies the access to interpreter variables for compiled templates.
 * When an instance of this class is created it reads the global interpreter variables
 * into the fields of this object.
 * <p/>
 * Variables that change during processing are refreshed into the fields by {@link #updateVars}.
 * Variables that have no field here can be read with the {@link #get} method
 * (slower, with a lookup and unwrapping for every call).
 * @see MileNixFrame
 */
public class CompiledScript {
	/**
	 * The name of the program
	 */
	public String generator;
	/**
	 * The homepage url of the generator
	 */
	public String generatorUrl;
	/**
	 * The version of the generator
	 */
	public String internalVersion;
	/**
	 * The path of the style file
	 */
	public String styleFile;
	/**
	 * The processed name of the skin
	 */
	public String skin;
	/**
	 * The processed name of the style
	 */
	public String style;
	/**
	 * The maximum image width
	 */
	public int maxImageWidth;
	/**
	 * The maximum image height
	 */
	public int maxImageHeight;
	/**
	 * The maximum thumbnail width
	 */
	public int maxThumbWidth;
	/**
	 * The maximum thumbnail height
	 */
	public int maxThumbHeight;
	/**
	 * The number of rows on each index page
	 */
	public int rows;
	/**
	 * The number of columns on each index page
	 */
	public int cols;
	/**
	 * The application map
	 */
	public Map application;
	/**
	 * The album map
	 */
	public Map album;
	/**
	 * The AlbumBean
	 */
	public AlbumBean engine;
	/**
	 * The MileNix window
	 */
	public MileNixFrame window;
	/**
	 * The program directory
	 */
	public File programDirectory;
	/**
	 * The skin directory
	 */
	public File skinDirectory;
	/**
	 * The resource directory
	 */
	public File resDirectory;
	/**
	 * The skin resource directory
	 */
	public File skinResDirectory;
	/**
	 * The root image directory
	 */
	public File rootImageDirectory;
	/**
	 * The root output directory
	 */
	public File rootOutputDirectory;
	/**
	 * The current file variables map
	 */
	public Map fileVariables;
	/**
	 * The current date string
	 */
	public String currentDate;
	/**
	 * The total album images
	 */
	public int totalAlbumImages;
	/**
	 * The text encoding to use in the generated html files
	 */
	public String textEncoding;


	/**
	 * Keys from the properties files
	 */
	public SmartResourceBundle texts;
	
	/**
	 * The files being processed
	 */
	public File[] files;
	/**
	 * The current file
	 */
	public File currentFile;
	/**
	 * The resource path
	 */
	public String resPath;
	
	/**
	 * The out variable
	 */
	public PrintWriter out;
	/**
	 * The current variable
	 */
	public Map current;
	/**
	 * The current local variable, for example in a breadcrumb or a tree menu
	 */
	public Map local;
	/**
	 * The previous variable
	 */
	public Map previous;
	/**
	 * The next variable
	 */
	public Map next;
	/**
	 * The meta variable
	 */
	public Map meta;
	/**
	 * The outputDirectory
	 */
	public File outputDirectory;
	/**
	 * The image directory or null
	 */
	public File imageDirectory;
	/**
	 * The total number of index pages
	 */
	public int totalIndexes;
	/**
	 * The current index page number
	 */
	public int indexNum;
	/**
	 * The relative path to the next index page or null
	 */
	public String nextIndexPage;
	/**
	 * The relative path to the previous index page or null
	 */
	public String previousIndexPage;
	/**
	 * The relative path to the parent index page or null
	 */
	public String parentIndexPage;
	/**
	 * The relative path to the first index page or null
	 */
	public String firstIndexPage;
	/**
	 * The relative path to the last index page or null
	 */
	public String lastIndexPage;
	/**
	 * The relative path to the album root page
	 */
	public String rootPath;
	/**
	 * The generation language for this (index) page
	 */
	public String language;
	/**
	 * The current image number
	 */
	public int imageNum;
	/**
	 * The total number of files for the current index page
	 */
	public int totalImages;
	/**
	 * The relative path to the next page
	 */
	public String nextPage;
	/**
	 * The relative path to the current page
	 */
	public String currentPage;
	/**
	 * The relative path to the previous page
	 */
	public String previousPage;
	/**
	 * The relative path to the original image
	 */
	public String originalPath;
	/**
	 * The relative path to the thumbnail image
	 */
	public String thumbPath;
	/**
	 * The relative path to the closeup image
	 */
	public String closeupPath;
	/**
	 * The relative path to the full sized image
	 */
	public String imagePath;
	/**
	 * The relative path to the icon for music, movie, avi and misc files
	 */
	public String iconPath;
	/**
	 * The original image width
	 */
	public int originalWidth;
	/**
	 * The original image height
	 */
	public int originalHeight;
	/**
	 * The full sized image width
	 */
	public int imageWidth;
	/**
	 * The full sized image height
	 */
	public int imageHeight;
	/**
	 * The thumbnail image width
	 */
	public int thumbWidth;
	/**
	 * The thumbnail image height
	 */
	public int thumbHeight;
	/**
	 * The file name of the (original) image
	 */
	public String fileName;
	/**
	 * The label of the image
	 */
	public String label;

	private NameSpace namespace;
	
	protected CompiledScript(AlbumBean engine) {
		this.engine = engine;
		quickUpdate();
	}

	/**
	 * Updates stuff that won't change due to processing
	 */
	private void quickUpdate() {
		Map c = engine.globalVariables;
		namespace = engine.interpreter.getNameSpace();
		generator = (String)c.get("generator");
		generatorUrl = (String)c.get("generatorUrl");
		internalVersion = (String)c.get("internalVersion");
		styleFile = (String)c.get("styleFile");
		skin = (String)c.get("skin");
		style = (String)c.get("style");
				
		maxImageWidth = getInt((Integer)c.get("maxImageWidth"));
		maxImageHeight = getInt((Integer)c.get("maxImageHeight"));
		maxThumbWidth = getInt((Integer)c.get("maxThumbWidth"));
		maxThumbHeight = getInt((Integer)c.get("maxThumbHeight"));
		rows = getInt((Integer)c.get("rows"));
		cols = getInt((Integer)c.get("cols"));
		engine = (AlbumBean)c.get("engine");
		window = (MileNixFrame)c.get("window");
		album = (Map)c.get("album");
		application = (Map)c.get("application");
		programDirectory = (File)c.get("programDirectory");
		skinDirectory = (File)c.get("skinDirectory");
		rootImageDirectory = (File)c.get("rootImageDirectory");
		rootOutputDirectory = (File)c.get("rootOutputDirectory");
		resDirectory = (File)c.get("resDirectory");
		skinResDirectory = (File)c.get("skinResDirectory");
		currentDate = (String)c.get("currentDate");
		totalAlbumImages = getInt((Integer)c.get("totalAlbumImages"));
		textEncoding = (String)c.get("textEncoding");
		texts = (SmartResourceBundle)c.get("texts");
		files = engine.files;
		
		fileVariables = engine.fileVariables;
	}
	
	/**
	 * Updates this object's variables with the those used by the applications. This is the recommended way
	 * after each processing for accessing variables (as opposite to directly reading this
	 * object's predefined fields). Note that any changes made directly on this object does not affect the interpreter/MileNix.
	 */
	public void updateVars() {
		quickUpdate();
		try {			
			out = (PrintWriter)getVariable("out");
			files = (File[])getVariable("files");
			resPath = (String)getVariable("resPath");
			
			current = (Map)getVariable("current");
			local = (Map)getVariable("local");
			previous = (Map)getVariable("previous");
			next = (Map)getVariable("next");
			meta = (Map)getVariable("meta");
			
			outputDirectory = (File)getVariable("outputDirectory");
			imageDirectory = (File)getVariable("imageDirectory");

	    	totalIndexes = getInt((Integer)getVariable("totalIndexes"), 1);
	    	indexNum = getInt((Integer)getVariable("indexNum"), 1);
	    	nextIndexPage = (String)getVariable("nextIndexPage");
	    	previousIndexPage = (String)getVariable("previousIndexPage");
	    	parentIndexPage = (String)getVariable("parentIndexPage");
	    	firstIndexPage = (String)getVariable("firstIndexPage");
	    	lastIndexPage = (String)getVariable("lastIndexPage");
	    	rootPath = (String)getVariable("rootPath");
			language = (String)getVariable("language");

			imageNum = getInt((Integer)getVariable("imageNum"),0);
			currentFile = (File)getVariable("currentFile");
	    	originalWidth = getInt((Integer)getVariable("originalWidth"),0);
	    	originalHeight = getInt((Integer)getVariable("originalHeight"),0);
	    	imageWidth = getInt((Integer)getVariable("imageWidth"),0);
	    	imageHeight = getInt((Integer)getVariable("imageHeight"),0);
	    	thumbWidth = getInt((Integer)getVariable("thumbWidth"),0);
	    	thumbHeight = getInt((Integer)getVariable("thumbHeight"),0);
			totalImages = getInt((Integer)getVariable("totalImages"));
	    	nextPage = (String)getVariable("nextPage");
	    	currentPage = (String)getVariable("currentPage");
	    	previousPage = (String)getVariable("previousPage");
	    	originalPath = (String)getVariable("originalPath");
	    	thumbPath = (String)getVariable("thumbPath");
	    	closeupPath = (String)getVariable("closeupPath");
	    	imagePath = (String)getVariable("imagePath");
			iconPath = (String)getVariable("iconPath");
	    	fileName = (String)getVariable("fileName");
	    	label = (String)getVariable("label");
		} catch(UtilEvalError err) {
			throw new RuntimeException(err.toString());
		}
	}
	
	/**
	 * Get a variable from the interpreters global name space. A lookup is performed
	 * for every call, so these values are generally mirrored into the
	 * fields of this object.
	 */
	public Object get(String variable) {
		try {
			return getVariable(variable);
		} catch(UtilEvalError ex) {
			throw new RuntimeException(ex.toString());
		}
	}

	/**
	 * Gets a (maybe new) variable from the interpreter global name space.
	 * Any primitive or primitive wrapper are unwrapped.
	 */
	private Object getVariable(String variable) throws UtilEvalError {
		Object o = namespace.getVariable(variable);
		return Primitive.unwrap(o);
	}
	
	/**
	 * Unwraps an Integer object, giving 0 for null.
	 */
	private int getInt(Integer i) {
		return getInt(i, 0);
	}

	/**
	 * Unwraps an Integer object, giving the default for null.
	 */
	private int getInt(Integer i, int def) {
		return i != null ? i.intValue() : def;
	}
}
