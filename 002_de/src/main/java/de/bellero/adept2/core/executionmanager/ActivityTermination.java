package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

/**
 * Sub-service of the execution manager that receives the terminations of running activities
 * from the runtime managers.
 */
public interface ActivityTermination
{
	/** The activity finished; its output data are in the data container. */
	public void activityFinished(SessionToken parentSession, EBPInstanceReference activity, DataContainer dataContainer)
			throws InvalidActivityStateException;

	/** The activity was suspended. */
	public void activitySuspended(SessionToken parentSession, EBPInstanceReference activity, DataContainer dataContainer)
			throws InvalidActivityStateException;

	/** The activity was suspended at the given savepoint. */
	public void activitySuspended(SessionToken parentSession, EBPInstanceReference activity, DataContainer dataContainer,
			String savepoint) throws InvalidActivityStateException;

	/** The activity was reset. */
	public void activityReset(SessionToken parentSession, EBPInstanceReference activity) throws InvalidActivityStateException;

	/** The activity was reset to the given savepoint. */
	public void activityResetTo(SessionToken parentSession, EBPInstanceReference activity, String savepoint)
			throws InvalidActivityStateException;

	/** The activity failed. */
	public void activityFailed(SessionToken parentSession, EBPInstanceReference activity, DataContainer dataContainer,
			String errorMessage, String state, long errorCode) throws InvalidActivityStateException;

	/** Writes the data of the activity and records the savepoint. */
	public void flushSavepoint(SessionToken parentSession, EBPInstanceReference activity, DataContainer dataContainer,
			String savepoint) throws InvalidActivityStateException;

	/** Writes the data of the running activity. */
	public void flushDataContainer(SessionToken parentSession, EBPInstanceReference activity, DataContainer dataContainer)
			throws InvalidActivityStateException;
}
