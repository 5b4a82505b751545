package se.dradedex.milenix;

/**
 * Thrown when a skin archive holds no skin.
 */
public class NoValidSkinException extends Exception {

    /**
     * Creates the exception.
     */
    public NoValidSkinException() {
    }
}
