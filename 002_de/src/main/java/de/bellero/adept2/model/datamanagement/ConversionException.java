package de.bellero.adept2.model.datamanagement;

/**
 * Thrown when a value cannot be converted to a data type.
 */
public class ConversionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public ConversionException(String message) {
		// Only a message is kept; convert puts the value, its class and the target type into it.
		super(message);
	}
}
