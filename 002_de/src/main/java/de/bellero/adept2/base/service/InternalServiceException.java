package de.bellero.adept2.base.service;

/**
 * Signals an unexpected internal problem of a service, e.g. an unavailable data source or an inconsistent state.
 */
public class InternalServiceException extends ADEPT2ServiceException
{
	/**
	 * The fixed serialVersionUID keeps serialised instances compatible between builds while the
	 * fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            the detail message
	 */
	public InternalServiceException(String message)
	{
		super(message);
	}

	/**
	 * @param message
	 *            the detail message
	 * @param cause
	 *            the cause
	 */
	public InternalServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
