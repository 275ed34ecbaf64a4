package de.bellero.adept2.model.logmanagement;

import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The schema of a log: its ordered columns. The ID column is not part of a schema; every entry
 * has it.
 */
public final class Schema implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Column[] columns;

	/**
	 * @param columns the columns; their names must be unique
	 */
	public Schema(Column... columns)
	{
		ArgChecks.notNull(columns, "columns");
		Set<String> names = new HashSet<>();
		for (Column c : columns)
		{
			ArgChecks.notNull(c, "column");
			if (!names.add(c.getName()))
			{
				throw new IllegalArgumentException("duplicate column: " + c.getName());
			}
		}
		this.columns = columns.clone();
	}

	/** @return a copy of the columns */
	public Column[] getColumns()
	{
		return columns.clone();
	}

	public int getColumnCount()
	{
		return columns.length;
	}

	/** @return the column at the index */
	public Column getColumn(int index)
	{
		return columns[index];
	}

	/** @return the column with the name, null if there is none */
	public Column getColumn(String name)
	{
		int i = indexOfColumn(name);
		return i < 0 ? null : columns[i];
	}

	/** @return the index of the column with the name, -1 if there is none */
	public int indexOfColumn(String name)
	{
		for (int i = 0; i < columns.length; i++)
		{
			if (columns[i].getName().equals(name))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Resolves a column path: names of complex columns separated by dots, ending in the column
	 * wanted (e.g. <code>error.code</code>). The name of the ID column resolves to it.
	 *
	 * @param path the column path
	 * @return the columns along the path; empty if the path names no column
	 */
	public List<Column> getColumnRecursively(String path)
	{
		List<Column> ret = new ArrayList<>();
		Schema schema = this;
		String[] names = path.split("\\.");
		for (int i = 0; i < names.length; i++)
		{
			Column col = null == schema ? null : schema.getColumn(names[i]);
			if (null == col && i == names.length - 1 && Column.ID_COLUMN.getName().equals(names[i]))
			{
				col = Column.ID_COLUMN;
			}
			if (null == col || i < names.length - 1 && DataType.COMPLEX != col.getDataType())
			{
				return new ArrayList<>();
			}
			ret.add(col);
			schema = col.getSubSchema();
		}
		return ret;
	}

	@Override
	public boolean equals(Object obj)
	{
		return this == obj || obj instanceof Schema && Arrays.equals(columns, ((Schema) obj).columns);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(columns);
	}

	@Override
	public String toString()
	{
		return Arrays.toString(columns);
	}
}
