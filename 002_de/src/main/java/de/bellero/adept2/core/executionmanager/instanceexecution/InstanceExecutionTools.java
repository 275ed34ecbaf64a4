package de.bellero.adept2.core.executionmanager.instanceexecution;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.InstanceProperties;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceMigrationStatus;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.LoggerTools;

import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class for recurrent actions/checks related to the instance execution and instance execution status.
 */
public final class InstanceExecutionTools {

	private static final Logger logger = LoggerTools.getLogger(InstanceExecutionTools.class);

	/**
	 * Returns whether the given instance is the child of the
	 * given parent.
	 *
	 * @param childId
	 *            the child-ID to test
	 *
	 * @param parent
	 *            the parent process instance
	 *
	 * @param nodeId
	 *            the parent's node-ID associated with the child
	 *
	 * @return {@code true} if the instance with the given instance-ID is
	 *         associated a an instantiated external process to the given
	 *         parent-process-instance/node-ID
	 */
	@SuppressWarnings("javadoc")
	public static boolean isRelated(UUID childId, Instance parent, int nodeId) {
		/*
		 * Important note: A node is associated with an (existing or already executed) instance if and only if there is a
		 * related instance ID stored for this node in the parent process. Since one node can be associated with
		 * different instances per iteration, one also needs to check the related instance ID for correspondence.
		 */
		return parent.getTemplate().getNode(nodeId) != null && !isOrphan(childId, parent, nodeId) && !isForked(parent, nodeId);
	}

	/**
	 * Same test as the three-argument version, but orphan status is checked only against the
	 * children of the given node iteration; the fork check does not depend on the iteration.
	 */
	@SuppressWarnings("javadoc")
	public static boolean isRelated(UUID childId, Instance parent, int nodeId, int nodeIteration) {
		/*
		 * Important note: A node is associated with an (existing or already executed) instance if and only if there is a
		 * related instance ID stored for this node in the parent process. Since one node can be associated with
		 * different instances per iteration, one also needs to check the related instance ID for correspondence.
		 */
		return parent.getTemplate().getNode(nodeId) != null && !isOrphan(childId, parent, nodeId, nodeIteration) && !isForked(parent, nodeId);
	}

	/**
	 * Checks if the execution of a node referencing an external process was forked or not.
	 *
	 * @param parent
	 *            the executing instance
	 *
	 * @param nodeID
	 *            the node-ID
	 *
	 * @return {@code true} if the given node id is forked, else {@code false}
	 */
	public static boolean isForked(Instance parent, int nodeID) {
		// initially assume everything to be fine
		boolean ret = false;

		Node node = parent.getTemplate().getNode(nodeID);
		// An unknown node ID is not treated as an error; it simply counts as not forked.
		if (node != null) {
			// check whether a referenced subprocess should be forked
			ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
			// The cast only runs when the instanceof test is true, because && stops at the first
			// false operand.
			ret = ebp instanceof ReferencedProcess && ((ReferencedProcess) ebp).fork();

			// if no fork flag was provided, we need to check for "Variable Fork" in VariableParallelismEBPs
			if (!ret && ebp instanceof VariableParallelismEBP) {
				LightWeightProcess lwp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
				if (lwp instanceof ReferencedProcess) {
					ret = ((ReferencedProcess) lwp).fork();
				}
			}
		}

		return ret;
	}

	/**
	 * Deduces whether the passed child-ID leads to a child process started by the given parent process template and
	 * node ID.
	 *
	 * @param childID
	 *            the instance being checked for orphanity
	 * @param parent
	 *            the potential parent of the passed child process
	 * @param parentNodeID
	 *            the parent node from which the child process instance may have been started
	 *
	 * @return {@code false} if the given child process was started by the passed parent process node
	 *         (not an orphan) else {@code true}
	 */
	public static boolean isOrphan(UUID childID, Instance parent, int parentNodeID) {
		// A child-process is orphaned if no external instance can be found in the parent instance's node-data
		List<UUID> children = parent.getNodeLWPInstanceID(parentNodeID);
		// A node with no stored child IDs (null list) makes every child an orphan; an empty list
		// has the same effect through contains.
		return children == null || !children.contains(childID);
	}

