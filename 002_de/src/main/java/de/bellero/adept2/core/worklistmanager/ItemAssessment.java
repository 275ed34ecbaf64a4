package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A distribution handling that assesses how well the possible agents suit a work item.
 */
public interface ItemAssessment
{
	/**
	 * @param worklistItem the item to assess
	 * @param preConditions the conditions to check for the item
	 * @param resourceInstances the resources the item needs
	 * @param worklists the worklists of the possible agents
	 * @return the ranking of the worklists (ID to rank); empty if no agent suits the item
	 */
	public Map<UUID, Integer> assess(SessionToken session, InternalWorklistItem worklistItem, List<String> preConditions,
			List<ResourceInstance> resourceInstances, Map<QualifiedAgent, Worklist<? extends WorklistItem>> worklists);
}
