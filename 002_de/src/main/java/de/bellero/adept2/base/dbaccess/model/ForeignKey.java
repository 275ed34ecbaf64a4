package de.bellero.adept2.base.dbaccess.model;

import de.bellero.adept2.util.ArgChecks;

import java.util.Arrays;

/**
 * A foreign key: the referencing table and columns, the referenced (primary key) table and columns
 * and the update and delete rules ({@link java.sql.DatabaseMetaData}<code>.importedKey*</code>;
 * {@link Integer#MIN_VALUE} if not set).
 */
public class ForeignKey extends ColumnConstraint {

	/** The value of an update or delete rule that is not set. */
	public static final int RULE_NOT_SET = Integer.MIN_VALUE;

	/** The referenced table. */
	private String pkTable;

	/** The referenced columns, in the order of the referencing columns. */
	private String[] pkColumns;

	/** The update rule. */
	private int updateRule = RULE_NOT_SET;

	/** The delete rule. */
	private int deleteRule = RULE_NOT_SET;

	/**
	 * @param name
	 *            The name of the key, may be <code>null</code>.
	 * @param table
	 *            The referencing table.
	 * @param columns
	 *            The referencing columns.
	 * @param pkTable
	 *            The referenced table.
	 * @param pkColumns
	 *            The referenced columns, in the order of the referencing columns.
	 */
	public ForeignKey(String name, String table, String[] columns, String pkTable, String[] pkColumns) {
		// pkColumns pair with columns by position: columns[i] refers to pkColumns[i]. Both arrays
		// are copied.
		super(name, table, columns);
		ArgChecks.notNull(pkTable, "pkTable");
		ArgChecks.notEmpty(pkColumns, "pkColumns");
		this.pkTable = pkTable;
		this.pkColumns = pkColumns.clone();
	}

	public String getPkTable() {
		return this.pkTable;
	}

	public void setPkTable(String pkTable) {
		ArgChecks.notNull(pkTable, "pkTable");
		this.pkTable = pkTable;
	}

	public String[] getPkColumns() {
		return this.pkColumns.clone();
	}

	public void setPkColumns(String[] pkColumns) {
		ArgChecks.notEmpty(pkColumns, "pkColumns");
		this.pkColumns = pkColumns.clone();
	}

	/**
	 * @return The update rule or {@link #RULE_NOT_SET}.
	 */
	public int getUpdateRule() {
		return this.updateRule;
	}

	/**
	 * Takes a DatabaseMetaData.importedKey* value. Those constants are small non-negative numbers,
	 * so RULE_NOT_SET (Integer.MIN_VALUE) cannot be mistaken for one.
	 */
	public void setUpdateRule(int updateRule) {
		this.updateRule = updateRule;
	}

	/**
	 * @return The delete rule or {@link #RULE_NOT_SET}.
	 */
	public int getDeleteRule() {
		return this.deleteRule;
	}

	public void setDeleteRule(int deleteRule) {
		this.deleteRule = deleteRule;
	}

	@Override
	public String toString() {
		// Replaces the base format to add the referenced side, e.g. "ForeignKey fk on A[x]
		// references B[id]".
		return String.format("ForeignKey %s on %s%s references %s%s", getName(), getTable(), Arrays.toString(getColumns()),
				this.pkTable, Arrays.toString(this.pkColumns));
	}
}