	/**
	 * Deduces whether the passed child-ID leads to a child process started by the given parent process template and
	 * node ID.
	 * <p>
	 * Important note: A node is associated with an (existing or already executed) instance if and only if there is a
	 * related instance ID stored for this node in the parent process. Since one node can be associated with different
	 * instances per iteration, one also needs to check the related instance ID for correspondence.
	 *
	 * @param childID
	 *            the instance being checked for orphanity
	 * @param parent
	 *            the potential parent of the passed child process
	 * @param parentNodeID
	 *            the parent node from which the child process instance may have been started
	 * @param parentNodeIteration
	 *            the iteration of the passed parent node from which the child process instance may have been started
	 *
	 * @return {@code false} if the given child process was started by the passed parent process node
	 *         (not an orphan) else {@code true}
	 */
	public static boolean isOrphan(UUID childID, Instance parent, int parentNodeID, int parentNodeIteration) {
		// A child-process is orphaned if no external instance can be found in the parent instance's node-data
		List<UUID> children = parent.getNodeLWPInstanceID(parentNodeID, parentNodeIteration);
		// Same rule as the overload above, but it looks only at the child IDs stored for one
		// iteration of the node, because a node can start different instances in different
		// iterations.
		return children == null || !children.contains(childID);
	}

	/**
	 * Provides the functionality to check for mandatory input parameters in a data context, valid for the given
	 * template.
	 * <p>
	 * The check issues an {@link InvalidDataContainerException} if the data context is {@code null}, if it does not
	 * contain a mandatory input parameter or if the value of a mandatory input parameter is {@code null}.
	 *
	 * @param session
	 *            the session-token of the user who has invoked the API action.
	 * @param executionContext
	 *            the execution context providing the data container to check.
	 * @param template
	 *            the template providing the input parameters.
	 *
	 * @throws InvalidDataContainerException
	 *             if the validation of the data container against the parameter catalogue failed.
	 */
	public static void checkDataContextForTemplateParameters(SessionToken session, ExecutionContext executionContext,
			Template template) throws InvalidDataContainerException {
		// get the data container and the input parameter requirements
		DataContainer dataContainer = executionContext.getDataContainer();

		// Only READ parameters are inputs; the loop stops at the first mandatory parameter that
		// fails, so later problems are not reported.
		for (Parameter parameter : template.getParameters(AccessType.READ)) {
			// assume that a given parameter may be used as optional or with a default value
			if (parameter.isOptional()) {
				// Optional parameters are skipped before the null-container check, so a null data
				// container is accepted when every input is optional.
				continue;
			}

			// only mandatory parameters can not use default information
			if (null == dataContainer) {
				// Each failure is logged at WARNING only if that level is enabled, so the message
				// is not formatted otherwise; the exception is thrown either way.
				if (logger.isLoggable(Level.WARNING)) {
					String msg = "Found mandatory input parameter '%s', but data container was null.";
					msg = String.format(msg, parameter.getName());
					logger.warning(msg);
				}

				// This constructor gets no container, since there is none; the two throws below
				// also pass the container.
				throw new InvalidDataContainerException(parameter.getName());
			}

			// test for null values
			boolean parameterIsNull;
			try {
				parameterIsNull = dataContainer.isNull(session, parameter.getName());
			} catch (NoSuchParameterException e) {
				if (logger.isLoggable(Level.WARNING)) {
					String msg = "Found mandatory input parameter '%s', but data container has no such parameter.";
					msg = String.format(msg, parameter.getName());
					logger.warning(msg);
				}

				throw new InvalidDataContainerException(dataContainer, parameter.getName());
			}

			// if parameter is null, still assume that the parameter has NO value
			if (parameterIsNull) {
				if (logger.isLoggable(Level.WARNING)) {
					String msg = "Found mandatory input parameter '%s', but the value in the data container is null.";
					msg = String.format(msg, parameter.getName());
					logger.warning(msg);
				}

				throw new InvalidDataContainerException(dataContainer, parameter.getName());
			}
		}// loop over input parameters of activity
	}

