package de.bellero.adept2.model.runtimeenvironment.messages.execution;

import java.io.Serializable;

/**
 * A message to an application that runs an activity in a client, identified by its ID within the
 * execution session.
 */
public abstract class ExecutionMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** the ID of the message */
	private final long messageID;
	/** the execution session the message belongs to */
	private final String sessionID;

	/**
	 * The message ID identifies the message only together with its session ID.
	 */
	protected ExecutionMessage(long messageID, String sessionID)
	{
		this.messageID = messageID;
		this.sessionID = sessionID;
	}

	public long getMessageID()
	{
		return messageID;
	}

	public String getSessionID()
	{
		return sessionID;
	}

	@Override
	public String toString()
	{
		// For example, "CommitMessage[s1#7]" for session s1 and message 7.
		return getClass().getSimpleName() + "[" + sessionID + "#" + messageID + "]";
	}
}
