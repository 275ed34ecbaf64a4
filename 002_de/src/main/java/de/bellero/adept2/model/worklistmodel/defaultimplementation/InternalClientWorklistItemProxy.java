/*
 * Presents one internal work item as a ClientWorklistItem of a single worklist without copying it.
 * Shared attributes, plugin data and user attributes are read from or written to the internal item
 * on each call. The individual values come from that item's settings for worklistID. When the item
 * has no settings for the worklist, settings() supplies empty ones, so getters return their
 * defaults. Each individual setter goes through change(), which applies one modification to a new
 * settings object built from the current ones and writes it back with
 * updateIndividualWorklistItemSettings. As in DefaultWorklistItem, equality rests on the ID alone.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.IndividualWorklistItemSettings;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * A live view of an internal work item as the client of one worklist sees it (e.g. to match it
 * against the filter of a client). Changes of the individual settings are written to the item.
 */
public final class InternalClientWorklistItemProxy implements ClientWorklistItem
{
	private static final long serialVersionUID = 1L;

	/**
	 * Apart from this reference and worklistID, the proxy keeps no state, so every read reflects
	 * the item's values at the time of the call.
	 */
	private final InternalWorklistItem item;
	private final UUID worklistID;

	/**
	 * Private, so instances come only from create.
	 */
	private InternalClientWorklistItemProxy(InternalWorklistItem item, UUID worklistID)
	{
		this.item = item;
		this.worklistID = worklistID;
	}

	/**
	 * @param item the internal item
	 * @param worklistID the worklist of the client
	 * @return the view of the item for the client of the worklist
	 */
	public static ClientWorklistItem create(InternalWorklistItem item, UUID worklistID)
	{
		return new InternalClientWorklistItemProxy(item, worklistID);
	}

	/** @return the settings of the worklist (empty ones if there are none) */
	private IndividualWorklistItemSettings settings()
	{
		IndividualWorklistItemSettings ret = item.getIndividualWorklistItemSettings(worklistID);
		// A null result means the item has no settings for this worklist. The empty settings built
		// here are not stored, so reading them changes nothing on the item.
		return null == ret ? new DefaultIndividualWorklistItemSettings(worklistID, null, null) : ret;
	}

	/** Changes a copy of the settings and writes it to the item. */
	private void change(Consumer<IndividualWorklistItemSettings> change)
	{
		// Because the copy is built from settings(), the first change on an item without settings
		// for this worklist starts from empty settings and then hands them to the item.
		IndividualWorklistItemSettings copy = new DefaultIndividualWorklistItemSettings(settings());
		change.accept(copy);
		// Without this write, the change would reach only the local copy and be lost.
		item.updateIndividualWorklistItemSettings(copy);
	}

	@Override
	public UUID getWorklistID()
	{
		return worklistID;
	}

	@Override
	public Set<QualifiedAgent> getSubstitutedFrom()
	{
		Set<QualifiedAgent> ret = item.getSubstitutionFrom(worklistID);
		// A null from the item becomes an empty set, so callers can iterate without a null check.
		return null == ret ? Collections.emptySet() : ret;
	}

	@Override
	public String getIndividualTitle()
	{
		return settings().getIndividualTitle();
	}

	@Override
	public String getIndividualDescription()
	{
		return settings().getIndividualDescription();
	}

	@Override
	public void setIndividualTitle(String title)
	{
		// Like every individual setter here, this runs one copy-change-write cycle through change.
		change(s -> s.setIndividualTitle(title));
	}

	@Override
	public void setIndividualDescription(String description)
	{
		change(s -> s.setIndividualDescription(description));
	}

	@Override
	public int getIndividualPriority()
	{
		return settings().getIndividualPriority();
	}

	@Override
	public void setIndividualPriority(int priority)
	{
		change(s -> s.setIndividualPriority(priority));
	}

	@Override
	public long getIndividualDueDate()
	{
		return settings().getIndividualDueDate();
	}

	@Override
	public void setIndividualDueDate(long dueDate)
	{
		change(s -> s.setIndividualDueDate(dueDate));
	}

	@Override
	public long getIndividualEscalationDate()
	{
		return settings().getIndividualEscalationDate();
	}

	@Override
	public String getIndividualEscalationHandlingProcedureID()
	{
		return settings().getIndividualEscalationHandlingProcedureID();
	}

	@Override
	public void setIndividualEscalation(long escalationDate, String escalationHandlingProcedureID)
	{
		// Date and procedure are set in one change, so both land in the same written copy.
		change(s -> s.setIndividualEscalation(escalationDate, escalationHandlingProcedureID));
	}

