/*
 * Wraps an FTP client library behind the RemoteFS interface. The setters only store the port,
 * passive mode, UTF-8 choice and monitor; connect builds a fresh FTPClient from them and publishes
 * it in the client field only after login and setup succeed. Every other remote operation calls
 * that client directly, so it needs a successful connect first. Server-reported FTPExceptions are
 * wrapped as RemoteFSException, while IOExceptions propagate unchanged.
 */
package info.cqs.remotefs.ftp;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.enterprisedt.net.ftp.FTPTransferType;

import info.cqs.remotefs.RemoteFS;
import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFSProgressMonitor;
import info.cqs.remotefs.RemoteFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Locale;

/**
 * A remote file system over FTP. Port, passive mode, UTF-8 and the progress monitor may be set
 * before connect and take effect there. Failures the server reports become RemoteFSException;
 * IOExceptions of the connection pass through, so a caller can reconnect.
 */
public class FtpAdapter implements RemoteFS {
    /**
     * Default FTP control port, read only by the next connect.
     */
    private int port = 21;
    private boolean passiveMode;
    private boolean forceUTF8;
    /**
     * Kept here so connect can hand it to each new client it builds.
     */
    private FTPProgressMonitor monitor = null;
    /**
     * Null until a connect succeeds and again after disconnect; isConnected and abortConnect test
     * it, the other operations assume it is set.
     */
    private FTPClient client = null;

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void setForceUTF8(boolean force) {
        this.forceUTF8 = force;
    }

    public boolean isForceUTF8() {
        return forceUTF8;
    }

    public void setPassiveMode(boolean mode) {
        this.passiveMode = mode;
    }

    public boolean isPassiveMode() {
        return passiveMode;
    }

    public String getDirectory() throws IOException, RemoteFSException {
        try {
            return client.pwd();
        }
        catch (FTPException e) {
            throw new RemoteFSException(e);
        }
    }

    public void setDirectory(String directory) throws IOException, RemoteFSException {
        try {
            client.chdir(directory);
        }
        catch (FTPException e) {
            throw new RemoteFSException(e);
        }
    }

    public void toParentDirectory() throws IOException, RemoteFSException {
        try {
            client.cdup();
        }
        catch (FTPException e) {
            throw new RemoteFSException(e);
        }
    }

    public void createDirectory(String name) throws IOException, RemoteFSException {
        try {
            client.mkdir(name);
        }
        catch (FTPException e) {
            throw new RemoteFSException(e);
        }
    }

    public void removeDirectory(String name) throws IOException, RemoteFSException {
        try {
            client.rmdir(name);
        }
        catch (FTPException e) {
            throw new RemoteFSException(e);
        }
    }

