package de.bellero.adept2.core.runtimeservice;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

/**
 * Execution control of the activities running in external clients; the requests are sent as
 * messages and the calls wait for the acknowledgement.
 */
public interface RemoteExecutionControlManager extends ExecutionControlManager
{
	/** @return whether the client acknowledged the suspension within the timeout, null if unknown */
	public Boolean suspendActivity(SessionToken session, EBPInstanceReference activity, long timeout)
			throws InterruptedException;

	/**
	 * As for suspendActivity: true or false depending on whether the client acknowledged within
	 * the timeout, and null if unknown.
	 */
	public Boolean finishActivity(SessionToken session, EBPInstanceReference activity, long timeout)
			throws InterruptedException;

	/**
	 * Same contract as finishActivity, for a reset.
	 */
	public Boolean resetActivity(SessionToken session, EBPInstanceReference activity, long timeout)
			throws InterruptedException;

	/**
	 * Same contract, for passing the signal to the activity.
	 */
	public Boolean sendSignalToActivity(SessionToken session, EBPInstanceReference activity, int signal, long timeout)
			throws InterruptedException;
}
