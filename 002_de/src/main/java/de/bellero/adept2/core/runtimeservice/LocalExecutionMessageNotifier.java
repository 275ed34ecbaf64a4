package de.bellero.adept2.core.runtimeservice;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.net.URI;

/**
 * A local execution message listener service at which further listeners register per execution
 * session.
 */
public interface LocalExecutionMessageNotifier extends ExecutionMessageListener
{
	/** @return the URIs to give as execution message listener */
	public URI[] registerExecutionMessageListener(SessionToken session, String sessionID,
			ExecutionMessageNotification listener);

	/**
	 * Counterpart of registerExecutionMessageListener; it takes the same session, session ID and
	 * listener.
	 */
	public void unregisterExecutionMessageListener(SessionToken session, String sessionID,
			ExecutionMessageNotification listener);
}
