package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.SiteServer;

/**
 * Sign-in, site accounts, signup, the site notifications, the donate reminder and the update check,
 * from the program's start against the site stand-in and an FTP server on 127.0.0.1. The tests
 * share one window and run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SiteTest {
    @TempDir
    static File tmp;
    static File ftpHome;
    static int ftpPort;
    static SiteServer site;
    /**
     * Read by the overridden status on the server's thread; tests 3 and 12 set them and reset them
     * again.
     */
    static boolean paid, noStatus;
    static MileNixFrame frame;
    static JPublishWizard wizard;

    @BeforeAll
    static void start() throws Exception {
        File home = new File(System.getProperty("user.home"));
        new File(home, ".milenix-defaults.jap").delete();
        new File(home, ".milenix-ftp-accounts.xml").delete();
        // Cleared so the donate reminder starts with no recorded showing.
        Preferences.userNodeForPackage(JDonateDialog.class).clear();
        ftpHome = new File(tmp, "ftp");
        new File(ftpHome, "anna").mkdirs();
        // The FTP root is the test user's folder, so uploads land under ftpHome; port 0 lets the
        // server choose a free port, which is returned.
        ftpPort = LoopbackServers.startFtp(new File(ftpHome, "anna").toPath(), 0, null);
        // Only a test may answer a paid status.
        site = new SiteServer(0, AlbumBean.getInternalVersion(), ftpPort, ftpHome) {
            protected String status(String user) {
                // noStatus gives an empty answer, as for a status that could not be read; paid
                // turns the free flag to false so the account counts as paid.
                return noStatus ? "" : paid ? super.status(user).replace("free=\"true\"", "free=\"false\"") : super.status(user);
            }
        };
        site.addUser("anna", "secret");
        // Set before Main.main so the program's version data and signup notifications go to the
        // local site server.
        System.setProperty("padUrl", site.url("/pad.xml"));
        System.setProperty("signupNotifyUrl", site.url("/notify"));

        File images = new File(tmp, "trip");
        images.mkdirs();
        StartTest.writeJpeg(new File(images, "a.jpg"), 320, 240);
        File project = new File(tmp, "trip.jap");
        FileWriter out = new FileWriter(project);
        out.write("directory=" + images.getPath().replace("\\", "/") + "\n");
        out.close();
        Main.main(new String[] {project.getPath()});
        frame = MileNix.mainFrame;
        // Points the web host list that the signup wizard offers at the site server.
        Config.getConfig().setWebHostListUrl(site.url("/web-hosts.xml"));
    }

    @AfterAll
    static void stop() {
        File home = new File(System.getProperty("user.home"));
        new File(home, ".milenix-defaults.jap").delete();
        new File(home, ".milenix-ftp-accounts.xml").delete();
        frame.dispose();
        site.stop();
    }

    static void edt(Runnable r) throws Exception {
        // invokeAndWait throws if called on the event thread itself; an exception from r comes
        // back wrapped, so a failed assertion inside still fails the test.
        SwingUtilities.invokeAndWait(r);
    }

    /** Runs an action on the event thread without waiting: it may open a modal dialog. */
    static void fire(final Action a) {
        SwingUtilities.invokeLater(() -> a.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "")));
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls up to 300 times at 100 ms, about 30 seconds, then checks once more, so a late true
        // still passes and a lasting false fails with "timed out".
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call(), "timed out");
    }

    /** Waits for a showing window with a button or label of the given text. */
    static Window waitFor(String text) throws Exception {
        // Holds the match found inside the lambda; if several showing windows match, the last one
        // in getWindows order is kept.
        final Window[] found = new Window[1];
        waitUntil(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && find(w, text) != null) {
                    found[0] = w;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static Component find(Container c, String text) {
        // Depth first: a matching descendant is returned ahead of its container. Only buttons and
        // labels are compared, so a component with no text never matches.
        for (Component comp : c.getComponents()) {
            String t = comp instanceof AbstractButton ? ((AbstractButton) comp).getText()
                    : comp instanceof JLabel ? ((JLabel) comp).getText() : null;
            Component inner = comp instanceof Container ? find((Container) comp, text) : null;
            if (text.equals(t) || inner != null) {
                return inner != null ? inner : comp;
            }
        }
        return null;
    }

    static void click(Window w, String button) {
        // The match must be a button for the cast; doClick is queued without waiting, since the
        // click may open a modal dialog.
        final AbstractButton b = (AbstractButton) find(w, button);
        SwingUtilities.invokeLater(() -> b.doClick());
    }

    /** Opens the sign-in dialog, types the user name and password and signs in. */
    static Window signIn(String password) throws Exception {
        fire(frame.actions.signInAction);
        Window dialog = waitFor(Msg.get("ui.rememberMe"));
        // Sets the sign-in manager's fields directly instead of typing into the dialog; the dialog
        // is returned so callers can check whether it shows again.
        edt(() -> {
            SignInManager.getInstance().setUserName("anna");
            SignInManager.getInstance().setPassword(password);
        });
        click(dialog, Msg.get("ui.signIn"));
        return dialog;
    }

    static Map<String, String> received(int index) throws Exception {
        // The site appends each notification it receives; index is zero-based, so this waits for
        // index + 1 entries.
        waitUntil(() -> site.received.size() > index);
        return site.received.get(index);
    }

    @Test
    @Order(1)
    void aWrongPasswordShowsTheSiteErrorAndTheDialogAgain() throws Exception {
        Window dialog = signIn("wrong");
        click(waitFor(Msg.get("ui.wrongPassword")), "OK");
        // After the error is closed, the sign-in dialog must show again and the user stay signed
        // out.
        waitUntil(() -> dialog.isShowing());
        assertFalse(SignInManager.getInstance().isSignedIn());
        edt(() -> dialog.setVisible(false));
    }

    @Test
    @Order(2)
    void signInFillsTheStatusRemembersTheUserAndActivatesASiteAccount() throws Exception {
        signIn("secret");
        AccountManager accounts = AccountManager.getInstance();
        // The site account is added some time after sign-in, so it is polled before the status and
        // settings checks.
        waitUntil(() -> accounts.getFirstMyjalbumAccount() != null);
        assertTrue(frame.accountStatusPanel.isVisible());
        assertEquals("anna", frame.accountStatusPanel.getStatus().get("username"));
        assertEquals(Msg.get("ui.signOutUser", "anna"), frame.frameToolbars.signInOutButton.getText());
        // The free status the site returns keeps the backlink option disabled.
        assertFalse(frame.settingsWindow.excludeBacklinks.isEnabled(), "an unpaid account keeps the backlinks");
        AccountProfile account = accounts.getFirstMyjalbumAccount();
        assertEquals("127.0.0.1", account.getFtpServer());
        assertEquals(ftpPort, account.getFtpPort());
        assertEquals("anna", account.getFtpUser());
        File home = new File(System.getProperty("user.home"));
        File saved = new File(home, ".milenix-ftp-accounts.xml");
        // The FTP account file is written after activation, so it is polled for the saved FTP
        // user.
        waitUntil(() -> saved.exists() && new String(Files.readAllBytes(saved.toPath())).contains("ftpUser=\"anna\""));
        String prefs = new String(Files.readAllBytes(new File(home, ".milenix-defaults.jap").toPath()));
        assertTrue(prefs.contains("userName=anna") && prefs.contains("backgroundSignInOnStart=true"), prefs);
    }

    @Test
    @Order(3)
    void onlyAPaidAccountMayExcludeTheBacklinks() throws Exception {
        // Signing out first makes the next sign-in read the status again, now with paid set.
        fire(frame.actions.signOutAction);
        waitUntil(() -> !SignInManager.getInstance().isSignedIn());
        paid = true;
        signIn("secret");
        waitUntil(() -> frame.settingsWindow.excludeBacklinks.isEnabled());
        // Reset before signing out so every later sign-in reads a free status again.
        paid = false;
        fire(frame.actions.signOutAction);
        waitUntil(() -> !frame.settingsWindow.excludeBacklinks.isEnabled());
    }

    @Test
    @Order(4)
    void activationAddsTheSiteAccountAfterTheConfirmationAndTheWizardConnects() throws Exception {
        // Emptied so the add action has to create the site account itself.
        AccountManager.getInstance().resetAccounts();
        edt(() -> {
            wizard = new JPublishWizard(frame, frame.engine);
            wizard.setVisible(true);
        });
        fire(wizard.accountsStep.addAction);
        final JAddAccountDialog add = (JAddAccountDialog) waitFor(Msg.get("publish.useMyMileNix"));
        edt(() -> {
            add.userName.setText("anna");
            add.password.setText("secret");
        });
        fire(add.okAction);
        // Both clicks are queued in order: the agreement first, then OK.
        Window confirm = waitFor("I agree");
        click(confirm, "I agree");
        click(confirm, Msg.get("ok"));
        // The wizard moves to the publish step once the new account is set up; the account must
        // then have a connected remote file system.
        waitUntil(() -> wizard.currentStep() == wizard.publishStep);
        AccountProfile account = wizard.accountsStep.current;
        assertTrue(account.isMyjalbum());
        assertEquals(ftpPort, account.getFtpPort());
        assertEquals("secret", account.getFtpPassword());
        assertEquals(site.url("/home/anna/"), account.getWebRootURL());
        assertTrue(wizard.uploadBean.getRemoteFS().isConnected());
    }

    @Test
    @Order(5)
    void aRefusedActivationShowsTheSiteMessageAndAddsNothing() throws Exception {
        // Counted first so the refused activation can be shown to add no account.
        int before = AccountManager.getInstance().getAccounts().size();
        fire(wizard.accountsStep.addAction);
        final JAddAccountDialog add = (JAddAccountDialog) waitFor(Msg.get("publish.useMyMileNix"));
        edt(() -> {
            add.userName.setText("anna");
            add.password.setText("wrong");
        });
        fire(add.okAction);
        click(waitFor("Wrong user name or password."), "OK");
        waitUntil(() -> add.isShowing());
        assertEquals(before, AccountManager.getInstance().getAccounts().size());
        fire(add.cancelAction);
    }

    @Test
    @Order(6)
    void theDonateReminderComesNowAndThenAndNotToSupporters() throws Exception {
        // Read straight from the site; with this free status, making the album shows the donate
        // dialog, and "Later" closes it.
        final AccountManager.AccountStatus unpaid = AccountManager.getMilenixAccountStatus("anna", "secret");
        edt(() -> frame.accountStatusPanel.setStatus(unpaid));
        fire(frame.actions.makeAllAction);
        click(waitFor(Msg.get("ui.donate")), Msg.get("ui.later"));
        edt(() -> frame.progressDialog.setVisible(false));
        // Right after a showing the reminder stays away; clearing the preferences brings it back,
        // while a paid status keeps it away.
        assertFalse(JDonateDialog.shouldShow(), "just shown");
        Preferences.userNodeForPackage(JDonateDialog.class).clear();
        assertTrue(JDonateDialog.shouldShow());
        Map<String, String> status = new HashMap<String, String>();
        status.put("username", "anna");
        status.put("free", "false");
        edt(() -> frame.accountStatusPanel.setStatus(new AccountManager.AccountStatus(status)));
        assertFalse(JDonateDialog.shouldShow(), "a paying user supports already");
        // Leaves the preferences cleared and the status free again for the later tests.
        Preferences.userNodeForPackage(JDonateDialog.class).clear();
        edt(() -> frame.accountStatusPanel.setStatus(unpaid));
    }

    @Test
    @Order(7)
    void publishingTellsTheSiteAboutAddedAndMovedAlbums() throws Exception {
        // The count before publishing, so received(n), n + 1 and n + 2 are the added album, the
        // community notice and the moved album.
        int n = site.received.size();
        fire(wizard.publishStep.uploadAllAction);
        Map<String, String> added = received(n);
        assertEquals("addAlbum", added.get("service"));
        assertEquals(site.url("/home/anna/trip"), added.get("albumUrl"));
        assertEquals("anna", added.get("user"));
        assertTrue(new File(ftpHome, "anna/trip/slides/a.jpg").exists());

        Window tell = waitFor(Msg.get("market.tellMileNixCommunity"));
        click(tell, Msg.get("market.tellMileNixCommunity"));
        Map<String, String> told = received(n + 1);
        assertEquals(site.url("/home/anna/trip"), told.get("albumUrl"));
        assertEquals("trip", told.get("albumName"));
        assertEquals("anna", told.get("user"));
        click(tell, Msg.get("close"));

        // The target folder is created on the FTP server so it appears in the tree after onShow
        // refreshes it.
        new File(ftpHome, "anna/albums").mkdirs();
        edt(() -> {
            wizard.publishStep.onShow();
            JTree tree = wizard.publishStep.tree;
            // executeDrop is called directly to move the uploaded folder into the new one without
            // a drag gesture; the site must then get the old and new album URLs.
            new RemoteFSTreeTransferHandler(tree, wizard.publishStep, wizard.uploadBean, DnDConstants.ACTION_MOVE)
                    .executeDrop(tree, (RemoteFSNode) RemoteFSNode.treePath("trip", tree.getModel()).getLastPathComponent(),
                    (RemoteFSNode) RemoteFSNode.treePath("albums", tree.getModel()).getLastPathComponent(), DnDConstants.ACTION_MOVE);
        });
        Map<String, String> moved = received(n + 2);
        assertEquals("updateAlbum", moved.get("service"));
        assertEquals(site.url("/home/anna/trip"), moved.get("oldUrl"));
        assertEquals(site.url("/home/anna/albums/trip"), moved.get("newUrl"));
        assertEquals("anna", moved.get("user"));
    }

    @Test
    @Order(8)
    void signupWithAWebHostAddsItsAccount() throws Exception {
        fire(wizard.accountsStep.signupAction);
        final JSignupWizard signup = (JSignupWizard) waitFor(Msg.get("wiz.info.header"));
        // Next is polled until it is enabled before the wizard is stepped through.
        waitUntil(() -> signup.nextAction.isEnabled());
        assertTrue(signup.getHeight() > 100, "the wizard is laid out");
        fire(signup.nextAction);
        // Takes the first provider in the host list served by the site.
        edt(() -> signup.selectProviderStep.providerList.setSelectedIndex(0));
        fire(signup.nextAction);
        edt(() -> {
            JSignupWizard.PresentFormStep form = signup.presentFormStep;
            form.firstName.setText("Bob");
            form.lastName.setText("Berg");
            form.email.setText("bob@example.org");
            form.userName.setText("bob");
            form.password.setText("pw");
            form.repeatPassword.setText("pw");
            form.country.setSelectedIndex(1);
        });
        assertTrue(signup.nextAction.isEnabled());
        fire(signup.nextAction);
        fire(signup.finishAction);
        int n = site.received.size();
        click(waitFor("Welcome, Bob. Your web space is ready."), "OK");
        // The account is found by the provider name followed by the new user name, as the wizard
        // names it.
        AccountProfile account = AccountManager.getInstance().findAccountByName("Loopback hosting - bob");
        assertEquals("127.0.0.1", account.getFtpServer());
        assertEquals(ftpPort, account.getFtpPort());
        assertEquals("pw", account.getFtpPassword());
        assertEquals(site.url("/home/bob/"), account.getWebRootURL());
        // The signup notification carries the first name typed into the form.
        assertEquals("Bob", received(n).get("firstName"));
    }

    @Test
    @Order(9)
    void theAccountTypeChoiceLeadsToThePublishWindow() throws Exception {
        // Hides the wizard from test 4, so the wizard that shows later must be one the choice
        // opens.
        edt(() -> wizard.setVisible(false));
        JSelectAccountTypeDialog[] choice = new JSelectAccountTypeDialog[1];
        edt(() -> choice[0] = new JSelectAccountTypeDialog(frame));
        // Queued without waiting because the dialog is modal and the test must click in it.
        SwingUtilities.invokeLater(() -> choice[0].setVisible(true));
        click(waitFor(Msg.get("publish.useExisting")), Msg.get("publish.useExisting"));
        waitUntil(() -> frame.publishWizard != null && frame.publishWizard.isShowing());
        final JPublishWizard first = frame.publishWizard;
        edt(() -> first.setVisible(false));
        // Choosing an existing account opens the wizard with the new-account entry selected.
        assertEquals(Msg.get("publish.NewAccount"), first.accountsStep.current.getName());

        SwingUtilities.invokeLater(() -> choice[0].setVisible(true));
        click(waitFor(Msg.get("publish.useMyMileNix")), Msg.get("publish.useMyMileNix"));
        Window dialog = waitFor(Msg.get("ui.rememberMe"));
        // The user name is already filled in from earlier sign-ins, so only the password is set.
        edt(() -> SignInManager.getInstance().setPassword("secret"));
        click(dialog, Msg.get("ui.signIn"));
        // The site choice signs in and opens a wizard other than the first one.
        waitUntil(() -> frame.publishWizard != first && frame.publishWizard.isShowing());
        assertTrue(SignInManager.getInstance().isConfirmedSignedIn());
        assertNotSame(first, frame.publishWizard);
    }

    @Test
    @Order(10)
    void checkForUpdatesOffersANewerVersionAndCallsTheSameOneCurrent() throws Exception {
        site.setVersion("8.1");
        // Refreshes the site data so the check compares against the version just set: a higher
        // version is offered and declined with "No", and the program's own version is called
        // current.
        MileNixSite.getInstance().update();
        SwingUtilities.invokeLater(() -> frame.frameMenus.helpMenuCheckForUpdates.doClick());
        click(waitFor(MessageFormat.format(Msg.getString("ui.newUpdateAvailable"), "8.1")), "No");
        site.setVersion(AlbumBean.getInternalVersion());
        MileNixSite.getInstance().update();
        SwingUtilities.invokeLater(() -> frame.frameMenus.helpMenuCheckForUpdates.doClick());
        click(waitFor(Msg.getString("ui.versionIsCurrentInfo")), "OK");
    }

    @Test
    @Order(11)
    void theCidNamesASiteAccountElseTheSignedInUserElseNobody() throws Exception {
        AccountProfile other = new AccountProfile("other");
        other.setFtpUser("bob");
        other.setFtpPassword("pw");
        // While a user is signed in, an account that is not a site account resolves to the
        // signed-in user's cid.
        assertEquals(AccountManager.getCid("anna", "secret"), AccountManager.resolveCid(other));
        fire(frame.actions.signOutAction);
        waitUntil(() -> !SignInManager.getInstance().isSignedIn());
        // Signed out, the same account resolves to nothing until it is marked as a site account,
        // which then uses its own FTP user and password.
        assertNull(AccountManager.resolveCid(other));
        other.setMyjalbum(true);
        assertEquals(AccountManager.getCid("bob", "pw"), AccountManager.resolveCid(other));
    }

    @Test
    @Order(12)
    void theAccountStatusShowsWhenItIsReadAfterASignInThatCouldNotReadIt() throws Exception {
        // With no status the sign-in still succeeds but the status panel stays hidden; running
        // updateAction once the status can be read again makes the panel show.
        noStatus = true;
        signIn("secret");
        waitUntil(() -> SignInManager.getInstance().isConfirmedSignedIn());
        noStatus = false;
        assertFalse(frame.accountStatusPanel.isVisible());
        frame.accountStatusPanel.updateAction.actionPerformed(null);
        waitUntil(() -> frame.accountStatusPanel.isVisible());
    }
}
