package se.dradedex.milenix;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListModel;

import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.tags.XMLDocument;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.IO;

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
	 * Constructor.
	 */
	private AccountManager() {
	}

	/**
	 * Singleton instance.
	 * @return AccountManager
	 */
	public static AccountManager getInstance() {
		if(instance == null)
			instance = new AccountManager();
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
