package de.bellero.adept2.base.service;

/**
 * Signals that a service is used in a way it does not support.
 */
public class InvalidServiceUsageException extends ADEPT2ServiceException
{
	/**
	 * The fixed serialVersionUID keeps serialised instances compatible between builds while the
	 * fields stay unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            the detail message
	 */
	public InvalidServiceUsageException(String message)
	{
		super(message);
	}

	/**
	 * @param message
	 *            the detail message
	 * @param cause
	 *            the cause
	 */
	public InvalidServiceUsageException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
