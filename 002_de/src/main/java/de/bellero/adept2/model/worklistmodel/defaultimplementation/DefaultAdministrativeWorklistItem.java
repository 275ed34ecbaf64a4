/*
 * Holds a work item as an administrator sees it. On top of the common item it keeps the worklists
 * the item is on, the staff assignment rule, the handling procedure IDs, the delegation history,
 * the enquiry stack and the attached data context. The constructor copies the arrays and lists it
 * gets and turns null ones into empty ones. After that the copies only leave the object as clones
 * or read-only views. The current delegation and current enquiry are not stored separately; each
 * is read from the last entry of its list.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Default implementation of {@link AdministrativeWorklistItem}: a copy of a work item for an
 * administrator.
 */
public class DefaultAdministrativeWorklistItem extends DefaultWorklistItem implements AdministrativeWorklistItem
{
	private static final long serialVersionUID = 1L;

	private final UUID[] worklistIDs;
	private final String staffAssignmentRule;
	private final String escalationHandlingProcedureID;
	private final String distributionHandlingProcedureID;
	private final String delegationHandlingProcedureID;
	private final ArrayList<WorklistItem.Delegation> delegationHistory;
	private final ArrayList<Enquiry> enquiryStack;
	private final ParameterDataContext attachedDataContext;

	public DefaultAdministrativeWorklistItem(UUID id, UUID[] worklistIDs, String title, String description,
			ActivityReference activityReference, UUID iconId, UUID groupId, int priority, long escalationDate,
			long dueDate, WorklistItemState state, QualifiedAgent assignedAgent, int currentEscalationLevel,
			String escalationHandlingProcedureID, String distributionHandlingProcedureID, String staffAssignmentRule,
			long activationDate, long assignmentDate, long complexity, int currentDelegationLevel,
			List<WorklistItem.Delegation> delegationHistory, String delegationHandlingProcedureID,
			Enquiry repliedEnquiry, List<Enquiry> enquiryStack, String processType, String processTemplateVersion,
			String processTemplateName, String processInstanceName, ParameterDataContext attachedDataContext,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			Map<String, String> userAttributes)
	{
		super(id, title, description, activityReference, iconId, groupId, priority, dueDate, escalationDate, state,
				assignedAgent, currentEscalationLevel, activationDate, assignmentDate, complexity,
				currentDelegationLevel, repliedEnquiry, processType, processTemplateVersion, processTemplateName,
				processInstanceName, supportedPlugins, pluginDatas, userAttributes);
		// A null array becomes an empty one, and a given array is cloned so later changes by the
		// caller do not reach this item.
		this.worklistIDs = null == worklistIDs ? new UUID[0] : worklistIDs.clone();
		this.staffAssignmentRule = staffAssignmentRule;
		this.escalationHandlingProcedureID = escalationHandlingProcedureID;
		this.distributionHandlingProcedureID = distributionHandlingProcedureID;
		this.delegationHandlingProcedureID = delegationHandlingProcedureID;
		// Both lists are copied, and null becomes an empty list, so the getters and the "current"
		// lookups below never meet null.
		this.delegationHistory = null == delegationHistory ? new ArrayList<>() : new ArrayList<>(delegationHistory);
		this.enquiryStack = null == enquiryStack ? new ArrayList<>() : new ArrayList<>(enquiryStack);
		this.attachedDataContext = attachedDataContext;
	}

	@Override
	public UUID[] getWorklistIDs()
	{
		// A fresh clone on each call keeps callers from changing the stored worklist IDs.
		return worklistIDs.clone();
	}

	@Override
	public String getStaffAssignmentRule()
	{
		return staffAssignmentRule;
	}

	@Override
	public String getEscalationHandlingProcedureID()
	{
		return escalationHandlingProcedureID;
	}

	@Override
	public String getDistributionHandlingProcedureID()
	{
		return distributionHandlingProcedureID;
	}

	@Override
	public String getDelegationHandlingProcedureID()
	{
		return delegationHandlingProcedureID;
	}

	@Override
	public List<WorklistItem.Delegation> getDelegationHistory()
	{
		// A read-only view of the stored list, not a copy; callers cannot add to it through this
		// view.
		return Collections.unmodifiableList(delegationHistory);
	}

	@Override
	public List<Enquiry> getEnquiryStack()
	{
		return Collections.unmodifiableList(enquiryStack);
	}

	@Override
	public ParameterDataContext getAttachedDataContext()
	{
		return attachedDataContext;
	}

	/** @return the latest delegation, null if there is none */
	@Override
	public WorklistItem.Delegation getCurrentDelegation()
	{
		// The last entry of the history is taken as the latest delegation; with an empty history
		// the result is null rather than an index error.
		return delegationHistory.isEmpty() ? null : delegationHistory.get(delegationHistory.size() - 1);
	}

	/** @return the open enquiry (the top of the stack), null if there is none */
	@Override
	public Enquiry getCurrentEnquiry()
	{
		// The enquiry stack grows at its end, so its last element is the open enquiry; e.g. with
		// two stacked enquiries, index 1 is returned.
		return enquiryStack.isEmpty() ? null : enquiryStack.get(enquiryStack.size() - 1);
	}
}
