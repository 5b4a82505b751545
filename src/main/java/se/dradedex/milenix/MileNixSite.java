package se.dradedex.milenix;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Properties;

import se.dradedex.tags.AttributeTokenizer;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.IO;

/**
 * The web site for mileNix containing lots of useful information,
 * such as current version and upgrade links.
 */
public class MileNixSite {
	
	private static MileNixSite theInstance;
	private static final String PAD_URL = "http://site.example/pad.xml";
	private String padContent;
	private String clientVersion;
	private static Properties properties;
	private Exception lastException;
	// 5 seconds connect timeout
	private static final int CONNECT_TIMEOUT = 5000;
	
	public boolean isAvailable() {
	    return properties != null;
	}
	
	public Exception getLastException() {
        return lastException;
    }
	
	/**
	 * Update by retrieving a fresh copy from the web site.
	 * @throws <code>IOException</code> if information cannot be retrived.
	 */
	public void update() throws ElementException, IOException {
	    String url = System.getProperty("padUrl", PAD_URL);
	    // A local pad file?
	    File padFile = new File(Config.getConfig().progDir, "/system/pad.xml");
	    URL padUrl;
	    if (padFile.exists()) {
	        padUrl = padFile.toURL();
	        System.out.println("MileNixSite: Using PAD from " + padUrl);
	    } else {
	        // If no local pad fetch the real one from web site
	        padUrl = new URL(url + "?java.version=" + IO.urlEncode(System.getProperty("java.version")) + 
	                        "&milenix.version=" + IO.urlEncode(AlbumBean.getInternalVersion()) + 
	                        "&os.name=" + IO.urlEncode(System.getProperty("os.name")));
	    }
	    URLConnection urlConnection = padUrl.openConnection();
	    // 5 seconds timeout
	    urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
        urlConnection.setReadTimeout(CONNECT_TIMEOUT);
        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        try {
            padContent = IO.readAll(in);
        } finally {
            in.close();
        }
        Element programVersion = Elements.getElementByName("Program_Version", padContent, false);
        if (programVersion == null) throw new IOException(Msg.get("ui.cannotFindVersionInformationError") + " " + padUrl);
        clientVersion = programVersion.getContent();
        Element extensionData = Elements.getElementByName("MilenixExtension_Data", padContent, false);
        if (extensionData == null) {
            // No extension data, empty properties
            properties = new Properties();
        } else {
            // Map list of properties
            properties = AttributeTokenizer.getProperties(extensionData.getContent());
        }
	}

	/**
	 * Get latest client version according to mileNix web site.
	 * @return The latest client version.
	 */
	public String getClientVersion() {
		return clientVersion;
	}
	
	/**
	 * @return the skin info url, or <code>null</code> if not defined
	 * in extension data.
	 */
	public String getSkinInfoUrl() {
	    return getProperty("skinInfoUrl");
	}