	/**
	 * Checks if an instance can be aborted or not. If yes, the method returns whether the abort is a final or a softly
	 * process or not.
	 *
	 * @param instanceID
	 *            the instance-ID to abort
	 * @param instanceExecutionStatus
	 *            the InstanceExecutionStatus of the instance to abort
	 * @param instanceManager
	 *            the instance manager to validation of the migration process
	 *
	 * @throws InvalidInstanceStateException
	 *             if the given instance may not be aborted
	 *
	 * @return {@code true} if the given process should be aborted finally, {@code false} if it should be aborted softly
	 */
	public static boolean checkIsInstanceAbortable(UUID instanceID, InstanceExecutionStatus instanceExecutionStatus, InstanceManager instanceManager)
			throws InvalidInstanceStateException {
		// initially assume a final abort
		boolean ret = true;

		// check whether the instance may be aborted or not
		String msg = "Aborting an instance requires the InstanceExecutionStatus IE_RUNNING, IE_SUSPENDED or IE_SOFTLY_SUSPENDED, but the instance %s to abort has the%s InstanceExecutionStatus %s!";
		switch (instanceExecutionStatus) {
		// The instance state is valid.
		case IE_RUNNING:
		case IE_SUSPENDED:
		case IE_SOFTLY_SUSPENDED:
			// A final abort is reported for all three active states; only the already aborted
			// states below report a soft abort.
			ret = true;
			break;

		// In this case, finish it softly (softly aborts are always aborts, if they are not already finished)
		case IE_SOFTLY_ABORTED:
		// An already aborted instance is not rejected; it only gets a soft abort, so repeated
		// abort requests do not throw.
		case IE_ABORTED:
			ret = false;
			break;

		// If the state is already final, throw an exception leaving the state unchanged.
		case IE_FINISHED:
			msg = String.format(msg, instanceID, "", instanceExecutionStatus.name());
			throw new InvalidInstanceStateException(instanceID, instanceExecutionStatus, msg);

		// If the state is unknown, raise an assertion error
		default:
			logger.log(Level.SEVERE, String.format(msg, instanceID, " unknown", instanceExecutionStatus.name()));
			// With assertions disabled an unknown status only logs and keeps ret as true, so the
			// method goes on to the lock check and reports a final abort.
			assert false;
			break;
		}

		// check if the instance is currently changed
		if (instanceManager.getChangeLockingAgent(instanceID) != null) {
			msg = "The instance %s can not be aborted since it is currently changed!";
			// A lock holder that is not null means the instance is being changed, and this is
			// reported as migration status IM_MIGRATING instead of an execution status.
			throw new InvalidInstanceStateException(instanceID, InstanceMigrationStatus.IM_MIGRATING, String.format(msg, instanceID));
		}

		// set the parameter for final aborts
		return ret;
	}

	/**
	 * Checks if a subprocess instance may be abortet or not.
	 * <P>
	 * Remark: Only the instance execution status <B>must not</B> be changed!
	 *
	 * @param instanceID
	 *            the instance-ID to abort
	 *
	 * @param formerExecutionStatus
	 *            the instance execution status of the given instance before it was softly suspended by the parent
	 *            instance (must be not {@code null} if and only of the given instance is softly aborted!)
	 *
	 * @param parent
	 *            the parent process instance calling abort for the given instance
	 *
	 * @param parentNodeId
	 *            the node ID of the given parent, calling abort for the given instance
	 *
	 * @param parentExecutionStatus
	 *            the {@link InstanceExecutionStatus} of the parent instance
	 *
	 * @param instanceManager
	 *            the instance manager to validation of the migration process
	 *
	 * @throws InvalidInstanceStateException
	 *             if the instance with the given ID may not be aborted due to invalid execution info
	 */
	public static void checkIsInstanceAbortable(UUID instanceID, InstanceExecutionStatus formerExecutionStatus,
			Instance parent, int parentNodeId, InstanceExecutionStatus parentExecutionStatus, InstanceManager instanceManager)
					throws InvalidInstanceStateException {
		String msg = "Aborting a subprocess instance requires the InstanceExecutionStatus of the parent instance to be IE_RUNNING, IE_SOFTLY_SUSPENDED or IE_SOFTLY_ABORTED, but the parent instance %s (of subprocess %s) has the%s InstanceExecutionStatus %s!";

		// Check if the given child process instance belongs to the given parent process instance.
		if (!isRelated(instanceID, parent, parentNodeId)) {
			// A child that is not related to this parent node, or whose node is forked, is not
			// validated against the parent at all: the method returns without an exception and
			// without checking the parent lock.
			return;
		}

		UUID parentId = parent.getID();

		// check if the instance may be processed
		switch (parentExecutionStatus) {
		/*
		 * No problem - return. Diminuendo: If the parent is softly aborted, also abort the suspended child softly
		 */
		case IE_RUNNING:
		case IE_SOFTLY_SUSPENDED:
		case IE_SOFTLY_ABORTED:
			break;

		// If the state is suspended or aborted, only a suspended or softly suspended child instance may be aborted, else
		// raise an exception leaving the state unchanged.
		case IE_SUSPENDED:
		case IE_ABORTED:
			// A null formerExecutionStatus never matches either constant, so under a suspended or
			// aborted parent it always leads to the exception below.
			if (formerExecutionStatus == InstanceExecutionStatus.IE_SUSPENDED
					|| formerExecutionStatus == InstanceExecutionStatus.IE_SOFTLY_SUSPENDED) {
				break;
			}
			// If the state is already final, throw an exception leaving the state unchanged.
		case IE_FINISHED:
			msg = String.format(msg, parentId, instanceID, "", parentExecutionStatus.name());
			throw new InvalidInstanceStateException(instanceID, parentExecutionStatus, msg);

		// If the state is unknown, raise an assertion error
		default:
			logger.log(Level.SEVERE, String.format(msg, parentId, instanceID, " unknown", parentExecutionStatus.name()));
			// With assertions disabled an unknown parent status only logs, and the parent lock
			// check below still decides whether an exception is thrown.
			assert false;
			break;
		}

		// check if the instance is currently changed
		if (instanceManager.getChangeLockingAgent(parentId) != null) {
			msg = "The instance %s can not be aborted since its parent instance %s is currently changed!";

			throw new InvalidInstanceStateException(instanceID, InstanceMigrationStatus.IM_MIGRATING, String.format(msg, instanceID, parentId));
		}
	}

