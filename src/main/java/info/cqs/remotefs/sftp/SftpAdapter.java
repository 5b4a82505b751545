/*
 * Implements RemoteFS over JSch SFTP. connect opens a session and one sftp channel that every file
 * and directory call then uses, so connect must come first. Most SftpExceptions are wrapped in
 * RemoteFSException; exists turns them into false instead. Port and the UTF-8 flag are read only
 * inside connect. A RemoteFS progress monitor is adapted to JSch's callback and passed on uploads
 * when set.
 */
package info.cqs.remotefs.sftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;

import info.cqs.remotefs.RemoteFS;
import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFSProgressMonitor;
import info.cqs.remotefs.RemoteFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.swing.JOptionPane;

public class SftpAdapter implements RemoteFS {
    /**
     * Default SSH port, used when the session is created, so it must be changed before connect.
     */
    private int port = 22;
    private boolean passiveMode;
    private boolean forceUTF8;
    /**
     * Set only after the channel is fully open; it makes repeat connects no-ops and makes
     * disconnect fail when not connected.
     */
    private boolean connected;
    private Session session = null;
    private ChannelSftp channelSftp = null;
    /**
     * Stays null until setProgressMonitor, in which case uploads run without progress reports.
     */
    private SftpProgressMonitor monitor = null;

    public void setPort(int port) throws RemoteFSException {
        this.port = port;
    }

    public int getPort() throws RemoteFSException {
        return port;
    }

    @Override
    public void setForceUTF8(boolean force) throws RemoteFSException {
        this.forceUTF8 = force;

    }

    @Override
    public boolean isForceUTF8() throws RemoteFSException {
        return forceUTF8;
    }

    @Override
    public void setPassiveMode(boolean mode) throws RemoteFSException {
        this.passiveMode = mode;

    }

    @Override
    public boolean isPassiveMode() throws RemoteFSException {
        return passiveMode;
    }

    @Override
    public String getDirectory() throws RemoteFSException, IOException {
        try {
            return channelSftp.pwd();
        }
        catch (Exception e) {
            throw new RemoteFSException(e);
        }
    }

