package de.bellero.adept2.model.filter.sql;

import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A statement that includes a WHERE clause plus phrases to join columns of additionally needed
 * tables.
 * <p>
 * Using this class is often more comfortable than implementing the plain methods defined in
 * <code>SQLStatement</code>.
 */
public class ComparableStatement implements SQLStatement {
	
	/**
	 * The names of initial tables whose alias will be returned with {@link #getUsedInitialTables()}.
	 */
	protected final Collection<String> usedInitialTables;
	
	/**
	 * The condition parts that will be returned by {@link #getJoinedTables()}.
	 */
	protected final Map<String, Pair<String, String>> joinConditionTemplates;
	
	/**
	 * The columns (table name/column name) that will replace the placeholders in
	 * {@link #joinConditionTemplates}.
	 */
	protected final Map<String, List<Pair<String, String>>> joinColumnNames;
	
	/**
	 * The template for the part of the WHERE clause of the statement. Placeholders are replaced with the
	 * function <code>String.format()</code>.
	 */
	protected final String whereTemplate;
	
	/**
	 * The columns (table name/column name) that will replace the placeholders in {@link #whereTemplate}.
	 */
	protected final List<Pair<String, String>> whereColumnNames;
	
	/**
	 * The table aliases specified in {@link #addAlias(String, String)}.
	 */
	protected final Map<String, String> aliases;
	
	/**
	 * The values for the WHERE clause placeholders (question marks) of the statement.
	 */
	protected final List<Serializable> values;
	
	/**
	 * Creates a <code>ComparableStatement</code> without join condition templates and join column names.
	 * @param usedInitialTables see {@link #ComparableStatement(Set, Map, Map, String, List, List)}
	 * @param whereTemplate see {@link #ComparableStatement(Set, Map, Map, String, List, List)}
	 * @param whereColumnNames see {@link #ComparableStatement(Set, Map, Map, String, List, List)}
	 * @param values see {@link #ComparableStatement(Set, Map, Map, String, List, List)}
	 */
	public ComparableStatement(
			Set<String> usedInitialTables,
			String whereTemplate,
			List<Pair<String, String>> whereColumnNames,
			List<Serializable> values){
		// Null join maps give no joined tables, so getJoinedTables returns an empty map.
		this(usedInitialTables,null,null,whereTemplate,whereColumnNames,values);
	}
	
	/**
	 * Initializes the fields with defensively copied data.
	 * @param usedInitialTables Defines the tables of which the alias will be returned with {@link #getUsedInitialTables()}. If <code>null</code>, that method will return an empty map.
	 * @param joinConditionTemplates Optional. The condition parts returned by the method {@link #getJoinedTables()}. If <code>null</code>, that method will return an empty map.
	 * @param joinColumnNames Optional. Per join table the columns whose prefixed names replace the placeholders of the corresponding join condition template.
	 * @param whereTemplate Optional. The template of the WHERE clause. Place holders are replaced with the values of <code>whereColumnNames</code>. If <code>whereColumnNames</code> is <code>null</code>, {@link #getWhere()} will return an empty String.
	 * @param whereColumnNames  Optional, if <code>whereTemplate</code> is not given. The columns whose names, prefixed according to the aliases defined in <code>addAlias()</code>, replace the place holders of <code>whereTemplate</code>.
	 * @param values Optional, if <code>whereTemplate</code> is not given. The values that replace the <code>?</code> place holders in <code>whereTemplate</code>.
	 */
	public ComparableStatement(
			Set<String> usedInitialTables,
			Map<String, Pair<String, String>> joinConditionTemplates,
			Map<String, List<Pair<String, String>>> joinColumnNames,
			String whereTemplate,
			List<Pair<String, String>> whereColumnNames,
			List<Serializable> values) {
		// Each collection is copied, so later changes by the caller do not affect this statement;
		// a null argument becomes an immutable empty collection.
		if (usedInitialTables!=null){
			this.usedInitialTables= new HashSet<String>(usedInitialTables);
		}else{
			this.usedInitialTables= Collections.emptySet();
		}
		if(joinConditionTemplates!=null){
			this.joinConditionTemplates= new HashMap<String, Pair<String,String>>(joinConditionTemplates);
		}else{
			this.joinConditionTemplates= Collections.emptyMap();
		}
		if(joinColumnNames!=null){
			this.joinColumnNames=new HashMap<String, List<Pair<String, String>>>(joinColumnNames.size());
			// Each column list is copied too, since the copied map alone would still share the
			// caller's lists.
			for (Map.Entry<String, List<Pair<String, String>>> joinColumnName : joinColumnNames.entrySet()) {
				this.joinColumnNames.put(joinColumnName.getKey(), new ArrayList<Pair<String,String>>(joinColumnName.getValue()));
			}
		}else{
			this.joinColumnNames= Collections.emptyMap();
		}
		// The template is kept only when column names are given; with null column names the WHERE
		// clause is always "", even if a template was passed.
		if(whereColumnNames!=null){
			this.whereTemplate=whereTemplate;
		}else{
			this.whereTemplate="";
		}
		if (whereColumnNames!=null){
			this.whereColumnNames=new ArrayList<Pair<String,String>>(whereColumnNames);
		}else{
			this.whereColumnNames= Collections.emptyList();
		}
		if(values!=null){
			this.values=new ArrayList<Serializable>(values);
		}else{
			this.values= Collections.emptyList();
		}
		// Sized for one alias per initial and per joined table, the tables addAlias is expected to
		// be called for.
		aliases= new HashMap<String, String>(this.usedInitialTables.size()+this.joinConditionTemplates.size());
	}
	
