/*
 * Relays state changes of subprocess instances (finished, suspended, resumed, failed) to the
 * activity node in the parent instance that started them, identified by an EBPInstanceReference.
 * Each notification takes a privileged child session to find the parent's execution manager and
 * instance. It acts only if InstanceExecutionTools reports the sub-instance as related to that
 * node and iteration, or, on finish, the node as forked. A plain node gets the matching activity
 * call on the parent execution manager directly; a variable-parallelism node goes through
 * aggregateVarPar, which merges each branch's outputs into a shared indexed container, flushes it,
 * and derives the parent node state from all branches.
 */
package de.bellero.adept2.core.subprocessmanager.defaultimplementation;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.executionmanager.SubInstanceStateNotification;
import de.bellero.adept2.core.executionmanager.instanceexecution.InstanceExecutionTools;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.ProcessManagerTools;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.ValidationFailedException;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultIndexedAccessDataContainer;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

/**
 * Implements the SubInstanceStateNotification callbacks as a sub-service of
 * DefaultSubprocessManager. Each callback pairs sessionActive on the parent session with
 * sessionFinished in a finally block, so the second call happens on every exit path, including the
 * InternalServiceException thrown when a parent service is unknown.
 */
public class DefaultSubprocessTermination extends AbstractSubService<DefaultSubprocessManager>
		implements SubInstanceStateNotification {
	/**
	 * Resolves the execution, process and data managers from their URIs, or by type, under a given
	 * session token.
	 */
	private final Registry registry;
	/**
	 * Owning manager; supplies the parent node's stored data container and performs the final
	 * failing of a parent LWP.
	 */
	private final DefaultSubprocessManager subprocessManager;
	/**
	 * Not final: stays null until init is called, and each notification method uses it to derive
	 * its sessions, so notifications before init end in a NullPointerException.
	 */
	private SessionFactory sessionFactory;
	/**
	 * Cache of indexed parent data containers, keyed by parent LWP reference. The first branch of
	 * a variable-parallelism node that reaches aggregateVarPar creates the entry, and concurrent
	 * branches share it through putIfAbsent. The entry is removed only when the node is set to
	 * finished.
	 */
	private final ConcurrentMap<EBPInstanceReference, IndexedAccessDataContainer> parallelData;

	public DefaultSubprocessTermination(final DefaultSubprocessManager sm, final Registry reg) {
		// Passes an empty first array, the three service type names this class resolves through
		// the registry, and the owning manager to the base sub-service.
		super(new String[0], new String[] { "ExecutionManager", "ProcessManager",
				"DataManager" },
				sm);
		registry = reg;
		subprocessManager = sm;
		parallelData = new ConcurrentHashMap<EBPInstanceReference, IndexedAccessDataContainer>();
	}

	/**
	 * Must run before any notification; supplies the factory from which all child and privileged
	 * child sessions in this class are derived.
	 */
	protected void init(final SessionFactory sFactory) {
		sessionFactory = sFactory;
	}

	@Override
	public void instanceFinished(final SessionToken parentSession, final UUID instanceID,
			final EBPInstanceReference superLWP, final DataContainer dataContainer) {
		super.sessionActive(parentSession);
		try {
			String msg = "Subprocess instance %s (parent LWP '%s') has been finished.";
			logger.fine(String.format(msg, instanceID, superLWP));

			// The parent's execution manager and instance are looked up under a privileged child
			// session, while the activity call itself later uses an ordinary child session.
			SessionToken privilegedToken = sessionFactory.getPrivilegedChildSession(parentSession, getURIs());
			ExecutionManager parentEM = registry.getService(privilegedToken, superLWP.getExecutionManagerURIs(),
					ExecutionManager.class);
			Instance parentInstance = getInstance(privilegedToken, superLWP.getInstanceID(), parentEM);

			// Unlike the other notifications, finish also proceeds when the parent node is
			// reported as forked, even if the relation check fails; if both checks fail, the
			// notification is dropped without any log entry beyond the fine message above.
			if (InstanceExecutionTools.isForked(parentInstance, superLWP.getNodeID()) || InstanceExecutionTools
					.isRelated(instanceID, parentInstance, superLWP.getNodeID(), superLWP.getNodeIteration())) {
				Node node = parentInstance.getTemplate().getNode(superLWP.getNodeID());
				ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
				try {
					// Chooses between signalling the parent activity at once and aggregating. Any
					// EBP that is not variable parallelism signals at once. A variable-parallelism
					// EBP signals at once only when its LWP is a ReferencedProcess whose fork()
					// returns true; every other case aggregates, including an LWP of another type.
					boolean signalNow = !(ebp instanceof VariableParallelismEBP);
					if (!signalNow) {
						LightWeightProcess lwp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
						if (lwp instanceof ReferencedProcess) {
							signalNow = ((ReferencedProcess) lwp).fork();
						}
					}

					SessionToken subSession = sessionFactory.getChildSession(parentSession, getURIs());
					if (signalNow) {
						// Hands the sub-instance's own output container straight to the parent
						// activity.
						parentEM.getActivityTermination().activityFinished(subSession, superLWP, dataContainer);
					} else {
						msg = "Finished subprocess instance %s (parent LWP '%s') is part of variable parallelism. Collecting output parameters and aggregating the state.";
						logger.fine(String.format(msg, instanceID, superLWP));
						// validateValues is true only on this finish path, so a finished branch
						// has its outputs both written and checked for mandatory values before the
						// aggregated state is computed.
						aggregateVarPar(subSession, instanceID, superLWP, dataContainer, true,
								(VariableParallelismEBP) ebp, parentEM);
					}
				} catch (final InvalidActivityStateException iase) {
					// Not rethrown: the notification returns normally and the parent node keeps
					// whatever state it had.
					msg = "Cannot finish LWP '%s' of sub-instance %s because it is in state '%s'. Continuing with this inconsistent state.";
					msg = String.format(msg, superLWP, instanceID, iase.getActivityState());
					logger.log(Level.SEVERE, msg, iase);
				}
			}
		} catch (final ServiceNotKnownException snke) {
			// InternalServiceException must be unchecked, since this overriding method declares no
			// checked exceptions; sessionFinished still runs through the finally block.
			String msg = "Could not retrieve the necessary services controlling the parent instance '%s' of subprocess instance '%s'. "
					+ "Cannot signal finish." + "The parent activity will be in an inconsistent state.";
			msg = String.format(msg, superLWP.getInstanceID(), instanceID);
			throw new InternalServiceException(msg, snke);
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	@Override
	public void instanceSuspended(final SessionToken parentSession, final UUID instanceID,
			final EBPInstanceReference superLWP, final DataContainer dataContainer) {
		super.sessionActive(parentSession);
		try {
			String msg = "Subprocess instance %s (parent LWP '%s') has been suspended.";
			logger.fine(String.format(msg, instanceID, superLWP));

			SessionToken privilegedToken = sessionFactory.getPrivilegedChildSession(parentSession, getURIs());
			ExecutionManager parentEM = registry.getService(privilegedToken, superLWP.getExecutionManagerURIs(),
					ExecutionManager.class);
			Instance parentInstance = getInstance(privilegedToken, superLWP.getInstanceID(), parentEM);

			// Only the relation check applies here; a forked parent node alone does not lead to a
			// suspend signal.
			if (InstanceExecutionTools.isRelated(instanceID, parentInstance, superLWP.getNodeID(),
					superLWP.getNodeIteration())) {
				Node node = parentInstance.getTemplate().getNode(superLWP.getNodeID());
				ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
				try {
					SessionToken subSession = sessionFactory.getChildSession(parentSession, getURIs());
					// A plain node suspends the parent activity with the sub-instance's data. A
					// variable-parallelism node aggregates without validation, so a suspended
					// branch may still lack mandatory outputs at that point.
					if (!(ebp instanceof VariableParallelismEBP)) {
						parentEM.getActivityTermination().activitySuspended(subSession, superLWP, dataContainer);
					} else {
						msg = "Suspended subprocess instance %s (parent LWP '%s') is part of variable parallelism. Collecting output parameters and aggregating the state.";
						logger.fine(String.format(msg, instanceID, superLWP));
						aggregateVarPar(subSession, instanceID, superLWP, dataContainer, false,
								(VariableParallelismEBP) ebp, parentEM);
					}
				} catch (final InvalidActivityStateException iase) {
					msg = "Cannot suspend LWP '%s' of sub-instance %s because it is in state '%s'. Continuing with this inconsistent state, try to solve inconsistency manually.";
					msg = String.format(msg, superLWP, instanceID, iase.getActivityState());
					logger.log(Level.SEVERE, msg, iase);
				}
			}
		} catch (final ServiceNotKnownException snke) {
			String msg = "Could not retrieve the necessary service controlling the parent instance '%s' of subprocess instance '%s'. "
					+ "Cannot signal suspend. The parent activity will be in an inconsistent state.";
			msg = String.format(msg, superLWP.getInstanceID(), instanceID);
			throw new InternalServiceException(msg, snke);
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	@Override
	public void instanceResumed(final SessionToken parentSession, final UUID instanceID,
			final EBPInstanceReference superLWP) {
		super.sessionActive(parentSession);
		try {
			String msg = "Subprocess instance %s (parent LWP '%s') has been resumed.";
			logger.fine(String.format(msg, instanceID, superLWP));

			SessionToken privilegedToken = sessionFactory.getPrivilegedChildSession(parentSession, getURIs());
			ExecutionManager parentEM = registry.getService(privilegedToken, superLWP.getExecutionManagerURIs(),
					ExecutionManager.class);
			Instance parentInstance = getInstance(privilegedToken, superLWP.getInstanceID(), parentEM);

			if (InstanceExecutionTools.isRelated(instanceID, parentInstance, superLWP.getNodeID(),
					superLWP.getNodeIteration())) {
				Node node = parentInstance.getTemplate().getNode(superLWP.getNodeID());
				ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
				try {
					// No data container arrives on resume, so the plain-node path only resumes the
					// parent activity, and only if its node is not already running; a repeated
					// resume notification therefore causes no second resume call.
					if (!(ebp instanceof VariableParallelismEBP)) {
						if (parentInstance.getNodeState(superLWP.getNodeID()) != NodeState.NS_RUNNING) {
							// Unlike the other notifications, the resume call uses the privileged
							// token itself rather than an ordinary child session.
							parentEM.getActivityStarting().resumeActivity(privilegedToken, superLWP);
						}
					} else {
						msg = "Resumed subprocess instance %s (parent LWP '%s') is part of variable parallelism. Collecting output parameters and aggregating the state.";
						logger.fine(String.format(msg, instanceID, superLWP));
						// A null container with validateValues false skips the write-and-flush
						// step in aggregateVarPar, so only the aggregated branch state is
						// recomputed; for example, a suspended node turns running again when one
						// of its branches resumes.
						aggregateVarPar(privilegedToken, instanceID, superLWP, null, false,
								(VariableParallelismEBP) ebp, parentEM);
					}

				} catch (final InvalidActivityStateException iase) {
					// Every resume error is logged at SEVERE and swallowed; none of them reaches
					// the caller.
					msg = "Cannot resume LWP '%s' of sub-instance %s because it is in state '%s'. Aborting resume, "
							+ "please try to solve inconsistency manually.";
					msg = String.format(msg, superLWP, instanceID, iase.getActivityState());
					logger.log(Level.SEVERE, msg, iase);
				} catch (final InvalidInstanceStateException iise) {
					msg = "Cannot resume LWP '%s' of sub-instance %s because its parent instance is in state '%s'. This is a serious "
							+ "error since the parent instance should be running before resuming a sub-instance";
					msg = String.format(msg, superLWP, instanceID, iise.getPreventingState());
					logger.log(Level.SEVERE, msg, iise);
				} catch (final WrongAgentException wae) {
					msg = "The parent execution manager cannot resume LWP '%s' of sub-instance %s because the requesting agent '%s' does not have a "
							+ "corresponding worklist item for the instance. However, this should succeed since a privileged session token is being used.";
					msg = String.format(msg, superLWP, instanceID, wae.getCallingAgent());
					logger.log(Level.SEVERE, msg, wae);
				} catch (final AgentUnknownException aue) {
					msg = "The parent execution manager cannot resume LWP '%s' of sub-instance %s since the "
							+ "subprocess manager '%s' (this subprocess manager) does not know the agent ('%s'). However an AgentUnknownException will never be "
							+ "thrown by a subprocess manager!";
					msg = String.format(msg, superLWP, instanceID, Arrays.toString(aue.getRuntimeManagerURIs()),
							aue.getAgent());
					logger.log(Level.SEVERE, msg, aue);
				}
			}
		} catch (final ServiceNotKnownException snke) {
			String msg = "Could not retrieve the necessary service controlling the parent instance '%s' of subprocess instance '%s'. "
					+ "Cannot signal resume. The parent LWP will be in an inconsistent state.";
			msg = String.format(msg, superLWP.getInstanceID(), instanceID);
			throw new InternalServiceException(msg, snke);
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	@Override
	public void instanceFailed(final SessionToken parentSession, final UUID instanceID,
			final EBPInstanceReference superLWP, final DataContainer dataContainer, final String errorMessage,
			final String state, final long errorCode) {
		super.sessionActive(parentSession);
		try {
			String msg = "Subprocess instance %s signalled failed with message '%s', state '%s' and error code '%s'. "
					+ "Setting the corresponding LWP '%s' in the parent process to failed.";
			msg = String.format(msg, instanceID, errorMessage, state, errorCode, superLWP);
			logger.fine(msg);

			SessionToken privilegedToken = sessionFactory.getPrivilegedChildSession(parentSession, getURIs());
			ExecutionManager parentEM = registry.getService(privilegedToken, superLWP.getExecutionManagerURIs(),
					ExecutionManager.class);
			Instance parentInstance = getInstance(privilegedToken, superLWP.getInstanceID(), parentEM);
			if (InstanceExecutionTools.isRelated(instanceID, parentInstance, superLWP.getNodeID(),
					superLWP.getNodeIteration())) {
				Node node = parentInstance.getTemplate().getNode(superLWP.getNodeID());
				ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
				try {
					SessionToken subSession = sessionFactory.getChildSession(parentSession, getURIs());

					// A plain node fails the parent activity with the branch's own message, state
					// and code. For variable parallelism these three values are not passed on:
					// aggregateVarPar decides the parent state from all branches and, if it fails
					// the node, uses its own message, state and code 1600005.
					if (!(ebp instanceof VariableParallelismEBP)) {
						parentEM.getActivityTermination().activityFailed(subSession, superLWP, dataContainer,
								errorMessage, state, errorCode);
					} else {
						msg = "Failed subprocess instance %s (parent LWP '%s') is part of variable parallelism. Collecting output parameters and aggregating the state.";
						logger.fine(String.format(msg, instanceID, superLWP));
						aggregateVarPar(subSession, instanceID, superLWP, dataContainer, false,
								(VariableParallelismEBP) ebp, parentEM);
					}

				} catch (final InvalidActivityStateException e) {
					msg = "Cannot fail LWP '%s', because it is in the wrong state '%s'!";
					msg = String.format(msg, superLWP, e.getActivityState());
					logger.log(Level.SEVERE, msg, e);
				}
			}
		} catch (final ServiceNotKnownException snke) {
			String msg = "Could not retrieve the necessary service controlling the parent instance '%s' of subprocess instance '%s'. "
					+ "Cannot signal fail. The parent LWP will be in an inconsistent state.";
			msg = String.format(msg, superLWP.getInstanceID(), instanceID);
			throw new InternalServiceException(msg, snke);
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Asks the given execution manager which process manager holds the instance, resolves that
	 * manager through the registry and loads the instance from its instance manager. An unknown
	 * service surfaces as ServiceNotKnownException, which the calling notification method wraps.
	 */
	private Instance getInstance(final SessionToken session, final UUID instanceID, final ExecutionManager em)
			throws ServiceNotKnownException {
		URI[] processManagerURI = em.getProcessManager(session, instanceID);
		ProcessManager pm = registry.getService(session, processManagerURI, ProcessManager.class);
		return pm.getInstanceManager().getInstance(session, instanceID);
	}

	/**
	 * Merges one branch's result into the parent node's indexed data container and recomputes the
	 * node's state from all branches. The order is: resolve services, lock the parent instance,
	 * get or create the cached container, write and flush the branch's values at its index,
	 * aggregate the branch status, then signal the parent activity if the state changed. Data
	 * errors fail the parent LWP instead of propagating; resume problems propagate as
	 * InvalidActivityStateException.
	 */
	private void aggregateVarPar(final SessionToken parentSession, final UUID instanceID,
			final EBPInstanceReference superLWP, final DataContainer dataContainer, final boolean validateValues,
			final VariableParallelismEBP ebp, final ExecutionManager parentEM)
			throws InvalidActivityStateException, ServiceNotKnownException {
		UUID superID = superLWP.getInstanceID();
		// Derives a privileged session from the caller's session and an ordinary child of it. The
		// lookups below use the child, while locking and unlocking use the privileged session.
		SessionToken privSession = sessionFactory.getPrivilegedChildSession(parentSession, getURIs());
		SessionToken subSession = sessionFactory.getChildSession(privSession, getURIs());
		// The process and data managers are the ones the parent execution manager reports for the
		// parent instance.
		URI[] processManagerURI = parentEM.getProcessManager(subSession, superID);
		InstanceManager superIM = registry
				.getService(subSession, processManagerURI, ProcessManager.class)
				.getInstanceManager();
		URI[] dataManagerURI = parentEM.getDataManager(subSession, superID);
		ProcessAwareAccess paa = registry
				.getService(subSession, dataManagerURI, DataManager.class)
				.getProcessAwareAccess();
		ExecutableInstance parentInstance;
		try {
			// The lock is taken before the container and branch list are read. A LockException
			// here is thrown before the try/finally, so no unlock is attempted for a lock that was
			// never obtained.
			parentInstance = superIM.getAndLockInstanceForExecution(privSession, superID);
		} catch (final LockException e) {
			String msg = "aggregteVarPar: Cannot lock the super-instance '%1$s' for execution when retrieving the parallel instance IDs at node '%2$s'.";
			msg = String.format(msg, superID, superLWP);
			throw new InternalServiceException(msg, e);
		}
		String msg;
		try {
			// get parent data container from cache or create new one:
			IndexedAccessDataContainer parentData = parallelData.get(superLWP);
			// Cache miss: the container is built from the parent node's stored data and offered to
			// the cache. A branch that loses the putIfAbsent race discards its copy and uses the
			// winner's, so all branches write into one container.
			if (parentData == null) {
				subSession = sessionFactory.getChildSession(privSession, getURIs());
				DataContainer nonIndexedParentData = subprocessManager.getDataContainer(subSession, parentInstance,
						superLWP.getNodeID(), parentEM);
				try {
					parentData = VarParTools.createIndexedDataContainer(subSession, ebp, nonIndexedParentData);
					// if it exists, a concurrent termination of another
					// parallel branch might have added the data container in
					// the meantime. Not our data container then:
					IndexedAccessDataContainer oldParentData = parallelData.putIfAbsent(superLWP, parentData);
					if (oldParentData != null) {
						parentData = oldParentData;
					} else {
						String msg1 = "Data container of parent LWP '%s' not found in cache. Loaded it explicitly from the corresponding (parent) data manager";
						logger.finer(String.format(msg1, superLWP));
					}
				} catch (final InvalidDataContainerException idce) {
					// This failure happens before the cache has an entry. The LWP is failed with
					// code 1600004 using the caller's session, and the early return still passes
					// through the finally that unlocks the parent instance.
					msg = "Cannot terminate subprocess instance '%s', because it is a branch of variable "
							+ "parallelism and there are problems accessing the parent data container. Failing the LWP '%s' in the parent instance %s!";
					msg = String.format(msg, instanceID, superLWP, superID);
					failParentLWP(parentSession, superLWP, nonIndexedParentData, msg,
							"ADEPT2:SubprocessManager:SubprocessTermination:VariableParallelism:ParentDataContainer",
							1600004L, idce);
					return;
				}
			}
			// Kept so the error handlers below can fail the LWP with the underlying container,
			// even when the cache entry came from another branch.
			DataContainer nonIndexedParentData = parentData.getWrappedDataContainer();

			// check the actual state of the parallel instances for
			// fail/suspend/completion:
			try {
				// The order of LWP instance IDs at the node defines each branch's index in the
				// container. For example, if this instance is third in the list, its values go to
				// index 2 and the flush uses the savepoint for index 2.
				List<UUID> parallels = parentInstance.getNodeLWPInstanceID(superLWP.getNodeID());

				// flush new values from cache to parent data manager:
				int index = parallels.indexOf(instanceID);
				// Finished branches always pass here, because validateValues is true for them.
				// Suspended and failed branches pass only when they bring a container; resumed
				// ones never do.
				if ((dataContainer != null) || validateValues) {
					subSession = sessionFactory.getChildSession(privSession, getURIs());
					if (dataContainer != null) {
						VarParTools.writeOutputValues(subSession, dataContainer, ebp, parentData, index,
								validateValues);
						String msg2 = "Output values of subprocess '%s' written to the corresponding indexed parent data container.";
						logger.finer(String.format(msg2, instanceID));
					} else {
						// A finished branch without an output container still has its index
						// validated in the indexed container.
						parentData.validateWrittenValues(subSession, index);
						String msg1 = "Subprocess '%s' has no output parameters. Validated it in the corresponding indexed parent data container.";
						logger.finer(String.format(msg1, instanceID));
					}
					// Writes the whole wrapped container back to the parent data manager at the
					// node's iteration, tagged with the savepoint of this branch's index.
					paa.flushDataContainer(subSession, parentInstance, superLWP.getNodeID(),
							superLWP.getNodeIteration(), parentData
									.getWrappedDataContainer(), DefaultIndexedAccessDataContainer.getBranchSavepoint(
									index));
					msg = "Flushed data container of the parent of subprocess '%s'.";
					logger.finer(String.format(msg, instanceID));
				}
				// TODO: the check of the aggregated state should also be done if
				// writeOutputValues() led to a ValidationFailedException
				ProcessConstants.InstanceExecutionStatus aggregatedStatus = VarParTools.aggregateStatus(subSession,
						parallels, registry);

				// The status is aggregated over every branch of the node, not only the one that
				// triggered this call. It is then mapped to a node state and compared with the
				// current one, so a transition already made for an earlier branch is not signalled
				// again.
				NodeState newNodeState = ProcessManagerTools.mapToNodeState(aggregatedStatus);
				NodeState currentNodeState = parentInstance.getNodeState(superLWP.getNodeID());
				String msg1 = "The variable parallelism has now the aggregated node state '%s' for the parent node '%s'. The current state is: %s.";
				msg1 = String.format(msg1, newNodeState, superLWP, currentNodeState);
				logger.finer(msg1);
				// A fresh child session is taken for the state-changing call below.
				subSession = sessionFactory.getChildSession(privSession, getURIs());
				switch (newNodeState) {
				case NS_COMPLETED:
					// Completion also requires the values of every branch to be validated.
					// Otherwise nothing happens, and the cache entry stays until a later branch
					// completes the set. The entry is removed before finishing, so a later
					// aggregation for the same reference starts with a freshly loaded container.
					if ((currentNodeState != NodeState.NS_COMPLETED) && parentData.validatedAll()) {
						parallelData.remove(superLWP);
						parentEM.getActivityTermination().activityFinished(subSession, superLWP, parentData
								.getWrappedDataContainer());
						msg1 = "Set parent LWP '%s' (variable parallelism) to finished.";
						logger.finer(String.format(msg1, superLWP));
					}
					break;
				case NS_SUSPENDED:
					// The cache entry is kept while the node is suspended, so resumed branches go
					// on writing into the same container.
					if (currentNodeState != NodeState.NS_SUSPENDED) {
						parentEM.getActivityTermination().activitySuspended(subSession, superLWP, parentData
								.getWrappedDataContainer());
						msg1 = "Set parent LWP '%s' (variable parallelism) to suspended.";
						logger.finer(String.format(msg1, superLWP));
					}
					break;
				case NS_FAILED:
					// The node is failed once, with a fixed message, state and code 1600005. Later
					// branch notifications find it already failed and do nothing, and the cache
					// entry is not removed here.
					if (currentNodeState != NodeState.NS_FAILED) {
						msg1 = "At least one of the branches (subinstances) of the LWP '%s' has failed. "
								+ "Setting the LWP to failed in the parent instance %s!";
						msg1 = String.format(msg1, superLWP, superID);
						logger.info(msg1);
						parentEM.getActivityTermination().activityFailed(subSession, superLWP, parentData
								.getWrappedDataContainer(), msg1,
								"ADEPT2:SubprocessManager:SubprocessTermination:VariableParallelism:SubinstanceFailed",
								1600005L);
						msg1 = String.format("Set parent LWP '%s' (variable parallelism) to failed with message '%s', "
								+ "state '%s' and error code '%s'.", superLWP, msg1,
								"ADEPT2:SubprocessManager:SubprocessTermination:VariableParallelism:SubinstanceFailed",
								Long.valueOf(1600005L));
						logger.finer(msg1);
					}
					break;
				case NS_RUNNING:
					// either one of the parallel branches has been resumed or a new branch has
					// been started.
					if (currentNodeState == NodeState.NS_SUSPENDED) {
						// Only a suspended node is resumed. A running node that aggregates to
						// running again, for example because a new branch has started, is left as
						// it is.
						msg1 = "At least one of the branches (subinstances) of the LWP '%s' has been resumed. "
								+ "Setting the LWP to running in the parent instance %s!";
						msg1 = String.format(msg1, superLWP, superID);
						logger.finer(msg1);

						try {
							parentEM.getActivityStarting().resumeActivity(subSession, superLWP);
						} catch (final InvalidInstanceStateException iise) {
							msg1 = "Cannot resume LWP '%s' of sub-instance %s because its instance (the parent instance) is in state '%s'. "
									+ "This is a serious error since the parent instance should be running before resuming a sub-instance";
							msg1 = String.format(msg1, superLWP, instanceID, iise.getPreventingState());
							logger.log(Level.SEVERE, msg1, iise);
							// Each resume error is logged and rethrown as
							// InvalidActivityStateException carrying the node's current state; the
							// calling notification method then logs and swallows it.
							throw new InvalidActivityStateException(msg1, currentNodeState, iise);
						} catch (final WrongAgentException wae) {
							msg1 = "The parent execution manager cannot resume LWP '%s' of sub-instance %s because the requesting agent '%s' does not have a "
									+ "corresponding worklist item for the instance. However, this should succeed since a privileged session token is being used.";
							msg1 = String.format(msg1, superLWP, instanceID, wae.getCallingAgent());
							logger.log(Level.SEVERE, msg1, wae);
							throw new InvalidActivityStateException(msg1, currentNodeState, wae);
						} catch (final AgentUnknownException aue) {
							msg1 = "The parent execution manager cannot resume LWP '%s'of sub-instance %s since the "
									+ "subprocess manager '%s' (this subprocess manager) does not know the agent ('%s'). However an AgentUnknownException will never be "
									+ "thrown by a subprocess manager!";
							msg1 = String.format(msg1, superLWP, instanceID, Arrays
									.toString(aue.getRuntimeManagerURIs()), aue.getAgent());
							logger.log(Level.SEVERE, msg1, aue);
							throw new InvalidActivityStateException(msg1, currentNodeState, aue);
						}
					}
					break;
				// Any other mapped state cannot be set on the LWP. With assertions enabled this
				// ends in an AssertionError; otherwise only a SEVERE log entry is written, and the
				// node is left unchanged.
				default:
					msg1 = "The suprocess instances of the (parent) LWP '%s' have the aggregated execution status '%s' which is mapped to the node state '%s'. "
							+ "This node state is not allowed to be set for the LWP. The parent instance '%s' may be in an inconsistent state!";
					msg1 = String.format(msg1, superLWP, aggregatedStatus, newNodeState, superID);
					assert false : msg1;
					logger.severe(msg1);
				}
			} catch (final ValidationFailedException vfe) {
				// Each handler here fails the whole parent LWP with its own state string and code
				// (5, 1600004 or 1600008), so one bad branch fails the node. These handlers use
				// the privileged session, whereas the handler during cache creation uses the
				// caller's session.
				msg = "Cannot terminate subprocess instance '%s' (branch of variable parallelism) since it does not provide all of its mandatory output parameters. "
						+ "Failing the LWP '%s' in the parent instance %s!";
				msg = String.format(msg, instanceID, superLWP, superID);
				failParentLWP(privSession, superLWP, nonIndexedParentData, msg,
						"ADEPT2:ExecutionManager:ActivityTermination:DataValidationFailed", 5L, vfe);
			} catch (final InvalidDataContainerException idce) {
				msg = "Cannot terminate subprocess instance '%s', because it is a branch of variable "
						+ "parallelism and there are problems accessing the parent data container. Failing the LWP '%s' in the parent instance %s!";
				msg = String.format(msg, instanceID, superLWP, superID);
				failParentLWP(privSession, superLWP, nonIndexedParentData, msg,
						"ADEPT2:SubprocessManager:SubprocessTermination:VariableParallelism:ParentDataContainer",
						1600004L, idce);
			} catch (final IOException ioe) {
				msg = "Cannot terminate subprocess instance '%s' (branch of variable parallelism since "
						+ "there are problems serialising and storing the indexed access data container. Failing the LWP '%s' in the parent instance %s!";
				msg = String.format(msg, instanceID, superLWP, superID);
				failParentLWP(privSession, superLWP, nonIndexedParentData, msg,
						"ADEPT2:SubprocessManager:SubprocessTermination:VariableParallelism:IndexedAccessDataContainer",
						1600008L, ioe);
			} catch (final XMLFormatException xmle) {
				msg = "Cannot terminate subprocess instance '%s' (branch of variable parallelism since "
						+ "there are problems serialising and storing the indexed access data container. Failing the LWP '%s' in the parent instance %s!";
				msg = String.format(msg, instanceID, superLWP, superID);
				failParentLWP(privSession, superLWP, nonIndexedParentData, msg,
						"ADEPT2:SubprocessManager:SubprocessTermination:VariableParallelism:IndexedAccessDataContainer",
						1600008L, xmle);
			}
		} finally {
			// unlock parent instance:
			try {
				// An unlock failure is only logged, so it cannot replace an exception that is
				// already leaving the method.
				superIM.unlockExecutableInstance(privSession, superID);
			} catch (final LockException e) {
				msg = "aggregteVarPar: Cannot unlock the super-instance '%1$s' for execution after retrieving the parallel instance IDs at node '%2$s'.";
				msg = String.format(msg, superID, superLWP);
				logger.log(Level.SEVERE, msg, e);
			}
		}
	}

	/**
	 * Logs the cause at SEVERE, then fails the parent LWP through the owning manager. It uses the
	 * InstanceControl of an execution manager found by service type rather than by the parent's
	 * URIs, and takes one fresh child session for the lookup and another for the fail call.
	 */
	private void failParentLWP(final SessionToken parentSession, final EBPInstanceReference superLWP,
			final DataContainer nonIndexedParentData, final String msg, final String state, final long errorCode,
			final Exception e)
			throws ServiceNotKnownException {
		SessionToken subSession = sessionFactory.getChildSession(parentSession, getURIs());
		InstanceControl subInstanceControl = registry.getServiceOfType(subSession, "ExecutionManager",
				ExecutionManager.class).getInstanceControl();
		logger.log(Level.SEVERE, msg, e);
		subSession = sessionFactory.getChildSession(parentSession, getURIs());
		subprocessManager.failLWP(subSession, subInstanceControl, superLWP, nonIndexedParentData, msg, state,
				errorCode);
	}
}
