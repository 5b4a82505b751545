package se.dradedex.net;

/**
 * A local folder that the web server serves under a name, such as "/Holiday". Shares are equal
 * when their names are.
 */
public class Share {
    public String uri;
    public String localPath;
    public boolean active;
    public boolean passwordProtect;
    public String userName = "";
    public String password = "";

    /**
     * Creates a share.
     * @param localPath the folder to serve
     * @param uri the name it is served under
     * @param active true to serve it
     */
    public Share(String localPath, String uri, boolean active) {
        this.localPath = localPath;
        this.uri = uri;
        this.active = active;
    }

    public boolean equals(Object o) {
        return o instanceof Share && uri.equals(((Share) o).uri);
    }

    public int hashCode() {
        return uri.hashCode();
    }

    public String toString() {
        return uri + "  (" + localPath + ")";
    }
}
