// Stand-in for com.sun.image.codec.jpeg.ImageFormatException, which was removed from the JDK.
package com.sun.image.codec.jpeg;

/**
 * Tells that image data is not in the format expected.
 */
public class ImageFormatException extends RuntimeException {
}
