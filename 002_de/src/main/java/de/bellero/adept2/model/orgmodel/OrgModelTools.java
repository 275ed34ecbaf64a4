package de.bellero.adept2.model.orgmodel;

import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Helpers for the org model and its policies.
 */
public final class OrgModelTools {

	/** the form of attribute names: a letter followed by letters, digits and underscores */
	private static final Pattern ATTRIBUTE_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

	/** the longest attribute name, a limit of many databases for column names */
	private static final int MAX_ATTRIBUTE_NAME_LENGTH = 30;

	private OrgModelTools() {
	}

	/**
	 * Writes a value as it is written within an org policy: strings with their single quotes
	 * doubled (the enclosing quotes are left to the caller), numbers as they are, points in time as
	 * <code>TIMESTAMP 'yyyy-mm-ddThh:mm:ss.fffZ'</code> (UTC) and <code>null</code> as
	 * <code>NULL</code>.
	 *
	 * @param value the value
	 * @return the value as written within an org policy
	 */
	public static String toPolicyToken(Object value) {
		String ret;
		if (null == value) {
			ret = "NULL";
		}
		else if (value instanceof Date) {
			// ISO_INSTANT always writes UTC with a trailing Z. Because a Date holds milliseconds,
			// the fraction has three digits, or is left out when the milliseconds are zero.
			ret = "TIMESTAMP '" + DateTimeFormatter.ISO_INSTANT.format(((Date) value).toInstant()) + "'";
		}
		else if (value instanceof String) {
			// Only inner quotes are doubled, e.g. it's becomes it''s. The caller adds the
			// enclosing quotes.
			ret = ((String) value).replace("'", "''");
		}
		else {
			// Numbers and other objects use toString and are not quoted, e.g. 42 becomes 42.
			ret = value.toString();
		}
		return ret;
	}

	/**
	 * @param attrName a name
	 * @return whether the name can be used as the name of an attribute: a letter followed by at
	 *         most 29 letters, digits and underscores
	 */
	public static boolean isValidAttributeName(String attrName) {
		// The null check comes first so the matcher never sees null. The empty string fails the
		// pattern, and a matching name of 31 characters fails the length check.
		return null != attrName && attrName.length() <= MAX_ATTRIBUTE_NAME_LENGTH && ATTRIBUTE_NAME.matcher(attrName).matches();
	}
}
