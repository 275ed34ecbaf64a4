package de.bellero.adept2.model.common;

/**
 * Thrown when an operation would lead to inconsistent data, e.g. when the data to be changed has been changed or removed meanwhile.
 */
public class DataConsistencyException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public DataConsistencyException(String message) {
		super(message);
	}

	/**
	 * @param message the message
	 * @param cause the cause
	 */
	public DataConsistencyException(String message, Throwable cause) {
		// Keeps the cause so the underlying failure stays reachable through getCause().
		super(message, cause);
	}
}
