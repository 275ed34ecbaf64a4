package de.bellero.adept2.core.runtimemanager.commonimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;

/**
 * Receives how the application executing an activity ended (identified by its execution session)
 * and passes it on to the execution manager of the activity; afterwards the activity is terminated
 * at the activity manager of the runtime manager. The output data of the activity have been written
 * to its data container before. Savepoints of running applications are written to the execution
 * manager as well.
 */
public interface ApplicationSignalling
{
	/**
	 * The application finished the activity.
	 *
	 * @param session
	 *            the session of the call
	 * @param sessionID
	 *            the ID of the execution session
	 * @throws UnknownSessionException
	 *             if the execution session is unknown
	 */
	public void applicationClosed(SessionToken session, String sessionID) throws UnknownSessionException;

	/**
	 * The application suspended the activity.
	 *
	 * @param session
	 *            the session of the call
	 * @param sessionID
	 *            the ID of the execution session
	 * @throws UnknownSessionException
	 *             if the execution session is unknown
	 */
	public void applicationSuspended(SessionToken session, String sessionID) throws UnknownSessionException;

	/**
	 * The application reset the activity.
	 *
	 * @param session
	 *            the session of the call
	 * @param sessionID
	 *            the ID of the execution session
	 * @throws UnknownSessionException
	 *             if the execution session is unknown
	 */
	public void applicationReset(SessionToken session, String sessionID) throws UnknownSessionException;

	/**
	 * The application reset the activity to a savepoint.
	 *
	 * @param session
	 *            the session of the call
	 * @param sessionID
	 *            the ID of the execution session
	 * @param savepoint
	 *            the savepoint, <code>null</code> to reset the activity completely
	 * @param explicitSavepoint
	 *            <code>true</code> if the application named the savepoint, <code>false</code> if it is
	 *            the last savepoint of the activity (reset to the previous savepoint)
	 * @throws UnknownSessionException
	 *             if the execution session is unknown
	 */
	public void applicationResetTo(SessionToken session, String sessionID, String savepoint, boolean explicitSavepoint)
			throws UnknownSessionException;

	/**
	 * The application failed.
	 *
	 * @param session
	 *            the session of the call
	 * @param sessionID
	 *            the ID of the execution session
	 * @param errorMessage
	 *            the error message
	 * @param state
	 *            the state in which the application failed
	 * @param errorCode
	 *            the error code
	 * @throws UnknownSessionException
	 *             if the execution session is unknown
	 */
	public void applicationFailed(SessionToken session, String sessionID, String errorMessage, String state,
			long errorCode) throws UnknownSessionException;

	/**
	 * Writes the output data of the running application with the savepoint to the execution manager
	 * of its activity.
	 *
	 * @param session
	 *            the session of the call
	 * @param sessionID
	 *            the ID of the execution session
	 * @param savepoint
	 *            the savepoint, <code>null</code> to write the data only
	 * @throws UnknownSessionException
	 *             if the execution session is unknown
	 */
	public void flushSavepoint(SessionToken session, String sessionID, String savepoint) throws UnknownSessionException;
}
