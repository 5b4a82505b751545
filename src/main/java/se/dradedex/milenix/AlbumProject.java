package se.dradedex.milenix;

import java.io.File;

/**
 * A project: its settings file and the folder of images it makes an album of.
 */
public class AlbumProject {
    private File projectFile;
    private AlbumObject rootFolder;

    /**
     * Creates a project.
     * @param projectFile the project's settings file
     * @param rootFolder the folder of images
     */
    public AlbumProject(File projectFile, AlbumObject rootFolder) {
        this.projectFile = projectFile;
        this.rootFolder = rootFolder;
    }

    /**
     * Returns the name of the album, the name of its image folder.
     */
    public String getName() {
        return rootFolder.getName();
    }

    public AlbumObject getRootFolder() {
        return rootFolder;
    }

    public File getProjectFile() {
        return projectFile;
    }
}
