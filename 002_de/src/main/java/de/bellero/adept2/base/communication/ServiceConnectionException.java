package de.bellero.adept2.base.communication;

/**
 * Signals that a (remote) service cannot be reached or that the communication with it failed.
 * Service stubs throw this unchecked exception from any method, since the service interfaces do
 * not declare communication failures.
 */
public class ServiceConnectionException extends RuntimeException {

	/**
	 * Fixed serial version, so serialised instances stay readable after the class is rebuilt.
	 */
	private static final long serialVersionUID = 5177250963521466409L;

	/**
	 * Creates the exception with a message.
	 *
	 * @param message
	 *            the message
	 */
	public ServiceConnectionException(String message) {
		super(message);
	}

	/**
	 * Creates the exception with a message and a cause.
	 *
	 * @param message
	 *            the message
	 * @param cause
	 *            the cause
	 */
	public ServiceConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
