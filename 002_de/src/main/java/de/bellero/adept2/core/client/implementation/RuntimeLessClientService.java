/*
 * Client-side service facade that keeps the authenticated agents as ClientSessionFactory objects,
 * marks one of them as the active agent, and resolves backend services and model factories through
 * the Registry. Service lookups use the active agent's session token. One ReentrantReadWriteLock
 * guards the factory array, the active factory and the lazily built worklist wrapper. Active-agent
 * and GUI-selection changes go to listener lists through two executors. Each executor is created
 * in init and either runs tasks on the calling thread or on its own single-thread pool. The
 * lifecycle runs constructor, init, start, shutdown, and no notification can be dispatched before
 * init has created the executors. Synchronous activity starting is only available through remote
 * runtime managers mapped by GUI context ID.
 */
package de.bellero.adept2.core.client.implementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.security.Authentication;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.core.client.ClientServiceSharedServices;
import de.bellero.adept2.core.client.SelectedGUIElementChangedEvent;
import de.bellero.adept2.core.client.SelectedGUIElementChangedListener;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.InstanceChanging;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.inittab.InitTabManager;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.processimagerenderer.ProcessImageRenderer;
import de.bellero.adept2.core.processimagerenderer.SimpleProcessImageRenderer;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.core.resmodelmanager.ResModelExplorer;
import de.bellero.adept2.core.resmodelmanager.ResModelManager;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.core.runtimemanager.SynchronousActivityStarting;
import de.bellero.adept2.core.runtimemanager.gui.GUIManager;
import de.bellero.adept2.core.runtimemanager.gui.RemoteGUIManager;
import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.graphical.GraphicalModelFactory;
import de.bellero.adept2.model.inittab.InitTabFactory;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.BelleRoExpressionEngine;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * A client service that does not have a runtime manager.<br>
 * As a result some functionality is missing, for instance synchronous activity starting.
 */
@ConfigurationDescription(properties = {
		@Property(name = RuntimeLessClientService.CONF_SYNCHRONOUS_AGENT_CHANGED_NOTIFICATION,
				description = "Whether active agent changes are notified synchronously by the "
						+ "thread indicating the active agent change. Otherwise a separate executor service "
						+ "will forward the change to registered listeners.",
				type = Property.Type.BOOLEAN,
				defaultValue = "false"),
		@Property(name = RuntimeLessClientService.CONF_SYNCHRONOUS_SELECTION_CHANGED_NOTIFICATION,
				description = "Whether selection changes are notified synchronously by "
						+ " the thread indicating the selection change. Otherwise a separate executor service "
						+ "will forward the change to registered listeners.",
				type = Property.Type.BOOLEAN,
				defaultValue = "false"),
		@Property(name = "ExecutorPoolSize",
				description = "The amount of threads used for the shared executor service.",
				type = Property.Type.INT,
				defaultValue = "5"),
		@Property(name = "ScheduledExecutorPoolSize",
				description = "The amount of threads used for the shared scheduled executor service.",
				type = Property.Type.INT,
				defaultValue = "5"),
		@Property(name = "ServiceAvailabilityPoolSize",
				description = "The amount of threads used  of threads used for checking the availability of services "
						+ "and notifying registered listeners.",
				type = Property.Type.INT,
				defaultValue = "3"),
		@Property(name = "ServiceAvailabilityPollRate",
				description = "The rate in milliseconds services are polled for whether they are available.",
				type = Property.Type.LONG,
				defaultValue = "20000") })
@SuppressWarnings("deprecation")
public class RuntimeLessClientService extends AbstractADEPT2Service implements ADEPT2ClientService {
	
	// Configuration key read once in the constructor: when true, init uses
	// ExecutorTools.createCurrentExecutor for agent notifications instead of a dedicated
	// one-thread executor.
	protected static final String CONF_SYNCHRONOUS_AGENT_CHANGED_NOTIFICATION = "SynchronousAgentChangedNotification";
	// Configuration key for GUI selection notifications, used the same way as the agent flag but
	// for guiNotifier.
	protected static final String CONF_SYNCHRONOUS_SELECTION_CHANGED_NOTIFICATION = "SynchronousSelectionChangedNotification";
	
	/** @see #CONF_SYNCHRONOUS_AGENT_CHANGED_NOTIFICATION */
	protected final boolean synchronousAgentNotification;
	
	/** The active agent. */
	protected volatile ClientSessionFactory clientSessionFactory;
	// Factories of all authenticated agents, guarded by activeAgentLock. It is null before
	// setAuthenticatedAgents and again after logoff, and the active clientSessionFactory is one of
	// its entries. Several methods iterate it directly, so they require a logged-on state.
	protected ClientSessionFactory[] clientSessionFactories;
	
	// Guards clientSessionFactories, clientSessionFactory and worklistManager. Reentrancy matters
	// here: setAuthenticatedAgents and agentsChanged hold the write lock and then call
	// setActiveAgent (write) or getActiveAgent (read), which a ReentrantReadWriteLock allows to
	// the write holder.
	protected final ReadWriteLock activeAgentLock;
	
	/** The selection change listeners. */
	protected final List<SelectedGUIElementChangedListener> selectionChangeListener = new LinkedList<SelectedGUIElementChangedListener>();
	/** The active agent change listeners. */
	protected final List<ActiveAgentChangedListener> agentListeners = new LinkedList<ActiveAgentChangedListener>();
	
	/** The shared services. */
	private final ClientServiceSharedServices sharedServices;
	
	/** The cached global public key used for checking security tokens. */
	private PublicKey globalPublicKeySpec;
	
	/**
	 * Instantiates a new default client service.
	 * 
	 * @param _configuration
	 *            the _configuration
	 * @param _registry
	 *            the _registry
	 */
	@Deprecated
	public RuntimeLessClientService(Configuration _configuration, Registry _registry) {
		// Adds no required services of its own. The protected constructor still appends
		// WorklistManager to the startup requirements.
		this(_configuration, _registry, new String[0], new String[0]);
	}
	
	/**
	 * Instantiates a new default client service.
	 * 
	 * @param _configuration
	 *            the _configuration
	 * @param _registry
	 *            the _registry
	 */
	@Deprecated
	protected RuntimeLessClientService(Configuration _configuration, Registry _registry,
			String[] requiredStartupServiceTypes, String[] requiredRuntimeServiceTypes) {
		// The startup requirements are the caller's types combined with WorklistManager, and
		// runtime requirements are passed through unchanged. The service registers under the
		// ClientService interface.
		super(_configuration, _registry,
				ArrayTools.join(requiredStartupServiceTypes, new String[] { "WorklistManager" }),
				requiredRuntimeServiceTypes, ClientService.class);
		
		// Parsed before any lookup can happen and wrapped unmodifiable, so the
		// GUI-context-to-instance mapping is fixed for the lifetime of the service.
		this.remoteRtMgrs = Collections.unmodifiableMap(parseRemoteRtMgr(_configuration));
		// Keeps one handle for all remote runtime managers. disconnectAll and
		// getRemoteSynchronousActivityStarting go through it.
		this.remoteRtMgr = new RemoteRuntimeManager(this, _registry);
		
		// Lets shutdown run its body only on the first call.
		this.shutdown = false;
		this.activeAgentLock = new ReentrantReadWriteLock();
		
		// Created here, but its init, start, shutdown and awaitTermination are driven by this
		// service's own lifecycle methods.
		this.sharedServices = new ClientServiceSharedServices(this, _configuration);
		
		// Both notification flags are read once and are final, so a later configuration change has
		// no effect until a new instance is built. synchronousGuiNotification is declared further
		// down but still assigned here.
		this.synchronousAgentNotification = _configuration.getBoolean(CONF_SYNCHRONOUS_AGENT_CHANGED_NOTIFICATION);
		this.synchronousGuiNotification = _configuration.getBoolean(CONF_SYNCHRONOUS_SELECTION_CHANGED_NOTIFICATION);
	}
	
