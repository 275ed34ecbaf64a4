/*
 * Converts FILERO values between their string representation and Java objects. parseDataType maps
 * a type name to a FileroDataType. parseValue turns a string into a typed Java value. formatValue
 * picks the string format from a declared type, while formatValueGuessed picks it from the value's
 * runtime class. Collections are joined with FileroValueFormats.MULTIVALUE_SEPARATOR by
 * formatValues and formatValuesGuessed, which call back into the single-value formatters, so
 * nested collections flatten into one separated string. Number-parsing and cast failures are
 * rethrown as DataFormatException.
 */
package de.bellero.filero.datasource.ws;

import de.bellero.filero.datasource.FileroDataSource;
import de.bellero.filero.datasource.FileroDataType;
import de.bellero.filero.datasource.util.ArgChecks;

import java.net.URI;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Collection;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Utilities to convert Java-typed FILERO values to strings and vice versa.
 */
public final class DataTypeConversion {

  /**
   * The logger is named after FileroDataSource, not this class, so its output goes to the data
   * source's logger; here it only emits the java.util.Date deprecation warnings.
   */
  private static final Logger LOG = Logger.getLogger(FileroDataSource.class.getName());

  /**
   * Maps a FILERO type name to its data type.
   *
   * @param typeString type name as defined in the FILERO type system
   * @return type object
   */
  public static FileroDataType<?> parseDataType(String typeString) {
    // Matching is exact and case-sensitive, e.g. "boolean" falls through to the exception;
    // comparing from the literal lets a null name reach the exception too.
    if ("Boolean".equals(typeString)) {
      return FileroDataType.BOOLEAN;
    } else if ("Integer".equals(typeString)) {
      return FileroDataType.INTEGER;
    } else if ("Float".equals(typeString)) {
      return FileroDataType.FLOAT;
    } else if ("String".equals(typeString)) {
      return FileroDataType.STRING;
    } else if ("Date".equals(typeString)) {
      return FileroDataType.DATE;
    } else if ("Time".equals(typeString)) {
      return FileroDataType.TIME;
    } else if ("Timestamp".equals(typeString)) {
      return FileroDataType.TIMESTAMP;
    } else if ("Url".equals(typeString)) {
      return FileroDataType.URL;
    } else if ("Stream".equals(typeString)) {
      return FileroDataType.STREAM;
    } else if ("Reference".equals(typeString)) {
      return FileroDataType.REFERENCE;
    } else if ("Principal".equals(typeString)) {
      return FileroDataType.PRINCIPAL;
    } else if ("IdGenerator".equals(typeString)) {
      return FileroDataType.ID_GENERATOR;
    } else {
      throw new RuntimeException(
          "The FILERO data type " + typeString + " is unknown or not yet implemented.");
    }
  }

