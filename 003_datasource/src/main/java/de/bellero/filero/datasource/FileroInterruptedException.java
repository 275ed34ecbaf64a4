package de.bellero.filero.datasource;

/**
 * Signalizes that a thread gave up waiting for a FILERO connection, either because it was interrupted or because the
 * pool timeout expired.
 */
public class FileroInterruptedException extends FileroException {

	private static final long serialVersionUID = -3140727563318512260L;

	/**
	 * @param message the error message in English language
	 */
	public FileroInterruptedException(String message) {
		// Neither constructor sets a status code, so getStatusCode returns null and isTemporary
		// returns false.
		super(message);
	}

	/**
	 * @param message the error message in English language
	 * @param cause the {@link InterruptedException} that ended the wait
	 */
	public FileroInterruptedException(String message, Throwable cause) {
		super(message, cause);
	}
}
