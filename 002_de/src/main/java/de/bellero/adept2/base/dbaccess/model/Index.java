package de.bellero.adept2.base.dbaccess.model;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An index of a table: its name, the table, whether it is unique and the indexed columns, each
 * with its sort order (<code>true</code> ascending, <code>false</code> descending,
 * <code>null</code> not given).
 */
public class Index {

	/** The name of the index. */
	private final String name;

	/** The table. */
	private String table;

	/** Whether the index is unique. */
	private final boolean unique;

	/** The indexed columns with their sort order. */
	private final List<Pair<String, Boolean>> columns;

	/**
	 * Creates a non-unique index over columns without a given sort order.
	 * 
	 * @param name
	 *            The name of the index.
	 * @param table
	 *            The table.
	 * @param columns
	 *            The indexed columns.
	 */
	public Index(String name, String table, String... columns) {
		// Unlike a constraint name, the index name is required, because equals and hashCode
		// dereference it.
		ArgChecks.notNull(name, "name");
		ArgChecks.notNull(table, "table");
		ArgChecks.notEmpty(columns, "columns");
		this.name = name;
		this.table = table;
		// An index given by column names only is not unique, and each column has a null sort
		// order.
		this.unique = false;
		this.columns = new ArrayList<>(columns.length);
		for (String column : columns) {
			this.columns.add(new Pair<String, Boolean>(column, null));
		}
	}

	/**
	 * @param name
	 *            The name of the index.
	 * @param table
	 *            The table.
	 * @param unique
	 *            Whether the index is unique.
	 * @param columns
	 *            The indexed columns with their sort order.
	 */
	@SafeVarargs
	public Index(String name, String table, boolean unique, Pair<String, Boolean>... columns) {
		ArgChecks.notNull(name, "name");
		ArgChecks.notNull(table, "table");
		ArgChecks.notEmpty(columns, "columns");
		this.name = name;
		this.table = table;
		this.unique = unique;
		this.columns = new ArrayList<>(columns.length);
		for (Pair<String, Boolean> column : columns) {
			// Pairs are taken as given; a null sort order means none is stated.
			this.columns.add(column);
		}
	}

	public String getName() {
		return this.name;
	}

	public String getTable() {
		return this.table;
	}

	public void setTable(String table) {
		ArgChecks.notNull(table, "table");
		this.table = table;
	}

	public boolean isUnique() {
		return this.unique;
	}

	/**
	 * @return The names of the indexed columns in index order.
	 */
	public List<String> getColumns() {
		// Built afresh on each call, so changing the result does not change the index.
		List<String> ret = new ArrayList<>(this.columns.size());
		for (Pair<String, Boolean> column : this.columns) {
			ret.add(column.getFirst());
		}
		return ret;
	}

	/**
	 * @return The indexed columns with their sort order, in index order.
	 */
	public List<Pair<String, Boolean>> getColumnsWithOrder() {
		// The list is new, but the Pair objects are shared with the index.
		return new ArrayList<>(this.columns);
	}

	/**
	 * @param column
	 *            A column name.
	 * @return Whether the index contains the column (compared without regard to case).
	 */
	public boolean containsColumn(String column) {
		return ColumnSet.contains(getColumns(), column);
	}

	/**
	 * @param columns
	 *            Column names.
	 * @return Whether the index consists of exactly these columns (in any order and case).
	 */
	public boolean matchesColumnSet(String... columns) {
		return ColumnSet.matches(getColumns(), Arrays.asList(columns));
	}

	/**
	 * @param columns
	 *            Column names.
	 * @return Whether the index consists of exactly these columns (in any order and case).
	 */
	public boolean matchesColumnSet(Iterable<String> columns) {
		return ColumnSet.matches(getColumns(), columns);
	}

	/**
	 * Equal indexes always share the name, so hashing on it alone stays consistent with equals.
	 */
	@Override
	public int hashCode() {
		// the table may be changed (renaming), so only the name decides the hash
		return this.name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Index)) {
			return false;
		}
		Index other = (Index) obj;
		// Stricter than matchesColumnSet: name case, column order and sort orders must all agree.
		return this.name.equals(other.name) && this.table.equals(other.table) && this.unique == other.unique
				&& this.columns.equals(other.columns);
	}

	@Override
	public String toString() {
		return String.format("%sIndex %s on %s%s", this.unique ? "Unique" : "", this.name, this.table, getColumns());
	}
}