    /**
     * Connects and logs in; the adapter counts as connected only once every step succeeded.
     */
    public void connect(String server, String user, String password) throws IOException, RemoteFSException {
        FTPClient ftp = new FTPClient();
        boolean ok = false;
        try {
            ftp.setRemoteHost(server);
            ftp.setRemotePort(port);
            // Without forceUTF8, names are sent as ISO-8859-1, which maps each byte to exactly one
            // character.
            ftp.setControlEncoding(forceUTF8 ? "UTF-8" : "ISO-8859-1");
            // Listings carry English month names whatever the user's language.
            ftp.setParserLocale(Locale.ENGLISH);
            ftp.connect();
            ftp.login(user, password);
            // Set after login; binary type makes transfers carry the file bytes unchanged, with no
            // line-ending conversion.
            ftp.setConnectMode(passiveMode ? FTPConnectMode.PASV : FTPConnectMode.ACTIVE);
            ftp.setType(FTPTransferType.BINARY);
            if (monitor != null) {
                ftp.setProgressMonitor(monitor);
            }
            // Assigned only after every step above, so a failed connect leaves the field as it
            // was.
            client = ftp;
            ok = true;
        }
        catch (FTPException e) {
            throw new RemoteFSException(e);
        }
        finally {
            // ok is still false for any failure, an IOException as well as an FTPException, so a
            // half-open connection is closed; errors from quit are swallowed so the original
            // exception is the one the caller sees.
            if (!ok && ftp.connected()) {
                try {
                    ftp.quit();
                }
                catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Stops the transfer in progress.
     */
    public void abortConnect() {
        if (client != null) {
            client.cancelTransfer();
        }
    }

    /**
     * Logs out; the adapter is not connected afterwards even if logging out fails.
     */
    public void disconnect() throws IOException, RemoteFSException {
        if (client == null) {
            throw new RemoteFSException("Not connected to remote server");
        }
        try {
            client.quit();
        }
        catch (FTPException e) {
            throw new RemoteFSException(e);
        }
        finally {
            // Runs even when quit throws, so the adapter always ends up unconnected.
            client = null;
        }
    }

    public boolean isConnected() {
        // Requires both a client and a live socket, so a connection the server dropped reads as
        // not connected.
        return client != null && client.connected();
    }

    public RemoteFile[] getFiles() throws IOException, RemoteFSException {
        return getFiles(".");
    }

    public RemoteFile[] getFiles(String dir) throws IOException, RemoteFSException {
        try {
            // An empty name is mapped to "." so it lists the current remote directory, as the
            // RemoteFS contract says.
            FTPFile[] list = client.dirDetails(dir.equals("") ? "." : dir);
            RemoteFile[] files = new RemoteFile[list.length];
            for (int i = 0; i < list.length; i++) {
                files[i] = new FtpFile(list[i]);
            }
            return files;
        }
        catch (FTPException e) {
            throw new RemoteFSException(e);
        }
        catch (ParseException e) {
            throw new RemoteFSException(e);
        }
    }

    public void putFile(File file) throws IOException, RemoteFSException {
        // The remote name is the local file's last path element, relative to the current remote
        // directory.
        putFile(file, file.getName());
    }

    public void putFile(File file, String path) throws IOException, RemoteFSException {
        try {
            client.put(file.getPath(), path);
        }
        catch (FTPException e) {
            throw new RemoteFSException(e);
        }
    }

    public void put(InputStream in, String path) throws IOException, RemoteFSException {
        try {
            client.put(in, path);
        }
        catch (FTPException e) {
            throw new RemoteFSException(e);
        }
    }

    public void get(String path, OutputStream out) throws IOException, RemoteFSException {
        try {
            client.get(out, path);
        }
        catch (FTPException e) {
            throw new RemoteFSException(e);
        }
    }

    public void removeFile(String filename) throws IOException, RemoteFSException {
        try {
            client.delete(filename);
        }
        catch (FTPException e) {
            throw new RemoteFSException(e);
        }
    }

    /**
     * The monitor is told the running total of each transfer.
     */
    public void setProgressMonitor(final RemoteFSProgressMonitor monitor) {
        // Forwards the library's count unchanged and replaces any earlier monitor.
        this.monitor = new FTPProgressMonitor() {
            public void bytesTransferred(long count) {
                monitor.bytesTransferred(count);
            }
        };
        // A live client gets the new monitor at once; otherwise the next connect installs it.
        if (client != null) {
            client.setProgressMonitor(this.monitor);
        }
    }

    public void rename(String from, String to) throws IOException, RemoteFSException {
        try {
            client.rename(from, to);
        }
        catch (FTPException e) {
            throw new RemoteFSException(e);
        }
    }

    /**
     * FTP has no stat: a directory is one the server lets us change into, a file one it tells
     * the modification time of.
     */
    public boolean exists(String path) throws IOException, RemoteFSException {
        try {
            // Remembered so that a successful chdir into path can be undone and the current
            // directory stays the same.
            String current = client.pwd();
            try {
                client.chdir(path);
                client.chdir(current);
                return true;
            }
            catch (FTPException e) {
                // Reached only when chdir failed: a file such as "a.jpg" has a modification time
                // and gives true, while a missing "x" fails here too, reaching the outer catch and
                // giving false.
                client.modtime(path);
                return true;
            }
        }
        catch (FTPException e) {
            // Also taken when pwd itself fails with an FTPException; IOExceptions from any of
            // these calls still propagate.
            return false;
        }
    }
}
