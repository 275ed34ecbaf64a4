package de.bellero.adept2.model.filter.sql;

import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Represents the WHERE clause and the necessary join tables of one ComparisonFilter or of multiple
 * Filters. The WHERE clause contains question marks as placeholders for the values, e.g. to be used
 * with a <code>PreparedStatement</code>. Table aliases avoid mistakes like the "Column name is
 * ambiguous" error caused by a join of two tables both containing a column with the same name
 * without a table alias prefix in the WHERE clause, for example:
 * <code>"SELECT t1.columnname FROM tablename t1"</code>.
 */
public interface SQLStatement {
	
	/**
	 * Returns the names and aliases of tables that are used in the WHERE clause and are not listed in
	 * <code>getJoinedTables</code>. If there is no alias, the map's value is set <code>null</code>.
	 * <p>
	 * Table names do not need table aliases in the statement.
	 * 
	 * @return The mandatory tables names and aliases that are used in the returned WHERE clause. The aliases
	 *         are not added to the tables unless specified in <code>getWhere()</code>.
	 */
	Map<String, String> getUsedInitialTables();
	
	/**
	 * @return The names and aliases of tables that are listed in <code>getJoinedTables()</code> and not in
	 *         <code>getUsedInitialTables()</code>.
	 */
	Map<String, String> getAdditionallyUsedTables();
	
	/**
	 * You may call this method to get a shorter or more readable statement, however, this method is not
	 * necessary if the two involved tables have no columns with the same names.
	 * <p>
	 * for example: <code>SELECT li.value FROM process_instance_data pid INNER JOIN (SELECT id,pk_name FROM
	 * process_instance WHERE (status=3..)) pi ON pi.id=li.fk_pi_id</code>
	 * 
	 * @param tableName
	 *            The name of the table to which the alias belongs.
	 * @param tableAlias
	 *            The alias to be used, must be unique in the statement.
	 * @return the previous alias for <code>tableName</code> if there was one,
	 *         <code>null</code> oterwise. If <code>null</code> is used as tableAlias, the alias is removed from the
	 *         statement.
	 */
	String addAlias(String tableName, String tableAlias);
	
	/**
	 * Returns the join information for the WHERE clause if additional tables needs to be joined. You may
	 * use <code>getAdditionallyUsedTables()</code> and <code>getUsedInitialTables()</code> to assemble an
	 * own FROM clause.<br>
	 * For example: <code>SELECT li.value FROM process_instance_data pid INNER JOIN process_instance pi ON
	 * pi.id=li.fk_pi_id WHERE (status = x) AND (instance_property_data.value = y);</code>
	 * <p>
	 * If you do not want to join additional tables at all, return an empty map with
	 * Collections.<code>emptyMap()</code> in your Statement extensions.
	 * 
	 * @return The needed tables of the WHERE clause of this statement as a Map from the join table names to
	 *         pairs of:<br>
	 *         <ol>
	 *         <li>The name of the join condition</li>
	 *         <li>The complete ON condition that refers to columns of <i>this</> and other statements, f.e.: "(<i>s</i>.name
	 *         LIKE '<i>x</i>%') AND ((instancepropertydata.pk_column = '<i>process_id</i>') OR (instancepropertydata.pk_column =
	 *         '<i>producer_id</i>'))",</li>
	 *         </ol>
	 *         The Map keys are the complete table names, maybe with table alias.<br>
	 *         If there are several join conditions given in one method, the disjunction of the join
	 *         conditions is taken as the complete condition, f.e. for instancepropertydata: "(join
	 *         condition 1) OR (join condition 2)".
	 */
	Map<String, Pair<String, String>> getJoinedTables();
	
	/**
	 * The WHERE clause of the <code>SQLStatement</code> without the keyword
	 * <b>WHERE</b>.
	 * 
	 * @return The WHERE clause's String of the (sub-) <code>SQLStatement</code>.
	 */
	public String getWhere();
	
	/**
	 * @return The list of values that have to be filled into the question marks of the WHERE clause in
	 *         increasing order.
	 */
	List<Serializable> getValues();
	
}
