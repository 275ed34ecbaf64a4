package de.bellero.adept2.model.runtimeenvironment.messages.execution;

/**
 * Tells the application to commit its work; not replied.
 */
public class CommitMessage extends ExecutionMessage
{
	private static final long serialVersionUID = 1L;

	/**
	 * Takes no senderWaits flag, because this message is never replied.
	 */
	public CommitMessage(long messageID, String sessionID)
	{
		super(messageID, sessionID);
	}
}
