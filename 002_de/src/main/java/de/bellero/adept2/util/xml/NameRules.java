package de.bellero.adept2.util.xml;

import java.util.regex.Pattern;

/**
 * Rules for XML names (XML 1.0, fifth edition; Namespaces in XML 1.0).
 */
public final class NameRules {

	private static final String NAME_START_CHAR = "A-Z_a-z\\u00C0-\\u00D6\\u00D8-\\u00F6\\u00F8-\\u02FF\\u0370-\\u037D"
			+ "\\u037F-\\u1FFF\\u200C-\\u200D\\u2070-\\u218F\\u2C00-\\u2FEF\\u3001-\\uD7FF\\uF900-\\uFDCF\\uFDF0-\\uFFFD"
			+ "\\x{10000}-\\x{EFFFF}";

	private static final String NAME_CHAR = NAME_START_CHAR + "\\-.0-9\\u00B7\\u0300-\\u036F\\u203F-\\u2040";

	/** a name without colons */
	private static final Pattern NC_NAME = Pattern.compile("[" + NAME_START_CHAR + "][" + NAME_CHAR + "]*");

	private NameRules() {
	}

	/**
	 * @param name the text
	 * @return whether the text is an NCName (a name without colon), the form of e.g. XML Schema IDs
	 */
	public static boolean isNCName(String name) {
		// Null gives false instead of throwing. An empty string fails because at least one start
		// character is required.
		return null != name && NC_NAME.matcher(name).matches();
	}
}
