package de.bellero.adept2.base.servercontrol;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

/**
 * Allows to shut a server down remotely. A shutdown request is accepted only with the key the
 * server has registered.
 */
public interface RemoteShutdown extends ADEPT2Service
{
	/**
	 * Is notified about an accepted shutdown request.
	 */
	@FunctionalInterface
	public static interface ShutdownListener
	{
		/**
		 * @param shutdownKey
		 *            the key of the accepted request
		 */
		public void shutdownRequested(String shutdownKey);
	}

	/**
	 * Registers the key that allows to shut down and the listener performing the shutdown.
	 * 
	 * @param session
	 *            the session of the caller
	 * @param shutdownKey
	 *            the key a request has to present
	 * @param listener
	 *            performs the shutdown
	 */
	public void setViolationShutdown(SessionToken session, String shutdownKey, ShutdownListener listener);

	/**
	 * Requests the shutdown of the server, e.g. by a remote caller. The request is accepted if it presents the
	 * registered key; the registered listener then performs the shutdown.
	 * 
	 * @param shutdownKey
	 *            the key of the request
	 * @return <code>true</code> if the request has been accepted, <code>false</code> if the key is wrong or no key
	 *         has been registered
	 */
	public boolean requestShutdown(String shutdownKey);
}
