package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.util.LoggerTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A class that generates complex JOINs where a relation source Table has to be found and the destination tables to the outer joins must be connected via field comparisons of an arbitrary number.
 *
 */
public class ComplexSelectGenerator {

	protected final Logger logger = LoggerTools.getLogger(this);

	/**
	 * The list index of each table is also its alias number, so t0 is always the main table of the
	 * FROM clause.
	 */
	private List<Table> tables = new ArrayList<>();

	/**
	 * A data class that contains one part of the WHERE clause which is called one of three different types:
	 * table: WHERE t1.id = t2.nameId
	 * table with comparator: WHERE t1.id < t2.nameId
	 * atomic: WHERE t1.id = 'test'
	 * atomic with comparator: WHERE t1.dueTime >= '152651'
	 * where statement: WHERE (statement1 OR statement2)
	 * or chaining of where statements: WHERE sourceTable.sourceField [comparator] otherWhere.sourceField OR thisWhere.andedWith[statement.type]
	 */
	public static class WhereStatement {
		private Table sourceTable;
		private String sourceField;
		private String comparator;
		private Table destinationTable = null;
		private String destinationField = null;
		private WhereStatement where = null;
		private WhereStatement oredWith = null;
		private WhereStatement andedWith = null;
		/**
		 * The type is fixed by the constructor and decides what follows the comparator when
		 * rendering: another column, a "?" placeholder, or a bracketed nested statement.
		 */
		private static final int TYPE_TABLE = 1; 
		private static final int TYPE_ATOMIC = 2; 
		private static final int TYPE_WHERE = 3; 
		private final int type;

		/**
		 * Create a where expression where one field is compared with another one
		 */
		public WhereStatement(Table sourceTable, String sourceField, String comparator, Table destinationTable, String destinationField) {
			this.sourceTable = sourceTable;
			this.sourceField = sourceField;
			this.comparator = comparator;
			this.destinationTable = destinationTable;
			this.destinationField = destinationField;
			this.type = TYPE_TABLE;
		}

		/**
		 * Create a where expression where one field is compared with another one. This can be used if you are not planning to use multiple tables.
		 */
		public WhereStatement(String sourceField, String comparator, Table destinationTable, String destinationField) {
			// A null source table means the field is resolved against the table whose clause holds
			// this statement.
			sourceTable = null;
			this.sourceField = sourceField;
			this.comparator = comparator;
			this.destinationTable = destinationTable;
			this.destinationField = destinationField;
			this.type = TYPE_TABLE;
		}

		/**
		 * Create a where expression where one field is compared with a '?'
		 */
		public WhereStatement(Table sourceTable, String sourceField, String comparator) {
			this.sourceTable = sourceTable;
			this.sourceField = sourceField;
			this.comparator = comparator;
			this.type = TYPE_ATOMIC;
		}

		/**
		 * Create a where expression where one field is compared with a '?'. This can be used if you have only one table.
		 */
		public WhereStatement(String sourceField, String comparator) {
			sourceTable = null;
			this.sourceField = sourceField;
			this.comparator = comparator;
			this.type = TYPE_ATOMIC;
		}

		/**
		 * Create a where expression which is only a reference/link to another WHERE statement. In this case it will be put into brackets
		 */
		public WhereStatement(WhereStatement reference) {
			// Only the nested statement is kept, so source field, comparator and destination stay
			// null for this type.
			this.where = reference;
			this.type = TYPE_WHERE;
		}
		
		/**
		 * Add another where statement that is combined by OR
		 */
		public void orWith(WhereStatement stmt) {
			// Only one OR partner is kept, so a second call replaces the first; chain further
			// statements on the partner itself.
			this.oredWith = stmt;
		}
		
		/**
		 * Add another where statement that is combined by AND
		 */
		public void andWith(WhereStatement stmt) {
			// If an OR partner is also set, rendering emits only the OR branch and ignores this
			// AND partner.
			this.andedWith = stmt;
		}

		public Table getSourceTable() {
			return sourceTable;
		}

		public String getSourceField() {
			return sourceField;
		}

		public String getComparator() {
			return comparator;
		}

		public Table getDestinationTable() {
			return destinationTable;
		}

		public String getDestinationField() {
			return destinationField;
		}

		public WhereStatement getOredWith() {
			return oredWith;
		}

