package de.bellero.adept2.base.service;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

/**
 * Signals that the transaction of the given session has to be aborted.
 */
public class AbortTransactionException extends ADEPT2ServiceException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Final and kept beside the message, so whoever catches the exception can tell which session's
	 * transaction to abort.
	 */
	private final SessionToken session;

	/**
	 * @param session
	 *            the session whose transaction is aborted
	 * @param message
	 *            the reason
	 */
	public AbortTransactionException(SessionToken session, String message)
	{
		super(message);
		this.session = session;
	}

	/**
	 * @param session
	 *            the session whose transaction is aborted
	 * @param cause
	 *            the reason
	 */
	public AbortTransactionException(SessionToken session, Throwable cause)
	{
		// The message is derived from the cause.
		super(cause);
		this.session = session;
	}

	/**
	 * @param session
	 *            the session whose transaction is aborted
	 * @param message
	 *            the reason
	 * @param cause
	 *            the cause
	 */
	public AbortTransactionException(SessionToken session, String message, Throwable cause)
	{
		super(message, cause);
		this.session = session;
	}

	/**
	 * @return the session whose transaction is aborted
	 */
	public SessionToken getSession()
	{
		return session;
	}
}
