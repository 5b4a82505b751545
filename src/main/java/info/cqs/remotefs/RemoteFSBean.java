package info.cqs.remotefs;

import info.cqs.remotefs.annotations.AffectsDiskSpace;
import info.cqs.remotefs.annotations.RecoverFromIOException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import se.dradedex.milenix.Config;
import se.dradedex.util.IO;
import se.dradedex.util.Stopwatch;

/**
 * A wrapper class encapsulating an FTP or SFTP remote file system. Handles automatic
 * reconnection in case of connection timeouts for some calls.
 */
public class RemoteFSBean implements RemoteFSDelegate {
	private RemoteFS remoteFS = null;
	private boolean secure = false;
	private String currentDirectory = "";
	private String server;
	private String user;
	private String password;
	private final transient List<DiskSpaceListener> diskSpaceListeners = new ArrayList<DiskSpaceListener>();
	private DiskSpaceWatcher diskSpaceWatcher;

	/**
	 * Drops the "." and ".." entries from a listing.
	 */
	public static RemoteFileFilter noDotDotDotFileFilter = new RemoteFileFilter() {
		public boolean accept(RemoteFile rf) {
			String name = rf.getName();
			return !name.equals(".") && !name.equals("..");
		}
	};

	private RemoteFSBean() {
	}

	/**
	 * Returns a proxy instance which implements the RemoteFSDelegate interface with a protection
	 * proxy (spy) to handle autoreconnecting.
	 */
	public static RemoteFSDelegate createInstance() {
		// Callers must use the returned proxy; calling the bean directly bypasses reconnecting and
		// disk space events.
		RemoteFSBean target = new RemoteFSBean();
		return (RemoteFSDelegate) Proxy.newProxyInstance(target.getClass().getClassLoader(), target.getClass().getInterfaces(),
				new RemoteFSHandler(target));
	}

	public void setSecure(boolean sec) {
		if (sec != this.secure) {
			// Switching protocol disconnects and drops the current RemoteFS, so port, passive mode
			// and UTF8 settings made earlier are lost and must be set again.
			try {
				if (this.remoteFS != null && this.remoteFS.isConnected()) {
					this.remoteFS.disconnect();
				}
			} catch (Exception ex) {
			}
			this.remoteFS = null; // Reset any existing class on change
		}

		this.secure = sec;
	}

	public boolean isSecure() {
		return this.secure;
	}

	/**
	 * Created lazily on first use, as an FTP or SFTP instance depending on the secure flag.
	 */
	private RemoteFS getRemoteFS() throws RemoteFSException {
		if (this.remoteFS == null) {
			if (!this.secure) {
				this.remoteFS = RemoteFSFactory.getRemoteFS("ftp");
			} else {
				this.remoteFS = RemoteFSFactory.getRemoteFS("sftp");
			}
		}

		return this.remoteFS;
	}

	/**
	 * Test a connection and throw exceptions if it can't connect
	 * 
	 * @param server
	 * @param user
	 * @param password
	 * @throws java.io.IOException
	 * @throws info.cqs.remotefs.RemoteFSException
	 */
	public void testConnection(String server, String user, String password) throws IOException, RemoteFSException {
		// Leaves the connection closed on success.
		connect(server, user, password);
		if (!isConnected()) {
			throw new RemoteFSException("Not connected to server");
		}
		disconnect();
		if (isConnected()) {
			throw new RemoteFSException("Still connected to server");
		}
	}

	/**
	 * Sets the port which will be used when connecting to a server.
	 * 
	 * Should be set before a connect() is done.
	 * 
	 * @param portValue
	 */
	public void setPort(int portValue) throws RemoteFSException {
		getRemoteFS().setPort(portValue);
	}

	/**
	 * Returns the port used when connecting to a server.
	 * 
	 * @return int
	 * @throws RemoteFSException
	 */
	public int getPort() throws RemoteFSException {
		return getRemoteFS().getPort();
	}

