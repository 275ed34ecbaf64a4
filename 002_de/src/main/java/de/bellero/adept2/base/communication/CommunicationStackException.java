package de.bellero.adept2.base.communication;

/**
 * Signals a problem inside a communication stack, e.g. a connection, transport or
 * (de)serialisation failure.
 */
public class CommunicationStackException extends Exception {

	/**
	 * Fixed serial version, so serialised instances stay readable after the class is rebuilt.
	 * Change it only when the serial form changes.
	 */
	private static final long serialVersionUID = -2364178265003717418L;

	/**
	 * Creates the exception with a message.
	 *
	 * @param message
	 *            the message
	 */
	public CommunicationStackException(String message) {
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
	public CommunicationStackException(String message, Throwable cause) {
		super(message, cause);
	}
}
