package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The settings of a work item that the owner of one worklist made for himself: title,
 * description, priority, dates, plug-in data and user attributes.
 */
public interface IndividualWorklistItemSettings extends PluginDataContainer, UserAttributeContainer, Serializable
{
	/** @return the worklist the settings belong to */
	public UUID getWorklistID();

	/**
	 * These values belong to one worklist only, the one given by getWorklistID.
	 */
	public String getIndividualTitle();

	public void setIndividualTitle(String title);

	public String getIndividualDescription();

	public void setIndividualDescription(String description);

	/** @return the individual priority, 0 if not set */
	public int getIndividualPriority();

	/**
	 * 0 leaves the priority unset, as getIndividualPriority reports it.
	 */
	public void setIndividualPriority(int priority);

	/** @return the individual due date, 0 if not set */
	public long getIndividualDueDate();

	/**
	 * 0 leaves the due date unset.
	 */
	public void setIndividualDueDate(long dueDate);

	/** @return the individual escalation date, 0 if not set */
	public long getIndividualEscalationDate();

	/**
	 * This has no setter of its own: it is set together with the date through
	 * setIndividualEscalation.
	 */
	public String getIndividualEscalationHandlingProcedureID();

	/**
	 * Takes the date and the handling procedure in one call so the two change together.
	 */
	public void setIndividualEscalation(long escalationDate, String escalationHandlingProcedureID);

	/** @return the date the item is shown again, 0 if not set */
	public long getResubmissionDate();

	/**
	 * 0 leaves the resubmission date unset.
	 */
	public void setResubmissionDate(long resubmissionDate);

	public Map<String, String> getIndividualUserAttributes();

	public Map<String, Set<String>> getIndividualSupportedPlugins();

	public Map<String, PluginData> getIndividualPluginDatas();

	public void setIndividualPluginData(PluginData pluginData);

	public void removeUserAttributeValue(String attributeName);
}
