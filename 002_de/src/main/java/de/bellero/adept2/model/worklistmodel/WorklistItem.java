package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;

import java.io.Serializable;
import java.util.Set;
import java.util.UUID;

/**
 * A work item: an entry of worklists that stands for an activity to be done.
 */
public interface WorklistItem extends PluginDataContainer, UserAttributeContainer, Serializable
{
	/**
	 * A delegation of a work item.
	 */
	public interface Delegation extends Serializable
	{
		/** @return the agent who delegated */
		public QualifiedAgent getDelegator();

		/** @return the agents the item was delegated to */
		public Set<QualifiedAgent> getRecipients();

		/**
		 * The comment the delegator gave with the delegation.
		 */
		public String getComment();
	}

	public UUID getID();

	public String getTitle();

	public String getDescription();

	/**
	 * Its reference type tells items for top-level instances from the rest, which WorklistFilters
	 * uses.
	 */
	public ActivityReference getActivityReference();

	public UUID getIconID();

	/** @return the ID of the group of the item, null if it belongs to none */
	public UUID getGroupId();

	public int getPriority();

	/**
	 * 0 is what the individual settings use for an unset due date, so the same reading may apply
	 * here.
	 */
	public long getDueDate();

	public long getEscalationDate();

	public WorklistItemState getState();

	/** @return the agent the item is assigned to, null if not assigned */
	public QualifiedAgent getAssignedAgent();

	/**
	 * Raised by InternalWorklistItem.escalated.
	 */
	public int getCurrentEscalationLevel();

	public long getActivationDate();

	public long getAssignmentDate();

	public long getComplexity();

	/**
	 * Read with getCurrentDelegation, which is null when the item is not delegated.
	 */
	public int getCurrentDelegationLevel();

	/** @return the current delegation, null if the item is not delegated */
	public Delegation getCurrentDelegation();

	/** @return the open enquiry, null if there is none */
	public Enquiry getCurrentEnquiry();

	/** @return the latest replied enquiry, null if there is none */
	public Enquiry getRepliedEnquiry();

	public String getProcessType();

	public String getProcessTemplateVersion();

	public String getProcessTemplateName();

	public String getProcessInstanceName();

	/**
	 * Removes one user attribute by name.
	 */
	public void removeUserAttributeValue(String attributeName);
}
