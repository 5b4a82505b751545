package se.dradedex.component;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * A button that looks like a hyperlink. With a URL set, a click opens it in the browser;
 * otherwise it works as a normal button.
 */
public class JLinkButton extends JButton {

    private String url;

    /**
     * Creates a link button with no text.
     */
    public JLinkButton() {
        init();
    }

    /**
     * Creates a link button whose properties come from the given action.
     * @param a the action
     */
    public JLinkButton(Action a) {
        super(a);
        init();
    }

    /**
     * Sets the URL opened on a click.
     * @param url the URL, or null to open nothing
     */
    public void setUrl(String url) {
        this.url = url;
    }

    private void init() {
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setForeground(Color.blue);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (url == null) return;
                try {
                    BrowserLauncher.openURL(url);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(JLinkButton.this, ex.getMessage(), url, JOptionPane.ERROR_MESSAGE);
                }
            }
        });
    }
}
