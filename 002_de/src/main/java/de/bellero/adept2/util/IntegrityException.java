package de.bellero.adept2.util;

/**
 * Thrown when data cannot be signed or its signature does not verify.
 */
public class IntegrityException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message
	 */
	public IntegrityException(String message) {
		super(message);
	}

	/**
	 * @param message the detail message
	 * @param cause the underlying failure
	 */
	public IntegrityException(String message, Throwable cause) {
		// Keeping the cause chains its stack trace to this one, so the reason for the failure
		// stays visible.
		super(message, cause);
	}
}
