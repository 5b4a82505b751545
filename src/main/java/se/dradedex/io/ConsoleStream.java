package se.dradedex.io;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * An output stream that appends what is written to a text area, as text in the platform's
 * encoding. The area is changed on the event thread; a character whose bytes arrive in two
 * writes is kept until it is whole.
 */
public class ConsoleStream extends OutputStream {
    private final JTextArea target;

    private final CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);

    /**
     * Bytes of a character not yet complete.
     */
    private ByteBuffer pending = ByteBuffer.allocate(0);

    public ConsoleStream(JTextArea target) {
        this.target = target;
    }

    public void write(int b) {
        write(new byte[] {(byte)b}, 0, 1);
    }

    public synchronized void write(byte[] b, int off, int len) {
        ByteBuffer in = ByteBuffer.allocate(pending.remaining() + len);
        in.put(pending).put(b, off, len).flip();
        CharBuffer out = CharBuffer.allocate((int)(in.remaining() * decoder.maxCharsPerByte()) + 1);
        decoder.decode(in, out, false);
        pending = in;
        out.flip();
        if (out.hasRemaining()) {
            final String text = out.toString();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    target.append(text);
                    target.setCaretPosition(target.getDocument().getLength());
                }
            });
        }
    }
}
