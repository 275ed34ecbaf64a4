package de.bellero.adept2.core.runtimemanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ActivityState.State;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.util.types.SerialisablePair;

import java.util.List;
import java.util.Map;

/**
 * Sub-service of a runtime manager that controls its running activities.
 */
public interface ExecutionControlManager
{
	/** @return the execution control properties of the activity */
	public ExecutionControlProperties getExecutionControlProperties(SessionToken session, EBPInstanceReference activity);

	/** Asks the activity to suspend; propagate passes the request on to sub-processes. */
	public void suspendActivity(SessionToken session, EBPInstanceReference activity, boolean propagate);

	/** Asks the activity to finish. */
	public void finishActivity(SessionToken session, EBPInstanceReference activity);

	/** Asks the activity to reset. */
	public void resetActivity(SessionToken session, EBPInstanceReference activity);

	/**
	 * Aborts the activity: it is asked to close and killed if it does not terminate in time.
	 *
	 * @return whether the activity terminated within the time to respond
	 */
	public boolean abortActivity(SessionToken session, EBPInstanceReference activity, long timeToRespond,
			boolean propagate);

	/** Sends a signal to the activity. */
	public void sendSignalToActivity(SessionToken session, EBPInstanceReference activity, int signal);

	/** @return the state of the activity, or null if it is not known */
	public ActivityState getActivityState(SessionToken session, EBPInstanceReference activity);

	/** @return the activities of the agent of the session in the given states */
	public Map<EBPInstanceReference, ActivityState> getActivities(SessionToken session, State... states);

	/**
	 * Same selection as getActivities, but delivered through a remote iterator as lists of
	 * activity and state pairs.
	 */
	public RemoteIterator<List<SerialisablePair<EBPInstanceReference, ActivityState>>> getActivitiesIterator(
			SessionToken session, State... states);

	/** @return all activities of the runtime manager in the given states */
	public Map<EBPInstanceReference, ActivityState> getAllActivities(SessionToken session, State... states);

	/**
	 * Same selection as getAllActivities, covering all activities of the runtime manager rather
	 * than only those of the session's agent, delivered through a remote iterator in lists.
	 */
	public RemoteIterator<List<SerialisablePair<EBPInstanceReference, ActivityState>>> getAllActivitiesIterator(
			SessionToken session, State... states);

	/**
	 * Waits until the activity terminated.
	 *
	 * @return the state of the terminated activity, or null if it did not terminate in time
	 */
	public ActivityState waitForTermination(SessionToken session, EBPInstanceReference activity, long timeToRespond)
			throws InterruptedException;
}
