package se.dradedex.milenix;

import java.awt.Window;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Real FTP (Apache FtpServer) and SFTP (MINA SSHD) servers on 127.0.0.1 for the tests, user
 * "anna", password "secret"; and a stand-in user who answers the program's question dialogs.
 * Run by hand: {@code java -cp ... se.dradedex.milenix.LoopbackServers <folder> [ftpPort] [sftpPort]}.
 */
public class LoopbackServers {
    public static final String USER = "anna";
    public static final String PASSWORD = "secret";

    /**
     * Starts an FTP server serving root.
     * @param ftplet sees every command, may be null
     * @return the port
     */
    public static int startFtp(Path root, int port, Ftplet ftplet) throws Exception {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(port);
        serverFactory.addListener("default", listenerFactory.createListener());
        if (ftplet != null) {
            serverFactory.setFtplets(Collections.singletonMap("test", ftplet));
        }
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(root.toString());
        user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
        serverFactory.getUserManager().save(user);
        serverFactory.createServer().start();
        return serverFactory.getListener("default").getPort();
    }

    /**
     * Starts an SFTP server serving root, with a new host key.
     * @return the port
     */
    public static int startSftp(Path root, int port) throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((name, password, session) -> USER.equals(name) && PASSWORD.equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshd.start();
        return sshd.getPort();
    }

    /** The answer the stand-in user gives; a test may change it between questions. */
    public static volatile Object answer = JOptionPane.OK_OPTION;

    /**
     * Starts a daemon thread that answers every question dialog (JOptionPane) shown with
     * {@link #answer}, as a user would.
     * @return the messages of the dialogs answered so far
     */
    public static List<String> answerDialogs() {
        final List<String> messages = new CopyOnWriteArrayList<String>();
        final List<JOptionPane> seen = new ArrayList<JOptionPane>();
        Thread user = new Thread("User") {
            public void run() {
                while (true) {
                    for (Window w : Window.getWindows()) {
                        if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
                                && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                            final JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                            // Answered from the second look on, once the dialog has settled
                            // (showing it resets the pane's value).
                            if (!seen.contains(pane)) {
                                seen.add(pane);
                                messages.add(String.valueOf(pane.getMessage()));
                            } else {
                                final Object value = answer;
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        pane.setValue(value);
                                    }
                                });
                            }
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        user.setDaemon(true);
        user.start();
        return messages;
    }

    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args[0]);
        int ftp = startFtp(root, args.length > 1 ? Integer.parseInt(args[1]) : 2121, null);
        int sftp = startSftp(root, args.length > 2 ? Integer.parseInt(args[2]) : 2222);
        System.out.println("FTP on 127.0.0.1:" + ftp + ", SFTP on 127.0.0.1:" + sftp + ", user " + USER + ", password "
                + PASSWORD + ", serving " + root.toAbsolutePath());
    }
}
