/*
 * Uploads a locally generated album directory tree to an FTP or secure FTP server through a
 * RemoteFSBean, and deletes remote directory trees. The setters only store settings; connect()
 * copies them into the RemoteFSBean, logs in, and records the server's starting directory as
 * baseDirectory, which toAbsolute and toRelative use for every relative remote path. uploadAlbum
 * can first compare local and remote files to skip unchanged ones, then sums the bytes to send and
 * uploads recursively, retrying transfers that fail with IOException after a reconnect. Upload
 * progress reaches UploadListeners through the shared eventObject, which bytesTransferred updates,
 * while deletion progress goes to AlbumBeanListeners.
 */
package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFSBean;
import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFSProgressMonitor;
import info.cqs.remotefs.RemoteFile;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JOptionPane;

import se.dradedex.milenix.event.UploadEvent;
import se.dradedex.milenix.event.UploadListener;
import se.dradedex.util.IO;

/**
 * Contains FTP upload methods for MileNixEngine.
 */
public class UploadBean implements RemoteFSProgressMonitor {
    /**
     * Name of the empty probe file that calcTimeDifference uploads and removes again to read the
     * server's clock from the directory listing.
     */
    private static final String TIME_DIFF_TEST_NAME = "timedifftester";
    /**
     * Both listener lists are copy-on-write: add and remove install a modified clone, so the fire
     * methods can walk the current Vector without holding the lock.
     */
    private transient Vector uploadListeners;
    private transient Vector albumBeanListeners;
    private RemoteFSBean remoteFSBean = new RemoteFSBean();
    /**
     * processedBytes counts the bytes of files already fully uploaded in the current run; with
     * totalBytes it gives the overall position reported in each UploadEvent.
     */
    private long processedBytes;
    private long totalBytes;
    /**
     * Event for the file being uploaded; bytesTransferred writes into it, so it must be assigned
     * before any transfer that reports progress starts.
     */
    private UploadEvent eventObject;
    private AlbumBean engine;
    private String remoteDirectory = "album";
    /**
     * Server working directory right after login, set by connect(); it stays empty until then, so
     * relative paths are combined with an empty base.
     */
    private String baseDirectory = "";
    private String ftpServer = "";
    private String ftpUser = "";
    private String ftpPassword = "";
    private boolean ftpForceUTF8 = false;
    private boolean secureFtp = false;
    private boolean passiveMode = true;
    private int ftpPort = 21;   // Use standard port as default.
    /**
     * Server clock minus local clock in milliseconds, measured by calcTimeDifference; it stays 0
     * for full updates and when the measurement fails.
     */
    private long timeDifference = 0;
    
    // Constructor
    public UploadBean() {
    }
    
