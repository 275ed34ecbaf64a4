package de.bellero.adept2.base.sessionmanagement;

import java.io.Serializable;
import java.net.URI;
import java.util.Map;

/**
 * The session factory of an authenticated agent on the client side. It creates top-level sessions
 * with the agent's credentials for the component set with {@link #setClientURIs(URI[])}.
 */
public interface ClientSessionFactory extends Serializable
{
	/**
	 * @return the authenticated agent
	 */
	public RichAgent getAuthenticatedAgent();

	/**
	 * Sets the URIs of the client component, used as calling component of the created sessions.
	 * 
	 * @param clientURIs
	 *            the URIs of the client
	 */
	public void setClientURIs(URI[] clientURIs);

	/**
	 * @return a new top-level session of the agent
	 */
	public SessionToken getSessionToken();

	/**
	 * @param additionalAttributes
	 *            attributes of the session, may be <code>null</code>
	 * @return a new top-level session of the agent with the given attributes
	 */
	public SessionToken getSessionToken(Map<String, String> additionalAttributes);

	/**
	 * @param callingComponent
	 *            the URIs of the component creating the session
	 * @return a new top-level session of the agent created by the given component
	 */
	public SessionToken getSessionToken(URI[] callingComponent);
}
