// Stand-in for net.sbbi.upnp.messages.UPNPResponseException (the SBBI UPnP library, not on Maven
// Central).
package net.sbbi.upnp.messages;

/**
 * A UPnP device answered a request with a SOAP fault.
 */
public class UPNPResponseException extends Exception {

    /**
     * Creates the exception for the fault's UPnP error code and description.
     */
    public UPNPResponseException(int faultCode, String faultString) {
        super(faultCode + " " + faultString);
    }
}
