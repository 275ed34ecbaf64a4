package de.bellero.adept2.base.service;

/**
 * Signals that a service cannot be used in its current state, e.g. because it is not started yet, shutting down or no agent is logged on.
 */
public class InvalidServiceStateException extends ADEPT2ServiceException
{
	/**
	 * The fixed serialVersionUID keeps serialised instances compatible between builds as long as
	 * the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            the detail message
	 */
	public InvalidServiceStateException(String message)
	{
		super(message);
	}

	/**
	 * @param message
	 *            the detail message
	 * @param cause
	 *            the cause
	 */
	public InvalidServiceStateException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
