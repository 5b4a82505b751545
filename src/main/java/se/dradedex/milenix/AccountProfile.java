/*
 * Holds the settings of one FTP account as plain getters and setters, which AccountManager binds
 * to and from attribute maps when loading and saving. Identity is the name alone: equals and
 * hashCode use only the name, so findAccountByName can locate a profile with indexOf on a new
 * profile built from a name.
 */
package se.dradedex.milenix;

/**
 * Holds one set of ftp connection information. 
 */
public class AccountProfile {

	/**
	 * Marker value for a setting that has not been set yet.
	 */
	public static final String VALUE_UNSET = "VALUE_UNSET";
			
	/**
	 * Name of this account
	 */
	private String name = "";
	
	/**
	 * Defaults used when a loaded account leaves a property out: port 21, passive mode and forced
	 * UTF-8.
	 */
	private String ftpServer = "";
	private int ftpPort = 21;
	private String ftpUser = "";
	private String ftpPassword = "";
	private boolean secureFtp;
	private boolean passiveMode = true;
	private boolean ftpForceUTF8 = true;
	
	/**
	 * Starts as the same text as VALUE_UNSET, so callers can tell an unset directory from an empty
	 * one.
	 */
	private String ftpWebRootDirectory = "VALUE_UNSET";
	private String webRootURL = "";
	private boolean showServerRootDirectory = false;
	private boolean protect = false;
	private boolean myjalbum = false;

	public AccountProfile() {
	}

	/**
	 * Constructor.
	 */
	public AccountProfile(String name) {
		setName(name);
	}

	/**
	 * Strips the characters <, > and " from a value; null becomes an empty string.
	 */
	private static String makeSafe(String name) {
		// Applied to every string setter except the password. For example, a"b<c is stored as
		// abc. Setters therefore never store null.
		if(name == null)
			return "";
		name = name.replaceAll("<", "");
		name = name.replaceAll(">", "");
		name = name.replaceAll("\"", "");
		return name;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = makeSafe(name);
	}

	public String getFtpServer() {
		return ftpServer;
	}

	public void setFtpServer(String ftpServer) {
		this.ftpServer = makeSafe(ftpServer);
	}

	public int getFtpPort() {
		return ftpPort;
	}

	public void setFtpPort(int ftpPort) {
		this.ftpPort = ftpPort;
	}

	public String getFtpUser() {
		return ftpUser;
	}

	public void setFtpUser(String ftpUser) {
		this.ftpUser = makeSafe(ftpUser);
	}

	public String getFtpPassword() {
		return ftpPassword;
	}

	public void setFtpPassword(String ftpPassword) {
		// Unlike the other string setters, the password keeps every character. Only null is
		// replaced by an empty string.
		this.ftpPassword = ftpPassword == null ? "" : ftpPassword;
	}

	public boolean isSecureFtp() {
		return secureFtp;
	}

	public void setSecureFtp(boolean secureFtp) {
		this.secureFtp = secureFtp;
	}

	public boolean isPassiveMode() {
		return passiveMode;
	}

	public void setPassiveMode(boolean passiveMode) {
		this.passiveMode = passiveMode;
	}

	public boolean isFtpForceUTF8() {
		return ftpForceUTF8;
	}

	public void setFtpForceUTF8(boolean forceUTF8) {
		this.ftpForceUTF8 = forceUTF8;
	}
	
	public String getFtpWebRootDirectory() {
		return ftpWebRootDirectory;
	}

	public void setFtpWebRootDirectory(String webRootDirectory) {
		this.ftpWebRootDirectory = makeSafe(webRootDirectory);
	} 

	public String getWebRootURL() {
		if(webRootURL != null &&
		   webRootURL.length() != 0) {
			return webRootURL;
		}
		return "http://" + ftpServer.replaceFirst("^ftp\\.", "www.");
	}
	
	public void setWebRootURL(String webRootURL) {
		this.webRootURL = makeSafe(webRootURL);
	}
	
	public boolean isShowServerRootDirectory() {
		return this.showServerRootDirectory;
	}
	
	public void setShowServerRootDirectory(boolean show) {
		this.showServerRootDirectory = show;
	}

	public boolean isProtected() {
		return this.protect;
	}


	public void setProtected(boolean b) {
		this.protect = b;		
	}
	
	public boolean isMyjalbum() {
		return myjalbum;
	}

	public void setMyjalbum(boolean b) {
		this.myjalbum = b;
	}
	
	public String toString() {
		return name;
	}

	public boolean equals(Object o) {
		if(o == null)
			return false;
		// Compares the name with the other object's toString, so a String equal to the name also
		// counts as equal here.
		return name.equals(o.toString());
	}

	public int hashCode() {
		return name.hashCode();
	}

	
}
