package info.cqs.remotefs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file system on a server, reached over a protocol such as FTP or SFTP. Port, passive mode,
 * UTF-8 and the progress monitor are set before connect. Paths are absolute or relative to the
 * current remote directory.
 */
public interface RemoteFS {

    /** Sets the port connect uses. */
    public void setPort(int port) throws RemoteFSException;

    /** @return the port connect uses */
    public int getPort() throws RemoteFSException;

    /** Sets whether file names go over the wire as UTF-8. */
    public void setForceUTF8(boolean force) throws RemoteFSException;

    /** @return whether file names go over the wire as UTF-8 */
    public boolean isForceUTF8() throws RemoteFSException;

    /** Sets passive (true) or active (false) transfers, where the protocol has both. */
    public void setPassiveMode(boolean mode) throws RemoteFSException;

    /** @return whether transfers are passive */
    public boolean isPassiveMode() throws RemoteFSException;

    /** @return the absolute current remote directory */
    public String getDirectory() throws IOException, RemoteFSException;

    /** Changes the current remote directory. */
    public void setDirectory(String directory) throws IOException, RemoteFSException;

    /** Changes to the parent of the current remote directory. */
    public void toParentDirectory() throws RemoteFSException, IOException;

    /** Makes a remote directory. */
    public void createDirectory(String name) throws IOException, RemoteFSException;

    /** Removes an empty remote directory. */
    public void removeDirectory(String name) throws IOException, RemoteFSException;

    /** Connects and logs in. */
    public void connect(String server, String user, String password) throws IOException, RemoteFSException;

    /** Stops a connect or transfer in progress. */
    public void abortConnect() throws RemoteFSException, IOException;

    /** Logs out and closes the connection. */
    public void disconnect() throws IOException, RemoteFSException;

    /** @return whether connected */
    public boolean isConnected() throws RemoteFSException;

    /** @return the entries of the current remote directory */
    public RemoteFile[] getFiles() throws IOException, RemoteFSException;

    /** @return the entries of a remote directory; "" is the current one */
    public RemoteFile[] getFiles(String dir) throws IOException, RemoteFSException;

    /** Uploads a file into the current remote directory under its own name. */
    public void putFile(File file) throws IOException, RemoteFSException;

    /** Uploads a file to a remote path, replacing what is there. */
    public void putFile(File file, String path) throws IOException, RemoteFSException;

    /** Uploads what a stream holds to a remote path, replacing what is there. */
    public void put(InputStream in, String path) throws IOException, RemoteFSException;

    /** Downloads a remote file into a stream. */
    public void get(String path, OutputStream out) throws IOException, RemoteFSException;

    /** Removes a remote file. */
    public void removeFile(String filename) throws IOException, RemoteFSException;

    /** Sets the monitor told about the progress of transfers. */
    public void setProgressMonitor(RemoteFSProgressMonitor monitor) throws RemoteFSException;

    /** Renames or moves a remote file or directory. */
    public void rename(String from, String to) throws IOException, RemoteFSException;

    /** @return whether a remote file or directory exists */
    public boolean exists(String path) throws IOException, RemoteFSException;
}
