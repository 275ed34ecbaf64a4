package de.bellero.filero.datasource.ws;

/**
 * Signalizes that a value could not be converted between its Java type and its FILERO string representation, e.g.
 * because its Java type does not match the FILERO data type.
 */
public class DataFormatException extends IllegalArgumentException {

	private static final long serialVersionUID = 4391786151716180932L;

	/**
	 * @param message the error message
	 * @param cause the exception of the failed conversion
	 */
	public DataFormatException(String message, Throwable cause) {
		// Unchecked, being an IllegalArgumentException, so handlers for that type also catch this.
		super(message, cause);
	}
}
