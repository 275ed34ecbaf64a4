package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbortTransactionException;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionLock;
import de.bellero.adept2.base.sessionmanagement.SessionLock.SessionIdLockCount;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.core.client.ClientQA;
import de.bellero.adept2.core.executionmanager.ActivityTermination;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.core.runtimemanager.ResumingRuntimeManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.core.runtimemanager.SynchronousActivityStarting;
import de.bellero.adept2.core.runtimemanager.gui.GUIManager;
import de.bellero.adept2.core.runtimemanager.messages.runtimemanager.ApplicationMessage;
import de.bellero.adept2.core.runtimemanager.messages.runtimemanager.CommitMessage;
import de.bellero.adept2.core.runtimemanager.messages.runtimemanager.RollbackMessage;
import de.bellero.adept2.core.runtimemanager.registry.RuntimeRegistry;
import de.bellero.adept2.core.runtimemanager.tools.TerminationTools;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.Vote;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState.TerminatedState;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.locking.ObjectLockManager;
import de.bellero.adept2.util.locking.OptimisticObjectLockManager;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.ThreadTools;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * The runtime manager starts and resumes activities by executing their
 * components in separate component executor threads. It keeps track of the
 * agents logged on, forwards commit and rollback signals to the running
 * components and terminates running activities when agents log off or the
 * runtime manager shuts down.
 */
@ConfigurationDescription(
		properties = {
				@Property(name = DefaultRuntimeManager.CONF_DATA_DIRECTORY, defaultValue = "${arflow:arflow.datadir}", description = "The directory where to store the activity terminations that failed to submit to the execution manager. If this is null or the empty string, activity termination calls will not be persisted."),
				@Property(name = DefaultRuntimeManager.CONFIGURATION_INITIALISATION_TIMEOUT,
						type = Property.Type.LONG, defaultValue = "10000",
						description = "The amount of time in milliseconds to wait until the component has been initialised."),
				@Property(name = DefaultRuntimeManager.CONF_TERMINATION_TIMEOUT,
						type = Property.Type.LONG, defaultValue = "900000",
						description = "The total amount of time in milliseconds to wait until a component reacts after a termination request. "
								+ "If the component does not terminate, the next escalation level will be reached."
								+ "For instance not responding to a suspend leads to a close, "
								+ "not responding to an abort leads to stopping the threads. "
								+ "The total time is distributed equally among the different supported escalation levels."),
				@Property(name = DefaultRuntimeManager.CONF_FORCE_RUNTIME_MANAGER_TG_TERMINATION,
						type = Property.Type.BOOLEAN, defaultValue = "false",
						description = "Whether to force the termination of the thread group of the runtime manager. This will stop all threads " +
								"created by any component executor thread that did not explicitly have a different thread group. This is only " +
								"relevant in case the termination of the component thread group is not forced."),
				@Property(name = DefaultRuntimeManager.CONF_FORCE_COMPONENT_TG_TERMINATION,
						type = Property.Type.BOOLEAN, defaultValue = "false",
						description = "Whether to force the termination of the thread group after a component executor has finished. This will stop"
								+ " all threads created by the component executor thread."),
				@Property(name = DefaultRuntimeManager.CONF_LIB_DIRECTORY,
                        defaultValue = "${arflow:arflow.libdir}",
						description = "The (global) directory containing the JDBC drivers (actually the directory above a directory 'jdbc4' containing" +
								" the JDBC drivers)."),
				@Property(name = DefaultRuntimeManager.CONF_TERMINATION_POOL_SIZE, type = Property.Type.INT, defaultValue = "10",
						description = "The amount of executor threads for terminating all currently running activities."),
				@Property(name = DefaultRuntimeManager.CONF_TERMINATION_NOTIFIER_CORE_POOL_SIZE, type = Property.Type.INT, defaultValue = "10",
						description = "The minimum amount of executor threads for notifying registered termination listeners in the activity manager."),
				@Property(name = DefaultRuntimeManager.CONF_TERMINATION_NOTIFIER_MAX_POOL_SIZE, type = Property.Type.INT, defaultValue = "20",
						description = "The maximum amount of executor threads for notifying registered termination listeners in the activity manager."),
				@Property(name = DefaultRuntimeManager.CONF_SIGNALLING_POOL_SIZE, type = Property.Type.INT, defaultValue = "10",
						description = "The amount of executor threads for internal application signalling."),
		}
)
public class DefaultRuntimeManager extends AbstractAuthenticatedService implements RuntimeManager, ResumingRuntimeManager {


	/**
	 * The directory where to store activity terminations that could not be
	 * submitted to the execution manager.
	 */
	protected static final String CONF_DATA_DIRECTORY = "DataDirectory";

	/**
	 * The timeout when dealing with initialisation of activities.
	 */
	public static final String CONFIGURATION_INITIALISATION_TIMEOUT = "InitialisationTimeout";

	/**
	 * If a component has to respond to termination, it has a certain amount of time
	 * before the next escalation step will be applied.
	 */
	public static final String CONF_TERMINATION_TIMEOUT = "TerminationTimeout";

	/**
	 * The directory where the jdbc jar files can be found.
	 */
	protected static final String CONF_LIB_DIRECTORY = "LibDirectory";

	/**
	 * The directory where the jdbc jar files can be found.
	 */
	protected final String LIB_DIRECTORY;

	/**
	 * The size of the executor thread pool for termination.
	 */
	protected static final String CONF_TERMINATION_POOL_SIZE = "TerminationPoolSize";

	/**
	 * The size of the executor thread pool for termination.
	 */
	protected final int TERMINATION_POOL_SIZE;

	/**
	 * The minimum size of the executor thread pool for notifying termination listeners.
	 */
	public static final String CONF_TERMINATION_NOTIFIER_CORE_POOL_SIZE = "TerminationNotifierCorePoolSize";

