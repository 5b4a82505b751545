package se.dradedex.util;

/**
 * A property could not be bound: its value could not be converted, or its setter failed.
 * Unchecked, so that binding can be called where no handler is declared.
 */
public class BeanBinderException extends RuntimeException {
  public BeanBinderException(String message) {
    super(message);
  }

  public BeanBinderException(String message, Throwable cause) {
    super(message, cause);
  }
}