	/**
	 * Set if the client should try to force UTF8.
	 * 
	 * @param forceUTF8
	 */
	public void setForceUTF8(boolean forceUTF8) throws RemoteFSException {
		getRemoteFS().setForceUTF8(forceUTF8);
	}

	public boolean isForceUTF8() throws RemoteFSException {
		return getRemoteFS().isForceUTF8();
	}

	/**
	 * Set true for passive mode, false for active mode.
	 * 
	 * @param passiveMode
	 */
	public void setPassiveMode(boolean passiveMode) throws RemoteFSException {
		getRemoteFS().setPassiveMode(passiveMode);
	}

	public boolean isPassiveMode() throws RemoteFSException {
		return getRemoteFS().isPassiveMode();
	}

	@RecoverFromIOException
	public String getDirectory() throws IOException, RemoteFSException {
		return getRemoteFS().getDirectory();
	}

	@RecoverFromIOException
	public void setDirectory(String directory) throws IOException, RemoteFSException {
		// An empty name changes nothing.
		if (directory.length() == 0) {
			return;
		}
		getRemoteFS().setDirectory(directory);

		// Keep track of the current directory string
		if (directory.startsWith("/")) {
			this.currentDirectory = directory;
		} else {
			this.currentDirectory = IO.combinePaths(this.currentDirectory, directory);
		}
	}

	@RecoverFromIOException
	public void toParentDirectory() throws RemoteFSException, IOException {
		getRemoteFS().toParentDirectory();

		// Keep track of the current directory string
		int lastSlashIndex = this.currentDirectory.lastIndexOf('/');
		if (lastSlashIndex == -1) {
			this.currentDirectory = "";
		} else if (lastSlashIndex == 0) {
			this.currentDirectory = "/";
		} else {
			this.currentDirectory = this.currentDirectory.substring(0, lastSlashIndex);
		}
	}

	@RecoverFromIOException
	@AffectsDiskSpace
	public void createDirectory(String name) throws IOException, RemoteFSException {
		getRemoteFS().createDirectory(name);
	}

	@RecoverFromIOException
	@AffectsDiskSpace
	public void removeDirectory(String name) throws IOException, RemoteFSException {
		getRemoteFS().removeDirectory(name);
	}

	/**
	 * Connect to a ftp site
	 * 
	 * @param server
	 * @param user
	 * @param password
	 * @throws java.io.IOException
	 * @throws info.cqs.remotefs.RemoteFSException
	 */
	public void connect(String server, String user, String password) throws IOException, RemoteFSException {
		// Try to connect to the ftp server
		getRemoteFS().connect(server, user, password);
		// Store the parameters so we can reconnect later if needed
		this.server = server;
		this.user = user;
		this.password = password;
		// A new login starts in the server's default directory, so nothing is restored on
		// reconnect until setDirectory is called.
		this.currentDirectory = "";
	}

	/**
	 * Abort a connection attempt
	 * 
	 * @throws info.cqs.remotefs.RemoteFSException
	 * @throws java.io.IOException
	 */
	public void abortConnect() throws RemoteFSException, IOException {
		getRemoteFS().abortConnect();
	}

	public void reconnect() throws RemoteFSException, IOException {
		getRemoteFS().connect(this.server, this.user, this.password);
		// With no tracked directory the session stays wherever the server places it after login.
		if (!"".equals(this.currentDirectory)) {
			getRemoteFS().setDirectory(this.currentDirectory);
		}
	}

	/**
	 * Disconnect from a ftp site
	 * 
	 * @throws java.io.IOException
	 * @throws info.cqs.remotefs.RemoteFSException
	 */
	public void disconnect() throws IOException, RemoteFSException {
		getRemoteFS().disconnect();
	}

	/**
	 * Check if connectet to a ftp site
	 * 
	 * @return true if connected, false otherwise
	 * @throws info.cqs.remotefs.RemoteFSException
	 */
	public boolean isConnected() throws RemoteFSException {
		return getRemoteFS().isConnected();
	}

