// Stand-in for an internet router that maps ports by UPnP (an internet gateway device), which is a
// device and not rebuilt: on 127.0.0.1 it answers SSDP searches, serves its device description
// and takes the SOAP calls AddPortMapping, DeletePortMapping and GetExternalIPAddress. It keeps
// and prints the mappings; it forwards nothing.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A UPnP internet gateway on this machine. Point the program at it with the system property
 * upnpSearchAddress={@link #searchAddress()}.
 */
public class UpnpRouter {
    private static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";
    private final DatagramSocket ssdp;
    private final HttpServer http;
    private final String externalAddress;

    /** The TCP port mappings: external port to "internal client:internal port description". */
    public final Map<Integer, String> mappings = Collections.synchronizedMap(new HashMap<Integer, String>());

    /**
     * Starts the router.
     * @param externalAddress the internet address the router tells
     */
    public UpnpRouter(String externalAddress) throws IOException {
        this.externalAddress = externalAddress;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                if (ex.getRequestMethod().equals("POST")) {
                    control(ex);
                } else {
                    // Every GET, whatever its path, gets the device description. So the SCPD and
                    // event URLs listed there return it too, where a real gateway serves a service
                    // description.
                    reply(ex, 200, description());
                }
            }
        });
        http.start();
        ssdp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        Thread answering = new Thread("SSDP") {
            public void run() {
                answerSearches();
            }
        };
        answering.setDaemon(true);
        answering.start();
    }

    /**
     * Returns host:port of the SSDP searches.
     */
    public String searchAddress() {
        return "127.0.0.1:" + ssdp.getLocalPort();
    }

    /**
     * Stops the router.
     */
    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    private void answerSearches() {
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(new byte[1536], 1536);
                ssdp.receive(p);
                // Any M-SEARCH is answered, whatever target it searches for, and only on this
                // unicast socket, not on the SSDP multicast group a real gateway listens on.
                if (new String(p.getData(), 0, p.getLength(), "ISO-8859-1").startsWith("M-SEARCH")) {
                    byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n"
                            + "USN: uuid:standin-router::urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\nEXT:\r\n"
                            + "LOCATION: http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml\r\n\r\n").getBytes("ISO-8859-1");
                    ssdp.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                }
            }
        } catch (IOException ex) {
            // closed
        }
    }

    private String description() {
        return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType><friendlyName>Stand-in router</friendlyName>"
                + "<serviceList><service><serviceType>urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1</serviceType>"
                + "<controlURL>/cif</controlURL><eventSubURL>/cif/events</eventSubURL><SCPDURL>/cif.xml</SCPDURL></service>"
                + "<service><serviceType>" + SERVICE + "</serviceType><controlURL>/control</controlURL>"
                + "<eventSubURL>/events</eventSubURL><SCPDURL>/scpd.xml</SCPDURL></service></serviceList></device></root>\n";
    }

    private void control(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
        String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction"));
        action = action.substring(action.indexOf('#') + 1).replace("\"", "");
        String result = "";
        // Only TCP mappings are kept. An AddPortMapping for UDP falls through to the 401 Invalid
        // Action fault below, where a real gateway would map it. Lease duration and remote host
        // are ignored.
        if (action.equals("AddPortMapping") && arg(body, "NewProtocol").equals("TCP")) {
            mappings.put(Integer.valueOf(arg(body, "NewExternalPort")), arg(body, "NewInternalClient") + ":"
                    + arg(body, "NewInternalPort") + " " + arg(body, "NewPortMappingDescription"));
        } else if (action.equals("DeletePortMapping") && mappings.remove(Integer.valueOf(arg(body, "NewExternalPort"))) != null) {
            // removed
        } else if (action.equals("GetExternalIPAddress")) {
            result = "<NewExternalIPAddress>" + externalAddress + "</NewExternalIPAddress>";
        } else {
            int code = action.equals("DeletePortMapping") ? 714 : 401;
            reply(ex, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                    + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode><errorDescription>"
                    + (code == 714 ? "NoSuchEntryInArray" : "Invalid Action") + "</errorDescription></UPnPError></detail></s:Fault>"));
            return;
        }
        System.out.println(action + ": port mappings " + mappings);
        reply(ex, 200, envelope("<u:" + action + "Response xmlns:u=\"" + SERVICE + "\">" + result + "</u:" + action + "Response>"));
    }

    private static String arg(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
        return m.find() ? m.group(1) : "";
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>\n";
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Starts the router: UpnpRouter [&lt;external address&gt;], by default 127.0.0.1.
     */
    public static void main(String[] args) throws IOException {
        UpnpRouter router = new UpnpRouter(args.length > 0 ? args[0] : InetAddress.getLoopbackAddress().getHostAddress());
        System.out.println("UPnP router stand-in; start the program with -DupnpSearchAddress=" + router.searchAddress());
    }
}
