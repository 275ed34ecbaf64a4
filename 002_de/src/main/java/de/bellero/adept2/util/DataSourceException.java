package de.bellero.adept2.util;

/**
 * Thrown when a data source (a database, a file store, ...) cannot be read or written.
 */
public class DataSourceException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message
	 */
	public DataSourceException(String message) {
		super(message);
	}

	/**
	 * @param cause the failure of the data source
	 */
	public DataSourceException(Throwable cause) {
		// Throwable(Throwable) sets the detail message to the cause's toString(), so the cause
		// shows in this exception's message.
		super(cause);
	}

	/**
	 * @param message the detail message
	 * @param cause the failure of the data source
	 */
	public DataSourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
