package se.dradedex.milenix;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * A JFrame with simple message boxes.
 */
public class EasyJFrame extends JFrame {
    /** Flag: an OK button. Without button flags the box has OK only. */
    public static final int OK = 1;
    /** Flag: a Cancel button. */
    public static final int CANCEL = 2;
    /** Flag: a warning icon. */
    public static final int WARNING = 16;
    /** Flag: an error icon. Without icon flags the box shows an information icon. */
    public static final int ERROR = 32;

    /**
     * Shows an information message with an OK button.
     * @return 1 for OK, 0 if the box was closed
     */
    public int messageBox(String msg) {
        return messageBox(msg, OK);
    }

    /**
     * Shows a message box titled as this frame.
     * @param flags the sum of the button and icon flags
     * @return 1 for OK, 2 for Cancel, 0 if the box was closed
     */
    public int messageBox(String msg, int flags) {
        String title = getTitle();
        return messageBox(msg, flags, title == null || title.length() == 0 ? "MileNix" : title);
    }

    /**
     * Shows a message box.
     * @param flags the sum of the button and icon flags
     * @return 1 for OK, 2 for Cancel, 0 if the box was closed
     */
    public int messageBox(String msg, int flags, String title) {
        int type = JOptionPane.INFORMATION_MESSAGE;
        if ((flags & ERROR) != 0)
            type = JOptionPane.ERROR_MESSAGE;
        else if ((flags & WARNING) != 0)
            type = JOptionPane.WARNING_MESSAGE;
        Object[] options = (flags & CANCEL) != 0
                ? new Object[] { Msg.getString("ok"), Msg.getString("cancel") }
                : new Object[] { Msg.getString("ok") };
        // showOptionDialog answers -1 when closed, else the index of the chosen option.
        return JOptionPane.showOptionDialog(this, msg, title, JOptionPane.DEFAULT_OPTION, type, null,
                options, options[0]) + 1;
    }
}
