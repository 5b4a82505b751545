package se.dradedex.util;

import java.nio.charset.Charset;

/**
 * Character set helpers.
 */
public class StringCodec {
  /**
   * Tells whether every character of s can be written in the named character set.
   * @return false also when the character set is unknown
   */
  public static boolean isEncodable(String s, String charsetName) {
    try {
      return Charset.forName(charsetName).newEncoder().canEncode(s);
    } catch (IllegalArgumentException ex) {
      return false;
    } catch (UnsupportedOperationException ex) {
      return false;
    }
  }
}