	/**
	 * @return the MyMileNix activation url, or <code>null</code> if not
     * defined in extension data.
	 */
	public String getMyMileNixActivationUrl() {
	    return getProperty("myMileNixActivationUrl");
	}
	/*
	 * @return the alternate MyMileNix activation url, or <code>null</code> if not
     * defined in extension data.
	 */
	public String getMyMileNixAltActivationUrl() {
        return getProperty("myMileNixAltActivationUrl");        
    }
	/**
	 * @return the MyMileNix info url, or <code>null</code> if not
	 * defined in extension data.
	 */
	public String getMyMileNixInfoUrl() {
	    return getProperty("myMileNixInfoUrl");
	}
	/**
	 * @return the MyMileNix quota url, or <code>null</code> if not
     * defined in extension data.
	 */
	public String getMyMileNixQuotaUrl() {
	    return getProperty("myMileNixQuotaUrl");
	}
    /**
     * @return the MyMileNix password protect url, or <code>null</code> if not
     * defined in extension data.
     */
	public String getMyMileNixPasswordProtectUrl(String hostName) {
	    String path = getProperty("myMileNixPasswordProtectPath");
	    if (path == null) return null;
	    return IO.combinePaths("http://" + hostName, path);
	}
    /**
     * @return the MyMileNix upgrade url, or the MyMileNix info url if not
     * defined in extension data.
     */
    public String getMyMileNixUpgradeUrl() {
        return getProperty("myMileNixUpgradeUrl", getMyMileNixInfoUrl());
    }
    /**
     * @return the license info url
     */
    public String getMileNixLicenseUrl() {
        return getProperty("mileNixLicenseUrl", getMyMileNixUpgradeUrl());
    }
    /**
     * @return Default cluster size for files
     */
    public int getMyMileNixFileClusterSize() {
        return Integer.parseInt(getProperty("myMileNixFileClusterSize", "8192"));
    }
    /**
     * Get the url for the AddAlbum service or <code>null</code> if not
     * defined in extension data.
     * @return The url or <code>null</code>.
     */
    public String getAddAlbumUrl() {
        return getProperty("addAlbumUrl");
    }
    /**
     * Get the url for the UpdateAlbum service or <code>null</code> if not
     * defined in extension data.
     * @return The url or <code>null</code>.
     */
    public String getUpdateAlbumUrl() {
        return getProperty("updateAlbumUrl");
    }	
    /**
     * Get the url for health check of the AddAlbum service or <code>null</code> if not
     * defined in extension data.
     * @return The url or <code>null</code>.
     */
    public String getAddAlbumInfoUrl() {
        return getProperty("addAlbumInfoUrl");
    }
	/**
	 * @return the url to the community, or <code>null</code> if not
     * defined in extension data.
	 */
	public String getCommunityUrl() {
	    return getProperty("communityUrl");
	}
    public String getSupportingUrl() {
        return getProperty("supportingUrl", "http://site.example/support");
    }
    public String getHelpUrl() {
        return getProperty("helpUrl", "http://site.example/help");
    }
    public String getAboutUsUrl() {
        return getProperty("aboutUsUrl", "http://site.example/about");
    }
    public String getUpgradeUrl() {
        return getProperty("upgradeUrl", "http://site.example/software/download");
    }
    public String getSkinUrl(String skin) {
        String res = getProperty("skinUrl", "http://site.example/skins/skin/");
        return IO.combinePaths(res, IO.urlEncode(skin));
    }
    public String getWidgetsUrl() {
        return getProperty("widgetsUrl", "http://site.example/widgets");
    }
    public static String getGeneratorUrl() {
        return getProperty("generatorUrl", "http://site.example");
    }
    public String getHomeUrl() {
        return getProperty("homeUrl", "http://site.example");
    }
    public String getDefaultWidgets() {
        return getProperty("defaultWidgets", "");
    }
    public String getSignupUrl() {
        return getProperty("signupUrl", "http://site.example/signup");
    }
    public String getVerifyCidUrl() {
        return getProperty("verifyCidUrl", "http://site.example/integration/verify-cid");
    }
    public String getProtectedPathsUrl() {
        return getProperty("protectedPathsUrl");
    }
    public String getForgotPasswordUrl() {
        return getProperty("forgotPasswordUrl", "http://site.example/forgot-password");
    }
    public String getWhySignInUrl() {
        return getProperty("whySignInUrl", "http://site.example/signup");
    }
    public String getPublishLandingUrl() {
        return getProperty("publishLandingUrl", "http://site.example/published/album");
    }
    public String getPublishedExternalAlbumUrl() {
        return getProperty("publishedExternalAlbumUrl");
    }
    public String getUploaderCodeUrl() {
        return getProperty("uploaderCodeUrl");
    }
    public String getOnStartCodeUrl() {
        return getProperty("onStartCodeUrl");
    }
    public String getOnStartCodeClassName() {
        return getProperty("onStartCodeClassName");
    }
	
    public static String getPromotion() {
        String p = getProperty("promotion", "");
        try {
            return p != null ? URLDecoder.decode(p, "UTF-8") : null;
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    private static String getProperty(String property, String defaultValue) {
        if (properties == null) return defaultValue;
        // Could use Properties.getProperty(String, String) here
        String value = properties.getProperty(property);
        return value != null ? value : defaultValue;
    }
    
    private String getProperty(String property) {
        if (properties == null) return null;
        return properties.getProperty(property);
    }
    
    private Properties getProperties() {
        return properties;
    }

	/**
	 * Create a new mileNix site with extension data
     * in client context mode.
	 */
	private MileNixSite() {
	    try {
            update();
        } catch (Exception ex) {
            lastException = ex;
        }
	}
	
    /**
     * Create a new mileNix site with extension data.
     */
    private MileNixSite(boolean isTrue) throws ElementException, IOException {
        update();
    }

    /**
	 * Get the MileNixSite.
	 * @return The MileNixSite in client context mode.
	 */
	public static MileNixSite getInstance() {
		if (theInstance == null) theInstance = new MileNixSite();
		return theInstance;
	}

	/**
	 * Get the MileNixSite, ensuring that the properties are loaded.
	 * @return The MileNixSite.
	 * @throws <code>IOException</code> if properties cannot be retrieved.
	 */
	public static MileNixSite getTrueInstance() throws ElementException, IOException {
		if (theInstance == null || properties == null) theInstance = new MileNixSite(true);
		return theInstance;
	}
	
}
