package se.dradedex.milenix;

import info.cqs.remotefs.DiskSpaceEvent;
import info.cqs.remotefs.DiskSpaceListener;
import info.cqs.remotefs.RemoteFSBean;
import info.cqs.remotefs.RemoteFSDelegate;
import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFSProgressMonitor;
import info.cqs.remotefs.RemoteFile;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

import se.dradedex.milenix.event.DeleteEvent;
import se.dradedex.milenix.event.UploadEvent;
import se.dradedex.milenix.event.UploadListener;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.IO;
import se.dradedex.util.Replacer;
import se.dradedex.util.Stopwatch;

public class UploadBean implements RemoteFSProgressMonitor {
	private static final String TIME_DIFF_TEST_NAME = "timedifftester";
	private static final String AUTOUNZIP_EXTENSION = "zipstream";
	private static final String ZIPPED_ALBUM_NAME = "album."+AUTOUNZIP_EXTENSION;
	private static final String ZIPPED_TEST_NAME = "test."+AUTOUNZIP_EXTENSION;
	private static final String FILETREE_NAME = ":filetree";

	transient private Vector uploadListeners;
	transient private Vector albumBeanListeners;

	private RemoteFSDelegate remoteFSBean = RemoteFSBean.createInstance();

	private long processedBytes;
	private long totalBytes;
	private UploadEvent eventObject;

	private AlbumBean engine;
	private String baseDirectory = "";

	// Cached variables
	private String ftpServer = "";
	private String ftpUser = "";
	private String ftpPassword = "";
	private boolean myjalbum;
	private boolean ftpForceUTF8 = false;
	private boolean secureFtp = false;
	private boolean passiveMode = true;
	private int ftpPort = 21;
	private boolean fireProgressEvents = true;
	private long timeDifference = 0L;

	private AccountProfile account;
	private String absoluteURL = null;

	public String getAbsoluteURL() {
		return absoluteURL;
	}

	public void setAbsoluteURL(String absoluteURL) {
		this.absoluteURL = absoluteURL;
	}

	/**
	 * Creates new UploadBean.
	 */
	public UploadBean() {
		remoteFSBean.addDiskSpaceListener(new DiskSpaceListener() {
			public void diskSpaceAffected(DiskSpaceEvent e) {
				try {
					if (SignInManager.getInstance().isSignedIn()) {
						String userName = SignInManager.getInstance().getUserName();
						AccountProfile account = AccountManager.getInstance().findMileNixAccountByUserName(userName);
						if (account!=null) {
							// The status panel is refreshed only when the change concerns the
							// signed-in account's server. Runtime errors are swallowed so they do
							// not reach whoever raised the event.
							if (account.getFtpServer().equals(e.serverName)) {
								MileNixContext.getInstance().getFrame().accountStatusPanel.updateAction.actionPerformed(null);
							}
						}
					}
				}
				catch (RuntimeException ex) {
					// Do nothing
				}				
			}
		});
	}

	/**
	 * Show a error dialog suitable for FTP errors. The message of the exception's
	 * cause is shown if there is one.
	 * @param owner owner of the dialog
	 * @param ex exception to represent as the error dialog
	 * @param messagePrefix message to display before the error, can be null
	 * @param title title of the dialog
	 */
	public static void showErrorDialog(Component owner, RemoteFSException ex, String messagePrefix, String title) {
		String message = messagePrefix!=null ? messagePrefix+": " : "";
		// The cause's message is preferred because it is usually the underlying server or network
		// error.
		message += ex.getCause()!=null ? ex.getCause().getMessage() : ex.getMessage();
		JOptionPane.showMessageDialog(owner, message, title, JOptionPane.ERROR_MESSAGE);
	}

	@Override
	protected void finalize() throws Throwable {
		if (remoteFSBean.isConnected()) {
			remoteFSBean.disconnect();
		}
	}

	public RemoteFSDelegate getRemoteFS() {
		return remoteFSBean;
	}

	public RemoteFSDelegate getRemoteFSBean() {
		return remoteFSBean;
	}

	/**
	 * Recursively deletes the contents of a remote directory and then the directory itself.
	 * @param remotePath absolute remote path of the directory to delete
	 * @throws RemoteFSException
	 * @throws IOException
	 */
	private void deleteDirectory2(String remotePath) throws RemoteFSException, IOException {
		remoteFSBean.setDirectory(remotePath);
		String relativeRemotePath = toRelative(remotePath);
		RemoteFile[] files = remoteFSBean.getFiles(RemoteFSBean.noDotDotDotFileFilter);
		for (int i=0; i<files.length; i++) {
			AlbumBeanEvent eventObject = new AlbumBeanEvent(this, relativeRemotePath, files[i].getName(), 0, 1, 0, 1);
			fireImageProcessingStarted(eventObject);
			// Checked before each entry is removed, so an abort leaves the remaining entries in
			// place.
			if (eventObject.isAborted()) {
				throw new OperationAbortedException();
			}
			String fullPath = IO.combinePaths(remotePath, files[i].getName());
			if (files[i].isDirectory()) {
				deleteDirectory2(fullPath);
			}
			else {				
				remoteFSBean.removeFile(fullPath);
			}
			fireImageProcessingFinished(eventObject);
		}
		// The directory is left before it is removed.
		remoteFSBean.toParentDirectory();
		remoteFSBean.removeDirectory(remotePath);
	}

