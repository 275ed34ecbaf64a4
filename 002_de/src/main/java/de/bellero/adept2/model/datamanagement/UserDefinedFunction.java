package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;

/**
 * A function defined for a user-defined type.
 */
public interface UserDefinedFunction extends Serializable {

	/**
	 * @return the name of the user-defined type (class) the function belongs to
	 */
	String getClassName();

	/**
	 * @return the name of the function
	 */
	String getName();

	/**
	 * @return the return type of the function
	 */
	AdeptDataType getReturnType();

	/**
	 * @return the signature of the function
	 */
	String getSignature();

	/**
	 * @return the implementation of the function
	 */
	String getImplementation();
}
