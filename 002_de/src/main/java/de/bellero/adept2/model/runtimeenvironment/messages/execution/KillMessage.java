package de.bellero.adept2.model.runtimeenvironment.messages.execution;

/**
 * Asks the application to end the application at once, without writing output data; replied with whether it did.
 */
public class KillMessage extends BooleanReplyMessage
{
	private static final long serialVersionUID = 1L;

	/**
	 * The reply is true if the application ended without writing output.
	 */
	public KillMessage(long messageID, String sessionID, boolean senderWaits)
	{
		super(messageID, sessionID, senderWaits);
	}
}
