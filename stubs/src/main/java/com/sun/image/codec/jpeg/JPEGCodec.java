// Stand-in for com.sun.image.codec.jpeg.JPEGCodec, which was removed from the JDK; the encoder
// it makes writes through javax.imageio.
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

/**
 * Makes JPEG encoders.
 */
public class JPEGCodec {

    /**
     * Returns an encoder that writes JPEG images to the stream.
     */
    public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
        return new JPEGImageEncoder(out);
    }
}