    /**
     * The cause's message is preferred because it usually names the real error; for example prefix
     * "Upload failed" and cause "Connection refused" give "Upload failed: Connection refused", and
     * a null prefix leaves only the message.
     */
    public static void showErrorDialog(Component owner, RemoteFSException ex, String messagePrefix, String title) {
        String message = (messagePrefix != null ? messagePrefix + ": " : "");
        message += ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
        JOptionPane.showMessageDialog(owner, message, title, JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Closes the connection if the bean is garbage collected while still connected.
     */
    protected void finalize() throws Throwable {
        if (remoteFSBean.isConnected())
            remoteFSBean.disconnect();
    }
    
    public RemoteFSBean getRemoteFSBean() {
        return remoteFSBean;
    }
    
    /**
     * Recursive worker: enters remotePath, lists it without dot entries, fires an image event per
     * entry for the display path, removes files or recurses into subdirectories, then deletes the
     * now empty directory. An abort after the started event throws OperationAbortedException and
     * leaves the tree partly deleted.
     */
    private void deleteDirectory2(String remotePath) throws RemoteFSException, IOException {
        remoteFSBean.setDirectory(remotePath);
        String relativeRemotePath = toRelative(remotePath);
        RemoteFile files[] = remoteFSBean.getFiles(RemoteFSBean.noDotDotDotFileFilter);
        for (int i = 0; i < files.length; i++) {
            AlbumBeanEvent eventObject = new AlbumBeanEvent(this, relativeRemotePath, files[i].getName(), 0, 1, 0, 1);
            fireImageProcessingStarted(eventObject);
            if (eventObject.isAborted())
                throw new OperationAbortedException();
            String fullPath = IO.combinePaths(remotePath, files[i].getName());   // Fully qualified path needed here?
            if (files[i].isDirectory())
                deleteDirectory2(fullPath);
            else
                remoteFSBean.removeFile(fullPath);
            fireImageProcessingFinished(eventObject);
        }
        // Each recursive call ends in its parent, which is remotePath, so the loop keeps working
        // in the right directory; this step moves out of remotePath before it is removed.
        remoteFSBean.toParentDirectory();
        remoteFSBean.removeDirectory(remotePath);
    }

    // deleteDirectory uses deleteDirectory2 to do all recursion.
    public void deleteDirectory(String remoteDir) throws ParameterException, RemoteFSException, IOException {
        // We must explicitly protect our files on ftp sites without
        // a separate album dir.
        if (remoteDir.length()==0)
            throw new ParameterException("Cannot delete ftp root (security)");
        // A relative name is resolved against baseDirectory; an absolute path is used unchanged.
        deleteDirectory2(toAbsolute(remoteDir));
    }

    /*****************************************************************
     * Ftp setup
     ****************************************************************/
    public void setFtpServer(String newFtpServer) {
        ftpServer = newFtpServer.trim();
        // Ignore protocol if present
        int colonIndex = ftpServer.indexOf("://");
        if (colonIndex != -1)
            ftpServer = ftpServer.substring(colonIndex+3);
    }
    
    public String getFtpServer() {
        return ftpServer;
    }

    /**
     * The port is only stored; connect() and testConnection() pass it to the RemoteFSBean.
     */
    public void setFtpPort(int newFtpPort) throws RemoteFSException {
        ftpPort = newFtpPort;
    }
    
    public int getFtpPort() throws RemoteFSException {
        return ftpPort;
    }
    
    public void setFtpUser(String newFtpUser) {
        ftpUser = newFtpUser.trim();
    }
    
    public String getFtpUser() {
        return ftpUser;
    }

    public void setFtpPassword(String newFtpPassword) {
        ftpPassword = newFtpPassword.trim();
    }
    
    public String getFtpPassword() {
        return ftpPassword;
    }
    
    public void setRemoteDirectory(String newRemoteDirectory) {
        remoteDirectory = newRemoteDirectory.trim();
    }
    
    public String getRemoteDirectory() {
        return remoteDirectory;
    }

    public boolean isFtpForceUTF8() throws RemoteFSException {
        return ftpForceUTF8;
    }
    
    public void setFtpForceUTF8(boolean force) throws RemoteFSException {
        ftpForceUTF8 = force;
    }
    
    public void setSecureFtp(boolean newSecureFtp) {
        secureFtp = newSecureFtp;
    }
    
    public boolean isSecureFtp() {
        return secureFtp;
    }
    
    public void setPassiveMode(boolean newPassiveMode) throws RemoteFSException {
        passiveMode = newPassiveMode;
    }
    
    public boolean isPassiveMode() throws RemoteFSException {
        return passiveMode;
    }
    
    /**
     * All settings, including this bean as progress monitor, must be applied before connecting;
     * baseDirectory is read only after login, because it is the directory the server gives this
     * user.
     */
    public void connect() throws RemoteFSException, IOException {
        remoteFSBean.setSecure(isSecureFtp());
        remoteFSBean.setProgressMonitor(this);
        remoteFSBean.setForceUTF8(isFtpForceUTF8());
        remoteFSBean.setPassiveMode(isPassiveMode());
        remoteFSBean.setPort(getFtpPort());
        remoteFSBean.connect(getFtpServer(), getFtpUser(), getFtpPassword());
        baseDirectory = remoteFSBean.getDirectory();
    }

    /**
     * Any exception from disconnecting is ignored, so callers can always call this.
     */
    public void disconnect() {
        try {
            remoteFSBean.disconnect();
        } catch (Exception ex) {
        }
    }
    
    /**
     * A RemoteFSException while checking counts as not connected.
     */
    public boolean isConnected() {
        try {
            return remoteFSBean.isConnected();
        } catch (RemoteFSException ex) {
            return false;
        }
    }
    
    /**
     * Applies the same settings as connect() except the progress monitor, and checks the login
     * without storing a base directory.
     */
    public void testConnection(AlbumBean engine) throws IOException, RemoteFSException {
        remoteFSBean.setSecure(isSecureFtp());
        remoteFSBean.setForceUTF8(isFtpForceUTF8());
        remoteFSBean.setPassiveMode(isPassiveMode());
        remoteFSBean.setPort(getFtpPort());
        remoteFSBean.testConnection(getFtpServer(), getFtpUser(), getFtpPassword());
    }
    
    public String getBaseDirectory() {
        return baseDirectory;
    }
    
    /**
     * A path starting with "/" is already absolute; any other path is joined to baseDirectory with
     * IO.combinePaths.
     */
    private String toAbsolute(String path) {
        if (path.startsWith("/"))
            return path;
        return IO.combinePaths(baseDirectory, path);
    }

    /**
     * Only absolute paths are converted; if the path relative to baseDirectory starts with "..",
     * it lies outside the base and the absolute path is returned as is.
     */
    private String toRelative(String path) {
        if (!path.startsWith("/"))
            return path;
        String rel = IO.relativePath(path, baseDirectory);
        if (rel.startsWith(".."))
            return path; // Not a relative path to the base.
        return rel;
    }
    
    /**
     * Uploads the contents of the engine's output directory, not the directory itself, into the
     * engine's remote directory. Without fullUpdate, files judged unchanged are skipped and
     * excluded from totalBytes.
     */
    public void uploadAlbum(AlbumBean engine, boolean fullUpdate) throws ParameterException, RemoteFSException, IOException, OperationAbortedException {
        this.engine = engine;
        
        // A missing or non-directory output folder fails with IOException before any server
        // access.
        File dir = engine.getInterpretedOutputDirectory();
        if (!dir.isDirectory())
            throw new IOException(Msg.get("publish.invalidOutputDirectoryError"));
        
        processedBytes = 0;
        
        remoteFSBean.setProgressMonitor(this);
        String remoteDir = toAbsolute(engine.getRemoteDirectory());
        
        Set<File> skipFiles = null;
        if (!fullUpdate) {
            // Find dates:
            eventObject = new UploadEvent(this, dir.getName(), Msg.get("upload.comparingFilesInfo"), 0, 1);
            fireFileProcessingStarted(eventObject);

            // This needs this.engine (set above) and an open connection; the offset must be known
            // before findFilesToSkip compares timestamps.
            timeDifference = calcTimeDifference();            
            skipFiles = findFilesToSkip(dir, remoteDir);
            Set<File> allFiles = getAllFiles(new File[]{dir});
            String manifest = createManifest(allFiles, dir);
            // The manifest of all local files is only printed to standard output.
            System.out.println("All files:\n" + manifest);
        }
        // Every listing in this class uses the same UploadFileFilter, so the byte total covers
        // exactly the files the upload loop will visit.
        totalBytes = getTotalFileSize(dir.listFiles(new UploadFileFilter()), skipFiles);
        
        // Upload album content
        uploadFiles(dir.listFiles(new UploadFileFilter()), skipFiles, remoteDir);

    }

    /**
     * Public entry for uploading arbitrary files and directories with no skipping; progress
     * counters are reset so events start from zero.
     */
    public void uploadFiles(File filesDirs[], String remotePath) throws RemoteFSException, IOException, OperationAbortedException {
        processedBytes = 0;
        totalBytes = getTotalFileSize(filesDirs, null);
        remoteFSBean.setProgressMonitor(this);
        uploadFiles(filesDirs, null, toAbsolute(remotePath));
    }

    /**
     * Uploads an empty temp file under a fixed name to the album directory, noting local time just
     * before, then reads its remote modification time from a listing. For example, server time
     * 130000 ms against local 100000 ms gives +30000. Errors are only printed, and the local temp
     * file is always deleted.
     */
    private long calcTimeDifference() {
        File tempfile = null;
        long diff = 0;
        try {
            // Find dates
            tempfile = File.createTempFile("MileNixDateDiffTester", ".tmp");

            // Get directory listing
            remoteFSBean.setDirectory(toAbsolute(engine.getRemoteDirectory()));

            // Synchronize remote time with local
            Date localTime = new Date(); // Use for synchronization and note when.
            // Upload file
            remoteFSBean.putFile(tempfile, TIME_DIFF_TEST_NAME);
            // Get listing and find our file:
            RemoteFile[] files = remoteFSBean.getFiles();
            // Remove the file:
            remoteFSBean.removeFile(TIME_DIFF_TEST_NAME);
            
	        // The listing is taken before the probe file is removed, so the file is still in it.
	        for (int i=0; i<files.length; i++) {
	            if (files[i].getName().equals(TIME_DIFF_TEST_NAME)) {
	                // remote - local.
	                diff = files[i].getModificationDate().getTime() - localTime.getTime();
	                break;
	            }
	        }
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        } catch (RemoteFSException ex) {
            ex.printStackTrace(System.err);
        } finally {            	            	
            if (tempfile != null)
                tempfile.delete();
            
        }
        return diff;
    }
    
    /**
     * Recursive upload: the remote working directory is set to remotePath first, and files are put
     * by bare name into it. Skipped files fire no events and do not advance processedBytes.
     */
    private void uploadFiles(File filesDirs[], Set<File> skipFiles, String remotePath) throws RemoteFSException, IOException, OperationAbortedException {
        remoteFSBean.setDirectory(remotePath);
        for (File f : filesDirs) {
            if (f.isDirectory()) {
                // Call recursively, creating dir on ftp first
                String newPath = IO.combinePaths(remotePath, f.getName());
                // A failed create is ignored, since the directory usually exists already from an
                // earlier upload; a real failure shows up when entering it.
                try {
                    // Create dir if needed. This should probably be part of RemoteFSBean
                    remoteFSBean.createDirectory(f.getName());
                } catch (RemoteFSException ex2) {
                    // Likely that the directory already exists
                }
                uploadFiles(f.listFiles(new UploadFileFilter()), skipFiles, newPath);
                // The recursive call left the working directory at newPath; this returns to
                // remotePath so later siblings land in the right place.
                remoteFSBean.toParentDirectory();
            } else if (skipFiles == null || !skipFiles.contains(f)) {
                eventObject = new UploadEvent(this, f.getParentFile().getName(), f.getName(), processedBytes, totalBytes);
                fireFileProcessingStarted(eventObject);
                if (eventObject.isAborted())
                    throw new OperationAbortedException();
                
				// Only IOException is retried: attempts 1 to 6 sleep 1, 4, 9, 16, 25 and 36
				// seconds (91 in all), each retry reconnects first, and a failure on attempt 7 is
				// rethrown. A RemoteFSException leaves at once.
				int attempt = 1;
				while(true) {
					try {
						// Reconnect before retrying a failed upload
						if (attempt > 1) {
							if (remoteFSBean.isConnected())
								remoteFSBean.disconnect();
							remoteFSBean.reconnect();
						}
						remoteFSBean.putFile(f, f.getName());
						break;
					} catch (IOException ex1) {
						// Possibly retry if caused by: IOException: java.net.SocketException: Connection timed out
						// The version of the server/client could tell us? 
						if (attempt > 6)
							throw ex1;
						System.err.println("Caught " + ex1.toString() + " while uploading " + f + ". Attempt " + attempt);
						try {
							Thread.currentThread().sleep(1000 * attempt * attempt);
						} catch (InterruptedException ex2) {
						}
					}
					attempt++;
				}
                // The second abort check lets a listener cancel after a file completes without
                // interrupting it midway.
                fireFileProcessingFinished(eventObject);
                if (eventObject.isAborted())
                    throw new OperationAbortedException();
                // Counted only after the finished event, so progress events for this file are
                // based on the bytes sent before it.
                processedBytes += f.length();
            }
        }
    }

    /**
     * Collects local files that already exist unchanged on the server, starting from one local
     * directory and its matching remote path.
     */
    private Set<File> findFilesToSkip(File dir, String remotePath) throws RemoteFSException, IOException {
        return findFilesToSkip(dir, remotePath, new HashSet<File>());
    }

    /**
     * Maps local names in this directory, lists the remote directory, and adds each matching file
     * that identical() accepts. A local directory matching a remote entry is searched recursively
     * with the remote path extended; local entries with no remote counterpart are never skipped.
     * Because setDirectory gets a full path, the recursion needs no step back to the parent.
     */
    private Set<File> findFilesToSkip(File dir, String remotePath, Set<File> skipFiles) throws RemoteFSException, IOException {
        File[] filesDirs = dir.listFiles(new UploadFileFilter());
        Map<String,File> localFiles = new HashMap<String,File>();
        for (File f : filesDirs) {
            localFiles.put(f.getName(), f);
        }
        remoteFSBean.setDirectory(remotePath);
        RemoteFile[] rFiles = remoteFSBean.getFiles();
        for (RemoteFile remoteFile : rFiles) {
            File localFile = localFiles.get(remoteFile.getName());
            if (remoteFile.isFile() && localFile != null) {
                if (identical(localFile, remoteFile))
                    skipFiles.add(localFile);
            } else if (localFile != null && localFile.isDirectory()) {
                findFilesToSkip(localFile, IO.combinePaths(remotePath, remoteFile.getName()), skipFiles);
            }
        }
        return skipFiles;
    }

    /**
     * File.listFiles returns null for an unreadable directory, which counts as 0 bytes; otherwise
     * sizes are summed recursively, leaving out files in skipFiles when given.
     */
    private long getTotalFileSize(File filesDirs[], Set<File> skipFiles) {
        long size = 0;
        if (filesDirs == null) {
          return 0;
        }
        for (File f : filesDirs) {
            if (f.isDirectory()) {
                size += getTotalFileSize(f.listFiles(new UploadFileFilter()), skipFiles);
            } else {
                if (skipFiles == null || !skipFiles.contains(f))
                    size += f.length();
            }
        }
        return size;
    }

    /**
     * A TreeSet keeps the files sorted by File's natural path order, so the manifest lists them in
     * path order.
     */
    private Set<File> getAllFiles(File filesDirs[]) {
        return getAllFiles(filesDirs, new TreeSet<File>());
    }
    
    private Set<File> getAllFiles(File filesDirs[], Set<File> allFiles) {
        for (File f : filesDirs) {
            if (f.isDirectory()) {
                getAllFiles(f.listFiles(new UploadFileFilter()), allFiles);
            } else {
                allFiles.add(f);
            }
        }
        return allFiles;
    }

    /**
     * One line per file: modification time in whole seconds, a tab, the size in bytes, a tab, and
     * the path relative to root; a file changed at 5000 ms with 2048 bytes starts "5\t2048\t".
     */
    private String createManifest(Set<File> allFiles, File root) {
        StringBuilder buf = new StringBuilder();
        for (File f : allFiles) {
            buf.append(f.lastModified() / 1000L);
            buf.append('\t');
            buf.append(f.length());
            buf.append('\t');
            buf.append(IO.relativePath(f, root));
            buf.append('\n');
        }
        return buf.toString();
    }

    /**
     * Equal size plus a server time that, corrected by timeDifference, is strictly later than the
     * local change. Example: remote 100000, offset 30000 gives 70000; a local file of equal size
     * changed at 60000 is skipped, one changed at 80000 is uploaded.
     */
    private boolean identical(File local, RemoteFile remote) {
        // Remote time adjusted by the measured server/local clock difference.
        long adjustedRemoteTime = remote.getModificationDate().getTime() - timeDifference;
        return local.length() == remote.size() && adjustedRemoteTime > local.lastModified();
    }

    /**
     * Throws ParameterException with msg when the condition is false.
     */
    private void myAssert(boolean test, String msg) throws ParameterException {
        if (!test)
            throw new ParameterException(msg);
    }
    
    // UploadListener methods
    public synchronized void addUploadListener(UploadListener l) {
        // A listener already present is not added twice; the list starts with capacity 2.
        Vector v = uploadListeners == null ? new Vector(2) : (Vector)uploadListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            uploadListeners = v;
        }
    }
    
    /**
     * The list is replaced only when the listener is actually present.
     */
    public synchronized void removeUploadListener(UploadListener l) {
        if (uploadListeners != null && uploadListeners.contains(l)) {
            Vector v = (Vector)uploadListeners.clone();
            v.removeElement(l);
            uploadListeners = v;
        }
    }
    
    /**
     * The field is read once into a local variable, so a listener added or removed during this
     * pass does not change the Vector being iterated.
     */
    protected void fireFileProcessingStarted(UploadEvent e) {
        if (uploadListeners != null) {
            Vector listeners = uploadListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((UploadListener)listeners.elementAt(i)).fileProcessingStarted(e);
            }
        }
    }
    
