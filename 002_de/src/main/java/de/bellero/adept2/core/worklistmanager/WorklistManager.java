package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;

import java.net.URI;
import java.util.Map;
import java.util.UUID;

/**
 * The worklist manager keeps the worklists of the agents and distributes the activities of the
 * execution manager to them as work items.
 */
@ProxyAllow
public interface WorklistManager extends ADEPT2Service
{
	/**
	 * Logs the agent of the session on; creates the worklist on the first logon.
	 *
	 * @return the ID of the agent's worklist
	 */
	public UUID logon(SessionToken session);

	/** Logs the agent of the session off. */
	public void logoff(SessionToken session);

	/** @return the configuration of the worklist */
	public Map<String, String> getWorklistConfiguration(SessionToken session, UUID worklistID);

	/** Sets the configuration of the worklist. */
	public void setWorklistConfiguration(SessionToken session, UUID worklistID, Map<String, String> worklistConfiguration);

	/** @return the administration sub-service */
	public WorklistAdministration getAdministration();

	/** @return the delegation sub-service */
	public DelegationManager getDelegationManager();

	/** @return the URIs of the org model manager used by this worklist manager */
	public URI[] getOrgModelManager(SessionToken session);

	/** @return the sub-service that keeps the client worklists up to date */
	public WorklistUpdateManager getWorklistUpdateManager();
}
