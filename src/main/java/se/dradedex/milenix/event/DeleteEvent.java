package se.dradedex.milenix.event;

/**
 * Progress of removing files from a server: the folder of the file and the number of the file
 * among all the files to remove.
 */
public class DeleteEvent extends UploadEvent {
    public int fileNum;
    public int totalFiles;

    /**
     * Creates an event.
     * @param path the folder of the file being removed
     * @param msg a message
     * @param fileNum the number of the file, counted from 1
     * @param totalFiles the number of files to remove
     */
    public DeleteEvent(Object source, String path, String msg, int fileNum, int totalFiles) {
        super(source, path, msg, 0, 0);
        this.fileNum = fileNum;
        this.totalFiles = totalFiles;
    }
}
