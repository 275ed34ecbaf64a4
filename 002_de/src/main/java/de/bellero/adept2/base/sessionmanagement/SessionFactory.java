package de.bellero.adept2.base.sessionmanagement;

import java.net.URI;
import java.security.PublicKey;
import java.util.Map;
import java.util.UUID;

/**
 * Creates and checks the session tokens of an authenticated agent or service. A session factory
 * holds the credentials (security token) of its owner and the public key of the security manager
 * the tokens it accepts are signed by.
 */
public interface SessionFactory
{
	/**
	 * Creates a new top-level session with the credentials of the owner of this factory.
	 * 
	 * @param callingComponent
	 *            the URIs of the component creating the session
	 * @return the session
	 */
	public SessionToken getSessionToken(URI[] callingComponent);

	/**
	 * Creates a child session continuing the call chain of the parent with the parent's credentials.
	 * 
	 * @param parent
	 *            the parent session
	 * @param callingComponent
	 *            the URIs of the component creating the child session
	 * @return the child session
	 */
	public SessionToken getChildSession(SessionToken parent, URI[] callingComponent);

	/**
	 * Creates a child session continuing the call chain of the parent with the credentials of the owner of this
	 * factory.
	 * 
	 * @param parent
	 *            the parent session
	 * @param callingComponent
	 *            the URIs of the component creating the child session
	 * @return the child session
	 */
	public SessionToken getPrivilegedChildSession(SessionToken parent, URI[] callingComponent);

	/**
	 * Creates a new top-level session with the given credentials, e.g. to act on behalf of the agent that started an
	 * operation.
	 * 
	 * @param session
	 *            the session of the component creating the substitute session
	 * @param securityToken
	 *            the credentials of the substitute session
	 * @return the substitute session
	 * @throws SecurityTokenIntegrityException
	 *             if one of the security tokens cannot be verified
	 */
	public SessionToken getSubstituteSessionToken(SessionToken session, SignedSecurityToken securityToken) throws SecurityTokenIntegrityException;

	/**
	 * Creates a new top-level session with the given credentials and attributes.
	 * 
	 * @param session
	 *            the session of the component creating the substitute session
	 * @param securityToken
	 *            the credentials of the substitute session
	 * @param additionalAttributes
	 *            attributes of the substitute session, may be <code>null</code>
	 * @return the substitute session
	 * @throws SecurityTokenIntegrityException
	 *             if one of the security tokens cannot be verified
	 */
	public SessionToken getSubstituteSessionToken(SessionToken session, SignedSecurityToken securityToken, Map<String, String> additionalAttributes)
			throws SecurityTokenIntegrityException;

	/**
	 * Recreates a top-level session transferred from another process.
	 * 
	 * @param sessionID
	 *            the ID of the session
	 * @param securityToken
	 *            the credentials of the session
	 * @param callingComponent
	 *            the URIs of the component that created the session
	 * @param attributes
	 *            the attributes of the session, may be <code>null</code>
	 * @return the session
	 */
	public SessionToken unmarshalSessionToken(UUID sessionID, SignedSecurityToken securityToken, URI[] callingComponent, Map<String, String> attributes);

	/**
	 * Recreates a child session transferred from another process.
	 * 
	 * @param parent
	 *            the parent session
	 * @param childSessionID
	 *            the ID of the child session
	 * @param callingComponent
	 *            the URIs of the component that created the child session
	 * @param attributes
	 *            the attributes of the child session, may be <code>null</code>
	 * @return the child session
	 */
	public SessionToken unmarshalChildSessionToken(SessionToken parent, UUID childSessionID, URI[] callingComponent, Map<String, String> attributes);

	/**
	 * Verifies the credentials of the session.
	 * 
	 * @param session
	 *            the session
	 * @throws SecurityTokenIntegrityException
	 *             if the credentials cannot be verified
	 */
	public void checkIntegrity(SessionToken session) throws SecurityTokenIntegrityException;

	/**
	 * @param session
	 *            the session
	 * @return the verified agent of the session's credentials
	 * @throws SecurityTokenIntegrityException
	 *             if the credentials cannot be verified
	 */
	public QualifiedAgent checkAndGetAgent(SessionToken session) throws SecurityTokenIntegrityException;

	/**
	 * @param session
	 *            the session
	 * @return the verified agent of the credentials of the top-level session
	 * @throws SecurityTokenIntegrityException
	 *             if the credentials cannot be verified
	 */
	public QualifiedAgent checkAndGetTopLevelAgent(SessionToken session) throws SecurityTokenIntegrityException;

	/**
	 * @param session
	 *            the session
	 * @param capabilities
	 *            capabilities
	 * @return <code>true</code> if the verified credentials of the session have at least one of the capabilities
	 * @throws SecurityTokenIntegrityException
	 *             if the credentials cannot be verified
	 */
	public boolean hasOneCapability(SessionToken session, String... capabilities) throws SecurityTokenIntegrityException;

	/**
	 * @param session
	 *            the session
	 * @param capabilities
	 *            capabilities
	 * @return <code>true</code> if the verified credentials of the session have all of the capabilities
	 * @throws SecurityTokenIntegrityException
	 *             if the credentials cannot be verified
	 */
	public boolean hasAllCapabilities(SessionToken session, String... capabilities) throws SecurityTokenIntegrityException;

	/**
	 * @param session
	 *            the session
	 * @param capabilities
	 *            capabilities
	 * @return <code>true</code> if the verified credentials of the top-level session have all of the capabilities
	 * @throws SecurityTokenIntegrityException
	 *             if the credentials cannot be verified
	 */
	public boolean hasAllTopLevelCapabilities(SessionToken session, String... capabilities) throws SecurityTokenIntegrityException;

	/**
	 * @return the public key of the security manager signing the credentials this factory accepts
	 */
	public PublicKey getPublicKey();
}
