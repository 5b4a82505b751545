package info.cqs.remotefs;

/**
 * A failure reported by a remote file system, such as a refused login or a missing file.
 * The cause, when there is one, is the protocol library's exception.
 */
public class RemoteFSException extends Exception {

    public RemoteFSException(String message) {
        super(message);
    }

    public RemoteFSException(Throwable cause) {
        super(cause);
    }

    public RemoteFSException(String message, Throwable cause) {
        super(message, cause);
    }
}
