/*
 * Holds the attributes shared by every kind of work item and returns them through the WorklistItem
 * getters. Subclasses pass all values in through the protected constructor, which first hands the
 * plugin and user attribute maps to DefaultPluginDataContainer. Identity rests on the ID alone:
 * equals accepts any WorklistItem with an equal ID, and hashCode hashes only that ID, so items
 * that differ in title or state but share an ID are equal. The ID, activity, icon, group,
 * activation date, complexity and template data are final; the other fields stay non-final and
 * protected, so subclasses can change them.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Base of the work item implementations: the attributes every work item has.
 */
public abstract class DefaultWorklistItem extends DefaultPluginDataContainer implements WorklistItem
{
	private static final long serialVersionUID = 1L;

	/**
	 * Sole key of equals and hashCode; being final, it cannot change while the item sits in a
	 * hash-based collection.
	 */
	protected final UUID id;
	protected String title;
	protected String description;
	protected final ActivityReference activityReference;
	protected final UUID iconId;
	protected final UUID groupId;
	protected int priority;
	protected long dueDate;
	protected long escalationDate;
	protected WorklistItemState state;
	protected QualifiedAgent assignedAgent;
	/**
	 * Filled from the constructor's currentEscalationLevel parameter and returned by
	 * getCurrentEscalationLevel, despite the shorter field name.
	 */
	protected int escalationLevel;
	protected final long activationDate;
	protected long assignmentDate;
	protected final long complexity;
	protected int currentDelegationLevel;
	protected Enquiry repliedEnquiry;
	protected final String processType;
	protected final String processTemplateVersion;
	protected final String processTemplateName;
	protected String processInstanceName;

	protected DefaultWorklistItem(UUID id, String title, String description, ActivityReference activityReference,
			UUID iconId, UUID groupId, int priority, long dueDate, long escalationDate, WorklistItemState state,
			QualifiedAgent assignedAgent, int currentEscalationLevel, long activationDate, long assignmentDate,
			long complexity, int currentDelegationLevel, Enquiry repliedEnquiry, String processType,
			String processTemplateVersion, String processTemplateName, String processInstanceName,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			Map<String, String> userAttributes)
	{
		// The superclass must be initialised first, so the maps go up before any field of this
		// class is set; the fields below store each argument as given, without null checks.
		super(supportedPlugins, pluginDatas, userAttributes);
		this.id = id;
		this.title = title;
		this.description = description;
		this.activityReference = activityReference;
		this.iconId = iconId;
		this.groupId = groupId;
		this.priority = priority;
		this.dueDate = dueDate;
		this.escalationDate = escalationDate;
		this.state = state;
		this.assignedAgent = assignedAgent;
		this.escalationLevel = currentEscalationLevel;
		this.activationDate = activationDate;
		this.assignmentDate = assignmentDate;
		this.complexity = complexity;
		this.currentDelegationLevel = currentDelegationLevel;
		this.repliedEnquiry = repliedEnquiry;
		this.processType = processType;
		this.processTemplateVersion = processTemplateVersion;
		this.processTemplateName = processTemplateName;
		this.processInstanceName = processInstanceName;
	}

	@Override
	public UUID getID()
	{
		return id;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public ActivityReference getActivityReference()
	{
		return activityReference;
	}

	@Override
	public UUID getIconID()
	{
		return iconId;
	}

	@Override
	public UUID getGroupId()
	{
		return groupId;
	}

	@Override
	public int getPriority()
	{
		return priority;
	}

	@Override
	public long getDueDate()
	{
		return dueDate;
	}

	@Override
	public long getEscalationDate()
	{
		return escalationDate;
	}

	@Override
	public WorklistItemState getState()
	{
		return state;
	}

	@Override
	public QualifiedAgent getAssignedAgent()
	{
		return assignedAgent;
	}

	@Override
	public int getCurrentEscalationLevel()
	{
		return escalationLevel;
	}

	@Override
	public long getActivationDate()
	{
		return activationDate;
	}

	@Override
	public long getAssignmentDate()
	{
		return assignmentDate;
	}

	@Override
	public long getComplexity()
	{
		return complexity;
	}

	@Override
	public int getCurrentDelegationLevel()
	{
		return currentDelegationLevel;
	}

	@Override
	public Enquiry getRepliedEnquiry()
	{
		return repliedEnquiry;
	}

	@Override
	public String getProcessType()
	{
		return processType;
	}

	@Override
	public String getProcessTemplateVersion()
	{
		return processTemplateVersion;
	}

	@Override
	public String getProcessTemplateName()
	{
		return processTemplateName;
	}

	@Override
	public String getProcessInstanceName()
	{
		return processInstanceName;
	}

	/** Items are equal when they have the same ID. */
	@Override
	public boolean equals(Object obj)
	{
		// Tests against the interface rather than this class, so any WorklistItem implementation
		// with the same ID counts as equal; Objects.equals also makes two items with null IDs
		// equal.
		return this == obj || obj instanceof WorklistItem && Objects.equals(id, ((WorklistItem) obj).getID());
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals because only the ID is hashed; a null ID hashes to 0.
		return Objects.hashCode(id);
	}

	@Override
	public String toString()
	{
		// getSimpleName gives the concrete subclass's name, not this abstract base.
		return getClass().getSimpleName() + "[" + id + ", " + title + ", " + state + ", " + activityReference + "]";
	}
}
