package de.bellero.adept2.base.configuration;

/**
 * Signals that a service cannot be started or has to abort its current operation because of a
 * problem it cannot handle itself, e.g. a wrong configuration or an unavailable resource. A
 * registry receiving this exception while starting a service refuses to start it.
 */
public class AbortServiceException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            the detail message
	 */
	public AbortServiceException(String message)
	{
		super(message);
	}

	/**
	 * @param cause
	 *            the reason for aborting
	 */
	public AbortServiceException(Throwable cause)
	{
		// With only a cause, Throwable takes the detail message from cause.toString().
		super(cause);
	}

	/**
	 * @param message
	 *            the detail message
	 * @param cause
	 *            the reason for aborting
	 */
	public AbortServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
