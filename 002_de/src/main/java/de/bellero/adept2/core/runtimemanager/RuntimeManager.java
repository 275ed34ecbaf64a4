package de.bellero.adept2.core.runtimemanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.Vote;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.util.Map;

/**
 * The runtime manager executes the activities the execution manager starts at it: it loads the
 * executable component of an activity, runs it and reports its termination.
 */
@ProxyAllow
public interface RuntimeManager extends ADEPT2Service
{
	/** @return whether the execution manager should announce automatic starts instead of starting at once */
	public boolean preferAutoStartNotification();

	/** Logs the agent of the session on; activities of the agent may be started afterwards. */
	public void logon(SessionToken session, ClientSessionFactory clientSessionFactory);

	/** Replaces the session factory of the logged on agent. */
	public void updateClientSessionFactory(SessionToken session, ClientSessionFactory clientSessionFactory);

	/**
	 * Logs the agent off and terminates its running activities.
	 *
	 * @return the activities terminated and the state they ended in
	 */
	public Map<EBPInstanceReference, NodeState> logoffAndTerminateActivities(SessionToken session, QualifiedAgent agent,
			boolean forceTermination);

	/** Starts the activity. */
	public void startActivity(SessionToken session, EBPInstanceReference ebpInstanceReference,
			ExecutionContext executionContext) throws AgentUnknownException;

	/** Resumes the suspended activity. */
	public void resumeActivity(SessionToken session, EBPInstanceReference ebpInstanceReference,
			ExecutionContext executionContext) throws AgentUnknownException;

	/** First phase of the commit of the activity. */
	public Vote prepareCommit(SessionToken session, EBPInstanceReference ebpInstanceReference);

	/** Commits the activity. */
	public void commit(SessionToken session, EBPInstanceReference ebpInstanceReference);

	/** Rolls the activity back. */
	public void rollbackActivity(SessionToken session, EBPInstanceReference ebpInstanceReference);

	/** @return the sub-service that controls the running activities */
	public ExecutionControlManager getExecutionControlManager();

	/** @return the sub-service that starts activities and returns their GUI context */
	public SynchronousActivityStarting getSynchronousActivityStarting();
}