	/**
	 * Instantiates a new default client service using a multiplexing backend connection.
	 * 
	 * @param _configuration
	 *            the {@link Configuration}
	 * @param _multiplexingCS
	 *            the multiplexing backend {@link ADEPT2ClientService}
	 * @param _registry
	 *            the _registry
	 */
	@Deprecated
	public RuntimeLessClientService(Configuration _configuration, ADEPT2ClientService _multiplexingCS,
			Registry _registry) {
		// Requires WorklistManager at startup and no runtime services.
		this(_configuration, _registry, new String[] { "WorklistManager" }, new String[0]);
	}
	
	// Creates the two notification executors. Anything that triggers a notification, such as
	// setAuthenticatedAgents or guiSelectionChanged, must therefore come after init, or execute is
	// called on a null field.
	@Override
	public void init(URI[] localURIs, URI[] globalURIs) throws AbortServiceException {
		// The base class initialises first so the service's URIs and state exist before the shared
		// services set themselves up.
		super.init(localURIs, globalURIs);
		
		this.sharedServices.init();
		
		// Picks the executor from the configured flag. In synchronous mode, listeners run inside
		// the thread that changed the agent, while it still holds the write lock.
		if (this.synchronousAgentNotification) {
			this.activeAgentNotifier = ExecutorTools.createCurrentExecutor();
		}
		else {
			// One worker thread runs queued agent notifications one at a time, so listeners never
			// see two agent changes concurrently.
			this.activeAgentNotifier = ExecutorTools.createExecutor(1, "ActiveAgentNotifier", logger, false);
		}
		
		if (this.synchronousGuiNotification) {
			this.guiNotifier = ExecutorTools.createCurrentExecutor();
		}
		else {
			// Same choice as for agents, with a separate executor so slow selection listeners
			// don't delay agent notifications.
			this.guiNotifier = ExecutorTools.createExecutor(1, "GUISelectionNotifier", logger, false);
		}
	}
	
	// The base class starts first, then the shared services. The start is signalled only after
	// both.
	@Override
	public void start() throws AbortServiceException {
		super.start();
		this.sharedServices.start();
		signalStart();
	}
	
	/** Flag whether this service has already been terminated. */
	protected boolean shutdown;
	// Order matters. signalShutdown runs first. logoff then clears the agents and queues a final
	// notification (old agent to null) while the executors still accept work. Only after that are
	// the base class and the shared services shut down.
	@Override
	public void shutdown(boolean emergency) {
		// A plain flag set at the very end, so repeated calls after a completed shutdown do
		// nothing.
		if (!this.shutdown) {
			signalShutdown(emergency);
			logoff();
			super.shutdown(emergency);
			this.sharedServices.shutdown(emergency);
			
			// A normal shutdown lets already queued notifications, including the one from logoff,
			// finish. An emergency uses ExecutorService.shutdownNow, which drops queued tasks and
			// tries to interrupt running ones.
			if (!emergency) {
				this.guiNotifier.shutdown();
				this.activeAgentNotifier.shutdown();
			}
			else {
				this.guiNotifier.shutdownNow();
				this.activeAgentNotifier.shutdownNow();
			}
			
			// Waits for the shared services and both notifier executors to terminate before
			// marking the service as shut down.
			this.sharedServices.awaitTermination();
			ExecutorTools.awaitTermination(this.guiNotifier);
			ExecutorTools.awaitTermination(this.activeAgentNotifier);
			
			this.shutdown = true;
		}
	}
	
	@Override
	public Locale[] getAvailableLocales() {
		// Fixed list of five locales, independent of the backend or the agent.
		return new Locale[] { Locale.GERMANY, Locale.FRANCE, Locale.ITALY, Locale.UK, Locale.US };
	}
	
	// ============================== BACKEND SERVER CONNECTION INFORMATION
	
	@Override
	public ExecutorService getExecutorService() {
		return this.sharedServices.getExecutorService();
	}
	
	@Override
	public LoggingScheduledThreadPoolExecutor getScheduledExecutorService() {
		return this.sharedServices.getScheduledExecutorService();
	}
	
	// No connection state is tracked here, so every server name reports as connected.
	@Override
	public boolean isConnected(String _serverName) {
		return true;
	}
	
	@Override
	public boolean connectAll() {
		// Nothing to connect, so it reports success without doing anything.
		return true;
	}
	
	@Override
	public void disconnectAll() {
		// A read lock is enough because the fields are only read. Logging off all agents through
		// the wrapper needs both the lazily created worklistManager and a non-null factory array.
		this.activeAgentLock.readLock().lock();
		try {
			if (this.worklistManager != null) {
				if (this.clientSessionFactories != null) {
					this.worklistManager.logoffAll(this.clientSessionFactories);
				}
			}
			// Remote runtime managers are disconnected whether or not a worklist manager exists.
			this.remoteRtMgr.disconnectAll();
		}
		finally {
			this.activeAgentLock.readLock().unlock();
		}
	}
	
	@Override
	public boolean addServiceStateListener(ADEPT2Service _service, ServiceStateListener _listener) {
		return this.sharedServices.addServiceStateListener(_service, _listener);
	}
	
	@Override
	public void removeServiceStateListener(ADEPT2Service _service, ServiceStateListener _listener) {
		this.sharedServices.removeServiceStateListener(_service, _listener);
	}
	
	// Disconnects first, while the factory array is still set, so the worklist manager can log off
	// every authenticated agent. Only then are the agent fields cleared under the write lock.
	@Override
	public void logoff() {
		disconnectAll();
		
		this.activeAgentLock.writeLock().lock();
		try {
			if (this.clientSessionFactory != null) {
				// Queues a notification from the old factory to null. The runnable keeps the old
				// factory itself, so listeners can still read its agent and session token after
				// the fields below are cleared.
				changeActiveAgent(this.clientSessionFactory, null);
				// Clearing the array is what lets setAuthenticatedAgents accept a new set of
				// agents, since it rejects a second call while the array is non-null.
				this.clientSessionFactories = null;
				this.clientSessionFactory = null;
			}
		}
		finally {
			this.activeAgentLock.writeLock().unlock();
		}
	}
	
	@Override
	public SessionToken getSessionToken() {
		// The cast picks the Map overload, because a bare null would also match
		// getSessionToken(QualifiedAgent).
		return getSessionToken((Map<String, String>) null);
	}
	
	@Override
	public SessionToken getSessionToken(Map<String, String> additionalAttributes) {
		// Stays null when no agent is active, instead of throwing as getSessionTokenOrException
		// does.
		SessionToken ret = null;
		this.activeAgentLock.readLock().lock();
		try {
			if (this.clientSessionFactory != null) {
				ret = this.clientSessionFactory.getSessionToken(additionalAttributes);
			}
		}
		finally {
			this.activeAgentLock.readLock().unlock();
		}
		
		return ret;
	}
	
