package de.bellero.adept2.base.dbaccess.updatemanager;

/**
 * Signals that the database structure of a service could not be brought to the version the service
 * requires.
 */
public class UpdateException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            The description of the problem.
	 */
	public UpdateException(String message) {
		super(message);
	}

	/**
	 * @param message
	 *            The description of the problem.
	 * @param cause
	 *            The cause.
	 */
	public UpdateException(String message, Throwable cause) {
		// The cause keeps the original failure, for example an update's SQLException, visible in
		// the stack trace.
		super(message, cause);
	}
}
