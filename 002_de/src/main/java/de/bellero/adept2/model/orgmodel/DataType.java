package de.bellero.adept2.model.orgmodel;

import java.util.Date;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

/**
 * The data types of the attributes of org model entities.
 */
public enum DataType {
	/** the type of <code>null</code> */
	NULL,
	/** whole numbers (Long) */
	INTEGER,
	/** floating point numbers (Double) */
	FLOAT,
	/** strings */
	STRING,
	/** points in time (Date) */
	TIMESTAMP;

	/**
	 * @param value a value, may be <code>null</code>
	 * @return the data type of the value: {@link #NULL} for <code>null</code>, <code>null</code> if
	 *         the class of the value has no data type
	 */
	public static DataType getDataTypeForObject(Object value) {
		DataType ret;
		if (null == value) {
			ret = NULL;
		}
		else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
			ret = INTEGER;
		}
		else if (value instanceof Double || value instanceof Float) {
			ret = FLOAT;
		}
		else if (value instanceof String) {
			ret = STRING;
		}
		else if (value instanceof Date) {
			ret = TIMESTAMP;
		}
		else {
			ret = null;
		}
		return ret;
	}

	/**
	 * @param adeptDataType a data type of process data
	 * @return the corresponding data type, <code>null</code> if there is none (e.g. for URIs or
	 *         user-defined types)
	 */
	public static DataType fromAdeptDataType(AdeptDataType adeptDataType) {
		DataType ret;
		switch (adeptDataType) {
		case INTEGER:
			ret = INTEGER;
			break;
		case FLOAT:
			ret = FLOAT;
			break;
		case STRING:
			ret = STRING;
			break;
		case DATE:
			ret = TIMESTAMP;
			break;
		default:
			ret = null;
			break;
		}
		return ret;
	}

	/**
	 * @param other the data type of a value
	 * @return whether a value of the other data type can be stored in an attribute of this type:
	 *         values of the same type, <code>null</code>, and whole numbers in floating point
	 *         attributes
	 */
	public boolean isAssignableFrom(DataType other) {
		return this == other || NULL == other || (FLOAT == this && INTEGER == other);
	}
}