	/**
	 * The maximum size of the executor thread pool for notifying termination listeners.
	 */
	public static final String CONF_TERMINATION_NOTIFIER_MAX_POOL_SIZE = "TerminationNotifierMaxPoolSize";

	/**
	 * The size of the executor thread pool for signalling messages.
	 */
	protected static final String CONF_SIGNALLING_POOL_SIZE = "SignallingPoolSize";

	/**
	 * Whether the thread group of the runtime manager should be forcefully terminated
	 * when shutting down.
	 */
	protected static final String CONF_FORCE_RUNTIME_MANAGER_TG_TERMINATION = "ForceRuntimeManagerThreadGroupTerminaton";

	/**
	 * The value of {@link #CONF_FORCE_RUNTIME_MANAGER_TG_TERMINATION}.
	 */
	protected final boolean forceRtMgrTgTermination;

	/**
	 * Whether the thread group of the component should be forcefully terminated
	 * after a component executor has finished.
	 */
	protected static final String CONF_FORCE_COMPONENT_TG_TERMINATION = "ForceComponentThreadGroupTerminaton";

	/**
	 * The value of {@link #CONF_FORCE_COMPONENT_TG_TERMINATION}.
	 */
	protected final boolean forceComponentTgTermination;

	/**
	 * The thread group containing all executor threads.
	 */
	protected final ThreadGroup rtMgrGroup;

	/**
	 * The timeout when locking objects.
	 */
	protected static final long LOCK_TIMEOUT = 60l * 1000;

	/**
	 * If a component has to respond to termination, it has a certain amount of time
	 * before the next escalation step will be applied.
	 *
	 * @see #CONF_TERMINATION_TIMEOUT
	 */
	private long TERMINATION_TIMEOUT;

	/**
	 * The thread pool for the termination of activities.
	 */
	ExecutorService terminationService;

	/**
	 * The execution control manager to react on stop/suspend.
	 */
	final DefaultExecutionControlManager executionControlManager;

	/**
	 * The application signalling.
	 */
	private final DefaultApplicationSignalling applicationSignalling;

	/**
	 * The service to start activities and pass on failures during start activity calls.
	 */
	private final DefaultSynchronousActivityStarting activityStarting;


	/**
	 * The service to keep track of all activities.
	 */
	private final RTMgrActivityManager activityManager;

	/**
	 * The factory to create data contexts etc.
	 */
	private RuntimeEnvironmentFactory runtimeEnvironmentFactory;

	/**
	 * The factory to create localised view activity instances.
	 */
	private LocalisationFactory localisationFactory;

	/***
	 * The runtime registry to get the component.
	 */
	private RuntimeRegistry rtRegistry;

	/**
	 * The GUI manager providing the GUI contexts for the components.
	 */
	private GUIManager guiManager;

	/**
	 * Map that stores the client session factory for all agents logged on at
	 * this runtime manager.
	 * <p/>
	 * Synchronisation for get of map is performed on this instance.
	 */
	protected final Map<ClientQA, ClientSessionFactory> loggedOnAgents;

	/**
	 * Map that stores the client session factory for all agents that have logged
	 * off at this instance but still have active process executions.
	 * <p/>
	 * Synchronisation for get of map is performed on {@link #loggedOnAgents}.
	 */
	protected final Map<ClientQA, ClientSessionFactory> loggedOffAgents;

	/**
	 * Provides locks for logging off an agent.
	 */
	protected final ObjectLockManager<ClientQA, SessionToken> logoffLocks;

	/**
	 * @param configuration The configuration to use.
	 * @param registry The registry to get other components from.
	 * @throws ConfigurationException If there was a problem initialising the fields from the configuration.
	 */
	public DefaultRuntimeManager(Configuration configuration, Registry registry) throws ConfigurationException {
		super(configuration, registry,
				new String[] { "RuntimeRegistry", "ExecutionManager", "GUIManager" },
				new String[] {},
				RuntimeManager.class);

		long initialisationTimeout = configuration.getLong(CONFIGURATION_INITIALISATION_TIMEOUT);

		TERMINATION_TIMEOUT = configuration.getLong(CONF_TERMINATION_TIMEOUT);

		LIB_DIRECTORY = configuration.getString(CONF_LIB_DIRECTORY);

		String dataDir = configuration.getString(CONF_DATA_DIRECTORY);

		TERMINATION_POOL_SIZE = configuration.getInt(CONF_TERMINATION_POOL_SIZE);

		int notifierCorePoolSize = configuration.getInt(CONF_TERMINATION_NOTIFIER_CORE_POOL_SIZE);
		int notifierMaxPoolSize = configuration.getInt(CONF_TERMINATION_NOTIFIER_MAX_POOL_SIZE);

		int signallingPoolSize = configuration.getInt(CONF_SIGNALLING_POOL_SIZE);

		forceRtMgrTgTermination = configuration.getBoolean(CONF_FORCE_RUNTIME_MANAGER_TG_TERMINATION);
		forceComponentTgTermination = configuration.getBoolean(CONF_FORCE_COMPONENT_TG_TERMINATION);

		// A dedicated thread group is created only if one of the two force options is enabled,
		// because only those options terminate thread groups.
		if (forceRtMgrTgTermination || forceComponentTgTermination) {
			rtMgrGroup = new ThreadGroup(registry.getInstanceName());
		}
		else {
			rtMgrGroup = null;
		}

		loggedOnAgents = new HashMap<ClientQA, ClientSessionFactory>();
		loggedOffAgents = new HashMap<ClientQA, ClientSessionFactory>();

		try {
			Logger olmLogger = getClassSpecificJulLogger(OptimisticObjectLockManager.class);
			logoffLocks = new OptimisticObjectLockManager<ClientQA, SessionToken>(SessionIdLockCount.class,
					SessionLock.class, "runtime manager logoff", olmLogger);
		}
		catch (InvocationTargetException ite) {
			String msg = "Can not instantiate object lock manager for synchronising logging off of agents. " +
					"There were problems instantiating the lock count manager and/or the session locks.";

			logger.log(Level.SEVERE, msg, ite);
			throw new InternalServiceException(msg, ite);
		}

		activityManager = new RTMgrActivityManager(registry, this, notifierCorePoolSize, notifierMaxPoolSize);

		// An empty data directory is turned into null, which switches off persisting activity
		// terminations that could not be submitted.
		if (!StringTools.hasValue(dataDir)) {
			dataDir = null;
		}

		applicationSignalling = new DefaultApplicationSignalling(this, registry, activityManager, dataDir, signallingPoolSize);
		executionControlManager = new DefaultExecutionControlManager(this, registry, activityManager, TERMINATION_TIMEOUT,
				applicationSignalling);

		activityStarting = new DefaultSynchronousActivityStarting(this, registry, initialisationTimeout, activityManager);
	}

