package de.bellero.adept2.base.dbaccess.model;

/**
 * The primary key of a table: its (constraint) name, the table and the key columns in key order.
 */
public class PrimaryKey extends ColumnConstraint {

	/**
	 * @param name
	 *            The name of the key, may be <code>null</code>.
	 * @param table
	 *            The table.
	 * @param columns
	 *            The key columns in key order.
	 */
	public PrimaryKey(String name, String table, String... columns) {
		// The checks on table and columns and the copy of the array are done in ColumnConstraint.
		super(name, table, columns);
	}
}
