package info.cqs.remotefs.ftp;

import com.enterprisedt.net.ftp.FTPFile;

import info.cqs.remotefs.RemoteFile;

/**
 * An entry of an FTP directory listing.
 */
public class FtpFile extends RemoteFile {
    private boolean directory;
    private boolean link;

    /**
     * @param file one entry as the FTP client parsed it
     */
    public FtpFile(FTPFile file) {
        name = file.getName();
        size = file.size();
        // A listing gives one time, the last change.
        creationDate = file.lastModified();
        modificationDate = file.lastModified();
        directory = file.isDir();
        link = file.isLink();
    }

    /**
     * @see info.cqs.remotefs.RemoteFile#isDirectory()
     */
    public boolean isDirectory() {
        return directory;
    }

    /**
     * @see info.cqs.remotefs.RemoteFile#isLink()
     */
    public boolean isLink() {
        return link;
    }
}
