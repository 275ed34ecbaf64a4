package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.UUID;

/**
 * Thrown when a value is accessed with a data type other than the type of the parameter or data
 * element.
 */
public class InvalidDataTypeException extends Exception {

	private static final long serialVersionUID = 1L;

	/** the expected data type, may be <code>null</code> */
	private final AdeptDataType expectedDataType;

	/** the actual data type, may be <code>null</code> */
	private final AdeptDataType actualDataType;

	/**
	 * For a parameter accessed with the wrong data type.
	 *
	 * @param parameterName the name of the parameter
	 * @param expectedDataType the expected data type
	 * @param actualDataType the actual data type
	 */
	public InvalidDataTypeException(String parameterName, AdeptDataType expectedDataType, AdeptDataType actualDataType) {
		// The format puts the actual type before the expected one, the reverse of the parameter
		// order.
		this(expectedDataType, actualDataType,
				String.format("The parameter '%s' is of type %s, but %s was expected.", parameterName, actualDataType, expectedDataType));
	}

	/**
	 * For a value that cannot be converted to the data type of a parameter.
	 *
	 * @param message the message
	 * @param parameterName the name of the parameter
	 * @param expectedDataType the data type of the parameter
	 */
	public InvalidDataTypeException(String message, String parameterName, AdeptDataType expectedDataType) {
		// The actual type is not known for a conversion failure, so getActualDataType() returns
		// null for this form.
		this(expectedDataType, null,
				String.format("The value for the parameter '%s' of type %s is invalid: %s", parameterName, expectedDataType, message));
	}

	/**
	 * For a data element accessed with the wrong data type.
	 *
	 * @param instanceID the ID of the instance
	 * @param dataElementID the ID of the data element
	 * @param expectedDataType the expected data type
	 * @param actualDataType the actual data type
	 */
	public InvalidDataTypeException(UUID instanceID, int dataElementID, AdeptDataType expectedDataType, AdeptDataType actualDataType) {
		// The message names the data element before the instance, and the actual type before the
		// expected one.
		this(expectedDataType, actualDataType, String.format("The data element %s of instance %s is of type %s, but %s was expected.",
				dataElementID, instanceID, actualDataType, expectedDataType));
	}

	/**
	 * @param expectedDataType the expected data type
	 * @param actualDataType the actual data type
	 * @param message the message
	 */
	protected InvalidDataTypeException(AdeptDataType expectedDataType, AdeptDataType actualDataType, String message) {
		// Every constructor, including those of InvalidUDTException, ends here. The message is
		// used exactly as passed, and both types may be null.
		super(message);
		this.expectedDataType = expectedDataType;
		this.actualDataType = actualDataType;
	}

	/**
	 * @return the expected data type, <code>null</code> if not known
	 */
	public AdeptDataType getExpectedDataType() {
		return expectedDataType;
	}

	/**
	 * @return the actual data type, <code>null</code> if not known
	 */
	public AdeptDataType getActualDataType() {
		return actualDataType;
	}
}
