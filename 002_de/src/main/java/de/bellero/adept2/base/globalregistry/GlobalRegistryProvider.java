package de.bellero.adept2.base.globalregistry;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.net.URI;

/**
 * Provides the URIs of the global registry a registry is to use, e.g. from a configuration or a
 * shared database of a cluster.
 */
public interface GlobalRegistryProvider extends ADEPT2Service
{
	/**
	 * @param session
	 *            the session of the caller
	 * @return the URIs of the global registry to use
	 * @throws ServiceNotKnownException
	 *             if no global registry is available
	 */
	public URI[] getGlobalRegistry(SessionToken session) throws ServiceNotKnownException;
}