	/**
	 * Checks whether the passed process instance may be suspended or not (based on its InstanceExecutionStatus).
	 *
	 * @param instanceID
	 *            ID of the process instance which should be suspended
	 * @param instanceExecutionStatus
	 *            the InstanceExecutionStatus of the instance to abort
	 * @param instanceManager
	 *            the instance manager to validation of the migration process
	 *
	 * @throws InvalidInstanceStateException
	 *             if the instance with the given ID may not be suspended due to invalid execution info
	 *
	 * @return {@code true} if the instance is running and has to be suspended, {@code false} if it is already
	 *         suspended
	 */
	public static boolean checkIsInstanceSuspendable(UUID instanceID, InstanceExecutionStatus instanceExecutionStatus, InstanceManager instanceManager)
			throws InvalidInstanceStateException {
		boolean ret = true;

		// check whether the instance may be suspended or not
		String msg = "Suspending an instance requires the InstanceExecutionStatus IE_RUNNING, but the instance %s to suspend has the%s InstanceExecutionStatus %s!";
		switch (instanceExecutionStatus) {
		// If the state is already suspended, nothing has to be done. Return.
		case IE_SOFTLY_SUSPENDED:
		case IE_SUSPENDED:
			// Both suspended states return false so that a repeated suspend is a no-op for the
			// caller instead of an error, as long as no change lock is held.
			ret = false;
			break;

		// If the state is valid, suspend the running instance
		case IE_RUNNING:
			ret = true;
			break;

		// If the state is already final, throw an exception leaving the state unchanged.
		case IE_FINISHED:
		// Soft abort counts as final here, so a softly aborted instance cannot be suspended even
		// though it can still be aborted.
		case IE_SOFTLY_ABORTED:
		case IE_ABORTED:
			msg = String.format(msg, instanceID, "", instanceExecutionStatus.name());
			throw new InvalidInstanceStateException(instanceID, instanceExecutionStatus, msg);

		// If the state is unknown, raise an assertion error
		default:
			logger.log(Level.SEVERE, String.format(msg, instanceID, " unknown", instanceExecutionStatus.name()));
			// With assertions disabled an unknown status only logs and keeps ret as true, so the
			// caller is told to suspend the instance.
			assert false;
			break;
		}

		// check if the instance is currently changed
		if (instanceManager.getChangeLockingAgent(instanceID) != null) {
			msg = "The instance %s can not be suspended since it is currently changed!";

			throw new InvalidInstanceStateException(instanceID, InstanceMigrationStatus.IM_MIGRATING, String.format(msg, instanceID));
		}

		// return whether the instance has to be suspended
		return ret;
	}

