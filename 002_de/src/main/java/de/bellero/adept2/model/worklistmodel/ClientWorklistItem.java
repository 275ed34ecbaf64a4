package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A work item as the client of one worklist sees it: with the individual settings of the owner of
 * the worklist.
 */
public interface ClientWorklistItem extends WorklistItem, IndividualWorklistItemSettings
{
	/** @return the worklist the item belongs to */
	public UUID getWorklistID();

	/** @return the absent agents the item reached the worklist for as substitute */
	public Set<QualifiedAgent> getSubstitutedFrom();

	/**
	 * The Individual values are the owner's own settings for this item.
	 */
	public String getIndividualTitle();

	public String getIndividualDescription();

	public int getIndividualPriority();

	public void setIndividualPriority(int priority);

	public long getIndividualDueDate();

	public void setIndividualDueDate(long dueDate);

	public long getIndividualEscalationDate();

	public String getIndividualEscalationHandlingProcedureID();

	/**
	 * Escalation date and handling procedure are always set together.
	 */
	public void setIndividualEscalation(long escalationDate, String escalationHandlingProcedureID);

	/**
	 * The date at which the item is to be resubmitted to the owner.
	 */
	public long getResubmissionDate();

	public void setResubmissionDate(long resubmissionDate);

	public Map<String, String> getIndividualUserAttributes();

	public Map<String, Set<String>> getIndividualSupportedPlugins();

	public Map<String, PluginData> getIndividualPluginDatas();

	public void setIndividualPluginData(PluginData pluginData);
}
