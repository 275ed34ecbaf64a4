package de.bellero.adept2.model.datamanagement;

/**
 * Thrown when the list value of a parameter in a data container cannot be read or written as a
 * list of single values.
 */
public class InvalidListValuedDataContainerException extends InvalidDataContainerException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param dataContainer the data container
	 * @param invalidParameterName the name of the list-valued parameter
	 * @param cause the cause
	 */
	public InvalidListValuedDataContainerException(DataContainer dataContainer, String invalidParameterName, Throwable cause) {
		// A DataContainer is passed, so instance, node and iteration are recorded. A null cause
		// prints "null" after the colon.
		super(String.format("The list value of the parameter '%s' in the data container is invalid: %s", invalidParameterName,
				(null == cause) ? null : cause.getMessage()), cause, dataContainer, invalidParameterName);
	}
}
