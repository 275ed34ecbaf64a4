package de.bellero.adept2.core.runtimeservice.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbortTransactionException;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.core.client.ClientQA;
import de.bellero.adept2.core.executionmanager.ActivityTermination;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.runtimemanager.SynchronousActivityStarting;
import de.bellero.adept2.core.runtimemanager.commonimplementation.SimpleApplicationSignalling;
import de.bellero.adept2.core.runtimemanager.tools.TerminationTools;
import de.bellero.adept2.core.runtimeservice.ExecutionMessageNotification;
import de.bellero.adept2.core.runtimeservice.RemoteActivityStarting;
import de.bellero.adept2.core.runtimeservice.RemoteExecutionControlManager;
import de.bellero.adept2.core.runtimeservice.RemoteProgressMonitor;
import de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment;
import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.Vote;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.ProgressMonitor;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.CommitMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.RollbackMessage;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Pair;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * The default implementation of the Runtime Service. See the method documentation for specific
 * infos.
 * 
 */
@ConfigurationDescription(properties = {
		@Property(name = DefaultRuntimeService.CONF_DATA_DIRECTORY, defaultValue = "${arflow"
				+ ":arflow.datadir}", description = "The directory where to store the activity terminations that "
				+ "failed to submit to the execution manager. If this is null or the empty string, activity "
				+ "termination calls will not be persisted."),
		@Property(name = DefaultRuntimeService.CONF_TERMINATION_TIME, type = Property.Type.LONG, defaultValue = ""
				+ "30000", description = "The total amount of time in milliseconds to wait until an execution "
				+ "terminates after an termination request. If the execution does not terminate, the next "
				+ "escalation level will be reached. For instance not responding to a suspend leads to a close, "
				+ "not responding to an abort leads to stopping the threads. The total time is distributed equally "
				+ "among the different supported escalation levels."),
		@Property(name = DefaultRuntimeService.CONF_PUSH_NOTIFIER_POOL_SIZE, type = Property.Type.INT, defaultValue = "5", description = "The amount of executor threads for sending pushed execution messages."),
		@Property(name = DefaultRuntimeService.CONF_FAILER_POOL_SIZE, type = Property.Type.INT, defaultValue = "5", description = "The amount of executor threads for sending failed execution starts/resumes to the execution manager."),
		@Property(name = DefaultRuntimeService.CONF_TERMINATION_POOL_SIZE, type = Property.Type.INT, defaultValue = "10", description = "The amount of executor threads for terminating "
				+ "all currently running activities."),
		@Property(name = DefaultRuntimeService.CONF_TERMINATION_NOTIFIER_CORE_POOL_SIZE, type = Property.Type.INT, defaultValue = "10", description = "The minimum amount of executor "
				+ "threads for notifying registered termination listeners in the activity manager."),
		@Property(name = DefaultRuntimeService.CONF_TERMINATION_NOTIFIER_MAX_POOL_SIZE, type = Property.Type.INT, defaultValue = "20", description = "The maximum amount of executor "
				+ "threads for notifying registered termination listeners in the activity manager."),
		@Property(name = DefaultRuntimeService.CONF_REJECT_DECISION_ACTIVITIES, type = Property.Type.BOOLEAN, defaultValue = "true", description = "Whether to reject the "
				+ "starting/resuming of decision activities in the runtime service. If you allow for starting/resuming "
				+ "decision activities in the runtime service, make sure to set the decision output parameter of such "
				+ "an activity right! This refers to the decision ID and not the edge code. Additionally, the decision "
				+ "activity should not be available to the automatic client, i. e. set the SAR properly."),
		@Property(name = DefaultRuntimeService.CONF_CHECK_ACTIVITY_ALIVE_PERIOD, type = Property.Type.LONG, defaultValue = "600", description = "The amount of seconds between the "
				+ "start of two runs of the activity execution monitor. Each run checks all running activities for "
				+ "their state. If the previous run is still active when starting another run, the second run will "
				+ "be skipped and a warning will suggest to increase this period. A negative value disables the "
				+ "activity alive check."),
		@Property(name = DefaultRuntimeService.CONF_CHECK_ACTIVITY_ALIVE_RETRY, type = Property.Type.INT, defaultValue = "-1", description = "The amount of retries to get the state of "
				+ "a running activity from the corresponding runtime manager. If this amount is exceeded, the "
				+ "activity will be reset. Do not use 0 here since the implementation allows for a running "
				+ "activity to be falsely treated as unknown by the runtime manager once. This will be "
				+ "corrected in the next run. A negative value disables the activity alive check."),
		@Property(name = DefaultRuntimeService.CONF_CHECK_ACTIVITY_ALIVE_TIMEOUT, type = Property.Type.LONG, defaultValue = "5000", description = "The amount of milliseconds the activity "
				+ "execution monitor should wait for a reply to an alive signal of an executable component within "
				+ "its runtime manager. With a negative value the activity execution monitor will check the state "
				+ "reported by the runtime manager, not the alive signal of the component."),
		@Property(name = DefaultRuntimeService.CONF_CHECK_ACTIVITY_ALIVE_POOL_SIZE, type = Property.Type.INT, defaultValue = "20", description = "The pool size of the activity execution "
				+ "monitor which is also the amount of instances of which the running activities are "
				+ "checked concurrently."), })