    protected void fireFileProcessingProgress(UploadEvent e) {
        if (uploadListeners != null) {
            Vector listeners = uploadListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((UploadListener)listeners.elementAt(i)).fileProcessingProgress(e);
            }
        }
    }
    
    protected void fireFileProcessingFinished(UploadEvent e) {
        if (uploadListeners != null) {
            Vector listeners = uploadListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((UploadListener)listeners.elementAt(i)).fileProcessingFinished(e);
            }
        }
    }
 
    // AlbumBeanListener methods
    public synchronized void addAlbumBeanListener(AlbumBeanListener l) {
        Vector v = albumBeanListeners == null ? new Vector(2) : (Vector)albumBeanListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            albumBeanListeners = v;
        }
    }
    
    public synchronized void removeAlbumBeanListener(AlbumBeanListener l) {
        if (albumBeanListeners != null && albumBeanListeners.contains(l)) {
            Vector v = (Vector)albumBeanListeners.clone();
            v.removeElement(l);
            albumBeanListeners = v;
        }
    }
    
    /**
     * Used by directory deletion to report each remote entry before it is removed.
     */
    protected void fireImageProcessingStarted(AlbumBeanEvent e) {
        if (albumBeanListeners != null) {
            Vector listeners = albumBeanListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((AlbumBeanListener)listeners.elementAt(i)).imageProcessingStarted(e);
            }
        }
    }
    
    protected void fireImageProcessingFinished(AlbumBeanEvent e) {
        if (albumBeanListeners != null) {
            Vector listeners = albumBeanListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((AlbumBeanListener)listeners.elementAt(i)).imageProcessingFinished(e);
            }
        }
    }
    
    /**
     * Errors are reported to the upload listeners, not the album bean listeners.
     */
    protected void fireErrorOccured(Exception exception, File file) {
        if (uploadListeners != null) {
            Vector listeners = uploadListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((UploadListener)listeners.elementAt(i)).errorOccured(exception, file);
            }
        }
    }

    // ProgressMonitor method
    // Redirected from remoteFSBean to uploadListener
    public void bytesTransferred(long bytes) {
        // The reported count is added to the bytes of files already finished to form the overall
        // position; with 5000 finished bytes and 1200 reported, listeners see 6200.
        eventObject.processedBytes = processedBytes + bytes;
        fireFileProcessingProgress(eventObject);
    }
}
