package de.bellero.adept2.base.service;

/**
 * Base class of the unchecked exceptions a service throws when it cannot fulfil a request because
 * of its own state, its access control or an internal problem.
 */
public class ADEPT2ServiceException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            the detail message
	 */
	public ADEPT2ServiceException(String message)
	{
		// Unchecked, so service methods can throw it without declaring it in their signatures.
		super(message);
	}

	/**
	 * @param cause
	 *            the cause
	 */
	public ADEPT2ServiceException(Throwable cause)
	{
		// The message of this exception is derived from the cause.
		super(cause);
	}

	/**
	 * @param message
	 *            the detail message
	 * @param cause
	 *            the cause
	 */
	public ADEPT2ServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
