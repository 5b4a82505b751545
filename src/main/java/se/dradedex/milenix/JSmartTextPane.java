/*
 * Read-only, unfocusable, transparent HTML pane that wraps its text in a sansserif body and sizes
 * itself to a 360-pixel width; activated links open in the browser.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Dimension;
import java.io.IOException;

import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

class JSmartTextPane extends JTextPane {

	public JSmartTextPane() {
		init();
	}

	public JSmartTextPane(String s) {
		init();
		setText(s);
	}
	
	private void init() {
		// Make the component read-only and unfocusable
		setFocusable(false);
		setContentType("text/html");
		setOpaque(false);
		setEditable(false);
		// Open activated hyperlinks in the browser
		addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
					try {
						BrowserLauncher.openURL(e.getURL().toExternalForm());
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		});
	}
	
	public void setText(String s) {
		super.setText("<html><body><font face=\"sansserif\" size=3>" + s + "</font></body></html>");
		// A fixed width lets the view compute the wrapped text's height, which becomes the
		// preferred height.
		setSize(360, Integer.MAX_VALUE); // Fix the width so the preferred height can be computed
		setPreferredSize(new Dimension(360, getPreferredSize().height));
	}

}
