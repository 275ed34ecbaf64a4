package de.bellero.adept2.core.runtimemanager.commonimplementation;

import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ClientQA;
import de.bellero.adept2.core.runtimemanager.ActivityStateListener;
import de.bellero.adept2.core.runtimemanager.ActivityStateNotification;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.model.runtimeenvironment.ActivityState.State;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.SerialisablePair;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.logging.Level;

/**
 * Keeps track of the activities of a runtime manager (or runtime service) from their registration
 * until their termination: the session that started them, their execution context, the execution
 * session and GUI context, their state and the last signal sent to them. Waiting for the
 * termination of an activity is possible, and the registered activity state listeners are told
 * about the termination of an activity by a pool of notifier threads.
 * <p>
 * An activity is registered once
 * ({@link #registerNewActivity(SessionToken, EBPInstanceReference, ExecutionContext)}) and can be
 * registered again after it terminated. All accesses to the activities are guarded by
 * {@link #rwLock}.
 */
public class ActivityManager extends AbstractSubService<AbstractADEPT2Service>
{
	/**
	 * The data of a registered activity.
	 */
	protected static class ActivityEntry
	{
		/** The activity. */
		protected final EBPInstanceReference activity;

		/** The session that started the activity. */
		protected final SessionToken session;

		/** The execution context of the activity. */
		protected final ExecutionContext executionContext;

		/** The agent executing the activity. */
		protected final ClientQA agent;

		/** Counted down when the activity terminated. */
		protected final CountDownLatch termination;

		/** The ID of the execution session, <code>null</code> until the activity is initialised. */
		protected String sessionID;

		/** The GUI context of the activity, may be <code>null</code>. */
		protected GUIContext guiContext;

		/** The state of the activity. */
		protected State state;

		/** The last signal sent to the activity, <code>null</code> if none. */
		protected Integer lastSignal;

		/** Whether the activity was resumed. */
		protected boolean resumed;

		/** The state the activity terminated in, <code>null</code> while it is running. */
		protected TerminatedActivityState terminatedState;

		/**
		 * @param activity
		 *            the activity
		 * @param session
		 *            the session that started the activity
		 * @param executionContext
		 *            the execution context of the activity
		 */
		protected ActivityEntry(EBPInstanceReference activity, SessionToken session, ExecutionContext executionContext)
		{
			this.activity = activity;
			this.session = session;
			this.executionContext = executionContext;
			// The agent is wrapped in a ClientQA so collect() can compare it with equals against a
			// ClientQA built from a QualifiedAgent. An activity without an agent keeps null and
			// never matches a query filtered by agent.
			this.agent = (null == executionContext.getAgent()) ? null : new ClientQA(executionContext.getAgent());
			this.termination = new CountDownLatch(1);
			this.state = State.INITIALISING;
			this.resumed = executionContext.resume();
		}

		/**
		 * @return the current state of the activity
		 */
		protected ActivityState getActivityState()
		{
			// Once terminated, the stored terminal state is returned. Before that, a new snapshot
			// of state and last signal is built on each call.
			return (null != terminatedState) ? terminatedState : new ActivityState(state, lastSignal);
		}
	}

	/** The registry to reach the activity state listeners. */
	protected final Registry registry;

	/** Guards the activities. */
	protected final ReadWriteLock rwLock;

	/** The registered activities. */
	protected final Map<EBPInstanceReference, ActivityEntry> activities;

	/** The activities by the IDs of their execution sessions. */
	protected final Map<String, EBPInstanceReference> executionSessions;

	/** The activity state listeners (their URIs) registered for activities. */
	protected final Map<EBPInstanceReference, List<URI[]>> stateListeners;

	/** The minimum number of notifier threads. */
	protected final int notifierCorePoolSize;

	/** The maximum number of notifier threads. */
	protected final int notifierMaxPoolSize;

	/** Tells the activity state listeners about terminated activities. */
	protected ExecutorService notifier;

