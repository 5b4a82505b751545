/*
 * Fetches a remote XML descriptor once per process and exposes the client version and a set of web
 * addresses read from it. The private constructor downloads the document, takes the
 * Program_Version element as the client version, and parses the MilenixExtension_Data element into
 * properties. The URL getters are lookups into those properties. Callers reach them through
 * getInstance, which builds the single instance on first use.
 */
package se.dradedex.milenix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

import se.dradedex.tags.AttributeTokenizer;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.IO;

/**
 *  Handles communication with the product web site
 */
public class MileNixSite
{
	/**
	 * Created lazily by getInstance. It stays null if construction throws, so a later call tries
	 * the download again.
	 */
	private static MileNixSite theInstance;
	/**
	 * Raw text of the downloaded descriptor. It is kept after the constructor has parsed the two
	 * elements it needs.
	 */
	private String padContent;
	private String clientVersion;
	/**
	 * Never null after construction. It is empty when the descriptor has no extension data, so
	 * every getter then returns null instead of failing.
	 */
	private Properties properties; 

	public String getClientVersion()
	{
		return clientVersion;
	}
	
	public String getMyMileNixActivationUrl()
	{
		return getProperty("myMileNixActivationUrl");
	}

	public String getMyMileNixAltActivationUrl()
	{
		return getProperty("myMileNixAltActivationUrl");
	}

	public String getMyMileNixInfoUrl()
	{
		return getProperty("myMileNixInfoUrl");
	}

	public String getMyMileNixQuotaUrl()
	{
		return getProperty("myMileNixQuotaUrl");
	}

	/**
	 * Returns null when the descriptor has no path property. Otherwise it joins the path onto an
	 * http address for the given host.
	 */
	public String getMyMileNixPasswordProtectUrl(String hostName)
	{
		String path;
		if ((path = getProperty("myMileNixPasswordProtectPath")) == null)
			return null;
		else
			return IO.combinePaths("http://" + hostName, path);
	}

	/**
	 * Falls back to the info URL when no upgrade URL is configured, so it returns null only when
	 * both are missing.
	 */
	public String getMyMileNixUpgradeUrl()
	{
		String url = getProperty("myMileNixUpgradeUrl");
		if (url != null)
			return url;
		else
			return getMyMileNixInfoUrl();
	}

	public String getAddAlbumUrl()
	{
		return getProperty("addAlbumUrl");
	}

	public String getAddAlbumInfoUrl()
	{
		return getProperty("addAlbumInfoUrl");
	}

	public String getCommunityUrl()
	{
		return getProperty("communityUrl");
	}

	private String getProperty(String property)
	{
		return properties.getProperty(property);
	}

	private Properties getProperties()
	{
		return properties;
	}

	private MileNixSite() throws IOException, ElementException
	{
		// The query string reports the running Java version, a fixed client version string and the
		// OS name, each URL-encoded so spaces and symbols in system properties stay valid.
		URL padUrl = new URL("http://updates.example/pad.xml?java.version=" + IO.urlEncode(System.getProperty("java.version")) + "&milenix.version=" + IO.urlEncode("8.0a1") + "&os.name=" + IO.urlEncode(System.getProperty("os.name")));
		BufferedReader in = new BufferedReader(new InputStreamReader(padUrl.openStream()));
		// The reader is closed in finally, so the connection is released even if reading fails
		// partway.
		try
		{
			padContent = IO.readAll(in);
		}
		finally
		{
			in.close();
		}
		Element programVersion = Elements.getElementByName("Program_Version", padContent, false);
		// A missing version element is treated as a failed download. The message includes the URL
		// that was queried.
		if (programVersion == null)
		{
			throw new IOException(Msg.getString("ui.cannotFindVersionInformationError") + " " + padUrl);
		}
		else
		{
			clientVersion = programVersion.getContent();
		}
		Element extensionData = Elements.getElementByName("MilenixExtension_Data", padContent, false);
		// Extension data is optional. Its absence leaves an empty property set rather than an
		// error.
		if (extensionData == null)
			properties = new Properties();
		else
			properties = AttributeTokenizer.getProperties(extensionData.getContent());
	}

	public static MileNixSite getInstance() throws ElementException, IOException
	{
		if (theInstance == null)
		{
			theInstance = new MileNixSite();
		}
		return theInstance;
	}
	
}
