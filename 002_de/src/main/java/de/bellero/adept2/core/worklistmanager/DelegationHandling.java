package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;

import java.util.Set;

/**
 * Plug-in ("DelegationHandling") that selects the agents a work item may be delegated to.
 */
public interface DelegationHandling
{
	/**
	 * @param item the work item to delegate
	 * @param delegatingAgent the agent who delegates
	 * @param templateSupervisor the supervisor of the template
	 * @param instanceSupervisor the supervisor of the instance
	 * @param instanceInitiator the initiator of the instance
	 * @param policyResolution the org model's policy resolution
	 * @return the possible recipients of the delegation
	 */
	public Set<QualifiedAgent> getDelegationRecipients(InternalWorklistItem item, QualifiedAgent delegatingAgent,
			QualifiedAgent templateSupervisor, QualifiedAgent instanceSupervisor, QualifiedAgent instanceInitiator,
			PolicyResolution policyResolution);
}
