package de.bellero.adept2.base.dbaccess.model;

/**
 * A unique constraint of a table: its name, the table and the constrained columns.
 */
public class UniqueConstraint extends ColumnConstraint {

	/**
	 * @param name
	 *            The name of the constraint.
	 * @param table
	 *            The table.
	 * @param columns
	 *            The constrained columns.
	 */
	public UniqueConstraint(String name, String table, String... columns) {
		// Passes the arguments unchanged to ColumnConstraint. This class adds no state or checks
		// of its own.
		super(name, table, columns);
	}
}
