package se.dradedex.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import net.sbbi.upnp.messages.UPNPResponseException;

import org.bitlet.weupnp.GatewayDevice;
import org.xml.sax.SAXException;

/**
 * Forwards a TCP port of the internet router (a UPnP gateway) to the same port of this machine.
 */
public class PortMapping {
    private static final String GATEWAY = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";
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
        gateway = new GatewayDevice();
        String[] lines = search().split("\r\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].toUpperCase().startsWith("LOCATION:")) {
                gateway.setLocation(lines[i].substring(9).trim());
            }
        }
        if (gateway.getLocation() == null) {
            throw new IOException("No UPnP router found");
        }
        gateway.setLocalAddress(InetAddress.getLocalHost());
        try {
            gateway.loadDescription();
        } catch (SAXException ex) {
            throw new IOException(ex.toString());
        }
        setMapping(port);
    }

    /**
     * Sends an SSDP search for an internet gateway to the address of the setting "upnpSearchAddress"
     * (host:port, by default the SSDP multicast group) and returns the first answer.
     */
    private static String search() throws IOException {
        String[] address = System.getProperty("upnpSearchAddress", "239.255.255.250:1900").split(":");
        byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address[0] + ":" + address[1] + "\r\nST: " + GATEWAY
                + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\n\r\n").getBytes("ISO-8859-1");
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(3000);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(address[0]),
                    Integer.parseInt(address[1])));
            DatagramPacket reply = new DatagramPacket(new byte[1536], 1536);
            socket.receive(reply);
            return new String(reply.getData(), 0, reply.getLength(), "ISO-8859-1");
        } catch (SocketTimeoutException ex) {
            throw new IOException("No UPnP router found");
        } finally {
            socket.close();
        }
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
