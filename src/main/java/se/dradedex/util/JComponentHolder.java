package se.dradedex.util;

/**
 * Marks an object whose fields hold the user interface components that
 * PropertyBinder reads and restores by field name.
 */
public interface JComponentHolder {
}
