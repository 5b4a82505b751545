package se.dradedex.util.httpClient;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A class for connecting to a URL with HTTP and getting the answer.
 * Only HTTP POST is implemented at this time.
 * <p>
 * Should be used something like this:
 * <p>
 * <code>
 * URL url = new URL("http://server.example/path/to/uri");
 * HttpConnection conn = new HttpConnection(url);
 * Map postData = new HashMap();
 * postData.put("key1", "value1");
 * postData.put("key2", "value2");
 * HttpResponse result = conn.Post(postData);
 * if (result.getStatusCode() == HttpURLConnection.HTTP_OK)
 *     System.out.println("Success");
 * else
 *     System.err.println("Failure");
 * if (!conn.abortConnection()) // If connection did not close by itself
 *     System.err.println("Failed to close connection");
 * </code>
 */
public class HttpConnection {
	/**
	 * Shared by every connection; 0 means reads never time out.
	 */
	private static int timeout = 0;
	private String proto, host, uri;
	private int port;
	private Socket sock;
	private String encoding;
	

	/**
	 * Creates a new HttpConnection ready to POST data
	 *
	 * @param	url The URL to which the data should be posted. At the moment
	 *          there is no support for authentication.
	 */
	public HttpConnection(URL url) {
        proto = url.getProtocol();
		host = url.getHost();
		port = url.getPort();
		if (port == -1)		//set default port
			port = (proto.equalsIgnoreCase("https")) ? 443 : 80;
		// getFile keeps any query string, so it goes into the request line as is.
		uri = url.getFile().length() == 0 ? "/" : url.getFile();
	}

	/**
	 * Creates a new HttpConnection ready to POST data to the URL given as text.
	 */
	public HttpConnection(String url) throws MalformedURLException {
		this(new URL(url));
	}

    /**
     * Posts data to the server.
     *
     * @param   contentType Content type of the file to post. In most cases this
     *          should be "application/x-www-form-urlencoded". If file uploads
     *          are to be supported some other value must be used.
     *
     * @param   data  Data to post to the server. If the contentType is
     *          "application/x-www-form-urlencoded", you can use the method
     *          {@link #encodeFormData(Map)} to encode the map to a form that
     *          is acceptable to the server.
     *
     *          No escaping or encoding is done on the data, so it must be
     *          properly escaped/encoded prior to being passed to this method.
     *          If the method {@link #encodeFormData(Map)} is used, the
     *          strings will be encoded (using {@link URLEncoder#encode(String, String)})
     *          before they are put in the POST request.
     *
     * @param   headers A map containing additional headers to be
     *          sent to the server. Currently only 1 value per header field
     *          is supported.
     *
     */
   public HttpResponse Post(String contentType, String data, Map headers)
		throws java.io.IOException, ModuleException {
		HttpResponse result;
		// "text/plain; charset=UTF-8" yields "UTF-8"; everything after the '=' is taken. The field
		// keeps this value for later calls whose content type names no charset.
		if (contentType.indexOf("charset") != -1) {
			encoding = contentType.substring(contentType.indexOf('=', contentType.indexOf("charset")) + 1);
		}
		String request = buildPost(uri, headers, contentType, data);
		Log.DEBUG("request is:\n" + request);
		
		// Each call opens a new socket and replaces the one kept for abortConnection.
		sock = Http.makeSocket(proto, host, port);
		try {
			sock.setSoTimeout(timeout);
			Log.DEBUG("made socket\n");
			sendRequest(sock, request, encoding);
			Log.DEBUG("request sent\n");
			result = Http.readResponse(sock.getInputStream());
		} finally {
			sock.close();
		}
		return result;
	}

    /**
	 * Another convenience method for posting form data to the server.
	 * This method sets the content type to
	 * "application/x-www-form-urlencoded".
	 *
	 * @param   data        Data to post to the server. The data will be
	 *                      encoded prior to being posted by using
	 *                      {@link #encodeFormData(Map)}.
	 *
	 * @param   headers A map containing additional headers to be
	 *          sent to the server. Currently only 1 value per header field
	 *          is supported.
	 */
	public HttpResponse Post(Map data, Map headers) throws java.io.IOException, ModuleException {
		return Post("application/x-www-form-urlencoded", encodeFormData(data), headers);
	}
			