	@Override
	public SessionToken getSessionToken(QualifiedAgent agent) {
		return getSessionToken(agent, null);
	}
	
	@Override
	public SessionToken getSessionToken(QualifiedAgent agent, Map<String, String> additionalAttributes) {
		// Unlike the no-agent variant, this one needs a specific authenticated agent and fails
		// loudly instead of returning null.
		ArgChecks.notNull(agent, "agent");
		
		this.activeAgentLock.readLock().lock();
		try {
			// Requires setAuthenticatedAgents to have run, since the array is iterated directly.
			// Matching is on the qualified agent, and the first equal entry wins.
			for (ClientSessionFactory f : this.clientSessionFactories) {
				if (f.getAuthenticatedAgent().getQualifiedAgent().equals(agent)) {
					return f.getSessionToken(additionalAttributes);
				}
			}
		}
		finally {
			this.activeAgentLock.readLock().unlock();
		}
		
		// Reached only when no factory matched. The finally block has already released the read
		// lock.
		throw new IllegalArgumentException("The agent " + agent + " is not one of the authenticated agents");
	}
	
	@Override
	public FilterFactory getFilterFactory() {
		try {
			// Model factories are looked up by fixed name without a session token. The checked
			// ServiceNotKnownException is rethrown as RTServiceNotKnownException, which must be
			// unchecked because the method declares no throws clause.
			return this.registry.getModelFactory("FilterFactory", FilterFactory.class);
		}
		catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}
	
	@Override
	public LocalisationFactory getLocalisationFactory() {
		try {
			// Same fixed-name lookup and exception translation as the filter factory.
			return this.registry.getModelFactory("LocalisationFactory", LocalisationFactory.class);
		}
		catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}
	
	@Override
	public SystemDataFormatterFactory getFormatterFactory() {
		try {
			// The registry name is SystemDataFormatterFactory even though the method is called
			// getFormatterFactory.
			return this.registry.getModelFactory("SystemDataFormatterFactory", SystemDataFormatterFactory.class);
		}
		catch (ServiceNotKnownException e) {
			throw new RTServiceNotKnownException(e);
		}
	}
	
	@Override
	public GraphicalModelFactory getGraphicalModelFactory() {
		try {
			// Graphical model factory, resolved the same way without an active agent.
			return this.registry.getModelFactory("GraphicalModelFactory", GraphicalModelFactory.class);
		}
		catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}

    @Override
    public InitTabFactory getInitTabFactory() {
        try {
            // Init-tab model factory, resolved the same way, independent of the InitTab service
            // fetched by getInitTabManager.
            return this.registry.getModelFactory("InitTabFactory", InitTabFactory.class);
        }
        catch (ServiceNotKnownException snke) {
            throw new RTServiceNotKnownException(snke);
        }
    }
	
	@Override
	public void setAuthenticatedAgents(ClientSessionFactory... _clientSessionFactories) {
		// The array must hold at least one factory, because element 0 becomes the active agent.
		ArgChecks.noNulls(_clientSessionFactories, "clientSessionFactories");
		
		this.activeAgentLock.writeLock().lock();
		try {
			// Agents can be set only once per login. logoff resets the array to null to allow
			// another call.
			if (this.clientSessionFactories != null) {
				throw new ServiceAccessControlException("The authenticated agents have already been set.");
			}
			
			// Take a copy.
			this.clientSessionFactories = _clientSessionFactories.clone();
			for (ClientSessionFactory f : _clientSessionFactories) {
				// Every factory is given this service's URIs before any session token is taken
				// from it.
				f.setClientURIs(getURIs());
			}
			
			// Set the first factory of the array as active one.
			QualifiedAgent activeAgent = _clientSessionFactories[0].getAuthenticatedAgent().getQualifiedAgent();
			
			// Re-enters the write lock, finds the first factory by its qualified agent, makes it
			// active and queues a notification whose old factory is null.
			setActiveAgent(activeAgent);
		}
		finally {
			this.activeAgentLock.writeLock().unlock();
		}
	}
	
	// Re-authenticates the factories of the given agents so their agent data is refreshed. For
	// example, with A and B logged on and A active, agentsChanged(A) serialises A's factory,
	// re-authenticates it as A', stores A' at A's index and returns [A'.agent]. setActiveAgent
	// then switches to A' and listeners see A to A'.
	@Override
	public RichAgent[] agentsChanged(QualifiedAgent... agents) {
		ArgChecks.noNulls(agents, "agents");

		List<RichAgent> ret = new ArrayList<>(agents.length);

		this.activeAgentLock.writeLock().lock();
		try {
			// Before any login nothing is refreshed, and an empty array is returned.
			if (null != this.clientSessionFactories) {
				// The active agent is captured before the loop so the code can tell whether a
				// replaced entry was the active one. The read lock taken inside getActiveAgent is
				// allowed because this thread holds the write lock.
				QualifiedAgent active = (null != getActiveAgent() ? getActiveAgent().getQualifiedAgent() : null);
				QualifiedAgent newActive = null;

				for (QualifiedAgent agent : agents) {
					// The inner loop does not stop at the first match, so every entry with an
					// equal qualified agent is replaced. An agent passed twice is re-authenticated
					// twice.
					for (int i = 0; this.clientSessionFactories.length > i; i++) {
						QualifiedAgent current = this.clientSessionFactories[i].getAuthenticatedAgent().getQualifiedAgent();

						if (agent.equals(current)) {
							try {
								// The current factory is serialised to bytes and handed to
								// Authentication as SerialisedClientSessionFactory credentials.
								// Only the first factory returned is used.
								byte[] csf = StreamTools.toByteArray(this.clientSessionFactories[i]);
								ClientSessionFactory newCsf = this.getAuthentication().authenticateCombined("SerialisedClientSessionFactory", csf, null)[0];
								// The new factory needs the client URIs again, just as in
								// setAuthenticatedAgents.
								newCsf.setClientURIs(getURIs());
								// Replaced in place. clientSessionFactory still points at the old
								// object until setActiveAgent runs below.
								this.clientSessionFactories[i] = newCsf;
								
								ret.add(newCsf.getAuthenticatedAgent());
								
								// Only a replacement of the previously active agent triggers a
								// switch. Refreshing inactive agents sends no notification.
								if ((null != active) && active.equals(current)) {
									newActive = newCsf.getAuthenticatedAgent().getQualifiedAgent();
								}
							}
							catch (IOException ioe) {
								if (logger.isLoggable(Level.WARNING)) {
									String msg = "Deserialisation of client session factory for agent '%s' failed. Could not update client session factory. Continuing with stale agent data.";
									msg = String.format(msg, agent);
									logger.log(Level.WARNING, msg, ioe);
								}
							}
							catch (AuthenticationException ae) {
								if (logger.isLoggable(Level.WARNING)) {
									String msg = "Reauthentication of client session factory for agent '%s' failed. Could not update client session factory. Continuing with stale agent data.";
									msg = String.format(msg, agent);
									logger.log(Level.WARNING, msg, ae);
								}
							}
						}
					}
				}

				// A single switch after all replacements, so listeners get one notification even
				// if several agents changed.
				if (null != newActive) {
					setActiveAgent(newActive);
				}
			}
		}
		finally {
			this.activeAgentLock.writeLock().unlock();
		}

		return ret.toArray(new RichAgent[ret.size()]);
	}
	
