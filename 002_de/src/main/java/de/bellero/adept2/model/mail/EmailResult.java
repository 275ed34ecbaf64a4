package de.bellero.adept2.model.mail;

import java.io.Serializable;

/**
 * The result of sending a mail: either the sent mail, or that sending was deferred to a retry after a temporary
 * failure (both successful), or the failure.
 */
public class EmailResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final SerialisedEmail email;

	private final Throwable throwable;

	private final boolean temporary;

	/**
	 * Creates a successful result.
	 *
	 * @param email
	 *            the sent mail, {@code null} if sending was deferred to a retry
	 */
	public EmailResult(SerialisedEmail email)
	{
		this.email = email;
		this.throwable = null;
		this.temporary = false;
	}

	/**
	 * Creates the result of a failure.
	 *
	 * @param throwable
	 *            the failure
	 * @param temporary
	 *            whether the failure is temporary (e.g. the mail server was not reachable), may be {@code null}
	 */
	public EmailResult(Throwable throwable, Boolean temporary)
	{
		this.email = null;
		this.throwable = throwable;
		this.temporary = null != temporary && temporary.booleanValue();
	}

	/** @return whether the mail was sent or handed on to be sent by a retry */
	public boolean successful()
	{
		return null == throwable;
	}

	/** @return the sent mail, {@code null} if sending failed or was deferred */
	public SerialisedEmail getEmail()
	{
		return email;
	}

	/** @return the failure, {@code null} if successful */
	public Throwable getThrowable()
	{
		return throwable;
	}

	/** @return whether the failure is temporary */
	public boolean isTemporary()
	{
		return temporary;
	}

	@Override
	public String toString()
	{
		if (successful())
			return null == email ? "EmailResult[deferred]" : "EmailResult[sent: " + email.getSubject() + "]";
		return "EmailResult[failed" + (temporary ? " temporarily" : "") + ": " + throwable + "]";
	}
}