		public int getType() {
			return type;
		}

		public WhereStatement getAndedWith() {
			return andedWith;
		}

		public WhereStatement getWhere() {
			return where;
		}

	}
	
	/**
	 * Generate the where statements from an array of fieldnames without a source table and with the comparator '='
	 */
	public static WhereStatement[] generateWhereStatementEquals(String[] fields) {
		// Each entry becomes "alias.field=?" without a source table, so the placeholders bind in
		// array order.
		WhereStatement[] res = new WhereStatement[fields.length];
		for (int i = 0; i < fields.length; i++) {
			res[i] = new WhereStatement(fields[i], "=");
		}
		return res;
	}

	/**
	 * A table that is part of the SELECT statement
	 *
	 */
	public static class Table {
		private String tableName;
		/**
		 * The text is placed verbatim before the table name, so it must be a complete join keyword
		 * such as "LEFT JOIN".
		 */
		private String joinStatement = null; //JOIN, RIGHT JOIN or LEFT JOIN or INNER JOIN
		private List<WhereStatement> whereStatements;
		private List<String> fields;
		private int indexInStatement;
		
		/**
		 * Create a table with the name and the fields it is queried for, no condition yet
		 */
		public Table(String tableName, String[] fields) {
			this.tableName = tableName;
			this.whereStatements = new ArrayList<>();
			this.fields = new ArrayList<>();
			for (String field : fields) {
				this.fields.add(field);
			}
		}
		
		/**
		 * Add some conditions (WHERE statement) that are important when connecting this table with another one
		 */
		public Table(String tableName, String[] fields, WhereStatement ... where) {
			this(tableName, fields);
			addWhereStatements(where);
		}
		
		/**
		 * Connect this table with another one using the given JOIN clause
		 */
		public Table(String joinStatement, String tableName, String[] fields, WhereStatement ... where) {
			this(tableName, fields, where);
			this.joinStatement = joinStatement;
		}
		
		public void addWhereStatements(WhereStatement ... where) {
			for (WhereStatement stmt : where) {
				whereStatements.add(stmt);
			}
		}

		public String getTableName() {
			return tableName;
		}

		public String getJoinStatement() {
			return joinStatement;
		}

		public List<WhereStatement> getWhereStatements() {
			return whereStatements;
		}

		public List<String> getFields() {
			return fields;
		}

		public int getIndexInStatement() {
			return indexInStatement;
		}
		
		/**
		 * Package-private because the generator assigns the index when the table is added, and
		 * aliases are derived from it.
		 */
		void setIndexInStatement(int indexInStatement) {
			this.indexInStatement = indexInStatement;
		}

	}

	
	/**
	 * A query on only the main table
	 */
	public ComplexSelectGenerator(Table table) {
		this.tables.add(table);
		table.setIndexInStatement(0);
	}
	
	/**
	 * A complex query that joins multiple tables with the first one being the main one
	 */
	public ComplexSelectGenerator(Table ... tables) {
		// Needs at least one table; an empty argument list fails on tables[0] with an array index
		// exception.
		this(tables[0]);
		Table[] tab = new Table[tables.length-1];
		for (int i = 1; i < tables.length; i++) {
			tab[i-1] = tables[i];
		}
		addJoinedTables(tab);
	}
	
	/**
	 * Every joined table needs a join keyword, otherwise the generated FROM clause would run table
	 * names together; the table gets the next free index as its alias number.
	 */
	public void addJoinedTables(Table ... tablesToAdd) {
		for (Table tab : tablesToAdd) {
			if (tab.getJoinStatement() == null) {
				final String msg = "Tables have to have JOIN clauses specified!";
				this.logger.severe(msg);
				throw new IllegalArgumentException(msg);
			}
			tab.setIndexInStatement(this.tables.size());
			this.tables.add(tab);
		}
	}
	
