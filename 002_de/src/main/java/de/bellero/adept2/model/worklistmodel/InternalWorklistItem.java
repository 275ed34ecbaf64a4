package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A work item as the worklist manager keeps it: on several worklists, with its handling
 * procedures, delegations, enquiries, individual settings and substitutions.
 */
public interface InternalWorklistItem extends AdministrativeWorklistItem
{
	/** @return the worklists the item is on; suppressed items only if inclSuppr */
	public UUID[] getWorklistIds(boolean inclSuppr);

	/**
	 * Records that the item is on the worklist, with no substitution originator.
	 */
	public void addedToWorklist(UUID worklistID);

	/** The item was added to the worklist as substitute for the originator. */
	public void addedToWorklist(UUID worklistID, QualifiedAgent originator);

	/**
	 * The counterpart of addedToWorklist for the same worklist ID.
	 */
	public void removedFromWorklist(UUID worklistID);

	/** @return the agents the item reached the worklist for as substitute */
	public Set<QualifiedAgent> getSubstitutionFrom(UUID worklistID);

	/**
	 * Returns the originators taken away for the worklist, unlike getSubstitutionFrom, which only
	 * reads them.
	 */
	public Set<QualifiedAgent> removeSubstitution(UUID worklistID);

	public Map<UUID, Set<QualifiedAgent>> getSubstitutionOriginators();

	/** Increases the escalation level. */
	public void escalated();

	public boolean isSuppressed();

	public void setSuppressed(boolean suppressed);

	/**
	 * Marks a pending suppression, apart from isSuppressed.
	 */
	public boolean isAboutToBeSuppressed();

	/**
	 * Takes no flag: it only sets the mark; setSuppressed sets the suppression itself.
	 */
	public void setAboutToBeSuppressed();

	public void setAssignedAgent(QualifiedAgent agent);

	public void setAssignmentDate(long timestamp);

	public void setTitle(String title);

	public void setDescription(String description);

	public void setProcessInstanceName(String processInstanceName);

	public void setDueDate(long timestamp);

	public void setPriority(int priority);

	public void setState(WorklistItemState state);

	/**
	 * Takes the date and the handling procedure in one call so the two change together.
	 */
	public void setEscalation(long timestamp, String escalationHandlingProcedureID);

	public void setAttachedDataContext(ParameterDataContext dataContext);

	/** Delegates the item to the recipients. */
	public void delegateTo(Set<QualifiedAgent> delegationRecipients, QualifiedAgent delegator, String comment);

	public void removeDelegations();

	public void enquireItem(Enquiry enquiry);

	public void replyEnquiry(Enquiry reply);

	/** Stores the current state (worklists) to be restored later, e.g. after a delegation. */
	public void storeCurrentState(boolean delegated);

	/**
	 * Puts back the state kept by storeCurrentState.
	 */
	public void restoreAvailableState();

	/**
	 * Discards the state kept by storeCurrentState without restoring it.
	 */
	public void removeAvailableState();

	/**
	 * Read together with getAvailableStateWorklistIDs, both from the stored state.
	 */
	public int getAvailableStateDelegationIndex();

	public UUID[] getAvailableStateWorklistIDs();

	public boolean hasIndividualWorklistItemSettings(UUID worklistID);

	/**
	 * The settings of the owner of one worklist; hasIndividualWorklistItemSettings tells whether
	 * there are any.
	 */
	public IndividualWorklistItemSettings getIndividualWorklistItemSettings(UUID worklistID);

	public Set<IndividualWorklistItemSettings> getIndividualWorklistItemSettings();

	/** @return whether the settings changed */
	public boolean updateIndividualWorklistItemSettings(IndividualWorklistItemSettings iwis);

	/** Sets plug-in data of the item's own extension point. */
	public void setPluginData(PluginData pluginData);

	/**
	 * Sets data for the named extension point instead of the item's own.
	 */
	public void setPluginData(String extensionPointID, PluginData pluginData);
}
