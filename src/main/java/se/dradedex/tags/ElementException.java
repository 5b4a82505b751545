package se.dradedex.tags;

/**
 * Thrown on malformed markup, such as an unterminated tag, quote or comment,
 * or a missing end tag, and by template processing on a script error.
 */
public class ElementException extends Exception {

    /**
     * @param message what went wrong.
     */
    public ElementException(String message) {
        super(message);
    }
}