	@Override
	public RichAgent[] getAuthenticatedAgents() {
		this.activeAgentLock.readLock().lock();
		try {
			RichAgent[] ret;
			// Returns an empty array rather than null when no agents are set.
			if (this.clientSessionFactories != null) {
				ret = new RichAgent[this.clientSessionFactories.length];
				for (int i = 0; i < this.clientSessionFactories.length; i++) {
					ret[i] = this.clientSessionFactories[i].getAuthenticatedAgent();
				}
			}
			else {
				ret = new RichAgent[] {};
			}
			
			return ret;
		}
		finally {
			this.activeAgentLock.readLock().unlock();
		}
	}
	
	@Override
	public RichAgent getActiveAgent() {
		// Null means no agent is active, for example before login or after logoff.
		RichAgent ret = null;
		this.activeAgentLock.readLock().lock();
		try {
			if (this.clientSessionFactory != null) {
				ret = this.clientSessionFactory.getAuthenticatedAgent();
			}
		}
		finally {
			this.activeAgentLock.readLock().unlock();
		}
		
		return ret;
	}
	
	@Override
	public void setActiveAgent(QualifiedAgent activeAgent) {
		ArgChecks.notNull(activeAgent, "activeAgent");
		
		this.activeAgentLock.writeLock().lock();
		try {
			// Requires authenticated agents. Matching is on the qualified agent, and the first
			// equal factory becomes active.
			for (ClientSessionFactory f : this.clientSessionFactories) {
				if (f.getAuthenticatedAgent().getQualifiedAgent().equals(activeAgent)) {
					// The field is swapped before the notification is queued, so code reading
					// clientSessionFactory after this point sees the new agent even if listeners
					// run later on the executor.
					final ClientSessionFactory oldFactory = this.clientSessionFactory;
					this.clientSessionFactory = f;
					changeActiveAgent(oldFactory, f);
					
					// Returning inside try still runs the finally block and releases the write
					// lock.
					return;
				}
			}
		}
		finally {
			this.activeAgentLock.writeLock().unlock();
		}
		
		// Thrown only after the loop found no match, with the lock already released.
		throw new ServiceAccessControlException("The agent " + activeAgent + " is not one of the authenticated agents");
	}
	
	/**
	 * The executor service used to pass agent changed notifications.
	 */
	protected ExecutorService activeAgentNotifier;
	
	// The runnable is given the live listener list, not a copy. Which listeners are informed is
	// decided when the runnable executes, not when the change happened.
	private void changeActiveAgent(ClientSessionFactory _oldFactory, ClientSessionFactory _newFactory) {
		final Runnable notification = new ActiveAgentNotifierRunnable(_oldFactory, _newFactory, this.agentListeners,
				logger);
		
		// Depending on the configuration this runs immediately in the caller's thread or is queued
		// for the single notifier thread.
		this.activeAgentNotifier.execute(notification);
	}
	
	/**
	 * A simple implementation to pass a change of the active agent to a list of registered listeners.
	 */
	protected static class ActiveAgentNotifierRunnable implements Runnable {
		
		/** The factory of the older active agent. */
		private final ClientSessionFactory prevFactory;
		/** The factory of the newer active agent. */
		private final ClientSessionFactory newFactory;
		/** The list of listeners to inform. */
		private final List<ActiveAgentChangedListener> listeners;
		/** The logger to use. */
		private final Logger logger;
		
		/**
		 * New notifier.
		 * 
		 * @param _prevFactory
		 *            the factory of the previously active agent
		 * @param _newFactory
		 *            the factory of the newly active agent
		 * @param _listeners
		 *            the _listeners
		 * @param _logger
		 *            the _logger
		 */
		ActiveAgentNotifierRunnable(ClientSessionFactory _prevFactory, ClientSessionFactory _newFactory,
				List<ActiveAgentChangedListener> _listeners, Logger _logger) {
			// Keeps references only, so the factories' session tokens and agents are read when run
			// executes.
			this.prevFactory = _prevFactory;
			this.newFactory = _newFactory;
			this.listeners = _listeners;
			this.logger = _logger;
		}
		
		@Override
		public void run() {
			final ActiveAgentChangedListener[] listenerCopy;
			// Locks the same list monitor as addActiveAgentListener and removeActiveAgentListener.
			// Iterating the snapshot lets a listener register or unregister during the callback
			// without disturbing this loop.
			synchronized (this.listeners) {
				listenerCopy = this.listeners.toArray(new ActiveAgentChangedListener[this.listeners.size()]);
			}
			
			for (ActiveAgentChangedListener listener : listenerCopy) {
				try {
					SessionToken oldSession = null;
					SessionToken newSession = null;
					RichAgent oldAgent = null;
					RichAgent newAgent = null;
					// The previous factory is null on the first login, and the new one is null on
					// logoff. Listeners must accept null agents and sessions on either side.
					if (this.prevFactory != null) {
						// Tokens are fetched again for each listener, inside the try, so a failure
						// producing a token affects only that listener's callback.
						oldSession = this.prevFactory.getSessionToken();
						oldAgent = this.prevFactory.getAuthenticatedAgent();
					}
					if (this.newFactory != null) {
						newSession = this.newFactory.getSessionToken();
						newAgent = this.newFactory.getAuthenticatedAgent();
					}
					listener.activeAgentChanged(oldAgent, oldSession, newAgent, newSession);
				}
				catch (RuntimeException e) {
					final String message = "Caught an exception while informing an active agent listener";
					this.logger.log(Level.SEVERE, message, e);
				}
			}
		}
	}
	
	@Override
	public void addActiveAgentListener(ActiveAgentChangedListener listener) {
		// Duplicates are not filtered, unlike addGUIListener, so a listener added twice is
		// notified twice.
		synchronized (this.agentListeners) {
			this.agentListeners.add(listener);
		}
		
	}
	
	@Override
	public void removeActiveAgentListener(ActiveAgentChangedListener listener) {
		// List.remove(Object) removes only the first occurrence, so a listener added twice must be
		// removed twice.
		synchronized (this.agentListeners) {
			this.agentListeners.remove(listener);
		}
	}
	
	// ==================== SECURITY =======================//
	
	/**
	 * Wrapper for the abstract security services check
	 * 
	 * @param capabilities
	 *            the capabilities to check by on the given agent.
	 * @throws SecurityTokenIntegrityException
	 *             if the session token signature is missing or corrupted
	 */
	@Override
	public boolean hasOneCapability(SessionToken sessionToken, String... capabilities) throws SecurityTokenIntegrityException{
	    // Uses the lazily cached global RSA key to check the capabilities on the session's
	    // security token.
	    PublicKey key = this.getGlobalPublicKeySpec();
	    return sessionToken.getSecurityToken().hasOneCapability(key, capabilities);
	}
	
	/**
     * Wrapper for the abstract security services check
     * 
     * @param capabilities
     *            the capabilities to check by on the given agent.
     * @throws SecurityTokenIntegrityException
     *             if the session token signature is missing or corrupted
     */
	@Override
	public boolean hasOneTopLevelCapability(SessionToken sessionToken, String... capabilities)
			throws SecurityTokenIntegrityException {
	    // Same check, but against the top-level security token of the session instead of the plain
	    // one.
	    PublicKey key = this.getGlobalPublicKeySpec();
	    return sessionToken.getTopLevelSecurityToken().hasOneCapability(key, capabilities);
	}
	
