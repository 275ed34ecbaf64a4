package de.bellero.adept2.model.runtimeenvironment.messages.execution;

/**
 * Asks the application to roll back the work of the application; replied with whether it did.
 */
public class RollbackMessage extends BooleanReplyMessage
{
	private static final long serialVersionUID = 1L;

	/**
	 * The reply is true if the work was rolled back.
	 */
	public RollbackMessage(long messageID, String sessionID, boolean senderWaits)
	{
		super(messageID, sessionID, senderWaits);
	}
}
