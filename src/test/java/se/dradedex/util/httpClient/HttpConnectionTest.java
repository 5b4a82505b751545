package se.dradedex.util.httpClient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * A form POST to a web server on 127.0.0.1.
 */
public class HttpConnectionTest {
    @Test
    public void responseGivesStatusReasonAndBody() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "none".getBytes("UTF-8");
            // The body length is given in advance, so the reply carries a Content-Length.
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        HashMap<String, String> form = new HashMap<String, String>();
        form.put("userName", "anna");
        HttpResponse response = new HttpConnection("http://127.0.0.1:" + server.getAddress().getPort() + "/x").Post(form);
        server.stop(0);
        assertEquals(404, response.getStatusCode());
        // "Not Found" is the standard reason phrase that the JDK server sends with 404.
        assertEquals("Not Found", response.getReasonLine());
        assertEquals("none", response.getContentAsString());
    }
}
