package de.bellero.adept2.model.datamanagement;

/**
 * Thrown when the values written to a data container do not pass validation, e.g. since a
 * mandatory value has not been written.
 */
public class ValidationFailedException extends Exception {

	/**
	 * Kept at 1; change it only when the serialised form becomes incompatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public ValidationFailedException(String message) {
		super(message);
	}
}
