package de.bellero.adept2.core.runtimeservice.defaultimplementation;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ClientQA;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.runtimeservice.ExecutionMessageListener;
import de.bellero.adept2.core.runtimeservice.ExecutionMessageNotification;
import de.bellero.adept2.core.runtimeservice.RemoteActivityStarting;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Starts and resumes activities at their execution managers such that they are executed by the
 * runtime service, for clients that run the applications themselves. The runtime service signals
 * the activation or failure of the activities it starts ({@link #signalActivation} and
 * {@link #signalFailing}); the call waiting for the activity and its agent gets the session context
 * of the started activity, and the execution messages of the activity are pushed to the execution
 * message listener the client named (or polled by the client if it named none).
 */
public class DefaultRemoteActivityStarting extends AbstractSubService<DefaultRuntimeService> implements RemoteActivityStarting
{
	/**
	 * A call waiting for the start of an activity.
	 */
	protected static class Waiter
	{
		/** The execution message listener of the client, <code>null</code> if it polls. */
		protected final URI[] listener;

		/** The session of the start. */
		protected final SessionToken session;

		/** The session context of the started activity. */
		protected volatile SimpleSessionContext sessionContext;

		/** Why the start failed. */
		protected volatile Throwable failure;

		/**
		 * @param session
		 *            the session of the start
		 * @param listener
		 *            the execution message listener of the client, <code>null</code> if it polls
		 */
		protected Waiter(SessionToken session, URI[] listener)
		{
			this.session = session;
			// An empty array counts as no listener, meaning the client polls. The array is copied,
			// so later changes by the caller do not reach the waiter.
			this.listener = (null == listener || 0 == listener.length) ? null : listener.clone();
		}
	}

	/** The registry. */
	protected final Registry registry;

	/** The session factory of the runtime service. */
	protected final SessionFactory sessionFactory;

	/** The calls waiting for activities by activity and agent. */
	protected final Map<Pair<EBPInstanceReference, ClientQA>, Waiter> waiters;

	/** The session contexts of the started activities by their execution session IDs. */
	protected final Map<String, SimpleSessionContext> sessionContexts;

	/** Creates the session contexts. */
	protected RuntimeEnvironmentFactory runtimeEnvironmentFactory;

	/**
	 * @param runtimeService
	 *            the runtime service
	 * @param registry
	 *            the registry
	 * @param sessionFactory
	 *            the session factory of the runtime service
	 */
	public DefaultRemoteActivityStarting(DefaultRuntimeService runtimeService, Registry registry,
			SessionFactory sessionFactory)
	{
		super(new String[0], new String[] { "ExecutionManager" }, runtimeService);
		this.registry = registry;
		this.sessionFactory = sessionFactory;
		// A plain HashMap, so every access to it synchronizes on the map itself.
		this.waiters = new HashMap<Pair<EBPInstanceReference, ClientQA>, Waiter>();
		// Concurrent because it is read and pruned without the waiters lock.
		this.sessionContexts = new ConcurrentHashMap<String, SimpleSessionContext>();
	}

	/**
	 * @param runtimeEnvironmentFactory
	 *            creates the session contexts
	 */
	public void init(RuntimeEnvironmentFactory runtimeEnvironmentFactory)
	{
		this.runtimeEnvironmentFactory = runtimeEnvironmentFactory;
	}

	@Override
	public void shutdown(boolean emergency)
	{
		synchronized (waiters)
		{
			for (Waiter waiter : waiters.values())
			{
				// Calls still waiting are failed, so they throw instead of returning without a
				// session context. Because the map is cleared, later signals for these keys find
				// no waiter.
				waiter.failure = new InternalServiceException("The runtime service shuts down.");
			}
			waiters.clear();
		}
		sessionContexts.clear();
		super.shutdown(emergency);
	}

	/**
	 * The runtime service started the activity.
	 *
	 * @param activity
	 *            the activity
	 * @param agent
	 *            the agent executing it
	 * @param sessionContext
	 *            the session context of the activity
	 * @return the notification to push the execution messages of the activity to, <code>null</code>
	 *         if the client polls them
	 */
	public ExecutionMessageNotification signalActivation(EBPInstanceReference activity, ClientQA agent,
			SimpleSessionContext sessionContext)
	{
		// A context without a session ID is not kept, since nothing could look it up again.
		if (null != sessionContext.getSessionID())
		{
			sessionContexts.put(sessionContext.getSessionID(), sessionContext);
		}
		Waiter waiter;
		// Only the lookup holds the lock. The waiter's fields are volatile and are written outside
		// it.
		synchronized (waiters)
		{
			// No waiter means no call here is waiting for this activity and agent. Then only the
			// context is kept and null is returned, so the messages are polled.
			waiter = waiters.get(Pair.pair(activity, agent));
		}
		ExecutionMessageNotification ret = null;
		if (null != waiter)
		{
			// startOrResume sees this only if it arrives before the starting call at the execution
			// manager returns. The waiter is removed right after that call.
			waiter.sessionContext = sessionContext;
			if (null != waiter.listener)
			{
				try
				{
					// The listener is looked up in the session of the start.
					ret = registry.getService(waiter.session, waiter.listener, ExecutionMessageListener.class)
							.getExecutionMessageNotification();
				}
				catch (ServiceNotKnownException snke)
				{
					// An unreachable listener does not fail the start. The client has to poll
					// instead.
					String msg = "The execution message listener '%s' of activity '%s' is not available. Its messages are to be polled.";
					logger.log(Level.WARNING, String.format(msg, Arrays.toString(waiter.listener), activity), snke);
				}
			}
		}
		return ret;
	}

	/**
	 * The runtime service failed to start the activity.
	 *
	 * @param activity
	 *            the activity
	 * @param agent
	 *            the agent executing it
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
		}
	}

	@Override
	public SimpleSessionContext startActivity(SessionToken session, EBPInstanceReference activity,
			ExecutionMode executionMode, URI... exeMsgListener)
			throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException
	{
		return startOrResume(session, activity, executionMode, exeMsgListener, false);
	}

	@Override
	public SimpleSessionContext resumeActivity(SessionToken session, EBPInstanceReference activity,
			URI... exeMsgListener) throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException
	{
		return startOrResume(session, activity, null, exeMsgListener, true);
	}

	/**
	 * Returns the session context of an activity of the agent executed by the runtime service; an
	 * activity not running here yet is started (or resumed if it is suspended), its messages are to
	 * be polled then.
	 */
	@Override
	public SimpleSessionContext getSimpleSessionContext(SessionToken session, EBPInstanceReference activity,
			ExecutionMode executionMode) throws InvalidActivityStateException, InvalidInstanceStateException,
			WrongAgentException
	{
		// startOrResume calls sessionActive and sessionFinished again inside this pair.
		sessionActive(session);
		try
		{
			// An activity already running here with a known context is not started a second time.
			String sessionID = service.activityManager.getSessionID(session, activity);
			if (null != sessionID)
			{
				SimpleSessionContext ret = sessionContexts.get(sessionID);
				if (null != ret)
				{
					return ret;
				}
			}
			try
			{
				// No listener is passed, so the messages of an activity obtained this way are
				// polled.
				return startOrResume(session, activity, executionMode, null, false);
			}
			catch (InvalidActivityStateException iase)
			{
				// Only a suspended activity is retried as a resume. Any other preventing state is
				// rethrown.
				if (NodeState.NS_SUSPENDED != iase.getActivityState())
				{
					throw iase;
				}
				return startOrResume(session, activity, executionMode, null, true);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public Pair<Map<EBPInstanceReference, SimpleSessionContext>, Map<EBPInstanceReference, Throwable>> getSimpleSessionContexts(
			SessionToken session, Collection<EBPInstanceReference> activities, ExecutionMode executionMode)
	{
		Map<EBPInstanceReference, SimpleSessionContext> contexts = new HashMap<EBPInstanceReference, SimpleSessionContext>();
		Map<EBPInstanceReference, Throwable> failures = new HashMap<EBPInstanceReference, Throwable>();
		// A null collection gives two empty maps.
		if (null != activities)
		{
			for (EBPInstanceReference activity : activities)
			{
				try
				{
					// Each activity is tried on its own. A failure goes into the failures map and
					// does not stop the others.
					contexts.put(activity, getSimpleSessionContext(session, activity, executionMode));
				}
				catch (InvalidActivityStateException | InvalidInstanceStateException | WrongAgentException
						| RuntimeException e)
				{
					// An Error is not caught here and ends the whole call.
					failures.put(activity, e);
				}
			}
		}
		return new Pair<Map<EBPInstanceReference, SimpleSessionContext>, Map<EBPInstanceReference, Throwable>>(
				contexts, failures);
	}

	/**
	 * Starts or resumes the activity at its execution manager for the runtime service.
	 *
	 * @param session
	 *            the session of the call
	 * @param activity
	 *            the activity
	 * @param executionMode
	 *            the execution mode of a start
	 * @param exeMsgListener
	 *            the execution message listener of the client, none if it polls
	 * @param resume
	 *            whether the activity is resumed
	 * @return the session context of the activity
	 */
	protected SimpleSessionContext startOrResume(SessionToken session, EBPInstanceReference activity,
			ExecutionMode executionMode, URI[] exeMsgListener, boolean resume)
			throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException
	{
		sessionActive(session);
		try
		{
			URI[] ownURIs = getURIs();
			// The runtime service becomes the activity's runtime manager unless the activity
			// already names all of its URIs. For example, own URIs {u1, u2} against the activity's
			// {u1} replace them with {u1, u2}. This changes the passed reference.
			if (null == activity.getRuntimeManagerURIs() || 0 == activity.getRuntimeManagerURIs().length
					|| !Arrays.asList(activity.getRuntimeManagerURIs()).containsAll(Arrays.asList(ownURIs)))
			{
				activity.setRuntimeManagerURIs(ownURIs);
			}

			// The key must equal the pair that signalActivation and signalFailing look up, or the
			// start is never matched.
			ClientQA agent = new ClientQA(service.getTopLevelAgent(session));
			Pair<EBPInstanceReference, ClientQA> key = Pair.pair(activity, agent);
			Waiter waiter = new Waiter(session, exeMsgListener);
			synchronized (waiters)
			{
				// Only one start per activity and agent at a time. A concurrent second call fails
				// instead of replacing the first waiter.
				if (waiters.containsKey(key))
				{
					String msg = "The activity '%s' is already being started for agent '%s'.";
					throw new InvalidActivityStateException(String.format(msg, activity, agent));
				}
				waiters.put(key, waiter);
			}
			try
			{
				ActivityStarting activityStarting = registry
						.getService(session, activity.getExecutionManagerURIs(), ExecutionManager.class)
						.getActivityStarting();
				if (resume)
				{
					activityStarting.resumeActivity(session, activity);
				}
				else
				{
					activityStarting.startActivity(session, activity, executionMode);
				}
			}
			catch (ServiceNotKnownException snke)
			{
				String msg = "The execution manager '%s' of activity '%s' is not available.";
				throw new InternalServiceException(String.format(msg, Arrays.toString(activity.getExecutionManagerURIs()),
						activity), snke);
			}
			catch (AgentUnknownException aue)
			{
				String msg = "The agent '%s' is unknown at the runtime service '%s'.";
				throw new InternalServiceException(String.format(msg, aue.getAgent(), Arrays.toString(ownURIs)), aue);
			}
			finally
			{
				// The waiter is always removed, also when the start threw, so a later attempt is
				// not refused as already running.
				synchronized (waiters)
				{
					waiters.remove(key);
				}
			}

			// A signalled failure wins over a session context set before it.
			Throwable failure = waiter.failure;
			if (null != failure)
			{
				// Unchecked failures are rethrown as they are. Checked ones are wrapped because
				// this method cannot declare them.
				if (failure instanceof RuntimeException)
				{
					throw (RuntimeException) failure;
				}
				if (failure instanceof Error)
				{
					throw (Error) failure;
				}
				String msg = "The activity '%s' could not be %s.";
				throw new InternalServiceException(String.format(msg, activity, resume ? "resumed" : "started"), failure);
			}
			SimpleSessionContext ret = waiter.sessionContext;
			// Neither signal arrived while the start was running, which is reported as an invalid
			// activity state.
			if (null == ret)
			{
				String msg = "The activity '%s' was not %s by the runtime service.";
				throw new InvalidActivityStateException(String.format(msg, activity, resume ? "resumed" : "started"));
			}
			// Each successful start also drops the contexts of activities that have ended.
			removeTerminatedContexts();
			return ret;
		}
		finally
		{
			sessionFinished(session);
		}
	}

	/**
	 * Forgets the session contexts of activities that are not running any more.
	 */
	protected void removeTerminatedContexts()
	{
		// An ID counts as terminated once the activity manager returns no activity for it.
		sessionContexts.keySet().removeIf(id -> null == service.activityManager.getActivity(id));
	}
}
