package se.dradedex.util.httpClient;

/**
 * The server's answer could not be read as an HTTP response, or the request could not be made.
 */
public class ModuleException extends Exception {
    public ModuleException(String message) {
        super(message);
    }
}
