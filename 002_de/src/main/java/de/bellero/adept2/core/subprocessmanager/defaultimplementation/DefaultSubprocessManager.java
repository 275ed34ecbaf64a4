/*
 * Runs the subprocess activities of a parent (super) process instance. startActivity locks the
 * parent instance, creates subinstances through an ExecutionManager's InstanceControl, records
 * their IDs on the parent node and unlocks again. For variable-parallelism nodes it prepares one
 * branch per list element: branch 0 is started under the first lock, and startVarParSubs later
 * starts each remaining branch under its own lock. resumeActivity, prepareCommit, commit and
 * rollbackActivity read the recorded non-forked subinstance IDs and forward the operation to each
 * one. Every start failure goes through failLWP, which aborts the recorded subinstances and
 * reports the parent activity as failed; a shared set keeps the same LWP from being failed twice
 * at once. Lifecycle calls are forwarded to two helper objects, which are also handed out through
 * the getters.
 */
package de.bellero.adept2.core.subprocessmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.executionmanager.SubInstanceStateNotification;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.core.runtimemanager.SynchronousActivityStarting;
import de.bellero.adept2.core.subprocessmanager.SubprocessManager;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.LightWeightProcessInstance;
import de.bellero.adept2.model.execution.Vote;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.StackTraceTools;

import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * This class is the 'main' class of the Subprocess Manager. It connects the
 * Subprocess Manager with the rest of BelleRo Adept2.
 * 
 * @see de.bellero.adept2.core.subprocessmanager.SubprocessManager
 * 
 */
