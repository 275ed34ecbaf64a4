package de.bellero.adept2.core.runtimemanager.messages.runtimemanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.io.Serializable;

/**
 * A message the runtime manager passes to the executable component of a running activity.
 */
public abstract class ApplicationMessage implements Serializable
{
	/**
	 * A fixed value keeps serialised messages readable as long as the fields stay unchanged. Each
	 * subclass declares its own.
	 */
	private static final long serialVersionUID = 1L;

	/** The ID of the message. */
	private final long messageID;

	/** The session of the sender. */
	private final SessionToken session;

	/**
	 * @param messageID
	 *            the ID of the message
	 * @param session
	 *            the session of the sender
	 */
	protected ApplicationMessage(long messageID, SessionToken session)
	{
		this.messageID = messageID;
		this.session = session;
	}

	/** @return the ID of the message */
	public long getMessageID()
	{
		return messageID;
	}

	/** @return the session of the sender */
	public SessionToken getSession()
	{
		return session;
	}

	@Override
	public String toString()
	{
		// Shows only the type and the ID, e.g. "CommitMessage[7]"; the session is not printed.
		return getClass().getSimpleName() + "[" + messageID + "]";
	}
}