	/**
	 * Every statement and every chained partner is wrapped in its own brackets, so OR and AND
	 * chains keep their grouping regardless of operator precedence.
	 */
	private void addWhereStatementString(StringBuilder res, WhereStatement stmt, int srcTable, Map<Integer, String> tableAlias) {
		res.append("(");
		if (stmt.getType() == WhereStatement.TYPE_WHERE) {
			addWhereStatementString(res, stmt.getWhere(), srcTable, tableAlias);
		} else {
			if (stmt.getSourceTable() != null) {
				int srcTableIndex = stmt.getSourceTable().getIndexInStatement();
				res.append(tableAlias.get(srcTableIndex));
			} else {
				// The alias falls back to the table whose clause is being rendered: t0 in WHERE,
				// the joined table in its ON clause.
				res.append(tableAlias.get(srcTable));
			}
			res.append(".");
			res.append(stmt.getSourceField());
			// The comparator is appended without spaces, for example "t1.dueTime>=?".
			res.append(stmt.getComparator());
			if (stmt.getType() == WhereStatement.TYPE_ATOMIC) {
				res.append("?");
			} else if (stmt.getType() == WhereStatement.TYPE_TABLE) {
				int destTableIndex = stmt.getDestinationTable().getIndexInStatement();
				res.append(tableAlias.get(destTableIndex));
				res.append(".");
				res.append(stmt.getDestinationField());
			}
		}
		// The OR branch wins; an AND partner set together with an OR partner is not rendered.
		if (stmt.getOredWith() != null) {
			res.append(" OR ");
			addWhereStatementString(res, stmt.getOredWith(), srcTable, tableAlias);
		} else if (stmt.getAndedWith() != null) {
			res.append(" AND ");
			addWhereStatementString(res, stmt.getAndedWith(), srcTable, tableAlias);
		}
		res.append(")");
	}

	/**
	 * SELECT {fields} FROM table JOIN table2 ON table.field = table2.id WHERE t.col = ? AND t2.col >= ? AND t2.col <= ?
	 * Where-clauses in t(i) are added to the join clause between t(i-1) and t(i). Each tables fields must be retrieved.
	 */
	@Override
	public String toString() {
		// Unreachable through the constructors, which always add a table, but it guards the
		// tables.get(0) calls below.
		if (this.tables.size() == 0) {
			final String msg = "No tables specified we could SELECT from!";
			this.logger.severe(msg);
			throw new RuntimeException(msg);
		}

		StringBuilder res = new StringBuilder();
		res.append("SELECT ");
		Map<Integer, String> tableAlias = new HashMap<>();
		boolean first = true;
		for (int i = 0; i < this.tables.size(); i++) {
			// Aliases are "t" plus the list index, e.g. three tables give t0, t1 and t2, matching
			// getIndexInStatement.
			tableAlias.put(i, "t"+i);
			for (String field : this.tables.get(i).getFields()) {
				if (!first) {
					res.append(", ");
				}
				first = false;
				res.append(tableAlias.get(i));
				res.append(".");
				res.append(field);
			}
		}

		Table table = this.tables.get(0);
		res.append(" FROM ");
		res.append(table.getTableName());
		res.append(" ");
		res.append(tableAlias.get(0));
		// Statements on a joined table form its ON clause joined by AND; a joined table without
		// statements gets no ON clause.
		for (int tableNumber = 1; tableNumber < this.tables.size(); tableNumber++) {
			table = this.tables.get(tableNumber);
			res.append(" ");
			res.append(table.getJoinStatement());
			res.append(" ");
			res.append(table.getTableName());
			res.append(" ");
			res.append(tableAlias.get(tableNumber));
			//ON statement has to be there
			if (table.getWhereStatements().size() > 0) {
				res.append(" ON ");
				for (int whereStatementNumber = 0; whereStatementNumber < table.getWhereStatements().size(); whereStatementNumber++) {
					if (whereStatementNumber > 0) {
						res.append(" AND ");
					}
					WhereStatement stmt = table.getWhereStatements().get(whereStatementNumber);
					addWhereStatementString(res, stmt, tableNumber, tableAlias);
				}
			}
		}
		
		// Only the main table's statements form the WHERE clause, so "?" placeholders are numbered
		// first through the ON clauses in join order, then through WHERE.
		table = this.tables.get(0);
		if (table.getWhereStatements().size() > 0) {
			res.append(" WHERE ");
			for (int whereStatementNumber = 0; whereStatementNumber < table.getWhereStatements().size(); whereStatementNumber++) {
				if (whereStatementNumber > 0) {
					res.append(" AND ");
				}
				WhereStatement stmt = table.getWhereStatements().get(whereStatementNumber);
				addWhereStatementString(res, stmt, 0, tableAlias);
			}
		}
		
		return res.toString();

	}

}
