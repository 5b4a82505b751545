package se.dradedex.milenix;

/**
 * Thrown when an album object may not be changed, such as when deleting a folder that is not empty.
 */
public class PermissionException extends Exception {

    /**
     * Creates the exception with a message that can be shown to the user.
     */
    public PermissionException(String message) {
        super(message);
    }
}
