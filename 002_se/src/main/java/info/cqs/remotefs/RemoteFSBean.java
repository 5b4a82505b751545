/*
 * Wraps a lazily created RemoteFS and hands it out through a dynamic proxy built by
 * createInstance. The secure flag decides whether the RemoteFS is made for "ftp" or "sftp".
 * connect stores the server, user and password, and setDirectory and toParentDirectory keep a copy
 * of the working directory. The proxy's handler times every call. For methods marked
 * RecoverFromIOException, when an IOException appears anywhere in the cause chain, the handler
 * disconnects, reconnects with the stored credentials and directory, and retries the call once.
 */
package info.cqs.remotefs;

import info.cqs.remotefs.annotations.RecoverFromIOException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedList;

import se.dradedex.milenix.Config;
import se.dradedex.util.IO;
import se.dradedex.util.Stopwatch;

/**
 * A bean-like interface to a remote file system.
 * Supports reconnection and autorecovery of methods annotated with RecoverFromIOException.
 */
public class RemoteFSBean implements RemoteFSDelegate
	{
	/**
	 * Created on first use by getRemoteFS and dropped when setSecure changes the protocol; the
	 * delegating methods reach it only through getRemoteFS, so none of them sees null.
	 */
	private RemoteFS remoteFS = null;
	private boolean secure = false; // Default to an insecure connection
	/**
	 * Working directory as tracked by this bean, which reconnect uses to return to it; empty means
	 * none has been set since the last connect.
	 */
	private String currentDirectory = "";

	/**
	 * Saved by connect so that reconnect can log in again; they stay null until connect has
	 * succeeded once.
	 */
	private String server, user, password;

	private RemoteFSBean()
		{
		}
	
	/**
	 * Returns a delegated instance of RemoteFSBean.
	 * 
	 * @return The delegated instance
	 */
	public static RemoteFSDelegate createInstance()
		{
		RemoteFSBean target = new RemoteFSBean();
		// The proxy implements every interface RemoteFSBean declares, so callers' RemoteFSDelegate
		// calls pass through RemoteFSHandler instead of reaching the bean directly.
		return (RemoteFSDelegate)Proxy.newProxyInstance(target.getClass().getClassLoader(),
				target.getClass().getInterfaces(), new RemoteFSHandler(target));
		}
	
	/**
	 * Call this before setPort, setPassiveMode or setForceUTF8, since those act on the RemoteFS
	 * held at the time and a protocol change discards it; setting the current value again keeps
	 * the existing connection.
	 */
	public void setSecure(boolean sec)
		{
		if (sec != secure)
			{
			if (remoteFS != null)
				{
				// A failed disconnect is ignored so the protocol can still be switched.
				try { if (remoteFS.isConnected()) remoteFS.disconnect(); } catch (Exception ex) {};
				}
			remoteFS = null;
			}
		secure = sec;
		}

	public boolean isSecure()
		{
		return secure;
		}

	private RemoteFS getRemoteFS() throws RemoteFSException
		{
		if (remoteFS == null)
			{
			if (!secure)
				remoteFS = RemoteFSFactory.getRemoteFS("ftp");
			else
				remoteFS = RemoteFSFactory.getRemoteFS("sftp");
			}

		return remoteFS;
		}

	public void testConnection(String server, String user, String password) throws IOException, RemoteFSException
		{
		// These calls go to this bean directly, not through the proxy, so no recovery is tried and
		// a failure in connect propagates as is.
		connect(server, user, password);
		if (!isConnected())
			throw new RemoteFSException("Not connected to server");
		disconnect();
		if (isConnected())
			throw new RemoteFSException("Still connected to server");
		}

	public void setPort(int i) throws RemoteFSException
		{
		getRemoteFS().setPort(i);

		}

	public int getPort() throws RemoteFSException
		{
		return getRemoteFS().getPort();
		}

	public void setForceUTF8(boolean force) throws RemoteFSException
		{
		getRemoteFS().setForceUTF8(force);
		}

	public boolean isForceUTF8() throws RemoteFSException
		{
		return getRemoteFS().isForceUTF8();
		}

	public void setPassiveMode(boolean mode) throws RemoteFSException
		{
		getRemoteFS().setPassiveMode(mode);
		}

	public boolean isPassiveMode() throws RemoteFSException
		{
		return getRemoteFS().isPassiveMode();
		}

	@RecoverFromIOException
	public String getDirectory() throws IOException, RemoteFSException
		{
		return getRemoteFS().getDirectory();
		}

	@RecoverFromIOException
	public void setDirectory(String directory) throws IOException, RemoteFSException
		{
		if (directory.length() == 0)
			return;

		// The remote change comes first, so if it throws, the tracked directory is left as it was.
		getRemoteFS().setDirectory(directory);

		if (directory.startsWith("/"))
			currentDirectory = directory;
		else
			currentDirectory = IO.combinePaths(currentDirectory, directory);
		}

	@RecoverFromIOException
	public void toParentDirectory() throws RemoteFSException, IOException
		{
		// Tracking below is updated only after the remote call has returned without throwing.
		getRemoteFS().toParentDirectory();
		
		// Drops the last segment: "/www/img" becomes "/www"; "/www" becomes "/"; "img" becomes "".
		int lastSlashIndex = currentDirectory.lastIndexOf('/');
		if (lastSlashIndex == -1)
			currentDirectory = "";
		else if (lastSlashIndex == 0)
			currentDirectory = "/";
		else
			currentDirectory = currentDirectory.substring(0, lastSlashIndex);
		}

	@RecoverFromIOException
	public void createDirectory(String name) throws IOException, RemoteFSException
		{
		getRemoteFS().createDirectory(name);
		}

	@RecoverFromIOException
	public void removeDirectory(String name) throws IOException, RemoteFSException
		{
		getRemoteFS().removeDirectory(name);
		}

	public void connect(String server, String user, String password) throws IOException, RemoteFSException
		{
		getRemoteFS().connect(server, user, password);

		this.server = server;
		this.user = user;
		this.password = password;

		// A fresh connection starts in the server's default directory, so a later reconnect
		// restores nothing until setDirectory is called.
		currentDirectory = "";
		}

	public void abortConnect() throws RemoteFSException, IOException
		{
		getRemoteFS().abortConnect();
		}

	public void reconnect() throws RemoteFSException, IOException
		{
		// Precondition: connect must have succeeded once, because this reuses the credentials it
		// stored.
		getRemoteFS().connect(server, user, password);

		if (!"".equals(currentDirectory))
			getRemoteFS().setDirectory(currentDirectory);
		}

	public void disconnect() throws IOException, RemoteFSException
		{
		getRemoteFS().disconnect();
		}

	public boolean isConnected() throws RemoteFSException
		{
		return getRemoteFS().isConnected();
		}

	@RecoverFromIOException
	public RemoteFile[] getFiles() throws IOException, RemoteFSException
		{
		return getRemoteFS().getFiles();
		}

	@RecoverFromIOException
	public RemoteFile[] getFiles(String dir) throws IOException, RemoteFSException
		{
		return getRemoteFS().getFiles(dir);
		}

	@RecoverFromIOException
	public RemoteFile[] getFiles(RemoteFileFilter filter) throws IOException, RemoteFSException
		{
		return getFiles(".", filter);
		}

	@RecoverFromIOException
	public RemoteFile[] getFiles(String dir, RemoteFileFilter filter) throws IOException, RemoteFSException
		{
		// This calls the bean's own getFiles, not the proxy, so recovery happens only once, for
		// the outer call; accepted entries keep their listed order.
		RemoteFile allFiles[] = getFiles(dir);
		LinkedList list = new LinkedList();
		for (int i = 0; i < allFiles.length; i++)
			{
			if (filter.accept(allFiles[i]))
				list.addLast(allFiles[i]);
			}
		return (RemoteFile[])list.toArray(new RemoteFile[list.size()]);
		}

	@RecoverFromIOException
	public void putFile(File file) throws IOException, RemoteFSException
		{
		getRemoteFS().putFile(file);
		}

	@RecoverFromIOException
	public void putFile(File file, String path) throws IOException, RemoteFSException
		{
		getRemoteFS().putFile(file, path);
		}
	
	public void put(InputStream in, String path) throws IOException, RemoteFSException
		{
		getRemoteFS().put(in, path);;
		}
	
	public void get(String path, OutputStream out) throws IOException, RemoteFSException
		{
		getRemoteFS().get(path, out);
		}

	@RecoverFromIOException
	public void removeFile(String filename) throws IOException, RemoteFSException
		{
		getRemoteFS().removeFile(filename);
		}

	public void setProgressMonitor(RemoteFSProgressMonitor monitor) throws RemoteFSException
		{
		getRemoteFS().setProgressMonitor(monitor);
		}

	@RecoverFromIOException
	public void rename(String from, String to) throws IOException, RemoteFSException
		{
		getRemoteFS().rename(from, to);
		}
	
	@RecoverFromIOException
	public boolean exists(String path) throws IOException, RemoteFSException
		{
		return getRemoteFS().exists(path);
		}

	/**
	 * Removes the "." and ".." entries from a listing when passed to a filtered getFiles.
	 */
	public static RemoteFileFilter noDotDotDotFileFilter = new RemoteFileFilter()
		{
		public boolean accept(RemoteFile rf)
			{
			String name = rf.getName();
			return !name.equals(".") && !name.equals("..");
			}
		};

	/**
	 * Routes each proxy call to the bean, times it, and retries a recoverable call once after
	 * reconnecting.
	 */
	static class RemoteFSHandler implements InvocationHandler
		{
		RemoteFSBean bean;
		
		public RemoteFSHandler(RemoteFSBean bean)
			{
			this.bean = bean;
			}
		
		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable
			{
			// The proxy passes the interface's Method, which lacks the bean's
			// RecoverFromIOException annotation, so the bean's method with the same signature is
			// looked up instead.
			method = bean.getClass().getMethod(method.getName(), method.getParameterTypes());

			boolean autoRecover = method.isAnnotationPresent(RecoverFromIOException.class);

			Stopwatch sw = new Stopwatch();
			sw.start();
			try
				{
				debug("Calling " + method.getName() + (autoRecover ? " with autorecover" : ""));
				return method.invoke(bean, args);
				}
			catch (InvocationTargetException e)
				{
				// An IOException wrapped inside another exception, such as a RemoteFSException
				// whose cause is an IOException, still counts as recoverable.
				Throwable cause = getEmbeddedIOException(e.getTargetException());
				if (!autoRecover || !(cause instanceof IOException))
					throw e.getTargetException(); // Not an exception we're interested in. Pass it on.

				// Exception intended for auto-recovery. Do this now
				log("Caught " + cause + " when calling " + method.getName() + ". Reconnecting");
				// Only one retry is made; an exception from reconnect or from the retry leaves
				// without another attempt, and a retry failure is unwrapped from
				// InvocationTargetException.
				try
					{
					// A failed disconnect is ignored so that reconnect still runs.
					if (bean.isConnected()) // Try to be nice
						{
						try { bean.disconnect(); } catch (IOException ex) {};
						}
					
					bean.reconnect(); // Will take care of directory changes as well
					
					// Try the method one more time
					return method.invoke(bean, args);
					}
				catch (IOException ex)
					{
					throw ex;
					}
				catch (RemoteFSException ex)
					{
					throw ex;
					}
				catch (InvocationTargetException ex)
					{
					throw ex.getTargetException();
					}
				}
			catch (Exception e)
				{
				// Reached for reflection failures of the first call, such as
				// IllegalAccessException; exceptions thrown from the recovery branch above are not
				// caught by this clause.
				throw new RuntimeException("unexpected invocation exception: " + e.getMessage());
				}
			finally
				{
				debug("Done in " + sw);
				}
			}

		/**
		 * Get the first IOException in the cause chain, or the
		 * exception itself if there is none
		 * @param ex The exception to inspect
		 * @return The embedded IOException or the original exception
		 */
		private Throwable getEmbeddedIOException(Throwable ex)
			{
			// Example: a RemoteFSException whose cause is a SocketException yields the
			// SocketException; a chain with no IOException returns the starting exception, which
			// invoke then rethrows without recovery.
			Throwable original = ex;
			do
				{
				if (ex instanceof IOException)
					return ex;
				} while((ex = ex.getCause()) != null);
			
			return original;
			}
		
		/**
		 * Always printed, unlike debug, which prints only when the configuration is in debug mode.
		 */
		void log(String s)
			{
			System.out.println("RemoteFSHandler: " + s);
			}
		void debug(String s)
			{
			if (Config.getConfig().isDebugMode())
				System.out.println("RemoteFSHandler: " + s);
			}
		}

	}
