package de.bellero.adept2.model.common;

import java.io.Serializable;

/**
 * The result of a database query held in memory.
 */
public interface MemoryResultSet extends Serializable {

	/**
	 * @return the number of columns
	 */
	int getColumnCount();

	/**
	 * @param column the index of the column, starting with 0
	 * @return the label of the column
	 */
	String getColumnLabel(int column);

	/**
	 * @return the number of rows
	 */
	int getRowCount();

	/**
	 * @param row the index of the row, starting with 0
	 * @return the values of the row, one per column
	 */
	Serializable[] getValues(int row);
}