	/**
	 * @param registry
	 *            the registry to reach the activity state listeners
	 * @param service
	 *            the runtime manager (or runtime service)
	 * @param corePoolSize
	 *            the minimum number of threads notifying the activity state listeners
	 * @param maxPoolSize
	 *            the maximum number of threads notifying the activity state listeners
	 */
	public ActivityManager(Registry registry, AbstractADEPT2Service service, int corePoolSize, int maxPoolSize)
	{
		super(service);
		this.registry = registry;
		this.rwLock = new ReentrantReadWriteLock();
		this.activities = new HashMap<EBPInstanceReference, ActivityEntry>();
		this.executionSessions = new HashMap<String, EBPInstanceReference>();
		this.stateListeners = new HashMap<EBPInstanceReference, List<URI[]>>();
		this.notifierCorePoolSize = corePoolSize;
		this.notifierMaxPoolSize = maxPoolSize;
	}

	/**
	 * Creates the notifier threads.
	 */
	@Override
	public void init()
	{
		notifier = ExecutorTools.createCachedExecutor(notifierCorePoolSize, notifierMaxPoolSize, "ActivityStateNotifier",
				logger);
	}

	@Override
	public void shutdown(boolean emergency)
	{
		// The notifier is null if init() was never called.
		if (null != notifier)
		{
			if (emergency)
			{
				notifier.shutdownNow();
			}
			else
			{
				notifier.shutdown();
			}
			// The notifier threads are awaited before the parent shutdown runs.
			ExecutorTools.awaitTermination(notifier);
		}
		super.shutdown(emergency);
	}

	/**
	 * Registers an activity that is about to be started or resumed.
	 *
	 * @param session
	 *            the session starting the activity
	 * @param activity
	 *            the activity
	 * @param executionContext
	 *            the execution context of the activity
	 * @return <code>false</code> if the activity is registered already (and has not terminated yet)
	 */
	public boolean registerNewActivity(SessionToken session, EBPInstanceReference activity,
			ExecutionContext executionContext)
	{
		// The arguments are checked before sessionActive, so a failed check needs no
		// sessionFinished.
		ArgChecks.notNull(activity, "activity");
		ArgChecks.notNull(executionContext, "executionContext");
		// sessionActive is paired with sessionFinished in the finally block, so every exit path,
		// including exceptions, finishes the session.
		sessionActive(session);
		try
		{
			boolean ret;
			Lock writeLock = rwLock.writeLock();
			writeLock.lock();
			try
			{
				// Only an absent activity is registered. A duplicate keeps the first entry,
				// together with its latch and waiters, and returns false.
				ret = !activities.containsKey(activity);
				if (ret)
				{
					activities.put(activity, new ActivityEntry(activity, session, executionContext));
				}
			}
			finally
			{
				writeLock.unlock();
			}
			// Logging happens after the write lock is released.
			if (ret && logger.isLoggable(Level.FINER))
			{
				logger.finer(String.format("Registered activity '%s' (%s).", activity,
						executionContext.resume() ? "resuming" : "starting"));
			}
			return ret;
		}
		finally
		{
			sessionFinished(session);
		}
	}

