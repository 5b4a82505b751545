package se.dradedex.net;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Network helpers.
 */
public class NetUtil {

    /**
     * Returns a TCP port that no server of this machine uses right now.
     */
    public static int getFreeServerPort() {
        try {
            ServerSocket socket = new ServerSocket(0);
            int port = socket.getLocalPort();
            socket.close();
            return port;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
