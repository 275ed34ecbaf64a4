/*
 * Lets the agent behind a session read and change its own password, mail address and preferred
 * locale. Each method first resolves the session to its top-level agent through the surrounding
 * manager. It then either reads the stored agent entity through the model explorer or writes a
 * partial agent entity through the model change operations. The mail and locale setters return a
 * rich agent read again after the update, so the caller gets the stored state.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.PasswordPolicyException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.ClientAdministration;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LocaleTools;

import java.util.Locale;

/**
 * Default implementation of the OrgModelManager's client administration
 * service. Agents can change their own password, mail address and preferred
 * locale here.
 */
public class DefaultClientAdministration extends AbstractSubService<DefaultOrgModelManager>
	implements ClientAdministration {
	
	/**
	 * Creates a new {@link DefaultClientAdministration} instance.
	 * 
	 * @param orgModelManager
	 *        The surrounding organizational model manager.
	 */
	protected DefaultClientAdministration(DefaultOrgModelManager orgModelManager) {
		// The manager passed here becomes the service field that every method below uses for agent
		// lookup, reading and writing.
		super(orgModelManager);
	}
	
	@Override
	public void changePassword(SessionToken session, String oldPassword, String newPassword)
		throws AuthenticationException, PasswordPolicyException, DataSourceException {
		
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(oldPassword, "oldPassword");
		ArgChecks.notNull(newPassword, "newPassword");
		
		// The null checks run first, so a null password fails in ArgChecks. Only the exact empty
		// string is rejected here; a password of spaces passes.
		if (newPassword.equals("")) {
			throw new PasswordPolicyException("The new password must not be the empty string!");
		}
		
		QualifiedAgent qa = service.getTopLevelAgent(session);
		
		String agentName = qa.getAgentUserName();
		
		// Try authentication with old password.
		// will throw an exception if authentication fails.
		service.getGlobalSecurityManager().authenticate(agentName, "UTF-8_PASSWORD",
			oldPassword.getBytes(GlobalProperties.getUtf8Charset()), null);
		
		// Authentication comes before this check, so even an unchanged password needs a correct
		// old password. A matching pair then returns without writing anything.
		if (newPassword.equals(oldPassword))
			return;
		
		// Only the password attribute is set on an entity keyed by the agent id, so updateEntity
		// receives a partial update of that one agent.
		Entity agentUpdate = new Entity(EntityType.AGENT, qa.getAgentID());
		agentUpdate.setString("password", newPassword);
		
		service.getModelChangeOperations().updateEntity(session, agentUpdate);
	}
	
	@Override
	public String getMailAddress(SessionToken session) throws DataSourceException {
		ArgChecks.notNull(session, "session");
		
		QualifiedAgent agent = service.getTopLevelAgent(session);
		
		return service.getModelExplorer().getEntity(session, EntityType.AGENT, agent.getAgentID())
			.getString("email");
	}
	
	@Override
	public RichAgent changeMailAddress(SessionToken session, String mailAddress)
		throws DataSourceException {
		ArgChecks.notNull(session, "session");
		
		QualifiedAgent agent = service.getTopLevelAgent(session);
		
		// Here the id is set as the "id" attribute rather than through the constructor. The mail
		// address is not checked, so null is written as the new value.
		Entity agentUpdate = new Entity(EntityType.AGENT);
		agentUpdate.setInteger("id", agent.getAgentID());
		agentUpdate.setString("email", mailAddress);
		
		service.getModelChangeOperations().updateEntity(session, agentUpdate);
		
		return service.getModelExplorer().getRichAgent(session, agent);
	}
	
	@Override
	public Locale getPreferredLocale(SessionToken session) throws DataSourceException {
		ArgChecks.notNull(session, "session");
		
		QualifiedAgent agent = service.getTopLevelAgent(session);
		
		String localeString = service.getModelExplorer()
			.getEntity(session, EntityType.AGENT, agent.getAgentID())
			.getString("locale");
		
		// A stored null means no locale was chosen, and it is returned as null without parsing.
		if (localeString == null)
			return null;
		else
			return LocaleTools.parseLocaleString(localeString);
	}
	
	@Override
	public RichAgent changePreferredLocale(SessionToken session, Locale locale)
		throws DataSourceException {
		ArgChecks.notNull(session, "session");
		
		QualifiedAgent agent = service.getTopLevelAgent(session);
		
		Entity agentUpdate = new Entity(EntityType.AGENT);
		agentUpdate.setInteger("id", agent.getAgentID());
		// A null locale stores null and clears the preference. Otherwise the Locale.toString form,
		// such as "de_DE", is stored, and getPreferredLocale reads it back through LocaleTools.
		agentUpdate.setString("locale", locale == null ? null
				: locale.toString());
		
		service.getModelChangeOperations().updateEntity(session, agentUpdate);
		
		return service.getModelExplorer().getRichAgent(session, agent);
	}
	
}
