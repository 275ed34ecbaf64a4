package de.bellero.adept2.core.orgmodelmanager;

import de.bellero.adept2.base.security.GlobalSecurityManager;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

/**
 * The service that keeps the org model: its entities, their attributes and relations. It resolves
 * org policies (staff assignment rules) to agents and authenticates agents through its global
 * security manager.
 */
public interface OrgModelManager extends ADEPT2Service {

	/**
	 * @return the resolution of org policies
	 */
	PolicyResolution getPolicyResolution();

	/**
	 * @return the read access to the org model
	 */
	ModelExplorer getModelExplorer();

	/**
	 * @return the write access to the org model
	 */
	ModelChangeOperations getModelChangeOperations();

	/**
	 * @return the administration of the agents' own data (password, mail address, locale)
	 */
	ClientAdministration getClientAdministration();

	/**
	 * @return the global security manager that authenticates agents against the org model
	 */
	GlobalSecurityManager getGlobalSecurityManager();

	/**
	 * Starts the synchronisation of the org model with all external org models (org model
	 * extensions) in the background.
	 *
	 * @param session the session of the caller
	 */
	void synchroniseModel(SessionToken session);
}