  /**
   * Parses the given FILERO string representation of a value as a Java object.
   *
   * @param valueString FILERO string value representation
   * @param type        FILERO attribute type
   * @return the parsed value
   */
  public static Object parseValue(String valueString, FileroDataType<?> type) {
    // Only the type is mandatory; a null value string is handled below.
    ArgChecks.notNull(type, "type");

    Object value;

    // Null and empty input both yield null before any type dispatch, so even STREAM returns null
    // here instead of throwing.
    if (valueString == null || valueString.length() == 0) {
      value = null;
    } else {
      try {
        if (type == FileroDataType.BOOLEAN) {
          // Only exactly "1" is true; "0", "true" or "yes" all become false.
          value = "1".equals(valueString);
        } else if (type == FileroDataType.INTEGER) {
          // Integers come back as Long, e.g. "42" gives 42L, not an Integer.
          value = Long.parseLong(valueString);
        } else if (type == FileroDataType.FLOAT) {
          value = Double.parseDouble(valueString);
        } else if (type == FileroDataType.STRING) {
          value = valueString;
        } else if (type == FileroDataType.DATE) {
          // Parse failures from the date pattern surface as DateTimeParseException, because the
          // catch below only wraps NumberFormatException.
          value = LocalDate.parse(valueString, FileroValueFormats.getDateFormat());
        } else if (type == FileroDataType.TIME) {
          value = LocalTime.parse(valueString, FileroValueFormats.getTimeFormat());
        } else if (type == FileroDataType.TIMESTAMP) {
          // The formatter carries a UTC zone, which lets Instant::from build an instant from text
          // that has no zone of its own; the millisecond part is optional.
          value = FileroValueFormats.getTimestampFormat().parse(valueString, Instant::from);
        } else if (type == FileroDataType.URL) {
          // A bare "mailto:" is treated as an unset value.
          if ("mailto:".equals(valueString)) {
            // if only "mailto:" is set, interpret as null (value not set)
            value = null;
          } else {
            // URLs stay plain Strings, not URI or URL objects.
            value = valueString;
          }
        } else if (type == FileroDataType.STREAM) {
          String msg = "STREAMs require special handling";
          throw new UnsupportedOperationException(msg);
        } else if (type == FileroDataType.REFERENCE) {
          // An id of 0 means no reference and becomes null, e.g. "0" gives null and "17" gives
          // 17L.
          long id = Long.parseLong(valueString);
          if (id != 0) {
            value = id;
          } else {
            value = null;
          }
        } else if (type == FileroDataType.PRINCIPAL) {
          // Same rule as for references: 0 means unset.
          long id = Long.parseLong(valueString);
          if (id != 0) {
            value = id;
          } else {
            value = null;
          }
        } else if (type == FileroDataType.ID_GENERATOR) {
          // Generated ids are kept as their raw string.
          value = valueString;
        } else {
          // Reached for any FileroDataType constant not handled above.
          String msg = "The FILERO attribute type '%s' is not yet implemented here.";
          msg = String.format(msg, type);
          throw new RuntimeException(msg);
        }

      } catch (NumberFormatException ex) {
        // Only numeric parse errors land here; the message carries the raw input and the type.
        String msg = "failed to parse '%s' as type '%s'";
        msg = String.format(msg, valueString, type);
        throw new DataFormatException(msg, ex);
      }
    }

    return value;
  }

  /**
   * Formats the given Java objects in FILERO string format.
   * The objects are formatted according to the given FILERO type.
   *
   * @param values Java objects representing FILERO field or property values
   * @param type   property or attribute type
   * @return the given objects as a string
   */
  public static String formatValues(Collection<?> values, FileroDataType<?> type) {
    String valueString;

    // A null collection gives null, but an empty collection gives "" because the loop never
    // appends.
    if (values == null) {
      valueString = null;
    } else {
      StringBuilder sb = new StringBuilder();

      boolean first = true;
      for (Object value : values) {
        // Null elements are rejected before the separator is written, so no partial string
        // escapes.
        if (value == null) {
          throw new IllegalArgumentException(
              "Multivalued attributes cannot contain null values.");
        }

        if (first) {
          first = false;
        } else {
          // The separator goes only between values, e.g. INTEGER [1, 2] gives "1-|$$|-2".
          sb.append(FileroValueFormats.MULTIVALUE_SEPARATOR);
        }

        // Each element is formatted with the same declared type; an element that is itself a
        // collection recurses back into this method.
        String s = formatValue(value, type);

        sb.append(s);
      }

      valueString = sb.toString();
    }

    return valueString;
  }