	/**
	 * Delete a directory and all of it's contents from the remote system.
	 * @param remoteDir The remote path name for the directory to delete.
	 * @throws ParameterException Thrown if remoteDir is the ftp root directory.
	 * @throws RemoteFSException Thrown if some remote file or directory cannot be deleted.
	 * @throws IOException Thrown if an error occured.
	 */
	public void deleteDirectory(String remoteDir) throws ParameterException, RemoteFSException,IOException {
		// An empty path is refused so that the login directory itself is never the target.
		if (remoteDir.length()==0) {
			throw new ParameterException("Cannot delete ftp root (security)");
		}
		String remotePath = toAbsolute(remoteDir);
		try {
			// Succeeds for an empty directory; if it fails, the contents are removed one by one
			// and the directory after them.
			remoteFSBean.removeDirectory(remotePath);
		}
		catch (RemoteFSException ex) {
			// Removal failed, delete the contents one by one
			deleteDirectory2(remotePath);
		}
	}

	public void setFtpServer(String newFtpServer) {
		ftpServer = newFtpServer.trim();
		int colonIndex = ftpServer.indexOf("://");
		if (colonIndex!=-1) {
			ftpServer = ftpServer.substring(colonIndex + 3);
		}
	}
	public String getFtpServer() {
		return ftpServer;
	}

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

	public boolean isMyjalbum() {
		return myjalbum;
	}

