package de.bellero.adept2.base.sessionmanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;

import java.net.URI;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The client session factory of an agent authenticated at a security manager.
 */
public class DefaultClientSessionFactory implements ClientSessionFactory
{
	private static final long serialVersionUID = 1L;

	private final SignedSecurityToken	securityToken;
	private volatile RichAgent			authenticatedAgent;
	private volatile URI[]				clientURIs;

	/**
	 * @param agent
	 *            the authenticated agent; until {@link #setAuthenticatedAgent(RichAgent)} is called, it is presented
	 *            by its user name
	 * @param securityToken
	 *            the signed credentials of the agent
	 */
	public DefaultClientSessionFactory(QualifiedAgent agent, SignedSecurityToken securityToken)
	{
		this.securityToken = securityToken;
		this.authenticatedAgent = new RichAgent(agent, agent.getAgentUserName(), "", Locale.getDefault(), Collections.<String, String> emptyMap());
		this.clientURIs = null;
	}

	/**
	 * @param agent
	 *            the authenticated agent with its presentation data
	 */
	public void setAuthenticatedAgent(RichAgent agent)
	{
		this.authenticatedAgent = agent;
	}

	@Override
	public RichAgent getAuthenticatedAgent()
	{
		return authenticatedAgent;
	}

	@Override
	public void setClientURIs(URI[] clientURIs)
	{
		this.clientURIs = (null != clientURIs) ? clientURIs.clone() : null;
	}

	@Override
	public SessionToken getSessionToken()
	{
		return getSessionToken((Map<String, String>) null);
	}

	@Override
	public SessionToken getSessionToken(Map<String, String> additionalAttributes)
	{
		return SessionToken.createTopLevel(UUID.randomUUID(), securityToken, clientURIs, additionalAttributes);
	}

	@Override
	public SessionToken getSessionToken(URI[] callingComponent)
	{
		return SessionToken.createTopLevel(UUID.randomUUID(), securityToken, callingComponent, null);
	}
}
