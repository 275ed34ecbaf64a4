package de.bellero.adept2.base.security;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;

import java.net.URI;

/**
 * The security manager of a registry. It authenticates the services of the registry and the agents
 * using the registry.
 */
public interface SecurityManager extends ADEPT2Service, Authentication
{
	/**
	 * Authenticates a service of the registry.
	 * 
	 * @param serviceName
	 *            the hierarchical instance name of the service
	 * @param serviceURIs
	 *            the URIs of the service
	 * @return the session factory of the service
	 * @throws AuthenticationException
	 *             if the service cannot be authenticated
	 */
	public SessionFactory authenticateService(String serviceName, URI[] serviceURIs) throws AuthenticationException;
}
