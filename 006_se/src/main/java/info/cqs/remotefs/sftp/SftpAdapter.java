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
import java.util.Vector;

import javax.swing.JOptionPane;

/*****************************************************************
 * The SftpAdapter provides an adapter for accessing files on an SFTP server.
 * It uses the Jsch Java Secure Channel.
 *****************************************************************/
public class SftpAdapter implements RemoteFS
{

  /**
   * Read only when connect creates the session, so a new port takes effect on the next connect.
   */
  private int port = 22;
  /**
   * Only stored and returned. No SFTP call in this class reads it.
   */
  private boolean passiveMode;
  /**
   * Only stored and returned. toUTF8 and fromUTF8 return their input unchanged whatever this
   * holds.
   */
  private boolean forceUTF8;
  private boolean connected;
  private Session session = null;
  /**
   * Stays null until connect succeeds. Every directory and file method dereferences it, so connect
   * must come first.
   */
  private ChannelSftp channelSftp = null; 
	private SftpProgressMonitor monitor = null;

	public void setPort(int port) throws RemoteFSException 
	{
		this.port = port;
	}
	
	public int getPort() throws RemoteFSException 
	{
		return port;
	}

	
	public void setForceUTF8(boolean force) throws RemoteFSException 
	{
		this.forceUTF8 = force;
	}
	

	public boolean isForceUTF8() throws RemoteFSException 
	{
		return forceUTF8;
	}
	
	
	/**
	 * Sets the passive mode flag. The flag is only stored.
	 */
	public void setPassiveMode(boolean mode) throws RemoteFSException 
	{
		this.passiveMode = mode;
	}

	/**
	 * Gets the passive mode flag.
	 */
	public boolean isPassiveMode() throws RemoteFSException 
	{
		return passiveMode;
	}
	  
	/**
	 * Returns the current working directory on the connected server.
	 */
	public String getDirectory() throws RemoteFSException, IOException {
		// Catching Exception rather than SftpException also wraps failures from calling this
		// before connect.
		try {
			return channelSftp.pwd();
		} catch (Exception e) {
			throw new RemoteFSException(e);
		}
	}

	public void setDirectory(String directory) throws RemoteFSException, IOException {
	  try {
		  channelSftp.cd(toUTF8(directory));
	  } catch (SftpException e) {
		  throw new RemoteFSException(e);
	  }
	   
	}
	
	public void toParentDirectory() throws RemoteFSException, IOException {
		try {
			channelSftp.cd("..");
		  } catch (SftpException e) {
			  throw new RemoteFSException(e);
		  }
	}
  	
	public void createDirectory(String name) throws IOException, RemoteFSException {
		try {
			 channelSftp.mkdir(toUTF8(name));
		   } catch (SftpException e) {
			   throw new RemoteFSException(e);
		   }
	}
	
	/**
	 * Removes a directory. A RemoteFSException is thrown if this operation is not successful.
	 */
	public void removeDirectory(String name) throws IOException, RemoteFSException {
		try {
			channelSftp.rmdir(toUTF8(name));
		   } catch (SftpException e) {
			   throw new RemoteFSException(e);
		   }
	}
	
	/**
	 * Connects to the remote server on the configured port.
	 */
	public void connect(String server, String user, String password) throws IOException, RemoteFSException 
	{
		try 
		{
			JSch jsch = new JSch();
			// The password and UserInfo must be set before session.connect, because authentication
			// and host-key questions happen inside that call.
			session = jsch.getSession(user, server, port);
			session.setPassword(password); 
			UserInfo ui = new MyUserInfo(password); 
			session.setUserInfo(ui); 
			session.connect();
			Channel channel = session.openChannel("sftp");
			channel.connect();
			channelSftp = (ChannelSftp) channel; 
			// Set only after both the session and the sftp channel connect. On any failure it
			// stays false and the session is disconnected.
			connected = true;

		} catch (Exception e) {
			if (session != null)
				session.disconnect();
			throw new RemoteFSException(e);
		} 
	}
	
	/**
	 * Requires that connect has at least created a session. It does not reset the connected flag.
	 */
	public void abortConnect() 
	{
		session.disconnect();
	}
		
	/**
	 * Disconnects from the remote server. A RemoteFSException is thrown
	 * if not connected.
	 */
	public void disconnect() throws IOException, RemoteFSException 
	{
		if (connected)
		{
			connected = false;
			session.disconnect();
		}
		else
		{
			throw new RemoteFSException("Not connected to remote server");
		}
	}
	
	/**
	 * Returns true if the class has an active connection to the remote server.
	 */
	public boolean isConnected() throws RemoteFSException 
	{
		return connected;
	}
	
	
	/**
	 * Returns the list of all the remote files in the current path on the connected server
	 */
	public RemoteFile[] getFiles() throws IOException, RemoteFSException 
	{
		return getFiles(".");
	}
	
