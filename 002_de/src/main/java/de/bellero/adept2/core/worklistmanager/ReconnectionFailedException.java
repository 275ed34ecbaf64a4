package de.bellero.adept2.core.worklistmanager;

/**
 * Thrown when a worklist manager cannot register again at the execution manager.
 */
public class ReconnectionFailedException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * The cause is kept so the reason the registration failed is not lost.
	 */
	public ReconnectionFailedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
