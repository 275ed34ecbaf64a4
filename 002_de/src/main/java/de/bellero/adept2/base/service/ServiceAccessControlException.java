package de.bellero.adept2.base.service;

/**
 * Signals that the caller is not allowed to use a service or one of its operations.
 */
public class ServiceAccessControlException extends ADEPT2ServiceException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            the detail message
	 */
	public ServiceAccessControlException(String message)
	{
		super(message);
	}

	/**
	 * @param message
	 *            the detail message
	 * @param cause
	 *            the cause
	 */
	public ServiceAccessControlException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
