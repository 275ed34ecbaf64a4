package de.bellero.adept2.model.logmanagement;

import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.util.Objects;

/**
 * A column of a log schema: its name, data type and, for strings, the maximum length; a complex
 * column holds a set of entries of its sub-schema (stored in a child table).
 */
public final class Column implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** the column holding the ID of an entry; every log table has it */
	public static final Column ID_COLUMN = new Column("id", DataType.LONG);

	/** the column of a child table holding the ID of the parent entry */
	public static final Column REF_COLUMN = new Column("refId", DataType.LONG);

	private final String name;
	private final DataType dataType;
	private final int sizeHint;
	private final Schema subSchema;

	/**
	 * Creates a simple column.
	 *
	 * @param name the name
	 * @param dataType the data type, not {@link DataType#COMPLEX}
	 */
	public Column(String name, DataType dataType)
	{
		// A size hint of 0 means not given, and toString leaves it out.
		this(name, dataType, 0);
	}

	/**
	 * Creates a simple column with a size hint.
	 *
	 * @param name the name
	 * @param dataType the data type, not {@link DataType#COMPLEX}
	 * @param sizeHint the maximum length of string values
	 */
	public Column(String name, DataType dataType, int sizeHint)
	{
		ArgChecks.notBlank(name, "name");
		ArgChecks.notNull(dataType, "dataType");
		// Complex columns must use the sub-schema constructor, so getSubSchema is non-null exactly
		// when the type is COMPLEX.
		if (DataType.COMPLEX == dataType)
		{
			throw new IllegalArgumentException("A complex column needs a sub-schema.");
		}
		this.name = name;
		this.dataType = dataType;
		this.sizeHint = sizeHint;
		this.subSchema = null;
	}

	/**
	 * Creates a complex column.
	 *
	 * @param name the name
	 * @param subSchema the schema of the entries the column holds
	 */
	public Column(String name, Schema subSchema)
	{
		ArgChecks.notBlank(name, "name");
		ArgChecks.notNull(subSchema, "subSchema");
		this.name = name;
		this.dataType = DataType.COMPLEX;
		// A complex column carries no size hint; its entries live in a child table.
		this.sizeHint = 0;
		this.subSchema = subSchema;
	}

	public String getName()
	{
		return name;
	}

	public DataType getDataType()
	{
		return dataType;
	}

	/** @return the maximum length of string values, 0 if not given */
	public int getSizeHint()
	{
		return sizeHint;
	}

	/** @return the schema of the entries of a complex column, null for other columns */
	public Schema getSubSchema()
	{
		return subSchema;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof Column))
		{
			return false;
		}
		Column other = (Column) obj;
		// The size hint and sub-schema count, so "title" as STRING(50) and as STRING(100) are
		// different columns. hashCode uses the same four fields and must stay in step.
		return name.equals(other.name) && dataType == other.dataType && sizeHint == other.sizeHint
				&& Objects.equals(subSchema, other.subSchema);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(name, dataType, sizeHint, subSchema);
	}

	@Override
	public String toString()
	{
		// E.g. "title:STRING(80)" or "id:LONG"; a complex column appends the text of its
		// sub-schema.
		return name + ":" + dataType + (sizeHint > 0 ? "(" + sizeHint + ")" : "")
				+ (null != subSchema ? subSchema.toString() : "");
	}
}
