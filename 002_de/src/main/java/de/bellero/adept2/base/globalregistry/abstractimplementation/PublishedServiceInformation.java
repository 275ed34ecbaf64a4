/*
 * Records a published service, meaning its local and global URIs and the agent and calling
 * component that published it, and decides whether a later session may act on it. The
 * session-based constructor captures these from the current security token, also storing the token
 * id, and starts unpublished until publish is called. The other constructor takes the values
 * directly, leaves the token id null and starts published. checkCredentials compares a session
 * with the stored values, and securityManagerChanged clears the token id, which relaxes the token
 * check and lets a system role stand in for the publishing agent.
 */
package de.bellero.adept2.base.globalregistry.abstractimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.util.ArgChecks;

import java.net.URI;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PublishedServiceInformation {

	/**
	 * Not final because securityManagerChanged clears it; a null value changes how
	 * checkCredentials decides.
	 */
	private UUID securityTokenId;

	protected final QualifiedAgent publishingAgent;

	protected final URI[] publishingComponent;

	protected final List<URI> localServiceUris;

	protected final List<URI> globalServiceUris;

	private boolean published;

	public PublishedServiceInformation(List<URI> localServiceUris, List<URI> globalServiceUris, SessionToken session, PublicKey key)
			throws SecurityTokenIntegrityException {
		ArgChecks.notEmpty(localServiceUris, "localServiceUris");
		ArgChecks.notEmpty(globalServiceUris, "globalServiceUris");
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(key, "key");

		// Copied and wrapped as unmodifiable, so the getters can return the lists directly.
		this.localServiceUris = Collections.unmodifiableList(new ArrayList<>(localServiceUris));
		this.globalServiceUris = Collections.unmodifiableList(new ArrayList<>(globalServiceUris));
		this.published = false;

		SignedSecurityToken secToken = session.getSecurityToken();
		this.securityTokenId = secToken.getID(key);
		this.publishingAgent = secToken.getQualifiedAgent(key);
		// Cloned so later changes to the session's array cannot alter the stored component.
		this.publishingComponent = session.getChildCallingComponent().clone();
	}

	public PublishedServiceInformation(QualifiedAgent publishingAgent, List<URI> publishingComp, List<URI> localServUris, List<URI> globalServUris) {
		ArgChecks.notNull(publishingAgent, "publishingAgent");
		ArgChecks.notEmpty(publishingComp, "publishingComp");
		ArgChecks.notEmpty(localServUris, "localServUris");
		ArgChecks.notEmpty(globalServUris, "globalServUris");

		this.securityTokenId = null;
		this.publishingAgent = publishingAgent;
		this.publishingComponent = publishingComp.toArray(new URI[publishingComp.size()]);
		this.localServiceUris = Collections.unmodifiableList(new ArrayList<>(localServUris));
		this.globalServiceUris = Collections.unmodifiableList(new ArrayList<>(globalServUris));
		this.published = true;
	}

	public List<URI> getLocalServiceUris() {
		return this.localServiceUris;
	}

	public List<URI> getGlobalServiceUris() {
		return this.globalServiceUris;
	}

	public QualifiedAgent getPublishingAgent() {
		return this.publishingAgent;
	}

	/**
	 * Returns a copy so callers cannot change the stored component.
	 */
	public URI[] getPublishingComponent() {
		return this.publishingComponent.clone();
	}

	public void publish() {
		this.published = true;
	}

	public boolean isPublished() {
		return this.published;
	}

	public boolean checkCredentials(SessionToken session, PublicKey key) throws SecurityTokenIntegrityException {
		// Without an override, only the token, agent and component checks decide.
		return checkCredentials(session, key, null, null);
	}

	public boolean checkCredentials(SessionToken session, PublicKey key, URI[] override, Logger logger) throws SecurityTokenIntegrityException {
		SignedSecurityToken secToken = session.getSecurityToken();
		UUID currentSecTokenId = secToken.getID(key);
		QualifiedAgent currentAgent = secToken.getQualifiedAgent(key);
		URI[] childCallComp = session.getChildCallingComponent();

		// True if the token carries either of the two capabilities.
		boolean systemRole = secToken.hasOneCapability(key, "LocalSystemRole", "SystemRole");
		// Example: with a stored token id and a session whose token id differs, secTokenValid is
		// false, so only a matching override can grant access.
		boolean secTokenValid = null == this.securityTokenId || this.securityTokenId.equals(currentSecTokenId);
		// A system role counts only when no token id is stored; otherwise the publishing agent
		// must match.
		boolean systemRoleFound = null == this.securityTokenId && systemRole;
		boolean publishingAgentFound = this.publishingAgent.equals(currentAgent);
		boolean publishingComponentFound = Arrays.equals(this.publishingComponent, childCallComp);

		// When the override equals the session's child calling component, access is granted
		// regardless of every other check.
		boolean overrideSetAndAllowed = (null != override) && Arrays.equals(override, childCallComp);

		if ( null != logger && logger.isLoggable(Level.FINE) ) {
			String msg =
					"Result of checking credentials of session token (ID: %s (%s), calling component: %s (%s), qualified agent: %s, security token ID: %s): secTokenValid: %s, systemRoleFound: %s, publishingAgentFound: %s, publishingComponentFound: %s, overrideSetAndAllowed: %s";
			msg =
					String.format(msg, session.getSessionID(), session.getChildSessionID(),
							Arrays.toString(session.getCallingComponent()), Arrays.toString(childCallComp), currentAgent, currentSecTokenId,
							secTokenValid, systemRoleFound, publishingAgentFound, publishingComponentFound, overrideSetAndAllowed);
			logger.fine(msg);
		}

		// Example: with no stored token id and a system-role session from the publishing
		// component, access is granted even for a different agent; from another component it is
		// refused unless the override matches.
		return (secTokenValid && (systemRoleFound || publishingAgentFound) && publishingComponentFound) || overrideSetAndAllowed;
	}

	public void securityManagerChanged() {
		this.securityTokenId = null;
	}

}