  /**
   * Formats the given Java objects in FILERO string format.
   *
   * @param values Java objects representing FILERO field or property values
   * @return the given objects as a string
   */
  public static String formatValuesGuessed(Collection<?> values) {
    String valueString;

    // Mirrors formatValues, but each element picks its own format from its class.
    if (values == null) {
      valueString = null;
    } else {
      StringBuilder sb = new StringBuilder();

      boolean first = true;
      for (Object value : values) {
        if (value == null) {
          throw new IllegalArgumentException(
              "Multivalued attributes cannot contain null values.");
        }

        if (first) {
          first = false;
        } else {
          sb.append(FileroValueFormats.MULTIVALUE_SEPARATOR);
        }

        // Elements may mix classes, e.g. [true, 5] gives "1-|$$|-5".
        String s = formatValueGuessed(value);

        sb.append(s);
      }

      valueString = sb.toString();
    }

    return valueString;
  }

  /**
   * Formats the given Java object in FILERO string format.
   * The object is formatted according to the given FILERO type.
   *
   * @param value Java object representing a FILERO field or property value
   * @param type  property or attribute type
   * @return the given object as a string
   */
  public static String formatValue(Object value, FileroDataType<?> type) {
    // ID_GENERATOR and STREAM are rejected even for a null value, because these checks run before
    // the null check.
    if (type == FileroDataType.ID_GENERATOR) {
      throw new UnsupportedOperationException("the IdGenerator type cannot be set directly");
    }
    if (type == FileroDataType.STREAM) {
      throw new UnsupportedOperationException("the Stream type cannot be set directly; use FileroConnection#setBinary/TextStream(..) instead");
    }

    String valueString;

    if (value == null) {
      valueString = null;
    } else if (value instanceof Collection<?>) {
      valueString = formatValues((Collection<?>) value, type);
    } else {
      try {
        if (type == FileroDataType.BOOLEAN) {
          // Writes "1"/"0" to mirror parseValue; a non-Boolean value throws ClassCastException,
          // which is wrapped below.
          valueString = (Boolean) value ? "1" : "0";
        } else if (type == FileroDataType.INTEGER) {
          // Strings are only validated and then passed through unchanged, e.g. "007" stays "007",
          // while " 7" fails.
          if (value instanceof String) {
            valueString = (String) value;
            Long.parseLong((String) value); // throws NumberFormatException if invalid
          } else {
            // Other Numbers are truncated by longValue, e.g. 3.9 gives "3".
            valueString = Long.toString(((Number) value).longValue());
          }
        } else if (type == FileroDataType.FLOAT) {
          if (value instanceof String) {
            valueString = (String) value;
            Double.parseDouble((String) value); // throws NumberFormatException if invalid
          } else {
            // Double.toString can produce exponent form, e.g. 1e10 gives "1.0E10", which
            // parseDouble reads back.
            valueString = Double.toString(((Number) value).doubleValue());
          }
        } else if (type == FileroDataType.STRING) {
          valueString = value.toString();
        } else if (type == FileroDataType.DATE) {
          if (value instanceof Date) {
            LOG.warning("Support for java.util.Date is deprecated. "
                + "Use java.time.LocalDate forFILERO's Date instead.");
            // A new SimpleDateFormat is created per call, in the JVM default time zone.
            valueString = FileroValueFormats.getUtilDateFormat().format((Date) value);
          } else {
            valueString = ((LocalDate) value).format(FileroValueFormats.getDateFormat());
          }
        } else if (type == FileroDataType.TIME) {
          // The HH:mm:ss pattern drops fractional seconds.
          valueString = ((LocalTime) value).format(FileroValueFormats.getTimeFormat());
        } else if (type == FileroDataType.TIMESTAMP) {
          // The instant is rendered in UTC by the formatter's zone.
          valueString = FileroValueFormats.getTimestampFormat().format((Instant) value);
        } else if (type == FileroDataType.URL) {
          // Any object is accepted here through toString, e.g. a URI or a String.
          valueString = value.toString();
        } else if (type == FileroDataType.REFERENCE) {
          // Zero is written as "0", which parseValue reads back as null; non-Number values fail
          // the Long cast and are wrapped.
          if (value instanceof Number) {
            valueString = Long.toString(((Number) value).longValue());
          } else {
            valueString = Long.toString((Long) value);
          }
        } else if (type == FileroDataType.PRINCIPAL) {
          if (value instanceof Number) {
            valueString = Long.toString(((Number) value).longValue());
          } else {
            valueString = Long.toString((Long) value);
          }
        } else {
          String msg = "The FILERO attribute type '%s' is not implemented here.";
          msg = String.format(msg, type);
          throw new RuntimeException(msg);
        }

      } catch (NumberFormatException ex) {
        // Raised only by the String validation paths for INTEGER and FLOAT.
        String msg = "failed to format '%s' (%s) as type %s";
        msg = String.format(msg, value, value.getClass().getSimpleName(), type);
        throw new DataFormatException(msg, ex);
      } catch (ClassCastException ex) {
        // A value whose class does not fit the type, e.g. a String for DATE, ends here.
        String msg = "failed to format '%s' (%s) as type %s";
        msg = String.format(msg, value, value.getClass().getSimpleName(), type);
        throw new DataFormatException(msg, ex);
      }
    }

    return valueString;
  }

