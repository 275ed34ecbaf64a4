/*
 * Defines one row of a log, whose columns come from its Schema. Every DataType gets a typed getter
 * and setter, and each comes in two overloads, by column index and by column name. COMPLEX columns
 * hold a LogEntrySet of sub-schema entries, read and written through the entry set accessors. The
 * ID reads Long.MIN_VALUE until setID assigns one, which marks an entry that is not yet stored.
 */
package de.bellero.adept2.model.logmanagement;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.UUID;

/**
 * An entry of a log: one value per column of its schema, accessed by column index or name.
 */
public interface LogEntry extends Serializable
{
	/** @return the schema of the entry */
	public Schema getSchema();

	/** @return the ID of the entry, {@link Long#MIN_VALUE} if not yet stored */
	public long getID();

	/**
	 * Sets the ID that getID reports and replaces the Long.MIN_VALUE marker of an unstored entry.
	 */
	public void setID(long id);

	/**
	 * Untyped access. DataType.getDataTypeForObject maps a returned value back to its data type
	 * and yields null for a null value.
	 */
	public Object get(int columnIndex);

	public Object get(String columnName);

	/**
	 * Primitive results cannot carry null, so a null column is told apart from a stored value only
	 * with isNull.
	 */
	public boolean getBoolean(int columnIndex);

	public boolean getBoolean(String columnName);

	public void setBoolean(int columnIndex, boolean value);

	public void setBoolean(String columnName, boolean value);

	public byte getByte(int columnIndex);

	public byte getByte(String columnName);

	public void setByte(int columnIndex, byte value);

	public void setByte(String columnName, byte value);

	public short getShort(int columnIndex);

	public short getShort(String columnName);

	public void setShort(int columnIndex, short value);

	public void setShort(String columnName, short value);

	public int getInteger(int columnIndex);

	public int getInteger(String columnName);

	public void setInteger(int columnIndex, int value);

	public void setInteger(String columnName, int value);

	public long getLong(int columnIndex);

	public long getLong(String columnName);

	public void setLong(int columnIndex, long value);

	public void setLong(String columnName, long value);

	public float getFloat(int columnIndex);

	public float getFloat(String columnName);

	public void setFloat(int columnIndex, float value);

	public void setFloat(String columnName, float value);

	public double getDouble(int columnIndex);

	public double getDouble(String columnName);

	public void setDouble(int columnIndex, double value);

	public void setDouble(String columnName, double value);

	public String getString(int columnIndex);

	public String getString(String columnName);

	public void setString(int columnIndex, String value);

	public void setString(String columnName, String value);

	public UUID getUUID(int columnIndex);

	public UUID getUUID(String columnName);

	public void setUUID(int columnIndex, UUID value);

	public void setUUID(String columnName, UUID value);

	/**
	 * Timestamp is java.sql.Timestamp, the value class of DataType.TIMESTAMP.
	 */
	public Timestamp getTimestamp(int columnIndex);

	public Timestamp getTimestamp(String columnName);

	public void setTimestamp(int columnIndex, Timestamp value);

	public void setTimestamp(String columnName, Timestamp value);

	/** @return the entries of a complex column */
	public LogEntrySet getEntrySet(int columnIndex);

	/**
	 * Same as the index form, for a COMPLEX column found by name.
	 */
	public LogEntrySet getEntrySet(String columnName);

	public void setEntrySet(int columnIndex, LogEntrySet value);

	public void setEntrySet(String columnName, LogEntrySet value);

	/**
	 * The check to make before a primitive getter, whose return type has no null.
	 */
	public boolean isNull(int columnIndex);

	public boolean isNull(String columnName);

	/**
	 * Primitive setters cannot take null, so this is the only way to clear a column of such a
	 * type.
	 */
	public void setNull(int columnIndex);

	public void setNull(String columnName);
}
