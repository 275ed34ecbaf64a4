package de.bellero.adept2.base.security;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.DataSourceException;

/**
 * Authenticates agents and provides the client session factories of the authenticated agents.
 */
public interface Authentication
{
	/**
	 * @param agentName
	 *            the user name of the agent
	 * @param orgPositionID
	 *            the org position to authenticate for
	 * @param password
	 *            the password
	 * @return the session factory of the agent in the org position
	 * @throws AuthenticationException
	 *             if the authentication failed
	 * @throws DataSourceException
	 *             if the data of the agent cannot be read
	 */
	public ClientSessionFactory authenticate(String agentName, long orgPositionID, String password) throws AuthenticationException, DataSourceException;

	/**
	 * @param agentName
	 *            the user name of the agent
	 * @param orgPositionID
	 *            the org position to authenticate for
	 * @param password
	 *            the password
	 * @param userSessionID
	 *            the ID of the user session to bind the agent to
	 * @return the session factory of the agent in the org position
	 * @throws AuthenticationException
	 *             if the authentication failed
	 * @throws DataSourceException
	 *             if the data of the agent cannot be read
	 */
	public ClientSessionFactory authenticate(String agentName, long orgPositionID, String password, String userSessionID)
			throws AuthenticationException, DataSourceException;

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
	 * @return the session factory of the agent in the org position
	 * @throws AuthenticationException
	 *             if the authentication failed
	 */
	public ClientSessionFactory authenticate(String agentName, long orgPositionID, String method, byte[] authenticationData, AFCallbackHandler callbackHandler)
			throws AuthenticationException;

	/**
	 * Authenticates an agent in all of its org positions.
	 * 
	 * @param agentName
	 *            the user name of the agent, may be <code>null</code> if the callback handler provides it
	 * @param method
	 *            the authentication method
	 * @param authenticationData
	 *            the data of the method
	 * @param callbackHandler
	 *            answers further questions of the method, may be <code>null</code>
	 * @return the session factories of the agent, one per chosen org position
	 * @throws AuthenticationException
	 *             if the authentication failed
	 */
	public ClientSessionFactory[] authenticateCombined(String agentName, String method, byte[] authenticationData, AFCallbackHandler callbackHandler)
			throws AuthenticationException;

	/**
	 * Authenticates an agent in all of its org positions.
	 * 
	 * @param method
	 *            the authentication method
	 * @param authenticationData
	 *            the data of the method
	 * @param callbackHandler
	 *            answers further questions of the method, may be <code>null</code>
	 * @return the session factories of the agent, one per chosen org position
	 * @throws AuthenticationException
	 *             if the authentication failed
	 */
	public ClientSessionFactory[] authenticateCombined(String method, byte[] authenticationData, AFCallbackHandler callbackHandler)
			throws AuthenticationException;

	/**
	 * Logs the agent of the session off.
	 * 
	 * @param session
	 *            a session of the agent
	 * @throws AuthenticationException
	 *             if the session cannot be verified
	 */
	public void logoff(SessionToken session) throws AuthenticationException;
}
