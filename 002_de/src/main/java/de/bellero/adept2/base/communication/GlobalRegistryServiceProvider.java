package de.bellero.adept2.base.communication;

import de.bellero.adept2.base.globalregistry.GlobalRegistry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

/**
 * Provides the global registry of the cluster.
 */
public interface GlobalRegistryServiceProvider {

	/**
	 * Gets the global registry.
	 *
	 * @param session
	 *            the session token
	 * @return the global registry
	 * @throws ServiceNotKnownException
	 *             if the global registry is not available
	 */
	GlobalRegistry getGlobalRegistry(SessionToken session) throws ServiceNotKnownException;

	/**
	 * Drops the global registry (and what has been resolved with it), so that the next request
	 * retrieves it anew.
	 */
	void invalidateGlobalRegistry();
}
