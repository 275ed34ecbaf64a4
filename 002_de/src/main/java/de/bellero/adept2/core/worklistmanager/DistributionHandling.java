package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.util.Map;
import java.util.Set;

/**
 * Plug-in ("DistributionHandling") that selects the worklists a work item is put on.
 */
public interface DistributionHandling
{
	/** @return the ID of the plug-in */
	public String getID();

	/**
	 * @param workItem the item to distribute
	 * @param worklists the worklists of the possible agents
	 * @return the agents that get the item
	 */
	public Set<QualifiedAgent> distribute(SessionToken session, WorklistItem workItem,
			Map<QualifiedAgent, Worklist<? extends WorklistItem>> worklists);

	/**
	 * @param workItem the item to redistribute
	 * @param worklist the worklist the item leaves
	 * @param worklists the worklists of the possible agents
	 * @return the agents that get the item
	 */
	public Set<QualifiedAgent> redistribute(SessionToken session, WorklistItem workItem, Worklist<WorklistItem> worklist,
			Map<QualifiedAgent, Worklist<? extends WorklistItem>> worklists);
}
