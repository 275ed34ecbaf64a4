package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.adept2.model.worklistmodel.Worklist;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * Sub-service of the worklist manager for administrators: reads all worklists and items and
 * redistributes items.
 */
public interface WorklistAdministration
{
	/** @return the internal worklist with the given ID */
	public Worklist<AdministrativeWorklistItem> getInternalWorklist(SessionToken token, UUID worklistId);

	/**
	 * Like the overload above, but only with the items the filter accepts.
	 */
	public Worklist<AdministrativeWorklistItem> getInternalWorklist(SessionToken token, UUID worklistId, Filter filter);

	/**
	 * Returns the worklist in increments. returnModified and returnDeleted say whether modified
	 * and deleted items are part of them.
	 */
	public IncrementalWorklist<AdministrativeWorklistItem> getInternalWorklistIncrementally(SessionToken token,
			UUID worklistId, boolean returnModified, boolean returnDeleted);

	/**
	 * The incremental read with a filter; the two flags work as in the overload above.
	 */
	public IncrementalWorklist<AdministrativeWorklistItem> getInternalWorklistIncrementally(SessionToken token,
			UUID worklistId, Filter filter, boolean returnModified, boolean returnDeleted);

	/** @return the worklist of all items */
	public Worklist<AdministrativeWorklistItem> getGlobalWorklist(SessionToken token);

	/**
	 * Like getGlobalWorklist(SessionToken), but only with the items the filter accepts.
	 */
	public Worklist<AdministrativeWorklistItem> getGlobalWorklist(SessionToken token, Filter filter);

	/**
	 * The global worklist in increments, with the same flags as getInternalWorklistIncrementally.
	 */
	public IncrementalWorklist<AdministrativeWorklistItem> getGlobalWorklistIncrementally(SessionToken token,
			boolean returnModified, boolean returnDeleted);

	/**
	 * The incremental global read with a filter; the flags work as above.
	 */
	public IncrementalWorklist<AdministrativeWorklistItem> getGlobalWorklistIncrementally(SessionToken token,
			Filter filter, boolean returnModified, boolean returnDeleted);

	/** @return the ID of the worklist of the agent */
	public UUID getWorklistID(SessionToken token, QualifiedAgent agent);

	/** @return the agents (and their worklist IDs) whose worklists hold the activity */
	public Map<QualifiedAgent, UUID> getWorklistsContaining(SessionToken token, EBPInstanceReference activity);

	/** @return whether the activity is on the worklist of the agent */
	public boolean isOnWorklist(SessionToken token, EBPInstanceReference activity, QualifiedAgent agent);

	/** @return the work item of the activity */
	public AdministrativeWorklistItem getWorklistItem(SessionToken token, EBPInstanceReference activity);

	/** Redistributes the items whose staff assignment rule starts with the prefix. */
	public void redistributeItems(SessionToken token, String staffAssignmentRulePrefix);

	/** Redistributes the items whose staff assignment rule matches the regular expression. */
	public void redistributeItemsRegExp(SessionToken token, String sarRegExp);

	/** Redistributes the given items. */
	public void redistributeItems(SessionToken token, Collection<UUID> worklistItemIDs);

	/** Removes the internal worklist; @return whether it was removed */
	public boolean removeInternalWorklist(SessionToken token, UUID worklistId);

	/** Registers the worklist manager again at the execution manager and replays the open items. */
	public void reconnectToExecutionManager(SessionToken token) throws ReconnectionFailedException;

	/** Applies a new assessment (item ID to agent ranking) of items to the worklists. */
	public void reassess(SessionToken token, Map<UUID, Map<QualifiedAgent, Integer>> reassessment);
}
