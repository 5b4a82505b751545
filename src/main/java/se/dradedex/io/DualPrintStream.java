package se.dradedex.io;

import java.io.PrintStream;

/**
 * A print stream that writes everything to two streams, such as the original System.out and the console window.
 */
public class DualPrintStream extends PrintStream {
    private final PrintStream second;

    public DualPrintStream(PrintStream first, PrintStream second) {
        super(first, true);
        this.second = second;
    }

    public void write(int b) {
        super.write(b);
        second.write(b);
    }

    public void write(byte[] buf, int off, int len) {
        super.write(buf, off, len);
        second.write(buf, off, len);
    }

    public void flush() {
        super.flush();
        second.flush();
    }

    public void close() {
        super.close();
        second.close();
    }
}