	/**
	 * Checks whether the passed process subprocess instance may be suspended or not.
	 *
	 * @param instanceID
	 *            ID of the subprocess instance which should be suspended
	 *
	 * @param parent
	 *            the parent process instance calling suspend for the given instance
	 *
	 * @param parentNodeId
	 *            the node ID of the given parent, calling suspend for the given instance
	 *
	 * @param parentExecutionStatus
	 *            the {@link InstanceExecutionStatus} of the parent instance
	 *
	 * @param instanceManager
	 *            the instance manager to validation of the migration process
	 *
	 * @throws InvalidInstanceStateException
	 *             if the instance with the given ID may not be suspended due to invalid execution info
	 */
	public static void checkIsInstanceSuspendable(UUID instanceID, Instance parent, int parentNodeId, InstanceExecutionStatus parentExecutionStatus,
			InstanceManager instanceManager) throws InvalidInstanceStateException {
		String msg = "Suspending a subprocess instance requires the InstanceExecutionStatus of the parent instance to be IE_RUNNING, IE_SOFTLY_SUSPENDED or IE_SOFTLY_ABORTED, but the parent instance %s (of subprocess %s) has the%s InstanceExecutionStatus %s!";

		// Check if the given child process instance belongs to the given parent process instance.
		if (!isRelated(instanceID, parent, parentNodeId)) {
			// Unrelated or forked children skip both the parent status check and the parent lock
			// check.
			return;
		}

		// As the parent instance is also related, a parent must exist.
		UUID parentId = parent.getID();

		// check if the instance may be processed
		switch (parentExecutionStatus) {
		/*
		 * No problem - return. Diminuendo: If the parent is softly aborted, also softly suspend the running child
		 * instance
		 */
		case IE_RUNNING:
		case IE_SOFTLY_SUSPENDED:
		case IE_SOFTLY_ABORTED:
			break;

		// If the state is suspended, raise an exception leaving the state unchanged.
		case IE_SUSPENDED:
		// Unlike abort, a suspended or aborted parent rejects the suspend no matter what state the
		// child was in before.
		case IE_ABORTED:
			// If the state is already final, throw an exception leaving the state unchanged.
		case IE_FINISHED:
			msg = String.format(msg, parentId, instanceID, "", parentExecutionStatus.name());
			throw new InvalidInstanceStateException(instanceID, parentExecutionStatus, msg);

		// If the state is unknown, raise an assertion error
		default:
			logger.log(Level.SEVERE, String.format(msg, parentId, instanceID, " unknown", parentExecutionStatus.name()));
			assert false;
			// With assertions disabled an unknown parent status only logs, and only the parent
			// lock check can still reject the suspend.
			break;
		}

		// check if the instance is currently changed
		if (instanceManager.getChangeLockingAgent(parentId) != null) {
			msg = "The instance %s can not be suspended since its parent instance %s is currently changed!";

			throw new InvalidInstanceStateException(instanceID, InstanceMigrationStatus.IM_MIGRATING, String.format(msg, instanceID, parentId));
		}
	}

	/**
	 * Checks whether the passed process instance instance may be resumed or not.
	 *
	 * @param instanceID
	 *            ID of the process instance which should be resumed
	 * @param instanceExecutionStatus
	 *            the {@link InstanceExecutionStatus} of the instance to resume
	 * @param instanceManager
	 *            the instance manager to validation of the migration process
	 *
	 * @throws InvalidInstanceStateException
	 *             if the instance with the given ID may not be resumed due to invalid execution info or current
	 *             changes
	 */
	public static void checkIsInstanceResumeable(UUID instanceID, InstanceExecutionStatus instanceExecutionStatus, InstanceManager instanceManager)
			throws InvalidInstanceStateException {
		String msg = "Resuming an instance requires the InstanceExecutionStatus IE_SUSPENDED, but the Instance %s to resume has the%s InstanceExecutionStatus %s!";
		switch (instanceExecutionStatus) {
		// If the state is in any other, invalid state, do not change the state and raise an exception.
		case IE_RUNNING:
		case IE_FINISHED:
		case IE_SOFTLY_ABORTED:
		case IE_ABORTED:
			msg = String.format(msg, instanceID, "", instanceExecutionStatus.name());
			throw new InvalidInstanceStateException(instanceID, instanceExecutionStatus, msg);

		// The state is valid; continue.
		case IE_SOFTLY_SUSPENDED:
		case IE_SUSPENDED:
			break;

		// If the state is unknown, raise an assertion error
		default:
			logger.log(Level.SEVERE, String.format(msg, instanceID, " unknown", instanceExecutionStatus.name()));
			// With assertions disabled an unknown status only logs, so only the lock check below
			// can still reject the resume.
			assert false;
			break;
		}

		// check if the instance is currently changed
		if (instanceManager.getChangeLockingAgent(instanceID) != null) {
			msg = "The instance %s can not be resumed since it is currently changed!";

			throw new InvalidInstanceStateException(instanceID, InstanceMigrationStatus.IM_MIGRATING, String.format(msg, instanceID));
		}
	}

