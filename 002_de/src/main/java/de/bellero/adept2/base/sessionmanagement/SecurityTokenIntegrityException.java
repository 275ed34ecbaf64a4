package de.bellero.adept2.base.sessionmanagement;

/**
 * Signals that the signature of a security token is missing, corrupted or has not been made by
 * the expected security manager, or that a token cannot be signed.
 */
public class SecurityTokenIntegrityException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            the detail message
	 */
	public SecurityTokenIntegrityException(String message)
	{
		super(message);
	}

	/**
	 * @param message
	 *            the detail message
	 * @param cause
	 *            the cause
	 */
	public SecurityTokenIntegrityException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
