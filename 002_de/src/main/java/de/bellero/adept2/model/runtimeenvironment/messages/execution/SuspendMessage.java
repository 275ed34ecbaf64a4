package de.bellero.adept2.model.runtimeenvironment.messages.execution;

/**
 * Asks the application to suspend the application, saving its state; replied with whether it did.
 */
public class SuspendMessage extends BooleanReplyMessage
{
	private static final long serialVersionUID = 1L;

	/**
	 * The reply is true if the application suspended and saved its state.
	 */
	public SuspendMessage(long messageID, String sessionID, boolean senderWaits)
	{
		super(messageID, sessionID, senderWaits);
	}
}
