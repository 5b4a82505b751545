package se.dradedex.milenix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import net.sbbi.upnp.messages.UPNPResponseException;

import org.mortbay.http.NCSARequestLog;
import org.mortbay.http.RequestLog;

import se.dradedex.milenix.event.StatusListener;
import se.dradedex.net.JettyHttpServer;
import se.dradedex.net.NetUtil;
import se.dradedex.net.PortMapping;
import se.dradedex.net.PortMappingListener;
import se.dradedex.net.Share;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.tags.XMLDocument;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.IO;

/**
 * Web server for shared albums. Its settings live in a file in the user's home, and port mapping
 * status messages are forwarded to its own status listeners.
 */
public class ShareBean extends JettyHttpServer implements PortMappingListener {

	public static final String NO_LOGGING = "no";
	public static final String CONSOLE_LOGGING = "console";
	public static final String FILE_LOGGING = "file";

	// The place settings are stored between sessions
	static final File settingsFile = new File(System.getProperty("user.home"), ".milenix-sharing.xml");

	private PortMapping portMapping = null;

	private transient Vector statusListeners;

	private String externalAddress;
	private String hostName = "";
	private boolean autoStart;
	private boolean doPortMapping = true;
	private String logType = NO_LOGGING;
	private String logFileName = "albumsharing.log";
	private String logDateFormat;
	private NCSARequestLog logger = new NCSARequestLog();

	/**
	 * result of testing if the album is accessible over loopback TCP
	 */
	boolean loopbackAccessOk = false;

	/**
	 * result of testing if the album is accessible via the proxyservlet
	 */
	boolean accessViaProxyOk = false;

	public ShareBean() {
		// A free port is picked up front; loadSettings can replace it with the saved port.
		setPort(NetUtil.getFreeServerPort());
	}

	public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	public String getLogDateFormat() {
		// Read back from the logger, while the field keeps the value so setLogger can apply it
		// again.
		return logger.getLogDateFormat();
	}

	public void setLogDateFormat(String logDateFormat) {
		logger.setLogDateFormat(logDateFormat);
		this.logDateFormat = logDateFormat;
	}

	/**
	 * Must run before the server starts. Any logType other than "no" or "console" logs to
	 * logFileName.
	 */
	public void setLogger() {
		if (logType.equals(NO_LOGGING)) {
			// No logger
			server.setRequestLog(null);
			return;
		}

		// A null or empty format keeps the logger's current one.
		if (logDateFormat != null && logDateFormat.length() > 0)
			logger.setLogDateFormat(logDateFormat);

		// Clearing the file name is what selects console output here.
		if (logType.equals(CONSOLE_LOGGING))
			logger.setFilename(null);
		else
			logger.setFilename(logFileName);

		server.setRequestLog(logger);
	}

