package se.dradedex.milenix;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.AbstractCollection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultListModel;

import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.tags.XMLDocument;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.IO;
import se.dradedex.util.httpClient.HttpConnection;
import se.dradedex.util.httpClient.HttpResponse;
import se.dradedex.util.httpClient.ModuleException;

/**
 * Keeps the ftp accounts in a Swing list model and stores them as XML in the user's home
 * directory.
 */
public class AccountManager {

	/**
	 * Standard filename for saved ftp accounts.
	 */
	private static final File ACCOUNTS_FILE = 
		new File(System.getProperty("user.home"), ".milenix-ftp-accounts.xml");

	/**
	 * Singleton instance.
	 */
	private static AccountManager instance;

	/**
	 * All available FTP-accounts.
	 */
	private DefaultListModel accounts = new DefaultListModel();

	/**
	 * True if the accounts file could not be read at first access.
	 */
	private boolean loadFailed;
	
	/**
	 * Constructor.
	 */
	private AccountManager() {
	}

	/**
	 * Singleton instance.
	 * @return AccountManager
	 */
	public static AccountManager getInstance() {
		if(instance == null) {
			instance = new AccountManager();
			try {
				instance.loadAccounts();
			} catch(Exception e) {
				instance.loadFailed = true;
				e.printStackTrace(System.err);
			}
		}
		return instance;
	}

	/**
	 * Add an account.
	 * @param newAccount
	 */
	public void addAccount(AccountProfile newAccount) {
		// check for uniqueness!
		Vector names = new Vector();
		for(int i = 0; i < accounts.getSize(); i++) {
			AccountProfile account = (AccountProfile) accounts.get(i);
			names.add(account.getName());
		}
		// The new account's own name is changed in place before it is added.
		newAccount.setName(uniqueName(newAccount.getName(), names));
		accounts.addElement(newAccount);
	}

	/**
	 * Remove a user account.
	 * @param oldAccount
	 */
	public void removeAccount(AccountProfile oldAccount) {
		// Matching uses AccountProfile.equals, which compares names, so this removes the first
		// account with the same name.
		accounts.removeElement(oldAccount);
	}

	public boolean hasAccounts() {
		return !accounts.isEmpty();
	}

	public void resetAccounts() {
		accounts.removeAllElements();
	}
	
	/**
	 * Load from file.
	 */
	public void loadAccounts() throws ElementException, IOException {
		if(!ACCOUNTS_FILE.exists())
			return;
		String doc = IO.readTextFile(ACCOUNTS_FILE);
		Element ae;
		// Each pass takes the first remaining "account" element and continues after it. Existing
		// entries are not cleared and names are not made unique, so loading twice duplicates
		// accounts unless resetAccounts is called first.
		while((ae = Elements.getElementByName("account", doc, false)) != null) {
			AccountProfile a = new AccountProfile();
			BeanBinder.setProperties(a, ae.getAttributes());
			accounts.addElement(a);
			doc = ae.getPostElement();
		}
	}
	
	/**
	 * @return the first account flagged as a myjalbum account, or null
	 */
	public AccountProfile getFirstMyjalbumAccount() {
		Enumeration e = accounts.elements();
		while(e.hasMoreElements()) {
			AccountProfile account = (AccountProfile) e.nextElement();
			if(account.isMyjalbum())
				return account;
		}
		return null;
	}

	/**
	 * @return the account with the given name, or null
	 */
	public AccountProfile findAccountByName(String name) {
		int i = accounts.indexOf(new AccountProfile(name));
		return i >= 0 ? (AccountProfile) accounts.get(i) : null;
	}

	/**
	 * @return the first myjalbum account of the given site user, or null
	 */
	public AccountProfile findMileNixAccountByUserName(String userName) {
		Enumeration e = accounts.elements();
		while(e.hasMoreElements()) {
			AccountProfile account = (AccountProfile) e.nextElement();
			if(account.isMyjalbum() && account.getFtpUser().equals(userName))
				return account;
		}
		return null;
	}

	/**
	 * The id that tells the program's web site who the user is: the user name and an MD5 digest
	 * of user name and password, in hex.
	 */
	public static String getCid(String userName, String password) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((userName + ":" + password).getBytes("UTF-8"));
			return hex(userName.getBytes("UTF-8")) + "." + hex(digest);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return the cid of the account's user name and password
	 */
	public static String getCid(AccountProfile account) {
		return getCid(account.getFtpUser(), account.getFtpPassword());
	}

