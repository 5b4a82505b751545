/*
 * Shows a dialog, opened with the publish wizard as parent, for announcing the published album.
 * One button posts album details to the site's add-album address and shows any message in the
 * server's reply; the other opens the mail client with a prefilled subject and body. A check mark
 * next to each button appears only after its action succeeds. The community button and its help
 * text are added only when the site reports an add-album address and reading the site data throws
 * nothing. Both actions read the album root from the frame's album explorer at the moment they are
 * clicked.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;

import se.dradedex.component.JSmartDialog;
import se.dradedex.component.RiverLayout;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.Replacer;
import se.dradedex.util.httpClient.HttpConnection;
import se.dradedex.util.httpClient.HttpResponse;

public class JMarketingDialog extends JSmartDialog {

	ImageIcon tellCommunityIcon = new ImageIcon(JMarketingDialog.class.getResource("button_images/user1_message.png"));
	ImageIcon mailIcon = new ImageIcon(JMarketingDialog.class.getResource("button_images/mail.png"));
	ImageIcon checkIcon = new ImageIcon(JMarketingDialog.class.getResource("button_images/check2.png"));
	/**
	 * Upper-case hex digits used by urlEncode for percent escapes.
	 */
	private static char[] hexDigits = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C',
			'D', 'E', 'F' };
	/**
	 * Hidden until the matching action succeeds.
	 */
	private JLabel emailCheck = new JLabel(checkIcon);
	private JLabel tellCommunityCheck = new JLabel(checkIcon);
	private final MileNixFrame window;
	private final JPublishWizard publishWizard;
	private final String albumUrl;

	public JMarketingDialog(JPublishWizard parent, MileNixFrame window, String albumUrl) {
		super(parent);
		this.publishWizard = parent;
		this.window = window;
		this.albumUrl = albumUrl;
		init();
	}

	private void init() {

		setTitle(Msg.getString("market.tellAFriendTitle"));

		tellCommunityCheck.setVisible(false);
		emailCheck.setVisible(false);

		final JButton tellCommunityButton = new JButton(Msg.getString("market.tellMileNixCommunity"), tellCommunityIcon);
		tellCommunityButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// The post runs on the event thread, so the dialog stays blocked with this
					// cursor until the server replies.
					setCursor(new Cursor(Cursor.WAIT_CURSOR));
					AlbumObject root = window.albumExplorer.getRootFolder();
					String thumbnailPath = root.getThumbnailPath();

					// The cid field is sent only when the wizard has one.
					String cid = publishWizard.getMyMileNixCid();
					HttpConnection conn = new HttpConnection(new URL(MileNixSite.getInstance().getAddAlbumUrl()));
					Properties data = new Properties();
					// Only the album and thumbnail URLs are percent-encoded; the thumbnail URL is
					// the album URL combined with the root's thumbnail path.
					data.setProperty("albumUrl", urlEncode(albumUrl));
					if (thumbnailPath != null) {
						String thumbnailUrl = urlEncode(IO.combinePaths(albumUrl, thumbnailPath));
						data.setProperty("thumbnailUrl", thumbnailUrl);
					}
					data.setProperty("albumName", root.getName());
					data.setProperty("albumDescription", root.getComment());
					data.setProperty("skin", window.engine.getSkin());
					data.setProperty("style", window.engine.getStyle());
					if (cid != null)
						data.setProperty("cid", cid);

					HttpResponse resp = conn.Post(data);
					// Any status other than 200 becomes an IOException, which the catch below
					// shows in an error dialog.
					if (resp.getStatusCode() != 200)
						throw new IOException(Msg.getString("wiz.httpError") + " " + resp.getStatusCode() + ": "
								+ resp.getReasonLine());

					String content = resp.getContentAsString();
					// A reply without a result element ends the click silently, resetting only the
					// cursor.
					String result = contentOfElement("result", content);
					if (result == null) {
						setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						return;
					}

					// Only the exact text "ok" counts as success; it also picks 1 or 0 as the last
					// argument to JHyperTextDialog.
					boolean ok = result.equals("ok");

					String htmlMessage = contentOfElement("htmlMessage", content);
					if (htmlMessage != null) {
						JHyperTextDialog dialog = new JHyperTextDialog(JMarketingDialog.this, Msg
								.getString("market.tellMileNixCommunity"), htmlMessage, ok ? 1 : 0);
						dialog.setVisible(true);
					}
					if (ok) {
						tellCommunityCheck.setVisible(true);
					}
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				} catch (Exception ex) {
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					Debug.showErrorDialog(JMarketingDialog.this, ex);
				}
			}
		});

		final JButton emailButton = new JButton(Msg.getString("market.emailYourFriends"), mailIcon);
		emailButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Both templates get the album name as argument 0 and the encoded album URL as
				// argument 1.
				AlbumObject root = window.albumExplorer.getRootFolder();
				String subject = MessageFormat.format(Msg.getString("market.emailSubject"), root.getName(),
						urlEncode(albumUrl));
				String body = MessageFormat.format(Msg.getString("market.emailBody"), root.getName(), urlEncode(albumUrl));
				try {
					// If the mail client cannot be opened, the error is shown and the check
					// mark stays hidden.
					BrowserLauncher.openURL("mailto:?subject=" + mailtoEncode(subject) + "&body="
							+ mailtoEncode(body));
					emailCheck.setVisible(true);
				} catch (IOException e1) {
					Debug.showErrorDialog(JMarketingDialog.this, e1);
				}
			}
		});

		Container c = getContentPane();

		c.setLayout(new RiverLayout());
		c.add("br", new JLabel(MessageFormat.format(Msg.getString("market.tellAFriendInfo"), albumUrl)));

		try {
			MileNixSite site = MileNixSite.getInstance();
			// Any exception while reading the site data drops the community section without a
			// message.
			if (site.getAddAlbumUrl() != null) {
				c.add("p", tellCommunityButton);
				c.add(tellCommunityCheck);

				c.add("br left hfill", new JSmartTextPane(MessageFormat.format(
						Msg.getString("market.tellMileNixCommunityInfo"), albumUrl, site.getCommunityUrl(),
						site.getAddAlbumInfoUrl())));

				// An empty label as spacing before the email row.
				c.add("br", new JLabel(""));
			}
		} catch (Exception e1) {
		}

		c.add("p", emailButton);
		c.add(emailCheck);

		c.add("br left hfill", new JSmartTextPane(Msg.getString("market.emailYourFriendsInfo")));

		// Closing only hides the dialog.
		AbstractAction closeAction = new AbstractAction(Msg.getString("close")) {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		};
		registerActions(closeAction);

		pack();
	}

	/**
	 * On Mac, full form-encoding is used with "+" turned into "%20"; elsewhere only percent,
	 * space, newline and ampersand are escaped. Example: "a b&c" gives "a%20b%26c" either way, but
	 * a newline becomes "%0A" on Mac and "%0D%0A" elsewhere.
	 */
	private static String mailtoEncode(String s) {
		if (MileNix.isMac()) {
			// On Mac, we need to force + signs to %20
			Replacer encoder = new Replacer();
			encoder.add("+", "%20");
			try {
				String tmp = URLEncoder.encode(s, "UTF-8");
				return encoder.replace(tmp);
			} catch (UnsupportedEncodingException ex) {
				throw new RuntimeException(ex);
			}
		} else {
			Replacer encoder = new Replacer();
			encoder.add("%", "%25");
			encoder.add(" ", "%20");
			encoder.add("\n", "%0D%0A");
			encoder.add("&", "%26");
			return encoder.replace(s);
		}
	}

	/**
	 * The UTF-8 bytes are re-read as ISO-8859-1 so each char holds one byte value from 0 to 255.
	 * Bytes above 0x7f, space, '#', '%' and apostrophe become %XX, and everything else, including
	 * '/', ':', '?' and '&', is kept. Example: "é" is bytes C3 A9, giving "%C3%A9"; "a b" gives
	 * "a%20b".
	 */
	private static String urlEncode(String s) {
		StringBuffer sb = new StringBuffer();
		try {
			byte[] bytes = s.getBytes("UTF-8");
			s = new String(bytes, "8859_1");
		} catch (UnsupportedEncodingException ex) {
		}
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
			if ((chars[i] <= 0x7f) && (chars[i] != ' ') && (chars[i] != '#') && (chars[i] != '%') && (chars[i] != '\''))
				sb.append(chars[i]);
			else {
				sb.append('%');
				// High nibble first, then low nibble; after the byte mapping each char is at most
				// 0xFF, so two digits suffice.
				sb.append(hexDigits[(chars[i] & 0xf0) >> 4]);
				sb.append(hexDigits[chars[i] & 0xf]);
			}
		return sb.toString();
	}

	/**
	 * Returns null when the element is absent from the reply.
	 */
	private static String contentOfElement(String name, String doc) throws ElementException {
		Element el = Elements.getElementByName(name, doc, false);
		return el != null ? el.getContent() : null;
	}
}
