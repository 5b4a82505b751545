package se.dradedex.util.httpClient;

/**
 * A URL names a protocol that this client does not speak (only http is spoken).
 */
public class ProtocolNotSuppException extends ModuleException {
    public ProtocolNotSuppException(String protocol) {
        super("Protocol not supported: " + protocol);
    }
}