public class DefaultSubprocessManager extends AbstractAuthenticatedService
		implements SubprocessManager {

	/**
	 * Visible within the package; the value equals Long.MIN_VALUE, the bit pattern with only the
	 * sign bit set.
	 */
	static final long								ID_NOT_SET = 0x8000000000000000L;

	/**
	 * Same object returned by getExecutionControlManager; it is initialised, started and shut down
	 * together with this service.
	 */
	private final SubprocessExecutionControlManager	subprocessExecutionControlManager;
	/**
	 * Same object returned by getSubInstanceStateNotification and used by startActivity to signal
	 * a forked subprocess as finished; it follows this service's lifecycle.
	 */
	private final DefaultSubprocessTermination		subprocessTermination;

	/**
	 * Null until init runs; in the shown code it is only used to build per-branch execution
	 * contexts for variable parallelism.
	 */
	private ExecutionFactory						executionFactory;
	/**
	 * References of LWPs whose failing is in progress; failLWP guards every access by
	 * synchronizing on the set itself, and lookups depend on EBPInstanceReference equality.
	 */
	private final Set<EBPInstanceReference>	failingLWPs;

	/**
	 * Creates a new subprocess manager.
	 * 
	 * @param configuration
	 *                The service configuration
	 * 
	 * @param registry
	 *                The registry used to discover the service instances this
	 *                service communicates with.
	 * 
	 * @throws ConfigurationException
	 */
	public DefaultSubprocessManager(Configuration configuration,
			Registry registry) throws ConfigurationException {
		// Passes the two service names this service talks to into the base class, then creates
		// both helpers with this service and the registry; the helpers get their session factory
		// only later, in init.
		super(configuration, registry, new String[] {},
				new String[] { "ExecutionManager", "ProcessManager" },
				SubprocessManager.class);

		subprocessExecutionControlManager = new SubprocessExecutionControlManager(
				this, registry);
		subprocessTermination = new DefaultSubprocessTermination(this, registry);

		this.failingLWPs = new HashSet<>();
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris)
			throws AbortServiceException {
		// The base class is initialised first, and only then are the helpers handed the session
		// factory obtained from it.
		super.init(localExportedUris, globalExportedUris);

		// Fetched on each init, so executionFactory stays null if startActivity's
		// variable-parallelism path runs before init.
		executionFactory = registry.getModelFactory("ExecutionFactory",
				ExecutionFactory.class);

		subprocessTermination.init(super.getSessionFactory());
		subprocessExecutionControlManager.init(super.getSessionFactory());
	}

	@Override
	public String[] getStartupRequiredServices() {
		// A set merges the base class's and both helpers' names, so a service that several of them
		// require appears only once; the order of the returned array is not defined.
		Set<String> requiredServices = new HashSet<String>();

		requiredServices.addAll(Arrays.asList(super.getStartupRequiredServices()));
		requiredServices.addAll(Arrays.asList(subprocessExecutionControlManager
				.getStartupRequiredServices()));
		requiredServices.addAll(Arrays.asList(subprocessTermination
				.getStartupRequiredServices()));

		// Sizing the array exactly lets toArray fill and return it directly.
		return requiredServices.toArray(new String[requiredServices.size()]);
	}

	@Override
	public String[] getRuntimeRequiredServices() {
		// Same merge as getStartupRequiredServices, for the services needed while running.
		Set<String> requiredServices = new HashSet<String>();

		requiredServices.addAll(Arrays.asList(super.getRuntimeRequiredServices()));
		requiredServices.addAll(Arrays.asList(subprocessExecutionControlManager
				.getRuntimeRequiredServices()));
		requiredServices.addAll(Arrays.asList(subprocessTermination
				.getRuntimeRequiredServices()));

		return requiredServices.toArray(new String[requiredServices.size()]);
	}

	@Override
	public void start() throws AbortServiceException {
		// Start order is base class, termination helper, then execution control helper; shutdown
		// stops them in the reverse order.
		super.start();

		subprocessTermination.start();

		subprocessExecutionControlManager.start();
	}

	@Override
	public void shutdown(boolean emergency) {
		// Helpers are shut down before the base class, mirroring start.
		subprocessExecutionControlManager.shutdown(emergency);

		subprocessTermination.shutdown(emergency);

		super.shutdown(emergency);
	}

	@Override
	public boolean preferAutoStartNotification() {
		return false;
	}

	/**
	 * Logging on needs no per-session state here, so this and updateClientSessionFactory do
	 * nothing.
	 */
	@Override
	public void logon(SessionToken session,
			ClientSessionFactory clientSessionFactory) {
	}

	@Override
	public void updateClientSessionFactory(SessionToken session,
			ClientSessionFactory csf) {
	}

	@Override
	public Map<EBPInstanceReference, ProcessConstants.NodeState> logoffAndTerminateActivities(
			SessionToken session, QualifiedAgent agent, boolean forceTermination) {
		// Reports that no activities were terminated; the returned map cannot be modified.
		return Collections.emptyMap();
	}

	@Override
	public void startActivity(SessionToken parentSession,
			EBPInstanceReference ebpIR, ExecutionContext context) {
		String msg;
		// successful turns true only once the first subinstance is started and its ID stored;
		// failed turns true when a catch block has already called failLWP. The inner finally fails
		// the LWP only when both stay false.
		boolean successful = false;
		boolean failed = false;

		// Paired with sessionFinished in the outer finally, so every return and every thrown
		// exception below still ends the session.
		super.sessionActive(parentSession);

		try {
			msg = String.format(
					"About to start subprocess instance for parent LWP '%s'.",
					ebpIR);
			logger.fine(msg);

			boolean fork = false;
			// A fresh child session is taken for almost every remote call below instead of reusing
			// one.
			SessionToken subSession = createChildSession(parentSession);
			// fork stays false unless the context's EBP instance is a LightWeightProcessInstance;
			// when true, the parent LWP is signalled finished right after the start.
			if (context.getEBPInstance() instanceof LightWeightProcessInstance) {
				fork = ((LightWeightProcessInstance) context.getEBPInstance())
						.fork();
				msg = String.format(
						"Found subprocess instance for parent LWP '%s' to be forked.",
						ebpIR);
				logger.finer(msg);
			}

			// These stay at their initial values if the method returns early, so the
			// variable-parallelism step after the try only runs after a successful start.
			UUID subInstanceID = null;
			InstanceManager superIM;
			InstanceControl subInstanceControl;
			SessionToken[] startingSessions = null;
			ExecutionContext[] executionContexts = null;
			int branchCount = 0;

			// Contact the corresponding services and get the InstanceControl and
			// InstanceManager, respectively
			try {
				// The parent's execution manager is resolved from the URIs carried in the
				// reference.
				ExecutionManager superEM = registry.getService(subSession,
						ebpIR.getExecutionManagerURIs(), ExecutionManager.class);
				// The subinstance is created through any registered ExecutionManager that the
				// registry returns by type, which need not be the parent's one.
				subInstanceControl = registry.getServiceOfType(subSession,
						"ExecutionManager", ExecutionManager.class).getInstanceControl();

				// The parent's process manager is found by asking the parent's execution manager
				// for the instance's process manager URIs.
				URI[] processManagerURI = superEM.getProcessManager(subSession,
						ebpIR.getInstanceID());
				superIM = registry.getService(subSession, processManagerURI,
						ProcessManager.class).getInstanceManager();
			} catch (ServiceNotKnownException snke) {
				// Cannot handle the subprocess, abort
				msg = "Could not retrieve the necessary services for starting '%s'. Aborting start.";
				throw new InternalServiceException(String.format(msg, ebpIR), snke);
			}

			// get super instance
			ExecutableInstance superInstance;
			try {
				// Locks the parent instance with parentSession; the unlock in the finally below
				// uses the same session and instance ID.
				superInstance = superIM.getAndLockInstanceForExecution(parentSession,
						ebpIR.getInstanceID());
			} catch (LockException le) {
				// Just get another session to fail the process, we are stuck in the
				// super process
				msg = "startActivity(Subprocess): Cannot lock the super-instance '%1$s' for execution when starting the subprocess at node '%2$s'. Trying to fail the LWP in the superprocess.";
				msg = String.format(msg, ebpIR.getInstanceID(), ebpIR);
				logger.log(Level.SEVERE, msg, le);

				// No lock is held here, so the LWP is failed and the method returns without
				// reaching the unlock in the later finally.
				subSession = createChildSession(parentSession);
				failLWP(subSession, subInstanceControl, ebpIR,
						context.getDataContainer(), msg,
						"ADEPT2:SubprocessManager:StartActivity:SuperProcess:ExecutionLockFailed",
						1600000L);
				return;
			}

			try {

				// Superprocess exists and is locked, try to start the instance
				ExecutableBusinessProcess ebp = superInstance.getTemplate()
						.getNode(ebpIR.getNodeID()).getExecutableBusinessProcess();
				// Any EBP that is not variable-parallelism gets exactly one subinstance, using the
				// caller's context unchanged.
				if (!(ebp instanceof VariableParallelismEBP)) {
					msg = String.format(
							"Found normal subprocess instance for parent LWP '%s'. Starting it normally with a child session token.",
							ebpIR);
					logger.finer(msg);

					// Normal start of subprocess, use the execution context that we
					// retrieved
					executionContexts = new ExecutionContext[] { context };
					startingSessions = new SessionToken[] {
							createChildSession(parentSession) };
				} else {
					msg = String.format(
							"Found variable parallelism for parent LWP '%s'. "
									+ "Starting several subprocesses with the indexed input parameters "
									+ "distributed and separate new session tokens for each.",
							ebpIR);
					logger.fine(msg);

					// Now start instances, one for each element in the list-input
					// parameter
					VariableParallelismEBP vpEBP = (VariableParallelismEBP) ebp;

					// Variable parallelism: the list inputs are read from the parent's data
					// container and then split into branches.
					subSession = createChildSession(parentSession);
					Map<ProcessModelParameter, List<? extends Serializable>> inputParameterValues = VarParTools
							.getInputParameterValues(subSession, vpEBP,
									context.getDataContainer());

					// A non-positive count means there is nothing to start. Example: if the lists
					// yield 3, then three contexts and three sessions are prepared; branch 0 is
					// started below and branches 1 and 2 in startVarParSubs.
					branchCount = VarParTools.branchCount(inputParameterValues);
					if (branchCount <= 0) {
						msg = "startActivity(Subprocess): Cannot instantiate subprocess for '%1$s' since there are no elements in the corresponding list. Trying to fail the LWP in the super process.";
						msg = String.format(msg, ebpIR);
						logger.severe(msg);

						// Fail the node in the superinstance
						subSession = createChildSession(parentSession);
						failLWP(
								subSession,
								subInstanceControl,
								ebpIR,
								context.getDataContainer(),
								msg,
								"ADEPT2:SubprocessManager:StartActivity:SubProcess:InsufficientData",
								1600006L);
						// This return still passes through the finally below, which unlocks the
						// parent instance.
						return;
					} else {
						// create indexed data container
						msg = "Found list elements for %d branches. Creating a subprocess for each.";
						logger.fine(String.format(msg, branchCount));

						// Index i of executionContexts and startingSessions belongs to the same
						// branch throughout.
						executionContexts = new ExecutionContext[branchCount];
						startingSessions = new SessionToken[branchCount];

						// Process the multiplicity
						IndexedAccessDataContainer indexedDataContainer = VarParTools
								.createIndexedDataContainer(subSession, vpEBP,
										context.getDataContainer());
						// Every branch gets its own data container for the subprocess template,
						// filled from the indexed container at index i.
						for (int i = 0; i < branchCount; i++) {
							UUID templateID;
							// The template ID comes from a ReferencedProcess, and any other
							// lightweight process is cast to EmbeddedProcess.
							if (vpEBP.getLightWeightProcess() instanceof ReferencedProcess) {
								templateID = ((ReferencedProcess) vpEBP.getLightWeightProcess())
										.getTemplateID();
							} else {
								templateID = ((EmbeddedProcess) vpEBP
										.getLightWeightProcess()).getTemplateID();
							}
							subSession = createChildSession(parentSession);
							InstanceDataContainer idc = subInstanceControl
									.createInstanceDataContainer(subSession, templateID);

							VarParTools.initialiseDataContainer(subSession, idc, vpEBP,
									indexedDataContainer, i);
							// Copies agent, EBP instance, mode and enquiries from the parent
							// context but swaps in the branch's own data container; the remaining
							// arguments are passed as fixed values.
							executionContexts[i] = executionFactory.getExecutionContext(
									context.getAgent(), context.getEBPInstance(), idc,
									context.getExecutionMode(), false,
									context.getCurrentEnquiry(),
									context.getRepliedEnquiry(), null, null, null);
							// Branch sessions come from createSession rather than
							// createChildSession, unlike the session used in the normal case.
							startingSessions[i] = createSession();

							msg = String
									.format("Prepared data for branch %d of variable parallelism for parent LWP '%s'.",
											i, ebpIR);
							logger.finer(msg);
						}
					}
				}

				// Start subprocess
				subInstanceID = subInstanceControl.createAndStartSubInstance(
						startingSessions[0], ebpIR, executionContexts[0], getURIs());
				msg = String.format("Started subprocess instance at parent LWP '%s'.",
						ebpIR);
				logger.finer(msg);

				// Save subprocess instance ID
				superInstance.addNodeLWPInstanceID(ebpIR.getNodeID(), subInstanceID);
				subSession = createChildSession(parentSession);
				superIM.setExecutableInstance(subSession, superInstance);
				
				successful = true;
			} catch (InvalidTemplateStateException e) {
				msg = "startActivity(Subprocess): Cannot instantiate the subprocess for '%1$s' due to the state of the sub-template. Trying to fail the LWP in the superprocess.";
				msg = String.format(msg, ebpIR);
				logger.log(Level.SEVERE, msg, e);

				// Fail the node in the superinstance
				subSession = createChildSession(parentSession);
				failLWP(
						subSession,
						subInstanceControl,
						ebpIR,
						context.getDataContainer(),
						msg,
						"ADEPT2:SubprocessManager:StartActivity:SubProcess:TemplateStateException",
						1600001L);

				// Marks that failLWP already ran, so the finally does not fail the LWP a second
				// time.
				failed = true;
			} catch (InvalidDataContainerException e) {
				msg = "startActivity(Subprocess): Cannot instantiate the subprocess for '%1$s' due to problems with data container for the subprocess. Trying to fail the LWP in the superprocess.";
				msg = String.format(msg, ebpIR);
				logger.log(Level.SEVERE, msg, e);

				// Fail the node in the superinstance
				subSession = createChildSession(parentSession);
				failLWP(
						subSession,
						subInstanceControl,
						ebpIR,
						context.getDataContainer(),
						msg,
						"ADEPT2:SubprocessManager:StartActivity:SubProcess:DataContainer",
						1600003L);

				failed = true;
			} catch (LockException le) {
				msg = "startActivity(Subprocess): Cannot store the executable instance '%1$s'. It is locked by another user. Aborting start of subprocess activity '%2$s'.";
				msg = String.format(msg, superInstance.getID(), ebpIR);
				logger.log(Level.SEVERE, msg, le);
			} catch (RuntimeException re) {
				msg = "A runtime exception occurred when trying to start subprocess for '%s'. Rethrowing exception to let the LWP fail in the superprocess:\n%s";
				msg = String.format(msg, ebpIR,
						StackTraceTools.stackTraceToString(re));

				throw re;
			}
			finally {
				// Catches for LockException and RuntimeException leave both flags false and reach
				// this branch.
				if (!successful && !failed) {
					// Fail the node in the superinstance
					subSession = createChildSession(parentSession);
					failLWP(
							subSession,
							subInstanceControl,
							ebpIR,
							context.getDataContainer(),
							msg,
							"ADEPT2:SubprocessManager:StartActivity:SubProcess:RuntimeException",
							1600007L);
				}

				try {
					// Runs on every path after a successful lock, including rethrows, so the
					// parent instance is never left locked by this method.
					superIM.unlockExecutableInstance(parentSession, ebpIR.getInstanceID());
				} catch (LockException le) {
					msg = "startActivity(Subprocess): Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it. There is nothing we can do. Continuing.";
					msg = String.format(msg, superInstance.getID());
					logger.log(Level.SEVERE, msg, le);
				}
			}

			// Start second to last subprocesses, if in variable parallelism mode
			if (successful && executionContexts != null && executionContexts.length > 1) {
				startVarParSubs(parentSession, ebpIR, context, branchCount,
						startingSessions, executionContexts, superIM, subInstanceControl);
			}

			// A forked subprocess reports the parent LWP finished at once instead of waiting for
			// the subinstance to end.
			if (fork && successful) {
				subSession = createChildSession(parentSession);
				getSubInstanceStateNotification().instanceFinished(subSession,
						subInstanceID, ebpIR, context.getDataContainer());

				msg = "Subprocess instance %s successfully started. "
						+ "Signalled finished for corresponding parent LWP '%s' since the subprocess is forked.";
				logger.finer(String.format(msg, subInstanceID, ebpIR));
			}
		} finally {
			// Ends the session opened at the start, on every exit path.
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Starts branches 1..branchCount-1 of a variable-parallelism subprocess; branch 0 was already
	 * started by startActivity. Each branch locks the super-instance separately, so other callers
	 * can interleave between branches. The first lock failure fails the whole LWP and returns,
	 * leaving later branches unstarted. A failure inside one branch fails the LWP and also
	 * leaves later branches unstarted.
	 */
	protected void startVarParSubs(SessionToken parentSession,
			EBPInstanceReference ebpIR, ExecutionContext parentContext, int branchCount,
			SessionToken[] startingSessions, ExecutionContext[] executionContexts,
			InstanceManager superIM, InstanceControl subInstanceControl) {
		// Every catch that leaves the branch unfinished sets msg first, so the finally never
		// passes this empty default.
		String msg = "";

		boolean failed = false;
		// Starts at 1 because startActivity already started branch 0 from the same arrays.
		for (int i = 1; i < branchCount; i++) {
			boolean successful = false;

			// failed persists across iterations, so this check stops later branches after an
			// earlier one failed.
			if (!failed) {
				ExecutableInstance superInstance;
				try {
					// Each branch locks the parent instance again, because the previous branch's
					// finally released it.
					superInstance = superIM.getAndLockInstanceForExecution(parentSession,
							ebpIR.getInstanceID());
				} catch (LockException le) {
					// Just get another session to fail the process, we are stuck in the super process
					msg = "startActivity(Subprocess): Cannot lock the super-instance '%1$s' for execution when starting the subprocess at node '%2$s'. Trying to fail the LWP in the superprocess.";
					msg = String.format(msg, ebpIR.getInstanceID(), ebpIR);
					logger.log(Level.SEVERE, msg, le);
					
					SessionToken subSession = createChildSession(parentSession);
					failLWP(subSession, subInstanceControl, ebpIR,
							parentContext.getDataContainer(), msg,
							"ADEPT2:SubprocessManager:StartActivity:SuperProcess:ExecutionLockFailed",
							1600000L);
					// Leaves the method without the finally, since no lock is held; later branches
					// stay unstarted.
					return;
				}	

				try {
					// Superprocess exists and is locked, try to start the instance
					
					UUID subInstanceID = subInstanceControl.createAndStartSubInstance(
							startingSessions[i], ebpIR, executionContexts[i], getURIs());

					msg = String.format("Started subprocess instance at parent LWP '%s'.",
							ebpIR);
					logger.finer(msg);

					// Save subprocess instance ID
					superInstance.addNodeLWPInstanceID(ebpIR.getNodeID(), subInstanceID);
					SessionToken subSession = createChildSession(parentSession);
					superIM.setExecutableInstance(subSession, superInstance);

					successful = true;
				} catch (InvalidTemplateStateException e) {
					msg = "startActivity(Subprocess): Cannot instantiate the subprocess for '%1$s' due to the state of the sub-template. Trying to fail the LWP in the superprocess.";
					msg = String.format(msg, ebpIR);
					logger.log(Level.SEVERE, msg, e);

					// Fail the node in the superinstance
					SessionToken subSession = createChildSession(parentSession);
					failLWP(
							subSession,
							subInstanceControl,
							ebpIR,
							parentContext.getDataContainer(),
							msg,
							"ADEPT2:SubprocessManager:StartActivity:SubProcess:TemplateStateException",
							1600001L);

					failed = true;
				} catch (InvalidDataContainerException e) {
					msg = "startActivity(Subprocess): Cannot instantiate the subprocess for '%1$s' due to problems with data container for the subprocess. Trying to fail the LWP in the superprocess.";
					msg = String.format(msg, ebpIR);
					logger.log(Level.SEVERE, msg, e);

					// Fail the node in the superinstance
					SessionToken subSession = createChildSession(parentSession);
					failLWP(
							subSession,
							subInstanceControl,
							ebpIR,
							parentContext.getDataContainer(),
							msg,
							"ADEPT2:SubprocessManager:StartActivity:SubProcess:DataContainer",
							1600003L);

					failed = true;
				} catch (LockException le) {
					msg = "startActivity(Subprocess): Cannot store the executable instance '%1$s'. It is locked by another user. Aborting start of subprocess activity '%2$s'.";
					msg = String.format(msg, superInstance.getID(), ebpIR);
					logger.log(Level.SEVERE, msg, le);
				} catch (RuntimeException re) {
					msg = "startActivity(Subprocess): Cannot instantiate the subprocess for '%1$s' due to a runtime exception. Trying to fail the LWP in the superprocess: %2$s";
					msg = String.format(msg, ebpIR, re.getMessage());
					logger.log(Level.SEVERE, msg, re);

					throw re;
				} finally {
					// In a branch, failed is also set on this path, so later iterations are
					// skipped.
					if (!successful && !failed) {
						// Fail the node in the superinstance
						SessionToken subSession = createChildSession(parentSession);
						failLWP(
								subSession,
								subInstanceControl,
								ebpIR,
								parentContext.getDataContainer(),
								msg,
								"ADEPT2:SubprocessManager:StartActivity:SubProcess:RuntimeException",
								1600007L);

						failed = true;
					}

					try {
						// The lock is held only while one branch starts and is stored, so other
						// callers can use the parent instance between branches.
						superIM.unlockExecutableInstance(parentSession,
								ebpIR.getInstanceID());
					} catch (LockException le) {
						msg = "startActivity(Subprocess): Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it. There is nothing we can do. Continuing.";
						msg = String.format(msg, superInstance.getID());
						logger.log(Level.SEVERE, msg, le);
					}
				}
			}
		}
	}

	@Override
	public void resumeActivity(SessionToken parentSession,
			EBPInstanceReference ebpInstanceReference, ExecutionContext executionContext)
			throws AgentUnknownException {
		super.sessionActive(parentSession);

		try {
			// This session resolves the services; each resume call below gets its own child
			// session.
			SessionToken subSession = createChildSession(parentSession);

			Collection<UUID> subInstanceIDs;
			InstanceControl subInstanceControl;

			// Contact the corresponding services and get the subinstance IDs, the
			// ExecutionService and finally the InstanceControl
			try {
				// Forked subprocesses yield an empty collection, so resuming skips them.
				subInstanceIDs = getNonForkedSubprocessInstancesForLWP(subSession,
						ebpInstanceReference);
				subInstanceControl = registry.getServiceOfType(subSession,
						"ExecutionManager", ExecutionManager.class).getInstanceControl();

			} catch (ServiceNotKnownException snke) {
				String msg = "Could not retrieve the necessary services controlling the parent or the subprocess instances of LWP '%s'. Aborting resume.";
				throw new InternalServiceException(String.format(msg, ebpInstanceReference),
						snke);
			}

			// One failing resume is logged and does not stop the loop; other exceptions leave the
			// loop and propagate.
			for (UUID subInstanceID : subInstanceIDs) {
				try {
					// Resume all subinstances
					subSession = createChildSession(parentSession);
					subInstanceControl.resumeInstance(subSession, subInstanceID, getURIs());
				} catch (InvalidInstanceStateException iise) {

					String msg = "Cannot resume subprocess instance '%s', because the "
							+ " instance is in the state '%s' which is invalid for this operation! "
							+ "Depending on this instance execution state this message can be ignored "
							+ "(for instance for finished instances).";

					msg = String.format(msg, subInstanceID.toString(),
							iise.getPreventingState());

					// Log severity depends on the reported state. Example: an IE_FINISHED instance
					// logs at FINE, since resuming it is expected to fail; a running one logs at
					// WARNING; suspended or aborted ones log at SEVERE. Migration status is
					// checked only when no execution status is set.
					Level level = null;
					if (iise.getInstanceExecutionStatus() != null) {
						
						switch (iise.getInstanceExecutionStatus()) {
							case IE_FINISHED:
								level = Level.FINE;
								break;
							case IE_RUNNING:
								level = Level.WARNING;
								break;
							case IE_SUSPENDED:
							case IE_SOFTLY_SUSPENDED:
							case IE_ABORTED:
							case IE_SOFTLY_ABORTED:
								level = Level.SEVERE;
								break;
							default:
								level = Level.INFO;
								break;
						}
					} else if (iise.getInstanceMigrationStatus() != null) {
						switch (iise.getInstanceMigrationStatus()) {
							case IM_MIGRATING:
								level = Level.SEVERE;
								break;
							default:
								level = Level.INFO;
								break;
						}

					} else {
						// undefined state
						level = Level.SEVERE;
					}

					logger.log(level, msg, iise);
				}

			}
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	@Override
	public Vote prepareCommit(SessionToken parentSession,
			EBPInstanceReference ebpInstanceReference) {
		super.sessionActive(parentSession);

		try {

			// One session serves the service lookup and every prepareCommitInstance call in the
			// loop.
			SessionToken subSession = createChildSession(parentSession);

			Collection<UUID> subInstanceIDs;
			InstanceControl subInstanceControl;

			// Contact the corresponding services and get the subinstance IDs, the
			// ExecutionService and finally the InstanceControl
			try {
				// Forked subinstances are excluded and therefore cast no vote.
				subInstanceIDs = getNonForkedSubprocessInstancesForLWP(subSession,
						ebpInstanceReference);
				subInstanceControl = registry.getServiceOfType(subSession,
						"ExecutionManager", ExecutionManager.class).getInstanceControl();

			} catch (ServiceNotKnownException snke) {
				String msg = "Could not retrieve the necessary services controlling the parent or the subprocess instances of LWP '%s'. Aborting preparation of commit - this is no ROLLBACK yet.";
				throw new InternalServiceException(String.format(msg, ebpInstanceReference),
						snke);
			}

			// With no subinstances the vote stays COMMIT. The first ROLLBACK returned by a
			// subinstance ends the loop early. A state exception also returns ROLLBACK at once.
			Vote vote = Vote.COMMIT;
			for (UUID subInstanceID : subInstanceIDs) {
				try {
					vote = subInstanceControl.prepareCommitInstance(subSession,
							subInstanceID);
					if (vote.equals(Vote.ROLLBACK)) {
						return vote;
					}

				} catch (InvalidInstanceStateException iise) {

					String errorMessage = String.format("Cannot prepare commit for subprocess instance '%s', "
							+ "because the instance is in the  state '%s' invalid for this operation! Sending rollback.",
							subInstanceID.toString(), iise.getPreventingState());
					logger.log(Level.SEVERE, errorMessage, iise);

					return Vote.ROLLBACK;
				}
			}
			// Reached only when no subinstance returned ROLLBACK; the result is the last vote
			// received, or COMMIT with no subinstances.
			return vote;
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	@Override
	public void commit(SessionToken parentSession,
			EBPInstanceReference ebpInstanceReference) {
		super.sessionActive(parentSession);

		try {

			// Reused for the lookups and for every commitInstance call.
			SessionToken subSession = createChildSession(parentSession);

			Collection<UUID> subInstanceIDs;
			InstanceControl subInstanceControl;

			// Contact the corresponding services and get the subinstance IDs, the
			// ExecutionService and finally the InstanceControl
			try {
				subInstanceIDs = getNonForkedSubprocessInstancesForLWP(subSession,
						ebpInstanceReference);
				subInstanceControl = registry.getServiceOfType(subSession,
						"ExecutionManager", ExecutionManager.class).getInstanceControl();
			} catch (ServiceNotKnownException snke) {
				String msg = "Could not retrieve the necessary services controlling the parent or the subprocess instances of LWP '%s'. Aborting Commit - this is no ROLLBACK yet.";
				throw new InternalServiceException(String.format(msg, ebpInstanceReference),
						snke);
			}

			for (UUID subInstanceID : subInstanceIDs) {
				try {
					// A subinstance in the wrong state is logged and skipped, so the remaining
					// subinstances are still committed.
					subInstanceControl.commitInstance(subSession, subInstanceID);
				} catch (InvalidInstanceStateException iise) {
					String errorMessage = String.format(
							"Cannot commit subprocess instance '%s', because the instance is in the state '%s' invalid for this operation! We can not do anything, continuing.",
							subInstanceID.toString(), iise.getPreventingState());
					logger.log(Level.SEVERE, errorMessage, iise);
				}
			}
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	@Override
	public void rollbackActivity(SessionToken parentSession,
			EBPInstanceReference ebpInstanceReference) {
		super.sessionActive(parentSession);

		try {

			// Reused for the lookups and for every rollbackInstance call.
			SessionToken subSession = createChildSession(parentSession);

			Collection<UUID> subInstanceIDs;
			InstanceControl subInstanceControl;

			try {
				subInstanceIDs = getNonForkedSubprocessInstancesForLWP(subSession,
						ebpInstanceReference);

				// Contact the corresponding services and get the subinstance IDs, the
				// ExecutionService and finally the InstanceControl
				subInstanceControl = registry.getServiceOfType(subSession,
						"ExecutionManager", ExecutionManager.class).getInstanceControl();

			} catch (ServiceNotKnownException snke) {
				String msg = "Could not retrieve the necessary services controlling the parent or subprocess instances of LWP '%s'. Aborting Rollback.";
				throw new InternalServiceException(String.format(msg, ebpInstanceReference),
						snke);
			}

			for (UUID subInstanceID : subInstanceIDs) {
				try {
					// As in commit, one state error is logged and the loop goes on with the next
					// subinstance.
					subInstanceControl.rollbackInstance(subSession, subInstanceID);
				} catch (InvalidInstanceStateException iise) {
					String errorMessage = String.format(
							"Cannot rollback subprocess instance '%s', because the instance is in the state '%s' invalid for this operation! We can not do anything, continuing.",
							subInstanceID.toString(), iise.getPreventingState());
					logger.log(Level.SEVERE, errorMessage, iise);
				}
			}
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	protected DataContainer getDataContainer(SessionToken session, Instance instance,
			int nodeID, ExecutionManager em) throws ServiceNotKnownException {
		// The data manager is located through the execution manager for the instance's ID, then
		// asked for the container of the given node.
		URI[] dataManagerURI = em.getDataManager(session, instance.getID());

		DataManager dm = registry.getService(session, dataManagerURI, DataManager.class);
		return dm.getProcessAwareAccess().getDataContainer(session, instance, nodeID);
	}

	protected Collection<UUID> getNonForkedSubprocessInstancesForLWP(SessionToken session,
			EBPInstanceReference ebpInstanceReference) throws ServiceNotKnownException {

		// Walks from the reference's execution manager to its process manager and instance
		// manager, then reads the instance without locking it.
		ExecutionManager executionManager = registry.getService(session,
				ebpInstanceReference.getExecutionManagerURIs(), ExecutionManager.class);

		URI[] processManagerURI = executionManager.getProcessManager(session,
				ebpInstanceReference.getInstanceID());
		ProcessManager processManager = registry.getService(session, processManagerURI,
				ProcessManager.class);

		InstanceManager instanceManager = processManager.getInstanceManager();

		Instance instance = instanceManager.getInstance(session,
				ebpInstanceReference.getInstanceID());
		ExecutableBusinessProcess ebp = instance.getTemplate()
				.getNode(ebpInstanceReference.getNodeID()).getExecutableBusinessProcess();
		// Only a ReferencedProcess node whose fork flag is set counts as forked; the result is
		// then an empty immutable set.
		if (ebp instanceof ReferencedProcess && ((ReferencedProcess) ebp).fork()) {
			return Collections.emptySet();
		}
		// Returns the IDs stored by startActivity or startVarParSubs for this node; a
		// variable-parallelism node can hold several.
		return instance.getNodeLWPInstanceID(ebpInstanceReference.getNodeID());
	}

	void failLWP(SessionToken parentSession, InstanceControl subInstanceControl,
			EBPInstanceReference ebpInstanceReference, DataContainer parentContainer,
			String errorMessage, String state, long errorCode) {
		// Callers pass a child session; it is marked active here and finished in the outer
		// finally, including the early return below.
		super.sessionActive(parentSession);

		try {
			// The same LWP must not be failed several times at once, so first
			// check whether the LWP is already being failed and abort this
			// attempt if necessary.
			synchronized (failingLWPs) {
				// add returns false if an equal reference is already in the set, meaning another
				// call is failing it. The entry lasts only until the finally below, so a later
				// call can fail the same LWP again.
				if (!failingLWPs.add(ebpInstanceReference)) {
					// LWP is already being failed, abort this attempt
					return;
				}
			}

			try {

				try {
					// fail subprocess instance
					SessionToken subSession = createChildSession(parentSession);
					ExecutionManager superEM = registry.getService(subSession,
							ebpInstanceReference.getExecutionManagerURIs(),
							ExecutionManager.class);

					URI[] processManagerURI = superEM.getProcessManager(subSession,
							ebpInstanceReference.getInstanceID());
					InstanceManager superIM = registry.getService(subSession,
							processManagerURI, ProcessManager.class).getInstanceManager();

					Instance superInstance = superIM.getInstance(subSession,
							ebpInstanceReference.getInstanceID());

					// Covers every subinstance recorded for the node, including all started
					// variable-parallelism branches.
					List<UUID> failSubinstances = superInstance
							.getNodeLWPInstanceID(ebpInstanceReference.getNodeID());
					for (UUID failInstance : failSubinstances) {
						try {
							// Abort each subinstance of the LWP
							subSession = createChildSession(parentSession);

							// Each subinstance is aborted with the same message, state and code
							// that are then reported for the parent activity.
							subInstanceControl.stopAndAbortInstance(subSession,
									failInstance, true, errorMessage, state, errorCode);
						} catch (InvalidInstanceStateException iise) {

							// The subinstance is in a state which prevents the fail
							// operation; LWP and subinstance may be in an inconsistent
							// state.
							String msg = "Subprocess:failLWP: Can not fail the subinstance '%s' (node '%s' of the super-instance '%s'), %s "
									+ "which does not allow failing the LWP. This can be ignored if the instance is already terminated "
									+ "(finished or aborted) but the subprocess may also be in an inconsistent state with respect to the LWP.";

							String cause;
							Level level = null;
							// Severity follows the state. Example: an instance already IE_FINISHED
							// or IE_ABORTED logs at FINE; an IE_RUNNING one that could not be
							// stopped logs at SEVERE. Migration status is consulted only when no
							// execution status is set.
							if (iise.getInstanceExecutionStatus() != null) {
								cause = String.format("since it is in execution state '%s'",
										iise.getInstanceExecutionStatus());
								switch (iise.getInstanceExecutionStatus()) {
									case IE_FINISHED:
									case IE_ABORTED:
										// standard cases
										level = Level.FINE;
										break;
									case IE_RUNNING:
										level = Level.SEVERE;
										break;
									case IE_SUSPENDED:
									case IE_SOFTLY_SUSPENDED:
									case IE_SOFTLY_ABORTED:
										level = Level.WARNING;
										break;
									default:
										level = Level.INFO;
										break;
								}
							} else if (iise.getInstanceMigrationStatus() != null) {
								cause = String.format("since it is in migration state '%s'",
										iise.getInstanceMigrationStatus());
								switch (iise.getInstanceMigrationStatus()) {
									case IM_MIGRATING:
										level = Level.SEVERE;
										break;

									default:
										level = Level.INFO;
										break;
								}

							} else {
								// undefined state
								cause = "since it is in an undefined state";
								level = Level.SEVERE;
							}
							msg = String.format(msg, failInstance,
									ebpInstanceReference.getNodeID(),
									ebpInstanceReference.getInstanceID(), cause);

							logger.log(level, msg, iise);
						}
					}

					// abort activity
					subSession = createChildSession(parentSession);
					// Runs even when some subinstances could not be aborted, since those errors
					// are only logged in the loop above.
					superEM.getActivityTermination().activityFailed(subSession,
							ebpInstanceReference, parentContainer, errorMessage, state,
							errorCode);

				} catch (ServiceNotKnownException snke) {
					String msg = String.format(
							"Subprocess:failLWP: Can not fail the LWP '%1$s' in the super-instance '%2$s', "
									+ "since the corresponding services are unavailable. We can not do anything about it. "
									+ "The state of the subprocess(es) and the state of the activity may be "
									+ "inconsistent from now on.", ebpInstanceReference,
							ebpInstanceReference.getInstanceID());
					logger.log(Level.SEVERE, msg, snke);
				} catch (InvalidActivityStateException iase) {
					// The activity to be failed is in the wrong execution state
					String msg = String.format("Subprocess:failLWP: Can not fail the LWP '%1$s' in the super-instance '%2$s', "
									+ "since it seems to be in the wrong state. We can not do anything about it, "
									+ "the subprocess is not running and the state of the activity"
									+ "is wrong from now on.", ebpInstanceReference,
									ebpInstanceReference.getInstanceID());
					logger.log(Level.SEVERE, msg, iase);
				}
			} finally {
				// Always removes the entry, even when an exception is thrown, so this LWP can be
				// failed again later.
				synchronized (failingLWPs) {
					failingLWPs.remove(ebpInstanceReference);
				}
			}
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	@Override
	public ExecutionControlManager getExecutionControlManager() {
		// Returns the helper created in the constructor, so it exists even before init.
		return subprocessExecutionControlManager;
	}

	@Override
	public SubInstanceStateNotification getSubInstanceStateNotification() {
		// The same helper startActivity uses to signal forked subprocesses as finished.
		return subprocessTermination;
	}

	@Override
	public SynchronousActivityStarting getSynchronousActivityStarting() {
		// Returns null; callers must check for null, since this service supplies no synchronous
		// starting.
		return null;
	}
}
