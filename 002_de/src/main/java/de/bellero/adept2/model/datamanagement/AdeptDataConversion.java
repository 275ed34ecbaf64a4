package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ConfigurationTools;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;

/**
 * Converts values (e.g. read from a database) to the Java types of the ADEPT data types: Long
 * (INTEGER), Double (FLOAT), Boolean, String, Date, URI and {@link UDTValue} (USERDEFINED).
 */
public final class AdeptDataConversion {

	private AdeptDataConversion() {
	}

	/**
	 * Converts a value to the Java type of a data type.
	 *
	 * @param value the value, may be <code>null</code>
	 * @param type the data type
	 * @return the converted value, <code>null</code> if the value is <code>null</code>
	 * @throws ConversionException if the value cannot be converted
	 */
	public static Serializable convert(Serializable value, AdeptDataType type) throws ConversionException {
		// Null passes through without an exception, whatever the type.
		if (null == value) {
			return null;
		}
		Serializable ret = null;
		// Every branch leaves ret null when the value cannot be converted, which leads to the
		// ConversionException below.
		switch (type) {
			case INTEGER:
				if (value instanceof Number) {
					// Fractions are truncated, e.g. 3.9 becomes 3.
					ret = ((Number) value).longValue();
				} else if (value instanceof String) {
					try {
						ret = Long.valueOf(((String) value).trim());
					} catch (NumberFormatException e) {
						ret = null;
					}
				}
				break;
			case FLOAT:
				if (value instanceof Number) {
					ret = ((Number) value).doubleValue();
				} else if (value instanceof String) {
					try {
						ret = Double.valueOf(((String) value).trim());
					} catch (NumberFormatException e) {
						ret = null;
					}
				}
				break;
			case BOOLEAN:
				if (value instanceof Boolean) {
					ret = value;
				} else if (value instanceof Number) {
					// Any non-zero number is true, e.g. 0.5; NaN is also true.
					ret = ((Number) value).doubleValue() != 0;
				} else if (value instanceof String) {
					String s = ((String) value).trim();
					// Only "true" and "false" are accepted, because Boolean.valueOf would silently
					// turn any other string into false.
					if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
						ret = Boolean.valueOf(s);
					}
				}
				break;
			case STRING:
				ret = (value instanceof Date) ? ConfigurationTools.toString((Date) value) : value.toString();
				break;
			case DATE:
				if (value instanceof Date) {
					// The date is copied so the result does not share the caller's mutable Date.
					ret = new Date(((Date) value).getTime());
				} else if (value instanceof Number) {
					// A number is taken as milliseconds since the epoch.
					ret = new Date(((Number) value).longValue());
				} else if (value instanceof String) {
					ret = ConfigurationTools.parseDate(((String) value).trim());
				}
				break;
			case URI:
				try {
					if (value instanceof URI) {
						ret = value;
					} else if (value instanceof URL) {
						ret = ((URL) value).toURI();
					} else if (value instanceof String) {
						ret = new URI(((String) value).trim());
					}
				} catch (URISyntaxException e) {
					ret = null;
				}
				break;
			case USERDEFINED:
				if (value instanceof UDTValue) {
					ret = value;
				} else if (value instanceof byte[]) {
					// A raw byte array carries no type name, so "<unknown>" is used.
					ret = new ADEPT2UDTValue("<unknown>", (byte[]) value);
				}
				break;
			default:
				ret = null;
		}
		if (null == ret) {
			String msg = "The value '%s' of class %s cannot be converted to the data type %s.";
			throw new ConversionException(String.format(msg, value, value.getClass().getName(), type));
		}
		return ret;
	}
}
