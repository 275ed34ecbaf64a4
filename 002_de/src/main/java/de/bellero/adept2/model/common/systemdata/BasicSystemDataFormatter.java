package de.bellero.adept2.model.common.systemdata;

import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.paramref.ParameterRefReplacer;
import de.bellero.adept2.model.common.paramref.ParameterRefTools;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Replaces every reference to a parameter for which a value is given by the value; a
 * <code>null</code> value gives an empty string. Numbers and dates are formatted according to the
 * locale. References to parameters without a given value stay as they are.
 */
public class BasicSystemDataFormatter implements SystemDataFormatter {

	@Override
	public String format(String parameterisedString, Map<String, Serializable> values) {
		return format(parameterisedString, values, Locale.ROOT);
	}

	@Override
	public String format(String parameterisedString, Map<String, Serializable> values, Locale locale) {
		if (null == parameterisedString) {
			return null;
		}
		// Without values nothing is replaced, so no reference becomes an empty string.
		if (null == values) {
			return parameterisedString;
		}
		// A null locale is treated as Locale.ROOT, which leaves integers and doubles unlocalised.
		Locale loc = (null == locale) ? Locale.ROOT : locale;
		// Only references to the map's keys are visited. A key present with a null value still
		// counts and is replaced by an empty string.
		ParameterRefReplacer replacer = ParameterRefTools.getReplacer(parameterisedString, values.keySet());
		while (replacer.findNext()) {
			ParameterRef ref = replacer.getParameterRef();
			replacer.replaceWith(formatValue(ref, values.get(ref.getName()), loc));
		}
		return replacer.getProcessedString();
	}

	/**
	 * Formats the value of a parameter.
	 *
	 * @param ref the reference to the parameter
	 * @param value the value, may be <code>null</code>
	 * @param locale the locale
	 * @return the formatted value
	 */
	protected String formatValue(ParameterRef ref, Serializable value, Locale locale) {
		String ret;
		if (null == value) {
			ret = "";
		} else if (value instanceof Date) {
			ret = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format((Date) value);
		} else if ((value instanceof Long || value instanceof Integer) && !Locale.ROOT.equals(locale)) {
			ret = NumberFormat.getIntegerInstance(locale).format(value);
		} else if (value instanceof Double && !Locale.ROOT.equals(locale)) {
			ret = NumberFormat.getNumberInstance(locale).format(value);
		} else {
			ret = value.toString();
		}
		return ret;
	}
}