	public void setMyjalbum(boolean myjalbum) {
		this.myjalbum = myjalbum;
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
	 * Sets the user name, password and ftp server properties using the
	 * information in <code>account</code>
	 * @param account an AccountProfile instance
	 */
	public void setAccountProperties(AccountProfile account) {
		// Copy properties to this bean
		Properties props;
		try {
			props = BeanBinder.getProperties(account);
		}
		catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		BeanBinder.setProperties(this,props);
		this.account = account;
	}

	/**
	 * Connect to a FTP server. Before connecting, setFtpUser, setFtpPassword and
	 * setFtpServer must have been called.
	 * @throws RemoteFSException if an error occured.
	 * @throws IOException if a network error occured.
	 */
	void connect() throws RemoteFSException,IOException {
		remoteFSBean.setSecure(isSecureFtp());
		remoteFSBean.setProgressMonitor(this);
		remoteFSBean.setForceUTF8(isFtpForceUTF8());
		remoteFSBean.setPassiveMode(isPassiveMode());
		remoteFSBean.setPort(getFtpPort());
		remoteFSBean.connect(getFtpServer(),getFtpUser(),getFtpPassword());
		// Relative remote paths are resolved against this login directory.
		baseDirectory = remoteFSBean.getDirectory();
	}

	/**
	 * Connect to the server of an account.
	 */
	public void connect(AccountProfile account) throws RemoteFSException,IOException {
		setAccountProperties(account);
		connect();
	}

	/**
	 * Disconnect from the FTP server.
	 */
	public void disconnect() {
		try {
			remoteFSBean.disconnect();
			// Reset the account;
			account = null;
			// If disconnect throws, account and absoluteURL keep their values.
			absoluteURL = null;
		}
		catch (Exception ex) {
			return;
		}
	}

	/**
	 * Returns true is this bean is connected to a FTP server.
	 * @return a boolean.
	 */
	public boolean isConnected() {
		try {
			return remoteFSBean.isConnected();
		}
		catch (RemoteFSException ex) {
			return false;
		}
	}

	public void testConnection(AlbumBean engine) throws IOException, RemoteFSException {
		remoteFSBean.setSecure(isSecureFtp());
		remoteFSBean.setForceUTF8(isFtpForceUTF8());
		remoteFSBean.setPassiveMode(isPassiveMode());
		remoteFSBean.setPort(getFtpPort());
		remoteFSBean.testConnection(getFtpServer(),getFtpUser(),getFtpPassword());
	}

	public String getBaseDirectory() {
		return baseDirectory;
	}

	private void deleteFiles(Set<RemoteFile> toDelete, String remoteDir) throws IOException, RemoteFSException {
		String lastPath = "";
		int fileNum = 1;
		for (RemoteFile rf : toDelete) {
			String newPath = IO.combinePaths(remoteDir, rf.getFullPath());
			int slashIndex = newPath.lastIndexOf('/');
			if (slashIndex>=0) {
				newPath = newPath.substring(0, slashIndex);
			}
			// Only changes directory when the parent differs from the previous file's; removeFile
			// below uses the bare name, so the current directory must be the file's parent.
			if (!newPath.equals(lastPath)) {
				remoteFSBean.setDirectory(newPath);
				lastPath = newPath;
			}
			String path = rf.getFullPath();
			// Event label is the file's relative parent, e.g. "slides/a.jpg" gives "slides"; a
			// top-level "a.jpg" stays "a.jpg".
			int i=path.lastIndexOf('/');
			if (i>0) {
				path = path.substring(0,i);
			}
			DeleteEvent eventObject = new DeleteEvent(this, path, Msg.get("upload.deletingUnusedFiles"), fileNum, toDelete.size());
			fireFileProcessingStarted(eventObject);
			if (eventObject.isAborted()) {
				throw new OperationAbortedException();
			}
			remoteFSBean.removeFile(rf.getName());
			fireFileProcessingFinished(eventObject);
			++fileNum;
		}
	}

	public static long getTotalSize(Set<RemoteFile> files, int clusterSize) {
		long total = 0;
		for (RemoteFile rf : files) {
			// Rounds each size up to whole clusters, e.g. 5000 bytes with 4096-byte clusters gives
			// 8192; a 0-byte file adds 0. clusterSize must be positive or the division throws.
			total += (rf.size()+(clusterSize-1))/clusterSize*clusterSize;
		}
		return total;
	}

	private InputStream processRSSFile(File f) throws IOException {
		String content = IO.readTextFile(f);
		// Without absoluteURL the file is sent unchanged, re-encoded as UTF-8.
		if (absoluteURL!=null) {
			Replacer r = new Replacer();
			r.add("$absoluteURL",absoluteURL);
			content = r.replace(content);
		}
		return new ByteArrayInputStream(content.getBytes("UTF-8"));
	}

	private String toAbsolute(String path) {
		if (path.startsWith("/")) return path;
		return IO.combinePaths(baseDirectory, path);
	}

	private String toRelative(String path) {
		if (!path.startsWith("/")) return path;
		String rel = IO.relativePath(path, baseDirectory);
		// A path outside the base directory is returned absolute.
		if (rel.startsWith("..")) {
			return path;
		}
		return rel;
	}

	public Set<RemoteFile> getExistingAlbumFiles(String remoteDirectory) throws IOException, RemoteFSException {
		remoteFSBean.setProgressMonitor(this);
		eventObject = new UploadEvent(this, "", Msg.get("upload.comparingFilesInfo"), 0, 1);

		String remoteDir = toAbsolute(remoteDirectory);
		try {
			// The manifest is preferred; the :filetree listing is only read when it cannot be
			// loaded, and its parse errors surface as RemoteFSException.
			AlbumManifest manifest = new AlbumManifest(remoteFSBean,remoteDir);
			return manifest.getContent();
		}
		catch (RemoteFSException ex) {
			// Manifest doens't exist, fall back to filetree
			try {
				Set<RemoteFile> existingFiles = getFileTree(remoteDir);
				return existingFiles;
			}
			catch (ParseException ex1) {
				ex1.printStackTrace(System.err);
				throw new RemoteFSException(ex1);
			}
		}
	}

	/**
	 * Reads the server's file tree listing for a remote directory.
	 * @param remoteDir absolute remote directory
	 * @return the files below remoteDir, with paths relative to it
	 */
	private Set<RemoteFile> getFileTree(String remoteDir) throws IOException, RemoteFSException, ParseException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		remoteFSBean.get(IO.combinePaths(remoteDir,FILETREE_NAME), bos);
		bos.flush();
		bos.close();
		byte[] rawbytes = bos.toByteArray();
		String content = new String(rawbytes,"UTF-8");
		Set<RemoteFile> files = new TreeSet<RemoteFile>();
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Scanner sc = new Scanner(content);
		// The +1 drops the slash after remoteDir, e.g. "/x/album" (8 chars) turns "/x/album/a.jpg"
		// into "a.jpg".
		int pathStart = remoteDir.length()+1;
		while(sc.hasNextLine()) {
			// Each line is: rights, owner, group, a number, size, a yyyyMMddHHmmss time, two more
			// fields, then the path. Lines whose rights start with 'd' are directories and are
			// skipped whole.
			String rights = sc.next();
			if (rights.charAt(0)=='d') {
				// Directory
				sc.nextLine(); // Skip directory
			}
			else {
				// Not a directory
				String owner = sc.next();
				String group = sc.next();
				String number = sc.next();
				long size = sc.nextLong();
				Date date = dateFormatter.parse(sc.next());
				String unknownField = sc.next();
				String weekday = sc.next();
				// The rest of the line keeps paths that contain spaces; substring(1) drops only
				// the separator left after the last token.
				String pathFromRoot = sc.nextLine().substring(1);
				files.add(new RemoteFileImpl(pathFromRoot.substring(pathStart),size,date.getTime()));
			}
		}
		return files;
	}