	// Merges the required services of the sub-services; the set removes duplicate names.
	@Override
	public String[] getStartupRequiredServices() {
		Set<String> requiredServices = new HashSet<String>();
		requiredServices.addAll(Arrays.asList(super.getStartupRequiredServices()));
		requiredServices.addAll(Arrays.asList(activityManager.getStartupRequiredServices()));
		requiredServices.addAll(Arrays.asList(applicationSignalling.getStartupRequiredServices()));
		requiredServices.addAll(Arrays.asList(executionControlManager.getStartupRequiredServices()));
		requiredServices.addAll(Arrays.asList(activityStarting.getStartupRequiredServices()));

		return requiredServices.toArray(new String[requiredServices.size()]);
	}

	@Override
	public String[] getRuntimeRequiredServices() {
		Set<String> requiredServices = new HashSet<String>();
		requiredServices.addAll(Arrays.asList(super.getRuntimeRequiredServices()));
		requiredServices.addAll(Arrays.asList(activityManager.getRuntimeRequiredServices()));
		requiredServices.addAll(Arrays.asList(applicationSignalling.getRuntimeRequiredServices()));
		requiredServices.addAll(Arrays.asList(executionControlManager.getRuntimeRequiredServices()));
		requiredServices.addAll(Arrays.asList(activityStarting.getRuntimeRequiredServices()));

		return requiredServices.toArray(new String[requiredServices.size()]);
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		super.init(localExportedUris, globalExportedUris);

		runtimeEnvironmentFactory = registry.getModelFactory("RuntimeEnvironmentFactory", RuntimeEnvironmentFactory.class);
		localisationFactory = registry.getModelFactory("LocalisationFactory", LocalisationFactory.class);

		try {
			rtRegistry = registry.getServiceOfType(createSession(), "RuntimeRegistry", RuntimeRegistry.class);
		}
		catch (ServiceNotKnownException snke) {
			String msg = "The runtime registry is unavailable. This is usually caused by a wrong client configuration.";
			throw new InternalServiceException(msg, snke);
		}

		try {
			guiManager = registry.getServiceOfType(createSession(), "GUIManager", GUIManager.class);
		}
		catch (ServiceNotKnownException snke) {
			String msg = "The gui manager is unavailable. This is usually caused by a wrong client configuration.";
			throw new InternalServiceException(msg, snke);
		}

		activityManager.init();

		applicationSignalling.init(getSessionFactory());
		executionControlManager.init(getSessionFactory());
		activityStarting.init(getSessionFactory());

		// The termination executor is created in init, so logoff and shutdown depend on init
		// having run.
		terminationService = ExecutorTools.createExecutor(TERMINATION_POOL_SIZE, "RtMgr-Termination", logger, true);
	}

	@Override
	public void start() throws AbortServiceException {
		super.start();
		activityManager.start();

		applicationSignalling.start();
		executionControlManager.start();
		activityStarting.start();
	}

	@Override
	public void shutdown(boolean emergency) {
		if (logger.isLoggable(Level.INFO)) {
			String msg;
			if (!emergency) {
				msg = "Shutting down.";
			}
			else {
				msg = "Emergency Shutdown initiated.";
			}
			logger.info(msg);
		}

		// Activities are terminated before thread groups and executors are shut down, because
		// termination runs on the termination executor.
		terminateRunningActivities(false);

		// wait in emergency case at most the given time
		long termTimeout = emergency ? TERMINATION_TIMEOUT/3 : TERMINATION_TIMEOUT;
		// -1 is passed when forced termination of the runtime manager thread group is switched
		// off.
		termTimeout = forceRtMgrTgTermination ? termTimeout : -1;
		ThreadTools.destroyThreadGroup(rtMgrGroup, termTimeout, logger, Level.WARNING);

		// Waits for sessions that are still active before the termination executor is shut down.
		super.awaitActiveSessions(false);

		if (!emergency) {
			terminationService.shutdown();
		}
		else {
			terminationService.shutdownNow();
		}

		ExecutorTools.awaitTermination(terminationService);

		// Sub-services are shut down in the reverse order of their start.
		activityStarting.shutdown(emergency);
		executionControlManager.shutdown(emergency);
		applicationSignalling.shutdown(emergency);
		activityManager.shutdown(emergency);

		super.shutdown(emergency);
	}

	@Override
	public boolean preferAutoStartNotification() {
		return false;
	}

