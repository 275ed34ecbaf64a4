package de.bellero.adept2.core.executionmanager.instanceexecution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;

import java.net.URI;

/**
 * Interface for notifying a parent process about substantial lifecycle changes of its subprocesses. Such changes are a) finishing a
 * subprocess, b) failing a subprocess, c) suspending a subprocess, d) resuming a subprocess and e) starting the automatic starting of
 * the subprocess.
 */
public interface InstanceNotificationManager {

	/**
	 * Transmits a finish event for a subprocess to the parent instance.
	 * <p>
	 * The method itself puts the finish event of the subprocess at the waiting parent node. It then checks, whether the execution of
	 * the parent continues automatically or not.
	 *
	 * @param session
	 *            the session-token of the caller
	 * @param parent
	 *            parent instance waiting for the subprocess
	 * @param childDC
	 *            data context of the subprocess
	 *
	 * @throws InvalidInstanceStateException
	 *             if the parent instance is in an invalid state and may not be processed
	 */
	void instanceFinished(SessionToken session, ExecutableInstance parent, DataContainer childDC) throws InvalidInstanceStateException;

	/**
	 * Transmits a fail event for a subprocess to the parent instance.
	 * <p>
	 * The method itself puts the fail event of the subprocess at the waiting parent node. It then checks, whether the execution of
	 * the parent is stopped and set to failed or not.
	 *
	 * @param session
	 *            the session-token of the caller
	 * @param parent
	 *            parent instance waiting for the subprocess
	 * @param nodeID
	 *            the node-id which caused the error
	 * @param errorCode
	 *            the fail event which shall be passed to the parent instance
	 * @param errorMessage
	 *            the fail description which shall be passed to the parent instance
	 *
	 * @throws InvalidInstanceStateException
	 *             if the parent instance is in an invalid state and may not be processed
	 */
	void instanceFailed(SessionToken session, ExecutableInstance parent, long nodeID, String errorCode, String errorMessage)
			throws InvalidInstanceStateException;

	/**
	 * Transmits a suspension event for a subprocess to the waiting parent instance.
	 * <p>
	 * The method itself sets the state of the subprocess in the parent to suspended. It then checks, whether the execution of the
	 * parent is stopped and set to suspended or not.
	 *
	 * @param session
	 *            the session-token of the caller
	 * @param parentInstance
	 *            parent instance waiting for the subprocess
	 *
	 * @throws InvalidInstanceStateException
	 *             if the parent instance is in an invalid state and may not be processed
	 */
	void instanceSuspended(SessionToken session, ExecutableInstance parentInstance) throws InvalidInstanceStateException;

	/**
	 * Transmits a resume event for a subprocess to the parent instance.
	 * <p>
	 * The method itself sets the state of the subprocess in the parent back to running. OPtionally, if the state of the parent was
	 * previously set to suspended because of this subprocess, the method resumes the parent as well.
	 *
	 * @param session
	 *            the session-token of the caller
	 * @param parentInstance
	 *            parent instance waiting for the subprocess
	 * @param resumedNodeIds
	 *            {@code null} or the {@link Node}s that shall be resumed
	 *
	 * @throws InvalidInstanceStateException
	 *             if the parent instance is in an invalid state and may not be processed
	 */
	void instanceResumed(SessionToken session, ExecutableInstance parentInstance, URI[] resumedNodeIds) throws InvalidInstanceStateException;

	/**
	 * Transmits that the automatic start of the subprocess is pending to the parent instance.
	 *
	 * @param session
	 *            the session-token of the caller
	 * @param grandParentInstRef
	 *            the parent of the parent
	 * @param autoStartTime
	 *            {@link Calendar#getTimeInMillis point in time} of or short after the automatic start of the subprocess
	 * @param userAccount
	 *            {@link QualifiedAgent Qualified agent} for pre-assignment of actual agent in automatic start
	 * @param roles
	 *            {@link URI}s of {@link Role roles} that shall be relevant for the actual agent in automatic start
	 * @param autoStartOnce
	 *            whether the process is (autonomously) started once or repeatedly (with the given start times) after started instance
	 *            has finished
	 */
	void instanceAutoStartPending(SessionToken session, EBPInstanceReference grandParentInstRef, long autoStartTime,
			QualifiedAgent userAccount, URI[] roles, boolean autoStartOnce);

}
