package de.bellero.adept2.model.common;

/**
 * The types of restrictions of a configuration entry; a restriction is written as
 * "&lt;type&gt;: &lt;data&gt;" or "&lt;type&gt;/&lt;options&gt;: &lt;data&gt;", e.g.
 * "oneof/i: a, b" or "range: 0 to x".
 */
public enum RestrictionType {
	/** the length of the value is restricted */
	LENGTH,

	/** the value must be one of a list of values */
	ONEOF,

	/** the value must match a pattern */
	PATTERN,

	/** the value must lie within a range */
	RANGE;

	/**
	 * Gets the restriction type for a token of a restriction; case is ignored.
	 *
	 * @param token the token
	 * @return the restriction type, <code>null</code> if the token names none
	 */
	public static RestrictionType getTypeFor(String token) {
		if (null != token) {
			for (RestrictionType type : values()) {
				// The token is trimmed and compared ignoring case, so " Oneof " matches ONEOF. A
				// null token yields null.
				if (type.name().equalsIgnoreCase(token.trim())) {
					return type;
				}
			}
		}
		return null;
	}
}
