package de.bellero.adept2.core.eventmanager.dbevents;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * Rows of a polled result set kept in memory, so they can be handed on after the connection was closed. The rows are
 * read through scrollable result sets created from them ({@link #createResultSet(int)}).
 */
public class MemoryResultSetImpl implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The column labels. */
	protected final String[] labels;

	/** The data types of the columns. */
	protected final AdeptDataType[] types;

	/** The rows. */
	protected final List<List<Serializable>> rows;

	/**
	 * Creates an empty result.
	 *
	 * @param labels
	 *            the column labels
	 * @param types
	 *            the ADEPT data types of the columns
	 */
	public MemoryResultSetImpl(String[] labels, AdeptDataType[] types)
	{
		ArgChecks.notNull(labels, "labels");
		ArgChecks.notNull(types, "types");
		if (labels.length != types.length)
			throw new IllegalArgumentException("There have to be as many labels as types.");
		this.labels = labels.clone();
		this.types = types.clone();
		this.rows = new ArrayList<>();
	}

	/**
	 * Adds a row.
	 *
	 * @param values
	 *            the values of the columns, {@code null} for SQL NULL
	 */
	public synchronized void addValues(List<Serializable> values)
	{
		ArgChecks.notNull(values, "values");
		if (values.size() != labels.length)
		{
			String msg = "A row has to have %d values but has %d.";
			throw new IllegalArgumentException(String.format(msg, labels.length, values.size()));
		}
		rows.add(Collections.unmodifiableList(new ArrayList<>(values)));
	}

	/** @return the number of rows */
	public synchronized int getRowCount()
	{
		return rows.size();
	}

	/** @return the column labels */
	public String[] getLabels()
	{
		return labels.clone();
	}

	/**
	 * Creates a scrollable, disconnected result set of the rows.
	 *
	 * @param maxRows
	 *            the maximum number of rows (the first ones), negative for all
	 * @return the result set, positioned before the first row
	 * @throws SQLException
	 *             if the result set cannot be built
	 */
	public synchronized ResultSet createResultSet(int maxRows) throws SQLException
	{
		CachedRowSet ret = RowSetProvider.newFactory().createCachedRowSet();
		RowSetMetaDataImpl md = new RowSetMetaDataImpl();
		md.setColumnCount(labels.length);
		for (int i = 0; i < labels.length; i++)
		{
			md.setColumnLabel(i + 1, labels[i]);
			md.setColumnName(i + 1, labels[i]);
			md.setColumnType(i + 1, toSqlType(types[i]));
			md.setNullable(i + 1, ResultSetMetaData.columnNullable);
		}
		ret.setMetaData(md);
		int count = maxRows < 0 ? rows.size() : Math.min(maxRows, rows.size());
		for (int r = 0; r < count; r++)
		{
			List<Serializable> row = rows.get(r);
			ret.moveToInsertRow();
			for (int c = 0; c < labels.length; c++)
			{
				Serializable value = row.get(c);
				if (null == value)
					ret.updateNull(c + 1);
				else if (value instanceof Timestamp)
					ret.updateTimestamp(c + 1, (Timestamp) value);
				else if (value instanceof Date)
					ret.updateTimestamp(c + 1, new Timestamp(((Date) value).getTime()));
				else
					ret.updateObject(c + 1, value);
			}
			ret.insertRow();
			ret.moveToCurrentRow();
		}
		ret.beforeFirst();
		return ret;
	}

	/** @return the JDBC type of values of the data type */
	protected static int toSqlType(AdeptDataType type)
	{
		switch (type)
		{
			case INTEGER:
				return Types.BIGINT;
			case FLOAT:
				return Types.DOUBLE;
			case STRING:
				return Types.VARCHAR;
			case BOOLEAN:
				return Types.BOOLEAN;
			case DATE:
				return Types.TIMESTAMP;
			default:
				return Types.JAVA_OBJECT;
		}
	}
}
