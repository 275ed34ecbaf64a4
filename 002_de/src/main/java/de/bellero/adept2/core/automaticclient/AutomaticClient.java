package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractNonPrivilegedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ResumingRuntimeManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistFilters;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.executor.ScheduledObjectOneWorkExecutor;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * This automatic client will request a worklist and start each item if allowed.
 * This client will keep syncing the data in the worklist with the worklist
 * manager to receive any updates. Each activity will be started in a dedicated
 * runnable in a thread pool. The size of the pool can be adjusted to allow the
 * execution of more activities at the same time.
 */
@ConfigurationDescription(
		properties = {
				@Property(name = AutomaticClient.CONF_POOL_SIZE, type = Property.Type.INT, defaultValue = "5", description = "The amount of executor threads for starting and the amount of threads for resuming items. At least 1 will be used."),
				@Property(name = AutomaticClient.CONF_USE_ONE_WORK_EXECUTOR, type = Property.Type.BOOLEAN, defaultValue = "true", description = "Whether to use the one-work executor which prevents duplicate worklist item handling. Set this to false to get the old and deprecated behaviour. This will be removed in a future version."),
				@Property(name = AutomaticClient.CONF_MIN_LOG_LEVEL_POOL_STATISTICS, defaultValue = "ALL", description = "The log level which need to be reached for logging pool statistics. Pool statistics logs with a lower log level will be ignored."),
				@Property(name = AutomaticClient.CONF_KEEP_ALIVE_TIME, type = Property.Type.LONG, defaultValue = "60000", description = "The time span in milliseconds idle threads wait for new work in a pool instead of being removed."),
				@Property(name = "PingWLM", type = Property.Type.LONG, defaultValue = "5000", description = "The time span in milliseconds after which the worklist manager is pinged to check whether it is still available. If not, reconnecting will be tried in the same time span."),
				@Property(name = "ReconnectWLM", type = Property.Type.LONG, defaultValue = "300000", description = "The time span in milliseconds after which reconnecting to the worklist manager is forced if no push update was received yet."),
				@Property(name = "ReconnectLogLevel", type = Property.Type.STRING, defaultValue = "INFO", description = "The log level to log that no push update was  received yet."),
				@Property(name = "CreateWorklistSilentCount", type = Property.Type.INT, defaultValue = "10", description = "The number of retries for creating (retrieving) a client worklist before logging the exception as critical."),
				@Property(name = "CreateWorklistRetryDelay", type = Property.Type.LONG, defaultValue = "20000", description = "The time in milliseconds to wait before retrying to create (retrieve) a client worklist."),
				@Property(name = "WorkerPriority", type = Property.Type.INT, defaultValue = "3", description = "The priority of the worker threads. The worklist handler thread responsible for worklist updates will have a priority higher by 2."),
				@Property(name = AutomaticClient.CONF_WORKER_STACK_SIZE, type = Property.Type.LONG, defaultValue = "0", description = "The stack size of the worker threads in KiB. This has to be chosen with care. Since there are a lot of threads this should be as low as possible to avoid OutOfMemoryError. However setting it too low may lead to StackOverflowError. 0 uses the default stack size of the JVM."),
				@Property(name = "RunningActivityLimit", type = Property.Type.INT, defaultValue = "100", description = "The amount of worklist items for activities that are executed concurrently. Since resumed items have a scheduled start time, they may lead to a temporary violation of this limit."),
				@Property(name = "UpdateInterval", type = Property.Type.LONG, defaultValue = "1000", description = "The interval for pushed updates in ms."),
				@Property(name = AutomaticClient.CONF_AUTOMATICALLY_RESUME, type = Property.Type.BOOLEAN, defaultValue = "true", description = "Whether the automatic client should automatically resume the appropriate activities if supported by its runtime manager. This creates a second thread pool."),
				@Property(name = AutomaticClient.CONF_RESUMING_NEEDED, type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether a resuming runtime manager is crucial for running this automatic client. If so, the automatic client will not start if it does not have an appropriate runtime manager. This configuration will only make sense if the automatic client should automatically resume."),
				@Property(name = "ResumeOnly", type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether the automatic client should just resume items but not start new items. This allows to drain the work of this automatic client."),
				@Property(name = "ResumeWithoutTime", type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether the automatic client resumes all suspended worklist items that have no resume time set. Do not use this flag in case there are several automatic clients using the same user credentials."),
				@Property(name = "DataDirectory", defaultValue = "${arflow:arflow.datadir}", description = "The directory where to store the file containing the persisted resume times."),
				@Property(name = AutomaticClient.CONF_RUNTIME_MANAGER_AVAILABILITY_POLL_RATE, type = Property.Type.LONG, defaultValue = "15000", description = "The rate (in milliseconds) at which to poll the availability of the runtime manager. This is required to ensure that the user of the automatic client is logged on at the runtime manager."),
		})
public class AutomaticClient extends AbstractNonPrivilegedService implements WorklistItemExecutorService<ClientWorklistItem> {
	/**
	 * the priority (normal priority) of the worker threads.
	 * the worklist handler thread responsible for worklist updates will have a priority higher by 2.
	 */
	protected final int workerPriority;

	protected final static String CONF_WORKER_STACK_SIZE = "WorkerStackSize";
	/**
	 * the stack size of the worker threads in KiB.
	 * This has to be chosen with care.
	 * Since there are a lot of threads this should be as low as possible to avoid OutOfMemoryError.
	 * However setting it too low may lead to StackOverflowError.
	 * 0 uses the default stack size of the JVM.
	 */
	protected final long workerStackSize;

	protected final static String CONF_KEEP_ALIVE_TIME = "KeepAliveTime";
	/**
	 * The time span in milliseconds idle threads wait for new work in a pool instead of being removed.
	 */
	protected final long keepAliveTime;

	/**
	 * the time span in milliseconds after which the worklist manager is pinged to check if it is still available.
	 * If not, reconnecting will be tried in the same time span
	 */
	protected final long pingWLMInterval;
	/**
	 * the time span in ms after which reconnecting to the worklist manager is forced if no push update was received yet.
	 */
	protected final long reconnectWLMInterval;
	/**
	 * the log level to log that no push update was  received yet.
	 */
	protected final Level reconnectLogLevel;
	/**
	 * the number of retries for creating (retrieving) a client worklist before logging the exception as critical.
	 */
	protected final int createWorklistSilentCount;
	/**
	 * the time in ms to wait before retrying to create (retrieve) a client worklist.
	 */
	protected final long createWorklistRetryDelay;

	protected final static String CONF_POOL_SIZE = "PoolSize";
	/**
	 * The amount of executor threads for starting and the amount of threads for resuming items.
	 */
	protected final int poolSize;

	protected final static String CONF_USE_ONE_WORK_EXECUTOR = "UseOneWorkExecutor";
	/**
	 * Whether to use the one-work executor which prevents duplicate worklist item handling.
	 * Set this to false to get the old and deprecated behaviour. This will be removed in a future version.
	 */
	protected final boolean useOneWorkExecutor;

	protected final static String CONF_MIN_LOG_LEVEL_POOL_STATISTICS = "MinLogLevelPoolStatistics";
	/**
	 * the min log level which need to be reached to log pool statistics.
	 * Pool statistics logs with a lower log level will be ignored.
	 */
	protected final Level minLogLevelPoolStatistics;

	protected final static String CONF_RUNNING_ACTIVITY_LIMIT = "RunningActivityLimit";
	/**
	 * The interval for pushed worklist updates in ms.
	 */
	protected final long updateInterval;

	protected final static String CONF_AUTOMATICALLY_RESUME = "AutomaticallyResume";
	/**
	 * automatically resume the appropriate activities if supported by the runtime manager
	 */
	protected final boolean automaticallyResume;

	protected final static String CONF_RESUMING_NEEDED = "ResumingNeeded";
	/**
	 * whether a resuming runtime manager is required for running this automatic client.
	 */
	protected final boolean resumingNeeded;

	/**
	 * whether this client should resume only and not start new items.
	 */
	protected final boolean resumeOnly;

	/**
	 * whether this client resumes suspended items with no resume time set
	 */
	protected final boolean resumeWOTime;

	/**
	 * name for resume date property key for storing resume dates in ClientWorklistItems.
	 */
	public static final String AUTOMATIC_RESUME_DATE = "AutomaticResumeDate";

	/**
	 * the directory where to store the file containing the persisted resume times.
	 */
	protected final String dataDirectory;

	public final static String CONF_RUNTIME_MANAGER_AVAILABILITY_POLL_RATE = "RuntimeManagerAvailabilityPollRate";
	/**
	 * the rate in ms to poll the availability of the runtime manager.
	 * This is required to ensure that the user of the automatic client is logged at the runtime manager.
	 */
	protected final long rtMgrAvailPollRate;

	/**
	 * the executor service used for automatically starting activities.
	 */
	@Deprecated
	protected ThreadPoolExecutor executor;

	/**
	 * the scheduled executor service used to submit the activity start to the executor (thread pool).<br>
	 * <br>
	 * See implementation note in method {@link #shutdown(boolean)}
	 */
	@Deprecated
	protected ScheduledExecutorService scheduledExecutor;

	/**
	 * this collection contains all items which are waiting to be automatically started.
	 * This includes activities as well as sub processes.
	 */
	@Deprecated
	protected final Collection<ItemExecutor> pendingStartItems;

	/**
	 * this collection contains all items which are waiting to be automatically resumed.
	 * This includes activities as well as sub-processes.
	 */
	@Deprecated
	protected final Collection<ItemExecutor> pendingResumeItems;

	protected SharedItemExecutorData sharedStarterData;

	protected SharedItemExecutorData sharedResumerData;

	protected ScheduledObjectOneWorkExecutor<WorklistItem> oneWorkExecutor;

	/**
	 * this collection contains all items which are running (are in progress).
	 * This includes activities as well as sub-processes.
	 */
	protected final LimitedCollection<ClientWorklistItem> runningActivities;

	protected SharedItemRunnableData sharedRunnableData;

	/**
	 * the runtime manager service instance.
	 */
	protected RuntimeManager runtimeManager;

	/**
	 * the handler to handle the logon at the runtime manager.
	 */
	protected RuntimeMgrLogonHandler rtMgrLogonHandler;

	/**
	 * the worklist manager service instance.
	 */
	protected WorklistManager worklistManager;

	/**
	 * the worklist handler.
	 */
	protected WorklistHandler worklistHandler;

	/**
	 * Creates this automatic client.
	 *
	 * @param configuration the configuration of this automatic client.
	 * @param registry      the registry to use to lookup other services.
	 * @throws ConfigurationException some configuration error occurred.
	 */
	public AutomaticClient(Configuration configuration, Registry registry) throws ConfigurationException {
		super(configuration, registry, new String[]{"RuntimeManager", "ExecutionManager"}, new String[]{"WorklistManager"}, AutomaticClient.class);

		this.workerPriority = configuration.getInt("WorkerPriority");
		// The stack size is read with getInt into a long field, where 0 means the JVM default.
		this.workerStackSize = configuration.getInt(CONF_WORKER_STACK_SIZE);
		this.keepAliveTime = configuration.getLong(CONF_KEEP_ALIVE_TIME);
		this.pingWLMInterval = configuration.getLong("PingWLM");
		this.reconnectWLMInterval = configuration.getLong("ReconnectWLM");
		// Level.parse throws IllegalArgumentException for a log level name it does not recognise,
		// which makes construction fail.
		this.reconnectLogLevel = Level.parse(configuration.getString("ReconnectLogLevel"));
		this.createWorklistSilentCount = configuration.getInt("CreateWorklistSilentCount");
		// The retry delay is read with getInt, so values above Integer.MAX_VALUE cannot be
		// configured even though the field is a long.
		this.createWorklistRetryDelay = configuration.getInt("CreateWorklistRetryDelay");
		this.poolSize = configuration.getInt(CONF_POOL_SIZE);
		this.useOneWorkExecutor = configuration.getBoolean(CONF_USE_ONE_WORK_EXECUTOR);
		this.minLogLevelPoolStatistics = Level.parse(configuration.getString(CONF_MIN_LOG_LEVEL_POOL_STATISTICS));
		// The pending sets are synchronized collections, but compound check-then-add and iteration
		// still synchronize on the set itself. The initial capacity follows the pool size.
		this.pendingStartItems = Collections.synchronizedCollection(new HashSet<>(this.poolSize));
		this.pendingResumeItems = Collections.synchronizedCollection(new HashSet<>(this.poolSize));

		int runningItemLimit = configuration.getInt(CONF_RUNNING_ACTIVITY_LIMIT);
		// The running limit bounds the number of concurrently executing items. Resumed items with
		// scheduled start times may exceed it briefly.
		this.runningActivities = new LimitedCollection<>(runningItemLimit, this);

		this.updateInterval = configuration.getLong("UpdateInterval");
		this.automaticallyResume = configuration.getBoolean(CONF_AUTOMATICALLY_RESUME);
		this.resumingNeeded = configuration.getBoolean(CONF_RESUMING_NEEDED);
		this.resumeOnly = configuration.getBoolean("ResumeOnly");
		this.resumeWOTime = configuration.getBoolean("ResumeWithoutTime");
		this.dataDirectory = configuration.getString("DataDirectory");
		this.rtMgrAvailPollRate = configuration.getLong(CONF_RUNTIME_MANAGER_AVAILABILITY_POLL_RATE);
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		super.init(localExportedUris, globalExportedUris);

		// Only one execution model is active at a time. The fields belonging to the other model
		// stay null, and every later method branches on useOneWorkExecutor.
		if (this.useOneWorkExecutor) {
			this.executor = null;
			this.scheduledExecutor = null;
			// The one-work executor gets poolSize as its thread bound, and the false argument
			// disables a setting that is not named here.
			this.oneWorkExecutor =
					new OneWorkItemExecutorService(
							0, this.poolSize,
							false, this.poolSize,
							this.workerPriority, this.workerStackSize,
							new WorklistItemPriorityComparator(),
							"AutomaticClientExecutor", this,
							this.minLogLevelPoolStatistics
					);
		} else {
			this.executor = new ItemExecutorService(
					this.poolSize, this.keepAliveTime, TimeUnit.MILLISECONDS,
					this.workerPriority, this.workerStackSize,
					new WorklistItemPriorityComparator(),
					this);

			Adept2ThreadFactory factory = new Adept2ThreadFactory(
					"AutomaticClientWorklistScheduledExecutorPool",
					this.workerStackSize,
					this.workerPriority,
					this.logger);
			this.scheduledExecutor = ExecutorTools.createScheduledExecutor( //
					this.poolSize, factory, true);
			this.oneWorkExecutor = null;
		}

		this.getSessionFactory().setClientURIs(this.getURIs());
		SessionToken session = this.createSession();
		this.runtimeManager = this.registry.getServiceOfType(session, "RuntimeManager", RuntimeManager.class);
		// This client logs on at the runtime manager during init, before start() resolves the
		// worklist manager.
		this.runtimeManager.logon(session, this.getSessionFactory());
		// If resuming is required but the runtime manager cannot resume, startup is aborted here
		// after the logon has already happened.
		if (this.resumingNeeded && !(this.runtimeManager instanceof ResumingRuntimeManager)) {
			final String message = "The Automatic Client is configured for automatically resume but the runtime manager does not support this.";
			this.logger.severe(message);
			throw new ConfigurationException(message);
		}
	}

	@Override
	public void start() throws AbortServiceException {
		super.start();

		SessionToken session = this.createSession();
		this.worklistManager = this.registry.getServiceOfType(session, "WorklistManager", WorklistManager.class);

		WorklistModelFactory wmf =
				this.registry.getModelFactory("WorklistModelFactory", WorklistModelFactory.class);
		FilterFactory ff =
				this.registry.getModelFactory("FilterFactory", FilterFactory.class);
		// The filter excludes top-level instances from the worklist, so the client only receives
		// activity items.
		Filter worklistFilter = WorklistFilters.noTopLevelInstances(ff);

		WorklistUpdateConfiguration updateConfiguration =
				wmf.createPushWorklistConfiguration(this.updateInterval, worklistFilter);
		ProcessModelFactory pmf =
				this.registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
		this.worklistHandler =
				new WorklistHandler(this.getSessionFactory(), this.worklistManager, updateConfiguration,
						this, this.runningActivities,
						this.pingWLMInterval, this.createWorklistSilentCount, //
						this.createWorklistRetryDelay, this.resumeOnly, this.resumeWOTime, //
						pmf, this.dataDirectory,
						this.reconnectWLMInterval, this.reconnectLogLevel,
						this);
		// The worklist handler runs two levels above the workers, capped at the maximum thread
		// priority of 10. With the default WorkerPriority of 3 it runs at 5.
		this.worklistHandler.setPriority(Math.min(this.workerPriority + 2, 10));

		// The runtime manager state from this ping seeds the shared data, so later polls can
		// detect a change such as a restart.
		long lastRtMgrState = this.runtimeManager.ping();
		if (this.useOneWorkExecutor) {
			this.sharedRunnableData =
					new SharedItemRunnableData(this.logger, lastRtMgrState, this.runtimeManager.getLocalUris(), this.registry,
							this.worklistHandler, this.runningActivities,
							this.oneWorkExecutor, this.rtMgrAvailPollRate);
			this.sharedStarterData = null;
			this.sharedResumerData = null;
		} else {
			this.sharedRunnableData = null;
			// The starter and resumer share the running collection and the scheduled executor, but
			// each has its own pending set.
			this.sharedStarterData =
					new SharedItemExecutorData(this.logger, lastRtMgrState, this.runtimeManager.getLocalUris(), this.registry,
							this.worklistHandler, this.pendingStartItems,
							this.runningActivities,
							this.scheduledExecutor, this.rtMgrAvailPollRate);

			this.sharedResumerData =
					new SharedItemExecutorData(this.logger, lastRtMgrState, this.runtimeManager.getLocalUris(), this.registry,
							this.worklistHandler, this.pendingResumeItems,
							this.runningActivities,
							this.scheduledExecutor, this.rtMgrAvailPollRate);
		}

		// The resumer is registered before the handler threads start, so resume requests can
		// arrive as soon as worklist handling begins.
		if (this.automaticallyResume && (this.runtimeManager instanceof ResumingRuntimeManager)) {
			this.logger.info("Running automatic client with automatically resuming.");
			((ResumingRuntimeManager) this.runtimeManager).registerAutomaticResumer(this.worklistHandler);
		}

		if (this.useOneWorkExecutor) {
			this.rtMgrLogonHandler =
					new RuntimeMgrLogonHandler(
							this.getSessionFactory(), this.runtimeManager,
							this.rtMgrAvailPollRate, this.getURIs(),
							this.sharedRunnableData, this
					);
		} else {
			this.rtMgrLogonHandler =
					new RuntimeMgrLogonHandler(
							this.getSessionFactory(), this.runtimeManager,
							this.rtMgrAvailPollRate, this.getURIs(),
							this, this.sharedStarterData, this.sharedResumerData);
		}
		// The logon handler starts before the worklist handler, so a logon is maintained before
		// items are submitted.
		this.rtMgrLogonHandler.start();

		this.worklistHandler.start();
	}

	@Override
	public void shutdown(boolean emergency) {
		if (this.logger.isLoggable(Level.INFO)) {
			String msg;
			if (emergency) {
				msg = "Emergency shutdown of Automatic Client.";
			} else {
				msg = "Shutting down Automatic Client.";
			}
			this.logger.info(msg);
		}

		this.logger.fine("Stopping worklist handling.");
		// stop pushed worklist traffic:
		this.worklistHandler.stopWlHandling(false);
		// this thread may wait for retrieving worklist

		// this also prevents that new items are started since the limited
		// collection is bounded:
		this.logger.info("Shutting down executors, dropping all outstanding items.");
		// Closing the bounded running collection wakes any threads waiting for a free slot and
		// keeps new items from starting. This has to happen before the executors are shut down, so
		// that no worker stays blocked on the limit.
		this.runningActivities.closeAndInterruptWaiters();

		if (this.useOneWorkExecutor) {
			if (emergency) {
				this.oneWorkExecutor.shutdownNow();
			} else {
				this.oneWorkExecutor.shutdown();
			}
			// awaitTermination blocks until the workers finish, so the logoff below only runs once
			// all items have left the runtime manager.
			ExecutorTools.awaitTermination(this.oneWorkExecutor);
		} else {
			/*
			 * Even though the resumer may still schedule items to start concurrently,
			 * they will not be started anymore after the executor has been shut down.
			 */
			if (emergency) {
				this.executor.shutdownNow();
			} else {
				this.executor.shutdown();
			}

			this.logger.info("Shutting down automatic resuming (scheduled) executors, dropping all outstanding scheduled items.");
			if (emergency) {
				this.scheduledExecutor.shutdownNow();
			} else {
				this.scheduledExecutor.shutdown();
			}

			// clearance of executor pool should not lead to wait for horizon time of scheduled items anymore:
			ExecutorTools.awaitTermination(this.scheduledExecutor);
			ExecutorTools.awaitTermination(this.executor);
		}

		// do this after executors are terminated to allow all work to exit the runtime manager politely:
		this.rtMgrLogonHandler.terminate();
		if (!emergency) {
			try {
				this.rtMgrLogonHandler.join();
			} catch (InterruptedException ie) {
				if (this.logger.isLoggable(Level.INFO)) {
					String msg = "Interrupted while waiting for the runtime manager logon handler to terminate. The handler may still logon at the runtime manager.";
					this.logger.log(Level.INFO, msg, ie);
				}
			}
		}

		// must be called from non-interrupted context!
		SessionToken session = this.createSession();
		QualifiedAgent agent = this.getSessionFactory().getAuthenticatedAgent().getQualifiedAgent();
		// All activities of this client's agent are terminated while it logs off, so nothing is
		// left running under its user.
		this.runtimeManager.logoffAndTerminateActivities(session, agent, true);
		this.logger.fine("Logged off from the runtime manager.");

		// The deregistration mirrors the registration condition in start(), so it only happens
		// when a resumer was actually registered.
		if (this.automaticallyResume && (this.runtimeManager instanceof ResumingRuntimeManager)) {
			((ResumingRuntimeManager) this.runtimeManager).deregisterAutomaticResumer(this.worklistHandler);
		}

		this.worklistHandler.terminate();
		this.logger.fine("Logged off from worklist manager.");

		// wait for the worklist handler to finish unless this is an emergency shutdown
		if (!emergency) {
			try {
				this.worklistHandler.join();
			} catch (InterruptedException ie) {
				String msg = "Interrupted while waiting for the worklist handler to terminate. The worklist handler may still do some work that may fail due to system shutdown.";
				this.logger.log(Level.INFO, msg, ie);
			}
		}
		if (this.logger.isLoggable(Level.INFO)) {
			String msg;
			if (emergency) {
				msg = "Emergency shutdown of Automatic Client finished.";
			} else {
				msg = "Shutting down Automatic Client finished.";
			}
			this.logger.info(msg);
		}
	}

	@Override
	public boolean submit(ClientWorklistItem item) {
		boolean ret;

		if (this.useOneWorkExecutor) {
			ItemRunnable itemRunnable = new ItemRunnable(this.createSession(), item, true, this.sharedRunnableData);
			// With the one-work executor, duplicate handling is left to executeOverride, keyed by
			// the item. The return value is always false on this path, so callers cannot tell
			// whether the item was accepted.
			this.oneWorkExecutor.executeOverride(item, itemRunnable);
			ret = false;
		} else {
			ItemExecutor itemStarter = new ItemStarter(this.createSession(), item, this.sharedStarterData, this);
			/*
			 * need to lock since a scheduled item may be about to schedule again and /or an item may be about to submit
			 */
			synchronized (this.pendingStartItems) {
				// Pending-start membership is checked and updated under the same lock, so a
				// duplicate starter for an item already waiting is rejected. This relies on equal
				// ItemStarter instances for the same item; a false return means the item was not
				// scheduled this time.
				ret = !this.pendingStartItems.contains(itemStarter);
				if (ret) {
					/*
					 * now add before scheduling!!!
					 */
					this.pendingStartItems.add(itemStarter);
					this.executor.execute(itemStarter);
				} else {
					String msg = "Item with ID '%s' is pending to be started. Ignoring it this time.";
					this.logger.finer(String.format(msg, item.getID()));
				}
			}
		}
		return ret;
	}

	@Override
	public boolean submit(ClientWorklistItem item, long delay) {
		boolean ret = false;

		// Delayed submission means resuming and only happens when automatic resuming is configured
		// and the runtime manager supports it. Otherwise nothing is scheduled and false is
		// returned.
		if (this.automaticallyResume && (this.runtimeManager instanceof ResumingRuntimeManager)) {
			if (this.useOneWorkExecutor) {
				ItemRunnable itemRunnable = new ItemRunnable(this.createSession(), item, false, this.sharedRunnableData);
				// Here the delay is in milliseconds, the same as on the legacy path below.
				this.oneWorkExecutor.scheduleOverride(item, itemRunnable, delay);
				ret = false;
			} else {
				ItemExecutor itemResumer = new ItemResumer(this.createSession(), item, this.sharedResumerData, this);
				/*
				 * need to lock since a scheduled item may be about to schedule again and /or an item may be about to submit
				 */
				synchronized (this.pendingResumeItems) {
					// As with starting, resume duplicates are detected under the pending-resume
					// lock, and the entry is added before scheduling. A false return either means
					// the item is already pending or that resuming is not active.
					ret = !this.pendingResumeItems.contains(itemResumer);
					if (ret) {
						this.pendingResumeItems.add(itemResumer);
						this.scheduledExecutor.schedule(itemResumer, delay, TimeUnit.MILLISECONDS);
					} else {
						String msg = "Item with ID '%s' is pending to be resumed. Ignoring it this time.";
						this.logger.finer(String.format(msg, item.getID()));
					}
				}
			}
		}
		return ret;
	}

	@Override
	public void removeAll() {
		if (this.useOneWorkExecutor) {
			// On this path all queued work is flushed by the executor itself, and the supplied
			// predicate accepts every entry.
			this.oneWorkExecutor.submitAndFlush(true, () -> Boolean.TRUE);
		} else {

			// The caller's priority is saved so it can be restored below. If an exception is
			// thrown between raising and restoring, the thread keeps the raised priority.
			int currPrio = Thread.currentThread().getPriority();
			// With the default WorkerPriority of 3 this gives 6, and it is capped at
			// Thread.MAX_PRIORITY (10). It lies above the worklist handler's workerPriority + 2.
			int incrPrio = this.workerPriority + 3;
			/*
			 * In case bg thread updates, needs a chance to run:
			 */
			incrPrio = Math.min(incrPrio, Thread.MAX_PRIORITY);
			Thread.currentThread().setPriority(incrPrio);

			// The locks are taken in a fixed order, start set then resume set. Any other code
			// holding both must use the same order to avoid deadlock.
			synchronized (this.pendingStartItems) {
				synchronized (this.pendingResumeItems) {

					String msg = "Removing all items waiting to be started (amount: %,d). This is probably due to a revision 0 update.";
					this.logger.fine(String.format(msg, this.pendingStartItems.size()));
					Iterator<ItemExecutor> iterator = this.pendingStartItems.iterator();
					while (iterator.hasNext()) {
						ItemExecutor item = iterator.next();
						// Only items whose invalidate() succeeds are dropped. An item that cannot
						// be invalidated stays in the set so its own completion can remove it.
						if (item.invalidate()) {
							iterator.remove();
						}
					}

					msg = "Removing all items waiting to be resumed (amount: %,d). This is probably due to a revision 0 update.";
					this.logger.fine(String.format(msg, this.pendingResumeItems.size()));
					iterator = this.pendingResumeItems.iterator();
					while (iterator.hasNext()) {
						ItemExecutor item = iterator.next();
						if (item.invalidate()) {
							iterator.remove();
						}
					}


				}
			}

			Thread.currentThread().setPriority(currPrio);
		}

		String msg = "Successfully removed all pending items.";
		this.logger.finer(msg);
	}

	@Override
	public ClientWorklistItem getRunningWorklistItem(EBPInstanceReference activity) {
		ClientWorklistItem ret = null;
		// A read lock is used, so multiple lookups may run at once while changes to the running
		// set are excluded. The result is null when no running item matches the activity.
		Lock lock = this.runningActivities.getLock().readLock();
		lock.lock();
		try {
			Iterator<ClientWorklistItem> iterator = this.runningActivities.iterator();
			while (iterator.hasNext()) {
				ClientWorklistItem item = iterator.next();
				// A match compares activity references with equals, and the first match wins.
				if (item.getActivityReference().equals(activity)) {
					ret = item;
					break;
				}
			}
		} finally {
			lock.unlock();
		}

		return ret;
	}

}
