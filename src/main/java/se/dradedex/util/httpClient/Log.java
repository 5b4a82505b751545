/*
 * Writes debug text to one shared stream, which falls back to standard output, and only while mask
 * is nonzero.
 */
package se.dradedex.util.httpClient;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class Log {

	public static int mask = 0;
	public static final int ALL = 0xffffffff;
	private static PrintStream out = null;
	public static void DEBUG(Object o) {
		if (out == null)
			out = System.out;
		// ALL has every bit set, so this just tests mask != 0.
		if ((mask & ALL) != 0) {
			out.print(o);
		}
	}
	
	public static void setOutput(PrintStream p) {
		if (out != null && out != System.out && out != System.err)
			out.close();
		out = p;
	}
	
	public static void setOutput(String filename) {
		try {
			// Appends to the file; if it cannot be opened, the old stream stays in use.
			setOutput(new PrintStream(new FileOutputStream(filename, true)));
		}
		catch (FileNotFoundException exc) {
			DEBUG("\n>> Log.setOutput cannot find the file " + filename + "<<\n");
		}
	}
}