	/**
	 * Wrapper for the abstract security services check
	 * 
	 * @param capabilities
	 *            the capabilities to check by on the given agent.
	 * @throws SecurityTokenIntegrityException
	 *             if the session token signature is missing or corrupted
	 */
	@Override
	public boolean hasAllCapabilities(SessionToken sessionToken, String... capabilities)
			throws SecurityTokenIntegrityException {
	    // All listed capabilities must be present on the security token, verified with the same
	    // cached key.
	    PublicKey key = this.getGlobalPublicKeySpec();
	    return sessionToken.getSecurityToken().hasAllCapabilities(key, capabilities);
	}
	
	/**
	 * Wrapper for the abstract security services check
	 * 
	 * @param capabilities
	 *            the capabilities to check by on the given agent.
	 * @throws SecurityTokenIntegrityException
	 *             if the session token signature is missing or corrupted
	 */
	@Override
	public boolean hasAllTopLevelCapabilities(SessionToken sessionToken, String... capabilities)
			throws SecurityTokenIntegrityException {
	    // Top-level variant of the all-capabilities check.
	    PublicKey key = this.getGlobalPublicKeySpec();
	    return sessionToken.getTopLevelSecurityToken().hasAllCapabilities(key, capabilities);
	}
	
	/**
	 * Gets the global public key specification from the backend.
	 * 
	 * @return the global public key specification
	 */
	protected PublicKey getGlobalPublicKeySpec() {
		// The first call builds the key and later calls reuse the cached field. Building it needs
		// an active agent, because getOrgModelManager goes through getServiceOfType and throws
		// InvalidServiceStateException otherwise.
		PublicKey ret = this.globalPublicKeySpec;
		if (null == ret) {
			Pair<BigInteger, BigInteger> pair = getOrgModelManager().getGlobalSecurityManager()
					.getGlobalPublicKeySpec();
			// RSAPublicKeySpec takes the modulus first and the public exponent second, so the pair
			// from the security manager is expected in that order.
			KeySpec keySpec = new RSAPublicKeySpec(pair.getFirst(), pair.getSecond());
			try {
				ret = SecurityTools.getRSAKeyFactoryInstance().generatePublic(keySpec);
			}
			catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
				// Nothing is cached when key generation fails, so the next capability check
				// fetches the key material again.
				throw new IllegalStateException("Invalid key or missing algorithm for checking security tokens", e);
			}
			
			// The cache is written only after a successful generatePublic.
			this.globalPublicKeySpec = ret;
		}

