/*
 * Holds a work item as the client of one worklist sees it. It combines the shared item data,
 * passed on to DefaultWorklistItem, with the worklist owner's individual settings, kept in its own
 * DefaultIndividualWorklistItemSettings. The second constructor reads everything from an
 * InternalWorklistItem and an optional settings object and hands it to the full constructor. All
 * individual getters and setters are forwarded to the settings object, so the individual part
 * stays changeable while the shared part is fixed at construction. The agents the item was
 * substituted from are copied and exposed read-only.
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Default implementation of {@link ClientWorklistItem}: a copy of a work item for the client of
 * one worklist, with the individual settings of the owner of the worklist.
 */
public class DefaultClientWorklistItem extends DefaultWorklistItem implements ClientWorklistItem
{
	private static final long serialVersionUID = 1L;

	/**
	 * The worklist this copy belongs to; the same ID is given to the individual settings.
	 */
	private final UUID worklistID;
	private final WorklistItem.Delegation currentDelegation;
	private final Enquiry currentEnquiry;
	/** the individual settings; their plug-in data and user attributes are the individual ones */
	private final DefaultIndividualWorklistItemSettings settings;
	/**
	 * A private copy of the agents the item reached the worklist for as a substitute; never null
	 * after construction.
	 */
	private final HashSet<QualifiedAgent> substitutedFrom;

	public DefaultClientWorklistItem(UUID id, UUID worklistID, String title, String description,
			ActivityReference activityReference, UUID iconId, UUID groupId, WorklistItemState state, int priority,
			long complexity, long activationDate, long assignmentDate, QualifiedAgent assignedAgent,
			long escalationDate, long dueDate, int currentEscalationLevel, int currentDelegationLevel,
			WorklistItem.Delegation currentDelegation, Enquiry currentEnquiry, Enquiry repliedEnquiry,
			String processType, String processTemplateVersion, String processTemplateName, String processInstanceName,
			String individualTitle, String individualDescription, int individualPriority, long individualEscalationDate,
			long individualDueDate, String individualEscalationHandlingProcedureId, long resubmissionDate,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			Map<String, Set<String>> individualSupportedPlugins, Map<String, PluginData> individualPluginDatas,
			Map<String, String> userAttributes, Map<String, String> individualUserAttributes,
			Set<QualifiedAgent> substitutedFrom)
	{
		// Only the shared, non-individual data goes to the superclass; the individual values go
		// into the settings object below.
		super(id, title, description, activityReference, iconId, groupId, priority, dueDate, escalationDate, state,
				assignedAgent, currentEscalationLevel, activationDate, assignmentDate, complexity,
				currentDelegationLevel, repliedEnquiry, processType, processTemplateVersion, processTemplateName,
				processInstanceName, supportedPlugins, pluginDatas, userAttributes);
		this.worklistID = worklistID;
		this.currentDelegation = currentDelegation;
		this.currentEnquiry = currentEnquiry;
		// The individual plug-ins, plug-in data and user attributes are stored in the settings'
		// own container, apart from the item's shared plug-in data and user attributes.
		this.settings = new DefaultIndividualWorklistItemSettings(worklistID, individualTitle, individualDescription,
				individualEscalationDate, individualDueDate, individualEscalationHandlingProcedureId, individualPriority,
				resubmissionDate, individualSupportedPlugins, individualPluginDatas, individualUserAttributes);
		// Copied so later changes to the caller's set have no effect, and null becomes an empty
		// set.
		this.substitutedFrom = null == substitutedFrom ? new HashSet<>() : new HashSet<>(substitutedFrom);
	}

