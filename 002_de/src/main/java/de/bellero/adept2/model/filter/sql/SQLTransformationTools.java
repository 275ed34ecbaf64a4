package de.bellero.adept2.model.filter.sql;

import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.FilterNotSupportedException;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * A tool class that provides functionality needed by all Transformers.
 */
public class SQLTransformationTools {
	
	/**
	 * Used in escapeString and in the "{escape '!'}" suffix of getWherePart; both have to use the
	 * same character.
	 */
	public static final String ESCAPE_CHARACTER = "!";
	
	private SQLTransformationTools() {
	}
	
	/**
	 * @param op
	 *            The comparison operator.
	 * @param value
	 *            The value that is to be compared with the column content.
	 * @return The SQL operator for a ComparisonFilter's <code>op</code> in the WHERE clause.
	 * @throws FilterNotSupportedException
	 *             If the operator is not supported.
	 */
	public static String getComparison(ComparisonOperator op, Serializable value) throws FilterNotSupportedException {
		String ret;
		switch (op) {
			case EQUALS:
				// SQL "= NULL" never matches, so a null value becomes an IS NULL test with no "?"
				// operand.
				if (value == null) {
					ret = " IS NULL ";
				} else {
					ret = "=";
				}
				break;
			case GREATER:
				// For a null value, every ordering comparison and NOTEQUALS are all turned into IS
				// NOT NULL.
				if (value == null) {
					ret = " IS NOT NULL ";
				} else {
					ret = ">";
				}
				break;
			case GREATEREQUAL:
				if (value == null) {
					ret = " IS NOT NULL ";
				} else {
					ret = ">=";
				}
				break;
			case LESS:
				if (value == null) {
					ret = " IS NOT NULL ";
				} else {
					ret = "<";
				}
				break;
			case LESSEQUAL:
				if (value == null) {
					ret = " IS NOT NULL ";
				} else {
					ret = "<=";
				}
				break;
			case LIKE:
				if (value == null) {
					ret = " IS NULL ";
				} else {
					ret = " LIKE ";
				}
				break;
			case NOTEQUALS:
				if (value == null) {
					ret = " IS NOT NULL ";
				} else {
					ret = "!=";
				}
				break;
			default:
				String msg = String.format("%s operator not supported", op);
				throw new FilterNotSupportedException(msg);
		}
		return ret;
	}
	
	/**
	 * @param string
	 *            The String to be escaped.
	 * @return The String modified such that SQL LIKE wildcard characters in it are escaped as defined in
	 *         {@see ESCAPE_CHARACTER} and '*'/'?' mapped on the '%'/'_' wildcards.
	 */
	public static String escapeString(String string) {
		String ret;
		// The escape character is doubled first; escaping it later would also double the escapes
		// added by the steps below.
		ret = string.replaceAll(Pattern.quote(ESCAPE_CHARACTER), String.format("%1$s%1$s", ESCAPE_CHARACTER)); //escape escape character
		ret = ret.replaceAll(Pattern.quote("_"), String.format("%1$s_", ESCAPE_CHARACTER)); //escape wildcard
		// Literal "_" has to be escaped before "?" is mapped to "_", or the new wildcards would be
		// escaped too; e.g. "a_?" gives "a!__".
		ret = ret.replaceAll(Pattern.quote("?"), "_"); //map wildcard
		// Likewise "%" is escaped before "*" is mapped to it, e.g. "5%*" gives "5!%%".
		ret = ret.replaceAll(Pattern.quote("%"), String.format("%1$s%%", ESCAPE_CHARACTER)); //escape wildcard
		ret = ret.replaceAll(Pattern.quote("*"), "%"); //map wildcard
		return ret;
	}
	
	/**
	 * @param op
	 * @param value
	 * @return The String of the phrase for the WHERE clause including the column String. The second Pair
	 *         value is returned since the value may have changed because of escaping of the SQL
	 *         wildcards. For <b>like</b>-comparisons the String value is escaped.
	 */
	public static Pair<String, Serializable> getWherePart(ComparisonOperator op, Serializable value) throws FilterNotSupportedException {
		boolean escaped = false;
		// A null value with LIKE is left to getComparison, which turns it into an IS NULL test.
		if (ComparisonOperator.LIKE.equals(op) && value != null && !(value instanceof String)) {
			String msg = "Cannot compare value of type '%s' with LIKE operator.";
			throw new FilterNotSupportedException(String.format(msg, value.getClass()));
		} else if (ComparisonOperator.LIKE.equals(op) && value instanceof String) {
			value = SQLTransformationTools.escapeString((String) value);
			escaped = true;
		}
		
		// The "%s" is later replaced by the prefixed column name, e.g. "%s=?" becomes
		// "pi.status=?".
		StringBuilder ret = new StringBuilder("%s");
		ret.append(SQLTransformationTools.getComparison(op, value));
		// The "?" is appended only for a non-null value; IS NULL and IS NOT NULL take no value
		// placeholder.
		if (value != null) {
			ret.append("?");
		}
		if (escaped) {
			// A JDBC escape clause, so the database treats "!" as the LIKE escape character.
			ret.append(" {escape '");
			ret.append(ESCAPE_CHARACTER);
			ret.append("'}");
		}
		return new Pair<String, Serializable>(ret.toString(), value);
	}
}