	public void setRequestLog(RequestLog logger) {
		server.setRequestLog(logger);
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public boolean isDoPortMapping() {
		return doPortMapping;
	}

	public void setDoPortMapping(boolean doPortMapping) {
		this.doPortMapping = doPortMapping;
	}

	/**
	 * Starts serving files
	 * 
	 * @throws Exception
	 */
	@Override
	public void start() throws Exception {
		// The request log is set before starting, so the first request is logged too.
		setLogger();
		super.start();
		fireStatusChanged("Web server started");
	}

	/**
	 * Stops serving files
	 * 
	 * @throws InterruptedException
	 */
	@Override
	public void stop() throws InterruptedException {
		super.stop();
		fireStatusChanged("Web server stopped");
	}

	/**
	 * An existing mapping is moved when the port changed. A new one is made only when the local
	 * address is site-local; a public host gets none.
	 */
	public void ensurePortMapping() throws UPNPResponseException, IOException {
		// First time?
		if (portMapping != null) {
			if (portMapping.getPort() != getPort())
				portMapping.setMapping(getPort());
		} else if (InetAddress.getLocalHost().isSiteLocalAddress()) {
			portMapping = new PortMapping("MileNix album sharing", getPort(), this);
		}
	}

	private String getExternalAddressFromWeb() throws IOException {
		URL url = new URL(System.getProperty("checkIpUrl", "http://checkip.dyndns.org"));
		Object content = url.getContent();
		BufferedReader reader = new BufferedReader(new InputStreamReader((InputStream) content));
		try {
			String line = reader.readLine();
			// The first line of the response must contain both ':' and "</body>"; the trimmed text
			// between them is taken. A missing marker or an empty response throws.
			return line.substring(line.indexOf(":") + 1, line.indexOf("</body>")).trim();
		} finally {
			reader.close();
		}
	}

	public String getExternalAddress() throws UPNPResponseException, IOException {
		// Cached after the first lookup and never refreshed. The order is the UPnP mapping, then a
		// web lookup for site-local hosts, then the local address.
		if (externalAddress == null) {
			if (portMapping != null)
				externalAddress = portMapping.getExternalAddress();
			else if (InetAddress.getLocalHost().isSiteLocalAddress())
				externalAddress = getExternalAddressFromWeb();
			else
				// Assume this machine is directly connected to the internet.
				externalAddress = InetAddress.getLocalHost().getHostAddress();
		}
		return externalAddress;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * Checks if the public adress of the album can be reached from this machine
	 * (via the loopback TCP/IP stack) and also via the proxy servlet.
	 * 
	 * @return true if public IP and/or proxy works, false otherwise
	 */
	public boolean albumAccessTest() {
		// Test access over the loopback TCP network address (the public adress
		// of the album should be reachable), fall back to a test through
		// the ProxyServlet if neccessary (for instance if there
		// is no port forwarding configured)
		try {
			// Set true up front so a passing loopback test leaves it true; only a failed loopback
			// test leads to the proxy check.
			accessViaProxyOk = true;
			String url = "http://" + getExternalAddress() + ":" + getPort() + "/PingServlet";
			// A 700 ms connect timeout for the direct test, and 2000 ms through the proxy.
			loopbackAccessOk = albumAccessTest(new URL(url), 700);
			if (loopbackAccessOk)
				return true;
			url = System.getProperty("albumProxyUrl", "http://albumhost.example/servlet/ProxyServlet") + "?url=http://" + getExternalAddress() + ":" + getPort()
					+ "/PingServlet";
			accessViaProxyOk = albumAccessTest(new URL(url), 2000);
			return accessViaProxyOk;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Passes only if a socket connects within timeout ms and the first line of the HTTP body is
	 * exactly "MileNix album sharing". The timeout covers only the socket connect. Any exception
	 * counts as failure.
	 */
	private boolean albumAccessTest(URL url, int timeout) {
		try {
			// First try test with socket, that's much faster than
			// connecting with HTTP
			Socket sock = new Socket();
			int port = url.getPort();
			// The URL has no explicit port, so the HTTP default 80 applies.
			if (port == -1)
				port = 80;
			sock.connect(new InetSocketAddress(url.getHost(), port), timeout);
			sock.close();

			// Then test with HTTP
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			try {
				Object content = conn.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader((InputStream) content));
				try {
					String line = reader.readLine();
					return line.equals("MileNix album sharing");
				} finally {
					reader.close();
				}
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return false;
		}
	}

	public void saveSettings() throws IOException {
		// Overwrites the whole settings file, one share element per share.
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(settingsFile)));
		Element sharing = new Element("sharing");
		sharing.setAttribute("port", getPort());
		sharing.setAttribute("hostName", hostName);
		sharing.setAttribute("autoStart", autoStart);
		sharing.setAttribute("doPortMapping", doPortMapping);
		sharing.setAttribute("logType", logType);
		sharing.setAttribute("logDateFormat", logDateFormat);
		sharing.setAttribute("logFileName", logFileName);
		for (Iterator it = getShares().iterator(); it.hasNext();) {
			Share share = (Share) it.next();
			Element el = new Element("share");
			el.setAttribute("uri", share.uri);
			el.setAttribute("localPath", share.localPath);
			el.setAttribute("active", share.active);
			el.setAttribute("passwordProtect", share.passwordProtect);
			el.setAttribute("userName", share.userName);
			el.setAttribute("password", share.password);
			sharing.addContentElement(el);
		}
		XMLDocument doc = new XMLDocument(sharing);
		out.print(doc);
		out.close();
	}

	public void loadSettings() throws IOException, ElementException {
		LinkedList shares = new LinkedList();
		// Without a file the current settings stay as they are.
		if (!settingsFile.exists())
			return;

		String doc = IO.readTextFile(settingsFile);
		Element sharingElement = Elements.getElementByName("sharing", doc, false);
		if (sharingElement != null) {
			Map attrs = sharingElement.getAttributes();
			if (attrs != null)
				BeanBinder.setProperties(this, attrs);
			doc = sharingElement.getContent();
			Element el;
			for (el = Elements.getElementByName("share", doc, false); el != null; el = Elements.getElementByName(
					"share", doc, false)) {
				Share share = new Share(el.getAttribute("localPath"), el.getAttribute("uri"), el
						.getBooleanAttribute("active"));
				share.passwordProtect = el.getBooleanAttribute("passwordProtect");
				share.userName = el.getAttribute("userName", "");
				share.password = el.getAttribute("password", "");
				shares.add(share);
				// doc moves past the share just read, so the next search finds the following one.
				doc = el.getPostElement();
			}
			// Shares are replaced only when a sharing element was found.
			setShares(shares);
		}
	}

	/**
	 * Copy-on-write: each change installs a new Vector, so fireStatusChanged can walk its snapshot
	 * without locking.
	 */
	public synchronized void addStatusListener(StatusListener l) {

		// Ensure that there are not double registrations
		Vector v = statusListeners == null ? new Vector(2) : (Vector) statusListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			statusListeners = v;
		}
	}

	public synchronized void removeStatusListener(StatusListener l) {
		if (statusListeners == null)
			return;

		if (statusListeners.contains(l)) {
			Vector v = (Vector) statusListeners.clone();
			v.removeElement(l);
			statusListeners = v;
		}

	}

	// Notify all StatusListeners of an event
	protected void fireStatusChanged(String msg) {
		if (statusListeners != null) {
			Vector listeners = statusListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((StatusListener) listeners.elementAt(i)).statusChanged(msg);
			}
		}
	}

	/**
	 * Port mapping status messages go on to this bean's own listeners.
	 */
	public void statusChanged(String msg) {
		fireStatusChanged(msg);
	}

}
