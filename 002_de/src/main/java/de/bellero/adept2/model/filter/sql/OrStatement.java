package de.bellero.adept2.model.filter.sql;

/**
 * A MultipleStatement where the WHERE clause parts and the joined tables of the sub-statements are
 * connected with the <b>OR</b> SQL operator.
 */
public class OrStatement extends MultipleStatement {
	
	/**
	 * Joined tables are combined with OR in the base class as for every MultipleStatement.
	 */
	public OrStatement(SQLStatement[] statements) {
		super(statements);
	}
	
	@Override
	public String getWhereOperator() {
		// Used by the inherited getWhere to join all sub-clauses with " OR ".
		return "OR";
	}
	
}