	public void uploadAlbum(AlbumBean engine, boolean fullUpdate) throws ParameterException,RemoteFSException,IOException,OperationAbortedException {
		this.engine = engine;
		File dir = engine.getInterpretedOutputDirectory();
		if (!dir.isDirectory()) throw new IOException(Msg.get("publish.invalidOutputDirectoryError"));

		processedBytes = 0;

		remoteFSBean.setProgressMonitor(this);
		eventObject = new UploadEvent(this, dir.getName(), Msg.get("upload.comparingFilesInfo"), 0, 1);
		String remoteDir = toAbsolute(engine.getRemoteDirectory());
		Set<File> skipFiles = new TreeSet<File>();

		// Find all files from local album dir
		Set<RemoteFile> newFiles = getAllFiles(new File[] {dir}, dir);
		Set<RemoteFile> existingFiles = new TreeSet<RemoteFile>();

		try {
			// Try to get existing contents from manifest file
			AlbumManifest manifest = new AlbumManifest(remoteFSBean,remoteDir);
			existingFiles = manifest.getContent();
			Set<RemoteFile> toDelete = new TreeSet<RemoteFile>();
			// Whatever the manifest lists but the local album no longer holds is removed from the
			// server.
			toDelete.addAll(existingFiles);
			toDelete.removeAll(newFiles);
			deleteFiles(toDelete, remoteDir);
			// The manifest file will now be wrong, delete it
			remoteFSBean.setDirectory(remoteDir);
			// Removed before any upload starts, so an upload that fails partway leaves no
			// manifest. The next run then falls back to comparing files on the server instead of
			// trusting a stale list.
			remoteFSBean.removeFile("manifest.jmf");

			// Calculate which files must be uploaded
			for (RemoteFile rf : existingFiles) {
				if (!fullUpdate && newFiles.contains(rf)) {
					File local = new File(dir, rf.getFullPath());
					// Local times are cut to whole seconds before comparing, e.g. 1700000000123 ms
					// becomes 1700000000000. album.rss is always sent again because its content is
					// rewritten with absoluteURL on each upload.
					if (local.lastModified()/1000*1000 == rf.getModificationDate().getTime()
							&& !local.getName().equals("album.rss")) {
						// It's already on the server
						skipFiles.add(local);
					}
				}
			}
		}
		catch (OperationAbortedException ex) {
			throw ex;
		}
		catch (Exception ex) {
			// Manifest not available use legacy mode
			// Find files that can be skipped

			// In full update mode nothing is compared, the folder is only made
			if (!fullUpdate) {
				fireFileProcessingStarted(eventObject);
				// Must run before findFilesToSkip, because identical() subtracts this offset from
				// server times.
				timeDifference = calcTimeDifference();
				skipFiles = findFilesToSkip(dir, remoteDir);
			}
			else {
				createDirectories(remoteDir);
			}
		}

		totalBytes = getTotalFileSize(dir.listFiles(new UploadFileFilter()),skipFiles);

		AlbumManifest manifest = new AlbumManifest(newFiles);

		Stopwatch uploadWatch = new Stopwatch("Upload");
		uploadWatch.start();

		if (Config.getConfig().isZipstreaming() && hasZipstreamingSupport()) {
			System.out.println("Zip stream support detected");
			uploadFilesZipped(toFileSet(dir.listFiles(new UploadFileFilter())),dir,skipFiles,remoteDir,manifest);
		}
		else {
			uploadFiles(toFileSet(dir.listFiles(new UploadFileFilter())),skipFiles,remoteDir);
			// We are done updating the files, manifest still needs to be written
			manifest.write(remoteFSBean, remoteDir);
		}

		System.out.println(uploadWatch);
	}

	/**
	 * Upload one or more files to the server. The path in the remote system
	 * must point to a pre-existing directory.
	 * @param filesDirs An array of files to upload.
	 * @param remotePath A relative or absolute remote path.
	 * @throws RemoteFSException if any error occured.
	 * @throws IOException if an I/O error occurs.
	 */
	public void uploadFiles(File[] filesDirs, String remotePath) throws RemoteFSException,IOException,OperationAbortedException {
		processedBytes = 0;
		totalBytes = getTotalFileSize(filesDirs,null);
		remoteFSBean.setProgressMonitor(this);
		uploadFiles(toFileSet(filesDirs),null,toAbsolute(remotePath));
	}

	private Set<File> toFileSet(File[] files) {
		TreeSet<File> set = new TreeSet<File>();
		for (File f : files) {set.add(f);}
		return set;
	}

	private void createDirectories(String path) throws IOException, RemoteFSException {
		if (!path.endsWith("/")) path = path + '/';
		boolean newPath = false;
		// For "/a/b" this checks "/a" and then "/a/b"; the empty prefix before the leading slash
		// is skipped.
		for (int i=0,fromIndex=0; (i = path.indexOf('/',fromIndex)) != -1; fromIndex = i+1) {
			String p = path.substring(0,i);
			if (p.length()==0)
				continue;
			// Once a directory has been created, all deeper ones must be created too
			if (newPath || !remoteFSBean.exists(p)) {
				remoteFSBean.createDirectory(p);
				newPath = true;
			}
		}
	}

	private long calcTimeDifference() {
		long diff = 0;
		try {
			try {
				remoteFSBean.setDirectory(toAbsolute(engine.getRemoteDirectory()));
			}
			catch (RemoteFSException ex) {
				createDirectories(toAbsolute(engine.getRemoteDirectory()));
			}
			Date localTime = new Date();
			String s = "The purpose of this file is to synchronize the clock of the server with Milenix. " +
					"It can be safely removed";
			byte[] bytes = s.getBytes("ISO-8859-1");
			ByteArrayInputStream in = new ByteArrayInputStream(bytes);
			remoteFSBean.put(in, TIME_DIFF_TEST_NAME);
			in.close();
			RemoteFile[] files = remoteFSBean.getFiles();
			// The listing is taken first, so the test file's time is known before it is removed.
			remoteFSBean.removeFile(TIME_DIFF_TEST_NAME);

			for (int i=0; i<files.length; i++) {
				if (files[i].getName().equals(TIME_DIFF_TEST_NAME)) {
					// Positive when the server clock runs ahead of this machine. The local time is
					// read before the put, so the transfer time is included in the offset.
					diff = files[i].getModificationDate().getTime() - localTime.getTime();
					return diff;
				}
			}
		}
		catch (IOException ex) {
			// Do nothing, the time diff will be 0
			ex.printStackTrace(System.err);
		}
		catch (RemoteFSException ex) {
			// Do nothing, the time diff will be 0
			ex.printStackTrace(System.err);
		}
		return diff;
	}

