package de.bellero.adept2.util;

import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

/**
 * Replaces variables of the form <code>${name}</code> in texts by values; variables without a value
 * are left as they are. The work is done by commons-text's {@link StringSubstitutor}.
 */
public final class VariableReplacer {

	private VariableReplacer() {
	}

	/**
	 * @param text the text, may be <code>null</code>
	 * @param values the values by variable name
	 * @return the text with the variables replaced
	 */
	public static String replace(String text, Map<String, ?> values) {
		// A null text gives null. Replaced values are scanned for variables in turn, and a cycle
		// such as a=${b}, b=${a} throws IllegalStateException.
		return StringSubstitutor.replace(text, values);
	}
}
