package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ClientQA;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.runtimemanager.SynchronousActivityStarting;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.WrongRuntimeManagerException;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Starts or resumes an activity at its execution manager such that it is executed by this runtime
 * manager, and waits until the runtime manager has initialised its executable component (or failed
 * to). The GUI context of the component is returned then. The runtime manager signals the
 * activation or the failure of the activities it starts ({@link #signalActivation} and
 * {@link #signalFailing}); only the calls waiting for the activity and its agent take notice.
 */
public class DefaultSynchronousActivityStarting extends AbstractSubService<DefaultRuntimeManager>
		implements SynchronousActivityStarting
{
	/**
	 * A call waiting for the start of an activity.
	 */
	protected static class Waiter
	{
		/** Counted down when the activity started or failed. */
		protected final CountDownLatch signalled = new CountDownLatch(1);

		/** The GUI context of the started activity. */
		protected volatile GUIContext guiContext;

		/** Why the start failed. */
		protected volatile Throwable failure;
	}

	/** The registry. */
	protected final Registry registry;

	/** The maximum time to wait for the initialisation of a component, in milliseconds. */
	protected final long initialisationTimeout;

	/** The activities of the runtime manager. */
	protected final RTMgrActivityManager activityManager;

	/** The calls waiting for activities by activity and agent. */
	protected final Map<Pair<EBPInstanceReference, ClientQA>, Waiter> waiters;

	/** The session factory of the runtime manager. */
	protected SessionFactory sessionFactory;

	/**
	 * @param runtimeManager
	 *            the runtime manager
	 * @param registry
	 *            the registry
	 * @param initialisationTimeout
	 *            the maximum time to wait for the initialisation of a component, in milliseconds
	 * @param activityManager
	 *            the activities of the runtime manager
	 */
	public DefaultSynchronousActivityStarting(DefaultRuntimeManager runtimeManager, Registry registry,
			long initialisationTimeout, RTMgrActivityManager activityManager)
	{
		super(new String[0], new String[] { "ExecutionManager" }, runtimeManager);
		this.registry = registry;
		this.initialisationTimeout = initialisationTimeout;
		this.activityManager = activityManager;
		// A plain HashMap; every access synchronizes on the map itself.
		this.waiters = new HashMap<Pair<EBPInstanceReference, ClientQA>, Waiter>();
	}

	/**
	 * Sets the session factory of the runtime manager.
	 *
	 * @param sessionFactory
	 *            the session factory
	 */
	public void init(SessionFactory sessionFactory)
	{
		this.sessionFactory = sessionFactory;
	}

	@Override
	public void shutdown(boolean emergency)
	{
		// Every waiting call is failed at once instead of blocking until its timeout. The map is
		// cleared, so later signals find no waiter.
		synchronized (waiters)
		{
			for (Waiter waiter : waiters.values())
			{
				// The failure is set before the count down, because the woken call reads it right
				// after await returns.
				waiter.failure = new InternalServiceException("The runtime manager shuts down.");
				waiter.signalled.countDown();
			}
			waiters.clear();
		}
		super.shutdown(emergency);
	}

	/**
	 * The runtime manager started the component of the activity.
	 *
	 * @param activity
	 *            the activity
	 * @param agent
	 *            the agent executing the activity
	 * @param guiContext
	 *            the GUI context of the component
	 */
	public void signalActivation(EBPInstanceReference activity, ClientQA agent, GUIContext guiContext)
	{
		Waiter waiter;
		synchronized (waiters)
		{
			// Only the lookup holds the lock. The fields are volatile and are written before the
			// count down, so the woken call sees them. Without a waiter (no synchronous start for
			// this activity and agent) the signal is ignored.
			waiter = waiters.get(Pair.pair(activity, agent));
		}
		if (null != waiter)
		{
			// A second signal overwrites the field, but the latch is already at zero, so a call
			// that has already woken keeps the value it read.
			waiter.guiContext = guiContext;
			waiter.signalled.countDown();
		}
	}

	/**
	 * The runtime manager failed to start the component of the activity.
	 *
	 * @param activity
	 *            the activity
	 * @param agent
	 *            the agent executing the activity
	 * @param failure
	 *            why the start failed
	 */
	public void signalFailing(EBPInstanceReference activity, ClientQA agent, Throwable failure)
	{
		Waiter waiter;
		synchronized (waiters)
		{
			waiter = waiters.get(Pair.pair(activity, agent));
		}
		if (null != waiter)
		{
			waiter.failure = failure;
			waiter.signalled.countDown();
		}
	}

	@Override
	public GUIContext startActivitySynchronously(SessionToken session, EBPInstanceReference activity,
			ExecutionMode executionMode, URI[] stateListener) throws InvalidActivityStateException,
			InvalidInstanceStateException, AgentUnknownException, WrongAgentException, WrongRuntimeManagerException
	{
		return startOrResume(session, activity, executionMode, stateListener, false);
	}

	@Override
	public GUIContext resumeActivitySynchronously(SessionToken session, EBPInstanceReference activity)
			throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException,
			WrongAgentException, WrongRuntimeManagerException
	{
		return startOrResume(session, activity, null, null, true);
	}

	@Override
	public GUIContext resumeActivitySynchronously(SessionToken session, EBPInstanceReference activity,
			URI[] stateListener) throws InvalidActivityStateException, InvalidInstanceStateException,
			AgentUnknownException, WrongAgentException, WrongRuntimeManagerException
	{
		return startOrResume(session, activity, null, stateListener, true);
	}

	@Override
	public void unregisterActivityStateListener(SessionToken session, EBPInstanceReference activity,
			URI[] stateListener)
	{
		// Every sessionActive is paired with sessionFinished in a finally block.
		sessionActive(session);
		try
		{
			activityManager.removeActivityStateListener(activity, stateListener);
		}
		finally
		{
			sessionFinished(session);
		}
	}

	/**
	 * Starts or resumes the activity at its execution manager and waits for the runtime manager to
	 * start its component.
	 *
	 * @param session
	 *            the session of the call
	 * @param activity
	 *            the activity
	 * @param executionMode
	 *            the execution mode of a start
	 * @param stateListener
	 *            the activity state listener to register, may be <code>null</code>
	 * @param resume
	 *            whether the activity is resumed
	 * @return the GUI context of the started component
	 */
	protected GUIContext startOrResume(SessionToken session, EBPInstanceReference activity, ExecutionMode executionMode,
			URI[] stateListener, boolean resume) throws InvalidActivityStateException, InvalidInstanceStateException,
			AgentUnknownException, WrongAgentException, WrongRuntimeManagerException
	{
		sessionActive(session);
		try
		{
			URI[] ownURIs = getURIs();
			URI[] assigned = activity.getRuntimeManagerURIs();
			// A runtime manager is already assigned and shares no URI with this one. For example,
			// assigned [a, b] and own [b] overlap and pass.
			if (null != assigned && 0 < assigned.length && !overlap(assigned, ownURIs))
			{
				throw new WrongRuntimeManagerException(activity, assigned);
			}
			if (null == assigned || 0 == assigned.length)
			{
				// With no assignment, the activity is claimed by this runtime manager before it is
				// started; the passed reference is changed in place.
				activity.setRuntimeManagerURIs(ownURIs);
			}

			// Waiters are keyed by activity and top-level agent, so only one synchronous start per
			// pair can run at a time.
			ClientQA agent = new ClientQA(service.getTopLevelAgent(session));
			Pair<EBPInstanceReference, ClientQA> key = Pair.pair(activity, agent);
			Waiter waiter = new Waiter();
			synchronized (waiters)
			{
				// A second concurrent call is rejected rather than replacing the first call's
				// waiter, which would then never be signalled.
				if (waiters.containsKey(key))
				{
					String msg = "The activity '%s' is already being started for agent '%s'.";
					throw new InvalidActivityStateException(String.format(msg, activity, agent));
				}
				// The waiter is registered before the execution manager is asked to start. A
				// signal that arrives before await is then not lost, because the latch stays at
				// zero.
				waiters.put(key, waiter);
			}
			boolean started = false;
			try
			{
				// The listener (which may be null) is added before the start so it sees the first
				// state changes. If the start does not succeed, the finally block removes it
				// again.
				activityManager.addActivityStateListener(activity, stateListener);
				ActivityStarting activityStarting;
				try
				{
					activityStarting = registry
							.getService(session, activity.getExecutionManagerURIs(), ExecutionManager.class)
							.getActivityStarting();
				}
				catch (ServiceNotKnownException snke)
				{
					String msg = "The execution manager '%s' of activity '%s' is not available.";
					msg = String.format(msg, Arrays.toString(activity.getExecutionManagerURIs()), activity);
					throw new InternalServiceException(msg, snke);
				}
				if (resume)
				{
					activityStarting.resumeActivity(session, activity);
				}
				else
				{
					activityStarting.startActivity(session, activity, executionMode);
				}

				boolean signalled;
				try
				{
					// Returns false if initialisationTimeout milliseconds pass without a signal.
					signalled = waiter.signalled.await(initialisationTimeout, TimeUnit.MILLISECONDS);
				}
				catch (InterruptedException ie)
				{
					// The interrupt flag is restored before the failure is reported.
					Thread.currentThread().interrupt();
					String msg = "Interrupted while waiting for the component of activity '%s' to start.";
					throw new InternalServiceException(String.format(msg, activity), ie);
				}
				if (!signalled)
				{
					String msg = "The component of activity '%s' did not start within %,d ms.";
					throw new InternalServiceException(String.format(msg, activity, initialisationTimeout));
				}
				Throwable failure = waiter.failure;
				if (null != failure)
				{
					String msg = "The component of activity '%s' could not be started.";
					logger.log(Level.FINE, String.format(msg, activity), failure);
					// AgentUnknownException is declared and rethrown as is, and so are unchecked
					// exceptions and errors. Any other checked failure is wrapped.
					if (failure instanceof AgentUnknownException)
					{
						throw (AgentUnknownException) failure;
					}
					if (failure instanceof RuntimeException)
					{
						throw (RuntimeException) failure;
					}
					if (failure instanceof Error)
					{
						throw (Error) failure;
					}
					throw new InternalServiceException(String.format(msg, activity), failure);
				}
				// Set only after a successful signal, so every exception path leaves it false and
				// the listener is removed.
				started = true;
				return waiter.guiContext;
			}
			finally
			{
				synchronized (waiters)
				{
					// The waiter is removed on every path so a later call for the same pair can
					// start. A signal arriving after a timeout then finds nothing.
					waiters.remove(key);
				}
				if (!started)
				{
					activityManager.removeActivityStateListener(activity, stateListener);
				}
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	/**
	 * @param uris1
	 *            URIs
	 * @param uris2
	 *            URIs
	 * @return whether the arrays have a URI in common
	 */
	protected static boolean overlap(URI[] uris1, URI[] uris2)
	{
		// Null arrays never overlap. Null elements of uris1 are skipped, and a null in uris2 never
		// matches.
		if (null == uris1 || null == uris2)
		{
			return false;
		}
		for (URI uri : uris1)
		{
			for (URI other : uris2)
			{
				if (null != uri && uri.equals(other))
				{
					return true;
				}
			}
		}
		return false;
	}
}
