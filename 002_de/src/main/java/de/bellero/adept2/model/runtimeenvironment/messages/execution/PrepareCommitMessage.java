package de.bellero.adept2.model.runtimeenvironment.messages.execution;

import de.bellero.adept2.model.execution.Vote;

/**
 * Asks the application to prepare the commit of its work; replied with its vote.
 */
public class PrepareCommitMessage extends ReplyMessage<Vote>
{
	private static final long serialVersionUID = 1L;

	/**
	 * The reply is a Vote, null until the application replies.
	 */
	public PrepareCommitMessage(long messageID, String sessionID, boolean senderWaits)
	{
		super(messageID, sessionID, senderWaits);
	}
}