	/**
	 * Copies the internal item for the client of the worklist.
	 *
	 * @param settings the individual settings of the owner of the worklist, may be null
	 * @param substitutedFrom the agents the item reached the worklist for as substitute, may be null
	 */
	public DefaultClientWorklistItem(UUID worklistID, InternalWorklistItem item, IndividualWorklistItemSettings settings,
			Set<QualifiedAgent> substitutedFrom)
	{
		// Without settings the individual values default to null for strings and maps and 0 for
		// priority and dates, giving the item empty individual settings rather than a null
		// settings object.
		this(item.getID(), worklistID, item.getTitle(), item.getDescription(), item.getActivityReference(),
				item.getIconID(), item.getGroupId(), item.getState(), item.getPriority(), item.getComplexity(),
				item.getActivationDate(), item.getAssignmentDate(), item.getAssignedAgent(), item.getEscalationDate(),
				item.getDueDate(), item.getCurrentEscalationLevel(), item.getCurrentDelegationLevel(),
				item.getCurrentDelegation(), item.getCurrentEnquiry(), item.getRepliedEnquiry(), item.getProcessType(),
				item.getProcessTemplateVersion(), item.getProcessTemplateName(), item.getProcessInstanceName(),
				null == settings ? null : settings.getIndividualTitle(),
				null == settings ? null : settings.getIndividualDescription(),
				null == settings ? 0 : settings.getIndividualPriority(),
				null == settings ? 0L : settings.getIndividualEscalationDate(),
				null == settings ? 0L : settings.getIndividualDueDate(),
				null == settings ? null : settings.getIndividualEscalationHandlingProcedureID(),
				null == settings ? 0L : settings.getResubmissionDate(), item.getSupportedPlugins(), item.getPluginDatas(),
				null == settings ? null : settings.getIndividualSupportedPlugins(),
				null == settings ? null : settings.getIndividualPluginDatas(), item.getUserAttributes(),
				null == settings ? null : settings.getIndividualUserAttributes(), substitutedFrom);
	}

	@Override
	public UUID getWorklistID()
	{
		return worklistID;
	}

	@Override
	public WorklistItem.Delegation getCurrentDelegation()
	{
		return currentDelegation;
	}

	@Override
	public Enquiry getCurrentEnquiry()
	{
		return currentEnquiry;
	}

	@Override
	public Set<QualifiedAgent> getSubstitutedFrom()
	{
		// A read-only view of the stored set.
		return Collections.unmodifiableSet(substitutedFrom);
	}

	@Override
	public String getIndividualTitle()
	{
		// Each individual getter and setter from here on works on the settings object, so changes
		// made through this item show in that object and in no other item.
		return settings.getIndividualTitle();
	}

	@Override
	public String getIndividualDescription()
	{
		return settings.getIndividualDescription();
	}

	@Override
	public void setIndividualTitle(String title)
	{
		settings.setIndividualTitle(title);
	}

	@Override
	public void setIndividualDescription(String description)
	{
		settings.setIndividualDescription(description);
	}

	@Override
	public int getIndividualPriority()
	{
		return settings.getIndividualPriority();
	}

	@Override
	public void setIndividualPriority(int priority)
	{
		settings.setIndividualPriority(priority);
	}

	@Override
	public long getIndividualDueDate()
	{
		return settings.getIndividualDueDate();
	}

	@Override
	public void setIndividualDueDate(long dueDate)
	{
		settings.setIndividualDueDate(dueDate);
	}

	@Override
	public long getIndividualEscalationDate()
	{
		return settings.getIndividualEscalationDate();
	}

	@Override
	public String getIndividualEscalationHandlingProcedureID()
	{
		return settings.getIndividualEscalationHandlingProcedureID();
	}

	/**
	 * The escalation date and its handling procedure are set together, with no separate setter for
	 * either.
	 */
	@Override
	public void setIndividualEscalation(long escalationDate, String escalationHandlingProcedureID)
	{
		settings.setIndividualEscalation(escalationDate, escalationHandlingProcedureID);
	}

	@Override
	public long getResubmissionDate()
	{
		return settings.getResubmissionDate();
	}

	@Override
	public void setResubmissionDate(long resubmissionDate)
	{
		settings.setResubmissionDate(resubmissionDate);
	}

	@Override
	public Map<String, String> getIndividualUserAttributes()
	{
		// The individual user attributes are the user attributes of the settings object, not the
		// item's shared ones from the superclass.
		return settings.getUserAttributes();
	}

	@Override
	public Map<String, Set<String>> getIndividualSupportedPlugins()
	{
		// The individual supported plug-ins, like the individual plug-in data below, come from the
		// settings' container.
		return settings.getSupportedPlugins();
	}

	@Override
	public Map<String, PluginData> getIndividualPluginDatas()
	{
		return settings.getPluginDatas();
	}

	@Override
	public void setIndividualPluginData(PluginData pluginData)
	{
		// The plug-in data is registered in the settings under their extension point, keyed by its
		// plug-in ID.
		settings.setIndividualPluginData(pluginData);
	}
}
