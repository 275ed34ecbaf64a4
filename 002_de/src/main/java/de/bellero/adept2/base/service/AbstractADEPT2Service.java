package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.util.types.SerialisableTriple;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * Base class of the services. It keeps the configuration, the registry and the URIs of the service
 * and implements its life cycle:
 * <ol>
 * <li>created: the constructing thread is privileged,</li>
 * <li>initialised ({@link #init(URI[], URI[])}) and started ({@link #start()}),</li>
 * <li>active ({@link #signalStart()}), see {@link #isActive()},</li>
 * <li>shutting down ({@link #signalShutdown(boolean)}): only privileged threads and sessions may
 * use the service anymore,</li>
 * <li>shut down ({@link #shutdown(boolean)}).</li>
 * </ol>
 * Each use of the service is enclosed in {@link #sessionActive(SessionToken)} and
 * {@link #sessionFinished(SessionToken)}, so a shutdown can await the running requests.
 */
public abstract class AbstractADEPT2Service implements ADEPT2Service, ServiceThreadHandling, LogService
{
	/** The time a normal shutdown waits for the running requests at most. */
	private static final long MAX_AWAIT_ACTIVE_SESSIONS_MILLIS = 60000L;

	/** The states of a service. */
	private static enum State
	{
		/**
		 * States only move forward: init only leaves CREATED, signalStart never leaves a shutdown
		 * state, and signalShutdown never leaves SHUT_DOWN.
		 */
		CREATED, INITIALISED, ACTIVE, SHUTTING_DOWN, SHUT_DOWN
	}

	/** The configuration of the service. */
	protected final Configuration	configuration;
	/** The registry giving access to other services; <code>null</code> for the root registry. */
	protected final Registry		registry;
	/** The logger of the service. */
	protected final Logger			logger;

	private final Class<?>			serviceInterface;
	private final String[]			startupRequiredServices;
	private final String[]			runtimeRequiredServices;

	private volatile URI[]			localUris;
	private volatile URI[]			globalUris;
	private volatile State			state;

	/**
	 * Thread-safe set, since threads add and remove themselves concurrently.
	 */
	private final Set<Thread>		privilegedThreads;
	private final Set<SessionToken>	privilegedSessions;

	/** The number of requests currently using the service; guarded by itself. */
	private final int[]				activeSessions;

	private final ThreadLocal<Deque<String>>	enteredMethods;
	private final ThreadLocal<String>			originalThreadName;

	/**
	 * Creates a service without required services.
	 * 
	 * @param configuration
	 *            the configuration of the service
	 * @param registry
	 *            the registry giving access to other services
	 * @param serviceInterface
	 *            the interface (component type) of the service
	 */
	protected AbstractADEPT2Service(Configuration configuration, Registry registry, Class<?> serviceInterface)
	{
		this(configuration, registry, new String[0], new String[0], serviceInterface);
	}

	/**
	 * Creates a service.
	 * 
	 * @param configuration
	 *            the configuration of the service
	 * @param registry
	 *            the registry giving access to other services
	 * @param startupRequiredServices
	 *            the component types of the services that have to be started before this service
	 * @param runtimeRequiredServices
	 *            the component types of the services used while the service runs
	 * @param serviceInterface
	 *            the interface (component type) of the service
	 */
	protected AbstractADEPT2Service(Configuration configuration, Registry registry, String[] startupRequiredServices, String[] runtimeRequiredServices,
			Class<?> serviceInterface)
	{
		this.configuration = configuration;
		this.registry = registry;
		// Without an interface the concrete class serves as component type and names the logger.
		this.serviceInterface = (null != serviceInterface) ? serviceInterface : getClass();
		this.logger = LoggerTools.getLogger(this.serviceInterface);
		// The arrays are copied, so the caller cannot change the required services later; null
		// means none.
		this.startupRequiredServices = (null != startupRequiredServices) ? startupRequiredServices.clone() : new String[0];
		this.runtimeRequiredServices = (null != runtimeRequiredServices) ? runtimeRequiredServices.clone() : new String[0];
		this.state = State.CREATED;
		this.privilegedThreads = ConcurrentHashMap.newKeySet();
		// Weak keys, so the sessions this set holds can still be collected; the wrapper makes the
		// map safe for concurrent use.
		this.privilegedSessions = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<SessionToken, Boolean>()));
		// One element serves both as counter and as the monitor guarding it and the state changes,
		// so checking the state and counting a request happen atomically.
		this.activeSessions = new int[1];
		this.enteredMethods = new ThreadLocal<Deque<String>>();
		this.originalThreadName = new ThreadLocal<String>();

		// the constructing thread may use the service until the registry revokes the privilege
		privilegeThread();
	}

	// ============================== life cycle

	@Override
	public void init(URI[] localUris, URI[] globalUris) throws AbortServiceException
	{
		// The URIs are copied and may be replaced by a repeated init, but the state only advances
		// from CREATED.
		this.localUris = (null != localUris) ? localUris.clone() : null;
		this.globalUris = (null != globalUris) ? globalUris.clone() : null;
		if (State.CREATED == state)
			state = State.INITIALISED;
		if (logger.isLoggable(Level.FINE))
			logger.fine(String.format("Service '%s' initialised with the URIs %s.", getClass().getName(), java.util.Arrays.toString(getURIs())));
	}

	/**
	 * Starts the service. Until {@link #signalStart()} is called, only privileged threads and sessions may use it.
	 */
	@Override
	public void start() throws AbortServiceException
	{
		// Only refuses a restart after shutdown; the service becomes ACTIVE through signalStart.
		if (State.SHUTTING_DOWN == state || State.SHUT_DOWN == state)
			throw new AbortServiceException(String.format("The service '%s' is already shut down and cannot be started again.", getClass().getName()));
	}

	@Override
	public void signalStart()
	{
		synchronized (activeSessions)
		{
			if (State.SHUTTING_DOWN != state && State.SHUT_DOWN != state)
				state = State.ACTIVE;
		}
	}

	/**
	 * Signals the shutdown. The signalling thread performs the shutdown and therefore stays privileged.
	 */
	@Override
	public void signalShutdown(boolean emergency)
	{
		synchronized (activeSessions)
		{
			// Marked before the signalling thread is privileged; the lock keeps sessionActive from
			// counting a request against the old state.
			if (State.SHUT_DOWN != state)
				state = State.SHUTTING_DOWN;
		}
		// The shutting-down thread must get through sessionActive while all other callers are
		// refused.
		privilegeThread();
	}

	/**
	 * Nothing to prepare in the base service. Subclasses stop the work that needs other services here.
	 */
	@Override
	public void preShutdown(boolean emergency)
	{
		if (logger.isLoggable(Level.FINER))
			logger.finer(String.format("Pre shutdown (emergency: %s) of '%s'.", emergency, getClass().getName()));
	}

	@Override
	public void shutdown(boolean emergency)
	{
		synchronized (activeSessions)
		{
			// Set from any state, and the waiters in awaitActiveSessions are woken so they stop
			// waiting.
			state = State.SHUT_DOWN;
			activeSessions.notifyAll();
		}
	}

	/**
	 * @return <code>true</code> iff the service has been started and is not shutting down
	 */
	public boolean isActive()
	{
		return State.ACTIVE == state;
	}

	/**
	 * Waits until the running requests have finished. An emergency shutdown does not wait.
	 * 
	 * @param emergency
	 *            <code>true</code> for an emergency shutdown
	 */
	protected void awaitActiveSessions(boolean emergency)
	{
		if (emergency)
			return;
		// Deadline for a normal shutdown: starting at 10:00:00.000 the wait ends at 10:01:00.000
		// even if requests still run.
		long end = System.currentTimeMillis() + MAX_AWAIT_ACTIVE_SESSIONS_MILLIS;
		synchronized (activeSessions)
		{
			try
			{
				// toWait is recomputed after each wakeup, since notifications arrive on every
				// request end; the 0 < toWait guard also avoids wait(0), which would wait without
				// limit.
				for (long toWait = MAX_AWAIT_ACTIVE_SESSIONS_MILLIS; 0 < activeSessions[0] && 0 < toWait; toWait = end - System.currentTimeMillis())
					activeSessions.wait(toWait);
			}
			catch (InterruptedException ie)
			{
				// The interrupt flag is restored, and the shutdown then goes on without waiting
				// further.
				Thread.currentThread().interrupt();
			}
			if (0 < activeSessions[0] && logger.isLoggable(Level.WARNING))
			{
				String msg = "Shutting down '%s' although %d requests are still running.";
				logger.warning(String.format(msg, getClass().getName(), activeSessions[0]));
			}
		}
	}

	// ============================== sessions and threads

	/**
	 * Marks the beginning of a request. While the service is shutting down or shut down, only privileged threads and
	 * sessions are accepted.
	 * 
	 * @param session
	 *            the session of the request, may be <code>null</code> for internal requests
	 * @throws InvalidServiceStateException
	 *             if the service does not accept the request in its current state
	 */
	public void sessionActive(SessionToken session)
	{
		synchronized (activeSessions)
		{
			// A null session passes only if the current thread is privileged.
			if ((State.SHUTTING_DOWN == state || State.SHUT_DOWN == state) && !isPrivileged(session))
			{
				String msg = "The service '%s' is shutting down or shut down. The request is refused.";
				throw new InvalidServiceStateException(String.format(msg, getClass().getName()));
			}
			// Counted only after the check, so a refused request never needs sessionFinished.
			activeSessions[0]++;
		}
	}

	/**
	 * Marks the end of a request begun with {@link #sessionActive(SessionToken)}.
	 * 
	 * @param session
	 *            the session of the request
	 */
	public void sessionFinished(SessionToken session)
	{
		synchronized (activeSessions)
		{
			// Never goes below zero, even for unmatched calls.
			if (0 < activeSessions[0])
				activeSessions[0]--;
			// Wakes awaitActiveSessions as soon as the last running request ends.
			if (0 == activeSessions[0])
				activeSessions.notifyAll();
		}
	}

	/**
	 * Privileges a new session if the parent session or the current thread is privileged, so that it may be used
	 * e.g. by another thread while the service is shutting down.
	 * 
	 * @param parentSession
	 *            the session the new session has been derived from
	 * @param newSession
	 *            the new session
	 */
	protected void privilegeSession(SessionToken parentSession, SessionToken newSession)
	{
		// The parent counts as privileged also when only the current thread is.
		if (isPrivileged(parentSession))
			privilegedSessions.add(newSession);
	}

	private boolean isPrivileged(SessionToken session)
	{
		return privilegedThreads.contains(Thread.currentThread()) || (null != session && privilegedSessions.contains(session));
	}

	@Override
	public boolean privilegeThread()
	{
		// Returns false if the thread was already privileged.
		return privilegedThreads.add(Thread.currentThread());
	}

	@Override
	public void unprivilegeThread()
	{
		privilegedThreads.remove(Thread.currentThread());
	}

	// ============================== description

	@Override
	public URI[] getURIs()
	{
		// Published URIs take precedence; a copy is returned, or null before init.
		URI[] ret = (null != globalUris) ? globalUris : localUris;
		return (null != ret) ? ret.clone() : null;
	}

	@Override
	public URI[] getLocalUris()
	{
		return (null != localUris) ? localUris.clone() : null;
	}

	@Override
	public String[] getStartupRequiredServices()
	{
		return startupRequiredServices.clone();
	}

	@Override
	public String[] getRuntimeRequiredServices()
	{
		return runtimeRequiredServices.clone();
	}

	@Override
	public SerialisablePair<String, String> getRelease()
	{
		// Without a registry the release name and version are reported as unknown.
		return (null != registry) ? registry.getRelease() : new SerialisablePair<String, String>("<unknown>", "<unknown>");
	}

	@Override
	public SerialisableTriple<String, String, String> getServiceInstanceName()
	{
		// Without a registry, cluster and node names are null and the interface name stands in for
		// the instance name.
		if (null == registry)
			return new SerialisableTriple<String, String, String>(null, null, serviceInterface.getName());
		return new SerialisableTriple<String, String, String>(registry.getClusterName(), registry.getUniqueNodeName(), registry.getInstanceName());
	}

	@Override
	public long ping()
	{
		return System.currentTimeMillis();
	}

	// ============================== logging

	/**
	 * @return the logger of the service
	 */
	public Logger getLogger()
	{
		return logger;
	}

	@Override
	public Logger getClassSpecificJulLogger(Class<?> cls)
	{
		return LoggerTools.getLogger(cls);
	}

	@Override
	public void changeLogContext(String context)
	{
		Thread current = Thread.currentThread();
		String original = originalThreadName.get();
		// The first name of the thread is kept, so contexts replace each other: "worker [a]" with
		// context "b" becomes "worker [b]", not "worker [a] [b]".
		if (null == original)
		{
			original = current.getName();
			originalThreadName.set(original);
		}
		// A null or empty context restores the original name but keeps it stored for the thread.
		if (null == context || context.isEmpty())
			current.setName(original);
		else
			current.setName(String.format("%s [%s]", original, context));
	}

	@Override
	public void revertLogContextChanges()
	{
		String original = originalThreadName.get();
		if (null != original)
		{
			Thread.currentThread().setName(original);
			originalThreadName.remove();
		}
	}

	@Override
	public void logMethodEntry(String method, SessionToken session, String message)
	{
		enter(method);
		if (logger.isLoggable(Level.FINER))
			logger.finer(String.format("%s: %s (%s)", method, message, session));
	}

	@Override
	public void logMethodEntry(String method, SessionToken session, String message, Object param1, Object param2, Object param3, Object param4,
			Object param5)
	{
		enter(method);
		if (logger.isLoggable(Level.FINER))
			logger.finer(String.format("%s: %s (%s) with [%s, %s, %s, %s, %s]", method, message, session, param1, param2, param3, param4, param5));
	}

	@Override
	public void logMethodExit(String message)
	{
		Deque<String> methods = enteredMethods.get();
		// Pairs with addFirst in enter, so the innermost entered method exits first; an exit
		// without entry logs null as the method.
		String method = (null != methods) ? methods.pollFirst() : null;
		// The thread-local is dropped once the stack is empty, so pooled threads keep no empty
		// deque.
		if (null != methods && methods.isEmpty())
			enteredMethods.remove();
		if (logger.isLoggable(Level.FINER))
			logger.finer(String.format("%s: %s", method, message));
	}

	private void enter(String method)
	{
		Deque<String> methods = enteredMethods.get();
		if (null == methods)
		{
			methods = new ArrayDeque<String>();
			enteredMethods.set(methods);
		}
		// Nested entries stack up per thread.
		methods.addFirst(method);
	}
}
