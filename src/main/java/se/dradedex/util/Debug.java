package se.dradedex.util;

import java.awt.Component;
import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Dialogs that report errors to the user.
 */
public class Debug {

  /**
   * Shows the error's message, titled with the error's type, and prints its stack trace on System.err.
   */
  public static void showErrorDialog(Component parent, Throwable ex) {
    ex.printStackTrace();
    JOptionPane.showMessageDialog(parent, messageOf(ex), shortName(ex), JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Shows only the error's message, for errors the user can mend (a name taken, a folder copied into itself).
   */
  public static void showFriendlyErrorDialog(Component parent, Throwable ex) {
    JOptionPane.showMessageDialog(parent, messageOf(ex), UIManager.getString("OptionPane.messageDialogTitle"),
        JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Shows the error's stack trace in a scrolled text area, for errors the program did not expect.
   */
  public static void showStackTraceDialog(Component parent, Throwable ex) {
    ex.printStackTrace();
    StringWriter trace = new StringWriter();
    ex.printStackTrace(new PrintWriter(trace));
    showText(parent, trace.toString(), shortName(ex));
  }

  /**
   * Shows the error's message in a text area the user can select and copy from (script errors).
   */
  public static void showCopyableError(Component parent, Throwable ex, String title) {
    showText(parent, messageOf(ex), title);
  }

  private static void showText(Component parent, String text, String title) {
    JTextArea area = new JTextArea(text);
    area.setEditable(false);
    area.setCaretPosition(0);
    JScrollPane scroll = new JScrollPane(area);
    Dimension size = scroll.getPreferredSize();
    scroll.setPreferredSize(new Dimension(Math.min(size.width + 20, 700), Math.min(size.height + 20, 400)));
    JOptionPane.showMessageDialog(parent, scroll, title, JOptionPane.ERROR_MESSAGE);
  }

  private static String messageOf(Throwable ex) {
    return ex.getMessage() != null ? ex.getMessage() : ex.toString();
  }

  private static String shortName(Throwable ex) {
    String name = ex.getClass().getName();
    return name.substring(name.lastIndexOf('.') + 1);
  }
}
