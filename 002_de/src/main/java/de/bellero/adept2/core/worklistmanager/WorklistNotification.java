/*
 * Declares the callbacks through which activities reach a worklist manager: adding, assigning,
 * state updates, enquiries, suppression, promotion and removal, most keyed by an
 * EBPInstanceReference. Calls with an initialUpdate flag mark whether they belong to the replay of
 * open activities, which ends with initialUpdateComplete or initialUpdateFailed.
 */
package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

/**
 * Notification of a worklist manager by the execution manager about its activities.
 */
public interface WorklistNotification
{
	/**
	 * Carries the node state, the sar and the suppressed flag of a new activity.
	 */
	public void addActivity(ExecutableBusinessProcessInstance ebpInstance, ProcessConstants.NodeState state,
			boolean suppressed, EBPInstanceReference activity, String sar, boolean initialUpdate);

	/**
	 * Works like addActivity but also names the agent the activity goes to.
	 */
	public void addAndAssignActivity(ExecutableBusinessProcessInstance ebpInstance, ProcessConstants.NodeState state,
			boolean suppressed, EBPInstanceReference activity, String sar, QualifiedAgent agent, boolean initialUpdate);

	public void assignAndUpdateActivity(EBPInstanceReference activity, ProcessConstants.NodeState state,
			QualifiedAgent agent);

	public void removeActivity(EBPInstanceReference activity);

	public void updateActivityState(EBPInstanceReference activity, ProcessConstants.NodeState state);

	/**
	 * Unlike removeActivity, it names no single activity.
	 */
	public void removeAllActivities();

	public void enquireActivity(EBPInstanceReference activity, Enquiry enquiry, boolean initialUpdate);

	public void replyEnquiry(EBPInstanceReference activity, Enquiry enquiry, boolean initialUpdate);

	public void suppressActivity(EBPInstanceReference activity, boolean initialUpdate);

	public void promoteActivity(EBPInstanceReference activity, ProcessConstants.NodeState state,
			String staffAssignmentRule, QualifiedAgent agent);

	/** The replay of the open activities after registration is complete. */
	public void initialUpdateComplete();

	/** The replay of the open activities after registration failed. */
	public void initialUpdateFailed();

	/**
	 * Alone among these calls, it takes a session token and returns a result.
	 */
	public boolean isOnWorklist(SessionToken session, EBPInstanceReference activity, QualifiedAgent agent);
}
