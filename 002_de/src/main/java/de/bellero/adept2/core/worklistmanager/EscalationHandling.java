package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Plug-in ("EscalationHandling") that is called when the deadline of a work item is reached.
 */
public interface EscalationHandling
{
	/**
	 * The measures an escalation handling may take on work items.
	 */
	public interface EscalationMeasures
	{
		/**
		 * deadlineReached gets these measures, so an escalation handling changes items only
		 * through them, using the session passed there.
		 */
		public void setDueDate(SessionToken session, WorklistItem worklistItem, long dueDate);

		public void setPriority(SessionToken session, WorklistItem worklistItem, int priority);

		/**
		 * escalationDate and escalationHandlingProcedureID are set together, so a new date always
		 * comes with the ID of the handling to use.
		 */
		public void setEscalation(SessionToken session, WorklistItem worklistItem, long escalationDate,
				String escalationHandlingProcedureID);

		/**
		 * Takes a ClientWorklistItem, unlike the other measures, because individual settings
		 * belong to a client item.
		 */
		public void updateIndividualSettings(SessionToken session, ClientWorklistItem worklistItem);

		public void updatePluginData(SessionToken session, WorklistItem worklistItem, PluginData pluginData);

		public void updateUserAttributes(SessionToken session, WorklistItem worklistItem);

		/**
		 * The delegation measures mirror DelegationManager. Here getDelegationRecipients declares
		 * no checked exception, so a handling need not catch InternalServiceException.
		 */
		public void delegateWorkItem(SessionToken session, UUID itemId, Set<QualifiedAgent> to, String comment)
				throws InvalidWorklistItemStateException;

		public void delegateBack(SessionToken session, UUID itemId, String reply) throws InvalidWorklistItemStateException;

		public Set<QualifiedAgent> getDelegationRecipients(SessionToken session, UUID itemId);

		public RemoteIterator<List<QualifiedAgent>> getDelegationRecipientsIterator(SessionToken session, UUID itemId);
	}

	/** @return the ID of the plug-in */
	public String getID();

	/**
	 * The deadline of the item is reached.
	 *
	 * @param item the overdue item
	 * @param staffAssignmentRule its staff assignment rule
	 * @param deadline the deadline reached
	 * @param measures the measures the handling may take
	 * @param session the session to take them with
	 * @param orgModel the org model's policy resolution
	 */
	public void deadlineReached(WorklistItem item, String staffAssignmentRule, long deadline, EscalationMeasures measures,
			SessionToken session, PolicyResolution orgModel);
}
