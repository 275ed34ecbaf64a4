package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.defaultimplementation.instanceexecution.InstanceExecution;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;

import java.net.URI;

/**
 * Handling of the start and end nodes of a process instance.
 */
public interface StartEndNodeHandling
{
	/**
	 * Implements the behavior of a start activity
	 * 
	 * Activates outgoing edge of the start node and triggers execution of the next activities.
	 * 
	 * @param session
	 *          the session token
	 * @param executionContext
	 *          the execution context
	 * @param activityInstance
	 *          the start node's activity instance
	 * @param insExec
	 *          the executable instance
	 */
	public void activateAndExecuteStartNode(
			SessionToken session,
			ExecutionContext executionContext, ExecutableInstance activityInstance,
			InstanceExecution insExec);

	/**
	 * Act for the begin of the start node execution
	 * 
	 * Stores the executed activity instance in the runtime database and sets the activity's state to {@link ProcessConstants.ActivityState#FIRED}
	 * 
	 * @param sessionToken
	 * 					session token of the current session
	 * @param systemSessionToken
	 * 					system session token for internal db requests for fault tolerance of crashes
	 * @param access
	 * 					set of data accesses, empty for start nodes, but can be present for, e.g., inserted start nodes
	 * @param ebpInstanceRef
	 * 					reference to the business process instance the activity belongs to
	 * @param executionMode
	 * 					indicates how this activity will be executed
	 * @param idc
	 * 					input data container
	 * @throws InvalidActivityStateException
	 */
	public void executeStartActivity(final SessionToken sessionToken, final SessionToken systemSessionToken,
			URI []access, final EBPInstanceReference ebpInstanceRef, ProcessConstants.ExecutionMode executionMode, DataContainer idc)
					throws InvalidActivityStateException;

	/**
	 * Act when the end activity node is activated
	 * 
	 * Sets the activity to selected and enqueues events as required.
	 * 
	 * @param session
	 * 					the current session token
	 * @param iRef
	 * 					reference to the business process instance
	 */
	public void endActivityIsActivated(final SessionToken session, final EBPInstanceReference iRef);

	/**
	 * Completes the end node's activity making the activity's state {@link ProcessConstants.ActivityState#COMPLETED}
	 * 
	 * @param sessionToken
	 * 					session token for all validations by the database
	 * @param ebpInstanceRef
	 * 					reference to the business process instance the activity belongs to
	 * @param executionMode
	 * 					indicates how this activity will be executed
	 * @throws InvalidActivityStateException
	 * @throws InvalidInstanceStateException
	 */
	public void executeEndActivity(final SessionToken sessionToken, final EBPInstanceReference ebpInstanceRef,
			ProcessConstants.ExecutionMode executionMode)
					throws InvalidActivityStateException, InvalidInstanceStateException;
}
