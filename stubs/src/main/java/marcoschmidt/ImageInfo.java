// Stand-in for marcoschmidt.ImageInfo (an image header parser that is not on Maven Central).
// It knows JPEG and GIF, the formats its callers ask it about.
package marcoschmidt;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the format, the size and the comments of a JPEG or GIF image from the start of its
 * stream, without decoding the picture. The format is told by the first bytes, not by a name.
 */
public class ImageInfo {
    private InputStream input;
    private boolean collectComments;
    private String encoding = Charset.defaultCharset().name();
    private String formatName;
    private int width;
    private int height;
    private final List comments = new ArrayList();

    /**
     * Sets whether check() also reads the comments; without them it stops at the size.
     */
    public void setCollectComments(boolean collectComments) {
        this.collectComments = collectComments;
    }

    /**
     * Sets the stream check() reads the image from; the caller closes it.
     */
    public void setInput(InputStream input) {
        this.input = input;
    }

    /**
     * Sets the character set the comments are decoded with.
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Reads the image's header.
     *
     * @return false when the stream holds no JPEG or GIF image, or its header is broken
     */
    public boolean check() {
        comments.clear();
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(input));
            int b1 = in.read();
            int b2 = in.read();
            if (b1 == 0xFF && b2 == 0xD8) {
                formatName = "JPEG";
                return checkJpeg(in);
            }
            if (b1 == 'G' && b2 == 'I') {
                formatName = "GIF";
                return checkGif(in);
            }
        } catch (IOException e) {
        }
        return false;
    }

    private boolean checkJpeg(DataInputStream in) throws IOException {
        width = 0;
        while (in.readUnsignedByte() == 0xFF) {
            int marker = in.readUnsignedByte();
            while (marker == 0xFF) {
                marker = in.readUnsignedByte();
            }
            // The header ends at the start of the scan (or an early end of image).
            if (marker == 0xDA || marker == 0xD9) {
                return width > 0;
            }
            int length = in.readUnsignedShort() - 2;
            if (marker == 0xFE && collectComments) {
                byte[] data = new byte[length];
                in.readFully(data);
                comments.add(new String(data, encoding));
            } else if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8
                    && marker != 0xCC) {
                // A start of frame: precision, height, width.
                in.readUnsignedByte();
                height = in.readUnsignedShort();
                width = in.readUnsignedShort();
                if (!collectComments) {
                    return true;
                }
                in.skipBytes(length - 5);
            } else {
                in.skipBytes(length);
            }
        }
        return false;
    }

    private boolean checkGif(DataInputStream in) throws IOException {
        byte[] version = new byte[4];
        in.readFully(version);
        String v = new String(version, "ISO-8859-1");
        if (!v.equals("F87a") && !v.equals("F89a")) {
            return false;
        }
        width = in.readUnsignedByte() | in.readUnsignedByte() << 8;
        height = in.readUnsignedByte() | in.readUnsignedByte() << 8;
        int flags = in.readUnsignedByte();
        in.skipBytes(2);
        skipColorTable(in, flags);
        if (!collectComments) {
            return true;
        }
        while (true) {
            int block = in.read();
            if (block == 0x21) {
                int label = in.readUnsignedByte();
                byte[] data = readSubBlocks(in);
                if (label == 0xFE) {
                    comments.add(new String(data, encoding));
                }
            } else if (block == 0x2C) {
                // An image: position and size, flags, colour table, code size, data.
                in.skipBytes(8);
                skipColorTable(in, in.readUnsignedByte());
                in.readUnsignedByte();
                readSubBlocks(in);
            } else {
                // The trailer, or the end of the stream.
                return true;
            }
        }
    }

    private static void skipColorTable(DataInputStream in, int flags) throws IOException {
        if ((flags & 0x80) != 0) {
            in.skipBytes(3 << ((flags & 7) + 1));
        }
    }

    private static byte[] readSubBlocks(DataInputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int size;
        while ((size = in.readUnsignedByte()) > 0) {
            byte[] block = new byte[size];
            in.readFully(block);
            data.write(block);
        }
        return data.toByteArray();
    }

    /**
     * Returns the width in pixels (a GIF's logical screen width).
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns the height in pixels (a GIF's logical screen height).
     */
    public int getHeight() {
        return height;
    }

    /**
     * Returns "JPEG" or "GIF".
     */
    public String getFormatName() {
        return formatName;
    }

    /**
     * Returns how many comments check() read.
     */
    public int getNumberOfComments() {
        return comments.size();
    }

    /**
     * Returns the comment at the index, in the order of the file.
     */
    public String getComment(int index) {
        return (String) comments.get(index);
    }
}
