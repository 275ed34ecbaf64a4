package de.bellero.adept2.model.runtimeenvironment.messages.execution;

/**
 * Sends a signal to the application; replied with whether it was handled.
 */
public class SignalMessage extends BooleanReplyMessage
{
	private static final long serialVersionUID = 1L;

	private final int signal;

	/**
	 * The signal number is carried unchecked; its meaning is left to the application.
	 */
	public SignalMessage(int signal, long messageID, String sessionID, boolean senderWaits)
	{
		super(messageID, sessionID, senderWaits);
		this.signal = signal;
	}

	public Integer getSignal()
	{
		// A boxed value that is never null.
		return signal;
	}
}
