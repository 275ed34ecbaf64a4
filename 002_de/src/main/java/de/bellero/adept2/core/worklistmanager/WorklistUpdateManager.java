package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Sub-service of the worklist manager that creates client worklists and keeps them up to date,
 * and that manages absences and mail notification of the agents.
 */
public interface WorklistUpdateManager
{
	/**
	 * The absence of an agent: the period and the rule that selects the substitutes.
	 */
	public interface AbsenceInformation extends Serializable
	{
		/**
		 * Implementations must be Serializable, because this interface extends it.
		 * DefaultAbsenceInformation keeps all four values in final fields.
		 */
		public QualifiedAgent getAbsentee();

		/**
		 * The begin of the period, as passed as from to setAbsent. The unit is whatever the caller
		 * of setAbsent uses.
		 */
		public long getFromDate();

		/**
		 * The end of the period, as passed as to to setAbsent, in the same unit as getFromDate.
		 */
		public long getToDate();

		/**
		 * The rule that selects the substitutes, as passed to setAbsent.
		 */
		public String getSubstitutionRule();
	}

	/** Registers the client worklist for push updates. */
	public void addUpdateableClientWorklist(SessionToken session, ClientWorklist clientWorklist);

	/** Unregisters the client worklist from push updates. */
	public void removeUpdateableClientWorklist(SessionToken session, ClientWorklist clientWorklist);

	/** @return whether the client worklist with the given ID is registered for updates */
	public boolean isRegisteredForUpdates(SessionToken session, UUID worklistId, long clientWorklistId);

	/** @return the changes of the worklist since the given revision */
	public WorklistUpdate getWorklistUpdates(SessionToken session, UUID worklistID, WorklistRevision sinceRevision,
			Filter worklistFilter);

	/** @return the changes of the worklist since the given revision, to be fetched piecewise */
	public IncrementalWorklistUpdate getWorklistUpdatesIncrementally(SessionToken session, UUID worklistID,
			WorklistRevision sinceRevision, Filter worklistFilter);

	/** Rejects the work item for the worklist. */
	public void rejectWorklistItem(SessionToken session, UUID worklistId, UUID itemId);

	/** Creates a client worklist of the worklist. */
	public ClientWorklist createClientWorklist(SessionToken session, UUID worklistID,
			WorklistUpdateConfiguration configuration, boolean emptyWorklist);

	/** Logs the agent of the session on and creates a client worklist of its worklist. */
	public ClientWorklist logonAndCreateClientWorklist(SessionToken session, WorklistUpdateConfiguration configuration,
			boolean emptyWorklist);

	/** Stores the individual settings of the client item; @return whether they were stored */
	public boolean updateIndividualSettings(SessionToken session, ClientWorklistItem clientItem);

	/** @return the data context attached to the work item */
	public ParameterDataContext getAttachedDataContext(SessionToken session, UUID worklistItemID);

	/** @return the resources attached to the work item */
	public List<ResourceInstance> getAttachedResources(SessionToken session, UUID worklistItemId);

	/** @return the agents the agent of the session may mark absent */
	public Set<QualifiedAgent> getPossibleAbsentees(SessionToken session);

	/**
	 * The list-wise counterpart of getPossibleAbsentees, read through a remote iterator.
	 */
	public RemoteIterator<List<QualifiedAgent>> getPossibleAbsenteesIterator(SessionToken session);

	/** Marks the agent absent for the period, with the rule that selects the substitutes. */
	public void setAbsent(SessionToken session, QualifiedAgent absentee, long from, long to, String substitutionRule);

	/** Drops the absence of the agent. */
	public void dropAbsence(SessionToken session, QualifiedAgent absentee);

	/** Marks the agent present. */
	public void setPresent(SessionToken session, QualifiedAgent absentee);

	/** @return the absence of the agent, or null */
	public AbsenceInformation getAbsenceInformation(SessionToken session, QualifiedAgent absentee);

	/** Switches the mail notification of the agent about its worklist on or off. */
	public void setMailNotification(SessionToken session, RichAgent mailReceiver, boolean mailNotify,
			WorklistUpdateConfiguration configuration);

	/** @return the configuration of the mail notification of the agent, or null */
	public WorklistUpdateConfiguration getMailNotificationInformation(SessionToken session, QualifiedAgent mailReceiver);
}
