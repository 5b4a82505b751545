package se.dradedex.milenix;

import javax.swing.SwingUtilities;

/**
 * This class adds support for Mac specific facilities, such as files
 * that are handed over to the application by the system.
 */

public class SpecialMacHandler
{
	/**
	 * Shared by all instances, so the 40-file limit applies to the whole process.
	 */
	private static int counter = 0;
	
	public SpecialMacHandler() {
	}

	private static void setSystemProperties() {
	}
	
	/**
	 * Files beyond the 40th are dropped without notice.
	 */
	private void handleFileOpen(String fn) {
		counter++;
		if (counter>40) 
			return; // Ignore any further files
		MileNix.waitOnArg(fn);
	}
	
	private void ensureGuiStarted() {
		// Make sure the gui is started
		try {
			SwingUtilities.invokeLater(new Runnable() {public void run() {}});
		} catch (Exception e) {}
	}

}
