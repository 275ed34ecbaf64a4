package de.bellero.adept2.base.security;

import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.util.IntegrityException;

/**
 * A security manager: it authenticates agents for clients and authenticates services, which get a
 * session factory that creates their sessions and checks the sessions of their callers. The local
 * security manager of a registry and the global security manager of a cluster are security
 * managers.
 */
public interface SecurityManager extends Authentication
{
	/**
	 * Authenticates an agent for an org position and creates a session factory that can check the credentials of other
	 * agents, e.g. for a service.
	 * 
	 * @param agentName
	 *            the user name of the agent
	 * @param orgPositionID
	 *            the org position to authenticate for
	 * @param method
	 *            the authentication method
	 * @param authenticationData
	 *            the data of the method
	 * @param callbackHandler
	 *            answers further questions of the method, may be <code>null</code>
	 * @return the session factory
	 * @throws AuthenticationException
	 *             if the authentication failed
	 * @throws IntegrityException
	 *             if the credentials cannot be created
	 */
	public SessionFactory authenticatePrivileged(String agentName, long orgPositionID, String method, byte[] authenticationData,
			AFCallbackHandler callbackHandler) throws AuthenticationException, IntegrityException;
}
