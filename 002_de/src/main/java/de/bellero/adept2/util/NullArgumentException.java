package de.bellero.adept2.util;

/**
 * Thrown when a parameter that must not be <code>null</code> is <code>null</code>.
 */
public class NullArgumentException extends IllegalArgumentException {

	/**
	 * As an IllegalArgumentException it is unchecked and is caught by handlers for that type.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception without a message.
	 */
	public NullArgumentException() {
		super();
	}

	/**
	 * @param message the detail message, usually naming the parameter
	 */
	public NullArgumentException(String message) {
		super(message);
	}
}
