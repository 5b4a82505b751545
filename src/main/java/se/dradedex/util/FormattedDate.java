package se.dradedex.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * A date that prints itself with a given format, for use as a template variable.
 */
public class FormattedDate extends Date {
  private final DateFormat format;

  public FormattedDate(Date date, DateFormat format) {
    this(date.getTime(), format);
  }

  public FormattedDate(long millis, DateFormat format) {
    super(millis);
    this.format = format != null ? format : DateFormat.getDateTimeInstance();
  }

  /**
   * The date in this object's format.
   */
  public String toString() {
    synchronized (format) {
      return format.format(this);
    }
  }
}
