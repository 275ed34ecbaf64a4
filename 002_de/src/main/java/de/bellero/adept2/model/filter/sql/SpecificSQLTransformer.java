package de.bellero.adept2.model.filter.sql;

import de.bellero.adept2.model.filter.ComparisonFilter;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterNotSupportedException;

import java.util.Collection;

/**
 * An interface used in the database-specific implementations for the {@link FilterToSQLTransformer}.
 */
public interface SpecificSQLTransformer {
	
	/**
	 * Defines how a {@link ComparisonFilter} is translated to an SQL WHERE clause for this database.
	 * 
	 * @param initialTables
	 *            The names of tables that necessarily need to be present and of which columns are part of
	 *            the WHERE clause.
	 * @param filter
	 *            The ComparisonFilter that is to be translated.
	 * @return A statement with a WHERE clause and join tables if any are needed.
	 * @throws FilterNotSupportedException
	 *             Thrown if this filter cannot be translated to SQL.
	 */
	SQLStatement getSQLStatement(Collection<String> initialTables, ComparisonFilter filter) throws FilterNotSupportedException;
	
	/**
	 * Defines how all other {@link Filter}s are translated to an SQL WHERE clause for this database.
	 * 
	 * @param initialTables
	 *            The names of tables that necessarily need to be present and of which columns are part of
	 *            the WHERE clause.
	 * @param filter
	 *            The filter that is to be translated.
	 * @return A statement with a WHERE clause and join tables if any are needed.
	 * @throws FilterNotSupportedException
	 *             Thrown if this filter cannot be translated to SQL.
	 */
	SQLStatement getSQLStatement(Collection<String> initialTables, Filter filter) throws FilterNotSupportedException;
}
