package se.dradedex.milenix;

/**
 * Thrown when a listener has asked a running operation (album generation, upload, copying) to stop.
 */
public class OperationAbortedException extends RuntimeException {

    /**
     * Creates the exception.
     */
    public OperationAbortedException() {
    }
}
