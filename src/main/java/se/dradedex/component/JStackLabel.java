package se.dradedex.component;

import java.util.LinkedList;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * A status line with a stack of messages. pushText shows a message until it is popped again;
 * setText sets the base text, shown now and whenever the stack is empty. The methods may be
 * called from any thread; the label changes on the event dispatch thread.
 */
public class JStackLabel extends JLabel {

    private LinkedList stack = new LinkedList();
    private String base = "";

    /**
     * Creates an empty status line.
     */
    public JStackLabel() {
    }

    /**
     * Sets the base text and shows it.
     * @param text the base text
     */
    public void setText(String text) {
        if (stack == null) {
            // Called by JLabel's constructor, before this class is set up.
            super.setText(text);
            return;
        }
        synchronized (stack) {
            base = text;
        }
        display(text);
    }

    /**
     * Shows the given message on top of the stack.
     * @param text the message
     */
    public void pushText(String text) {
        synchronized (stack) {
            stack.addLast(text);
        }
        display(text);
    }

    /**
     * Removes the last pushed occurrence of the given message and shows the message now on top,
     * or the base text when the stack is empty.
     * @param text the message
     */
    public void popText(String text) {
        String top;
        synchronized (stack) {
            stack.removeLastOccurrence(text);
            top = stack.isEmpty() ? base : (String)stack.getLast();
        }
        display(top);
    }

    private void display(final String text) {
        if (SwingUtilities.isEventDispatchThread()) {
            super.setText(text);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JStackLabel.super.setText(text);
                }
            });
        }
    }
}