	private void uploadFiles(Set<File> filesDirs, Set<File> skipFiles, String remotePath) throws RemoteFSException,IOException,OperationAbortedException {
		if (skipFiles!=null) {
			filesDirs.removeAll(skipFiles);
		}
		remoteFSBean.setDirectory(remotePath);

		for (File f : filesDirs) {
			if (f.isDirectory()) {
				Set<File> children = toFileSet(f.listFiles(new UploadFileFilter()));
				// Remove all files from children that should be skipped
				if (skipFiles!=null) {
					children.removeAll(skipFiles);
				}
				try {
					// Failure is ignored so an existing directory does not stop the upload.
					remoteFSBean.createDirectory(f.getName());
				}
				catch (RemoteFSException ex) {
					// Directory may already exist, ignore
				}
				// Only recursion changes the current directory, so it is restored only then.
				if (children.size()>0) {
					String newPath = IO.combinePaths(remotePath,f.getName());
					uploadFiles(children,skipFiles,newPath);
					remoteFSBean.toParentDirectory();
				}
			}
			else {
				eventObject = new UploadEvent(this, f.getParentFile().getName(), f.getName(), processedBytes, totalBytes);
				fireFileProcessingStarted(eventObject);
				if (eventObject.isAborted()) {
					throw new OperationAbortedException();
				}

				// Retry upload up to 6 times, waiting longer and longer after each attempt
				int attempt = 1;
				while (true) {
					try {
						if (attempt>1) {
							// Reconnect from second attempt on and beyond
							if (remoteFSBean.isConnected()) remoteFSBean.disconnect();
							remoteFSBean.reconnect();
						}
						if (f.getName().equals("album.rss") && account!=null) {
							InputStream in = processRSSFile(f);
							remoteFSBean.put(in,f.getName());
							in.close();
						}
						else {
							remoteFSBean.putFile(f, f.getName());
						}
					}
					catch (IOException ex) {
						if (attempt>6) {
							throw ex;
						}
						System.err.println("Caught "+ex.toString()+" while uploading "+f+". Attempt "+attempt);
						// Waits attempt² seconds between tries: 1, 4, 9, 16, 25 and 36 s, so 91 s
						// in total before the seventh failure is rethrown. Only IOException is
						// retried; a RemoteFSException leaves the loop at once, and an interrupt
						// just cuts the wait short.
						try { Thread.sleep(1000*attempt*attempt); } catch (InterruptedException ex2) {}
						attempt++;
						continue;
					}
					break;
				}

				fireFileProcessingFinished(eventObject);
				if (eventObject.isAborted()) {
					throw new OperationAbortedException();
				}
				// Counted after the file is done; bytesTransferred adds the in-progress bytes on
				// top of this.
				processedBytes += f.length();
			}
		}
	}

	private void uploadZipEntry(String path, InputStream in, ZipOutputStream out, boolean fireEvents) throws IOException {
		ZipEntry ze = new ZipEntry(path);
		out.putNextEntry(ze);
		try {
			byte[] b = new byte[32*1024];
			int bytesRead = 0;
			// Starts from the bytes of files already finished, so progress counts up across the
			// whole album.
			eventObject.processedBytes = processedBytes;
			// read() returns -1 only at end of stream; a read of 0 bytes just loops again.
			while (bytesRead>=0) {
				bytesRead = in.read(b);				
				if (bytesRead>0) {
					out.write(b,0,bytesRead);
					if (fireEvents) {
						eventObject.processedBytes += bytesRead;
						fireFileProcessingProgress(eventObject);
					}
				}
			}
			out.closeEntry();
		}
		finally {
			// The input is closed even if writing fails; closeEntry is then skipped.
			in.close();			
		}
	}

	private void uploadFilesZipped(Set<File> filesDirs, File root, Set<File> skipFiles, ZipOutputStream out) throws RemoteFSException,IOException {
		if (skipFiles!=null) {
			filesDirs.removeAll(skipFiles);
		}

		for (File f : filesDirs) {
			if (f.isDirectory()) {
				Set<File> children = toFileSet(f.listFiles(new UploadFileFilter()));
				// Remove all files from children that should be skipped
				if (skipFiles!=null) {
					children.removeAll(skipFiles);
				}
				// The trailing '/' marks a directory entry. It is written even for an empty
				// directory so that it still exists after unpacking; the next putNextEntry closes
				// it.
				out.putNextEntry(new ZipEntry(IO.relativePath(f, root)+'/'));
				if (children.size()>0) {
					uploadFilesZipped(children,root,skipFiles,out);
				}
			}
			else {
				eventObject = new UploadEvent(this, f.getParentFile().getName(), f.getName(), processedBytes, totalBytes);
				fireFileProcessingStarted(eventObject);
				if (eventObject.isAborted()) {
					throw new OperationAbortedException();
				}

				String path = IO.relativePath(f, root);
				if (f.getName().equals("album.rss") && account!=null) {
					uploadZipEntry(path,processRSSFile(f),out,true);
				}
				else {
					uploadZipEntry(path,new FileInputStream(f),out,true);
				}
				fireFileProcessingFinished(eventObject);
				if (eventObject.isAborted()) {
					throw new OperationAbortedException();
				}
				processedBytes += f.length();
			}
		}
	}

