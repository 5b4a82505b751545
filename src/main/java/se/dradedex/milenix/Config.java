/*
 * Holds the program's settings as one shared object, created on the first getConfig call. The
 * constructor finds the program folder, derives the skins and plugins folders from it, and then
 * builds a chain of skin folders that can put a per-user skins folder ahead of the program's own.
 * The setters for the program or skins folder rebuild that chain. The language setter also changes
 * the default locale and reloads the messages.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.awt.dnd.DnDConstants;
import java.util.Locale;

import javax.swing.UIManager;

import se.dradedex.io.ChainedDirectory;
import se.dradedex.util.SmartResourceBundle;

/**
 * Config keeps the configuration of MileNix.
 * <p>
 * Note: this is a singleton!
 */
public class Config implements Serializable {
    /**
     * Created lazily by getConfig; the constructor is private, so there is no other way to get an
     * instance.
     */
    private static Config theConfig;
    public File progDir;
    public File skinsDir;
    /**
     * Lookup chain of skin folders, rebuilt by updateChainedSkinsDir each time skinsDir or progDir
     * changes through the setters.
     */
    public ChainedDirectory chainedSkinsDir;
    public File pluginsDir;
    public String language = "default";
    private File appdataDir;

	private String lookAndFeel;
	private String webHostListUrl = "http://hostlist.example/web-hosts.xml";
	private boolean cleanOutputFiles = false;
	private boolean debugMode = false;
	private boolean updateProfilePage = true;
	private boolean zipstreaming = true;

	/**
	 * What adding files to an album does: COPY copies them into the album folder, LINK links to
	 * them where they are. The alternative action is the one used with a modifier key.
	 */
	public enum FileAddBehavior {
		/**
		 * With COPY a plain drop copies and a drop with the modifier key links; LINK swaps the
		 * two.
		 */
		COPY(DnDConstants.ACTION_COPY, DnDConstants.ACTION_LINK),
		LINK(DnDConstants.ACTION_LINK, DnDConstants.ACTION_COPY);

		private final int action, altAction;

		FileAddBehavior(int action, int altAction) {
			this.action = action;
			this.altAction = altAction;
		}

		public int getAction() {
			return action;
		}

		public int getAltAction() {
			return altAction;
		}
	}

    /**
     * Constructor
     */
    private Config() {
        // Starts from the working folder. If its skins or plugins folder is missing, the steps
        // below look for the installation elsewhere, and the second newProgDir keeps its result
        // without checking again whether those folders exist.
        progDir = new File("").getAbsoluteFile();
        newProgDir();
        if ((!skinsDir.exists() || !pluginsDir.exists())) {
        	String instDirName = System.getProperty("milenix.installation.dir");
			if(instDirName != null) {
                progDir = new File(instDirName);
            }
            else {     
                // When the class path is a single existing jar or folder, its parent becomes the
                // program folder; a class path with several entries names no existing file and
                // falls through to the resource lookup.
                File classPath = new File(System.getProperty("java.class.path"));
                if(classPath.exists()) {
                    progDir = classPath.getAbsoluteFile().getParentFile();
                } else {
                    // Three levels up from the package folder of MileNix is the class path root,
                    // and its parent becomes the program folder.
                    URL url = MileNix.class.getResource("../../../");
                    if(url != null)
                        progDir = new File(url.getFile()).getParentFile();
                    else
                        progDir = new File("");
                }
        	}
        	newProgDir();
        }

        // The swing.defaultlaf property, when set, wins over the platform's own look and feel.
        setLookAndFeel(System.getProperty("swing.defaultlaf") == null
            ? UIManager.getSystemLookAndFeelClassName()
            : System.getProperty("swing.defaultlaf"));
            
        updateChainedSkinsDir();
    }
    
