package de.bellero.adept2.base.sessionmanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;

import java.io.Serializable;
import java.net.URI;
import java.security.PublicKey;
import java.util.Map;
import java.util.UUID;

/**
 * A session factory for the credentials of one agent that accepts the credentials signed by one
 * security manager.
 */
public class DefaultSessionFactory implements SessionFactory, Serializable
{
	private static final long serialVersionUID = 1L;

	/** The credentials of the owner of this factory. */
	protected final SignedSecurityToken	securityToken;
	/** The public key of the security manager signing the accepted credentials. */
	protected final PublicKey			publicKey;

	/**
	 * @param securityToken
	 *            the credentials of the owner of this factory
	 * @param publicKey
	 *            the public key of the security manager signing the accepted credentials
	 */
	public DefaultSessionFactory(SignedSecurityToken securityToken, PublicKey publicKey)
	{
		this.securityToken = securityToken;
		this.publicKey = publicKey;
	}

	@Override
	public SessionToken getSessionToken(URI[] callingComponent)
	{
		return SessionToken.createTopLevel(UUID.randomUUID(), securityToken, callingComponent, null);
	}

	@Override
	public SessionToken getChildSession(SessionToken parent, URI[] callingComponent)
	{
		return SessionToken.createChild(parent, UUID.randomUUID(), null, callingComponent, null);
	}

	@Override
	public SessionToken getPrivilegedChildSession(SessionToken parent, URI[] callingComponent)
	{
		return SessionToken.createChild(parent, UUID.randomUUID(), securityToken, callingComponent, null);
	}

	@Override
	public SessionToken getSubstituteSessionToken(SessionToken session, SignedSecurityToken substitute) throws SecurityTokenIntegrityException
	{
		return getSubstituteSessionToken(session, substitute, null);
	}

	@Override
	public SessionToken getSubstituteSessionToken(SessionToken session, SignedSecurityToken substitute, Map<String, String> additionalAttributes)
			throws SecurityTokenIntegrityException
	{
		checkIntegrity(session);
		verify(substitute);
		return SessionToken.createTopLevel(UUID.randomUUID(), substitute, session.getChildCallingComponent(), additionalAttributes);
	}

	@Override
	public SessionToken unmarshalSessionToken(UUID sessionID, SignedSecurityToken token, URI[] callingComponent, Map<String, String> attributes)
	{
		return SessionToken.createTopLevel(sessionID, token, callingComponent, attributes);
	}

	@Override
	public SessionToken unmarshalChildSessionToken(SessionToken parent, UUID childSessionID, URI[] callingComponent, Map<String, String> attributes)
	{
		return SessionToken.createChild(parent, childSessionID, null, callingComponent, attributes);
	}

	@Override
	public void checkIntegrity(SessionToken session) throws SecurityTokenIntegrityException
	{
		if (null == session)
			throw new SecurityTokenIntegrityException("There is no session to check.");
		verify(session.getSecurityToken());
		verify(session.getTopLevelSecurityToken());
	}

	@Override
	public QualifiedAgent checkAndGetAgent(SessionToken session) throws SecurityTokenIntegrityException
	{
		checkIntegrity(session);
		return getAgent(session.getSecurityToken());
	}

	@Override
	public QualifiedAgent checkAndGetTopLevelAgent(SessionToken session) throws SecurityTokenIntegrityException
	{
		checkIntegrity(session);
		return getAgent(session.getTopLevelSecurityToken());
	}

	@Override
	public boolean hasOneCapability(SessionToken session, String... capabilities) throws SecurityTokenIntegrityException
	{
		checkIntegrity(session);
		SignedSecurityToken token = session.getSecurityToken();
		return token.hasOneCapability(getVerifyingKey(token), capabilities);
	}

	@Override
	public boolean hasAllCapabilities(SessionToken session, String... capabilities) throws SecurityTokenIntegrityException
	{
		checkIntegrity(session);
		SignedSecurityToken token = session.getSecurityToken();
		return token.hasAllCapabilities(getVerifyingKey(token), capabilities);
	}

	@Override
	public boolean hasAllTopLevelCapabilities(SessionToken session, String... capabilities) throws SecurityTokenIntegrityException
	{
		checkIntegrity(session);
		SignedSecurityToken token = session.getTopLevelSecurityToken();
		return token.hasAllCapabilities(getVerifyingKey(token), capabilities);
	}

	@Override
	public PublicKey getPublicKey()
	{
		return publicKey;
	}

	/**
	 * Verifies a security token.
	 * 
	 * @param token
	 *            the token
	 * @throws SecurityTokenIntegrityException
	 *             if the token has not been signed by the expected security manager
	 */
	protected void verify(SignedSecurityToken token) throws SecurityTokenIntegrityException
	{
		if (null == token)
			throw new SecurityTokenIntegrityException("The session has no security token.");
		token.verify(getVerifyingKey(token));
	}

	/**
	 * Returns the key the token is to be verified with. This factory accepts only the credentials signed with the
	 * private key belonging to {@link #publicKey}.
	 * 
	 * @param token
	 *            a security token
	 * @return the public key to verify the token with
	 * @throws SecurityTokenIntegrityException
	 *             if no key fits to the token
	 */
	protected PublicKey getVerifyingKey(SignedSecurityToken token) throws SecurityTokenIntegrityException
	{
		return publicKey;
	}

	/**
	 * @param token
	 *            a verified security token
	 * @return the agent of the token
	 * @throws SecurityTokenIntegrityException
	 *             if the token has not been signed by the expected security manager
	 */
	protected QualifiedAgent getAgent(SignedSecurityToken token) throws SecurityTokenIntegrityException
	{
		return token.getQualifiedAgent(getVerifyingKey(token));
	}
}
