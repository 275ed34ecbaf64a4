package de.bellero.adept2.model.orgmodel;

/**
 * The comparison operators of selections on org model entities.
 */
public enum CmpOperator {
	/** equal */
	EQUAL,
	/** not equal */
	NOT_EQUAL,
	/** equal ignoring the case of strings */
	EQUAL_IGNORECASE,
	/** not equal ignoring the case of strings */
	NOT_EQUAL_IGNORECASE,
	/** less than */
	LESS_THAN,
	/** less than or equal */
	LESS_THAN_OR_EQUAL,
	/** greater than */
	GREATER_THAN,
	/** greater than or equal */
	GREATER_THAN_OR_EQUAL,
	/** matches a pattern ('%' any characters, '_' one character) */
	LIKE,
	/** does not match a pattern */
	NOT_LIKE,
	/** matches a pattern ignoring the case */
	LIKE_IGNORECASE,
	/** does not match a pattern ignoring the case */
	NOT_LIKE_IGNORECASE;

	/**
	 * @param valueType the data type of a value
	 * @return whether the operator can compare with values of the type: <code>null</code> only by
	 *         (not) equal, strings by all operators, numbers and points in time by all but the case
	 *         ignoring and pattern operators
	 */
	public boolean canCompare(DataType valueType) {
		boolean ret;
		if (null == valueType) {
			ret = false;
		}
		else {
			switch (valueType) {
			case NULL:
				ret = EQUAL == this || NOT_EQUAL == this;
				break;
			case STRING:
				ret = true;
				break;
			case INTEGER:
			case FLOAT:
			case TIMESTAMP:
				ret = !isStringOnly();
				break;
			default:
				ret = false;
				break;
			}
		}
		return ret;
	}

	/**
	 * @param attributeType the data type of an attribute
	 * @param valueType the data type of a value
	 * @return whether the operator can compare attribute values with the value: the operator must
	 *         be able to compare with the value, and the value must be <code>null</code>, of the
	 *         attribute's type or both must be numbers
	 */
	public boolean canCompare(DataType attributeType, DataType valueType) {
		boolean ret = canCompare(valueType) && null != attributeType;
		if (ret && DataType.NULL != valueType) {
			ret = attributeType == valueType || (isNumber(attributeType) && isNumber(valueType));
		}
		return ret;
	}

	private boolean isStringOnly() {
		return EQUAL_IGNORECASE == this || NOT_EQUAL_IGNORECASE == this || LIKE == this || NOT_LIKE == this
				|| LIKE_IGNORECASE == this || NOT_LIKE_IGNORECASE == this;
	}

	private static boolean isNumber(DataType type) {
		return DataType.INTEGER == type || DataType.FLOAT == type;
	}
}
