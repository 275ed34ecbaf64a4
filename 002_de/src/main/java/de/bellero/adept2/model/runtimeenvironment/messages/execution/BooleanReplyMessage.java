package de.bellero.adept2.model.runtimeenvironment.messages.execution;

/**
 * A request to the application that is replied with whether it was followed.
 */
public abstract class BooleanReplyMessage extends ReplyMessage<Boolean>
{
	private static final long serialVersionUID = 1L;

	/**
	 * The reply is a Boolean, null until the application replies.
	 */
	protected BooleanReplyMessage(long messageID, String sessionID, boolean senderWaits)
	{
		super(messageID, sessionID, senderWaits);
	}
}
