package de.bellero.adept2.core.runtimemanager.commonimplementation;

import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.model.runtimeenvironment.ActivityState.State;
import de.bellero.adept2.util.types.SerialisablePair;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * The execution control of a runtime manager (or runtime service) over the activities its activity
 * manager knows. The requests (suspend, close, reset, kill and signals) are passed on to the
 * application executing the activity by the <code>send...Message</code> methods of the subclass;
 * this class checks that the activity is running and allows the request (its execution control
 * properties), marks it as terminating and escalates an abort: the activity is asked to close, and
 * if it does not terminate within the time to respond it is killed.
 */
public abstract class AbstractExecutionControlManager extends AbstractSubService<AbstractAuthenticatedService>
		implements ExecutionControlManager
{
	/** The activities of the runtime manager. */
	protected final ActivityManager activityManager;

	/** The session factory of the runtime manager, set by {@link #init(SessionFactory)}. */
	protected SessionFactory sessionFactory;

	/**
	 * @param service
	 *            the runtime manager (or runtime service)
	 * @param activityManager
	 *            the activities of the runtime manager
	 */
	public AbstractExecutionControlManager(AbstractAuthenticatedService service, ActivityManager activityManager)
	{
		super(service);
		// The activity manager is shared with the runtime manager and is the source of all
		// activity states used here.
		this.activityManager = activityManager;
	}

	/**
	 * Sets the session factory of the runtime manager.
	 *
	 * @param sessionFactory
	 *            the session factory
	 */
	public void init(SessionFactory sessionFactory)
	{
		// Must run before getChildSession is used; until then sessionFactory is null.
		this.sessionFactory = sessionFactory;
	}

	/**
	 * Asks the application of the activity to suspend.
	 *
	 * @param session
	 *            the session of the request
	 * @param activity
	 *            the activity
	 */
	protected abstract void sendSuspendMessage(SessionToken session, EBPInstanceReference activity);

	/**
	 * Asks the application of the activity to finish (close).
	 *
	 * @param session
	 *            the session of the request
	 * @param activity
	 *            the activity
	 */
	protected abstract void sendCloseMessage(SessionToken session, EBPInstanceReference activity);

	/**
	 * Asks the application of the activity to reset.
	 *
	 * @param session
	 *            the session of the request
	 * @param activity
	 *            the activity
	 */
	protected abstract void sendResetMessage(SessionToken session, EBPInstanceReference activity);

	/**
	 * Asks the application of the activity to abort at once.
	 *
	 * @param session
	 *            the session of the request
	 * @param activity
	 *            the activity
	 */
	protected abstract void sendKillMessage(SessionToken session, EBPInstanceReference activity);

	/**
	 * Sends a signal to the application of the activity.
	 *
	 * @param session
	 *            the session of the request
	 * @param activity
	 *            the activity
	 * @param signal
	 *            the signal
	 */
	protected abstract void sendSignalMessage(SessionToken session, EBPInstanceReference activity, int signal);

	/**
	 * Ends an activity that was asked to abort: if it does not terminate in time, it is stopped and
	 * failed.
	 *
	 * @param parentSession
	 *            the session of the request
	 * @param activity
	 *            the activity
	 */
	protected abstract void killActivity(SessionToken parentSession, EBPInstanceReference activity);

	/**
	 * @param parentSession
	 *            a session
	 * @return a new child session of it, called by the runtime manager
	 */
	protected SessionToken getChildSession(SessionToken parentSession)
	{
		// The child session is bound to the URIs of this runtime manager.
		return sessionFactory.getChildSession(parentSession, getURIs());
	}

	/**
	 * @param activity
	 *            the activity
	 * @return the execution context of the running activity
	 * @throws IllegalArgumentException
	 *             if the activity is not executed (any more)
	 */
	protected ExecutionContext getExecutionContextOrThrow(EBPInstanceReference activity)
	{
		// Null means the activity manager does not execute the activity. Callers that need a
		// running activity get an IllegalArgumentException, which abortActivity treats as already
		// terminated.
		ExecutionContext ret = activityManager.getExecutionContext(activity);
		if (null == ret)
		{
			String msg = "The activity '%s' is not (any more) executed by the runtime manager '%s'.";
			throw new IllegalArgumentException(String.format(msg, activity, Arrays.toString(getURIs())));
		}
		return ret;
	}

	/**
	 * @param state
	 *            a state, may be <code>null</code>
	 * @return whether the state is that of a terminated (or unknown) activity
	 */
	protected static boolean isTerminated(ActivityState state)
	{
		// Null counts as terminated, so an activity the manager no longer knows is treated as
		// ended.
		return (null == state) || (State.TERMINATED == state.getState());
	}

	@Override
	public ExecutionControlProperties getExecutionControlProperties(SessionToken session, EBPInstanceReference activity)
	{
		// Every public method brackets its work with sessionActive and sessionFinished in try and
		// finally, so the session is released even when an exception is thrown.
		sessionActive(session);
		try
		{
			return getExecutionContextOrThrow(activity).getEBPInstance().getExecutionControlProperties();
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public void suspendActivity(SessionToken session, EBPInstanceReference activity, boolean propagate)
	{
		sessionActive(session);
		try
		{
			ExecutionControlProperties ecp = getExecutionContextOrThrow(activity).getEBPInstance()
					.getExecutionControlProperties();
			// Null properties impose no restriction. Only an explicit refusal stops the request;
			// it is logged and dropped without an exception.
			if (null != ecp && !ecp.isSuspensible())
			{
				String msg = "The activity '%s' cannot be suspended: it is not suspensible.";
				logger.info(String.format(msg, activity));
				return;
			}
			// The activity is marked as terminating before the message goes out, so the mark is in
			// place by the time the application reacts.
			activityManager.activityTerminating(activity);
			logger.fine(String.format("Asking activity '%s' to suspend.", activity));
			sendSuspendMessage(session, activity);
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public void finishActivity(SessionToken session, EBPInstanceReference activity)
	{
		sessionActive(session);
		try
		{
			ExecutionControlProperties ecp = getExecutionContextOrThrow(activity).getEBPInstance()
					.getExecutionControlProperties();
			// Same rule as for suspending: only an explicit non-closable property stops the
			// request.
			if (null != ecp && !ecp.isClosable())
			{
				String msg = "The activity '%s' cannot be finished: it is not closable.";
				logger.info(String.format(msg, activity));
				return;
			}
			activityManager.activityTerminating(activity);
			logger.fine(String.format("Asking activity '%s' to finish.", activity));
			sendCloseMessage(session, activity);
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public void resetActivity(SessionToken session, EBPInstanceReference activity)
	{
		sessionActive(session);
		try
		{
			ExecutionControlProperties ecp = getExecutionContextOrThrow(activity).getEBPInstance()
					.getExecutionControlProperties();
			// Same rule as for suspending: only an explicit non-resettable property stops the
			// request.
			if (null != ecp && !ecp.isResettable())
			{
				String msg = "The activity '%s' cannot be reset: it is not resettable.";
				logger.info(String.format(msg, activity));
				return;
			}
			activityManager.activityTerminating(activity);
			logger.fine(String.format("Asking activity '%s' to reset.", activity));
			sendResetMessage(session, activity);
		}
		finally
		{
			sessionFinished(session);
		}
	}

	/**
	 * Aborts the activity: with time to respond it is first asked to close (if it is closable) and
	 * given that time to terminate; if it has not terminated then, it is killed.
	 */
	@Override
	public boolean abortActivity(SessionToken session, EBPInstanceReference activity, long timeToRespond,
			boolean propagate)
	{
		sessionActive(session);
		try
		{
			ExecutionControlProperties ecp = getExecutionContextOrThrow(activity).getEBPInstance()
					.getExecutionControlProperties();
			// False means the activity has not ended yet, and it will be killed below.
			boolean ret = false;
			try
			{
				// Closing is tried only with a positive time to respond and when closing is
				// allowed or unrestricted. With zero or a negative time the activity is killed at
				// once.
				if (timeToRespond > 0 && (null == ecp || ecp.isClosable()))
				{
					logger.fine(String.format("Asking activity '%s' to finish since it is aborted.", activity));
					sendCloseMessage(session, activity);
					// Waits at most timeToRespond; a null state from the wait counts as
					// terminated.
					ret = isTerminated(activityManager.waitForTermination(session, activity, timeToRespond));
				}
			}
			catch (InterruptedException ie)
			{
				String msg = "Interrupted while waiting for activity '%s' to finish. Aborting it immediately.";
				logger.info(String.format(msg, activity));
				// Restores the interrupt flag so callers still see the interruption. ret stays
				// false, so the kill follows.
				Thread.currentThread().interrupt();
			}
			catch (IllegalArgumentException iae)
			{
				// not running any more
				ret = true;
			}

			if (!ret)
			{
				logger.fine(String.format("Aborting activity '%s'.", activity));
				try
				{
					// A failed kill message is tolerated; killActivity below runs in any case.
					sendKillMessage(session, activity);
				}
				catch (IllegalArgumentException iae)
				{
					String msg = "Activity '%s' could not be asked to abort; probably it terminated meanwhile.";
					logger.log(Level.FINE, String.format(msg, activity), iae);
				}
				killActivity(session, activity);
				// The result is true only if the activity manager now reports the activity as
				// terminated or no longer knows it.
				ret = isTerminated(activityManager.getActivityState(session, activity));
			}
			return ret;
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public void sendSignalToActivity(SessionToken session, EBPInstanceReference activity, int signal)
	{
		sessionActive(session);
		try
		{
			// Only checks that the activity is executed; otherwise IllegalArgumentException
			// reaches the caller and no signal is recorded or sent.
			getExecutionContextOrThrow(activity);
			// The signal is recorded at the activity manager before the application gets it.
			activityManager.signalSent(activity, signal);
			logger.fine(String.format("Sending signal %d to activity '%s'.", Integer.valueOf(signal), activity));
			sendSignalMessage(session, activity, signal);
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public ActivityState getActivityState(SessionToken session, EBPInstanceReference activity)
	{
		sessionActive(session);
		try
		{
			// The query methods skip the running check and leave an unknown activity to the
			// activity manager.
			return activityManager.getActivityState(session, activity);
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public Map<EBPInstanceReference, ActivityState> getActivities(SessionToken session, State... states)
	{
		sessionActive(session);
		try
		{
			return activityManager.getActivities(session, states);
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public RemoteIterator<List<SerialisablePair<EBPInstanceReference, ActivityState>>> getActivitiesIterator(
			SessionToken session, State... states)
	{
		sessionActive(session);
		try
		{
			return activityManager.getActivitiesIterator(session, states);
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public Map<EBPInstanceReference, ActivityState> getAllActivities(SessionToken session, State... states)
	{
		sessionActive(session);
		try
		{
			return activityManager.getAllActivities(session, states);
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public RemoteIterator<List<SerialisablePair<EBPInstanceReference, ActivityState>>> getAllActivitiesIterator(
			SessionToken session, State... states)
	{
		sessionActive(session);
		try
		{
			return activityManager.getAllActivitiesIterator(session, states);
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public ActivityState waitForTermination(SessionToken session, EBPInstanceReference activity, long timeToRespond)
			throws InterruptedException
	{
		sessionActive(session);
		try
		{
			return activityManager.waitForTermination(session, activity, timeToRespond);
		}
		finally
		{
			sessionFinished(session);
		}
	}
}
