package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFSDelegate;
import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import se.dradedex.util.IO;

/**
 * The list of the files of a published album, kept in the album's folder on the server as
 * "manifest.jmf": one line per file, "seconds&lt;TAB&gt;size&lt;TAB&gt;path" in UTF-8, where seconds is
 * the time of the file's last change and path is below the album folder.
 */
public class AlbumManifest {
    private static final String NAME = "manifest.jmf";

    private Set<RemoteFile> content;

    /**
     * Creates the manifest of the given files.
     */
    public AlbumManifest(Set<RemoteFile> files) {
        content = files;
    }

    /**
     * Reads the manifest of an album on the server.
     * @param fs the connected file system
     * @param remoteDir the album folder
     * @throws RemoteFSException if there is no manifest or it cannot be read
     */
    public AlbumManifest(RemoteFSDelegate fs, String remoteDir) throws RemoteFSException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fs.get(IO.combinePaths(remoteDir, NAME), out);
        content = new TreeSet<RemoteFile>();
        BufferedReader in = new BufferedReader(new StringReader(new String(out.toByteArray(), "UTF-8")));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.split("\t", 3);
                if (fields.length == 3) {
                    content.add(new RemoteFileImpl(fields[2], Long.parseLong(fields[1]), Long.parseLong(fields[0]) * 1000));
                }
            }
        } catch (NumberFormatException ex) {
            throw new RemoteFSException(ex);
        }
    }

    /**
     * Returns the files the manifest lists.
     */
    public Set<RemoteFile> getContent() {
        return content;
    }

    /**
     * Returns the manifest as it is stored.
     */
    public byte[] getBytes() throws IOException {
        StringBuffer buf = new StringBuffer();
        for (Iterator<RemoteFile> it = content.iterator(); it.hasNext();) {
            RemoteFile rf = it.next();
            buf.append(rf.getModificationDate().getTime() / 1000).append('\t').append(rf.size()).append('\t')
                    .append(rf.getFullPath()).append('\n');
        }
        return buf.toString().getBytes("UTF-8");
    }

    /**
     * Stores the manifest in an album folder on the server.
     */
    public void write(RemoteFSDelegate fs, String remoteDir) throws RemoteFSException, IOException {
        fs.put(new ByteArrayInputStream(getBytes()), IO.combinePaths(remoteDir, NAME));
    }
}