    @Override
    public void setDirectory(String directory) throws RemoteFSException, IOException {
        try {
            channelSftp.cd(toUTF8(directory));
        }
        catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    @Override
    public void toParentDirectory() throws RemoteFSException, IOException {
        try {
            channelSftp.cd("..");
        }
        catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    @Override
    public void createDirectory(String name) throws IOException, RemoteFSException {
        try {
            channelSftp.mkdir(toUTF8(name));
        }
        catch (SftpException e) {
            throw new RemoteFSException(e);
        }

    }

    @Override
    public void removeDirectory(String name) throws IOException, RemoteFSException {
        try {
            channelSftp.rmdir(toUTF8(name));
        }
        catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    @Override
    public void connect(String server, String user, String password) throws IOException, RemoteFSException {
        // A second connect while connected keeps the existing session and ignores the new
        // credentials.
        if (!connected) {
            JSch jsch = new JSch();
            try {
                session = jsch.getSession(user, server, port);
                // JSch asks this object for the password and for yes/no decisions such as
                // accepting a host key.
                UserInfo ui = new MyUserInfo(password);
                session.setUserInfo(ui);
                session.connect();
                Channel channel = session.openChannel("sftp");
                channel.connect();
                channelSftp = (ChannelSftp) channel;
                // Filename encoding is fixed here, so setForceUTF8 only takes effect on the next
                // connect.
                channelSftp.setFilenameEncoding(isForceUTF8() ? "UTF-8" : "ISO-8859-1");
                connected = true;
            }
            catch (Exception e) {
                // Tears down a session that may be half open; connected stays false, so connect
                // can be retried.
                if (session != null) {
                    session.disconnect();
                }
                throw new RemoteFSException(e);
            }

        }
    }

    @Override
    public void abortConnect() {
        session.disconnect();

    }

    @Override
    public void disconnect() throws IOException, RemoteFSException {
        if (connected) {
            connected = false;
            session.disconnect();
        }
        else {
            // Disconnecting twice or before connecting is reported as an error instead of being
            // ignored.
            throw new RemoteFSException("Not connected to remote server");
        }
    }

    @Override
    public boolean isConnected() throws RemoteFSException {
        return connected;
    }

    @Override
    public RemoteFile[] getFiles() throws IOException, RemoteFSException {
        return getFiles(".");
    }

    @Override
    public RemoteFile[] getFiles(String dir) throws IOException, RemoteFSException {
        try {
            // An empty path is treated as the current remote directory.
            if (dir.equals("")) {
                dir = ".";
            }
            dir = toUTF8(dir);
            Vector ls = channelSftp.ls(dir);
            // One SftpFile per listing entry, in the order the server returned them.
            RemoteFile[] files = new SftpFile[ls.size()];

            for (int i = 0; i < ls.size(); i++) {
                ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) ls.get(i);
                files[i] = new SftpFile(entry, this);
            }
            return files;
        }
        catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    @Override
    public void putFile(File file) throws IOException, RemoteFSException {
        // Uploads to the current remote directory under the local file's name.
        putFile(file, file.getName());
    }

    @Override
    public void putFile(File file, String path) throws IOException, RemoteFSException {
        String absPath = file.getAbsolutePath();
        path = toUTF8(path);
        int mode = 0;
        // Try-with-resources closes the local file stream even when the transfer fails.
        try (FileInputStream in = new FileInputStream(file)) {
            if (monitor != null) {
                channelSftp.put(in, path, monitor, mode);
            }
            else {
                channelSftp.put(in, path, mode);
            }
        }
        catch (SftpException e) {
            throw new RemoteFSException(e);
        }

    }

    @Override
    public void put(InputStream in, String path) throws IOException, RemoteFSException {
        try {
            if (monitor != null) {
                // OVERWRITE replaces any existing remote file at the path.
                channelSftp.put(in, toUTF8(path), monitor, ChannelSftp.OVERWRITE);
            }
            else {
                channelSftp.put(in, toUTF8(path), ChannelSftp.OVERWRITE);
            }
        }
        catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    @Override
    public void get(String path, OutputStream out) throws IOException, RemoteFSException {
        try {
            // Streams the remote file into the caller's stream.
            channelSftp.get(toUTF8(path), out);
        }
        catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    @Override
    public void removeFile(String filename) throws IOException, RemoteFSException {
        try {
            channelSftp.rm(toUTF8(filename));
        }
        catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

    @Override
    public void setProgressMonitor(final RemoteFSProgressMonitor monitor) {
        // Wraps the caller's monitor; JSch reports bytes per step, so the total is accumulated
        // here before being forwarded.
        this.monitor = new SftpProgressMonitor() {
            int bytesTransferred = 0;

            @Override
            public void init(int op, String src, String dest, long max) {
                // Reset at the start of each transfer so totals do not carry over from an earlier
                // one.
                bytesTransferred = 0;
            }

            @Override
            public boolean count(long count) {
                bytesTransferred += count;
                monitor.bytesTransferred(bytesTransferred);
                // Returning true lets the transfer continue; JSch stops a transfer when count
                // returns false.
                return true;
            }

            @Override
            public void end() {
            }
        };
    }

    /**
     * Supplies a fixed password, asks yes/no questions through a Swing warning dialog, and has no
     * passphrase.
     */
    public static class MyUserInfo implements UserInfo {
        private String passwd;

        public MyUserInfo(String password) {
            this.passwd = password;
        }

        @Override
        public String getPassword() {
            return passwd;
        }

        @Override
        public boolean promptYesNo(String message) {
            return JOptionPane.showConfirmDialog(null, message, "SFTP", JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
        }

        @Override
        public String getPassphrase() {
            return null;
        }

        @Override
        public boolean promptPassphrase(String message) {
            // Returning true tells JSch to go on and fetch the secret from the getter.
            return true;
        }

        @Override
        public boolean promptPassword(String message) {
            return true;
        }

        @Override
        public void showMessage(String message) {
            JOptionPane.showMessageDialog(null, message);
        }
    }

    // Names are passed through unchanged; the channel's filename encoding is set in connect.
    String toUTF8(String s) {
        return s;
    }

    String fromUTF8(String s) {
        return s;
    }

    @Override
    public boolean exists(String path) throws IOException, RemoteFSException {
        try {
            // Any SftpException, not only a missing path, is reported as false.
            return channelSftp.stat(toUTF8(path)) != null;
        }
        catch (SftpException e) {
            return false;
        }
    }

    @Override
    public void rename(String from, String to) throws RemoteFSException, IOException {
        try {
            channelSftp.rename(toUTF8(from), toUTF8(to));
        }
        catch (SftpException e) {
            throw new RemoteFSException(e);
        }
    }

}
