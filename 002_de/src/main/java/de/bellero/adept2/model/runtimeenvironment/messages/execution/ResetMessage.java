package de.bellero.adept2.model.runtimeenvironment.messages.execution;

/**
 * Asks the application to reset the application to its start; replied with whether it did.
 */
public class ResetMessage extends BooleanReplyMessage
{
	private static final long serialVersionUID = 1L;

	/**
	 * The reply is true if the application was reset to its start.
	 */
	public ResetMessage(long messageID, String sessionID, boolean senderWaits)
	{
		super(messageID, sessionID, senderWaits);
	}
}
