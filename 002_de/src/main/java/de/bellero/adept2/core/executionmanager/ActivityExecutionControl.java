package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;

import java.util.List;

/**
 * Sub-service of the execution manager that controls running activities.
 */
public interface ActivityExecutionControl
{
	/** @return the savepoints of the activity */
	public List<String> getSavepoints(SessionToken parentSession, EBPInstanceReference activity)
			throws InvalidActivityStateException;

	/** Suspends the running activity; @return whether it was suspended */
	public boolean suspendActivity(SessionToken parentSession, EBPInstanceReference activity,
			boolean waitForAcknowledgement, boolean propagate) throws InvalidActivityStateException;

	/** Resets the activity. */
	public void resetActivity(SessionToken parentSession, EBPInstanceReference activity, boolean forceReset)
			throws InvalidActivityStateException, InvalidInstanceStateException;

	/** Resets the activity to its previous savepoint; @return that savepoint */
	public String resetToPrevSavepoint(SessionToken parentSession, EBPInstanceReference activity, boolean forceReset)
			throws InvalidActivityStateException, InvalidInstanceStateException;

	/** Resets the activity to the given savepoint. */
	public void resetActivity(SessionToken parentSession, EBPInstanceReference activity, boolean forceReset,
			String savepoint) throws InvalidActivityStateException, InvalidInstanceStateException;

	/** Aborts the activity. */
	public void abortActivity(SessionToken parentSession, EBPInstanceReference activity, String errorMessage,
			long errorCode, boolean force, boolean propagate) throws InvalidActivityStateException;
}