	/**
	 * @return the cid of a myjalbum account, else of the signed-in user, else null
	 */
	public static String resolveCid(AccountProfile account) {
		if(account != null && account.isMyjalbum())
			return getCid(account);
		try {
			SignInManager sim = SignInManager.getInstance();
			if(sim.isSignedIn())
				return getCid(sim.getUserName(), sim.getPassword());
		} catch(RuntimeException e) {
			// Not signed in: no sign-in manager yet
		}
		return null;
	}

	private static String hex(byte[] bytes) {
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < bytes.length; i++)
			buf.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
		return buf.toString();
	}

	/**
	 * Asks the program's web site for the status of a user's account.
	 * @throws AuthenticationException if the site refuses the user name or password
	 * @throws IOException if the site cannot be reached or its answer cannot be read
	 */
	public static AccountStatus getMilenixAccountStatus(String userName, String password)
			throws IOException, AuthenticationException {
		try {
			Map data = new HashMap();
			data.put("userName", userName);
			data.put("password", password);
			data.put("language", Config.getConfig().getInterpretedLanguage());
			HttpConnection conn = new HttpConnection(MileNixSite.getTrueInstance().getMyMileNixQuotaUrl());
			HttpResponse resp = conn.Post(data);
			if(resp.getStatusCode() != 200)
				throw new IOException(Msg.get("wiz.httpError") + " " + resp.getStatusCode() + ": " + resp.getReasonLine());
			String doc = resp.getContentAsString();
			if("fail".equals(Elements.contentOfElement("result", doc)))
				throw new AuthenticationException(Elements.contentOfElement("errorCode", doc));
			Element status = Elements.getElementByName("status", doc, false);
			if(status == null)
				throw new IOException("No account status in " + doc);
			return new AccountStatus(status.getAttributes());
		} catch(ModuleException e) {
			throw new IOException(e.getMessage());
		} catch(ElementException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * The status of a user's account at the program's web site, as the site tells it: keys such
	 * as username, free, donor, used and quota.
	 */
	public static class AccountStatus {
		private Map values;

		public AccountStatus(Map values) {
			this.values = values;
		}

		/**
		 * @return the value of a key, or null
		 */
		public String get(String key) {
			Object value = values.get(key);
			return value != null ? value.toString() : null;
		}

		/**
		 * @return true for an account that is not paid for, or when the site does not say
		 */
		public boolean isFree() {
			return !"false".equals(get("free"));
		}

		/**
		 * @return true if the user has donated
		 */
		public boolean isDonor() {
			return "true".equals(get("donor"));
		}
	}

	/**
	 * Replaces trailing digits of a taken name with the lowest free number.
	 */
	private String uniqueName(String name, AbstractCollection names) {
		if(names.contains(name)) {
			// Trailing digits are stripped and numbering restarts from 1. Example: with "Site" and
			// "Site1" taken, "Site" becomes "Site2". An all-digit name like "12" gets a bare
			// number.
			int i = name.length() - 1;
			while(i >= 0 && Character.isDigit(name.charAt(i)))
				i--;
			String base = name.substring(0, i + 1);
			for(i = 1; names.contains(name = base + i); i++);
		}
		return name;
	}

	public void saveAccounts() throws IOException, Exception {
		// Rewrites the whole file from the current list.
		if(loadFailed && ACCOUNTS_FILE.exists())
			throw new IOException("Accounts could not be read from " + ACCOUNTS_FILE + "; the file is kept unchanged");
		FileWriter out = new FileWriter(ACCOUNTS_FILE);
		Element ftpAccounts = new Element("ftp-accounts");
		Enumeration e = accounts.elements();
		while(e.hasMoreElements()) {
			AccountProfile account = (AccountProfile) e.nextElement();
			Element el = new Element("account");
			el.setAttributes(BeanBinder.getProperties(account));
			ftpAccounts.addContentElement(el);
		}
		XMLDocument doc = new XMLDocument(ftpAccounts);
		out.write(doc.toString());
		out.close();
	}

	public DefaultListModel getAccounts() {
		return accounts;
	}

}
