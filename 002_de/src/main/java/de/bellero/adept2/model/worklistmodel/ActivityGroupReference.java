/*
 * Identifies a group of activities by its ID and carries the group's name and execution context
 * plus user attributes. Equality and hash code depend only on the group ID.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.defaultimplementation.SerialisableUserAttributeContainer;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * The reference of a grouping work item to the group of activities it stands for.
 */
public class ActivityGroupReference extends SerialisableUserAttributeContainer implements GroupActivityReference
{
	private static final long serialVersionUID = 1L;

	private final UUID groupId;
	private final String groupName;
	private final String groupExecutionContext;

	public ActivityGroupReference(UUID groupId, String groupName, String groupExecutionContext,
			Map<String, String> userAttributes)
	{
		super(userAttributes);
		this.groupId = groupId;
		this.groupName = groupName;
		this.groupExecutionContext = groupExecutionContext;
	}

	/**
	 * @return "de.bellero.ActivityGroupReference" (grouping items are recognised by this string)
	 */
	@Override
	public String getActivityReferenceType()
	{
		return "de.bellero.ActivityGroupReference";
	}

	@Override
	public UUID getGroupId()
	{
		return groupId;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getGroupExecutionContext()
	{
		return groupExecutionContext;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Only another ActivityGroupReference can be equal. Name, execution context and user
		// attributes are ignored, so two references with one ID but different names are equal. Two
		// null IDs count as equal through Objects.equals.
		return this == obj || obj instanceof ActivityGroupReference
				&& Objects.equals(groupId, ((ActivityGroupReference) obj).groupId);
	}

	@Override
	public int hashCode()
	{
		// Uses only groupId, as equals does; a null ID gives 0.
		return Objects.hashCode(groupId);
	}

	@Override
	public String toString()
	{
		return "group " + groupName + " (" + groupId + ")";
	}
}