	@RecoverFromIOException
	public RemoteFile[] getFiles() throws IOException, RemoteFSException {
		return getRemoteFS().getFiles();
	}
	
	@RecoverFromIOException
	public RemoteFile[] getFiles(String dir) throws IOException, RemoteFSException {
		return getRemoteFS().getFiles(dir);
	}

	@RecoverFromIOException
	public RemoteFile[] getFiles(RemoteFileFilter filter) throws IOException, RemoteFSException {
		// "." lists the current remote directory.
		return getFiles(".", filter);
	}

	@RecoverFromIOException
	public RemoteFile[] getFiles(String dir, RemoteFileFilter filter) throws IOException, RemoteFSException {
		// Called on the bean itself, not through the proxy, so the retry happens once at the outer
		// call.
		RemoteFile[] allFiles = getFiles(dir);
		LinkedList<RemoteFile> list = new LinkedList<RemoteFile>();
		for (int i = 0; i < allFiles.length; i++) {
			if (filter.accept(allFiles[i])) {
				list.addLast(allFiles[i]);
			}
		}
		return (RemoteFile[]) list.toArray(new RemoteFile[list.size()]);
	}

	@RecoverFromIOException
	@AffectsDiskSpace
	public void putFile(File file) throws IOException, RemoteFSException {
		getRemoteFS().putFile(file);
	}

	@RecoverFromIOException
	@AffectsDiskSpace
	public void putFile(File file, String path) throws IOException, RemoteFSException {
		getRemoteFS().putFile(file, path);
	}

	/**
	 * Not retried on IOException, since a retry would reuse the same InputStream.
	 */
	@AffectsDiskSpace
	public void put(InputStream in, String path) throws IOException, RemoteFSException {
		getRemoteFS().put(in, path);
	}

	/**
	 * Not retried on IOException, since a retry would write again into the same OutputStream.
	 */
	public void get(String remote, OutputStream out) throws IOException, RemoteFSException {
		getRemoteFS().get(remote, out);		
	}
	
	@RecoverFromIOException
	@AffectsDiskSpace
	public void removeFile(String filename) throws IOException, RemoteFSException {
		getRemoteFS().removeFile(filename);
	}

	public void setProgressMonitor(RemoteFSProgressMonitor progressMonitor) throws RemoteFSException {
		getRemoteFS().setProgressMonitor(progressMonitor);
	}

	@RecoverFromIOException
	public void rename(String from, String to) throws IOException, RemoteFSException {
		getRemoteFS().rename(from, to);
	}

	/**
	 * Check if a file exists.
	 */
	@RecoverFromIOException
	public boolean exists(String path) throws IOException, RemoteFSException {
		return getRemoteFS().exists(path);
	}

	/**
	 * Proxy invocation handler to wrap a java.lang.reflect.Proxy and automatically try to
	 * reinstantiate on stale connections.
	 */
	static class RemoteFSHandler implements InvocationHandler {
		RemoteFSBean bean;

