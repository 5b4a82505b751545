package info.cqs.remotefs;

import java.util.EventObject;

/**
 * Says that the disk space used on a server may have changed, and on which account.
 */
public class DiskSpaceEvent extends EventObject {
    public String serverName;
    public String userName;
    public String password;

    public DiskSpaceEvent(Object source, String serverName, String userName, String password) {
        super(source);
        this.serverName = serverName;
        this.userName = userName;
        this.password = password;
    }
}