	/**
	 * Returns the list of all the remote files in the given path on the connected server
	 */
	public RemoteFile[] getFiles(String dir) throws IOException, RemoteFSException
	{
	  RemoteFile[] files;
		
		try {
			// An empty path means the current directory, so getFiles("") equals getFiles().
			if(dir.equals("")) dir = ".";
			dir = toUTF8(dir);
			Vector ls = channelSftp.ls(dir);
			// The array keeps the order of the entries returned by ls, one SftpFile per entry.
			files = new SftpFile[ls.size()];
			for (int i = 0; i < ls.size(); i++)
			{
				ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) ls.get(i);
				files[i] = new SftpFile(entry, this);
			}
			
			return files;
	   } catch (SftpException e) {
		   throw new RemoteFSException(e);
	   }
	}
	
	/**
	 * Uploads a file to the current remote server directory
	 */
	public void putFile(File file) throws IOException, RemoteFSException {
		putFile(file, file.getName());
	}
	
	/**
	 * Uploads a local file to the given remote path
	 */
	public void putFile(File file, String path) throws IOException, RemoteFSException 
	{
		file.getAbsolutePath();
		path = toUTF8(path);
		// OVERWRITE replaces an existing remote file of the same name instead of failing.
		int mode = ChannelSftp.OVERWRITE;
		// try-with-resources closes the local stream on success and on failure. A missing local
		// file surfaces as an unwrapped IOException.
		try (FileInputStream in = new FileInputStream(file)) {
			// monitor is set only by setProgressMonitor. Without it the upload reports no
			// progress.
			if(monitor != null)
			{
				channelSftp.put(in, path, monitor, mode);
			}
			else
			{
				channelSftp.put(in, path, mode);
			}
		} catch (SftpException e) {
			throw new RemoteFSException(e);
		}
	}
	
	/**
	 * Removes a file on the remote server.
	 */
	public void removeFile(String filename) throws IOException, RemoteFSException 
	{
		try {
			channelSftp.rm(toUTF8(filename));
		} catch (SftpException e) {
			throw new RemoteFSException(e);
		}
	}

	/**
	 * Sets the progress monitor
	 */
	public void setProgressMonitor(final RemoteFSProgressMonitor monitor) 
	{
		// Adapts the RemoteFSProgressMonitor to JSch. init resets the running total per transfer,
		// and count reports the cumulative total. For example, chunks of 32768 and 32768 report
		// 32768, then 65536. Returning true lets the transfer continue.
		this.monitor = new SftpProgressMonitor() {
			int bytesTransferred = 0;
			public void init(int op, String src, String dest, long max) {
				bytesTransferred = 0;
			}
			public boolean count(long count) {
				bytesTransferred += count;
				monitor.bytesTransferred(bytesTransferred);
				return true;
			}
			public void end() {
			}
		};
	}
	
	/**
	 * Answers JSch's prompts during connect. Password and passphrase prompts accept the stored
	 * password, with no key passphrase. Yes/no questions open a modal dialog, and the connection
	 * proceeds only on Yes, so a GUI display is needed.
	 */
	public static class MyUserInfo implements UserInfo { 
		  private String passwd; 

		  public MyUserInfo( String passwd) { 
		    this.passwd = passwd; 
		  } 

		  public String getPassword() { return passwd; } 

		  public boolean promptYesNo(String str){ 
			  int answer = JOptionPane.showConfirmDialog(null, str, "SFTP",
					  JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			  return answer == JOptionPane.YES_OPTION;
		 } 
		  
		  public String getPassphrase(){ return null; } 
		  public boolean promptPassphrase(String message){
			  return true;
		  }
		  public boolean promptPassword(String message){
		    return true;
		  }
		  public void showMessage(String message){ 
		    JOptionPane.showMessageDialog(null, message); 
		  } 
		}

	public void rename(String from, String to) throws RemoteFSException, IOException {
			
		try {
			channelSftp.rename(toUTF8(from), toUTF8(to));
		} catch (SftpException e) {
			throw new RemoteFSException(e);
		}
	}
	
	/**
	 * Returns the string unchanged. Every remote path in this class passes through it.
	 */
	String toUTF8(String s)
	{
		return s;
	}
	
	String fromUTF8(String s)
	{
		return s;
	}

	public boolean exists(String path) throws IOException, RemoteFSException
	{
		try {
			// Any SftpException, not only a missing path, yields false.
			if(channelSftp.stat(toUTF8(path)) != null) return true;
		} catch (SftpException e) {
			return false;
		}
		return false;
	}


}
