package de.bellero.filero.datasource;

/**
 * Signalizes that an object (for example a user or a user group) could not be stored because its name is already
 * taken.
 */
public class FileroNameAlreadyExistsException extends FileroException {

	private static final long serialVersionUID = -1205987368170453412L;

	/**
	 * @param message the error message in English language
	 * @param statusCode the FILERO status code
	 */
	public FileroNameAlreadyExistsException(String message, long statusCode) {
		// This always carries the server's status code and is never marked temporary.
		super(message, statusCode);
	}
}
