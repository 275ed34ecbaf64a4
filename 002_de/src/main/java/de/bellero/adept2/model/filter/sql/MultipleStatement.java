package de.bellero.adept2.model.filter.sql;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A SQL statement that consists of several sub-statements whose WHERE clauses are connected with the
 * SQL operator returned by {@link #getWhereOperator()}, for example the WHERE clause being
 * <i>"(menu.price < 5 AND menu.entree = 'pizza')"</i>.
 */
public abstract class MultipleStatement implements SQLStatement {
	
	/**
	 * The list of other statements that are part of <i>this</i>.
	 */
	protected final SQLStatement[] statements;
	
	/**
	 * Clones the input array but wraps none of its elements.
	 * 
	 * @param statements
	 *            The sub-statements.
	 * @throws IllegalArgumentException
	 *             If the array or any element is <code>null</code>.
	 */
	protected MultipleStatement(SQLStatement[] statements) {
		// Only the array is cloned; the sub-statements are shared, so addAlias on this statement
		// also changes them.
		ArgChecks.noNulls(statements, "statements");
		this.statements = statements.clone();
	}
	
	/**
	 * Summarize all maps from the sub-statements.
	 * 
	 * @return The unmodifiable union over all the maps of the sub-statements.
	 * @see java.util.Map#putAll(Map)
	 */
	@Override
	public Map<String, String> getUsedInitialTables() {
		Map<String, String> ret = new HashMap<String, String>();
		for (SQLStatement statement : statements) {
			// When sub-statements map the same table to different aliases, the last sub-statement
			// wins.
			ret.putAll(statement.getUsedInitialTables());
		}
		return Collections.unmodifiableMap(ret);
	}
	
	@Override
	public Map<String, String> getAdditionallyUsedTables() {
		Map<String, String> ret = new HashMap<String, String>();
		for (SQLStatement statement : statements) {
			ret.putAll(statement.getAdditionallyUsedTables());
		}
		return Collections.unmodifiableMap(ret);
	}
	
	/**
	 * This method will add the alias to all sub-statements as appropriate. The return value will be non
	 * <code>null</code> if at least one sub-statement matches the table name. In any case this happens, the
	 * last return value is returned that is unequal <code>null</code>.
	 */
	@Override
	public String addAlias(String tableName, String tableAlias) {
		String current;
		String ret = null;
		for (SQLStatement statement : statements) {
			// Every sub-statement is called even after a match, so the alias reaches all of them.
			current = statement.addAlias(tableName, tableAlias);
			if (current != null) {
				ret = current;
			}
		}
		return ret;
	}
	
	/**
	 * Creates a concatenation of the responses of {@link SQLStatement#getJoinedTables()} from the
	 * sub-statements. The first String in the Pair of the last sub-statement returning a table name is
	 * used, as it is expected to always be the same. The complete condition String however is a
	 * disjunction of all the conditions the statements return for that same table name, like
	 * <code>(condition 1) OR (condition 2)</code>. Parentheses are added to avoid changing
	 * the operator precedences.
	 * 
	 * @return The concatenated Map of {@link SQLStatement#getJoinedTables()}.
	 */
	@Override
	public Map<String, Pair<String, String>> getJoinedTables() {
		Map<String, Pair<String, String>> ret = new HashMap<String, Pair<String, String>>();
		
		// concatenate all join tables to the returning map
		for (SQLStatement statement : statements) {
			for (Map.Entry<String, Pair<String, String>> entry : statement.getJoinedTables().entrySet()) {
				String table = entry.getKey();
				Pair<String, String> newPair = entry.getValue();
				Pair<String, String> existPair = ret.get(table);
				
				String complCond;
				if (existPair != null) {
					// Conditions for the same table are combined with OR, e.g. "a=1" and "b=2"
					// give "(a=1) OR (b=2)"; a third gives "((a=1) OR (b=2)) OR (c=3)".
					complCond = String.format("(%s) OR (%s)", existPair.getSecond(), newPair.getSecond());
				} else {
					complCond = newPair.getSecond();
				}
				
				// The join type of the last sub-statement naming the table replaces any earlier
				// one.
				ret.put(table, new Pair<String, String>(newPair.getFirst(), complCond));
			}
		}
		return Collections.unmodifiableMap(ret);
	}
	
	/**
	 * @return The WHERE clauses of all sub-statements concatenated with the operator <code>getWhereOperator()</code> in
	 *         parentheses.
	 */
	@Override
	public String getWhere() {
		List<String> wheres = new ArrayList<String>(statements.length);
		for (SQLStatement statement : statements) {
			wheres.add(statement.getWhere());
		}
		// E.g. sub-clauses "x<?" and "y=?" with OR give "(x<? OR y=?)".
		String ret = StringTools.join(String.format(" %s ", getWhereOperator()), wheres.toArray());
		return String.format("(%s)", ret);
	}
	
	/**
	 * @return The SQL operator used between the WHERE clause parts of the sub-statements.
	 */
	public abstract String getWhereOperator();
	
	@Override
	public List<Serializable> getValues() {
		List<Serializable> values = new ArrayList<Serializable>(statements.length);
		for (SQLStatement statement : statements) {
			// Values are appended in sub-statement order, which is the order of their "?"
			// placeholders in getWhere.
			values.addAll(statement.getValues());
		}
		// Unlike the other getters, this list is mutable and newly created on each call.
		return values;
	}
	
}
