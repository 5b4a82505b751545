/*
 * Extends the RemoteFS operations with reconnecting, a connection test, filtered listings,
 * protocol choice and disk space listeners; RemoteFSBean.createInstance returns it as a proxy.
 */
package info.cqs.remotefs;

import java.io.IOException;

public interface RemoteFSDelegate extends RemoteFS
	{
	public void reconnect() throws RemoteFSException, IOException;
	public void testConnection(String server, String user, String password) throws IOException, RemoteFSException;

	public RemoteFile[] getFiles(RemoteFileFilter filter) throws IOException, RemoteFSException;	

	public RemoteFile[] getFiles(String dir, RemoteFileFilter filter) throws IOException, RemoteFSException;	
	
	public void setSecure(boolean sec);

	public void addDiskSpaceListener(DiskSpaceListener listener);
	public void removeDiskSpaceListener(DiskSpaceListener listener);
	
	}
