package se.dradedex.util;

/**
 * A component that PropertyBinder saves as an attribute string.
 */
public interface Attributizer {
  String getAttributes();
}
