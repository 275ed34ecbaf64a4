package de.bellero.adept2.base.security;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.model.communication.InjectedCommContext;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.IntegrityException;
import de.bellero.adept2.util.types.SerialisablePair;

import java.math.BigInteger;
import java.util.List;

/**
 * The security manager of a cluster. It authenticates agents against the org model and signs
 * their credentials. The local security managers of the registries delegate to it.
 */
public interface GlobalSecurityManager extends SecurityManager
{
	/**
	 * @param agentName
	 *            the user name of the agent
	 * @param password
	 *            the password
	 * @return the org positions of the authenticated agent
	 * @throws AuthenticationException
	 *             if the authentication failed
	 * @throws DataSourceException
	 *             if the data of the agent cannot be read
	 */
	public List<QualifiedAgent> authenticate(String agentName, String password) throws AuthenticationException, DataSourceException;

	/**
	 * @param agentName
	 *            the user name of the agent
	 * @param method
	 *            the authentication method
	 * @param authenticationData
	 *            the data of the method
	 * @param callbackHandler
	 *            answers further questions of the method, may be <code>null</code>
	 * @return the org positions of the authenticated agent
	 * @throws AuthenticationException
	 *             if the authentication failed
	 */
	public List<QualifiedAgent> authenticate(String agentName, String method, byte[] authenticationData, AFCallbackHandler callbackHandler)
			throws AuthenticationException;

	/**
	 * @param agentName
	 *            the user name of the agent
	 * @param method
	 *            the authentication method
	 * @param authenticationData
	 *            the data of the method
	 * @param callbackHandler
	 *            answers further questions of the method, may be <code>null</code>
	 * @param context
	 *            the communication context of the caller
	 * @return the org positions of the authenticated agent
	 * @throws AuthenticationException
	 *             if the authentication failed
	 */
	public List<QualifiedAgent> authenticate(String agentName, String method, byte[] authenticationData, AFCallbackHandler callbackHandler,
			InjectedCommContext context) throws AuthenticationException;

	/**
	 * @param method
	 *            the authentication method
	 * @param authenticationData
	 *            the data of the method
	 * @param callbackHandler
	 *            answers further questions of the method, may be <code>null</code>
	 * @return the org positions of the authenticated agent
	 * @throws AuthenticationException
	 *             if the authentication failed
	 */
	public List<QualifiedAgent> authenticate(String method, byte[] authenticationData, AFCallbackHandler callbackHandler) throws AuthenticationException;

	/**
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
	 * @param userSessionID
	 *            the ID of the user session to bind the agent to
	 * @return the session factory of the agent in the org position
	 * @throws AuthenticationException
	 *             if the authentication failed
	 */
	public ClientSessionFactory authenticate(String agentName, long orgPositionID, String method, byte[] authenticationData, AFCallbackHandler callbackHandler,
			String userSessionID) throws AuthenticationException;

	/**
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
	 * @param userSessionID
	 *            the ID of the user session to bind the agent to
	 * @param context
	 *            the communication context of the caller
	 * @return the session factory of the agent in the org position
	 * @throws AuthenticationException
	 *             if the authentication failed
	 */
	public ClientSessionFactory authenticate(String agentName, long orgPositionID, String method, byte[] authenticationData, AFCallbackHandler callbackHandler,
			String userSessionID, InjectedCommContext context) throws AuthenticationException;

	/**
	 * @param agentName
	 *            the user name of the agent, may be <code>null</code> if the callback handler provides it
	 * @param method
	 *            the authentication method
	 * @param authenticationData
	 *            the data of the method
	 * @param callbackHandler
	 *            answers further questions of the method, may be <code>null</code>
	 * @param context
	 *            the communication context of the caller
	 * @return the session factories of the agent, one per chosen org position
	 * @throws AuthenticationException
	 *             if the authentication failed
	 */
	public ClientSessionFactory[] authenticateCombined(String agentName, String method, byte[] authenticationData, AFCallbackHandler callbackHandler,
			InjectedCommContext context) throws AuthenticationException;

	/**
	 * @see #authenticatePrivileged(String, long, String, byte[], AFCallbackHandler)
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
	 * @param context
	 *            the communication context of the caller
	 * @return the session factory
	 * @throws AuthenticationException
	 *             if the authentication failed
	 * @throws IntegrityException
	 *             if the credentials cannot be created
	 */
	public SessionFactory authenticatePrivileged(String agentName, long orgPositionID, String method, byte[] authenticationData,
			AFCallbackHandler callbackHandler, InjectedCommContext context) throws AuthenticationException, IntegrityException;

	/**
	 * @param agentName
	 *            the user name of the agent, may be <code>null</code> if the callback handler provides it
	 * @param method
	 *            the authentication method
	 * @param authenticationData
	 *            the data of the method
	 * @param callbackHandler
	 *            answers further questions of the method, may be <code>null</code>
	 * @return the session factories, one per chosen org position
	 * @throws AuthenticationException
	 *             if the authentication failed
	 * @throws IntegrityException
	 *             if the credentials cannot be created
	 */
	public SessionFactory[] authenticatePrivilegedCombined(String agentName, String method, byte[] authenticationData, AFCallbackHandler callbackHandler)
			throws AuthenticationException, IntegrityException;

	/**
	 * @param method
	 *            the authentication method
	 * @param authenticationData
	 *            the data of the method
	 * @param callbackHandler
	 *            answers further questions of the method, may be <code>null</code>
	 * @return the session factories, one per chosen org position
	 * @throws AuthenticationException
	 *             if the authentication failed
	 * @throws IntegrityException
	 *             if the credentials cannot be created
	 */
	public SessionFactory[] authenticatePrivilegedCombined(String method, byte[] authenticationData, AFCallbackHandler callbackHandler)
			throws AuthenticationException, IntegrityException;

	/**
	 * @param agentName
	 *            the user name of the agent, may be <code>null</code> if the callback handler provides it
	 * @param method
	 *            the authentication method
	 * @param authenticationData
	 *            the data of the method
	 * @param callbackHandler
	 *            answers further questions of the method, may be <code>null</code>
	 * @param context
	 *            the communication context of the caller
	 * @return the session factories, one per chosen org position
	 * @throws AuthenticationException
	 *             if the authentication failed
	 * @throws IntegrityException
	 *             if the credentials cannot be created
	 */
	public SessionFactory[] authenticatePrivilegedCombined(String agentName, String method, byte[] authenticationData, AFCallbackHandler callbackHandler,
			InjectedCommContext context) throws AuthenticationException, IntegrityException;

	/**
	 * @return modulus and public exponent of the key of the local security managers
	 */
	public SerialisablePair<BigInteger, BigInteger> getLocalPublicKeySpec();

	/**
	 * @return modulus and public exponent of the key of the global security manager
	 */
	public SerialisablePair<BigInteger, BigInteger> getGlobalPublicKeySpec();
}
