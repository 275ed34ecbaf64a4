package de.bellero.adept2.model.common.systemdata;

/**
 * Thrown when a {@link SystemDataFormatter} with the given name is unknown or cannot be instantiated.
 */
public class UnknownFormatterException extends RuntimeException {

	/**
	 * As a RuntimeException it is unchecked, so the throws clauses naming it do not force callers
	 * to catch it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public UnknownFormatterException(String message) {
		super(message);
	}

	/**
	 * @param message the message
	 * @param cause the cause
	 */
	public UnknownFormatterException(String message, Throwable cause) {
		super(message, cause);
	}
}