	private void uploadFilesZipped(Set<File> filesDirs, File root, Set<File> skipFiles, String remotePath, final AlbumManifest manifest) throws RemoteFSException,IOException,OperationAbortedException {
		remoteFSBean.setDirectory(remotePath);
		PipedOutputStream out = new PipedOutputStream();
		// The pipe's buffer is small, so writing the zip and reading it for put() on one thread
		// would block once it fills. The putter thread drains it while this thread writes.
		final PipedInputStream in = new PipedInputStream(out);
		final Exception[] putError = new Exception[1];
		// Must run putter in different thread, pipe may become deadlocked
		Thread putterThread = new Thread("putter thread") {
			public void run() {
				try {
					// The putter counts compressed bytes on the wire, which differ from the
					// per-entry file bytes reported by uploadZipEntry. Muting bytesTransferred
					// while the zip is streamed keeps the two from overwriting each other's
					// progress.
					fireProgressEvents = false;
					remoteFSBean.put(in, ZIPPED_ALBUM_NAME);
				}
				catch (IOException ex) {
					ex.printStackTrace(System.err);
					putError[0] = ex;
				}
				catch (RemoteFSException ex) {
					ex.printStackTrace(System.err);
					putError[0] = ex;
				}
				finally {
					fireProgressEvents = true;
				}
			}
		};
		putterThread.start();
		ZipOutputStream zout = new ZipOutputStream(out);
		// Level 1 is the fastest deflate setting.
		zout.setLevel(1);
		try {
			uploadFilesZipped(filesDirs,root,skipFiles,zout);
			// The manifest goes into the same zip last, without progress events, so it is unpacked
			// along with the files it describes.
			uploadZipEntry("manifest.jmf",new ByteArrayInputStream(manifest.getBytes()),zout,false);
			zout.finish();
		}
		finally {
			// Closing the zip stream closes the pipe, which is how put() sees end of input. The
			// join then waits for the upload to end; errors in the putter are passed on to the
			// caller after it.
			zout.close();
			try {putterThread.join();} catch (InterruptedException ex) {}
		}
		if (putError[0] instanceof IOException) throw (IOException)putError[0];
		if (putError[0] != null) throw (RemoteFSException)putError[0];
	}

	/**
	 * Test if the current FTP server has Zipstreaming support.
	 * This is done by uploading an empty zip file containing a file called <randomname>.tmp
	 * @return true if the current server has zipstreaming support
	 * @throws IOException if an error occured
	 * @throws RemoteFSException if an error occured
	 */
	private boolean hasZipstreamingSupport() throws IOException, RemoteFSException {
		// Create a temporary file with a pseudo-random name
		String testFileName = ""+new Date().getTime()+".tmp";
		PipedOutputStream out = new PipedOutputStream();
		final PipedInputStream in = new PipedInputStream(out);
		// Must run putter in different thread, pipe may become deadlocked
		Thread putterThread = new Thread("putter thread") {
			public void run() {
				try {
					remoteFSBean.put(in, ZIPPED_TEST_NAME);
				}
				catch (IOException ex) {
					ex.printStackTrace(System.err);
				} catch (RemoteFSException ex) {
					ex.printStackTrace(System.err);
				}
			}
		};
		putterThread.start();
		ZipOutputStream zout = new ZipOutputStream(out);
		zout.setLevel(1); // Enable compression if supported
		try {
			zout.putNextEntry(new ZipEntry(testFileName));
			zout.closeEntry();
			zout.finish();
			zout.close();
		}
		catch (IOException ex) {
			// The test upload failed and stopped reading
			return false;
		}
		finally {
			try {putterThread.join();} catch (InterruptedException ex) {}
		}
		// Now check if the temp file was created or the zip file was unpacked
		try {
			remoteFSBean.removeFile(testFileName);
		}
		catch (RemoteFSException ex) {
			// Assume temp file wasn't there, remove zip file
			try {
				remoteFSBean.removeFile(ZIPPED_TEST_NAME);
			}
			catch (RemoteFSException ex2) {
				// The test upload itself failed
			}
			return false;
		}
		return true;
	}

	private Set<File> findFilesToSkip(File dir, String remotePath) throws RemoteFSException,IOException {
		return findFilesToSkip(dir, remotePath, new HashSet<File>());
	}

	private Set<File> findFilesToSkip(File dir, String remotePath, Set<File> skipFiles) throws RemoteFSException,IOException {
		File[] filesDirs = dir.listFiles(new UploadFileFilter());
		Map<String,File> localFiles = new HashMap<String,File>();

		for (File f : filesDirs) {
			localFiles.put(f.getName(), f);
		}
		try {
			// Assume there are no files on the remote side if remote path doens't exist
			remoteFSBean.setDirectory(remotePath);
		}
		catch (RemoteFSException ex) {
			createDirectories(remotePath);
			// A missing remote directory is created and nothing is skipped.
			return skipFiles;
		}
		RemoteFile[] rFiles = remoteFSBean.getFiles();
		for (RemoteFile remoteFile : rFiles) {
			// Matched by name within the same level only; directories found on both sides are
			// compared recursively.
			File localFile = localFiles.get(remoteFile.getName());
			if (remoteFile.isFile() && localFile!=null) {
				if (identical(localFile,remoteFile) && !localFile.getName().equals("album.rss")) {
					// It's already on the server
					skipFiles.add(localFile);
				}
			}
			else {
				// Recurse
				if (localFile!=null && localFile.isDirectory())
					findFilesToSkip(localFile, IO.combinePaths(remotePath,remoteFile.getName()), skipFiles);
			}
		}
		return skipFiles;
	}

