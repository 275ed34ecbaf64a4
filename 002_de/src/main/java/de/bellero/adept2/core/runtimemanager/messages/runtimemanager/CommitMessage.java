package de.bellero.adept2.core.runtimemanager.messages.runtimemanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

/**
 * Tells the component of an activity to commit its work (the activity has been finished at the execution manager).
 */
public class CommitMessage extends ApplicationMessage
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
	public CommitMessage(long messageID, SessionToken session)
	{
		// No state of its own; the type alone tells the component to commit.
		super(messageID, session);
	}
}