public class DefaultRuntimeService extends AbstractAuthenticatedService implements RuntimeService {

	/**
	 * Saves the configuration property for the data directory.
	 */
	protected static final String CONF_DATA_DIRECTORY = "DataDirectory";

	/**
	 * Saves the total time that is allowed to wait until the running threads are terminated.
	 */
	protected static final String CONF_TERMINATION_TIME = "TerminationTime";

	/**
	 * Saves the configuration property for PushNotifierPoolSize.
	 */
	protected static final String CONF_PUSH_NOTIFIER_POOL_SIZE = "PushNotifierPoolSize";

	/**
	 * The amount of executor threads for sending pushed execution messages.
	 */
	protected final int PUSH_NOTIFIER_POOL_SIZE;

	/**
	 * Saves the configuration property for FailerPoolSize.
	 */
	protected static final String CONF_FAILER_POOL_SIZE = "FailerPoolSize";

	/**
	 * The amount of executor threads for sending failed executions to the execution manager.
	 */
	protected final int FAILER_POOL_SIZE;

	/**
	 * Saves the configuration property for TerminationPoolSize.
	 */
	protected static final String CONF_TERMINATION_POOL_SIZE = "TerminationPoolSize";

	/**
	 * The amount of executor threads for terminating all currently running activities.
	 */
	protected final int TERMINATION_POOL_SIZE;

	/**
	 * Saves the configuration property for TerminationNotifierCorePoolSize.
	 */
	protected static final String CONF_TERMINATION_NOTIFIER_CORE_POOL_SIZE = "TerminationNotifierCorePoolSize";

	/**
	 * Saves the configuration property for TerminationNotifierMaxPoolSize.
	 */
	protected static final String CONF_TERMINATION_NOTIFIER_MAX_POOL_SIZE = "TerminationNotifierMaxPoolSize";

	/**
	 * Saves the configuration property for RejectDecisionActivities.
	 */
	protected static final String CONF_REJECT_DECISION_ACTIVITIES = "RejectDecisionActivities";

	/**
	 * The property name to configure the period after which the activity alive check should be re-run again. The
	 * type of this configuration property is {@link java.util.concurrent.TimeUnit#SECONDS}.
	 */
	public static final String CONF_CHECK_ACTIVITY_ALIVE_PERIOD = "CheckActivityAlivePeriod";

	/**
	 * The property name to configure the amount or retries if the running activity does not reply.
	 */
	public static final String CONF_CHECK_ACTIVITY_ALIVE_RETRY = "CheckActivityAliveRetry";

	/**
	 * The property name to configure the timeout to wait for an activity alive reply. The type of this configuration
	 * property is {@link java.util.concurrent.TimeUnit#MILLISECONDS}. If the timeout is set to a negative value the
	 * activity execution monitor will only look for the state instead of waiting for the runtime environment.
	 */
	public static final String CONF_CHECK_ACTIVITY_ALIVE_TIMEOUT = "CheckActivityAliveTimeout";

	/**
	 * The property name to configure the pool size of the activity execution monitor.
	 */
	public static final String CONF_CHECK_ACTIVITY_ALIVE_POOL_SIZE = "CheckActivityAlivePoolSize";

	/**
	 * The directory where to persist activity terminations that failed to submit, or null.
	 */
	protected final String DATA_DIRECTORY;

	/**
	 * The total amount of time in milliseconds to wait until an execution terminates after an termination
	 * request.
	 */
	protected final long TERMINATION_TIMEOUT;

	private DefaultRemoteActivityStarting activityStarting;
	protected RTServiceActivityManager activityManager;

	protected SimpleApplicationSignalling applicationSignalling;
	protected DefaultRemoteRuntimeEnvironment runtimeEnvironments;
	private DefaultRemoteProgressMonitor progressMonitors;

	/**
	 * The executor for notifying the execution via push.
	 */
	protected ExecutorService pushNotifier;

	/**
	 * The executor for notifying the execution manager when an activity cannot start/resume.
	 */
	private ExecutorService failer;

	DefaultRemoteECM execControlManager;

	private RuntimeEnvironmentFactory rteFactory;
	private LocalisationFactory localisationFactory;
	private ModelExplorer modExp;

	/**
	 * Runs the termination of running activities.
	 */
	ExecutorService terminationService;

	/**
	 * The core pool size of the cached thread pool used by the activity manager to report to the runtime service the
	 * termination of executions.
	 */
	protected final int TERMINATION_NOTIFIER_CORE_POOL_SIZE;

	/**
	 * The max pool size of the cached thread pool used by the activity manager to report to the runtime service the
	 * termination of executions.
	 */
	protected final int TERMINATION_NOTIFIER_MAX_POOL_SIZE;

