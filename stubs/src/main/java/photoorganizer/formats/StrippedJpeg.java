// Stand-in for photoorganizer.formats.StrippedJpeg (a JPEG rewriter that is not on Maven Central).
// It only sets the comment; the image data is copied unchanged.
package photoorganizer.formats;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * A JPEG file that is copied with a new comment (COM segment).
 */
public class StrippedJpeg {
    private static String encoding = Charset.defaultCharset().name();
    private final File file;
    private String comment;

    /**
     * Takes the JPEG file to copy; it is read by transform().
     */
    public StrippedJpeg(File file) {
        this.file = file;
    }

    /**
     * Sets the character set the comment is written in; transform() uses the one set last.
     */
    public static void setEncoding(String encoding) {
        StrippedJpeg.encoding = encoding;
    }

    /**
     * Sets the comment the copy gets; an empty or null one leaves the copy without a comment.
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Writes a copy of the file to destPath with its comment segments replaced by one holding
     * the comment, placed after the leading application segments (JFIF, Exif).
     *
     * @param op the image transform; only 8, none, is done: the image data is copied unchanged
     * @throws IOException when the file is no JPEG or the comment is too long for a segment
     */
    public void transform(String destPath, int op) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    new FileOutputStream(destPath)));
            try {
                if (in.readUnsignedShort() != 0xFFD8) {
                    throw new IOException("Not a JPEG file: " + file);
                }
                out.writeShort(0xFFD8);
                boolean commentWritten = false;
                while (true) {
                    int marker = in.readUnsignedShort();
                    if ((marker & 0xFF00) != 0xFF00) {
                        throw new IOException("Broken JPEG file: " + file);
                    }
                    if (!commentWritten && (marker < 0xFFE0 || marker > 0xFFEF)) {
                        writeComment(out);
                        commentWritten = true;
                    }
                    // From the start of the scan (or an early end of image) on, all is copied.
                    if (marker == 0xFFDA || marker == 0xFFD9) {
                        out.writeShort(marker);
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                        return;
                    }
                    int length = in.readUnsignedShort();
                    byte[] data = new byte[length - 2];
                    in.readFully(data);
                    if (marker != 0xFFFE) {
                        out.writeShort(marker);
                        out.writeShort(length);
                        out.write(data);
                    }
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private void writeComment(DataOutputStream out) throws IOException {
        if (comment == null || comment.length() == 0) {
            return;
        }
        byte[] bytes = comment.getBytes(encoding);
        if (bytes.length > 0xFFFF - 2) {
            throw new IOException("The comment is too long for a JPEG file");
        }
        out.writeShort(0xFFFE);
        out.writeShort(bytes.length + 2);
        out.write(bytes);
    }
}