	/**
	 * Checks whether the passed process subprocess instance may be resumed or not.
	 *
	 * @param instanceID
	 *            ID of the subprocess instance which should be resumed
	 *
	 * @param parent
	 *            the parent process instance calling resume for the given instance
	 *
	 * @param parentNodeId
	 *            the node ID of the given parent, calling resume for the given instance
	 *
	 * @param parentExecutionStatus
	 *            the {@link InstanceExecutionStatus} of the parent instance
	 *
	 * @param instanceManager
	 *            the instance manager to validation of the migration process
	 *
	 * @throws InvalidInstanceStateException
	 *             if the given instance may not be resumed due to invalid parent execution info or current changes
	 *             (message contains instance and parent IDs)
	 */
	public static void checkIsInstanceResumeable(UUID instanceID, Instance parent, int parentNodeId, InstanceExecutionStatus parentExecutionStatus,
			InstanceManager instanceManager) throws InvalidInstanceStateException {
		String msg = "Resuming a subprocess instance requires the InstanceExecutionStatus of the parent instance to be IE_RUNNING, but the parent instance %s (of subprocess %s) has the%s InstanceExecutionStatus %s!";

		// Check if the given child process instance belongs to the given parent process instance.
		if (!isRelated(instanceID, parent, parentNodeId)) {
			// Unrelated or forked children skip both the parent status check and the parent lock
			// check.
			return;
		}

		UUID parentId = parent.getID();

		// If the state is in any other, invalid state, do not change the state and raise an exception.
		switch (parentExecutionStatus) {
		case IE_FINISHED:
		// Only a running parent allows the resume; a parent that is softly suspended or softly
		// aborted is rejected here, although it allows abort and suspend.
		case IE_SOFTLY_SUSPENDED:
		case IE_SUSPENDED:
		case IE_SOFTLY_ABORTED:
		case IE_ABORTED:
			msg = String.format(msg, parentId, instanceID, "", parentExecutionStatus.name());
			throw new InvalidInstanceStateException(instanceID, parentExecutionStatus, msg);

			// The state is valid; continue.
		case IE_RUNNING:
			break;

		// If the state is unknown, raise an assertion error
		default:
			logger.log(Level.SEVERE, String.format(msg, parentId, instanceID, " unknown", parentExecutionStatus.name()));
			// With assertions disabled an unknown parent status only logs, and only the parent
			// lock check can still reject the resume.
			assert false;
			break;
		}

		// check if the instance is currently changed
		if (instanceManager.getChangeLockingAgent(parentId) != null) {
			msg = "The instance %s can not be resumed since its parent instance %s is currently changed!";

			throw new InvalidInstanceStateException(instanceID, InstanceMigrationStatus.IM_MIGRATING, String.format(msg, instanceID, parentId));
		}
	}

	/**
	 * Transmits and resets all property-changes to registered update-listeners.
	 *
	 * @param updateManager
	 *            the {@link UpdateManager} to which the properties shall be written
	 * @param instance
	 *            the instance for which the properties shall be transmitted
	 * @param eventType
	 *            the type of the event to fire
	 */
	public static void fireInstanceEvent(UpdateManager updateManager, Instance instance, InstanceProperties eventType) {
		// Firing first and then sending is the order that lets the change recorded for this
		// instance go out in the same dispatch.
		updateManager.firePropertyChange(instance, eventType);
		updateManager.sendPropertyChanges();
	}

}
