/*
 * Publishes a locally generated album directory to an FTP server through a RemoteFSBean, and can
 * delete a remote directory tree. connect stores the server's starting directory in baseDirectory,
 * and toAbsolute and toRelative resolve paths against it, so connect should run before any call
 * that passes a relative remote path. An incremental upload first measures the server clock
 * offset, then maps local files to remote entries, counts the files that must be sent and walks
 * the tree uploading them with retries. Progress goes to listeners as AlbumBeanEvent objects, and
 * a listener can stop the work by marking an event aborted. Byte counts from the remote filesystem
 * arrive through bytesTransferred and reach only the listeners that are UploadListener instances.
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
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;

import se.dradedex.util.IO;

public class UploadBean implements RemoteFSProgressMonitor {

	/**
	 * Uses the cause's message when there is one, else the exception's own, after an optional
	 * "prefix: " lead-in.
	 */
	public static void showErrorDialog(Component owner, RemoteFSException ex, String prefix, String title) {
		String message = prefix!=null ? prefix+": " : "";
		message += ex.getCause()!=null ? ex.getCause().getMessage() : ex.getMessage();
		JOptionPane.showMessageDialog(owner, message, title, JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Name of the probe file that calcTimeDifference uploads to read back the server's clock.
	 */
	private static final String TIME_DIFF_TEST_NAME = "timedifftester";
	/**
	 * Copy-on-write list: add and remove replace the Vector instead of changing it, so fire
	 * methods can iterate a reference taken once.
	 */
	private transient Vector uploadListeners;
	private RemoteFSBean remoteFSBean = new RemoteFSBean();
	private int processedFiles;
	private int totalFiles;
	private AlbumBean engine;
	private String remoteDirectory = "album";
	private String baseDirectory = "";
	private String ftpServer = "";
	private String ftpUser = "";
	private String ftpPassword = "";
	private boolean ftpForceUTF8 = false;
	private boolean secureFtp = false;
	private boolean passiveMode = true;
	private int ftpPort = 21;
	/**
	 * Server time minus local time in milliseconds, subtracted from remote dates in identical; it
	 * stays 0 unless an incremental upload measures it.
	 */
	private long timeDifference = 0;

	protected void finalize() throws Throwable {
		if (remoteFSBean.isConnected())
			remoteFSBean.disconnect();
	}

	public RemoteFSBean getRemoteFSBean()
	{
		return remoteFSBean;
	}

	/**
	 * Expects an absolute path and moves the working directory into it. It empties the directory
	 * depth first, then moves to the parent so the now-empty directory can be removed.
	 */
	private void deleteDirectory2(String remotePath) throws RemoteFSException, IOException
	{
		remoteFSBean.setDirectory(remotePath);
		String relativeRemotePath = toRelative(remotePath);

		RemoteFile[] files = remoteFSBean.getFiles(RemoteFSBean.noDotDotDotFileFilter);

		for (int i = 0; i < files.length; i++)
		{
			// Each entry is reported as step 0 of 1, so listeners can show the name but no real
			// progress count.
			AlbumBeanEvent eventObject = new AlbumBeanEvent(this, relativeRemotePath, files[i].getName(), 0, 1, 0, 1);
			fireImageProcessingStarted(eventObject);
			if (eventObject.isAborted())
				throw new OperationAbortedException();
			String fullPath = IO.combinePaths(remotePath, files[i].getName());
			if (files[i].isDirectory())
			{
				deleteDirectory2(fullPath);
			}
			else
			{
				remoteFSBean.removeFile(fullPath);
			}
			fireImageProcessingFinished(eventObject);
		}

		remoteFSBean.toParentDirectory();
		remoteFSBean.removeDirectory(remotePath);
	}

	public void deleteDirectory(String remoteDir) throws ParameterException, RemoteFSException, IOException
	{
		// An empty path would resolve to baseDirectory itself, so it is refused.
		if (remoteDir.length() == 0)
			throw new ParameterException("Cannot delete ftp root (security)");

		deleteDirectory2(toAbsolute(remoteDir));
	}

	public void setFtpServer(String newFtpServer)
	{
		ftpServer = newFtpServer.trim();
		int i;
		if ((i= ftpServer.indexOf("://")) != -1)
			ftpServer = ftpServer.substring(i+3);
	}
	
	public String getFtpServer()
	{
		return ftpServer;
	}
	
	public void setFtpPort(int newFtpPort) throws RemoteFSException
	{
		ftpPort = newFtpPort;
	}

	public int getFtpPort() throws RemoteFSException
	{
		return ftpPort;
	}
	
	public void setFtpUser(String newFtpUser)
	{
		ftpUser = newFtpUser.trim();
	}

	public String getFtpUser()
	{
		return ftpUser;
	}
	
	public void setFtpPassword(String newFtpPassword)
	{
		ftpPassword = newFtpPassword.trim();
	}

	public String getFtpPassword()
	{
		return ftpPassword;
	}
	
	public void setRemoteDirectory(String newRemoteDirectory)
	{
		remoteDirectory = newRemoteDirectory.trim();
	}

	public String getRemoteDirectory()
	{
		return remoteDirectory;
	}

	public boolean isFtpForceUTF8() throws RemoteFSException
	{
		return ftpForceUTF8;
	}
	
	public void setFtpForceUTF8(boolean force) throws RemoteFSException
	{
		ftpForceUTF8 = force;
	}
	
	public void setSecureFtp(boolean newSecureFtp)
	{
		secureFtp = newSecureFtp;
	}
	
	public boolean isSecureFtp()
	{
		return secureFtp;
	}
	
	public void setPassiveMode(boolean newPassiveMode) throws RemoteFSException
	{
		passiveMode = newPassiveMode;
	}

	public boolean isPassiveMode() throws RemoteFSException
	{
		return passiveMode;
	}
	
	/**
	 * Settings are copied into remoteFSBean only here, so changes made after connecting apply on
	 * the next connect.
	 */
	public void connect() throws RemoteFSException, IOException
	{
		remoteFSBean.setSecure(isSecureFtp());
		remoteFSBean.setProgressMonitor(this);
		remoteFSBean.setForceUTF8(isFtpForceUTF8());
		remoteFSBean.setPassiveMode(isPassiveMode());
		remoteFSBean.setPort(getFtpPort());
		remoteFSBean.connect(getFtpServer(), getFtpUser(), getFtpPassword());

		// The server's starting directory becomes the base for relative remote paths.
		baseDirectory = remoteFSBean.getDirectory();
	}
	
	public void disconnect()
	{
		try
		{
			remoteFSBean.disconnect();
		}
		catch (Exception ignore)
		{
		}
	}
	
	/**
	 * Uses the same settings as connect but sets no progress monitor and leaves baseDirectory
	 * unchanged.
	 */
	public void testConnection(AlbumBean engine) throws IOException, RemoteFSException
	{
		remoteFSBean.setSecure(isSecureFtp());
		remoteFSBean.setForceUTF8(isFtpForceUTF8());
		remoteFSBean.setPassiveMode(isPassiveMode());
		remoteFSBean.setPort(getFtpPort());
		remoteFSBean.testConnection(getFtpServer(), getFtpUser(), getFtpPassword());
	}

	public String getBaseDirectory() {
		return baseDirectory;
	}

	// path can be either relative to the ftp account or to the ftp root
	// this method will always return the absolute path
	private String toAbsolute(String path) {
		// Paths starting with "/" are already absolute; anything else is joined under
		// baseDirectory.
		if (path.startsWith("/"))
			return path;
		return IO.combinePaths(baseDirectory, path);
	}
	
	private String toRelative(String path)
	{
		if (!path.startsWith("/"))
			return path;
		String rel = IO.relativePath(path, baseDirectory);
		// A result starting with ".." lies outside baseDirectory, so the absolute path is kept.
		if (rel.startsWith(".."))
			return path;
		return rel;
	}

	/**
	 * When fullUpdate is false, files whose remote copy passes identical are skipped; otherwise
	 * every accepted file is sent.
	 */
	public void uploadAlbum(AlbumBean engine, boolean fullUpdate) throws ParameterException, RemoteFSException, IOException, OperationAbortedException {

		this.engine = engine;
		File dir = engine.getInterpretedOutputDirectory();
		if (!dir.isDirectory()) {
			throw new IOException(Msg.getString("publish.invalidOutputDirectoryError"));
		}
		processedFiles = 0;
		remoteFSBean.setProgressMonitor(this);

		String remoteDir = toAbsolute(engine.getRemoteDirectory());

		Map remoteFiles = null;
		if (!fullUpdate) {
			// Only a started event is fired for the comparison phase, so listeners can show that
			// it is running.
			AlbumBeanEvent eventObject = new AlbumBeanEvent(this, dir.getName(), Msg.getString("upload.comparingFilesInfo"), 1, 1, 1, 1);
			fireImageProcessingStarted(eventObject);
			// The offset must be known before scanning, because countFiles and uploadFiles both
			// call identical, which uses it.
			timeDifference = calcTimeDifference();
			remoteFiles = scanRemoteFiles(dir, remoteDir);
		}
		// The count uses the same filter and skip rule as the upload, so processedFiles can reach
		// totalFiles.
		totalFiles = countFiles(dir.listFiles(new UploadFileFilter()), remoteFiles);
		uploadFiles(dir.listFiles(new UploadFileFilter()), remoteFiles, remoteDir);
	}

	/**
	 * Uploads every given file with no comparison; remotePath may be relative to baseDirectory.
	 */
	public void uploadFiles(File[] filesDirs, String remotePath) throws RemoteFSException, IOException, OperationAbortedException {
		processedFiles = 0;
		totalFiles = countFiles(filesDirs, null);
		remoteFSBean.setProgressMonitor(this);
		uploadFiles(filesDirs, null, toAbsolute(remotePath));
	}

	/**
	 * @return The difference in milliseconds between the time on the server and on local host.
	 */
	private long calcTimeDifference() {
		File tempfile = null;
		long diff=0;
		try {
			// An empty temp file is uploaded, and its remote modification date is compared with
			// the local time taken just before the upload. If the server is 5000 ms ahead, diff is
			// 5000.
			tempfile = File.createTempFile("MileNixDateDiffTester", ".tmp");
			remoteFSBean.setDirectory(toAbsolute(engine.getRemoteDirectory()));
			Date localTime = new java.util.Date();
			remoteFSBean.putFile(tempfile, TIME_DIFF_TEST_NAME);
			// The listing is taken before the probe is removed, so it still contains the probe's
			// entry.
			RemoteFile[] files = remoteFSBean.getFiles();
			remoteFSBean.removeFile(TIME_DIFF_TEST_NAME);
			for (int i=0; i<files.length; i++) {
				if (files[i].getName().equals(TIME_DIFF_TEST_NAME)) {
					diff = files[i].getModificationDate().getTime()-localTime.getTime();
					break;
				}
			}
		} catch (IOException ex) {
			// On any failure the offset stays 0, and the comparison then uses the raw remote
			// times.
			ex.printStackTrace(System.err);
		} catch (RemoteFSException ex) {
			ex.printStackTrace(System.err);
		} finally {
			if (tempfile!=null)
				tempfile.delete();
		}
		return diff;
	}

	/**
	 * Depends on the remote working directory matching remotePath. Each subdirectory recursion
	 * ends with toParentDirectory to restore it for the remaining siblings.
	 */
	private void uploadFiles(File[] filesDirs, Map remoteFiles, String remotePath) throws RemoteFSException, IOException, OperationAbortedException {
		remoteFSBean.setDirectory(remotePath);
		for (int i = 0; i < filesDirs.length; i++) {
			if (!filesDirs[i].isDirectory()) {
				if (remoteFiles != null) {
					// Keys are the local File objects that scanRemoteFiles built from listFiles on
					// the same directories, so lookups match by path.
					Object o = remoteFiles.get(filesDirs[i]);
					if (o != null) {
						RemoteFile rf = (RemoteFile) o;
						if (identical(filesDirs[i], rf)) {
							continue;
						}
					}
				}
				
				// Arguments: parent folder name, file name, position within this folder and its
				// size, then overall position and total count.
				AlbumBeanEvent eventObject = new AlbumBeanEvent(this, filesDirs[i].getParentFile().getName(), filesDirs[i].getName(), i+1, filesDirs.length, processedFiles+1, totalFiles);
				fireImageProcessingStarted(eventObject);
				if (eventObject.isAborted()) {
					throw new OperationAbortedException();
				}
				// Up to 7 tries. After a failed try n the loop waits n*n seconds (1, 4, 9 ... 36
				// s), and the seventh IOException is rethrown. A RemoteFSException is not retried.
				for (int attempt=1; ; attempt++) {
					try {
						// In the first attempt, just put the file. In subsequent attempts, reconnect the connection just in case the error is
						// connection related, i.e. the server has closed the connection without us knowing it.
						if (attempt>1) {
							if (remoteFSBean.isConnected())
								remoteFSBean.disconnect();
							remoteFSBean.reconnect();
						}
						remoteFSBean.putFile(filesDirs[i], filesDirs[i].getName());
						break;
						
					} catch (IOException ex) {
						if (attempt>6) {
							throw ex;
						}
						System.err.println("Caught "+ex.toString()+" while uploading "+filesDirs[i]+". Attempt "+attempt);
						
						// Wait a while, longer for each attempt, before trying again
						try {
							Thread.currentThread();
							Thread.sleep(1000*attempt*attempt); 
						} catch (InterruptedException ignore) {}
					}
				}
				
				fireImageProcessingFinished(eventObject);
				// A listener can also abort from the finished event, stopping before the next
				// file.
				if (eventObject.isAborted())
					throw new OperationAbortedException();					
				// Only files actually sent are counted, matching how countFiles builds totalFiles.
				processedFiles++;
			}
			else {
				String newPath = IO.combinePaths(remotePath, filesDirs[i].getName());
				try {
					// A creation error is ignored because the directory may already exist; a real
					// failure surfaces when uploading into it.
					remoteFSBean.createDirectory(filesDirs[i].getName());
				} catch (RemoteFSException ignore) {}
				
				uploadFiles(filesDirs[i].listFiles(new UploadFileFilter()), remoteFiles, newPath);
				remoteFSBean.toParentDirectory();
			}
		}
	}

	/**
	 * Returns a map from local File to the remote entry of the same name, but only where the
	 * remote entry is a regular file. It recurses into folders that exist both locally and
	 * remotely, so files under a missing remote folder stay unmapped and get uploaded.
	 */
	private Map scanRemoteFiles(File dir, String remotePath) throws RemoteFSException, IOException {
		File[] filesDirs = dir.listFiles(new UploadFileFilter());
		Map localFiles = new HashMap();
		for (int i = 0; i < filesDirs.length; i++) {
			localFiles.put(filesDirs[i].getName(), filesDirs[i]);
		}
		Map remoteFiles = new HashMap();
		remoteFSBean.setDirectory(remotePath);
		RemoteFile[] filesDirs2 = remoteFSBean.getFiles();
		for (int i = 0; i < filesDirs2.length; i++) {
			
			RemoteFile remoteFile = filesDirs2[i];
			
			if (remoteFile.isFile() && localFiles.containsKey(remoteFile.getName())) {
				remoteFiles.put(localFiles.get(remoteFile.getName()), remoteFile);
			}
			else {
				File localFile = (File) localFiles.get(remoteFile.getName());
				
				if (localFile!= null && localFile.isDirectory()) {
					remoteFiles.putAll(scanRemoteFiles(localFile, IO.combinePaths(remotePath, remoteFile.getName())));
				}
			}
		}
		return remoteFiles;
	}

	/**
	 * Applies the same skip rule as uploadFiles. A null listing, such as from an unreadable
	 * directory, counts as 0.
	 */
	private int countFiles(File[] filesDirs, Map remoteFiles) {
		int counter = 0;
		if (filesDirs == null)
			return 0;
		for (int i = 0; i < filesDirs.length; i++) {
			if (!filesDirs[i].isDirectory()) {
				if (remoteFiles == null) {
					counter++;
				}
				else {
					Object o = remoteFiles.get(filesDirs[i]);
					if (o == null) {
						counter++;
					}
					else {
						RemoteFile rf = (RemoteFile) o;
						if (!identical(filesDirs[i], rf)) {
							counter++;
						}
					}
				}
			}
			else {
				counter += countFiles(filesDirs[i].listFiles(new UploadFileFilter()), remoteFiles);
			}
		}
		return counter;
	}

	/**
	 * Treated as current when sizes match and the offset-corrected remote time is strictly later
	 * than the local one. With remote 10000, offset 2000 and local 7000: 8000 > 7000, so the file
	 * is skipped; with local 8000 it is uploaded.
	 */
	private boolean identical(File local, RemoteFile remote) {
		long adjustedRemoteTime = remote.getModificationDate().getTime()-timeDifference;
		if (local.length() == remote.size() && adjustedRemoteTime > local.lastModified()) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Turns a failed condition into a ParameterException carrying msg.
	 */
	private void myAssert(boolean test, String msg) throws ParameterException {
		if (!test) throw new ParameterException(msg);
	}

	public synchronized void addUploadListener(AlbumBeanListener l) {
		// Duplicate listeners are ignored.
		Vector v = uploadListeners == null ? new Vector(2) : (Vector) uploadListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			uploadListeners = v;
		}
	}

	public synchronized void removeUploadListener(AlbumBeanListener l) {
		if (uploadListeners != null && uploadListeners.contains(l)) {
			Vector v = (Vector) uploadListeners.clone();
			v.removeElement(l);
			uploadListeners = v;
		}
	}

	protected void fireImageProcessingStarted(AlbumBeanEvent e) {
		if (uploadListeners != null) {
			Vector listeners = uploadListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++)
				((AlbumBeanListener) listeners.elementAt(i)).imageProcessingStarted(e);
		}
	}

	protected void fireImageProcessingFinished(AlbumBeanEvent e) {
		if (uploadListeners != null) {
			Vector listeners = uploadListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++)
				((AlbumBeanListener) listeners.elementAt(i)).imageProcessingFinished(e);
		}
	}

	protected void fireErrorOccured(Exception exception, File file) {
		if (uploadListeners != null) {
			Vector listeners = uploadListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++)
				((AlbumBeanListener) listeners.elementAt(i)).errorOccured(exception, file);
		}
	}

	protected void fireBytesTransferred(long bytes) {
		if (uploadListeners != null) {
			Vector listeners = uploadListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++)
				if (listeners.elementAt(i) instanceof UploadListener)
					((UploadListener) listeners.elementAt(i)).bytesTransferred(bytes);
		}
	}

	/* (non-Javadoc)
	 * @see info.cqs.remotefs.RemoteFSProgressMonitor#bytesTransferred(long)
	 */
	public void bytesTransferred(long bytes) {
		// Called by remoteFSBean, which connect, uploadAlbum and the public uploadFiles register
		// this object with as its progress monitor.
		fireBytesTransferred(bytes);
	}

}
