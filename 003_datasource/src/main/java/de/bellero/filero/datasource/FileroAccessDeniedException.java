package de.bellero.filero.datasource;

/**
 * Signalizes that access to the attempted FILERO data functionality was rejected because the current user is not
 * authorized to perform the requested operation. For example when attempting to delete a record in a non-edit archive
 * section.
 */
public class FileroAccessDeniedException extends FileroException {

	private static final long serialVersionUID = -7385177843551701631L;

	/**
	 * Creates a new access denied exception.
	 * 
	 * @param message the error message in English language
	 */
	public FileroAccessDeniedException(String message) {
		// Carries no FILERO user error code; use the two-argument form to pass one.
		super(message);
	}

	/**
	 * Creates a new access denied exception with a custom FILERO USER ERROR CODE
	 * 
	 * @param message the error message in English language
	 * @param statusCode the FILERO USER ERROR CODE
	 */
	public FileroAccessDeniedException(String message, long statusCode) {
		// The status code is kept as the FILERO user error code of this exception.
		super(message, statusCode);
	}

}
