package info.cqs.remotefs.sftp;

import com.jcraft.jsch.ChannelSftp;

import info.cqs.remotefs.RemoteFile;

import java.util.Date;
import java.util.StringTokenizer;

/**
 * Class to represent a file or directory entry on
 * a sftp server. Only allows UNIX style listings.
 */

public class SftpFile extends RemoteFile {

	private String line;
	private boolean parsed = false;
	private String permissions;
	private int count;
	private String owner;
	private String group;

	/**
	 * Create a new file entry.
	 * @param entry one entry from a directory listing 
	 */
	public SftpFile(ChannelSftp.LsEntry entry) {
		name = entry.getFilename();
		this.line = entry.getLongname();
		// Parsing happens eagerly, so a long name with too few tokens or a non-numeric count or
		// size makes the constructor throw.
		parseUnixLine(line);
	}

	/**
	 * Create a new file entry, its name decoded by the adapter that listed it.
	 */
	public SftpFile(ChannelSftp.LsEntry entry, SftpAdapter adapter) {
		this(entry);
		name = adapter.fromUTF8(name);
	}

	private boolean isParsed(){
		return parsed;
	}
	
	/**
	 * Expects an ls -l style line with at least eight space-separated tokens. The name token is
	 * never read, because the name comes from getFilename and may contain spaces.
	 */
	private void parseUnixLine(String line){
		// drwxr-xr-x   4 owner    group        544 21 feb 12:46 Downloads
		StringTokenizer st = new StringTokenizer(line, " ");
		permissions = st.nextToken();
		// Hard link count, the second column.
		count = Integer.parseInt(st.nextToken());
		owner = st.nextToken();
		group = st.nextToken();
		size = Long.parseLong(st.nextToken());
		StringBuffer date = new StringBuffer();
		// The date is the next three tokens, for example "21 feb 12:46". The listing carries only
		// one time, so creation and modification dates are set to the same value.
		date.append(st.nextToken());
		date.append(" ").append(st.nextToken());
		date.append(" ").append(st.nextToken());
		Date d = parseDate(date.toString());
		creationDate = d;
		modificationDate = d;
		parsed = true;
	}
	
	/**
	 * @see info.cqs.remotefs.RemoteFile#isFile()
	 */
	public boolean isFile() {
		if(!isParsed()) parseUnixLine(line);
		// Anything not starting with "d" counts as a file, so links ("l") are files as well as
		// links here.
		return !permissions.startsWith("d");
	}

	/**
	 * @see info.cqs.remotefs.RemoteFile#isDirectory()
	 */
	public boolean isDirectory() {
		if(!isParsed()) parseUnixLine(line);
		return permissions.startsWith("d");
	}

	/**
	 * @see info.cqs.remotefs.RemoteFile#isLink()
	 */
	public boolean isLink() {
		if(!isParsed()) parseUnixLine(line);
		return permissions.startsWith("l");
	}

	/**
	 * @see info.cqs.remotefs.RemoteFile#getCreationDate()
	 */
	public Date getCreationDate() {
		if(!isParsed()) parseUnixLine(line);
		return super.getCreationDate();
	}

	/**
	 * @see info.cqs.remotefs.RemoteFile#getModificationDate()
	 */
	public Date getModificationDate() {
		if(!isParsed()) parseUnixLine(line);
		return super.getModificationDate();
	}

	/**
	 * @see info.cqs.remotefs.RemoteFile#size()
	 */
	public long size() {
		if(!isParsed()) parseUnixLine(line);
		return super.size();
	}

}
