package info.cqs.remotefs;

import info.cqs.remotefs.ftp.FtpAdapter;
import info.cqs.remotefs.sftp.SftpAdapter;

/**
 * Makes the remote file system for a protocol.
 */
public class RemoteFSFactory {

    /**
     * @param protocol "ftp" or "sftp"
     * @return a new, unconnected remote file system
     * @throws RemoteFSException for any other protocol
     */
    public static RemoteFS getRemoteFS(String protocol) throws RemoteFSException {
        if ("ftp".equals(protocol)) {
            return new FtpAdapter();
        }
        if ("sftp".equals(protocol)) {
            return new SftpAdapter();
        }
        throw new RemoteFSException("Unsupported protocol: " + protocol);
    }
}