	/**
	 * @param tableName The name of the table in the database.
	 * @return The table name with the table alias if there is a listed alias for <code>tableName</code>, <code>tableName</code> otherwise.
	 */
	protected String aliasTable(String tableName) {
		String ret;
		// Without an alias the bare table name is used, e.g. "process_instance"; with alias "pi"
		// it becomes "process_instance pi".
		if(aliases.containsKey(tableName)){
			ret=String.format("%s %s", tableName,aliases.get(tableName));
		}else{
			ret=tableName;
		}
		return ret;
	}
	
	/**
	 * 
	 * @param namePair A pair of tablename and column name
	 * @return The column name with the table prefix that matches 'namePair's table name according to the defined aliases.
	 */
	protected String prefixColumn(Pair<String, String> namePair){
		String ret;
		// Columns of tables without an alias stay unprefixed, e.g. ("process_instance","id") gives
		// "id", or "pi.id" once alias "pi" is set.
		if (aliases.containsKey(namePair.getFirst())){
			ret=String.format("%s.%s", aliases.get(namePair.getFirst()),namePair.getSecond());
		}else{
			ret=namePair.getSecond();
		}
		return ret;
	}
	
	@Override
	public Map<String, String> getUsedInitialTables() {
		Map<String, String> ret = new HashMap<String, String>(usedInitialTables.size());
		for (String initialTable : usedInitialTables) {
			// The value is null for tables that have no alias yet.
			ret.put(initialTable, aliases.get(initialTable));
		}
		return Collections.unmodifiableMap(ret);
	}
	
	@Override
	public Map<String, String> getAdditionallyUsedTables() {
		Map<String, String> ret = new HashMap<String, String>(joinConditionTemplates.size());
		for (String plainJoinTable : joinConditionTemplates.keySet()) {
			ret.put(plainJoinTable, aliases.get(plainJoinTable));
		}
		return Collections.unmodifiableMap(ret);
	}
	
	@Override
	public String addAlias(String tableName, String tableAlias) {
		String ret;
		if (tableAlias!=null){
			// A null alias removes the entry, so later prefixing falls back to the unprefixed
			// column name.
			ret=aliases.put(tableName,tableAlias);
		}else{
			ret=aliases.remove(tableName);
		}
		return ret;
	}
	
	@Override
	public Map<String, Pair<String, String>> getJoinedTables() {
		Map<String, Pair<String, String>> ret=new HashMap<String, Pair<String,String>>(joinConditionTemplates.size());
		for (Map.Entry<String, Pair<String, String>> joinCondition : joinConditionTemplates.entrySet()) {
			// Every join template key must have an entry in joinColumnNames, or size() throws a
			// NullPointerException.
			List<Pair<String, String>> columnNames = joinColumnNames.get(joinCondition.getKey());
			String[] prefixedColNames = new String[columnNames.size()];
			int i = 0;
			for (Pair<String, String> column : columnNames) {
				prefixedColNames[i++]=prefixColumn(column);
			}
			Pair<String, String> joinCond = joinCondition.getValue();
			// The cast makes the array the varargs list; the number of placeholders in the
			// template must not exceed the number of columns.
			String complCondition = String.format(joinCond.getSecond(),(Object[])prefixedColNames);
			// The key carries the alias, e.g. "process_instance pi", so callers can put it
			// straight into a FROM or JOIN phrase.
			String aliasedTable=aliasTable(joinCondition.getKey());
			ret.put(aliasedTable, new Pair<String, String>(joinCond.getFirst(),complCondition));
		}
		return Collections.unmodifiableMap(ret);
	}
	
	@Override
	public String getWhere() {
		String[] prefixedColNames = new String[whereColumnNames.size()];
		int i = 0;
		for (Pair<String, String> column : whereColumnNames) {
			prefixedColNames[i++]=prefixColumn(column);
		}
		// Column names are substituted here; the "?" value placeholders stay in place for a
		// PreparedStatement.
		return String.format(whereTemplate, (Object[])prefixedColNames);
	}
	
	@Override
	public List<Serializable> getValues() {
		return Collections.unmodifiableList(values);
	}
	
}
