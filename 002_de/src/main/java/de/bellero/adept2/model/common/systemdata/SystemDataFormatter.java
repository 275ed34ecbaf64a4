package de.bellero.adept2.model.common.systemdata;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

/**
 * Inserts the values of parameters into a string containing parameter references.
 */
public interface SystemDataFormatter {

	/**
	 * Formats a string in {@link Locale#ROOT}.
	 *
	 * @param parameterisedString the string containing parameter references, may be
	 *            <code>null</code>
	 * @param values the values of the parameters (parameter name to value)
	 * @return the string with the values inserted
	 */
	String format(String parameterisedString, Map<String, Serializable> values);

	/**
	 * Formats a string.
	 *
	 * @param parameterisedString the string containing parameter references, may be
	 *            <code>null</code>
	 * @param values the values of the parameters (parameter name to value)
	 * @param locale the locale in which the values are formatted
	 * @return the string with the values inserted
	 */
	String format(String parameterisedString, Map<String, Serializable> values, Locale locale);
}
