package se.dradedex.milenix;

/**
 * The program's web site refused a sign-in. The message is the site's error code.
 */
public class AuthenticationException extends Exception {

    /**
     * Creates the exception.
     * @param errorCode the error code the site answered
     */
    public AuthenticationException(String errorCode) {
        super(errorCode);
    }
}