  /**
   * Formats the given Java object in FILERO string format.
   * The specific format is selected depending on the object type.
   *
   * @param value Java object representing a FILERO field or property value
   * @return the given object as a string
   */
  public static String formatValueGuessed(Object value) {
    String valueString;

    if (value == null) {
      valueString = null;
    } else if (value instanceof Collection<?>) {
      valueString = formatValuesGuessed((Collection<?>) value);
    } else {
      try {
        // Branch order matters only for disjoint classes; each check tests one concrete runtime
        // type.
        if (value instanceof Boolean) {
          valueString = (Boolean) value ? "1" : "0";
        } else if (value instanceof Byte || value instanceof Short || value instanceof Integer
            || value instanceof Long) {
          // Byte, Short, Integer and Long are widened to long; other Number classes such as
          // BigDecimal fall through to the unsupported branch.
          valueString = Long.toString(((Number) value).longValue());
        } else if (value instanceof Float || value instanceof Double) {
          // Floats are widened first, e.g. 0.1f gives "0.10000000149011612".
          valueString = Double.toString(((Number) value).doubleValue());
        } else if (value instanceof String) {
          // Strings pass through unvalidated, since no target type is known.
          valueString = (String) value;
        } else if (value instanceof Date) {
          LOG.warning("Support for java.util.Date is deprecated. "
              + "Use java.time.LocalDate for FILERO's Date instead.");
          valueString = FileroValueFormats.getUtilDateFormat().format((Date) value);
        } else if (value instanceof LocalDate) {
          valueString = ((LocalDate) value).format(FileroValueFormats.getDateFormat());
        } else if (value instanceof LocalTime) {
          valueString = ((LocalTime) value).format(FileroValueFormats.getTimeFormat());
        } else if (value instanceof Instant) {
          valueString = FileroValueFormats.getTimestampFormat().format((Instant) value);
        } else if (value instanceof URI || value instanceof URL) {
          valueString = value.toString();
        } else {
          // Any other class, e.g. Character, is rejected with its full class name.
          String msg = "The object type '%s' is not supported here.";
          msg = String.format(msg, value.getClass().getName());
          throw new RuntimeException(msg);
        }

      } catch (NumberFormatException ex) {
        String msg = "failed to format '%s' (%s)";
        msg = String.format(msg, value, value.getClass().getSimpleName());
        throw new DataFormatException(msg, ex);
      } catch (ClassCastException ex) {
        // Same wrapping as formatValue, but the message has no type.
        String msg = "failed to format '%s' (%s)";
        msg = String.format(msg, value, value.getClass().getSimpleName());
        throw new DataFormatException(msg, ex);
      }
    }

    return valueString;
  }

  /**
   * A private constructor keeps the class from being instantiated.
   */
  private DataTypeConversion() {
    // only static util methods
  }
}
