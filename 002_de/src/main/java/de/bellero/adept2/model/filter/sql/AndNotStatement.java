package de.bellero.adept2.model.filter.sql;

import de.bellero.adept2.model.filter.FilterNotSupportedException;

/**
 * A MultipleStatement where the WHERE clause parts and the joined tables of the sub-statements are
 * connected with the <b>AND NOT</b> SQL operator, i.e. there are exactly two sub-statements.
 */
public class AndNotStatement extends MultipleStatement {

	/**
	 * @param statements
	 *            The two sub-statements.
	 * @throws FilterNotSupportedException
	 *             Thrown if an array length other than 2 is given.
	 */
	public AndNotStatement(SQLStatement[] statements) throws FilterNotSupportedException {
		// The base constructor runs first, so a null array or null element fails there with
		// IllegalArgumentException before the length check.
		super(statements);
		if (statements.length != 2) {
			String msg = "The AND NOT filter only supports combining two statements.";
			throw new FilterNotSupportedException(msg);
		}
	}

	@Override
	public String getWhere() {
		// The second operand is wrapped in its own parentheses so that NOT applies to the whole
		// sub-clause, e.g. "(a AND NOT (b OR c))".
		return String.format("(%s %s (%s))", statements[0].getWhere(), getWhereOperator(), statements[1].getWhere());
	}

	@Override
	public String getWhereOperator() {
		return "AND NOT";
	}

}
