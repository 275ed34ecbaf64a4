package de.bellero.adept2.model.datamanagement;

/**
 * Thrown when a user-defined function cannot be executed.
 */
public class UDFException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public UDFException(String message) {
		// The message is the only detail; no cause is chained.
		super(message);
	}
}