	/**
	 * The execution session of the activity has been created; its application is initialised.
	 *
	 * @param session
	 *            the session starting the activity
	 * @param activity
	 *            the activity
	 * @param executionSessionID
	 *            the ID of the execution session
	 * @param guiContext
	 *            the GUI context of the activity, may be <code>null</code>
	 */
	public void activityInitialising(SessionToken session, EBPInstanceReference activity, String executionSessionID,
			GUIContext guiContext)
	{
		// The check comes before sessionActive, so a null ID fails without starting the session.
		ArgChecks.notNull(executionSessionID, "executionSessionID");
		sessionActive(session);
		try
		{
			Lock writeLock = rwLock.writeLock();
			writeLock.lock();
			try
			{
				// This throws IllegalArgumentException for an unknown activity. The finally blocks
				// still release the lock and finish the session.
				ActivityEntry entry = getEntryOrThrow(activity);
				// On re-initialisation the old execution session ID is dropped, so getActivity no
				// longer maps it to this activity.
				if (null != entry.sessionID)
				{
					executionSessions.remove(entry.sessionID);
				}
				entry.sessionID = executionSessionID;
				entry.guiContext = guiContext;
				// The state is set back to INITIALISING whatever it was before.
				entry.state = State.INITIALISING;
				executionSessions.put(executionSessionID, activity);
			}
			finally
			{
				writeLock.unlock();
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	/**
	 * The application of the activity runs.
	 *
	 * @param session
	 *            the session starting the activity
	 * @param activity
	 *            the activity
	 * @param resume
	 *            whether the activity was resumed
	 */
	public void activityRunning(SessionToken session, EBPInstanceReference activity, boolean resume)
	{
		sessionActive(session);
		try
		{
			String sessionID = null;
			Lock writeLock = rwLock.writeLock();
			writeLock.lock();
			try
			{
				// Unlike activityInitialising, an unknown activity is not an error here; the call
				// is only logged.
				ActivityEntry entry = activities.get(activity);
				if (null == entry)
				{
					// terminated in the meantime (e.g. its initialisation failed)
					String msg = "Activity '%s' is reported running but is not (any more) known. Probably it terminated already.";
					logger.fine(String.format(msg, activity));
					return;
				}
				// a termination requested meanwhile is kept
				if (State.INITIALISING == entry.state)
				{
					entry.state = State.RUNNING;
				}
				// The resumed flag from the constructor is overwritten by the value reported here.
				entry.resumed = resume;
				// The session ID is copied under the lock because notifyResumed runs after the
				// write lock is released.
				sessionID = entry.sessionID;
			}
			finally
			{
				writeLock.unlock();
			}
			// Resume notifications run outside the write lock; notifyResumed takes the read lock
			// itself.
			if (resume)
			{
				notifyResumed(session, activity, sessionID);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	/**
	 * A termination (suspend, close, reset or kill) was requested from the activity.
	 *
	 * @param activity
	 *            the activity
	 * @return whether the activity is known
	 */
	public boolean activityTerminating(EBPInstanceReference activity)
	{
		// Unlike the other state changes, this one and signalSent are not bracketed by
		// sessionActive/sessionFinished.
		Lock writeLock = rwLock.writeLock();
		writeLock.lock();
		try
		{
			ActivityEntry entry = activities.get(activity);
			if (null != entry)
			{
				entry.state = State.TERMINATING;
			}
			return null != entry;
		}
		finally
		{
			writeLock.unlock();
		}
	}

	/**
	 * A signal was sent to the activity.
	 *
	 * @param activity
	 *            the activity
	 * @param signal
	 *            the signal
	 * @return whether the activity is known
	 */
	public boolean signalSent(EBPInstanceReference activity, int signal)
	{
		Lock writeLock = rwLock.writeLock();
		writeLock.lock();
		try
		{
			ActivityEntry entry = activities.get(activity);
			if (null != entry)
			{
				entry.lastSignal = Integer.valueOf(signal);
			}
			return null != entry;
		}
		finally
		{
			writeLock.unlock();
		}
	}

	/**
	 * The activity terminated: it is removed, its GUI context is closed, the threads waiting for its
	 * termination are released and its activity state listeners are notified.
	 *
	 * @param session
	 *            the session of the call
	 * @param activity
	 *            the activity
	 * @param state
	 *            the state the activity terminated in
	 */
	public void activityTerminated(SessionToken session, EBPInstanceReference activity, TerminatedActivityState state)
	{
		ArgChecks.notNull(state, "state");
		sessionActive(session);
		try
		{
			ActivityEntry entry;
			List<URI[]> listeners;
			Lock writeLock = rwLock.writeLock();
			writeLock.lock();
			try
			{
				// The entry, its execution session mapping and its listeners leave all three maps
				// in one write-lock hold, so no reader sees an activity without its session ID.
				// Since the entry is removed, the same activity can be registered again
				// afterwards.
				entry = activities.remove(activity);
				if (null != entry && null != entry.sessionID)
				{
					executionSessions.remove(entry.sessionID);
				}
				// Listeners are removed even when the activity is unknown, so listeners added for
				// an activity that was never registered are dropped here without being notified.
				listeners = stateListeners.remove(activity);
				if (null != entry)
				{
					// The last signal of the reported state wins; if it has none, the one recorded
					// by signalSent is kept. For example, a reported null signal plus a recorded
					// 15 gives 15.
					entry.terminatedState = new TerminatedActivityState(state.getTerminatedState(),
							(null != state.getLastSignal()) ? state.getLastSignal() : entry.lastSignal,
							state.getSuspendTimeout(), state.getErrorMessage(), state.getErrorState(), state.getErrorCode());
					// The entry is no longer in the map, but threads in waitForTermination still
					// hold it and read this state.
					entry.state = State.TERMINATED;
				}
			}
			finally
			{
				writeLock.unlock();
			}

			// An unknown activity only gets a log line: no latch, no GUI context, no notification.
			if (null == entry)
			{
				String msg = "Activity '%s' terminated (%s) but is not (any more) known.";
				logger.fine(String.format(msg, activity, state));
				return;
			}
			// The latch is released after terminatedState and TERMINATED were set under the write
			// lock, so a woken waiter reads the final state. It is also released before the GUI
			// context is closed and listeners are notified, so waiters are not held up by either.
			entry.termination.countDown();

			if (logger.isLoggable(Level.FINE))
			{
				logger.fine(String.format("Activity '%s' terminated: %s.", activity, entry.terminatedState));
			}

			if (null != entry.guiContext)
			{
				try
				{
					// A failure while closing is only logged, so the listeners below are still
					// notified.
					entry.guiContext.close();
				}
				catch (RuntimeException re)
				{
					String msg = "Could not close the GUI context of the terminated activity '%s'.";
					logger.log(Level.INFO, String.format(msg, activity), re);
				}
			}

			// This list was removed from the map above, so it is used without copying.
			if (null != listeners && !listeners.isEmpty())
			{
				notifyTerminated(session, activity, entry.sessionID, entry.terminatedState, listeners);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	/**
	 * @param session
	 *            the session of the call
	 * @param activity
	 *            the activity
	 * @return the ID of the execution session of the activity, <code>null</code> if the activity is
	 *         unknown or not initialised yet
	 */
	public String getSessionID(SessionToken session, EBPInstanceReference activity)
	{
		Lock readLock = rwLock.readLock();
		readLock.lock();
		try
		{
			ActivityEntry entry = activities.get(activity);
			return (null == entry) ? null : entry.sessionID;
		}
		finally
		{
			readLock.unlock();
		}
	}

	/**
	 * @param executionSessionID
	 *            the ID of an execution session
	 * @return the activity executed in the session, <code>null</code> if the session is unknown
	 */
	public EBPInstanceReference getActivity(String executionSessionID)
	{
		Lock readLock = rwLock.readLock();
		readLock.lock();
		try
		{
			return executionSessions.get(executionSessionID);
		}
		finally
		{
			readLock.unlock();
		}
	}

	/**
	 * @param activity
	 *            the activity
	 * @return the execution context of the activity, <code>null</code> if the activity is unknown
	 */
	public ExecutionContext getExecutionContext(EBPInstanceReference activity)
	{
		Lock readLock = rwLock.readLock();
		readLock.lock();
		try
		{
			ActivityEntry entry = activities.get(activity);
			return (null == entry) ? null : entry.executionContext;
		}
		finally
		{
			readLock.unlock();
		}
	}

	/**
	 * @param activity
	 *            the activity
	 * @return the session that started the activity, <code>null</code> if the activity is unknown
	 */
	public SessionToken getStartingSession(EBPInstanceReference activity)
	{
		Lock readLock = rwLock.readLock();
		readLock.lock();
		try
		{
			ActivityEntry entry = activities.get(activity);
			return (null == entry) ? null : entry.session;
		}
		finally
		{
			readLock.unlock();
		}
	}

	/**
	 * @param session
	 *            the session of the call
	 * @param activity
	 *            the activity
	 * @return the state of the activity, <code>null</code> if it is unknown
	 */
	public ActivityState getActivityState(SessionToken session, EBPInstanceReference activity)
	{
		Lock readLock = rwLock.readLock();
		readLock.lock();
		try
		{
			ActivityEntry entry = activities.get(activity);
			return (null == entry) ? null : entry.getActivityState();
		}
		finally
		{
			readLock.unlock();
		}
	}

	/**
	 * @param session
	 *            the session of the call
	 * @param agent
	 *            an agent
	 * @return the activities executed for the agent and their states
	 */
	public Map<EBPInstanceReference, ActivityState> getAllActivities(SessionToken session, QualifiedAgent agent)
	{
		// A null agent with filtering enabled yields an empty map.
		return collect(null == agent ? null : new ClientQA(agent), true, EnumSet.allOf(State.class));
	}

	/**
	 * @param session
	 *            the session of the call
	 * @param states
	 *            the states, none for all
	 * @return the activities of the (top level) agent of the session in the given states
	 */
	public Map<EBPInstanceReference, ActivityState> getActivities(SessionToken session, State... states)
	{
		// This throws IllegalStateException if the service is not an AbstractAuthenticatedService.
		return collect(new ClientQA(getTopLevelAgent(session)), true, toSet(states));
	}

	/**
	 * @param session
	 *            the session of the call
	 * @param states
	 *            the states, none for all
	 * @return all activities in the given states
	 */
	public Map<EBPInstanceReference, ActivityState> getAllActivities(SessionToken session, State... states)
	{
		// No agent filter: the activities of every agent are returned.
		return collect(null, false, toSet(states));
	}

	/**
	 * @param session
	 *            the session of the call
	 * @param states
	 *            the states, none for all
	 * @return the activities of the (top level) agent of the session in the given states
	 */
	public RemoteIterator<List<SerialisablePair<EBPInstanceReference, ActivityState>>> getActivitiesIterator(
			SessionToken session, State... states)
	{
		return toIterator(getActivities(session, states));
	}

	/**
	 * @param session
	 *            the session of the call
	 * @param states
	 *            the states, none for all
	 * @return all activities in the given states
	 */
	public RemoteIterator<List<SerialisablePair<EBPInstanceReference, ActivityState>>> getAllActivitiesIterator(
			SessionToken session, State... states)
	{
		return toIterator(getAllActivities(session, states));
	}

	/**
	 * Waits until the activity terminated or the time is over.
	 *
	 * @param session
	 *            the session of the call
	 * @param activity
	 *            the activity
	 * @param timeout
	 *            the maximum time to wait in milliseconds
	 * @return the terminated state of the activity; its current state if it has not terminated in
	 *         time; <code>null</code> if the activity is unknown
	 * @throws InterruptedException
	 *             if interrupted while waiting
	 */
	public ActivityState waitForTermination(SessionToken session, EBPInstanceReference activity, long timeout)
			throws InterruptedException
	{
		ActivityEntry entry;
		Lock readLock = rwLock.readLock();
		readLock.lock();
		try
		{
			entry = activities.get(activity);
		}
		finally
		{
			readLock.unlock();
		}
		if (null == entry)
		{
			return null;
		}
		// A negative timeout is clamped to 0, which only checks the latch. The await result is
		// ignored because the state is read again below either way: the terminated state if the
		// latch opened, otherwise the current state.
		entry.termination.await(Math.max(0L, timeout), TimeUnit.MILLISECONDS);
		// terminatedState is written under the write lock, so it is read under the read lock. The
		// entry is still usable after it has left the map.
		readLock.lock();
		try
		{
			return entry.getActivityState();
		}
		finally
		{
			readLock.unlock();
		}
	}

	/**
	 * Registers an activity state listener for an activity; it is told about the termination of
	 * the activity and forgotten then.
	 *
	 * @param activity
	 *            the activity (which need not be registered yet)
	 * @param listener
	 *            the URIs of the listener, may be <code>null</code>
	 */
	public void addActivityStateListener(EBPInstanceReference activity, URI[] listener)
	{
		// A null or empty listener is ignored, so no empty list is created for the activity.
		if (null == listener || 0 == listener.length)
		{
			return;
		}
		Lock writeLock = rwLock.writeLock();
		writeLock.lock();
		try
		{
			// Duplicates are detected by content and order of the URIs (Arrays.equals). The clone
			// keeps later changes to the caller's array out of the stored listener.
			List<URI[]> listeners = stateListeners.computeIfAbsent(activity, a -> new ArrayList<URI[]>());
			for (URI[] known : listeners)
			{
				if (Arrays.equals(known, listener))
				{
					return;
				}
			}
			listeners.add(listener.clone());
		}
		finally
		{
			writeLock.unlock();
		}
	}

	/**
	 * Unregisters an activity state listener of an activity.
	 *
	 * @param activity
	 *            the activity
	 * @param listener
	 *            the URIs of the listener
	 */
	public void removeActivityStateListener(EBPInstanceReference activity, URI[] listener)
	{
		Lock writeLock = rwLock.writeLock();
		writeLock.lock();
		try
		{
			List<URI[]> listeners = stateListeners.get(activity);
			if (null != listeners)
			{
				listeners.removeIf(known -> Arrays.equals(known, listener));
				// An empty list is removed so that only activities with listeners keep an entry in
				// the map.
				if (listeners.isEmpty())
				{
					stateListeners.remove(activity);
				}
			}
		}
		finally
		{
			writeLock.unlock();
		}
	}

	/**
	 * @param session
	 *            a session
	 * @return the verified top level agent of the session
	 */
	protected QualifiedAgent getTopLevelAgent(SessionToken session)
	{
		if (service instanceof AbstractAuthenticatedService)
		{
			return ((AbstractAuthenticatedService) service).getTopLevelAgent(session);
		}
		String msg = "The agent of session '%s' cannot be verified by the service '%s'.";
		throw new IllegalStateException(String.format(msg, session, service));
	}

	/**
	 * @param activity
	 *            the activity
	 * @return the entry of the activity (the caller holds the lock)
	 * @throws IllegalArgumentException
	 *             if the activity is unknown
	 */
	protected ActivityEntry getEntryOrThrow(EBPInstanceReference activity)
	{
		ActivityEntry ret = activities.get(activity);
		if (null == ret)
		{
			String msg = "The activity '%s' is not (any more) executed.";
			throw new IllegalArgumentException(String.format(msg, activity));
		}
		return ret;
	}

	/**
	 * @param states
	 *            states, none for all
	 * @return the states as set
	 */
	protected static Set<State> toSet(State... states)
	{
		// Null or no states means all states. An array holding only nulls gives an empty set, so
		// nothing matches.
		if (null == states || 0 == states.length)
		{
			return EnumSet.allOf(State.class);
		}
		Set<State> ret = EnumSet.noneOf(State.class);
		for (State state : states)
		{
			if (null != state)
			{
				ret.add(state);
			}
		}
		return ret;
	}

	/**
	 * @param agent
	 *            the agent whose activities are collected
	 * @param filterAgent
	 *            whether only the activities of the agent are collected
	 * @param states
	 *            the states of the activities
	 * @return the activities and their states
	 */
	protected Map<EBPInstanceReference, ActivityState> collect(ClientQA agent, boolean filterAgent, Set<State> states)
	{
		Map<EBPInstanceReference, ActivityState> ret = new HashMap<EBPInstanceReference, ActivityState>();
		Lock readLock = rwLock.readLock();
		readLock.lock();
		try
		{
			for (ActivityEntry entry : activities.values())
			{
				// Without filtering, the agent is ignored. With filtering, a null agent matches
				// nothing.
				if ((!filterAgent || (null != agent && agent.equals(entry.agent))) && states.contains(entry.state))
				{
					ret.put(entry.activity, entry.getActivityState());
				}
			}
		}
		finally
		{
			readLock.unlock();
		}
		return ret;
	}

	/**
	 * @param activities
	 *            activities and their states
	 * @return an iterator over them
	 */
	protected RemoteIterator<List<SerialisablePair<EBPInstanceReference, ActivityState>>> toIterator(
			Map<EBPInstanceReference, ActivityState> activities)
	{
		// The pairs are copied into a list, so the iterator does not depend on the map passed in.
		Collection<SerialisablePair<EBPInstanceReference, ActivityState>> pairs = new ArrayList<SerialisablePair<EBPInstanceReference, ActivityState>>(
				activities.size());
		for (Map.Entry<EBPInstanceReference, ActivityState> entry : activities.entrySet())
		{
			pairs.add(new SerialisablePair<EBPInstanceReference, ActivityState>(entry.getKey(), entry.getValue()));
		}
		return new MemoryBasedCopyingRemoteIterator<SerialisablePair<EBPInstanceReference, ActivityState>>(pairs);
	}

	/**
	 * Tells the state listeners registered for the resumed activity that it runs again.
	 *
	 * @param session
	 *            the session of the call
	 * @param activity
	 *            the activity
	 * @param sessionID
	 *            the ID of the execution session
	 */
	protected void notifyResumed(final SessionToken session, final EBPInstanceReference activity, final String sessionID)
	{
		final List<URI[]> listeners;
		Lock readLock = rwLock.readLock();
		readLock.lock();
		try
		{
			List<URI[]> known = stateListeners.get(activity);
			// The listeners are copied under the read lock so the loop below runs without the lock
			// while the list may change.
			listeners = (null == known) ? new ArrayList<URI[]>() : new ArrayList<URI[]>(known);
		}
		finally
		{
			readLock.unlock();
		}
		for (final URI[] listener : listeners)
		{
			// Each listener gets its own task, so one slow or failing listener does not delay the
			// others.
			submitNotification(session, activity, listener, n -> n.activityResumed(activity, sessionID, listener));
		}
	}

	/**
	 * Tells the state listeners of the activity how it terminated.
	 *
	 * @param session
	 *            the session of the call
	 * @param activity
	 *            the activity
	 * @param sessionID
	 *            the ID of the execution session
	 * @param state
	 *            the state the activity terminated in
	 * @param listeners
	 *            the listeners
	 */
	protected void notifyTerminated(SessionToken session, final EBPInstanceReference activity, final String sessionID,
			final TerminatedActivityState state, List<URI[]> listeners)
	{
		for (URI[] listener : listeners)
		{
			submitNotification(session, activity, listener, n -> {
				// FAILED and any other terminated state are reported as a failure; a missing error
				// code is sent as 0.
				switch (state.getTerminatedState())
				{
					case CLOSED:
						n.activityClosed(activity, sessionID);
						break;
					case SUSPENDED:
						if (null != state.getSuspendTimeout())
						{
							n.activitySuspended(activity, sessionID, state.getSuspendTimeout().longValue());
						}
						else
						{
							n.activitySuspended(activity, sessionID);
						}
						break;
					case RESET:
						n.activityReset(activity, sessionID);
						break;
					case FAILED:
					default:
						n.activityFailed(activity, sessionID, state.getErrorMessage(), state.getErrorState(),
								(null == state.getErrorCode()) ? 0L : state.getErrorCode().longValue());
						break;
				}
				// The signal is reported after the termination callback, and only if the terminal
				// state carries one.
				if (null != state.getLastSignal())
				{
					n.activitySignalled(activity, sessionID, state.getLastSignal().intValue());
				}
			});
		}
	}

	/**
	 * Notifies one activity state listener in a notifier thread.
	 *
	 * @param session
	 *            the session to reach the listener
	 * @param activity
	 *            the activity
	 * @param listener
	 *            the URIs of the listener
	 * @param notification
	 *            the notification
	 */
	protected void submitNotification(final SessionToken session, final EBPInstanceReference activity,
			final URI[] listener, final Consumer<ActivityStateNotification> notification)
	{
		Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				// Failures are logged per listener so they neither reach the notifier thread nor
				// stop other notifications.
				try
				{
					ActivityStateNotification n = registry.getService(session, listener, ActivityStateListener.class)
							.getActivityStateNotification();
					notification.accept(n);
				}
				catch (ServiceNotKnownException snke)
				{
					String msg = "The activity state listener '%s' of activity '%s' is not available.";
					logger.log(Level.INFO, String.format(msg, Arrays.toString(listener), activity), snke);
				}
				catch (RuntimeException re)
				{
					String msg = "Could not notify the activity state listener '%s' of activity '%s'.";
					logger.log(Level.INFO, String.format(msg, Arrays.toString(listener), activity), re);
				}
			}
		};
		try
		{
			// Before init() there is no notifier, so the listener is notified synchronously in the
			// caller's thread.
			if (null == notifier)
			{
				task.run();
			}
			else
			{
				// After shutdown the executor rejects the task. The catch below logs it and drops
				// the notification.
				notifier.execute(task);
			}
		}
		catch (RejectedExecutionException ree)
		{
			String msg = "The activity state listener '%s' of activity '%s' is not notified since the service shuts down.";
			logger.log(Level.INFO, String.format(msg, Arrays.toString(listener), activity), ree);
		}
	}
}
