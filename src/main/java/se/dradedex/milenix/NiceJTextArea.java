/*
 * Read-only, word-wrapping text area that uses the default JLabel font so it reads like a
 * multi-line label.
 */
package se.dradedex.milenix;

import javax.swing.JLabel;
import javax.swing.JTextArea;

class NiceJTextArea extends JTextArea
{
    NiceJTextArea(String text)
    {
      super(text);
      init();
    }
    NiceJTextArea(int rows, int cols)
    {
      super(rows, cols);
      init();
    }
    void init()
    {
      setEditable(false);
      setLineWrap(true);
      setWrapStyleWord(true);
      setFont(new JLabel("").getFont());  //$NON-NLS-1$
    }
  }
