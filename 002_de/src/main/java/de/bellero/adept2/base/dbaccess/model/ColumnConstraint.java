package de.bellero.adept2.base.dbaccess.model;

import de.bellero.adept2.util.ArgChecks;

import java.util.Arrays;

/**
 * A constraint over columns of a table (a primary key, a unique constraint or a foreign key): its
 * name, the table and the columns.
 */
public abstract class ColumnConstraint {

	/** The name of the constraint, may be <code>null</code> for a primary or foreign key. */
	private String name;

	/** The table. */
	private String table;

	/** The columns. */
	private String[] columns;

	/**
	 * @param name
	 *            The name of the constraint.
	 * @param table
	 *            The table.
	 * @param columns
	 *            The columns.
	 */
	protected ColumnConstraint(String name, String table, String... columns) {
		// The name may be null, in which case toString prints "null". The table and at least one
		// column are required.
		ArgChecks.notNull(table, "table");
		ArgChecks.notEmpty(columns, "columns");
		this.name = name;
		this.table = table;
		// Copied so later changes to the caller's array do not alter the constraint; getColumns
		// copies again on the way out.
		this.columns = columns.clone();
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTable() {
		return this.table;
	}

	public void setTable(String table) {
		ArgChecks.notNull(table, "table");
		this.table = table;
	}

	/**
	 * @return A copy of the columns.
	 */
	public String[] getColumns() {
		return this.columns.clone();
	}

	public void setColumns(String[] columns) {
		ArgChecks.notEmpty(columns, "columns");
		this.columns = columns.clone();
	}

	/**
	 * @param column
	 *            A column name.
	 * @return Whether the constraint contains the column (compared without regard to case).
	 */
	public boolean containsColumn(String column) {
		// The comparison ignores case, so "ID" finds a column stored as "id".
		return ColumnSet.contains(Arrays.asList(this.columns), column);
	}

	/**
	 * @param columns
	 *            Column names.
	 * @return Whether the constraint consists of exactly these columns (in any order and case).
	 */
	public boolean matchesColumnSet(String... columns) {
		// Case and duplicates collapse: columns {"A", "b"} match "b", "a", "a".
		return ColumnSet.matches(Arrays.asList(this.columns), Arrays.asList(columns));
	}

	/**
	 * @param columns
	 *            Column names.
	 * @return Whether the constraint consists of exactly these columns (in any order and case).
	 */
	public boolean matchesColumnSet(Iterable<String> columns) {
		return ColumnSet.matches(Arrays.asList(this.columns), columns);
	}

	@Override
	public String toString() {
		return String.format("%s %s on %s%s", getClass().getSimpleName(), this.name, this.table, Arrays.toString(this.columns));
	}
}
