package de.bellero.filero.datasource;

import java.io.Serializable;

/**
 * An attribute of a FILERO record.
 */
public interface FileroAttribute extends Serializable {

	/**
	 * @return the name of this attribute (which is also used as column name for the attribute's database column)
	 */
	String getName();

	/**
	 * @return the {@link FileroDataType} of this attribute
	 */
	FileroDataType<?> getType();

	/**
	 * @return true if this attribute defines multiple values for a record
	 */
	boolean isMultivalued();

}