		public RemoteFSHandler(RemoteFSBean bean) {
			this.bean = bean;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// The proxy passes the interface method, which carries no annotations; looking up the
			// same signature on the bean class lets the annotation checks below see this class's
			// markers.
			method = bean.getClass().getMethod(method.getName(), method.getParameterTypes());
			boolean autoRecover = method.isAnnotationPresent(RecoverFromIOException.class);
			boolean affectsDiskSpace = method.isAnnotationPresent(AffectsDiskSpace.class);
			// Interrupting a sleeping watcher restarts its 1000 ms wait, so a burst of
			// disk-changing calls yields one event after the last one.
			Thread watcher = bean.diskSpaceWatcher;
			if (affectsDiskSpace && watcher != null) {
				bean.diskSpaceWatcher.interrupt();
			}

			Stopwatch sw = new Stopwatch();
			sw.start();
			try {
				debug("Calling " + method.getName() + (autoRecover ? " with autorecover" : ""));
				return method.invoke(bean, args);
			} catch (InvocationTargetException e) {
				// The IOException may be wrapped several levels deep; the first one in the cause
				// chain decides whether recovery applies.
				Throwable cause = getEmbeddedIOException(e.getTargetException());
				if (autoRecover && cause instanceof IOException) {
					log("Caught " + cause + " when calling " + method.getName() + ". Reconnecting");
					try {
						// A failing disconnect is ignored because the session is being replaced
						// anyway; the call is retried exactly once, and a second failure
						// propagates unwrapped.
						if (bean.isConnected()) {
							try {
								bean.disconnect();
							} catch (IOException ce) {
								// ignore
							}
						}
						bean.reconnect();
						return method.invoke(bean, args);
					} catch (IOException oe) {
						throw oe;
					} catch (RemoteFSException oe) {
						throw oe;
					} catch (InvocationTargetException oe) {
						throw oe.getTargetException();
					}
				} else {
					throw e.getTargetException();
				}

			} catch (Exception e) {
				throw new RuntimeException("unexpected invocation exception: " + e.getMessage());
			} finally {
				debug("Done in " + sw);
				// Runs in finally, so even a failed disk-changing call schedules an event; a new
				// watcher starts only when none is still waiting.
				if (affectsDiskSpace && (bean.diskSpaceWatcher == null || !bean.diskSpaceWatcher.isAlive() || bean.diskSpaceWatcher.firing)) {
					bean.diskSpaceWatcher = new DiskSpaceWatcher(bean);
					bean.diskSpaceWatcher.start();
				}
			}
		}

		private Throwable getEmbeddedIOException(Throwable ex) {
			Throwable original = ex;
			do {
				if (ex instanceof IOException) {
					return (IOException) ex;
				}
			} while ((ex = ex.getCause()) != null);

			return original;
		}

		void log(String s) {
			System.out.println("RemoteFSHandler: " + s);
		}

		void debug(String s) {
			if (Config.getConfig().isDebugMode()) {
				System.out.println("RemoteFSHandler: " + s);
			}
		}

	}

	/**
	 * Add a DiskSpaceListener
	 */
	public void addDiskSpaceListener(DiskSpaceListener listener) {
		// Guarded because the watcher thread reads the list while firing events.
		synchronized (this.diskSpaceListeners) {
			this.diskSpaceListeners.add(listener);
		}
	}

	/**
	 * Remove a DiskSpaceListener
	 */
	public void removeDiskSpaceListener(DiskSpaceListener listener) {
		synchronized (this.diskSpaceListeners) {
			this.diskSpaceListeners.remove(listener);
		}
	}

	/**
	 * Fires an event to all registered Diskpace listeners
	 */
	private void fireDiskSpaceAffected(DiskSpaceEvent e) {
		// Listeners run while the lock is held, so add and remove calls from other threads wait
		// until every listener returns.
		synchronized (this.diskSpaceListeners) {
			for (DiskSpaceListener dsl : this.diskSpaceListeners) {
				dsl.diskSpaceAffected(e);
			}
		}
	}

	/**
	 * Watcher thread that completes after 1000 milliseconds, and then fires a DiskSpaceEvent. If it
	 * is interrupted it resets itself, i.e. completes from 0 milliseconds, and will thus only fire
	 * events in the case another operation is not started within the interval.
	 */
	private static class DiskSpaceWatcher extends Thread {
		private final RemoteFSBean bean;
		private volatile boolean firing = false;

		public DiskSpaceWatcher(RemoteFSBean bean) {
			super("Disk space watcher thread");
			this.bean = bean;
		}

		@Override
		public void run() {
			// Leaves the loop only after a full uninterrupted 1000 ms sleep.
			while (true) {
				try {
					sleep(1000);
					break;
				} catch (InterruptedException ex) {
				}
			}

			// Runs on the watcher thread, so listeners are called off the caller's thread.
			this.firing = true;
			this.bean.fireDiskSpaceAffected(new DiskSpaceEvent(this.bean, this.bean.server, this.bean.user, this.bean.password));
		}
	}
}
