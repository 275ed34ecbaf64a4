package de.bellero.adept2.model.filter.sql;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A SQLStatement that negates the complete statement that is passed to its constructor.
 */
public class NotStatement implements SQLStatement {
	
	/**
	 * The statement that is negated by <i>this</i>.
	 */
	protected final SQLStatement statement;
	
	/**
	 * @param statement
	 *            The statement that is to be negated, see <code>statement</code>.
	 * @throws IllegalArgumentException
	 *             If <code>statement</code> is <code>null</code>.
	 */
	public NotStatement(SQLStatement statement) {
		// The statement is not copied, so aliases added here or through the wrapped statement are
		// visible in both.
		ArgChecks.notNull(statement, "statement");
		this.statement = statement;
	}
	
	@Override
	public Map<String, String> getUsedInitialTables() {
		return statement.getUsedInitialTables();
	}
	
	@Override
	public Map<String, String> getAdditionallyUsedTables() {
		return statement.getAdditionallyUsedTables();
	}
	
	@Override
	public String addAlias(String tableName, String tableAlias) {
		return statement.addAlias(tableName, tableAlias);
	}
	
	@Override
	public Map<String, Pair<String, String>> getJoinedTables() {
		return statement.getJoinedTables();
	}
	
	@Override
	public String getWhere() {
		// The parentheses keep NOT over the whole sub-clause, e.g. "NOT (a OR b)".
		return String.format("NOT (%s)", statement.getWhere());
	}
	
	@Override
	public List<Serializable> getValues() {
		// Negation adds no placeholders, so the values are those of the operand unchanged.
		return statement.getValues();
	}
	
}