	/**
	 * Yet another convenience method for posting form data to the server.
     * This method sets the content type to
     * "application/x-www-form-urlencoded". No additional headers
     * are sent to the server.
     *
	 * @param   data	Data to post to the server. The data will be
	 *					encoded prior to being posted by using
	 *					{@link #encodeFormData(Map)}.
	 */
	public HttpResponse Post(Map data) throws java.io.IOException, ModuleException {
		// A fresh map is passed because buildPost adds the mandatory headers into it.
		return Post(data, new HashMap());
	}

	/**
	 * close socket
	 */
	public boolean abortConnection() {
		// Also true when Post has already closed the socket, since closing twice has no effect.
		if (sock != null) {
			try {
				sock.close();
				return true;
			}
			catch (IOException e) {
				return false;
			}
		}
		else {
			return true;
		}
	}
	
	private void sendRequest(Socket sock, String request, String encoding)
		throws IOException {				
		BufferedWriter out;
		// Without a charset the platform default encoding is used.
		if (encoding == null)
			out = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
		else
			out = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), encoding));

		out.write(request);
		out.flush();		
	}
	
	/**
	 * constructs a HTTP POST request.
	 * @param	uri		The uri part of the URL
	 * @param	headers	A map of additional headers, 1 value per header
	 * @param	contentType	the type of the file data
	 * @param	content	the file data
	 */
	private String buildPost(String uri, Map headers, String contentType, String content) {
		// Content-Length counts the body's bytes in the encoding that sendRequest uses.
		String result = "POST " + uri + " HTTP/1.1\r\n";
		//fill in mandatory headers
		String[] mandatory =
		{
			"Accept", "*/*",
			"Content-Type", contentType,
			"Accept-Encoding", "deflate, gzip, x-gzip, compress, x-compress",
			"User-Agent", "Mozilla/4.0 (compatible; MileNix)",
			"Host", host,
			"Content-Length", contentLength(content),
			"Connection", "Close",
			"Cache-Control", "no-cache"
		};
		// Defaults only fill gaps: a caller entry with the exact same key wins. Keys are
		// case-sensitive, and the caller's map is modified. Header order follows the map's
		// iteration order.
		for (int i = 0; i < mandatory.length; i+=2)
			headers = mandatoryHeader(headers, mandatory[i], mandatory[i + 1]);
		for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			result += e.getKey() + ": " + e.getValue() + "\r\n";
		}
		// The empty line ends the headers; the body follows without a trailing line break.
		result += "\r\n" + content;
		return result;
	}
	
	private String contentLength(String content) {
		try {
			return String.valueOf(encoding == null ? content.getBytes().length : content.getBytes(encoding).length);
		} catch (UnsupportedEncodingException e) {
			// sendRequest fails on the same charset before anything is written.
			return String.valueOf(content.length());
		}
	}

	/**
	 * makes sure the mandatory header is in the map of headers.
	 * apply mandatoryHeader to all mandatory headers ie
	 * <br><code>headers = mandatoryHeader(headers, "name of header", &quot;value of header&quot;)</code>
	 */
	static Map mandatoryHeader(Map headers, String name, String value) {
		// The same map is returned so calls can be chained by assignment.
		if (headers.containsKey(name))
			return headers;
		headers.put(name, value);
		return headers;
	}
	
	/**
	 * Encode a Map of form data to be sent to the server.
	 *
	 * @param	data	The form data to encode
	 *
	 * @return	A string encoded as the server expects to receive it.
	 */
	static String encodeFormData(Map data) {
        try {
            String result = "";
            for (Iterator it = data.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                // Each pair contains "=", so result is non-empty after the first pair. An empty
                // map gives "".
                if (!result.equals(""))
                    result += "&";
                // E.g. key "a b" and value "x&y" become "a+b=x%26y".
                result += URLEncoder.encode(e.getKey().toString(), "UTF-8") +
                        "=" + URLEncoder.encode(e.getValue().toString(), "UTF-8");
            }
            return result;
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8.
            throw new RuntimeException(ex); // Not possible
        }
	}
	
	static public void setDefaultTimeout(int timeout) {
		HttpConnection.timeout = timeout;
	}

    static public void setDefaultAllowUserInteraction(boolean v) {
    }

    public static void main(String[] args) throws Exception {
        URL url = new URL("http://localhost/www.vendor.example/gallery/signuptest.jsp");
        HttpConnection conn = new HttpConnection(url);
        Map data = new HashMap();
        data.put("foo", "bar");
        data.put("firstName", "Jane Doe \u00e5\u00e4\u00f6");
        HttpResponse resp = conn.Post(data);
        System.out.println(resp.getContentAsString());
    }
}
