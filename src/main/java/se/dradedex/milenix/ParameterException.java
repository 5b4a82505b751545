package se.dradedex.milenix;

/**
 * Thrown when a setting needed for an operation is missing or invalid.
 */
public class ParameterException extends Exception {

    /**
     * Creates the exception with a message that can be shown to the user.
     */
    public ParameterException(String message) {
        super(message);
    }
}
