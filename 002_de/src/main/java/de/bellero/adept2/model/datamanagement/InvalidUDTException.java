package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Arrays;

/**
 * Thrown when a user-defined value is not of the expected user-defined type.
 */
public class InvalidUDTException extends InvalidDataTypeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param parameterName the name of the parameter
	 * @param expectedUDT the expected user-defined type
	 * @param actualUDT the actual user-defined type
	 */
	public InvalidUDTException(String parameterName, String expectedUDT, String actualUDT) {
		// Both data types are always USERDEFINED, so the type getters cannot tell the two
		// user-defined types apart. Only the message names them.
		super(AdeptDataType.USERDEFINED, AdeptDataType.USERDEFINED,
				String.format("The parameter '%s' is of the user-defined type '%s', but '%s' was expected.", parameterName, actualUDT, expectedUDT));
	}

	/**
	 * @param parameterName the name of the parameter
	 * @param expectedUDTs the user-defined types one of which was expected
	 * @param actualUDT the actual user-defined type
	 */
	public InvalidUDTException(String parameterName, String[] expectedUDTs, String actualUDT) {
		// Arrays.toString prints a null array as "null" and an empty one as "[]".
		super(AdeptDataType.USERDEFINED, AdeptDataType.USERDEFINED,
				String.format("The parameter '%s' is of the user-defined type '%s', but one of %s was expected.", parameterName, actualUDT,
						Arrays.toString(expectedUDTs)));
	}
}
