package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.ComparisonFilter;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Default implementation of {@link ComparisonFilter}. An object without the attribute does not
 * match. The ordering operators match only if neither side is <code>null</code>; LIKE and
 * MATCHES compare the string form of the value.
 */
public class DefaultComparisonFilter implements ComparisonFilter, Serializable {

	private static final long serialVersionUID = 1L;

	/** the attribute compared */
	private final Attribute attribute;

	/** the operator */
	private final ComparisonOperator operator;

	/** the value the attribute is compared with */
	private final Comparable<?> value;

	/**
	 * @param attribute the attribute compared
	 * @param operator the operator
	 * @param value the value the attribute is compared with, may be <code>null</code>
	 */
	public DefaultComparisonFilter(Attribute attribute, ComparisonOperator operator, Comparable<?> value) {
		this.attribute = ArgChecks.notNull(attribute, "attribute");
		this.operator = ArgChecks.notNull(operator, "operator");
		this.value = value;
	}

	@Override
	public Attribute getLeftHandSide() {
		return attribute;
	}

	@Override
	public ComparisonOperator getOperator() {
		return operator;
	}

	@Override
	public Comparable<?> getRightHandSide() {
		return value;
	}

	@Override
	public boolean matches(Object object) {
		Object actual;
		try {
			actual = attribute.getValue(object);
		} catch (IllegalArgumentException e) {
			// An object without the attribute does not match any operator, not even NOTEQUALS.
			return false;
		}
		boolean ret;
		switch (operator) {
			case EQUALS:
				// Objects.equals lets a null attribute equal a null value.
				ret = Objects.equals(actual, value);
				break;
			case NOTEQUALS:
				ret = !Objects.equals(actual, value);
				break;
			case LESS:
				ret = compare(actual) < 0;
				break;
			case LESSEQUAL:
				ret = compare(actual) <= 0;
				break;
			case GREATER:
				ret = compare(actual) > 0;
				break;
			case GREATEREQUAL:
				ret = compare(actual) >= 0;
				break;
			case LIKE:
				ret = null != actual && null != value && toLikePattern(value.toString()).matcher(actual.toString()).matches();
				break;
			case MATCHES:
				// The pattern is compiled on every call and must match the whole string. An
				// invalid expression throws PatternSyntaxException here.
				ret = null != actual && null != value && Pattern.compile(value.toString()).matcher(actual.toString()).matches();
				break;
			default:
				ret = false;
		}
		return ret;
	}

	/**
	 * @return the comparison of the actual value with the value of this filter; if either is
	 *         <code>null</code> or they are not comparable, a value for which every ordering
	 *         comparison fails
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private int compare(Object actual) {
		if (null == actual || null == value || !(actual instanceof Comparable)) {
			return incomparable();
		}
		try {
			// A value of another type makes compareTo throw ClassCastException, which is handled
			// as incomparable.
			return ((Comparable) actual).compareTo(value);
		} catch (ClassCastException e) {
			return incomparable();
		}
	}

	/**
	 * @return a result for which none of &lt;, &lt;=, &gt;, &gt;= against 0 holds for the
	 *         current operator
	 */
	private int incomparable() {
		// For LESS and LESSEQUAL, 1 makes both < 0 and <= 0 false. For GREATER and GREATEREQUAL,
		// -1 makes both > 0 and >= 0 false.
		return (ComparisonOperator.LESS == operator || ComparisonOperator.LESSEQUAL == operator) ? 1 : -1;
	}

	/**
	 * @param like a pattern with the wildcards '*' and '?'
	 * @return the regular expression for the pattern
	 */
	private static Pattern toLikePattern(String like) {
		StringBuilder sb = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (char c : like.toCharArray()) {
			// Runs of ordinary characters are quoted as one block, so regex metacharacters in them
			// are taken literally. For example, a.b* gives \Qa.b\E.*.
			if ('*' == c || '?' == c) {
				if (literal.length() > 0) {
					sb.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				sb.append('*' == c ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0) {
			sb.append(Pattern.quote(literal.toString()));
		}
		// DOTALL lets * and ? match line breaks too.
		return Pattern.compile(sb.toString(), Pattern.DOTALL);
	}

	@Override
	public String toString() {
		return attribute + " " + operator + " " + value;
	}
}