	@Override
	public void logon(SessionToken session, ClientSessionFactory clientSessionFactory) {
		super.sessionActive(session);

		QualifiedAgent csfAgent = clientSessionFactory.getAuthenticatedAgent().getQualifiedAgent();

		try {
			QualifiedAgent sessionAgent = getSessionFactory().checkAndGetTopLevelAgent(session);
			getSessionFactory().checkIntegrity(clientSessionFactory.getSessionToken());

			String msg = "Logging on agent '%s' to the runtime manager'%s'.";
			msg = String.format(msg, sessionAgent, Arrays.toString(getURIs()));
			logger.finer(msg);

			// An agent may only register a session factory for itself; a mismatch is rejected
			// before any map is changed.
			if (!csfAgent.equals(sessionAgent)) {
				msg = "The agent '%s' from the session token does not correspond to the agent (%s) "
						+ "of the client session factory.";
				msg = String.format(msg, sessionAgent, csfAgent);
				throw new IllegalArgumentException(msg);
			}

			// Add the client session factory of the agent to our known agents
			synchronized (loggedOnAgents) {
				ClientQA sAgent = new ClientQA(csfAgent);

				loggedOnAgents.put(sAgent, clientSessionFactory);

				// The agent is now again on, remove if in off list
				if (loggedOffAgents.containsKey(sAgent)) {
					loggedOffAgents.remove(sAgent);
				}
			}
		}
		catch (SecurityTokenIntegrityException stie) {
			String msg = "Could not log on agent '%s' to runtime manager '%s' due to invalid session tokens retrieved "
					+ "from the corresponding client session factory. The user is not authenticated properly "
					+ "at the corresponding security manager and therefore not logged on at this runtime manager.";
			msg = String.format(msg, csfAgent, Arrays.toString(getURIs()));
			throw new ServiceAccessControlException(msg, stie);
		}
		finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void updateClientSessionFactory(SessionToken session, ClientSessionFactory csf) {
		super.sessionActive(session);

		QualifiedAgent csfAgent = csf.getAuthenticatedAgent().getQualifiedAgent();

		try {
			QualifiedAgent sessionAgent = getSessionFactory().checkAndGetTopLevelAgent(session);
			getSessionFactory().checkIntegrity(csf.getSessionToken());

			if (logger.isLoggable(Level.FINER)) {
				String msg = "Updating client session factory of agent '%s' at the runtime manager '%s'.";
				msg = String.format(msg, sessionAgent, Arrays.toString(getURIs()));
				logger.finer(msg);
			}

			if (!csfAgent.equals(sessionAgent)) {
				String msg = "The agent '%s' from the session token does not correspond to the agent (%s) "
						+ "of the client session factory to be updated.";
				msg = String.format(msg, sessionAgent, csfAgent);
				throw new IllegalArgumentException(msg);
			}

			// Replace the client session factory of the agent if it is known
			synchronized (loggedOnAgents) {
				ClientQA sAgent = new ClientQA(csfAgent);

				// Only agents that are already logged on are updated; an unknown agent is only
				// logged, and nothing is thrown.
				if (loggedOnAgents.containsKey(sAgent)) {
					loggedOnAgents.put(sAgent, csf);

					// The agent is now again on, remove if in off list
					if (loggedOffAgents.containsKey(sAgent)) {
						loggedOffAgents.remove(sAgent);
					}
				}
				else {
					if (logger.isLoggable(Level.INFO)) {
						String msg = "Updating client session factory of agent '%s' failed since the agent is not logged on "
								+ "at this runtime manager ('%s').";
						msg = String.format(msg, sAgent, Arrays.toString(getURIs()));
						logger.info(msg);
					}
				}
			}
		}
		catch (SecurityTokenIntegrityException stie) {
			String msg = "Could not update client session factory of agent '%s' to runtime manager '%s' due to invalid session tokens "
					+ "retrieved from the corresponding client session factory. The client session factory has not been updated.";
			msg = String.format(msg, csfAgent, Arrays.toString(getURIs()));
			throw new ServiceAccessControlException(msg, stie);
		}
		finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public Map<EBPInstanceReference, NodeState> logoffAndTerminateActivities(SessionToken session, QualifiedAgent agent, boolean forceTermination) {
		super.sessionActive(session);

		try {
		// first log off the agent, so it cannot start any more activities
		try {
			// Stays empty when the agent was not logged on, since no termination happens then.
			Map<EBPInstanceReference, NodeState> ret = new HashMap<EBPInstanceReference, NodeState>();
			getSessionFactory().checkIntegrity(session);
			boolean locked = false;
			boolean interrupted = false;
			ClientSessionFactory logoff;

			ClientQA sAgent = new ClientQA(agent);

			String logMsg = "Logging off agent '%s' from the runtime manager '%s'.";
			logMsg = String.format(logMsg, agent, Arrays.toString(getURIs()));
			logger.finer(logMsg);

			// Remove the agent's client session factory from the logged on agents
			synchronized (loggedOnAgents) {
				// Removing the factory under the map monitor makes the second check in
				// startOrResumeActivity fail for new starts. The factory is kept in the logged-off
				// map only if the agent still has activities, so shutdown can still terminate
				// them.
				logoff = loggedOnAgents.remove(sAgent);

				if (activityManager.getAllActivities(session, agent).size() > 0) {
					loggedOffAgents.put(sAgent, logoff);
				}
			}

			// A null factory means the agent was not logged on, so there is nothing to terminate.
			if (logoff != null) {

				// The exclusive lock waits for all running starts and resumes of this agent.
				// Interrupts are remembered and waiting continues, because giving up would leave
				// the agent half logged off.
				while (!locked) {
					try {
						String msg = "Try to retrieve write lock for logging off agent '%s'.";
						msg = String.format(msg, sAgent);
						logger.finest(msg);
						logoffLocks.getLockForObject(true, session, sAgent, LOCK_TIMEOUT);
						locked = true;
						msg = "Retrieved write lock for logging off agent '%s'.";
						msg = String.format(msg, sAgent);
						logger.finest(msg);
					}
					catch (InterruptedException ie) {
						interrupted = true;
						String msg = "Interrupted while retrieving write lock for logging off agent '%s'. Continuing waiting for the lock.";
						msg = String.format(msg, agent);
						logger.finer(msg);
					}
					catch (TimeoutException te) {
						String msg = "Got a timeout while waiting to get a write lock for logging off agent '%s'. This is possibly a deadlock.";
						msg = String.format(msg, agent);
						// A timeout ends the logoff with an exception. By then the agent has
						// already been removed from the logged-on map.
						throw new InvalidServiceStateException(msg, te);
					}
				}

				try {
					// terminate the running activities of the agent
					ret = TerminationTools.terminateRunningActivities(logoff.getSessionToken(), getSessionFactory(),
							getURIs(), executionControlManager, TERMINATION_TIMEOUT, forceTermination, logger, terminationService, this);
				}
				finally {
					try {
						String msg = "Try to unlock write lock for logging off agent '%s'.";
						msg = String.format(msg, sAgent);
						logger.finest(msg);
						logoffLocks.unlockObject(true, session, sAgent);
						msg = "Unlocked write lock for logging off agent '%s'.";
						msg = String.format(msg, sAgent);
						logger.finest(msg);
					}
					catch (LockException le) {
						String msg = "Could not release logoff-write-lock for agent '%s'. This is a serious problem since we have locked it recently."
								+ " However the logoff was successful.";
						msg = String.format(msg, agent);
						logger.log(Level.SEVERE, msg, le);
					}
				}
			}

			// Restores the interrupt status that was swallowed while waiting for the lock.
			if (interrupted) {
				Thread.currentThread().interrupt();
			}

			return ret;
		}
		catch (SecurityTokenIntegrityException stie) {
			String msg = "Could not log off agent '%s' from runtime manager '%s' due to invalid session tokens "
					+ "retrieved from the corresponding client session factory. The activities will keep on running.";
			msg = String.format(msg, agent, Arrays.toString(getURIs()));
			throw new ServiceAccessControlException(msg, stie);
		}
		}
		finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void startActivity(SessionToken sessionToken, EBPInstanceReference ebpInstanceReference, ExecutionContext executionContext)
			throws AgentUnknownException {
		super.sessionActive(sessionToken);

		try {
			startOrResumeActivity(sessionToken, ebpInstanceReference, executionContext);
		}
		catch (SecurityTokenIntegrityException stie) {
			String msg = "The designated session token for starting the activity '%s' failed the verification! "
					+ "The user is not authenticated properly at the corresponding security manager.";
			msg = String.format(msg, ebpInstanceReference);
			throw new ServiceAccessControlException(msg, stie);
		}
		finally {
			super.sessionFinished(sessionToken);
		}
	}

	@Override
	public void resumeActivity(SessionToken session, EBPInstanceReference ebpInstanceReference, ExecutionContext executionContext)
			throws AgentUnknownException {
		super.sessionActive(session);

		try {
			startOrResumeActivity(session, ebpInstanceReference, executionContext);
		}
		catch (SecurityTokenIntegrityException stie) {
			String msg = "The designated session token for resuming the activity '%s' failed the verification! "
					+ "The user is not authenticated properly at the corresponding security manager.";
			msg = String.format(msg, ebpInstanceReference);
			throw new ServiceAccessControlException(msg, stie);
		}
		finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public Vote prepareCommit(SessionToken session, EBPInstanceReference ebpInstanceReference) {
		super.sessionActive(session);

		try {
			// TODO think about good prepare commit behaviour and implement it here
			logger.severe("prepare Commit not yet implemented");
			// Always returns null.
			return null;
		}
		finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void commit(SessionToken sessionToken, EBPInstanceReference ebpInstanceReference) {
		super.sessionActive(sessionToken);

		try {
			long messageID = applicationSignalling.generateMessageID();
			ApplicationMessage message = new CommitMessage(messageID, sessionToken);
			applicationSignalling.sendMessageToComponent(ebpInstanceReference, message);
			logger.fine("Sent commit signal to activity " + ebpInstanceReference + ".");
		}
		finally {
			super.sessionFinished(sessionToken);
		}
	}

	@Override
	public void rollbackActivity(SessionToken sessionToken, EBPInstanceReference ebpInstanceReference) {
		super.sessionActive(sessionToken);

		try {
			long messageID = applicationSignalling.generateMessageID();
			ApplicationMessage message = new RollbackMessage(messageID, sessionToken);
			applicationSignalling.sendMessageToComponent(ebpInstanceReference, message);
			logger.fine("Sent rollback signal to activity " + ebpInstanceReference + ".");
		}
		finally {
			super.sessionFinished(sessionToken);
		}
	}

	@Override
	public ExecutionControlManager getExecutionControlManager() {
		return executionControlManager;
	}

	@Override
	public SynchronousActivityStarting getSynchronousActivityStarting() {
		return activityStarting;
	}

	@Override
	public void registerAutomaticResumer(AutomaticResumer automaticResumer) {
		applicationSignalling.registerAutomaticResumer(automaticResumer);
	}

	@Override
	public void deregisterAutomaticResumer(AutomaticResumer automaticResumer) {
		applicationSignalling.deregisterAutomaticResumer(automaticResumer);
	}

	/**
	 * Starts or resumes an activity. The session token is verified first. The
	 * component of the activity is initialised and executed on a separate
	 * thread. Note that this is internal functionality - it will
	 * throw a {@link IllegalArgumentException} if the activity could not be
	 * started, e.g., there was already an activity with the same
	 * {@link EBPInstanceReference}.
	 *
	 * @param session
	 *            The session for call the startActivity method.
	 * @param ebpIR
	 *            The {@link EBPInstanceReference} for getting the activity
	 *            instance.
	 * @param executionContext
	 *            The execution context with information required to call the
	 *            start method of the activity implementation.
	 * @throws SecurityTokenIntegrityException
	 *             If the security token could not be verified successfully.
	 * @throws AgentUnknownException If the agent of the node is no longer logged on at this runtime manager.
	 */
	protected void startOrResumeActivity(SessionToken session, EBPInstanceReference ebpIR, ExecutionContext executionContext)
			throws SecurityTokenIntegrityException, AgentUnknownException {
		// The token is verified before anything is registered, so a failed check leaves no
		// activity entry behind and only signals the synchronous starter through the outer catch.
		getSessionFactory().checkIntegrity(session);
		QualifiedAgent agent = executionContext.getAgent();
		ClientQA sAgent = new ClientQA(agent);

		// Tracks whether the synchronous activity starter has already been told about a failure;
		// the outer catch blocks use it so the starter is signalled at most once per call.
		boolean syncActStarterSignalled = false;

		try {
			// remember activity for termination handling
			if (!activityManager.registerNewActivity(session, ebpIR, executionContext)) {
				String msg = "There is already an activity running for the EBPInstanceReference '%s'! "
						+ "Please wait until this has been terminated";
				msg = String.format(msg, ebpIR);

				logger.severe(msg);
				throw new IllegalArgumentException(msg);
			}

			// Stays false on every early exit, so the finally block below marks the registered
			// activity as FAILED and removes it from the activity manager.
			boolean successfullyStarted = false;

			try {
				// check that the agent is logged on
				synchronized (loggedOnAgents) {
					// First check, without the logoff lock, so an agent that is not logged on
					// fails fast before waiting up to 60 seconds for the lock.
					ClientSessionFactory conSfa = loggedOnAgents.get(sAgent);
					if (conSfa == null) {
						throw new AgentUnknownException(agent, this.getURIs());
					}
				}

				String msg;

				// prevent the agent from being logged off while starting/resuming
				try {
					msg = "Try to retrieve write lock for starting/resuming '%s' by agent '%s'.";
					msg = String.format(msg, ebpIR, sAgent);
					logger.finest(msg);
					// Takes the shared (non-exclusive) side of the logoff lock so several starts
					// of the same agent may run together, while logoffAndTerminateActivities,
					// which asks for the exclusive side, has to wait until they finish.
					logoffLocks.getLockForObject(false, session, sAgent, LOCK_TIMEOUT);
					msg = "Retrieved write lock for starting/resuming '%s' by agent '%s'.";
					msg = String.format(msg, ebpIR, sAgent);
					logger.finest(msg);
				}
				catch (InterruptedException ie) {
					// An interrupt while waiting is reported as an unknown agent, because
					// interrupts here come from terminating or logging off.
					throw new AgentUnknownException(agent, this.getURIs());
				}
				catch (TimeoutException te) {
					msg = "Got a timeout while waiting to get a read lock for starting/resuming activity '%s' for agent '%s'. This is possibly a deadlock.";
					msg = String.format(msg, ebpIR, agent);
					throw new InvalidServiceStateException(msg, te);
				}

				try {
					ClientSessionFactory csf;
					synchronized (loggedOnAgents) {
						// Checked again under the lock because the agent may have logged off
						// between the first check and acquiring the lock; once the lock is held,
						// logoff cannot complete until it is released.
						csf = loggedOnAgents.get(sAgent);
						if (csf == null) {
							throw new AgentUnknownException(agent, this.getURIs());
						}
					}

					// An interrupt at this point means the activity was terminated while it was
					// being started, so the component is never created.
					if (Thread.interrupted()) {
						msg = "Could not start/resume activity '%s'. The activity has been aborted while initialising.";
						throw new AbortTransactionException(session, String.format(msg, ebpIR));
					}


					ActivityInstance activity = (ActivityInstance) executionContext.getEBPInstance();
					ComponentExecutor componentThread = null;
					String sessionID = createSessionID(ebpIR);
					GUIContext guiContext = null;
					DataContainer dataContainer = executionContext.getDataContainer();
					boolean resume = executionContext.resume();

					try {
						// replace activity with override info (if any)
						activity = rtRegistry.getOverridenActivityInstance(session,
								activity, executionContext.getExecutionMode() == ExecutionMode.COMPONENT_TEST);

						// The executor is created before the component, GUI context and data
						// context because each of them receives it as a parameter.
						componentThread = createComponentExecutor(session, ebpIR, activity, csf);

						// depending on execution mode, get the component
						final ExecutableComponent componentToExecute;
						if (executionContext.getExecutionMode() == ExecutionMode.SUBSTITUTED_TEST) {
							componentToExecute = rtRegistry.getTestComponent(session, activity, true, componentThread);
						}
						else {
							componentToExecute = rtRegistry.getComponent(session, activity, componentThread);
						}

						guiContext = guiManager.getGUIContext(session, activity, ebpIR, sessionID,
								executionContext, executionControlManager, componentThread);

						DataContext dataContext = runtimeEnvironmentFactory.getDataContext(csf,
								dataContainer, componentThread);
						SessionContext sessionContextForComponent = runtimeEnvironmentFactory.getInitialSessionContext(csf, sessionID, ebpIR, dataContext,
								executionContext, guiContext, componentThread, componentThread);
						ComponentContext componentContext = new ComponentContext(activity.getName(), componentToExecute,
								activity.getParameters(AccessType.WRITE), dataContainer, resume, dataContainer.getLastSavepoint(session));

						componentThread.setContext(sessionID, sessionContextForComponent, componentContext);
						// From here on the activity manager knows the executor, so a termination
						// request can interrupt this thread and the component thread.
						activityManager.activityInitialising(session, ebpIR, sessionID, guiContext, componentThread);

						// we were interrupted, so activity was terminated, we should fail here
						if (Thread.interrupted()) {
							componentThread.interrupt();
							msg = "Could not start/resume activity '%s'. The activity has been aborted while initialising.";
							throw new AbortTransactionException(session, String.format(msg, ebpIR));
						}

						logger.finer(String.format("Initialising activity '%1$s' in '%2$s'-mode for %3$s.",
								ebpIR, executionContext.getExecutionMode().name(), resume ? "resuming" : "starting"));
						// it was not interrupted, so start the initialisation of the component
						componentThread.startInitialisation();
					}
					catch (Throwable t) {
						// The cleanup handles a partly built state: the executor or the GUI
						// context may still be null depending on where the failure happened.
						if (componentThread != null) {
							componentThread.interrupt();
						}

						if (guiContext != null) {
							guiContext.close();
						}


						logger.log(Level.WARNING, String.format("Exception occurred while creating and initialising activity '%1$s'.", ebpIR), t);

						// first signal the synchronous activity starter, then fail the activity in the execution manager
						activityStarting.signalFailing(ebpIR, sAgent, t);
						// and we already signalled the sync act starter - do never again!
						syncActStarterSignalled = true;

						SignedSecurityToken starterToken = session.getTopLevelSecurityToken();
						// A substitute session derived from the caller's top-level token is used
						// so the failure can be reported from another thread after this call's
						// session has finished.
						final SessionToken failSession = getSessionFactory().getSubstituteSessionToken(createSession(), starterToken);

						// fail the activity in a separate thread using the substitute session
						Thread failThread = new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									URI[] emURIs = ebpIR.getExecutionManagerURIs();
									ActivityTermination executionManager = registry.getService(failSession, emURIs,
											ExecutionManager.class).getActivityTermination();

									// Failing the activity is a remote call and is done on its own
									// thread so this call returns without waiting for the
									// execution manager.
									executionManager.activityFailed(failSession, ebpIR, dataContainer,
											StackTraceTools.stackTraceToString(t),
											"ADEPT2:RuntimeManager:ComponentNotLoaded", 200001);

									getLogger().log(Level.WARNING, String.format("Failed activity '%1$s' due to configuration or instantiation problems!",
										ebpIR), t);
								}
								catch (ServiceNotKnownException snke) {
									String iMsg = String.format("Activity '%s' failed due to configuration or instantiation problems "
											+ "and the state could not be set to FAILED since the execution manager was not available.",
											ebpIR);
									getLogger().log(Level.SEVERE, iMsg, t);
								}
								catch (InvalidActivityStateException iase) {
									String iMsg = String.format("Activity '%s' failed due to configuration or instantiation problems "
											+ "and the state could not be set to FAILED: %s",
											ebpIR, iase.getMessage());
									getLogger().log(Level.SEVERE, iMsg, t);
								}
							}
						}, "RuntimeManager.startOrResumeActivity failed due to a Throwable-Thread");
						// VIEW_ONLY executions are never reported as failed to the execution
						// manager; only the starter is signalled.
						if (!executionContext.getExecutionMode().equals(ExecutionMode.VIEW_ONLY)) {
							failThread.start();
						}

						// Errors are rethrown so the outer catch can handle them; with the flag
						// already set, it does not signal the starter again. All other throwables
						// end the call normally because the failure has already been reported, and
						// the finally blocks still release the lock and mark the activity as
						// terminated.
						if (t instanceof Error) {
							throw (Error) t;
						}
						else {
							// other throwables have been handled by failing the activity
							return;
						}
					}

					// the component initialisation has been started, clear the interrupted state
					Thread.interrupted();

					logger.finer(String.format("Initialised activity '%1$s' in '%2$s'-mode for %3$s.",
							ebpIR, executionContext.getExecutionMode().name(), resume ? "resuming" : "starting"));

					try {
						logger.finest(String.format("Awaiting initialisation of activity '%1$s'.", ebpIR));
						// Waits for the component executor to report that initialisation has
						// finished. If this thread is interrupted instead, the component is
						// interrupted and execution never starts.
						componentThread.awaitComponentInitialisation();
						logger.fine(String.format("%3$s activity '%1$s' in '%2$s'-mode.",
								ebpIR, executionContext.getExecutionMode().name(),
								resume ? "Resumed" : "Started"));

						// mark the activity as running
						activityManager.activityRunning(session, ebpIR, resume);

						// signal the synchronous activity starter that the activity has started
						activityStarting.signalActivation(ebpIR, sAgent, guiContext);

						componentThread.startExecution();

						successfullyStarted = true;
					}
					catch (InterruptedException ie) {
						componentThread.interrupt();
						// The interrupt status is restored for the caller; successfullyStarted
						// stays false, so the activity is also recorded as terminated.
						Thread.currentThread().interrupt();
						logger.info(String.format("Interrupted while waiting for initalisation of activity '%s'. "
								+ "The component execution thread will not be started but interrupted.", ebpIR));
					}
					finally {
						// Any exit before startExecution, including a runtime exception, must stop
						// the initialised component thread.
						if (!successfullyStarted) {
							componentThread.interrupt();
						}
					}
				}
				finally {
					try {
						msg = "Try to unlock write lock for starting/resuming '%s' by agent '%s'.";
						msg = String.format(msg, ebpIR, sAgent);
						logger.finest(msg);
						// Releases the shared side of the logoff lock on every path, so a pending
						// logoff is not blocked until its 60 second timeout.
						logoffLocks.unlockObject(false, session, sAgent);
						msg = "Unlocked write lock for starting/resuming '%s' by agent '%s'.";
						msg = String.format(msg, ebpIR, sAgent);
						logger.finest(msg);
					}
					catch (LockException le) {
						msg = "Could not release logoff-read-lock for agent '%s'. This is a serious problem "
								+ "since we have locked it recently. However the start or resume was successful.";
						logger.log(Level.SEVERE, String.format(msg, agent), le);
					}
				}
			}
			finally {
				if (!successfullyStarted) {
					// the activity was terminated or aborted, so we may remove completely from here
					TerminatedActivityState state =
							new TerminatedActivityState(TerminatedState.FAILED);
					activityManager.activityTerminated(session, ebpIR, state);
				}
			}
		}
		catch (SecurityTokenIntegrityException stie) {
			// Exceptions thrown before or outside the inner catch reach the starter here, so a
			// waiting synchronous start is always released.
			if (!syncActStarterSignalled) {
				activityStarting.signalFailing(ebpIR, sAgent, stie);
			}

			throw stie;
		}
		catch (AgentUnknownException aue) {
			if (!syncActStarterSignalled) {
				activityStarting.signalFailing(ebpIR, sAgent, aue);
			}

			throw aue;
		}
		catch (RuntimeException rt) {
			if (!syncActStarterSignalled) {
				activityStarting.signalFailing(ebpIR, sAgent, rt);
			}

			throw rt;
		}
		catch (Error err) {
			if (!syncActStarterSignalled) {
				activityStarting.signalFailing(ebpIR, sAgent, err);
			}

			throw err;
		}
	}

	/**
	 * Creates a session id for the given EBPInstanceReference consisting of the
	 * instance ID, the node ID, the node iteration and a random UUID.
	 *
	 * @param ebpInstanceReference the reference of the instance as well as the node.
	 * @return a unique session id for the component
	 */
	protected String createSessionID(EBPInstanceReference ebpInstanceReference) {
		StringBuilder ret = new StringBuilder();
		ret.append(ebpInstanceReference.getInstanceID());
		ret.append('-');
		ret.append(ebpInstanceReference.getNodeID());
		ret.append('-');
		ret.append(ebpInstanceReference.getNodeIteration());
		ret.append('-');
		// The random UUID keeps session IDs unique even for the same instance, node and iteration,
		// for example when an activity is resumed.
		ret.append(UUIDTools.createRandomUUID().toString());

		return ret.toString();
	}

	/**
	 * Terminates all known running activities.
	 *
	 * @param emergency Whether to use an emergency shutdown.
	 */
	protected void terminateRunningActivities(boolean emergency) {
		String msg = "Terminating all running activities. This may take some time. Please wait ...";
		logger.info(msg);
		System.out.println(msg);

		// wait in emergency case at most the given time
		long escalationTime = emergency ? TERMINATION_TIMEOUT/3 : TERMINATION_TIMEOUT;

		Collection<ClientSessionFactory> knownAgents;
		// Takes a snapshot of the factories of both logged-on and logged-off agents, so the
		// agents' activities can be terminated without holding the map monitor.
		synchronized (loggedOnAgents) {
			int size = loggedOnAgents.size() + loggedOffAgents.size();
			knownAgents = new HashSet<ClientSessionFactory>(size);
			knownAgents.addAll(loggedOnAgents.values());
			knownAgents.addAll(loggedOffAgents.values());
		}

		// start all terminations in concurrently running threads
		Map<EBPInstanceReference, Future<NodeState>> allRunnings = new HashMap<EBPInstanceReference, Future<NodeState>>();
		msg = "About to terminate %d activities for agent '%s'.";
		Logger termLogger = getClassSpecificJulLogger(TerminationTools.class);
		for (ClientSessionFactory csf : knownAgents) {

			// terminate the running activities of the agent asynchronously
			Map<EBPInstanceReference, Future<NodeState>> running =
					TerminationTools.terminateRunningActivitiesAsynchronously(csf.getSessionToken(), getSessionFactory(),
							getURIs(), executionControlManager, escalationTime, true, termLogger, terminationService, this);
			allRunnings.putAll(running);

			logger.fine(String.format(msg, running.size(), csf.getAuthenticatedAgent().getQualifiedAgent()));
		}

		// now evaluate the futures that contain the results of the terminations
		boolean interrupted = false;
		for (Entry<EBPInstanceReference, Future<NodeState>> entry : allRunnings.entrySet()) {
			NodeState termResult = null;
			boolean done = false;

			try {
				// Waits for each result without giving up on interrupts; they are collected and
				// restored after the loop so every termination is awaited.
				while (termResult == null && !done) {
					try {
						interrupted |= Thread.interrupted();

						// wait for the termination result
						termResult = entry.getValue().get();
						done = true;
					}
					catch (InterruptedException ie) {
						interrupted = true;
					}
				}

				// A null result is taken to mean the activity was no longer running.
				if (termResult != null) {
					msg = "Terminated actitivity '%s'. It is now in state %s.";
					logger.info(String.format(msg, entry.getKey(), termResult));
				}
				else {
					msg = "Actitivity '%s' should be terminated but is not running any more. Ignoring it.";
					logger.info(String.format(msg, entry.getKey()));
				}
			}
			catch (ExecutionException ee) {
				msg = "An unexpected exception occured when trying to terminate running activity '%s'. Probably it is already terminated.";
				logger.log(Level.WARNING, String.format(msg, entry.getKey()), ee);
			}
		}

		if (interrupted) {
			Thread.currentThread().interrupt();
		}

		msg = "Terminated all running activities successfully.";
		logger.info(msg);
		System.out.println(msg);
	}

	/**
	 * Create a component executor for the given activity.

	 * @param session The session during which to create the component executor.
	 * @param ebpIR The reference of the activity that will be assigned to the executor.
	 * @param activity The activity that is to be assigned to the executor.
	 * @param csf The client session factory to use for any RPCs.
	 * @return The component executor.
	 * @throws ConfigurationException If the component executor can not be instantiated.
	 */
	protected ComponentExecutor createComponentExecutor(SessionToken session, EBPInstanceReference ebpIR,
			ActivityInstance activity, ClientSessionFactory csf) throws ConfigurationException {
		Logger actLogger = rtRegistry.getLogger(session, activity, ebpIR);

		String name = activity.getName();
		// The component gets a view of the activity localised to the agent's locale.
		ActivityInstance locAct = localisationFactory.createLocalisedView(
				ActivityInstance.class, activity, csf.getAuthenticatedAgent().getLocale());
		// -1 is passed when forced termination of the component thread group is switched off.
		// rtMgrGroup is null unless one of the two force options is set.
		return new DefaultComponentExecutor(rtMgrGroup,
				forceComponentTgTermination ? TERMINATION_TIMEOUT : -1, name, csf, locAct, actLogger, LIB_DIRECTORY, applicationSignalling,
				rtRegistry, this);
	}
}
