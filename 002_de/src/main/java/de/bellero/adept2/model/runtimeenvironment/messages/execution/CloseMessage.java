package de.bellero.adept2.model.runtimeenvironment.messages.execution;

/**
 * Asks the application to close (finish) the application, writing its output data; replied with whether it did.
 */
public class CloseMessage extends BooleanReplyMessage
{
	private static final long serialVersionUID = 1L;

	/**
	 * The reply is true if the application closed and wrote its output.
	 */
	public CloseMessage(long messageID, String sessionID, boolean senderWaits)
	{
		super(messageID, sessionID, senderWaits);
	}
}
