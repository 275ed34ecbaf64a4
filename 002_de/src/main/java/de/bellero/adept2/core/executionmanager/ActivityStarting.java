package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.util.types.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sub-service of the execution manager that selects, starts and resumes activities and handles
 * the enquiries about activities.
 */
public interface ActivityStarting
{
	/** Selects the activity for the agent of the session. */
	public void selectActivity(SessionToken parentSession, EBPInstanceReference activity)
			throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException;

	/** Deselects an activity selected before. */
	public void deselectActivity(SessionToken parentSession, EBPInstanceReference activity)
			throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException;

	/** Starts the activity at its runtime manager in the given execution mode. */
	public void startActivity(SessionToken parentSession, EBPInstanceReference activity, ExecutionMode executionMode)
			throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException, AgentUnknownException;

	/** Resumes a suspended activity. */
	public void resumeActivity(SessionToken parentSession, EBPInstanceReference activity)
			throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException, AgentUnknownException;

	/** @return the agents an enquiry about the activity can be sent to */
	public Set<QualifiedAgent> getEnquiryRecipients(SessionToken parentSession, EBPInstanceReference activity);

	/** @return the agents an enquiry about the activity can be sent to, as remote iterator */
	public RemoteIterator<List<QualifiedAgent>> getEnquiryRecipientsIterator(SessionToken parentSession,
			EBPInstanceReference activity);

	/** Sends an enquiry about the activity to the given recipients. */
	public void enquireActivity(SessionToken parentSession, EBPInstanceReference activity, Set<QualifiedAgent> recipients,
			String question) throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException;

	/** Replies to the open enquiry of the activity. */
	public void replyEnquiry(SessionToken parentSession, EBPInstanceReference activity, String reply)
			throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException;

	/** @return the execution context of a running activity, for clients that run the activity themselves */
	public ExecutionContext getExecutionContext(SessionToken parentSession, EBPInstanceReference activity)
			throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException;

	/** @return the execution contexts of the activities and the failures of those for which none could be given */
	public Pair<Map<EBPInstanceReference, ExecutionContext>, Map<EBPInstanceReference, Throwable>> getExecutionContexts(
			SessionToken parentSession, Collection<EBPInstanceReference> activities);
}
