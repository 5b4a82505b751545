package se.dradedex.util.httpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class Http {
	private final static int HTTP_CONTINUE = 100;
	
	/**
	 * makes a socket, depending on the **protocol**
	 */
	public static Socket makeSocket(String proto, String host, int port)
		throws ProtocolNotSuppException, IOException {
		if (proto.equalsIgnoreCase("http")) {
			return new Socket(host, port);
		}
		else
			throw new ProtocolNotSuppException(proto);			
	}
	
	/** 
	 * reads & parses a HTTP response from a socket.  Throws several
	 * types of Exceptions, which all indicate that a valid HTTP
	 * response could not be read.
	 */
	public static HttpResponse readResponse(InputStream input) throws IOException, ModuleException {
		HttpResponse result;
		//loop until something other than a 100 CONTINUE is read 
		for (;;) {
			result = readHeaders(input);
			// A 100 Continue is an interim reply and the real response follows on the same stream,
			// so header blocks are read again until some other status arrives.
			if (result.getStatusCode() != HTTP_CONTINUE) return result;
		}
	}
	
	/** 
	 * reads one line from a InputStream, terminated by a linebreak, CRNL
	 */
	private static String readLine(InputStream input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int c = input.read();
		// Only a leading CR is dropped, so a blank "\r\n" line comes back as "". A non-empty line
		// keeps its trailing CR.
		if (c == '\r') 
			c = input.read();	//if first character is a cr, then throw it away and read the nl
		
		// Null only when the stream ends before any character; a stream ending mid-line returns
		// the partial line.
		if (c == -1) //nothing to read
			return null;
		
		if (c == '\n') //just a newline, return empty string
			return "";
		
		do
			out.write(c);
		while ((c = input.read()) > -1 && c != '\n');
		
		return out.toString();
	}
	
	/**
	 * reads the headerrecords from a InputStream
	 */
	private static HttpResponse readHeaders(InputStream input) throws IOException, ModuleException {
		HttpResponse result = null;
		Hashtable headers = new Hashtable();
		int responseCode = -1;
		String received = ""; //all data received, for debugging
		String reason = null;
		String line = null;
		while ((line = readLine(input)) != null) {
			Log.DEBUG("received => " + line + "\n");
			received += line + "\n";
			//parse statusline
			if (responseCode == -1) {
				// The first line read is the status line, e.g. "HTTP/1.1 200 OK" gives code 200
				// and reason " OK", leading space included.
				StringTokenizer st = new StringTokenizer(line);
				//skip http version
				st.nextToken();
				
				try {
					responseCode = Integer.parseInt(st.nextToken());
					//reason is the entire rest of the line
					reason = st.nextToken("\n");
				}
				catch (NumberFormatException e) {
					throw new ModuleException("status line => " + line);
				}
			}
			else
			//parse headers
			if (line.equals("")) {
				//entire answer has been read
				result = new HttpResponse(responseCode, reason, headers, input);

				break;
			}
			else {
				// Names are uppercased so lookups ignore case. trim() also strips the trailing CR
				// left by readLine.
				int colonIndex = line.indexOf(':');
				headers.put(line.substring(0,colonIndex).toUpperCase(), line.substring(colonIndex + 1, line.length()).trim());
			}
		}
		// The stream ended before the blank line that closes the headers.
		if (result == null) { 	//exited loop while reading headers, there was no data
			System.err.println("INSUFFICIENT DATA RECEIVED");
			System.err.print("|" + received + "|");
			throw new ModuleException("insufficient data received");
		}
		Log.DEBUG("read entire answer\n");
		return result;
	}
}
