package de.bellero.filero.datasource.ws;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * String representation formats for typed FILERO values.
 */
public final class FileroValueFormats {

  /**
   * Separator used in search results.
   */
  public static final String SEARCH_RESULT_SEPARATOR = "||";
  /**
   * Separator between the individual values of a multivalued property value.
   */
  public static final String MULTIVALUE_SEPARATOR = "-|$$|-";

  /**
   * DateTimeFormatter is immutable, so these shared instances can be used from any thread.
   */
  private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");
  private static final DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm:ss");
  private static final DateTimeFormatter timestampFormat =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.SSS]").withZone(ZoneOffset.UTC);

  /**
   * Provides the date format used for FILERO values.
   *
   * @return the date format
   */
  public static DateTimeFormatter getDateFormat() {
    return dateFormat;
  }

  /**
   * Provides the {@link java.util.Date} format used for FILERO values.
   *
   * @return a new date format instance
   */
  public static DateFormat getUtilDateFormat() {
    // SimpleDateFormat is not thread-safe, so a fresh instance is returned on each call.
    return new SimpleDateFormat("yyyy-MM-dd");
  }

  /**
   * Provides the time format used for FILERO values.
   *
   * @return the time format
   */
  public static DateTimeFormatter getTimeFormat() {
    return timeFormat;
  }

  /**
   * Provides the timestamp format (UTC) used for FILERO values.
   *
   * @return the timestamp format
   */
  public static DateTimeFormatter getTimestampFormat() {
    return timestampFormat;
  }

  private FileroValueFormats() {
    // static helpers
  }
}