	/**
	 * Whether to reject decision activities automatically.
	 */
	private final boolean REJECT_DECISION_ACTIVITIES;

	/**
	 * The amount of seconds between to run the activity execution monitor.
	 */
	protected final long CHECK_ACTIVITY_ALIVE_PERIOD;

	/**
	 * The amount of retries if the activity execution monitor cannot verify an activity state.
	 */
	protected final int CHECK_ACTIVITY_ALIVE_RETRY;

	/**
	 * The amount of milliseconds the activity execution monitor waits for an alive signal.
	 */
	protected final long CHECK_ACTIVITY_ALIVE_TIMEOUT;

	/**
	 * The pool size of the activity execution monitor.
	 */
	protected final int CHECK_ACTIVITY_ALIVE_POOL_SIZE;

	public DefaultRuntimeService(Configuration conf, Registry reg) throws ConfigurationException {
		super(conf, reg, new String[] { "OrgModelManager", "ExecutionManager" }, new String[0],
				RuntimeService.class);

	    String dataDir = conf.getString(CONF_DATA_DIRECTORY);
	    // An unset or empty data directory is normalised to null, which disables persisting failed
	    // activity terminations.
	    if (!StringTools.hasValue(dataDir)){
	      DATA_DIRECTORY = null;
	    } else {
	      DATA_DIRECTORY = dataDir;
	    }
		TERMINATION_TIMEOUT = conf.getLong(CONF_TERMINATION_TIME);
		PUSH_NOTIFIER_POOL_SIZE = conf.getInt(CONF_PUSH_NOTIFIER_POOL_SIZE);
		FAILER_POOL_SIZE = conf.getInt(CONF_FAILER_POOL_SIZE);
		TERMINATION_POOL_SIZE = conf.getInt(CONF_TERMINATION_POOL_SIZE);
		TERMINATION_NOTIFIER_CORE_POOL_SIZE = conf.getInt(CONF_TERMINATION_NOTIFIER_CORE_POOL_SIZE);
		TERMINATION_NOTIFIER_MAX_POOL_SIZE = conf.getInt(CONF_TERMINATION_NOTIFIER_MAX_POOL_SIZE);
		REJECT_DECISION_ACTIVITIES = conf.getBoolean(CONF_REJECT_DECISION_ACTIVITIES);

		CHECK_ACTIVITY_ALIVE_PERIOD = conf.getLong(CONF_CHECK_ACTIVITY_ALIVE_PERIOD);
		CHECK_ACTIVITY_ALIVE_RETRY = conf.getInt(CONF_CHECK_ACTIVITY_ALIVE_RETRY);
		CHECK_ACTIVITY_ALIVE_TIMEOUT = conf.getLong(CONF_CHECK_ACTIVITY_ALIVE_TIMEOUT);
		CHECK_ACTIVITY_ALIVE_POOL_SIZE = conf.getInt(CONF_CHECK_ACTIVITY_ALIVE_POOL_SIZE);
	}

	@Override
	public void init(URI[] localListeningServiceURIs, URI[] globallyExportedServiceURIs)
			throws AbortServiceException {
		super.init(localListeningServiceURIs, globallyExportedServiceURIs);

		// create executors:
		pushNotifier = ExecutorTools.createExecutor(PUSH_NOTIFIER_POOL_SIZE, "RuntimeService-Notification", logger,
				false);
		failer = ExecutorTools.createExecutor(FAILER_POOL_SIZE, "RuntimeService-FailThread", logger, true);
		terminationService = ExecutorTools.createExecutor(TERMINATION_POOL_SIZE, "RuntimeService-Termination", logger,
				true);

		// Created before the activity manager and environments because only its init depends on
		// the runtime environment factory fetched later.
		activityStarting = new DefaultRemoteActivityStarting(this, registry, getSessionFactory());

		// instantiate the activity manager:
		activityManager = createActivityManager();

		// The activity manager has to exist first, since signalling, runtime environments,
		// progress monitors and the control manager are all built on it.
		applicationSignalling = new SimpleApplicationSignalling(this, registry, activityManager, DATA_DIRECTORY);

		try {
			// The runtime environment needs the push notifier, so the executors must be created
			// before it.
			runtimeEnvironments = createRemoteRuntimeEnv();
		} catch (InvocationTargetException ite) {
			throw new AbortServiceException(ite);
		}
		progressMonitors = new DefaultRemoteProgressMonitor(activityManager);

		execControlManager = createRemoteEcm();

		SessionToken initSession = getSessionFactory().getSessionToken(getURIs());

		localisationFactory = registry.getModelFactory("LocalisationFactory",
				LocalisationFactory.class);

		OrgModelManager omm = registry
				.getServiceOfType(initSession, "OrgModelManager", OrgModelManager.class);
		modExp = omm.getModelExplorer();

		rteFactory = registry.getModelFactory("RuntimeEnvironmentFactory",
				RuntimeEnvironmentFactory.class);

		// init helper classes:
		activityManager.init(runtimeEnvironments, progressMonitors);
		activityStarting.init(rteFactory);
		applicationSignalling.init(getSessionFactory());
		execControlManager.init(getSessionFactory());
	}