		return ret;
	}
	
	// ================================== GUI =================================
	
	/** @see #CONF_SYNCHRONOUS_SELECTION_CHANGED_NOTIFICATION */
	protected final boolean synchronousGuiNotification;
	
	/**
	 * The executor service used to pass selection changes.
	 */
	protected ExecutorService guiNotifier;
	
	@Override
	public void guiSelectionChanged(SelectedGUIElementChangedEvent selectionChangeEvent) {
		// Like agent changes, the list is passed live and copied only when the runnable executes.
		final Runnable notification = new GuiNotifierRunnable(selectionChangeEvent, this.selectionChangeListener);
		this.guiNotifier.execute(notification);
	}
	
	/**
	 * A simple implementation to pass a GUI selection change to a list of registered listeners.
	 */
	protected static class GuiNotifierRunnable implements Runnable {
		
		/** The event that signals the selection change. */
		private final SelectedGUIElementChangedEvent selectionChangeEvent;
		/** The list of listeners. */
		private final List<SelectedGUIElementChangedListener> listeners;
		
		/**
		 * Creates a new notifier.
		 * 
		 * @param _selectionChangeEvent
		 *            the event that signals the selection change
		 * @param _listeners
		 *            the list of listeners
		 */
		GuiNotifierRunnable(SelectedGUIElementChangedEvent _selectionChangeEvent,
				List<SelectedGUIElementChangedListener> _listeners) {
			// Keeps the event object and the live list. No copy is made here.
			this.selectionChangeEvent = _selectionChangeEvent;
			this.listeners = _listeners;
			
		}
		
		@Override
		public void run() {
			SelectedGUIElementChangedListener[] listenerCopy;
			// Snapshot taken under the list's monitor, matching addGUIListener and
			// removeGUIListener.
			synchronized (this.listeners) {
				listenerCopy = this.listeners
						.toArray(new SelectedGUIElementChangedListener[this.listeners.size()]);
			}
			
			// There is no per-listener exception handling here. A RuntimeException from one
			// listener ends this round and later listeners miss the event.
			for (SelectedGUIElementChangedListener listener : listenerCopy) {
				listener.guiSelectionChanged(this.selectionChangeEvent);
			}
		}
	}
	
	@Override
	public void addGUIListener(SelectedGUIElementChangedListener selectedElementChangedListener) {
		synchronized (this.selectionChangeListener) {
			// Duplicates are rejected through List.contains, that is by equals, so a listener
			// added twice is still notified once.
			if (!this.selectionChangeListener.contains(selectedElementChangedListener)) {
				this.selectionChangeListener.add(selectedElementChangedListener);
			}
		}
	}
	
	@Override
	public void removeGUIListener(SelectedGUIElementChangedListener selectedElementChangedListener) {
		// Synchronises on the same list as the add method and the notifier snapshot.
		synchronized (selectionChangeListener) {
			this.selectionChangeListener.remove(selectedElementChangedListener);
		}
	}
	
	// ================================== SERVICE ACCESS =================================
	
	@Override
	public UpdateManager getUpdateManager() {
		// Like every getServiceOfType helper call, this needs an active agent and throws
		// InvalidServiceStateException otherwise.
		return getServiceOfType("UpdateManager", UpdateManager.class);
	}
	
	@Override
	public Authentication getAuthentication() {
		// Taken straight from the registry without a session token, so it works before any agent
		// is logged on.
		return this.registry.getSecurityManager();
	}
	
	@Override
	public LicenceManager getLicenceManager() throws ServiceNotKnownException {
		// Needs an active agent, but unlike most lookups it lets the checked
		// ServiceNotKnownException propagate.
		SessionToken session = getSessionTokenOrException();
		
		return this.registry.getServiceOfType(session, "LicenceManager", LicenceManager.class);
	}
	
	@Override
	public String getClusterName() {
		return this.registry.getClusterName();
	}
	
	@Override
	public ActivityModelFactory getActivityModelFactory() {
		try {
			// Activity model factory, resolved by fixed name without an active agent.
			return this.registry.getModelFactory("ActivityModelFactory", ActivityModelFactory.class);
		}
		catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}
	
	@Override
	public ProcessModelFactory getProcessModelFactory() {
		try {
			// Process model factory, same lookup pattern.
			return this.registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
		}
		catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}
	
	@Override
	public ExecutionFactory getExecutionFactory() {
		try {
			// Execution model factory, same lookup pattern.
			return this.registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
		}
		catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}
	
	@Override
	public WorklistModelFactory getWorklistModelFactory() {
		try {
			// Worklist model factory, same lookup pattern.
			return this.registry.getModelFactory("WorklistModelFactory", WorklistModelFactory.class);
		}
		catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}
	
	@Override
	public ProcessCheckService getProcessChecks() {
		// The registry type name here is ProcessChecks, not the interface's simple name.
		return getServiceOfType("ProcessChecks", ProcessCheckService.class);
	}
	
	@Override
	public ResourceModelFactory getResourceModelFactory() {
		try {
			// Resource model factory, same lookup pattern.
			return this.registry.getModelFactory("ResourceModelFactory", ResourceModelFactory.class);
		}
		catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}
	
	@Override
	public ActivityRepository getActivityRepository() {
		// Active-agent session lookup by type name.
		return getServiceOfType("ActivityRepository", ActivityRepository.class);
	}
	
	@Override
	public ProcessManager getProcessManager() {
		// Default process manager by type. The overload below finds the one responsible for a
		// specific instance.
		return getServiceOfType("ProcessManager", ProcessManager.class);
	}
	
	// Two hops: the default execution manager reports the URIs of the process manager that owns
	// the instance, and that service is then resolved by URI with the same session.
	@Override
	public ProcessManager getProcessManager(UUID instanceID) {
		SessionToken session = getSessionTokenOrException();
		try {
			ExecutionManager em = this.registry.getServiceOfType(session, "ExecutionManager",
					ExecutionManager.class);
			URI[] pmURIs = em.getProcessManager(session, instanceID);
			return getService(session, pmURIs, ProcessManager.class);
		}
		catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}
	
	@Override
	public SimpleProcessImageRenderer getSimpleProcessImageRenderer() {
		return getServiceOfType("SimpleProcessImageRenderer", SimpleProcessImageRenderer.class);
	}
	
	@Override
	public ProcessImageRenderer getProcessImageRenderer() {
		// Resolved by its own type name, separate from the simple renderer above.
		return getServiceOfType("ProcessImageRenderer", ProcessImageRenderer.class);
	}
	
	@Override
	public ProcessRepository getProcessRepository() {
		return getServiceOfType("ProcessRepository", ProcessRepository.class);
	}
	
	@Override
	public OrgModelManager getOrgModelManager() {
		// Also used internally, both for the global security key and for preferred locales.
		return getServiceOfType("OrgModelManager", OrgModelManager.class);
	}
	
	@Override
	public ResModelManager getResModelManager() {
		return getServiceOfType("ResModelManager", ResModelManager.class);
	}
	
	@Override
	public ExecutionManager getExecutionManager() {
		// The default execution manager. Instance-specific ones come from URIs via the methods
		// below.
		return getServiceOfType("ExecutionManager", ExecutionManager.class);
	}
	
	// The execution manager is addressed by the URIs stored in the activity reference, not by
	// type.
	@Override
	public ExecutionManager getExecutionManagerForActivity(EBPInstanceReference ebpInstanceReference) {
		SessionToken session = getSessionTokenOrException();
		try {
			URI[] emURIs = ebpInstanceReference.getExecutionManagerURIs();
			return getService(session, emURIs, ExecutionManager.class);
		}
		catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}
	
	// Uses the default execution manager to locate the instance's process manager. The null check
	// makes the method return null if the registry hands back no execution manager.
	@Override
	public ProcessManager getProcessManagerForInstanceId(UUID instId) {
		SessionToken session = getSessionTokenOrException();
		try {
			ProcessManager ret = null;
			ExecutionManager em = getExecutionManager();
			if (null != em) {
				URI[] pmUris = em.getProcessManager(session, instId);
				ret = getService(session, pmUris, ProcessManager.class);
			}
			
			return ret;
		}
		catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}
	
	// Same as the method above, but the execution manager is chosen by the given URIs instead of
	// the default one.
	@Override
	public ProcessManager getProcessManagerForInstanceId(URI[] emUris, UUID instId) {
		SessionToken session = getSessionTokenOrException();
		try {
			ProcessManager ret = null;
			ExecutionManager em = getService(session, emUris, ExecutionManager.class);
			if (null != em) {
				URI[] pmUris = em.getProcessManager(session, instId);
				ret = getService(session, pmUris, ProcessManager.class);
			}
			
			return ret;
		}
		catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}
	
	// Variant keyed by an instance log ID, which the execution manager resolves through
	// getProcessManagerLogId.
	@Override
	public ProcessManager getProcessManagerForInstanceLogId(URI[] emUris, UUID instLogId) {
		SessionToken session = getSessionTokenOrException();
		try {
			ProcessManager ret = null;
			ExecutionManager em = getService(session, emUris, ExecutionManager.class);
			if (null != em) {
				URI[] pmUris = em.getProcessManagerLogId(session, instLogId);
				ret = getService(session, pmUris, ProcessManager.class);
			}
			
			return ret;
		}
		catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}
	
	// Instance control of the default execution manager only.
	@Override
	public InstanceControl getInstanceControl() {
		return getExecutionManager().getInstanceControl();
	}
	
	// The execution manager is resolved from the activity's URIs, so control goes to the manager
	// that owns the activity.
	@Override
	public ActivityExecutionControl getActivityExecutionControl(EBPInstanceReference activity) {
		SessionToken session = getSessionTokenOrException();
		try {
			return this.registry.getService(session, activity.getExecutionManagerURIs(), ExecutionManager.class)
					.getActivityExecutionControl();
		}
		catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}
	
	// Asynchronous starting, taken from the activity's own execution manager.
	@Override
	public ActivityStarting getActivityStarting(EBPInstanceReference activity) {
		SessionToken session = getSessionTokenOrException();
		try {
			return this.registry.getService(session, activity.getExecutionManagerURIs(),
					ExecutionManager.class).getActivityStarting();
		}
		catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}
	
	@Override
	public SynchronousActivityStarting getSynchronousActivityStarting(EBPInstanceReference activity) {
		// Always throws. getRemoteSynchronousActivityStarting falls back to this method, so the
		// exception also appears there when no remote runtime manager applies.
		String msg = "This client service does not have a runtime manager and therefore does not support "
				+ "SynchronousActivityStarting. Use another client service by adapting your configuration appropriately.";
		throw new UnsupportedOperationException(msg);
	}
	
	// A GUI manager that is not a RemoteGUIManager is reported as the checked
	// ServiceNotKnownException instead of a ClassCastException.
	@Override
	public RemoteGUIManager getRemoteGUIManager() throws ServiceNotKnownException {
		try {
			return (RemoteGUIManager) getGUIManager();
		}
		catch (ClassCastException cce) {
			throw new ServiceNotKnownException("RemoteGUIManager", cce);
		}
	}
	
	// Returns the starting object and whether a remote runtime manager was used. With remoteRtMgrs
	// {ctxA=rtA}, an ADEPT2EBPReference with GUI context ctxA gets rtA's
	// SynchronousActivityStarting and true. Context ctxB, or a non-ADEPT2 reference, gives false
	// and ends in the UnsupportedOperationException from getSynchronousActivityStarting.
	@Override
	public Pair<SynchronousActivityStarting, Boolean> getRemoteSynchronousActivityStarting(EBPInstanceReference activity)
			throws ServiceNotKnownException {
		SynchronousActivityStarting ret1 = null;
		// The flag starts as a type check and is narrowed to whether the GUI context ID has a
		// configured remote runtime manager.
		boolean ret2 = activity instanceof ADEPT2EBPReference;
		
		if (ret2) {
			String guiContextID = ((ADEPT2EBPReference) activity).getGUIContextID();
			ret2 = this.remoteRtMgrs.containsKey(guiContextID);
		}
		
		if (ret2 && activity instanceof ADEPT2EBPReference) {
			// Needs an active agent. The remote runtime manager is logged on with the active
			// agent's factory.
			ClientSessionFactory csf = getClientSessionFactoryOrException();
			String guiContextID = ((ADEPT2EBPReference) activity).getGUIContextID();
			if (this.remoteRtMgrs.containsKey(guiContextID)) {
				String simpleName = this.remoteRtMgrs.get(guiContextID);
				RuntimeManager rtMgr = this.remoteRtMgr.getLoggedOnRemoteRuntimeManager(simpleName, csf);
				ret1 = rtMgr.getSynchronousActivityStarting();
			}
		}
		
		// Also reached when the remote manager returned no starting object, which then ends in the
		// unsupported-operation exception.
		if (ret1 == null) {
			ret1 = getSynchronousActivityStarting(activity);
		}
		
		return new Pair<SynchronousActivityStarting, Boolean>(ret1, ret2);
	}
	
	@Override
	public InstanceChanging getInstanceChanging() {
		return getExecutionManager().getInstanceChanging();
	}
	
	@Override
	public ExecutionHistory getExecutionHistory() {
		// The execution history comes from the service registered as LogManager.
		return getServiceOfType("LogManager", LogManager.class).getExecutionHistory();
	}

	@Override
	public InitTabManager getInitTabManager() {
	    // The registry type name is InitTab.
	    return getServiceOfType("InitTab", InitTabManager.class);
	}
	
	@Override
	public ResModelExplorer getResModelExplorer() {
		// The explorer is part of the resource model manager and needs an active agent like every
		// other service lookup.
		return getServiceOfType("ResModelManager", ResModelManager.class).getResModelExplorer();
	}
	
	/**
	 * The wrapping worklist manager, created lazily. Allows logging off all authenticated agents at once.
	 */
	protected BulkLogoffWorklistManager worklistManager;
	
	// The write lock makes the lazy creation happen once even under concurrent calls. The wrapper
	// is looked up with the session of the agent active at the first call and is kept afterwards,
	// including after logoff.
	@Override
	public WorklistManager getWorklistManager() {
		this.activeAgentLock.writeLock().lock();
		try {
			if (this.worklistManager == null) {
				SessionToken session = getSessionTokenOrException();
				try {
					WorklistManager wlm = this.registry.getServiceOfType(session, "WorklistManager",
							WorklistManager.class);
					// The wrapper is what disconnectAll uses to log off all authenticated agents
					// at once.
					this.worklistManager = new BulkLogoffWorklistManager(wlm, this);
				}
				catch (ServiceNotKnownException snke) {
					throw new RTServiceNotKnownException(snke);
				}
			}
			
			return this.worklistManager;
		}
		finally {
			this.activeAgentLock.writeLock().unlock();
		}
	}
	
	@Override
	public RuntimeEnvironmentFactory getRuntimeEnvironmentFactory() {
		try {
			// Runtime environment factory, resolved by fixed name without an active agent.
			return this.registry.getModelFactory("RuntimeEnvironmentFactory",
					RuntimeEnvironmentFactory.class);
		}
		catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}
	
	@Override
	public RuntimeService getRuntimeService() {
		// Active-agent session lookup by type name.
		return getServiceOfType("RuntimeService", RuntimeService.class);
	}
	
	@Override
	public RuntimeManager getRuntimeManager() {
		// This runtime-less client still looks up a RuntimeManager service from the registry when
		// asked.
		return getServiceOfType("RuntimeManager", RuntimeManager.class);
	}
	
	@Override
	public URI[] getAutoStartRuntimeManager() {
		// Just the URIs of the runtime manager found for the active agent.
		return getRuntimeManager().getURIs();
	}
	
	@Override
	public ExecutionControlManager getExecutionControlManager(EBPInstanceReference activity) {
		SessionToken session = getSessionTokenOrException();
		try {
			// The runtime manager is located through the URIs carried by the activity reference.
			return getService(session, activity.getRuntimeManagerURIs(), RuntimeManager.class)
					.getExecutionControlManager();
		}
		catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}
	
	@Override
	public GUIManager getGUIManager() {
		// Also the source for getRemoteGUIManager, which requires this service to be a
		// RemoteGUIManager.
		return getServiceOfType("GUIManager", GUIManager.class);
	}
	
	@Override
	public Class<?> getModelViewerClass(String pluginID) {
		// Pure pass-through to the registry, with no session or agent involved.
		return this.registry.getModelViewerClass(pluginID);
	}
	
	@Override
	public <T> T getModelFactory(String modelFactoryName, Class<T> modelFactoryType) throws ServiceNotKnownException {
		return this.registry.getModelFactory(modelFactoryName, modelFactoryType);
	}
	
	@Override
	public <T extends ADEPT2Service> T getServiceOfType(SessionToken session, String typeName, Class<T> serviceType)
			throws ServiceNotKnownException {
		// Pass-through that uses the caller's session instead of the active agent's, so it works
		// without a logged-on agent if the caller has a token.
		return this.registry.getServiceOfType(session, typeName, serviceType);
	}
	
	@Override
	public <T> T getConfiguredPlugin(SessionToken session, Object usingInstance, String pluginTypeName,
			Class<T> pluginType) throws ServiceNotKnownException {
		// Plugin lookups pass the caller's session and using instance straight to the registry.
		return this.registry.getConfiguredPlugin(session, usingInstance, pluginTypeName, pluginType);
	}
	
	@Override
	public <T> Map<String, T> getConfiguredPlugins(SessionToken session, Object usingInstance, String pluginTypeName,
			Class<T> pluginType) throws ServiceNotKnownException {
		return this.registry.getConfiguredPlugins(session, usingInstance, pluginTypeName, pluginType);
	}
	
	@Override
	public <T> T getConfiguredPlugin(SessionToken session, Object usingInstance, String pluginTypeName,
			Class<T> pluginType, String pluginInstanceName) throws ServiceNotKnownException {
		// Same lookup, but for a named plugin instance.
		return this.registry.getConfiguredPlugin(session, usingInstance, pluginTypeName, pluginType, pluginInstanceName);
	}
	
	@Override
	public <T extends ADEPT2Service> T getService(SessionToken session, String serviceName, Class<T> serviceType)
			throws ServiceNotKnownException {
		// Lookup by service name with the caller's session. The checked exception is left to the
		// caller.
		return this.registry.getService(session, serviceName, serviceType);
	}
	
	@Override
	public <T extends ADEPT2Service> T getService(SessionToken session, URI[] serviceURIs, Class<T> serviceType)
			throws ServiceNotKnownException {
		// Lookup by URIs with the caller's session. The instance-specific helpers above use this
		// with the active session.
		return this.registry.getService(session, serviceURIs, serviceType);
	}
	
	@Override
	public String getHierarchicalInstanceName(String componentType, String simpleName) {
		// Name helpers delegate to the registry unchanged.
		return this.registry.getHierarchicalInstanceName(componentType, simpleName);
	}
	
	@Override
	public String getSimpleInstanceName(String instanceName) {
		return this.registry.getSimpleInstanceName(instanceName);
	}
	
	@Override
	public String getComponentType(String instanceName) {
		return this.registry.getComponentType(instanceName);
	}
	
	@Override
	public Pair<String, String> getNames(String instanceName) {
		return this.registry.getNames(instanceName);
	}
	
	@Override
	public String getFormattedSignature(Class<?>[] parameterTypes) {
		return this.registry.getFormattedSignature(parameterTypes);
	}

	@Override
	public Class<?> getInterfaceForComponentType(String componentType) throws ConfigurationException {
		return this.registry.getInterfaceForComponentType(componentType);
	}
	
	/**
	 * Gets the requested service of the given type.
	 * 
	 * @param <T>
	 *            the service's type
	 * @param _type
	 *            the service's type
	 * @param _serviceType
	 *            the service's interface class
	 * @return the service
	 */
	protected <T extends ADEPT2Service> T getServiceOfType(String _type, Class<T> _serviceType) {
		// Shared path for most typed getters. It takes the active agent's token, which throws
		// InvalidServiceStateException when nobody is logged on, and turns the registry's checked
		// exception into RTServiceNotKnownException.
		SessionToken session = getSessionTokenOrException();
		try {
			return this.registry.getServiceOfType(session, _type, _serviceType);
		}
		catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}
	
	@Override
	public String getOperatingSystemName() {
		// Read from the local JVM's system properties, not from the backend.
		return System.getProperty("os.name");
	}
	
	@Override
	public String getOperatingSystemVersion() {
		return System.getProperty("os.version");
	}
	
	@Override
	public String getOperatingSystemArchitecture() {
		return System.getProperty("os.arch");
	}
	
	@Override
	public String getJavaVersion() {
		return System.getProperty("java.version");
	}
	
	// Matches on the RichAgent itself, not its qualified agent. The search stops at the first
	// match, whether the lookup succeeds or fails. The JVM default locale is returned when no
	// agent matches, the lookup fails, or no preferred locale is known.
	@Override
	public Locale getUsedLocale(RichAgent agent) {
		ArgChecks.notNull(agent, "agent");
		Locale ret = null;

		this.activeAgentLock.readLock().lock();
		try {
			// Requires authenticated agents, since the array is iterated directly.
			for (ClientSessionFactory f : this.clientSessionFactories) {
				if (f.getAuthenticatedAgent().equals(agent)) {
					final SessionToken session = f.getSessionToken();
					
					try {
						// The org model manager is resolved with the active agent's session, while
						// the locale query runs with the matched agent's own session.
						ret = getOrgModelManager().getClientAdministration().getPreferredLocale(session);
						break;
					}
					catch (DataSourceException e) {
						final String msg = String.format("Could not determine preferred locale of agent %s.", agent);
						// Logged only at INFO level because the default locale is a usable
						// fallback.
						logger.log(Level.INFO, msg, e);
						break;
					}
				}
			}
		}
		finally {
			this.activeAgentLock.readLock().unlock();
		}

		if (ret == null) {
			ret = Locale.getDefault();
		}

		return ret;
	}
	
	@Override
	public Locale getDefaultLocale() {
		return Locale.getDefault();
	}
	
	@Override
	public String getDefaultCharset() {
		return Charset.defaultCharset().name();
	}
	
	@Override
	public RichAgent[] getLoggedOnAgents() {
		this.activeAgentLock.readLock().lock();
		try {
			// Unlike getAuthenticatedAgents there is no null check, so this requires a logged-on
			// state.
			RichAgent[] ret = new RichAgent[this.clientSessionFactories.length];
			for (int i = 0; i < this.clientSessionFactories.length; i++) {
				ret[i] = this.clientSessionFactories[i].getAuthenticatedAgent();
			}
			
			return ret;
		}
		finally {
			this.activeAgentLock.readLock().unlock();
		}
	}
	
	@Override
	public Map<RichAgent, URI[]> getRuntimeManagerURIs() {
		this.activeAgentLock.readLock().lock();
		try {
			// Every authenticated agent maps to the same URIs, those of the runtime manager
			// resolved with the active agent's session.
			Map<RichAgent, URI[]> ret = new HashMap<>(this.clientSessionFactories.length);
			URI[] rtMgr = getRuntimeManager().getURIs();
			for (int i = 0; i < this.clientSessionFactories.length; i++) {
				ret.put(this.clientSessionFactories[i].getAuthenticatedAgent(), rtMgr);
			}
			
			return ret;
		}
		finally {
			this.activeAgentLock.readLock().unlock();
		}
	}
	
	// Server availability events are ignored by this client service.
	@Override
	public void serverShutdown(String serverName, URI[] serverURIs, long shutdownTime, long estimatedDowntime) {
		// Nothing to do here.
		
	}
	
	// Also ignored, matching serverShutdown.
	@Override
	public void serverReturned(String serverName, URI[] serverURIs) {
		// Nothing to do here.
		
	}
	
	/**
	 * Gets the session token corresponding to the active agent. Throws an {@link InvalidServiceStateException} if no
	 * agent is logged on.
	 * 
	 * @return the session token of the active agent
	 * @throws InvalidServiceStateException
	 *             if no agent is logged on
	 */
	protected SessionToken getSessionTokenOrException() {
		// Every service lookup that needs the active agent goes through here, so all of them fail
		// the same way when nobody is logged on.
		return getClientSessionFactoryOrException().getSessionToken();
	}
	
	/**
	 * Gets the client session factory corresponding to the active agent. Throws an {@link InvalidServiceStateException}
	 * if no agent is logged on.
	 * 
	 * @return the client session factory of the active agent
	 * @throws InvalidServiceStateException
	 *             if no agent is logged on
	 */
	protected ClientSessionFactory getClientSessionFactoryOrException() {
		// Reads the volatile field once without the lock, so the null check and the returned value
		// see the same factory even if another thread switches agents meanwhile.
		ClientSessionFactory csf = this.clientSessionFactory;
		
		if (csf == null) {
			String msg = "Currently no agent is logged on. Therefore no service can be retrieved.";
			throw new InvalidServiceStateException(msg);
		}
		
		return csf;
	}
	
	/**
	 * Contains all mappings from GUI context IDs to the simple names of the remote runtime manager instances
	 * configured in the {@link Registry}.
	 */
	protected final Map<String, String> remoteRtMgrs;
	
	/** Provides access to the configured remote {@link RuntimeManager}s. */
	protected final RemoteRuntimeManager remoteRtMgr;
	
	/** The property prefix used to configured remote {@link RuntimeManager}s. */
	protected static final String CONF_REMOTE_RUNTIME_MANAGER_INSTANCE_PREFIX = "RemoteRuntimeManagerInstance";
	
	/** The sub-property of {@link #CONF_REMOTE_RUNTIME_MANAGER_INSTANCE_PREFIX} used for the GUIContextIDs. */
	protected static final String CONF_GUI_CONTEXT_REM_RT_MGR_PREFIX = "GUIContextID";
	
	// Called from the constructor. It takes the configuration subset below
	// RemoteRuntimeManagerInstance.GUIContextID and maps each remaining key, a GUI context ID, to
	// its string value, the simple name of a remote runtime manager instance. An empty subset
	// gives an empty map, so every activity falls back to the unsupported path.
	protected Map<String, String> parseRemoteRtMgr(Configuration _configuration) {
		Map<String, String> ret = new HashMap<String, String>();
		
		String prefix = String.format("%s.%s", CONF_REMOTE_RUNTIME_MANAGER_INSTANCE_PREFIX,
				CONF_GUI_CONTEXT_REM_RT_MGR_PREFIX);
		
		// The subset is given the project's expression engine before the keys are read, so key
		// parsing follows that engine's rules instead of the default ones.
		Configuration conf = BelleRoExpressionEngine.setExpressionEngine(_configuration.subset(prefix));
		for (Iterator<String> keys = conf.getKeys(); keys.hasNext();) {
			String guiContextID = keys.next();
			String instName = conf.getString(guiContextID);
			ret.put(guiContextID, instName);
		}
		
		return ret;
	}
}