	@Override
	public long getResubmissionDate()
	{
		return settings().getResubmissionDate();
	}

	@Override
	public void setResubmissionDate(long resubmissionDate)
	{
		change(s -> s.setResubmissionDate(resubmissionDate));
	}

	@Override
	public Map<String, String> getIndividualUserAttributes()
	{
		return settings().getIndividualUserAttributes();
	}

	@Override
	public Map<String, Set<String>> getIndividualSupportedPlugins()
	{
		return settings().getIndividualSupportedPlugins();
	}

	@Override
	public Map<String, PluginData> getIndividualPluginDatas()
	{
		return settings().getIndividualPluginDatas();
	}

	@Override
	public void setIndividualPluginData(PluginData pluginData)
	{
		change(s -> s.setIndividualPluginData(pluginData));
	}

	@Override
	public UUID getID()
	{
		return item.getID();
	}

	@Override
	public String getTitle()
	{
		return item.getTitle();
	}

	@Override
	public String getDescription()
	{
		return item.getDescription();
	}

	@Override
	public ActivityReference getActivityReference()
	{
		return item.getActivityReference();
	}

	@Override
	public UUID getIconID()
	{
		return item.getIconID();
	}

	@Override
	public UUID getGroupId()
	{
		return item.getGroupId();
	}

	@Override
	public int getPriority()
	{
		return item.getPriority();
	}

	@Override
	public long getDueDate()
	{
		return item.getDueDate();
	}

	@Override
	public long getEscalationDate()
	{
		return item.getEscalationDate();
	}

	@Override
	public WorklistItemState getState()
	{
		return item.getState();
	}

	@Override
	public QualifiedAgent getAssignedAgent()
	{
		return item.getAssignedAgent();
	}

	@Override
	public int getCurrentEscalationLevel()
	{
		return item.getCurrentEscalationLevel();
	}

	@Override
	public long getActivationDate()
	{
		return item.getActivationDate();
	}

	@Override
	public long getAssignmentDate()
	{
		return item.getAssignmentDate();
	}

	@Override
	public long getComplexity()
	{
		return item.getComplexity();
	}

	@Override
	public int getCurrentDelegationLevel()
	{
		return item.getCurrentDelegationLevel();
	}

	@Override
	public WorklistItem.Delegation getCurrentDelegation()
	{
		return item.getCurrentDelegation();
	}

	@Override
	public Enquiry getCurrentEnquiry()
	{
		return item.getCurrentEnquiry();
	}

	@Override
	public Enquiry getRepliedEnquiry()
	{
		return item.getRepliedEnquiry();
	}

	@Override
	public String getProcessType()
	{
		return item.getProcessType();
	}

	@Override
	public String getProcessTemplateVersion()
	{
		return item.getProcessTemplateVersion();
	}

	@Override
	public String getProcessTemplateName()
	{
		return item.getProcessTemplateName();
	}

	@Override
	public String getProcessInstanceName()
	{
		return item.getProcessInstanceName();
	}

	@Override
	public PluginData getPluginData(String pluginID)
	{
		// Plugin data and user attributes come from the item itself, not from this worklist's
		// settings; the worklist-specific ones are reached through the getIndividual* methods.
		return item.getPluginData(pluginID);
	}

	@Override
	public Map<String, PluginData> getPluginDatas()
	{
		return item.getPluginDatas();
	}

	@Override
	public Map<String, Set<String>> getSupportedPlugins()
	{
		return item.getSupportedPlugins();
	}

	@Override
	public Map<String, String> getUserAttributes()
	{
		return item.getUserAttributes();
	}

	@Override
	public String getUserAttributeValue(String attributeName)
	{
		return item.getUserAttributeValue(attributeName);
	}

	@Override
	public void setUserAttributeValue(String attributeName, String attributeValue)
	{
		// Writes through to the internal item rather than to this worklist's individual settings.
		item.setUserAttributeValue(attributeName, attributeValue);
	}

	@Override
	public void removeUserAttributeValue(String attributeName)
	{
		item.removeUserAttributeValue(attributeName);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equal to any WorklistItem with the same ID, including the wrapped item itself. The
		// worklist ID plays no part, so proxies of one item for two worklists are equal.
		return this == obj || obj instanceof WorklistItem && Objects.equals(getID(), ((WorklistItem) obj).getID());
	}

	@Override
	public int hashCode()
	{
		// Hashes only the ID, which keeps it consistent with equals; proxies of one item for
		// different worklists get the same hash.
		return Objects.hashCode(getID());
	}
}
