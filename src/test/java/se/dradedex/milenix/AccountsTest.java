/*
 * Checks that upload accounts held by the AccountManager singleton are saved to
 * ~/.milenix-ftp-accounts.xml and read back by a fresh instance, and that a web address is derived
 * from the FTP server when none is set.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import se.dradedex.util.BeanBinder;

/**
 * The upload accounts: kept in ~/.milenix-ftp-accounts.xml and read again at the next start.
 */
public class AccountsTest {
    @Test
    public void accountsAreSavedAndLoadedAtTheNextStart() throws Exception {
        // Deleting the file first means the reloaded list can hold only what this test saves.
        new File(System.getProperty("user.home"), ".milenix-ftp-accounts.xml").delete();
        AccountManager manager = AccountManager.getInstance();
        AccountProfile home = new AccountProfile("Home");
        home.setFtpServer("127.0.0.1");
        home.setFtpPort(2121);
        home.setFtpUser("anna");
        home.setFtpPassword("secret");
        home.setSecureFtp(true);
        home.setPassiveMode(false);
        home.setFtpForceUTF8(false);
        home.setFtpWebRootDirectory("www");
        home.setWebRootURL("http://127.0.0.1/~anna");
        manager.addAccount(home);
        // A second account named Home is kept under another name, found after the reload as Home1.
        manager.addAccount(new AccountProfile("Home"));
        manager.addAccount(new AccountProfile("Gone"));
        // A new profile named Gone removes the one added, so removal matches by name; two accounts
        // remain.
        manager.removeAccount(new AccountProfile("Gone"));
        manager.saveAccounts();

        // The next start: a new manager reads the file on first use.
        Field instance = AccountManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field makes the next getInstance build a new manager that reads the
        // file.
        instance.set(null, null);
        AccountManager next = AccountManager.getInstance();
        assertEquals(2, next.getAccounts().size());
        assertEquals(BeanBinder.getProperties(home), BeanBinder.getProperties(next.findAccountByName("Home")));
        assertNotNull(next.findAccountByName("Home1"));
    }

    @Test
    public void webAddressFallsBackToTheServerName() {
        AccountProfile account = new AccountProfile("x");
        account.setFtpServer("ftp.example.com");
        // The ftp prefix of the server name becomes www, while a name without it is used as it
        // stands.
        assertEquals("http://www.example.com", account.getWebRootURL());
        account.setFtpServer("myftpserver.com");
        assertEquals("http://myftpserver.com", account.getWebRootURL());
    }
}
