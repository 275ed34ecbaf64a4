/*
 * Declares the calls through which an external client reports the progress of its task in an
 * execution session; each call names the session by token and ID and may throw
 * UnknownSessionException.
 */
package de.bellero.adept2.core.runtimeservice;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.runtimeenvironment.TaskState;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;

/**
 * Sub-service of the runtime service through which an external client reports the progress of
 * its activity.
 */
public interface RemoteProgressMonitor
{
	public void beginTask(SessionToken token, String sessionID) throws UnknownSessionException;

	/**
	 * Same as beginTask above, but it also gives the overall number of work units.
	 */
	public void beginTask(SessionToken token, String sessionID, int overallWorkUnits) throws UnknownSessionException;

	public void progress(SessionToken token, String sessionID) throws UnknownSessionException;

	public void endTask(SessionToken token, String sessionID) throws UnknownSessionException;

	/**
	 * Sets the task state directly instead of going through begin, progress and end.
	 */
	public void setTaskState(SessionToken token, String sessionID, TaskState taskState) throws UnknownSessionException;
}
