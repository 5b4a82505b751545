package se.dradedex.util.httpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * An HTTP response. The whole body is read (de-chunked and unzipped) when the response is made,
 * so it stays readable after the connection is closed.
 */
public class HttpResponse {
    private final int statusCode;

    private final String reason;

    private final byte[] content;

    private final String charset;

    /**
     * @param headers the header fields, with names in upper case
     * @param in the stream positioned at the start of the body
     */
    public HttpResponse(int statusCode, String reason, Hashtable headers, InputStream in) throws IOException {
        this.statusCode = statusCode;
        this.reason = reason != null ? reason.trim() : "";
        byte[] body;
        String length = (String)headers.get("CONTENT-LENGTH");
        if (statusCode / 100 == 1 || statusCode == 204 || statusCode == 304) {
            // These have no body; after a 100 Continue the real response follows.
            body = new byte[0];
        } else if ("chunked".equalsIgnoreCase((String)headers.get("TRANSFER-ENCODING"))) {
            body = readChunked(in);
        } else if (length != null) {
            body = read(in, Long.parseLong(length.trim()));
        } else {
            body = read(in, Long.MAX_VALUE);
        }
        String encoding = (String)headers.get("CONTENT-ENCODING");
        if ("gzip".equalsIgnoreCase(encoding) || "x-gzip".equalsIgnoreCase(encoding)) {
            body = read(new GZIPInputStream(new ByteArrayInputStream(body)), Long.MAX_VALUE);
        } else if ("deflate".equalsIgnoreCase(encoding)) {
            body = read(new InflaterInputStream(new ByteArrayInputStream(body)), Long.MAX_VALUE);
        }
        content = body;
        String type = (String)headers.get("CONTENT-TYPE");
        int i = type != null ? type.toLowerCase().indexOf("charset=") : -1;
        charset = i >= 0 ? type.substring(i + 8).split(";")[0].replace("\"", "").trim() : "ISO-8859-1";
    }

    /**
     * Reads up to max bytes, or to the end of the stream.
     */
    private static byte[] read(InputStream in, long max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while (max > 0 && (n = in.read(buffer, 0, (int)Math.min(buffer.length, max))) != -1) {
            out.write(buffer, 0, n);
            max -= n;
        }
        return out.toByteArray();
    }

    /**
     * Reads a chunked body: hex size lines, each followed by that many bytes, up to a size of 0 and the trailer.
     */
    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (;;) {
            String line = readLine(in);
            if (line == null) {
                return out.toByteArray();
            }
            int end = line.indexOf(';');
            String size = (end >= 0 ? line.substring(0, end) : line).trim();
            if (size.length() == 0) {
                continue;
            }
            long n = Long.parseLong(size, 16);
            if (n == 0) {
                while ((line = readLine(in)) != null && line.length() > 0) {
                    // Trailer fields are not used.
                }
                return out.toByteArray();
            }
            out.write(read(in, n));
        }
    }

    /**
     * One line without its CR LF; null at the end of the stream.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder buf = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                buf.append((char)c);
            }
        }
        return c == -1 && buf.length() == 0 ? null : buf.toString();
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The reason phrase of the status line, such as "Not Found".
     */
    public String getReasonLine() {
        return reason;
    }

    /**
     * The body as text in the charset the Content-Type names (ISO-8859-1 when it names none).
     */
    public String getContentAsString() {
        Charset cs;
        try {
            cs = Charset.forName(charset);
        } catch (RuntimeException ex) {
            cs = Charset.forName("ISO-8859-1");
        }
        return new String(content, cs);
    }
}
