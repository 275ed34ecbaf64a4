package de.bellero.adept2.model.filter;

/**
 * The operators of a {@link ComparisonFilter}.
 */
public enum ComparisonOperator {
	/** equal */
	EQUALS("="),

	/** not equal */
	NOTEQUALS("!="),

	/** less */
	LESS("<"),

	/** less or equal */
	LESSEQUAL("<="),

	/** greater */
	GREATER(">"),

	/** greater or equal */
	GREATEREQUAL(">="),

	/** matches a pattern with the wildcards '*' (any characters) and '?' (one character) */
	LIKE("like"),

	/** matches a regular expression */
	MATCHES("matches");

	/** the symbol of the operator */
	private final String symbol;

	private ComparisonOperator(String symbol) {
		this.symbol = symbol;
	}

	/**
	 * Gets the operator for its name or symbol; case and surrounding white space are ignored.
	 * Besides the symbols of the operators, "==" (equal) and "&lt;&gt;" (not equal) are known.
	 *
	 * @param string the name or symbol
	 * @return the operator
	 * @throws IllegalArgumentException if the string names no operator
	 */
	public static ComparisonOperator toComparisonOperator(String string) {
		// Null is treated as the empty string. That names no operator, so it ends in the
		// exception, with null shown in the message.
		String s = (null == string) ? "" : string.trim();
		for (ComparisonOperator op : values()) {
			if (op.name().equalsIgnoreCase(s) || op.symbol.equalsIgnoreCase(s)) {
				return op;
			}
		}
		// These aliases are symbols of no constant, so they are checked only after the loop. For
		// example, " <> " is trimmed and gives NOTEQUALS.
		if ("==".equals(s)) {
			return EQUALS;
		}
		if ("<>".equals(s)) {
			return NOTEQUALS;
		}
		throw new IllegalArgumentException(String.format("'%s' is no comparison operator.", string));
	}
}
