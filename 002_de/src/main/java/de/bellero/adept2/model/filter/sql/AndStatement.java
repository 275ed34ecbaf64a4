package de.bellero.adept2.model.filter.sql;

/**
 * A MultipleStatement where the WHERE clause parts and the joined tables of the sub-statements are
 * connected with the <b>AND</b> SQL operator.
 */
public class AndStatement extends MultipleStatement {

	/**
	 * An empty array is accepted; getWhere then yields "()".
	 */
	public AndStatement(SQLStatement[] statements) {
		super(statements);
	}

	@Override
	public String getWhereOperator() {
		// Used by the inherited getWhere, which joins all sub-clauses with " AND ".
		return "AND";
	}

}
