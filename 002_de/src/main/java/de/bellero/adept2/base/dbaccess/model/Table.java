package de.bellero.adept2.base.dbaccess.model;

import de.bellero.adept2.util.ArgChecks;

import java.util.ArrayList;
import java.util.List;

/**
 * The description of a table to be created (see
 * {@link de.bellero.adept2.base.dbaccess.StatementBuilder#createTable(de.bellero.adept2.base.dbaccess.ExtendedConnection, java.sql.DatabaseMetaData, Table)}):
 * its columns, primary key, foreign keys and unique constraints.
 */
public class Table {

	/**
	 * A column of the table. The setters return the column, so a column can be described in one
	 * expression.
	 */
	public static class Column {

		/** The name of the column. */
		private final String name;

		/** The JDBC type ({@link java.sql.Types}). */
		private int type;

		/** The size (length or precision), <code>-1</code> if not set. */
		private int size = -1;

		/** The scale, <code>-1</code> if not set. */
		private int scale = -1;

		/** Whether the column is <code>NOT NULL</code>. */
		private boolean notNull;

		/**
		 * @param name
		 *            The name of the column.
		 */
		public Column(String name) {
			ArgChecks.notEmpty(name, "name");
			this.name = name;
			// Types.NULL marks a type that is not set yet, just as -1 does for size and scale.
			this.type = java.sql.Types.NULL;
		}

		public String getName() {
			return this.name;
		}

		public int getType() {
			return this.type;
		}

		/**
		 * Returns this for chaining, e.g.
		 * table.addColumn("ID").setType(Types.INTEGER).setNotNull(true).
		 */
		public Column setType(int type) {
			this.type = type;
			return this;
		}

		public int getSize() {
			return this.size;
		}

		public Column setSize(int size) {
			this.size = size;
			return this;
		}

		public int getScale() {
			return this.scale;
		}

		public Column setScale(int scale) {
			this.scale = scale;
			return this;
		}

		public boolean isNotNull() {
			return this.notNull;
		}

		public Column setNotNull(boolean notNull) {
			this.notNull = notNull;
			return this;
		}
	}

	/** The name of the table. */
	private final String name;

	/** The columns in table order. */
	private final List<Column> columns;

	/** The primary key, may be <code>null</code>. */
	private PrimaryKey primaryKey;

	/** The foreign keys. */
	private final List<ForeignKey> foreignKeys;

	/** The unique constraints. */
	private final List<UniqueConstraint> uniqueConstraints;

	/**
	 * @param name
	 *            The name of the table.
	 */
	public Table(String name) {
		ArgChecks.notEmpty(name, "name");
		this.name = name;
		this.columns = new ArrayList<>();
		this.foreignKeys = new ArrayList<>();
		this.uniqueConstraints = new ArrayList<>();
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Adds a column at the end of the table.
	 * 
	 * @param columnName
	 *            The name of the column.
	 * @return The column, to be described further.
	 */
	public Column addColumn(String columnName) {
		// Duplicate column names are not rejected; columns keep the order in which they are added.
		Column column = new Column(columnName);
		this.columns.add(column);
		return column;
	}

	/**
	 * @return The columns in table order.
	 */
	public List<Column> getColumns() {
		// The list is a copy, but the Column objects are shared, so setters on a returned column
		// change the table.
		return new ArrayList<>(this.columns);
	}

	/**
	 * Sets the primary key.
	 * 
	 * @param pkName
	 *            The name of the key constraint.
	 * @param pkColumns
	 *            The key columns in key order.
	 * @return The primary key.
	 */
	public PrimaryKey setPrimaryKey(String pkName, String... pkColumns) {
		// Replaces any earlier primary key. The key always takes this table's name.
		this.primaryKey = new PrimaryKey(pkName, this.name, pkColumns);
		return this.primaryKey;
	}

	/**
	 * @return The primary key, may be <code>null</code>.
	 */
	public PrimaryKey getPrimaryKey() {
		return this.primaryKey;
	}

	/**
	 * Adds a foreign key.
	 * 
	 * @param fkName
	 *            The name of the key constraint.
	 * @param fkColumns
	 *            The referencing columns of this table.
	 * @param pkTable
	 *            The referenced table.
	 * @param pkColumns
	 *            The referenced columns.
	 * @return The foreign key, e.g. to set its rules.
	 */
	public ForeignKey addForeignKey(String fkName, String[] fkColumns, String pkTable, String[] pkColumns) {
		// The referencing table is always this table; only pkTable names another table.
		ForeignKey fk = new ForeignKey(fkName, this.name, fkColumns, pkTable, pkColumns);
		this.foreignKeys.add(fk);
		return fk;
	}

	/**
	 * @return The foreign keys.
	 */
	public List<ForeignKey> getForeignKeys() {
		// The list is a copy, but the keys are shared, so setting rules on a returned key changes
		// the table.
		return new ArrayList<>(this.foreignKeys);
	}

	/**
	 * Adds a unique constraint.
	 * 
	 * @param ucName
	 *            The name of the constraint.
	 * @param ucColumns
	 *            The constrained columns.
	 * @return The unique constraint.
	 */
	public UniqueConstraint addUniqueConstraint(String ucName, String[] ucColumns) {
		UniqueConstraint uc = new UniqueConstraint(ucName, this.name, ucColumns);
		this.uniqueConstraints.add(uc);
		return uc;
	}

	/**
	 * @return The unique constraints.
	 */
	public List<UniqueConstraint> getUniqueConstraints() {
		return new ArrayList<>(this.uniqueConstraints);
	}
}