	private long getTotalFileSize(File[] filesDirs, Set<File> skipFiles) {
		long size = 0;
		// A null listing from File.listFiles counts as 0 bytes.
		if (filesDirs==null) {
			return 0;
		}
		for (File f : filesDirs) {
			if (f.isDirectory()) {
				size += getTotalFileSize(f.listFiles(new UploadFileFilter()),skipFiles);
			}
			else if (skipFiles==null || !skipFiles.contains(f)) {
				// It isn't on the server
				size += f.length();
			}
		}
		return size;
	}	

	private Set<RemoteFile> getAllFiles(File[] filesDirs, File root) {
		return getAllFiles(filesDirs,new TreeSet<RemoteFile>(),root);
	}

	private Set<RemoteFile> getAllFiles(File[] filesDirs, Set<RemoteFile> allFiles, File root) {
		for (File f : filesDirs) {
			if (f.isDirectory()) {
				getAllFiles(f.listFiles(new UploadFileFilter()), allFiles, root);
			}
			else {
				// Only files are recorded, with paths relative to root; directories are implied by
				// them.
				allFiles.add(new RemoteFileImpl(f,root));
			}
		}
		return allFiles;
	}

	private boolean identical(File local, RemoteFile remote) {
		long adjustedRemoteTime = remote.getModificationDate().getTime()-timeDifference;
		return local.length() == remote.size() &&
				adjustedRemoteTime > local.lastModified();
	}

	private void myAssert(boolean test, String msg) throws ParameterException {
		if (!test) throw new ParameterException(msg);
	}

