package se.dradedex.net;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import net.sbbi.upnp.messages.UPNPResponseException;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;
import org.xml.sax.SAXException;

/**
 * Forwards a TCP port of the internet router (a UPnP gateway) to the same port of this machine.
 */
public class PortMapping {
    private GatewayDevice gateway;
    private String description;
    private PortMappingListener listener;
    private int port;

    /**
     * Finds the router and maps the port.
     * @param description the name of the mapping shown by the router
     * @throws IOException if no router answers
     * @throws UPNPResponseException if the router refuses the mapping
     */
    public PortMapping(String description, int port, PortMappingListener listener) throws UPNPResponseException, IOException {
        this.description = description;
        this.listener = listener;
        listener.statusChanged("Looking for a UPnP router");
        try {
            GatewayDiscover discover = new GatewayDiscover();
            discover.discover();
            gateway = discover.getValidGateway();
        } catch (SAXException ex) {
            throw new IOException(ex.toString());
        } catch (ParserConfigurationException ex) {
            throw new IOException(ex.toString());
        }
        if (gateway == null) {
            throw new IOException("No UPnP router found");
        }
        setMapping(port);
    }

    /**
     * Returns the mapped port.
     */
    public int getPort() {
        return port;
    }

    /**
     * Moves the mapping to another port.
     */
    public void setMapping(int port) throws UPNPResponseException, IOException {
        try {
            if (this.port != 0) {
                gateway.deletePortMapping(this.port, "TCP");
            }
            if (!gateway.addPortMapping(port, port, gateway.getLocalAddress().getHostAddress(), "TCP", description)) {
                throw new UPNPResponseException(0, "Port " + port + " could not be mapped");
            }
        } catch (SAXException ex) {
            throw new IOException(ex.toString());
        }
        this.port = port;
        listener.statusChanged("Port " + port + " mapped by " + gateway.getFriendlyName());
    }

    /**
     * Returns the internet address of the router.
     */
    public String getExternalAddress() throws UPNPResponseException, IOException {
        try {
            return gateway.getExternalIPAddress();
        } catch (SAXException ex) {
            throw new IOException(ex.toString());
        }
    }
}
