package de.bellero.adept2.core.eventmanager.common;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.service.AbstractNonPrivilegedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.eventmanager.ActivityEventManager;
import de.bellero.adept2.core.eventmanager.EventManager;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.handler.EventHandler;
import de.bellero.adept2.model.events.sources.EventSource;
import de.bellero.adept2.model.events.sources.SharingSource;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Triple;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * The base of the event managers. The event manager creates event sources and handlers as plugins of the registry
 * (plugin types {@value #PLUGIN_TYPE_SOURCE} and {@value #PLUGIN_TYPE_HANDLER}, created with the configuration of the
 * plugin instance, this event manager and the registry). A source is identified by the triple of event type, source
 * type (the name of its plugin instance) and source ID; the events of an event type are passed to the handlers
 * configured for the event type ({@value #CONF_HANDLERS_SUFFIX}). The sources are polled by a scheduled pool; the
 * sources listed in {@value #CONF_SOURCES} run as long as the service runs. Sharing sources do not poll but are added
 * to the shared source (see {@link AbstractSharedEventSource}) supporting them.
 * <p>
 * Activities waiting for events are started and terminated through the runtime service, so the event manager's agent
 * logs on at the runtime service ({@value #CONF_RUNTIME_SERVICE}).
 */
@ConfigurationDescription(properties = {
		@Property(name = AbstractEventManager.CONF_POLLER_POOL_SIZE, type = Property.Type.INT, defaultValue = "5", description = "The number of threads polling the event sources."),
		@Property(name = AbstractEventManager.CONF_HANDLER_POOL_SIZE, type = Property.Type.INT, defaultValue = "10", description = "The number of threads handling the events of shared sources concurrently."),
		@Property(name = AbstractEventManager.CONF_SOURCES, defaultValue = "", description = "The event sources running as long as the service runs, a list of entries 'eventType/sourceType/sourceID' (the source type is the name of an EventSource plugin instance)."),
		@Property(name = AbstractEventManager.CONF_RUNTIME_SERVICE, defaultValue = "RuntimeService", description = "The name of the runtime service through which activities waiting for events are started and terminated."),
		@Property(name = "<EventType>" + AbstractEventManager.CONF_HANDLERS_SUFFIX, documentationOnly = true, description = "The names of the EventHandler plugin instances handling the events of the event type, in this order. Only event types with this entry are known.") })
public abstract class AbstractEventManager extends AbstractNonPrivilegedService implements EventManager, ActivityEventManager
{
	/** The plugin type of the event sources. */
	public static final String PLUGIN_TYPE_SOURCE = "EventSource";

	/** The plugin type of the event handlers. */
	public static final String PLUGIN_TYPE_HANDLER = "EventHandler";

	protected static final String CONF_POLLER_POOL_SIZE = "PollerPoolSize";

	protected static final String CONF_HANDLER_POOL_SIZE = "HandlerPoolSize";

	protected static final String CONF_SOURCES = "Sources";

	protected static final String CONF_RUNTIME_SERVICE = "RuntimeServiceName";

	protected static final String CONF_HANDLERS_SUFFIX = ".Handlers";

	/** A running source with its polling task. */
	protected static class SourceEntry
	{
		protected final EventSource<? extends Event> source;

		protected final ScheduledFuture<?> polling;

		protected final AbstractSharedEventSource<?, ?> sharedBy;

		protected SourceEntry(EventSource<? extends Event> source, ScheduledFuture<?> polling,
				AbstractSharedEventSource<?, ?> sharedBy)
		{
			this.source = source;
			this.polling = polling;
			this.sharedBy = sharedBy;
		}
	}

	/** The running sources by event type, source type and source ID. */
	protected final Map<Triple<String, String, String>, SourceEntry> sources;

	/** The handlers by their names, created once. */
	protected final Map<String, EventHandler> handlers;

	/** The pool polling the sources. */
	protected ScheduledExecutorService scheduledExecutor;

	/** The pool handling events concurrently. */
	protected ExecutorService handlerExecutor;

	/** The runtime service starting and terminating waiting activities. */
	protected RuntimeService runtimeService;

	/** The sessions that started the waiting activities by their execution session IDs (the runtime service terminates an activity only for the session that started it). */
	protected final Map<String, SessionToken> activitySessions;

	/**
	 * Creates the event manager.
	 *
	 * @param configuration
	 *            the configuration
	 * @param registry
	 *            the registry
	 * @param startupRequiredServices
	 *            further services to be started before this one
	 * @param runtimeRequiredServices
	 *            further services used while running
	 * @param serviceInterface
	 *            the service interface of the implementation
	 */
	protected AbstractEventManager(Configuration configuration, Registry registry, String[] startupRequiredServices,
			String[] runtimeRequiredServices, Class<?> serviceInterface)
	{
		// ExecutionManager and ProcessManager are always added, since instances, activities and
		// templates are looked up through them.
		super(configuration, registry,
				ArrayTools.join(new String[][] { startupRequiredServices, { "ExecutionManager", "ProcessManager" } }),
				runtimeRequiredServices, serviceInterface);
		this.sources = new ConcurrentHashMap<>();
		this.handlers = new ConcurrentHashMap<>();
		this.activitySessions = new ConcurrentHashMap<>();
	}

	@Override
	public void start() throws AbortServiceException
	{
		super.start();
		// Configured sizes below 1 are raised to 1. For example, PollerPoolSize 0 gives one
		// polling thread.
		int pollers = Math.max(1, configuration.getInt(CONF_POLLER_POOL_SIZE, 5));
		int handlerThreads = Math.max(1, configuration.getInt(CONF_HANDLER_POOL_SIZE, 10));
		// The pools are created before the configured sources are added below, because
		// addEventSource schedules on scheduledExecutor.
		this.scheduledExecutor = ExecutorTools.createScheduledExecutor(pollers, "EventManager-Poller", logger, true);
		this.handlerExecutor = ExecutorTools.createExecutor(handlerThreads, "EventManager-Handler", logger, true);

		SessionToken session = createSession();
		String rtServiceName = configuration.getString(CONF_RUNTIME_SERVICE, "RuntimeService");
		try
		{
			this.runtimeService = registry.getService(session, rtServiceName, RuntimeService.class);
			// The client URIs are set on the session factory before it is handed to the runtime
			// service at logon.
			getSessionFactory().setClientURIs(getURIs());
			runtimeService.logon(session, getSessionFactory());
		}
		catch (ServiceNotKnownException snke)
		{
			// without a runtime service only the sources of the service run; activities cannot wait for events
			this.runtimeService = null;
			String msg = "The runtime service '%s' is not available; activities waiting for events are not supported.";
			logger.log(Level.INFO, String.format(msg, rtServiceName), snke);
		}

		for (String entry : ConfigurationTools.getList(configuration, CONF_SOURCES))
		{
			if (!ConfigurationTools.stringValid(entry))
				continue;
			// The limit of 3 lets the source ID contain '/'. For example, "mail/Mailbox/a/b" gives
			// source ID "a/b", while "mail/Mailbox" gives two parts and aborts the start.
			String[] parts = entry.trim().split("/", 3);
			if (parts.length != 3)
			{
				String msg = "The entry '%s' of '%s' is not of the form 'eventType/sourceType/sourceID'.";
				// One malformed entry aborts the whole start. Sources added for earlier entries
				// are not removed here.
				throw new AbortServiceException(String.format(msg, entry, CONF_SOURCES));
			}
			try
			{
				// Each source of this list gets an empty extra configuration, so only the
				// configuration of its plugin instance applies.
				addEventSource(createSession(), parts[0], parts[1], parts[2], ConfigurationTools.newMapConfiguration(null));
			}
			catch (ConfigurationException | ServiceNotKnownException e)
			{
				String msg = "The event source '%s' cannot be started.";
				throw new AbortServiceException(String.format(msg, entry), e);
			}
		}
	}

	@Override
	public void shutdown(boolean emergency)
	{
		// The keys are snapshotted first, since removeEventSource removes from the map while the
		// loop runs.
		List<Triple<String, String, String>> keys = new ArrayList<>(sources.keySet());
		for (Triple<String, String, String> key : keys)
			removeEventSource(createSession(), key.getFirst(), key.getSecond(), key.getThird());
		if (null != scheduledExecutor)
		{
			if (emergency)
				scheduledExecutor.shutdownNow();
			else
				scheduledExecutor.shutdown();
			ExecutorTools.awaitTermination(scheduledExecutor);
		}
		if (null != handlerExecutor)
		{
			if (emergency)
				handlerExecutor.shutdownNow();
			else
				handlerExecutor.shutdown();
			ExecutorTools.awaitTermination(handlerExecutor);
		}
		// Logging off comes after both pools are shut down, so running pool tasks have ended or
		// been interrupted before the agent leaves the runtime service.
		if (null != runtimeService)
		{
			try
			{
				runtimeService.logoffAndTerminateActivities(createSession(),
						getSessionFactory().getAuthenticatedAgent().getQualifiedAgent(), false);
			}
			catch (RuntimeException re)
			{
				// A failed logoff is only logged, so super.shutdown still runs.
				logger.log(Level.INFO, "Logging off from the runtime service failed.", re);
			}
		}
		super.shutdown(emergency);
	}

	/** @return a new top-level session of the agent of the event manager */
	@Override
	public SessionToken createSession()
	{
		return super.createSession();
	}

	/** @return the pool polling the sources, also used for delayed tasks */
	public ScheduledExecutorService getScheduledExecutorService()
	{
		return scheduledExecutor;
	}

	/** @return the pool handling events concurrently */
	public ExecutorService getHandlerExecutorService()
	{
		return handlerExecutor;
	}

	/**
	 * Returns the handlers of the event type, creating them on first use.
	 *
	 * @param session
	 *            the session
	 * @param eventType
	 *            the event type
	 * @return the handlers in their configured order
	 * @throws ConfigurationException
	 *             if the event type is not configured
	 * @throws ServiceNotKnownException
	 *             if a handler cannot be created
	 */
	protected List<EventHandler> getEventHandlers(SessionToken session, String eventType)
			throws ConfigurationException, ServiceNotKnownException
	{
		String key = eventType + CONF_HANDLERS_SUFFIX;
		// Only event types with this key are known. A key whose list is empty is known but yields
		// no handlers.
		if (!configuration.containsKey(key))
		{
			String msg = "The event type '%s' is not configured at event manager '%s' (no entry '%s').";
			throw new ConfigurationException(String.format(msg, eventType, getServiceInstanceName(), key));
		}
		List<EventHandler> ret = new ArrayList<>();
		for (String name : ConfigurationTools.getList(configuration, key))
		{
			if (!ConfigurationTools.stringValid(name))
				continue;
			String handlerName = name.trim();
			EventHandler handler = handlers.get(handlerName);
			// The first lookup runs without the lock. The lock and the second lookup make sure
			// each handler name is created once, even when sources start concurrently. Handlers
			// are shared by all sources and event types naming them.
			if (null == handler)
			{
				synchronized (handlers)
				{
					handler = handlers.get(handlerName);
					if (null == handler)
					{
						handler = registry.getConfiguredPlugin(session, this, PLUGIN_TYPE_HANDLER, EventHandler.class,
								handlerName);
						if (handler instanceof AbstractEventHandler)
							((AbstractEventHandler) handler).setID(handlerName);
						handlers.put(handlerName, handler);
					}
				}
			}
			ret.add(handler);
		}
		return ret;
	}

	/**
	 * Creates, configures and starts an event source.
	 *
	 * @param session
	 *            the session of the caller
	 * @param eventType
	 *            the event type
	 * @param sourceType
	 *            the source type, the name of an {@value #PLUGIN_TYPE_SOURCE} plugin instance
	 * @param sourceID
	 *            the ID of the new source
	 * @param conf
	 *            the configuration completing that of the plugin instance (e.g. with the
	 *            <code>SimpleSessionContext</code> of an activity), may be {@code null}
	 * @return the new source
	 * @throws ConfigurationException
	 *             if the event type is unknown, the source exists already or its configuration is invalid
	 * @throws ServiceNotKnownException
	 *             if the source type or a handler cannot be created
	 */
	public EventSource<? extends Event> addEventSource(SessionToken session, String eventType, String sourceType,
			String sourceID, Configuration conf) throws ConfigurationException, ServiceNotKnownException
	{
		Triple<String, String, String> key = new Triple<>(eventType, sourceType, sourceID);
		// This early check only avoids creating a plugin for a known duplicate. It is not atomic;
		// the putIfAbsent below decides.
		if (sources.containsKey(key))
		{
			String msg = "The event source '%s/%s/%s' exists already.";
			throw new ConfigurationException(String.format(msg, eventType, sourceType, sourceID));
		}
		// Handlers are resolved first, so an unconfigured event type fails before a source plugin
		// is created.
		List<EventHandler> eventHandlers = getEventHandlers(session, eventType);

		@SuppressWarnings("unchecked")
		EventSource<? extends Event> source = registry.getConfiguredPlugin(session, this, PLUGIN_TYPE_SOURCE,
				EventSource.class, sourceType);
		source.setEventType(eventType);
		source.setEventHandler(eventHandlers);
		// A null configuration becomes an empty one, so the source always gets a configuration
		// object.
		source.setConfiguration(null == conf ? ConfigurationTools.newMapConfiguration(null) : conf, sourceID);

		SourceEntry entry;
		// Sharing sources are never scheduled. They are attached to the first running shared
		// source that supports and accepts them, in the iteration order of the map.
		if (source instanceof SharingSource)
		{
			AbstractSharedEventSource<?, ?> shared = null;
			for (SourceEntry running : sources.values())
			{
				if (running.source instanceof AbstractSharedEventSource)
				{
					AbstractSharedEventSource<?, ?> candidate = (AbstractSharedEventSource<?, ?>) running.source;
					// addSharingSource may refuse the source, and the next candidate is then
					// tried.
					if (candidate.supportsSharingSource((SharingSource<?>) source)
							&& candidate.addSharingSource((SharingSource<?>) source))
					{
						shared = candidate;
						break;
					}
				}
			}
			if (null == shared)
			{
				String msg = "No running shared event source supports the sharing event source '%s/%s/%s'.";
				throw new ConfigurationException(String.format(msg, eventType, sourceType, sourceID));
			}
			entry = new SourceEntry(source, null, shared);
		}
		else
		{
			long pollTime = source.getPollTime();
			// scheduleWithFixedDelay throws IllegalArgumentException for a period of 0 or less, so
			// such a poll time is rejected here as a configuration error.
			if (pollTime <= 0)
			{
				String msg = "The event source '%s/%s/%s' has no positive poll time (%d).";
				throw new ConfigurationException(String.format(msg, eventType, sourceType, sourceID, pollTime));
			}
			// init runs before scheduling, so the first poll always finds the source initialised.
			source.init();
			// A start time in the past gives delay 0. A start time 5000 ms ahead gives a first
			// poll after 5 s.
			long delay = Math.max(0, source.getStartTime() - System.currentTimeMillis());
			// With a fixed delay the next poll starts pollTime ms after the previous one ends.
			// Polls of the same source never overlap.
			ScheduledFuture<?> polling = scheduledExecutor.scheduleWithFixedDelay(source, delay, pollTime,
					TimeUnit.MILLISECONDS);
			entry = new SourceEntry(source, polling, null);
		}
		// putIfAbsent decides atomically between concurrent adds of the same key. The loser's
		// source is stopped, or detached from its shared source.
		if (null != sources.putIfAbsent(key, entry))
		{
			// added concurrently: stop this one again
			stopSource(entry);
			String msg = "The event source '%s/%s/%s' exists already.";
			throw new ConfigurationException(String.format(msg, eventType, sourceType, sourceID));
		}
		if (logger.isLoggable(Level.FINE))
			logger.fine(String.format("Added event source '%s/%s/%s'.", eventType, sourceType, sourceID));
		return source;
	}

	/**
	 * Stops and removes an event source.
	 *
	 * @param session
	 *            the session of the caller
	 * @param eventType
	 *            the event type
	 * @param sourceType
	 *            the source type
	 * @param sourceID
	 *            the source ID
	 * @return the removed source, {@code null} if there was none
	 */
	public EventSource<? extends Event> removeEventSource(SessionToken session, String eventType, String sourceType,
			String sourceID)
	{
		// Because the entry is removed before it is stopped, only one of several concurrent
		// callers stops a source.
		SourceEntry entry = sources.remove(new Triple<>(eventType, sourceType, sourceID));
		EventSource<? extends Event> ret = null;
		if (null != entry)
		{
			stopSource(entry);
			ret = entry.source;
			if (logger.isLoggable(Level.FINE))
				logger.fine(String.format("Removed event source '%s/%s/%s'.", eventType, sourceType, sourceID));
		}
		return ret;
	}

	/** Stops polling the source (or removes it from its shared source) and terminates it. */
	protected void stopSource(SourceEntry entry)
	{
		if (null != entry.polling)
			entry.polling.cancel(false);
		if (null != entry.sharedBy)
			entry.sharedBy.removeSharingSource((SharingSource<?>) entry.source);
		// Scheduled and sharing sources are both terminated.
		entry.source.terminate();
	}

	/**
	 * Gives a connection to a data source service.
	 *
	 * @param dataSource
	 *            the name of the {@link JDBCDataSource} service
	 * @param readOnly
	 *            whether the connection is read-only
	 * @return the connection
	 * @throws ServiceNotKnownException
	 *             if the data source is unknown
	 * @throws SQLException
	 *             if no connection is available
	 */
	public ExtendedConnection getConnection(String dataSource, boolean readOnly)
			throws ServiceNotKnownException, SQLException
	{
		JDBCDataSource ds = registry.getService(createSession(), dataSource, JDBCDataSource.class);
		return ds.getConnection(readOnly);
	}

	/**
	 * Opens a connection with a JDBC driver.
	 *
	 * @param jdbcDriver
	 *            the class name of the driver, may be {@code null} if the driver registers itself
	 * @param url
	 *            the JDBC URL
	 * @param userName
	 *            the user name, may be {@code null}
	 * @param password
	 *            the password, may be {@code null}
	 * @return the connection (auto-commit off)
	 * @throws ConfigurationException
	 *             if the driver class is not found
	 * @throws SQLException
	 *             if the connection cannot be opened
	 */
	public Connection getConnection(String jdbcDriver, String url, String userName, String password)
			throws ConfigurationException, SQLException
	{
		if (ConfigurationTools.stringValid(jdbcDriver))
		{
			try
			{
				// Loading the class lets it register with DriverManager. Drivers that register
				// themselves need no class name.
				Class.forName(jdbcDriver);
			}
			catch (ClassNotFoundException cnfe)
			{
				String msg = "The JDBC driver '%s' cannot be loaded.";
				throw new ConfigurationException(String.format(msg, jdbcDriver), cnfe);
			}
		}
		// Without a user name the connection is opened with the URL alone, and the password is not
		// used.
		Connection ret = null == userName ? DriverManager.getConnection(url)
				: DriverManager.getConnection(url, userName, password);
		// Auto-commit is off, so callers must commit or roll back themselves.
		ret.setAutoCommit(false);
		return ret;
	}

	/**
	 * Returns the latest template of the process type: the one with the highest version (compared numerically part by
	 * part) among those usable at top level.
	 *
	 * @param session
	 *            the session
	 * @param processType
	 *            the process type
	 * @param instantiableOnly
	 *            whether only instantiable (not outdated) templates are considered
	 * @return the template, {@code null} if there is none
	 */
	public TemplateReference getLatestTemplateReference(SessionToken session, String processType,
			boolean instantiableOnly)
	{
		ProcessManager pm = getProcessManager(session);
		FilterFactory ff = getModelFactory("FilterFactory", FilterFactory.class);
		Attribute type = ff.createAttributeFactory(Template.class).selectAttribute("getProcessType");
		Filter filter = ff.createComparisonFilter(type, ComparisonOperator.EQUALS, processType);
		Set<TemplateReference> templates = pm.getTemplateManager().findTemplates(session, filter, null);
		TemplateReference ret = null;
		for (TemplateReference template : templates)
		{
			if (!template.isTopLevelUsable())
				continue;
			if (instantiableOnly && (!template.isInstantiable(false) || template.isOutdated(false)))
				continue;
			// Only a strictly higher version replaces the current one. Among equal versions the
			// first one met in the set wins.
			if (null == ret || compareVersions(template.getVersion(), ret.getVersion()) > 0)
				ret = template;
		}
		return ret;
	}

	/**
	 * Compares two versions part by part (separated by non-digits), numeric parts numerically.
	 */
	protected static int compareVersions(String v1, String v2)
	{
		// Null counts as no parts. Parts are split at characters other than letters and digits,
		// e.g. "1.10-rc" gives 1, 10 and rc.
		String[] p1 = null == v1 ? new String[0] : v1.split("[^0-9A-Za-z]+");
		String[] p2 = null == v2 ? new String[0] : v2.split("[^0-9A-Za-z]+");
		for (int i = 0; i < Math.max(p1.length, p2.length); i++)
		{
			// A missing part compares as "". For example, "1.0" against "1" compares "0" with ""
			// by string, so "1.0" is higher.
			String a = i < p1.length ? p1[i] : "";
			String b = i < p2.length ? p2[i] : "";
			int cmp;
			if (a.matches("\\d+") && b.matches("\\d+"))
				cmp = new java.math.BigInteger(a).compareTo(new java.math.BigInteger(b));
			else
				cmp = a.compareTo(b);
			if (0 != cmp)
				return cmp;
		}
		return 0;
	}

	/**
	 * @return an empty container for the input data of an instance of the template
	 */
	public InstanceDataContainer createInstanceDataContainer(SessionToken session, UUID templateID)
	{
		return getExecutionManager(session).getInstanceControl().createInstanceDataContainer(session, templateID);
	}

	/**
	 * Creates and starts an instance of the template.
	 *
	 * @param session
	 *            the session
	 * @param templateID
	 *            the template
	 * @param dataContainer
	 *            the input data, {@code null} for none
	 * @return the ID of the new instance
	 */
	public UUID createAndStartInstance(SessionToken session, UUID templateID, InstanceDataContainer dataContainer)
			throws InvalidTemplateStateException, InvalidDataContainerException
	{
		ExecutionManager em = getExecutionManager(session);
		UUID ret;
		// Without a data container the instance starts with no input data.
		if (null == dataContainer)
			ret = em.getInstanceControl().createAndStartInstance(session, templateID, (URI[]) null);
		else
		{
			ExecutionFactory ef = getModelFactory("ExecutionFactory", ExecutionFactory.class);
			// The context carries only the data container.
			ExecutionContext ec = ef.getExecutionContext(null, dataContainer, null, null, null);
			ret = em.getInstanceControl().createAndStartInstance(session, templateID, ec, null, null);
		}
		return ret;
	}

	/**
	 * Selects the available activity for the agent of the event manager and starts it.
	 *
	 * @return the session context of the started activity
	 */
	public SimpleSessionContext selectActivity(EBPInstanceReference activity)
			throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException
	{
		getExecutionManager(createSession()).getActivityStarting().selectActivity(createSession(), activity);
		return getSimpleSessionContext(activity, ExecutionMode.PRODUCTION);
	}

	/**
	 * Starts (or resumes) the activity assigned to the agent of the event manager at the runtime service.
	 *
	 * @return the session context of the running activity
	 */
	public SimpleSessionContext getSimpleSessionContext(EBPInstanceReference activity, ExecutionMode executionMode)
			throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException
	{
		SessionToken session = createSession();
		SimpleSessionContext ret = getRuntimeService().getRemoteActivityStarting().getSimpleSessionContext(session,
				activity, executionMode);
		// The starting session is kept by the execution session ID, since the runtime service
		// terminates an activity only for the session that started it.
		activitySessions.put(ret.getSessionID(), session);
		return ret;
	}

	@Override
	public void finishActivity(SimpleSessionContext context) throws EventHandlingException
	{
		try
		{
			getRuntimeService().getRuntimeEnvironment().applicationClosed(getActivitySession(context),
					context.getSessionID(), context.getDataContext());
			// The session is forgotten only after the activity was closed. If closing throws, the
			// entry stays.
			activitySessions.remove(context.getSessionID());
		}
		catch (UnknownSessionException use)
		{
			String msg = "The activity '%s' cannot be finished, its execution session '%s' is unknown.";
			// An unknown execution session is always reported as critical.
			throw new EventHandlingException(String.format(msg, context.getEBPInstanceReference(),
					context.getSessionID()), use, true);
		}
	}

	@Override
	public void failActivity(SimpleSessionContext context, String errorMessage, String state, long errorCode)
			throws EventHandlingException
	{
		try
		{
			getRuntimeService().getRuntimeEnvironment().applicationFailed(getActivitySession(context),
					context.getSessionID(), errorMessage, state, errorCode, context.getDataContext());
			// As in finishActivity, the entry is removed only once the failure was reported
			// without an exception.
			activitySessions.remove(context.getSessionID());
		}
		catch (UnknownSessionException use)
		{
			String msg = "The activity '%s' cannot fail, its execution session '%s' is unknown.";
			throw new EventHandlingException(String.format(msg, context.getEBPInstanceReference(),
					context.getSessionID()), use, true);
		}
	}

	/** @return the session that started the activity, a new one if it is not known (any more) */
	protected SessionToken getActivitySession(SimpleSessionContext context)
	{
		SessionToken ret = activitySessions.get(context.getSessionID());
		return null == ret ? createSession() : ret;
	}

	/**
	 * @return the runtime service executing the activities waiting for events
	 * @throws IllegalStateException
	 *             if the event manager has no runtime service
	 */
	protected RuntimeService getRuntimeService()
	{
		// The field is read once, so the null check and the returned value refer to the same
		// service.
		RuntimeService ret = runtimeService;
		if (null == ret)
			throw new IllegalStateException("The event manager has no runtime service for activities waiting for events.");
		return ret;
	}

	/** @return the execution manager */
	protected ExecutionManager getExecutionManager(SessionToken session)
	{
		try
		{
			// A missing execution manager becomes an unchecked exception, so callers need no
			// checked handling.
			return registry.getServiceOfType(session, "ExecutionManager", ExecutionManager.class);
		}
		catch (ServiceNotKnownException snke)
		{
			throw new IllegalStateException("The execution manager is not available.", snke);
		}
	}

	/** @return the process manager */
	protected ProcessManager getProcessManager(SessionToken session)
	{
		try
		{
			return registry.getServiceOfType(session, "ProcessManager", ProcessManager.class);
		}
		catch (ServiceNotKnownException snke)
		{
			throw new IllegalStateException("The process manager is not available.", snke);
		}
	}

	/** @return the model factory */
	protected <T> T getModelFactory(String name, Class<T> type)
	{
		try
		{
			return registry.getModelFactory(name, type);
		}
		catch (ServiceNotKnownException snke)
		{
			throw new IllegalStateException(String.format("The model factory '%s' is not available.", name), snke);
		}
	}
}