	public synchronized void addUploadListener(UploadListener l) {
		// Listener vectors are replaced, never changed in place, so the fire methods can walk
		// their snapshot without locking. Adding a listener twice has no effect.
		Vector v = uploadListeners == null ? new Vector(2) : (Vector)uploadListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			uploadListeners = v;
		}
	}

	public synchronized void removeUploadListener(UploadListener l) {
		if (uploadListeners != null && uploadListeners.contains(l)) {
			Vector v = (Vector)uploadListeners.clone();
			v.removeElement(l);
			uploadListeners = v;
		}
	}

	/**
	 * Adds a listener of the older kind: it is told deletions and the progress of each file as
	 * AlbumBeanEvents, counting kilobytes (or files being removed; a finished file counts at least
	 * one), and the bytes sent of the current file. An abort it asks for stops the upload.
	 */
	public synchronized void addUploadListener(final se.dradedex.milenix.UploadListener l) {
		addAlbumBeanListener(l);
		addUploadListener(new UploadListener() {
			public void fileProcessingStarted(UploadEvent e) {
				AlbumBeanEvent abe = toAlbumBeanEvent(e, 0);
				l.imageProcessingStarted(abe);
				if (abe.isAborted()) e.abortProcessing();
			}
			public void fileProcessingProgress(UploadEvent e) {
				l.bytesTransferred(e.processedBytes - processedBytes);
			}
			public void fileProcessingFinished(UploadEvent e) {
				AlbumBeanEvent abe = toAlbumBeanEvent(e, 1);
				l.imageProcessingFinished(abe);
				if (abe.isAborted()) e.abortProcessing();
			}
			public void errorOccured(Throwable t, File f) {
				l.errorOccured(t, f);
			}
		});
	}

	private AlbumBeanEvent toAlbumBeanEvent(UploadEvent e, int minDone) {
		if (e instanceof DeleteEvent) {
			DeleteEvent de = (DeleteEvent)e;
			return new AlbumBeanEvent(this, e.directory, e.msg, 1, 1, de.fileNum, de.totalFiles);
		}
		int done = (int)Math.max(minDone, e.processedBytes / 1024);
		return new AlbumBeanEvent(this, e.directory, e.msg, 1, 1, done, (int)Math.max(done, e.totalBytes / 1024));
	}

	protected void fireFileProcessingStarted(UploadEvent e) {
		if (uploadListeners != null) {
			Vector listeners = uploadListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++)
				((UploadListener)listeners.elementAt(i)).
				fileProcessingStarted(e);
		}
	}

	protected void fireFileProcessingProgress(UploadEvent e) {
		if (uploadListeners != null) {
			Vector listeners = uploadListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++)
				((UploadListener)listeners.elementAt(i)).
				fileProcessingProgress(e);
		}
	}

	protected void fireFileProcessingFinished(UploadEvent e) {
		if (uploadListeners != null) {
			Vector listeners = uploadListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++)
				((UploadListener)listeners.elementAt(i)).
				fileProcessingFinished(e);
		}
	}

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

	protected void fireImageProcessingStarted(AlbumBeanEvent e) {
		if (albumBeanListeners != null) {
			Vector listeners = albumBeanListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++)
				((AlbumBeanListener)listeners.elementAt(i)).
				imageProcessingStarted(e);
		}
	}

	protected void fireImageProcessingFinished(AlbumBeanEvent e) {
		if (albumBeanListeners != null) {
			Vector listeners = albumBeanListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++)
				((AlbumBeanListener)listeners.elementAt(i)).
				imageProcessingFinished(e);
		}
	}

	protected void fireErrorOccured(Exception exception, File file) {
		if (uploadListeners != null) {
			Vector listeners = uploadListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++)
				((UploadListener)listeners.elementAt(i)).
				errorOccured(exception, file);
		}
	}

	/* (non-Javadoc)
	 * @see info.cqs.remotefs.RemoteFSProgressMonitor#bytesTransferred(long)
	 */
	public void bytesTransferred(long bytes) {
		if (fireProgressEvents && eventObject != null) {
			eventObject.processedBytes = processedBytes + bytes;
			fireFileProcessingProgress(eventObject);
		}
	}

	static class UploadFileFilter implements FileFilter {
		private Pattern pattern;

		public UploadFileFilter(String ignorePattern) {
			this.pattern = Pattern.compile(ignorePattern);
		}

		public UploadFileFilter() {
			// Match nothing
			this.pattern = this.pattern = Pattern.compile("");
		}

		public boolean accept(File file) {
			String name = file.getName();
			Matcher m = pattern.matcher(name);
			// The default pattern "" only matches an empty name, so it excludes nothing. .jap,
			// .DS_Store and .milenix files are always left out.
			return !m.matches() && !name.endsWith(".jap") && !name.equals(".DS_Store") && !name.equals(".milenix");
		}
	}

	public PathFinder getPathFinder(AccountProfile account, AlbumBean engine) throws IOException, RemoteFSException {
		return new PathFinder(account,engine);
	}

	public class PathFinder {
		String resolvedWebRootDirectory;
		String resolvedRemoteDirectory;
		String resolvedAlbumURL;
		AccountProfile account;
		AlbumBean engine;
		
		private PathFinder(AccountProfile account, AlbumBean engine) throws IOException, RemoteFSException {
			this.account = account;
			this.engine = engine;
			// Resolution lists and checks the server, so a connection is required first.
			if (!isConnected()) throw new RuntimeException("Not connected");
			resolveDirectories();
			resolveAlbumURL();
		}

		private void resolveDirectories() throws IOException, RemoteFSException {
			String webRootDirectory = account.getFtpWebRootDirectory();
			// "VALUE_UNSET" means no web root was set. The first listed directory with a common
			// web root name wins; if none matches, the web root is "".
			if (webRootDirectory.equals("VALUE_UNSET")) {
				// Try to resolve automatically
				resolvedWebRootDirectory = "";
				RemoteFile[] files = remoteFSBean.getFiles(UploadBean.this.toAbsolute(UploadBean.this.getBaseDirectory()));
				Set<String> webRootNames = new HashSet<String>();
				webRootNames.add("public_html");
				webRootNames.add("htdocs");
				webRootNames.add("wwwroot");
				webRootNames.add("httpdocs");
				webRootNames.add("www");
				for (RemoteFile f : files) {
					if (f.isDirectory() && webRootNames.contains(f.getName())) {
						resolvedWebRootDirectory = f.getName();
						break;
					}
				}
			}
			else {
				resolvedWebRootDirectory = webRootDirectory;
			}

			String remoteDirectory = engine.getRemoteDirectory();
			// The album's remote directory setting is used only if it is non-empty and already
			// exists. Otherwise it is the web root plus the project folder name, e.g.
			// "public_html" and project "Holiday" give "public_html/Holiday".
			if (remoteDirectory.length()>0 && remoteFSBean.exists(UploadBean.this.toAbsolute(remoteDirectory))) {
				// The directory setting in MileNix exists
				resolvedRemoteDirectory = remoteDirectory;
			}
			else {
				String projectName = new File(engine.getDirectory()).getName();
				resolvedRemoteDirectory = IO.combinePaths(resolvedWebRootDirectory, projectName);
			}
		}

		private void resolveAlbumURL()  {
			String uri = IO.relativePath(resolvedRemoteDirectory, resolvedWebRootDirectory);
			// Leaves resolvedAlbumURL null.
			if (uri.startsWith("..")) {
				// Can't calculate url, since the resolved remote directory doesn't seem to be directly under the web root
				// Can happen if the milenix dir setting contains a
				// relative directory ".." or if the web root dir setting contains a directory below the web root
				return;
			}

			if (uri.equals(".")) {
				uri = "";
			}

			// A non-default index page name is added to the URL, e.g. "Holiday" with "start" and
			// ".html" gives "Holiday/start.html".
			if (!"index".equals(engine.getIndexPageName())) {
				uri = IO.combinePaths(uri,engine.getIndexPageName()+engine.getPageExtension());
			}
			resolvedAlbumURL = IO.combinePaths(account.getWebRootURL(),uri);
		}

		public String getResolvedWebRootDirectory() {
			return resolvedWebRootDirectory;
		}

		public String getResolvedRemoteDirectory() {
			return resolvedRemoteDirectory;
		}

		public String getResolvedAlbumURL() {
			return resolvedAlbumURL;
		}

		public boolean albumExists() throws IOException, RemoteFSException {
			try {
				return remoteFSBean.exists(UploadBean.this.toAbsolute(resolvedRemoteDirectory));
			}
			catch (RemoteFSException ex) {
				// If exists() throws, the path counts as existing only when it can be listed.
				try {
					// Use getFiles() as workaround, exception means directory is missing
					remoteFSBean.getFiles(UploadBean.this.toAbsolute(resolvedRemoteDirectory));
					return true;
				}
				catch (RemoteFSException ex2) {
					return false;
				}
			}
		}

	}

}
