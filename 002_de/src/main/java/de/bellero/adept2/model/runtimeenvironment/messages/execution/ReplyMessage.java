package de.bellero.adept2.model.runtimeenvironment.messages.execution;

import java.io.Serializable;

/**
 * An execution message the application replies to by setting the reply and handing the message
 * back.
 *
 * @param <T> the type of the reply
 */
public abstract class ReplyMessage<T extends Serializable> extends ExecutionMessage
{
	private static final long serialVersionUID = 1L;

	/** whether the sender waits for the reply */
	private final boolean senderWaits;
	/** the reply, null until replied */
	private T reply;

	protected ReplyMessage(long messageID, String sessionID, boolean senderWaits)
	{
		super(messageID, sessionID);
		this.senderWaits = senderWaits;
	}

	/** @return whether the sender waits for the reply */
	public Boolean senderWaits()
	{
		// A boxed value that is never null.
		return senderWaits;
	}

	/** @return the reply, null if not replied */
	public T getReply()
	{
		return reply;
	}

	public void setReply(T reply)
	{
		// Overwrites any earlier reply. Setting null makes the message count as not replied again.
		this.reply = reply;
	}
}
