package de.bellero.adept2.core.runtimemanager.messages.runtimemanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

/**
 * Tells the component of an activity to roll its work back (finishing the activity has failed).
 */
public class RollbackMessage extends ApplicationMessage
{
	/**
	 * Serialisation version of this subclass, separate from that of ApplicationMessage.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param messageID
	 *            the ID of the message
	 * @param session
	 *            the session of the sender
	 */
	public RollbackMessage(long messageID, SessionToken session)
	{
		// No state of its own; the type alone tells the component to roll back.
		super(messageID, session);
	}
}
