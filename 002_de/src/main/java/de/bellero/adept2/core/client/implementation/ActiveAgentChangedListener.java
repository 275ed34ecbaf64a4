package de.bellero.adept2.core.client.implementation;

import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

/**
 * Is notified when the active agent of a client service changes.
 */
public interface ActiveAgentChangedListener
{
	/**
	 * @param oldAgent
	 *            the previously active agent, <code>null</code> if there was none
	 * @param oldSession
	 *            a session of the previously active agent, <code>null</code> if there was none
	 * @param newAgent
	 *            the active agent, <code>null</code> after a logoff
	 * @param newSession
	 *            a session of the active agent, <code>null</code> after a logoff
	 */
	public void activeAgentChanged(RichAgent oldAgent, SessionToken oldSession, RichAgent newAgent, SessionToken newSession);
}
