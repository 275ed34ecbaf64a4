package de.bellero.adept2.core.client;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A client session factory that adds fixed attributes to every session of another factory, e.g.
 * attributes a remote client passed with its credentials. Attributes given for a single session
 * take precedence.
 */
public class AddAttrSessionFactory implements ClientSessionFactory
{
	/**
	 * Kept fixed so serialized factories stay readable as long as the fields do not change.
	 */
	private static final long serialVersionUID = 1L;

	private final ClientSessionFactory	factory;
	private final Map<String, String>	attributes;

	/**
	 * @param factory
	 *            the factory creating the sessions
	 * @param attributes
	 *            the attributes added to every session
	 */
	public AddAttrSessionFactory(ClientSessionFactory factory, Map<String, String> attributes)
	{
		this.factory = factory;
		// Copied, so later changes to the caller's map have no effect; null is treated as no
		// attributes.
		this.attributes = (null == attributes) ? Collections.<String, String> emptyMap() : new HashMap<String, String>(attributes);
	}

	@Override
	public RichAgent getAuthenticatedAgent()
	{
		return factory.getAuthenticatedAgent();
	}

	@Override
	public void setClientURIs(URI[] clientURIs)
	{
		factory.setClientURIs(clientURIs);
	}

	@Override
	public SessionToken getSessionToken()
	{
		return factory.getSessionToken(attributes);
	}

	@Override
	public SessionToken getSessionToken(Map<String, String> additionalAttributes)
	{
		// A fresh copy per call keeps the fixed attributes unchanged. putAll runs last, so a given
		// value wins: fixed {a=1} plus {a=2} gives a=2.
		Map<String, String> merged = new HashMap<String, String>(attributes);
		if (null != additionalAttributes)
			merged.putAll(additionalAttributes);
		return factory.getSessionToken(merged);
	}

	@Override
	public SessionToken getSessionToken(URI[] callingComponent)
	{
		SessionToken token = factory.getSessionToken(callingComponent);
		// Only the child session ID and the security token of the wrapped factory's token are
		// kept. The attributes of the new token are this factory's fixed ones.
		return SessionToken.createTopLevel(token.getChildSessionID(), token.getSecurityToken(), callingComponent, attributes);
	}
}