	RTServiceActivityManager createActivityManager() {
		return new RTServiceActivityManager(this, registry, getSessionFactory(), TERMINATION_NOTIFIER_CORE_POOL_SIZE,
				TERMINATION_NOTIFIER_MAX_POOL_SIZE, CHECK_ACTIVITY_ALIVE_PERIOD, CHECK_ACTIVITY_ALIVE_RETRY,
				CHECK_ACTIVITY_ALIVE_TIMEOUT, CHECK_ACTIVITY_ALIVE_POOL_SIZE);
	}

	DefaultRemoteRuntimeEnvironment createRemoteRuntimeEnv() throws InvocationTargetException {
		return new DefaultRemoteRuntimeEnvironment(this, activityManager, pushNotifier, applicationSignalling);
	}

	DefaultRemoteECM createRemoteEcm() {
		return new DefaultRemoteECM(this, activityManager, runtimeEnvironments, TERMINATION_TIMEOUT);
	}

	@Override
	public void start() throws AbortServiceException {
		super.start();

		activityManager.start();
		activityStarting.start();
		applicationSignalling.start();
		execControlManager.start();
	}

	@Override
	public void shutdown(boolean emergency) {
		if (logger.isLoggable(Level.INFO)) {
			String msg;
			if (!emergency) {
				msg = "Shutting down.";
			} else {
				msg = "Emergency Shutdown initiated.";
			}
			logger.info(msg);
		}

		// Wait for the active sessions first.
		awaitActiveSessions(emergency);

		// Stop the starting of new activities.
		activityStarting.shutdown(emergency);

		// Terminate all running activities before the helpers are shut down.
		terminateRunningActivities(emergency);

		// The thread pools stop after running activities are terminated, because the termination
		// uses the termination pool.
		terminate(emergency);
		
		// Stop all the helpers.
		execControlManager.shutdown(emergency);
		applicationSignalling.shutdown(emergency);
		activityManager.shutdown(emergency);

		super.shutdown(emergency);
	}

	/**
	 * Terminate the instance variables. Among other things, shutdown the thread pools and wait for them to finish.
	 * 
	 * @param emergency
	 *            true if it is an emergency shutdown
	 */
	protected void terminate(boolean emergency) {
		long timeToWaitFailer;
		long timeToWaitPN;
		// An emergency interrupts queued and running tasks and waits shorter: 5 s for the
		// termination and push pools and 20 s for the failer pool, compared with 10 s and 75 s
		// otherwise.
		if (emergency) {
			failer.shutdownNow();
			timeToWaitFailer = 20L;
			pushNotifier.shutdownNow();
			terminationService.shutdownNow();
			timeToWaitPN = 5L;
		} else {
			failer.shutdown();
			timeToWaitFailer = 75L;
			pushNotifier.shutdown();
			terminationService.shutdown();
			timeToWaitPN = 10L;
		}

		// wait for all tasks to be completed (at least accepted, until they are interrupted):
		try {
			// A pool that does not stop in time is only logged; shutdown goes on regardless.
			if (!terminationService.awaitTermination(timeToWaitPN, TimeUnit.SECONDS)) {
				String msg = "Thread pool of runtime service termination service did not %sshut down in time! Continuing service shutdown.";
				msg = String.format(msg, (emergency ? "urgently " : ""));
				logger.warning(msg);
			}
		} catch (InterruptedException ie) {
			// ignore
		}

		try {
			if (!pushNotifier.awaitTermination(timeToWaitPN, TimeUnit.SECONDS)) {
				String msg = "Thread pool of runtime service message notifier did not %sshut down in time! Continuing service shutdown.";
				msg = String.format(msg, (emergency ? "urgently " : ""));
				logger.warning(msg);
			}
		} catch (InterruptedException ie) {
			// ignore
		}

		try {
			// The failer pool gets the longest wait so that pending failure reports can still
			// reach the execution manager.
			if (!failer.awaitTermination(timeToWaitFailer, TimeUnit.SECONDS)) {
				String msg = "Thread pool of runtime service failure threads did not %sshut down in time! Continuing service shutdown.";
				msg = String.format(msg, (emergency ? "urgently " : ""));
				logger.warning(msg);
			}
		} catch (InterruptedException ie) {
			// ignore
		}
	}

	@Override
	public boolean preferAutoStartNotification() {
		return true;
	}

	@Override
	public void logon(SessionToken newSession, ClientSessionFactory csf) {
		// nothing to do here
	}

	@Override
	public void updateClientSessionFactory(SessionToken session, ClientSessionFactory factory) {
		// nothing to do here
	}

