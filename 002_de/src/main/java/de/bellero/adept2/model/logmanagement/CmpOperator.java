package de.bellero.adept2.model.logmanagement;

/**
 * The comparison operators of log conditions.
 */
public enum CmpOperator
{
	/**
	 * Each operator lists its symbols; lookup compares them ignoring case. A symbol must not
	 * appear under two operators, or the earlier constant always wins.
	 */
	EQUAL("=", "EQUALS"),
	NOT_EQUAL("<>", "!=", "NOTEQUALS"),
	LESS_THAN("<", "LESS"),
	LESS_THAN_OR_EQUAL("<=", "LESSEQUAL"),
	GREATER_THAN(">", "GREATER"),
	GREATER_THAN_OR_EQUAL(">=", "GREATEREQUAL"),
	/** SQL LIKE with the wildcards % and _ */
	LIKE("~", "LIKE"),
	/**
	 * The ignore-case variants have symbols only and no word names.
	 */
	NOT_LIKE("!~", "NOT LIKE"),
	LIKE_IGNORECASE("~*"),
	NOT_LIKE_IGNORECASE("!~*");

	/** the symbols that denote the operator in a condition */
	private final String[] symbols;

	private CmpOperator(String... symbols)
	{
		this.symbols = symbols;
	}

	/**
	 * Gets the operator for a symbol of a condition.
	 *
	 * @param symbol the symbol (e.g. "=", "<>", "~") or the name of a filter comparison operator
	 *            (e.g. "EQUALS"); case is ignored
	 * @return the operator, null if the symbol denotes none
	 */
	public static CmpOperator getCmpOperatorForSymbol(String symbol)
	{
		if (null != symbol)
		{
			// Surrounding whitespace is ignored, so " <= " gives LESS_THAN_OR_EQUAL; a blank
			// string matches nothing and gives null.
			String s = symbol.trim();
			for (CmpOperator op : values())
			{
				for (String sym : op.symbols)
				{
					if (sym.equalsIgnoreCase(s))
					{
						return op;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Whether the operator can operate on values of the data type. A null data type stands for
	 * the null value, which only (in)equality can handle.
	 *
	 * @param dataType the data type, null for the null value
	 * @return whether the operator can operate on it
	 */
	public boolean canCompare(DataType dataType)
	{
		if (null == dataType)
		{
			return this == EQUAL || this == NOT_EQUAL;
		}
		switch (dataType)
		{
			case COMPLEX:
				return false;
			case BOOLEAN:
			case UUID:
				return this == EQUAL || this == NOT_EQUAL;
			case STRING:
				return true;
			case BYTE:
			case SHORT:
			case INTEGER:
			case LONG:
			case FLOAT:
			case DOUBLE:
			case TIMESTAMP:
				// Numbers and timestamps accept the ordering operators but no pattern matching.
				return this != LIKE && this != NOT_LIKE && this != LIKE_IGNORECASE && this != NOT_LIKE_IGNORECASE;
		}
		// Reached only by a DataType constant that has no case above.
		throw new AssertionError(dataType);
	}

	/**
	 * Whether the operator can compare a column of the first data type with a value of the
	 * second one. Numbers compare with numbers; a null value compares with any column the
	 * operator can handle.
	 *
	 * @param columnType the data type of the column
	 * @param valueType the data type of the value, null for the null value
	 * @return whether they can be compared
	 */
	public boolean canCompare(DataType columnType, DataType valueType)
	{
		// Each side must first be comparable on its own; e.g. LIKE with an INTEGER column fails
		// here.
		if (!canCompare(columnType) || !canCompare(valueType))
		{
			return false;
		}
		if (null == valueType || columnType == valueType)
		{
			return true;
		}
		// Mixed numeric types pass, e.g. a LONG column with an INTEGER value. TIMESTAMP is no
		// number and matches only itself.
		if (isNumber(columnType) && isNumber(valueType))
		{
			return true;
		}
		// UUIDs are stored as strings
		return columnType == DataType.UUID && valueType == DataType.STRING
				|| columnType == DataType.STRING && valueType == DataType.UUID;
	}

	private static boolean isNumber(DataType dt)
	{
		switch (dt)
		{
			case BYTE:
			case SHORT:
			case INTEGER:
			case LONG:
			case FLOAT:
			case DOUBLE:
				return true;
			default:
				return false;
		}
	}
}
