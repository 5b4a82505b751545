package se.dradedex.net;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.mortbay.http.BasicAuthenticator;
import org.mortbay.http.HashUserRealm;
import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpListener;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SecurityConstraint;
import org.mortbay.http.SocketListener;
import org.mortbay.http.handler.AbstractHttpHandler;
import org.mortbay.http.handler.ResourceHandler;
import org.mortbay.http.handler.SecurityHandler;

/**
 * A web server that serves the folder of each active share under the share's name, optionally
 * behind a user name and password, and answers "/PingServlet" with the line "MileNix album
 * sharing" so that a client can tell the server is reachable.
 */
public class JettyHttpServer {
    private static final String ROLE = "viewer";

    protected HttpServer server = new HttpServer();
    private int port;
    private List shares = new LinkedList();

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    /**
     * Returns the shares. After changing the list, hand it to setShares.
     */
    public List getShares() {
        return shares;
    }

    /**
     * Sets the shares; a running server serves the new ones at once.
     */
    public synchronized void setShares(List shares) {
        this.shares = shares;
        if (isRunning()) {
            try {
                setContexts();
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
            }
        }
    }

    /**
     * Starts serving on the port; a running server only takes up the current shares.
     * @throws org.mortbay.util.MultiException holding a java.net.BindException when the port is taken
     */
    public synchronized void start() throws Exception {
        if (isRunning()) {
            setContexts();
            return;
        }
        SocketListener listener = new SocketListener();
        listener.setPort(port);
        server.setListeners(new HttpListener[] {listener});
        setContexts();
        try {
            server.start();
        } catch (Exception ex) {
            // stop() does nothing for a server that never started: the request log it started is
            // stopped here, so the next start starts it again with the settings of that moment.
            if (server.getRequestLog() != null) {
                server.getRequestLog().stop();
            }
            throw ex;
        }
    }

    public synchronized void stop() throws InterruptedException {
        server.stop();
    }

    public boolean isRunning() {
        return server.isStarted();
    }

    /**
     * Replaces the server's contexts by the ping context and one context per active share.
     */
    private void setContexts() throws Exception {
        HttpContext[] old = server.getContexts();
        for (int i = 0; i < old.length; i++) {
            old[i].stop();
            server.removeContext(old[i]);
        }
        HttpContext ping = server.addContext("/PingServlet");
        ping.setRedirectNullPath(false);
        ping.addHandler(new AbstractHttpHandler() {
            public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response) throws IOException {
                response.setContentType("text/plain");
                OutputStream out = response.getOutputStream();
                out.write("MileNix album sharing\n".getBytes("ISO-8859-1"));
                out.close();
                request.setHandled(true);
            }
        });
        for (Iterator it = shares.iterator(); it.hasNext();) {
            Share share = (Share) it.next();
            if (!share.active) {
                continue;
            }
            HttpContext context = server.addContext(share.uri + "/*");
            context.setResourceBase(share.localPath);
            if (share.passwordProtect) {
                HashUserRealm realm = new HashUserRealm(share.uri);
                realm.put(share.userName, share.password);
                realm.addUserToRole(share.userName, ROLE);
                context.setRealm(realm);
                context.setAuthenticator(new BasicAuthenticator());
                context.addSecurityConstraint("/*", new SecurityConstraint(share.uri, ROLE));
                context.addHandler(new SecurityHandler());
            }
            context.addHandler(new ResourceHandler());
        }
        if (isRunning()) {
            HttpContext[] contexts = server.getContexts();
            for (int i = 0; i < contexts.length; i++) {
                contexts[i].start();
            }
        }
    }
}