	@Override
	public Map<EBPInstanceReference, ProcessConstants.NodeState> logoffAndTerminateActivities(SessionToken session,
			QualifiedAgent ownerAgent, boolean forceClose) {
		// The session is marked active for the duration so that shutdown, which waits for active
		// sessions, does not race this termination.
		sessionActive(session);
		try {
			// The blocking variant waits up to the full termination timeout per escalation, using
			// the shared termination pool.
			return TerminationTools.terminateRunningActivities(session,
					getSessionFactory(), getURIs(), execControlManager, TERMINATION_TIMEOUT, forceClose, logger,
					terminationService, this);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public void startActivity(SessionToken session, EBPInstanceReference ebpIR, ExecutionContext execContext)
			throws AgentUnknownException {
		super.sessionActive(session);
		try {
			// Activities carrying an AutoStartTime attribute are rejected because server-side
			// autostart is not supported here.
			if (execContext.getEBPInstance().getUserAttributeValue("AutoStartTime") != null) {
				String msg = "Cannot start the activity '%s' since the runtime service does not support server-side autostart. Aborting.";
				msg = String.format(msg, ebpIR);
				throw new IllegalArgumentException(msg);
			}
			startOrResumeActivity(session, ebpIR, execContext, false);
		} catch (SecurityTokenIntegrityException stie) {
			String msg = "The designated session token for starting the activity '%s' failed the verification! The user is not authenticated properly at the corresponding security manager.";
			msg = String.format(msg, ebpIR);
			throw new ServiceAccessControlException(msg, stie);
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void resumeActivity(SessionToken session, EBPInstanceReference ebpIR, ExecutionContext execContext)
			throws AgentUnknownException {
		super.sessionActive(session);
		try {
			startOrResumeActivity(session, ebpIR, execContext, true);
		} catch (SecurityTokenIntegrityException stie) {
			String msg = "The designated session token for resuming the activity '%s' failed the verification! The user is not authenticated properly at the corresponding security manager.";
			msg = String.format(msg, ebpIR);
			throw new ServiceAccessControlException(msg, stie);
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public Vote prepareCommit(SessionToken session, EBPInstanceReference ebpIR) {
		super.sessionActive(session);
		try {
			logger.severe("prepare Commit not yet implemented");
			return null;
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void commit(SessionToken session, EBPInstanceReference ebpIR) {
		super.sessionActive(session);
		try {
			// Commit only reaches activities executed by this runtime service; otherwise no
			// receiver exists for the session ID.
			String sessionID = activityManager.getSessionID(session, ebpIR);

			ExecutionMessage exMsg = new CommitMessage(runtimeEnvironments.getNextMessageID(), sessionID);

			try {
				ExecutionMessageReceiver receiver = runtimeEnvironments.getMessageReceiver(session, sessionID);

				receiver.sendMessageToExecution(exMsg);
				String msg = "Sent commit signal to activity '%s' (sessionID: '%s').";
				logger.info(String.format(msg, ebpIR, sessionID));
			} catch (UnknownSessionException use) {
				String msg = "Could not retrieve receiver for activity '%s' (sessionID: '%s'). Commit not possible. Make sure the activity is executed by this runtime service.";
				msg = String.format(msg, ebpIR, sessionID);
				throw new InternalServiceException(msg, use);
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void rollbackActivity(SessionToken session, EBPInstanceReference ebpIR) {
		super.sessionActive(session);
		try {
			String sessionID = activityManager.getSessionID(session, ebpIR);

			// The flag passed as false is kept unchanged; the message is sent to the execution's
			// own receiver, like commit.
			ExecutionMessage exMsg = new RollbackMessage(runtimeEnvironments.getNextMessageID(), sessionID, false);
			ExecutionMessageReceiver receiver;
			try {
				receiver = runtimeEnvironments.getMessageReceiver(session, sessionID);

				receiver.sendMessageToExecution(exMsg);
				String msg = "Sent rollback signal to activity '%s' (sessionID: '%s').";
				logger.info(String.format(msg, ebpIR, sessionID));
			} catch (UnknownSessionException use) {
				String msg = "Could not retrieve receiver for activity '%s' (sessionID: '%s'). Rollback not possible. Make sure the activity is executed by this runtime service.";
				msg = String.format(msg, ebpIR, sessionID);
				throw new InternalServiceException(msg, use);
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public RemoteExecutionControlManager getExecutionControlManager() {
		return this.execControlManager;
	}

	@Override
	public SynchronousActivityStarting getSynchronousActivityStarting() {
		// no synchronous activity starting in the default RT service
		return null;
	}

	@Override
	public RemoteActivityStarting getRemoteActivityStarting() {
		return this.activityStarting;
	}

	@Override
	public RemoteRuntimeEnvironment getRuntimeEnvironment() {
		return this.runtimeEnvironments;
	}

	@Override
	public RemoteProgressMonitor getProgressMonitor() {
		return this.progressMonitors;
	}

	@Override
	public ProgressMonitor getProgressMonitor(SessionToken session, String executionSessionID)
			throws UnknownSessionException {
		super.sessionActive(session);
		try {
			// Only monitors registered while starting or resuming an activity through this service
			// are found here.
			return progressMonitors.get(executionSessionID);
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * Tries to start or resume the activity. Checks whether the node is an activity that may be executed by this
	 * runtime service and registers the new activity at the activity manager, which fails if an activity with this
	 * EBPInstanceReference is already running. If this succeeded, it is started.<br>
	 * <br>
	 * Starting an activity includes: creating a new session ID, creating the contexts and the progress monitor,
	 * signalling the activation and registering the execution at the runtime environment. If creating the contexts
	 * fails, the execution manager is notified about the failed activity.
	 * 
	 * @param parentSession
	 *            The session by which the activity is started
	 * @param ebpInstanceReference
	 *            The reference of the activity to be started
	 * @param execContext
	 *            The execution context of the activity which specifies everything that is needed to start it.
	 * @param resume
	 *            Whether to resume (vs. to start) the activity.
	 * @throws SecurityTokenIntegrityException
	 *             if the security token of the session fails verification
	 */
	protected void startOrResumeActivity(SessionToken parentSession, EBPInstanceReference ebpInstanceReference,
			ExecutionContext execContext, boolean resume) throws SecurityTokenIntegrityException {
		// Verifies the parent session token first; an integrity failure aborts before any state is
		// changed.
		QualifiedAgent topLevelAgent = getSessionFactory().checkAndGetTopLevelAgent(parentSession);
		ClientQA sAgent = new ClientQA(topLevelAgent);
		SessionToken sToken = getSessionFactory().getPrivilegedChildSession(parentSession, getURIs());

		try { // signal client while failing:
// check whether node is an ACTIVITY:
			if ((EBPType.ACTIVITY != ebpInstanceReference.getType())
					&& (REJECT_DECISION_ACTIVITIES || EBPType.DECISION_ACTIVITY != ebpInstanceReference.getType())) {
				String msg = "Cannot %s the activity '%s' since it is not appropriate for being executed by a runtime service. Aborting.";
		        msg = String.format(msg, (resume ? "resume" : "start"), ebpInstanceReference);
				throw new IllegalArgumentException(msg);
			}

// register activity as running at the ActivityManager:
			if (!activityManager.registerNewActivity(parentSession, ebpInstanceReference, execContext)) {
				String msg = String
						.format("There is already an activity running for the EBPInstanceReference '%s'! Please wait until this has been terminated",
								ebpInstanceReference);
				logger.severe(msg);
				throw new IllegalArgumentException(msg);
			}

// prepare activity instantiation and session creation:
			boolean successfullyStarted = false;
			String sessionID = createSessionID(ebpInstanceReference);
			try { // terminate the execution if something goes wrong
// create the contexts of the activity:
				ActivityInstance activity = (ActivityInstance) execContext.getEBPInstance();
				SimpleSessionContext sessionContext;
				try { // deal with failures while creating the environment
// check, whether the activity has been aborted before/while starting
					if (Thread.interrupted()) {
						String msg = "Could not start/resume activity '%s'. "
								+ "The activity has been aborted while initialising.";
						throw new AbortTransactionException(parentSession, String.format(msg, ebpInstanceReference));
					}

					SerialisableDataContext dataContext =
							rteFactory.createSerialisableDataContext(parentSession, execContext.getDataContainer(),
									activity);
					if (!resume) {
						sessionContext =
								rteFactory
										.createSimpleSessionContext(sessionID, ebpInstanceReference, dataContext,
												activity, execContext.getExecutionMode(), execContext
														.getCurrentEnquiry(), execContext.getRepliedEnquiry(), null);
					} else {
						// Resuming restores from the data container's last savepoint, while
						// starting creates a fresh session context without one.
						String savepoint = execContext.getDataContainer().getLastSavepoint(parentSession);
						sessionContext =
								rteFactory
										.createSimpleSessionContext(sessionID, savepoint, ebpInstanceReference,
												dataContext, activity, execContext.getExecutionMode(), execContext
														.getCurrentEnquiry(), execContext.getRepliedEnquiry(), null);
					}

					GUIContext guiContext = new SimpleSessionGUIContext(sessionContext);

// create ProgressMonitor
					ProgressMonitor progressMonitor = rteFactory.createSimpleProgressMonitor();
					progressMonitors.add(sessionID, progressMonitor);

// signal the initialising activity to the activity manager
					activityManager.activityInitialising(parentSession, ebpInstanceReference, sessionID, guiContext);

// check, whether the activity has been aborted before/while starting
					if (Thread.interrupted()) {
						String msg = "Could not start/resume activity '%s'. "
								+ "The activity has been aborted while initialising.";
						throw new AbortTransactionException(parentSession, String.format(msg, ebpInstanceReference));
					}

					logger.fine(String.format(
						"Created contexts for activity '%1$s' in '%2$s'-mode for %3$s, session ID: '%4$s'.",
						ebpInstanceReference, execContext.getExecutionMode().name(), (resume ? "resuming" : "starting"),
						sessionID));
				} catch (Throwable t) { // deal with failures while creating the environment
// Clean-up, fail the activity at the execution manager:
					logger.log(Level.WARNING, String.format(
"Exception occurred while creating and initialising activity '%1$s'.", ebpInstanceReference),
							t);

					SignedSecurityToken starterToken = parentSession.getTopLevelSecurityToken();
					// The failure report runs asynchronously on the failer pool, so it uses its
					// own substitute session on behalf of the starter instead of the parent
					// session, which ends with this call.
					final SessionToken failSession =
							getSessionFactory().getSubstituteSessionToken(createSession(), starterToken);
					final EBPInstanceReference ebpIR = ebpInstanceReference;
					Runnable failRunnable = new Runnable() {

						@Override
						public void run() {
							try {
								// first, retrieve the executionManager associated with that activity:
								URI[] emURIs = ebpIR.getExecutionManagerURIs();
								ActivityTermination executionManager =
										registry.getService(failSession, emURIs, ExecutionManager.class)
												.getActivityTermination();

								// signal the failed execution initialization wrt. to this activity:
								executionManager.activityFailed(failSession, ebpIR, execContext
										.getDataContainer(), t.getMessage()
																		+ "\n"
																		+ StackTraceTools
																				.stackTraceToString(t), "ADEPT2:RuntimeManager:ComponentNotLoaded",
																				200001L);

								getLogger().log(Level.WARNING,
										String.format(
"Failed activity '%1$s' due to configuration or instantiation problems!",
ebpIR),
										t);
							} catch (ServiceNotKnownException snke) {
								String iMsg =
										String
												.format("Activity '%s' failed due to configuration or instantiation problems "
														+ "and the state could not be set to FAILED since the execution manager was not available.",
												ebpIR);
								getLogger().log(Level.SEVERE, iMsg, t);
							} catch (InvalidActivityStateException iase) {
								String iMsg =
										String
												.format(
"Activity '%s' failed due to configuration or instantiation problems and the state could not be set to FAILED: %s",
													ebpIR, iase.getMessage());
								getLogger().log(Level.SEVERE, iMsg, t);
							}
						}
					};

					// View-only executions do not change the activity state, so a failure to
					// initialise them is not reported to the execution manager.
					if (!execContext.getExecutionMode().equals(ProcessConstants.ExecutionMode.VIEW_ONLY)) {
						failer.execute(failRunnable);
					}

					// Errors are rethrown so the outer handler signals the failure to the client;
					// other throwables end here with a normal return once the failure has been
					// handed to the failer pool.
					if (t instanceof Error) {
						throw (Error) t;
					} else {
						return;
					}
				}

// activity is ready to start now
				Thread.interrupted(); // discard any interruption pending
				logger.info(String.format("%3$s activity '%1$s' in '%2$s'-mode, execution session ID '%4$s'.",
					ebpInstanceReference, execContext.getExecutionMode().name(), (resume ? "Resumed" : "Started"),
					sessionID));

// localise activity instance:
				ActivityInstance locActInst = null;
				try {
					RichAgent ra = modExp.getRichAgent(sToken, topLevelAgent);

					locActInst = localisationFactory.createLocalisedView(ActivityInstance.class, activity, ra

					.getLocale());
				} catch (DataSourceException dse) {
					// Localisation is optional: without the rich agent the plain instance is used
					// and starting continues.
					locActInst = activity; // take the activity instance non-localised

					if (logger.isLoggable(Level.WARNING)) {
						String msg = "Could not retrieve rich agent for '%s'. The activity '%s' will not be localised.";
						msg = String.format(msg, topLevelAgent, activity);
						logger.log(Level.WARNING, msg, dse);
					}
				}

// signal activity starting to remote activity starting factory
				ExecutionMessageNotification notification =
						activityStarting.signalActivation(ebpInstanceReference, sAgent, sessionContext);

// register the running session at the RuntimeEnvironment:
				runtimeEnvironments.add(parentSession, sessionID, execContext.getExecutionMode(), activity
						.getParameters(ActivityConstants.AccessType.WRITE), execContext.getDataContainer(), notification, locActInst);

// this is the last operation
				this.activityManager.activityRunning(parentSession, ebpInstanceReference, resume);
				successfullyStarted = true;
			} finally { // if an error occured starting the activity, mark it as failed at the activity manager
				if (!successfullyStarted) {
					TerminatedActivityState state = new TerminatedActivityState(TerminatedActivityState.TerminatedState.FAILED);
					activityManager.activityTerminated(parentSession, ebpInstanceReference, state);
				}
			}
		} catch (RuntimeException re) {
			activityStarting.signalFailing(ebpInstanceReference, sAgent, re);
			throw re;
		} catch (Error err) {
			activityStarting.signalFailing(ebpInstanceReference, sAgent, err);
			throw err;
		}
	}

	/**
	 * Creates a session id for the given activity instance. The returned session id will be unique as it consists of the
	 * instance id, node id, iteration number, and a random UUID.
	 * 
	 * @param ebpInstanceReference
	 *            the instance reference of the activity instance
	 * @return the session id
	 */
	protected String createSessionID(EBPInstanceReference ebpInstanceReference) {
		StringBuilder ret = new StringBuilder();
		ret.append(ebpInstanceReference.getInstanceID());
		ret.append('-');
		ret.append(ebpInstanceReference.getNodeID());
		ret.append('-');
		ret.append(ebpInstanceReference.getNodeIteration());
		ret.append('-');
		// The random UUID keeps session IDs distinct across repeated starts of the same node
		// iteration, e.g. "instance-node-2-<uuid>".
		ret.append(UUIDTools.createRandomUUID().toString());
		return ret.toString();
	}

	/**
	 * Terminates all running activities.
	 * 
	 * @param emergency
	 *            true if it is an emergency shutdown
	 */
	protected void terminateRunningActivities(boolean emergency) {
		logger.info("Terminating all running activities. This may take some time. Please wait ...");

		// An emergency shutdown grants only a third of the configured escalation time, e.g. 30000
		// ms becomes 10000 ms per activity termination.
		long escalationTime = emergency ? (TERMINATION_TIMEOUT / 3L) : TERMINATION_TIMEOUT;
		Map<EBPInstanceReference, Future<ProcessConstants.NodeState>> allRunnings =
				new HashMap<EBPInstanceReference, Future<ProcessConstants.NodeState>>();

		String msg = "About to terminate activity for execution session '%s'.";
		Logger termLogger = getClassSpecificJulLogger(TerminationTools.class);

		// Copy the session keys first since the activity manager's map changes while activities
		// terminate; a session removed meanwhile yields a null pair and is skipped.
		Set<String> sessions = new HashSet<String>(activityManager.sessions.keySet());
		Set<QualifiedAgent> agents = new HashSet<QualifiedAgent>(sessions.size());
		for (String session : sessions) {
			Pair<SessionToken, EBPInstanceReference> pair = activityManager.sessions.get(session);
			if (null != pair) {
				SessionToken token = pair.getFirst();

				QualifiedAgent current;
				try {
					current = getSessionFactory().checkAndGetTopLevelAgent(token);
					// Termination is requested per top-level agent, since one call terminates all
					// running activities of that agent; later sessions of the same agent are
					// skipped to avoid duplicate requests.
					if (agents.add(current)) {
						Map<EBPInstanceReference, Future<ProcessConstants.NodeState>> running =
								TerminationTools.terminateRunningActivitiesAsynchronously(token, getSessionFactory(),
									getURIs(), execControlManager, escalationTime, true, termLogger,
									terminationService, this);

						allRunnings.putAll(running);
						logger.fine(String.format(msg, session));
					}
				} catch (SecurityTokenIntegrityException stie) {
					msg =
							"The session token '%s' for execution session '%s' is not valid. "
									+ "The user is not authenticated properly at the corresponding security manager. "
									+ "The running activities cannot be terminated!";
					msg = String.format(msg, token, session);
					// An invalid token aborts the whole termination run, so activities of later
					// sessions are not terminated in this call.
					throw new ServiceAccessControlException(msg, stie);
				}
			}
		}

		boolean interrupted = false;
		for (Map.Entry<EBPInstanceReference, Future<ProcessConstants.NodeState>> entry : allRunnings.entrySet()) {
			ProcessConstants.NodeState termResult = null;
			boolean done = false;
			try {
				// Loop until the future yields a result or completes: an interrupt while waiting
				// is remembered and the wait is retried, so shutdown never abandons a termination
				// half way.
				while ((termResult == null) && !done) {
					try {
						// Clear and remember any pending interrupt before blocking, otherwise
						// get() would throw immediately on every iteration and the loop would
						// spin.
						interrupted |= Thread.interrupted();
						termResult = entry.getValue().get();
						done = true; // termination finished
					} catch (InterruptedException ie) {
						// this method is uninterruptable
						interrupted = true;
					}
				}
				if (termResult != null) {
					msg = "Terminated actitivity '%s'. It is now in state %s.";
					logger.info(String.format(msg, entry.getKey(), termResult));
				} else {
					msg = "Actitivity '%s' should be terminated but is not running any more. Ignoring it.";
					logger.info(String.format(msg, entry.getKey()));
				}
			} catch (ExecutionException ee) {
				msg =
						String.format("An unexpected exception occured when trying to terminate "
											+
											"running activity '%s'. Probably it is already terminated.", entry.getKey());
				logger.log(Level.WARNING, msg, ee);
			}
		}

		// Restore the interrupt status swallowed while waiting on the futures, so callers further
		// up still see that this thread was interrupted.
		if (interrupted) {
			Thread.currentThread().interrupt();
		}

		logger.info("Terminated all running activities successfully.");
	}
}