    private void updateChainedSkinsDir() {
    	chainedSkinsDir = new ChainedDirectory(skinsDir);
    	// The per-user data folder comes from the appdata system property first, then from the
    	// APPDATA environment variable. getenv may throw, for example a SecurityException, and any
    	// throwable is ignored so the search goes on.
    	String appdata = System.getProperty("appdata");
    	if(appdata == null) {
            try {
	            appdata = System.getenv("APPDATA");
            } catch(Throwable e) {
            }
    	}
    	if(appdata != null) {
    		this.appdataDir = new File(appdata);
    	} else {
            // Without either, Windows uses Application Data under the home folder only if it
            // exists, and macOS uses Library under the home folder without checking. On other
            // systems appdataDir keeps whatever value it had before.
            String os = System.getProperty("os.name");
            if(os != null && os.indexOf("Windows") != -1) {
                File appdataDir = new File(System.getProperty("user.home"), "Application Data");
                if(appdataDir.exists())
                    this.appdataDir = appdataDir;
            } else if(MileNix.isMac()) {
                this.appdataDir = new File(System.getProperty("user.home"), "Library");
            }
    	}
    	
    	// The new chain has the per-user MileNix/skins folder as its first element and wraps the
    	// chain built above.
    	if(appdataDir != null) {
    		File altSkinsDir = new File(appdataDir, "MileNix/skins");
    		chainedSkinsDir = new ChainedDirectory(altSkinsDir, chainedSkinsDir);
    	}
    }

    /**
     * Gets the config object
     */
    public static Config getConfig() {
        // The instance is created on the first call and returned on every later one.
        if (theConfig == null)
            theConfig = new Config();
        return theConfig;
    }

    /**
     * Sets the (main) program directory
     */
    public void setProgramDirectory(File progDir) {
        // Deriving the folders again from the new program folder replaces any skins folder set
        // earlier with setSkinsDirectory.
        this.progDir = progDir;
        newProgDir();
        updateChainedSkinsDir();
    }

    /**
     * Sets the (main) program directory
     */
    public void setProgramDirectory(String progDir) {
        setProgramDirectory(new File(progDir));
    }

    /**
     * Sets the (main) skins directory
     */
    public void setSkinsDirectory(File skinsDir) {
        this.skinsDir = skinsDir;
        updateChainedSkinsDir();
    }

    /**
     * Sets the (main) skins directory
     */
    public void setSkinsDirectory(String skinsDir) {
        setSkinsDirectory(new File(skinsDir));
    }
    
    public String getLanguage() {
        return language;
    }
    
    /**
     * Returns the name of the current language. If the default resource
     * is used, convert that to the system default which is used by default
     */
    public String getInterpretedLanguage() {
    	// For example, with language "default" and user.language "sv" this returns "sv".
    	return language.equals("default") ? System.getProperty("user.language") : language;
    }

    public void setLanguage(String language) {
        this.language = language;
        
        // The country comes from user.country, or is empty when that is unset; Msg.reloadBundle
        // runs last, after the new default locale is in place.
        if(!language.equals("default"))
        	Locale.setDefault(new Locale(language, System.getProperty("user.country", "")));
        else
        	Locale.setDefault(new Locale(System.getProperty("user.language"), System.getProperty("user.country", "")));
        
		Msg.reloadBundle();
    }
    
    /**
     * Determines if output disk files from previous generating sessions
     * should be removed.
     */
    public boolean isCleanOutputFiles() {
    	return cleanOutputFiles;
    }
    
    public void setCleanOutputFiles(boolean clean) {
    	cleanOutputFiles = clean;
    }

    /**
     * Updates the paths derived from the program directory
     */
    private void newProgDir() {
        // Done here so that each change of progDir through newProgDir also updates the resource
        // bundle folder.
        SmartResourceBundle.setDefaultDir(progDir);
        skinsDir = new File(progDir, "skins");
        pluginsDir = new File(progDir, "plugins");
    }
    
	public FileAddBehavior getFileAddBehavior() {
		return FileAddBehavior.COPY;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public boolean isUpdateProfilePage() {
		return updateProfilePage;
	}

	public void setUpdateProfilePage(boolean updateProfilePage) {
		this.updateProfilePage = updateProfilePage;
	}

	public boolean isZipstreaming() {
		return zipstreaming;
	}

	public void setZipstreaming(boolean zipstreaming) {
		this.zipstreaming = zipstreaming;
	}

	public String getLookAndFeel() {
		return lookAndFeel;
	}

	public void setLookAndFeel(String lookAndFeel) {
		this.lookAndFeel = lookAndFeel;
	}

	public String getWebHostListUrl() {
		return webHostListUrl;
	}

	public void setWebHostListUrl(String webHostListUrl) {
		this.webHostListUrl = webHostListUrl;
	}
}
