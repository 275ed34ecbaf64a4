package de.bellero.adept2.model.logmanagement;

import java.sql.Timestamp;

/**
 * The data types of the columns of a log.
 */
public enum DataType
{
	BOOLEAN(Boolean.class),
	BYTE(Byte.class),
	SHORT(Short.class),
	INTEGER(Integer.class),
	LONG(Long.class),
	FLOAT(Float.class),
	DOUBLE(Double.class),
	STRING(String.class),
	UUID(java.util.UUID.class),
	TIMESTAMP(Timestamp.class),
	/** a column holding a set of entries of a sub-schema */
	COMPLEX(LogEntrySet.class);

	/** the Java class of the values */
	private final Class<?> valueClass;

	private DataType(Class<?> valueClass)
	{
		this.valueClass = valueClass;
	}

	/**
	 * @return the Java class of the values of this data type
	 */
	public Class<?> getValueClass()
	{
		return valueClass;
	}

	/**
	 * Gets the data type of a value.
	 *
	 * @param value the value, may be null
	 * @return the data type whose values the object is an instance of; null for null
	 * @throws IllegalArgumentException if no data type fits the value
	 */
	public static DataType getDataTypeForObject(Object value)
	{
		// Null stays null and stands for the null value, as in CmpOperator.canCompare.
		DataType ret = null;
		if (null != value)
		{
			for (DataType dt : values())
			{
				// The first constant whose class accepts the value wins. A value of any class not
				// listed, such as a java.util.Date that is no Timestamp, matches none and throws.
				if (dt.valueClass.isInstance(value))
				{
					ret = dt;
					break;
				}
			}
			if (null == ret)
			{
				String msg = "There is no log data type for values of the class '%s'.";
				throw new IllegalArgumentException(String.format(msg, value.getClass().getName()));
			}
		}
		return ret;
	}
}
