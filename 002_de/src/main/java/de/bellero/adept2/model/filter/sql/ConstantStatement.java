package de.bellero.adept2.model.filter.sql;

import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A statement that only consists of a constant value. No table references are used and the constant
 * is the only value.
 */
public class ConstantStatement implements SQLStatement {
	
	/**
	 * The constant value of the statement.
	 */
	protected final Serializable constant;
	
	/**
	 * Initializes the <code>constant</code> field.
	 * 
	 * @param constant
	 *            The constant value of the statement.
	 */
	public ConstantStatement(Serializable constant) {
		// The value may be null; getValues then returns a list holding a single null.
		this.constant = constant;
	}
	
	@Override
	public Map<String, String> getUsedInitialTables() {
		return Collections.emptyMap();
	}
	
	@Override
	public Map<String, String> getAdditionallyUsedTables() {
		return Collections.emptyMap();
	}
	
	/**
	 * No tables are referenced, so there is never a previous alias to return.
	 */
	@Override
	public String addAlias(String tableName, String tableAlias) {
		return null;
	}
	
	@Override
	public Map<String, Pair<String, String>> getJoinedTables() {
		return Collections.emptyMap();
	}
	
	@Override
	public String getWhere() {
		// A single parameter placeholder; the constant is bound through getValues. A bare "?" is no
		// condition in SQL, so it is compared with the constant of a TrueFilter.
		return "? = 'TRUE'";
	}
	
	@Override
	public List<Serializable> getValues() {
		// Exactly one value, matching the single placeholder of getWhere.
		return Collections.singletonList(constant);
	}
	
}
