package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.commonimplementation.AbstractExecutionControlManager;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;

import java.util.logging.Level;

/**
 * The execution control of the runtime manager: it passes the requests to the executable
 * component of the activity through its component executor. An activity that does not end after it
 * was asked to abort is stopped (its threads are interrupted) and failed.
 */
public class DefaultExecutionControlManager extends AbstractExecutionControlManager
{
	/** The state of an activity failed because it did not respond to an abort. */
	protected static final String STATE_COMPONENT_STOPPED = "ADEPT2:RuntimeManager:ComponentStopped";

	/** The error code of an activity failed because it did not respond to an abort. */
	protected static final long ERROR_COMPONENT_STOPPED = 666666L;

	/** The activities of the runtime manager. */
	protected final RTMgrActivityManager rtMgrActivityManager;

	/** The registry. */
	protected final Registry registry;

	/** The total time a component may take to react on a termination request, in milliseconds. */
	protected final long terminationTimeout;

	/** Reports a stopped activity as failed. */
	protected final DefaultApplicationSignalling applicationSignalling;

	/**
	 * @param runtimeManager
	 *            the runtime manager
	 * @param registry
	 *            the registry
	 * @param activityManager
	 *            the activities of the runtime manager
	 * @param terminationTimeout
	 *            the total time in milliseconds a component may take to react on a termination
	 *            request; a third of it is waited for an aborted component before it is stopped, a
	 *            third for its threads to end
	 * @param applicationSignalling
	 *            reports stopped activities as failed
	 */
	public DefaultExecutionControlManager(DefaultRuntimeManager runtimeManager, Registry registry,
			RTMgrActivityManager activityManager, long terminationTimeout, DefaultApplicationSignalling applicationSignalling)
	{
		super(runtimeManager, activityManager);
		this.rtMgrActivityManager = activityManager;
		this.registry = registry;
		this.terminationTimeout = terminationTimeout;
		this.applicationSignalling = applicationSignalling;
	}

	/**
	 * @param activity
	 *            the activity
	 * @return the executor running the component of the activity
	 * @throws IllegalArgumentException
	 *             if the activity is not running (any more)
	 */
	protected ComponentExecutor getExecutorOrThrow(EBPInstanceReference activity)
	{
		// Null when the activity has no executor registered; every request then throws.
		ComponentExecutor ret = rtMgrActivityManager.getComponentExecutor(activity);
		if (null == ret)
		{
			String msg = "The component of activity '%s' is not (any more) running.";
			throw new IllegalArgumentException(String.format(msg, activity));
		}
		return ret;
	}

	/**
	 * Logs the answer of the component to a request.
	 *
	 * @param activity
	 *            the activity
	 * @param request
	 *            the request
	 * @param accepted
	 *            whether the component accepted it
	 */
	protected void logAnswer(EBPInstanceReference activity, String request, boolean accepted)
	{
		if (!accepted)
		{
			String msg = "The component of activity '%s' declined the request to %s.";
			logger.info(String.format(msg, activity, request));
		}
		else if (logger.isLoggable(Level.FINER))
		{
			String msg = "The component of activity '%s' accepted the request to %s.";
			logger.finer(String.format(msg, activity, request));
		}
	}

	@Override
	protected void sendSuspendMessage(SessionToken session, EBPInstanceReference activity)
	{
		logAnswer(activity, "suspend", getExecutorOrThrow(activity).suspend());
	}

	@Override
	protected void sendCloseMessage(SessionToken session, EBPInstanceReference activity)
	{
		logAnswer(activity, "finish", getExecutorOrThrow(activity).close());
	}

	@Override
	protected void sendResetMessage(SessionToken session, EBPInstanceReference activity)
	{
		logAnswer(activity, "reset", getExecutorOrThrow(activity).reset());
	}

	@Override
	protected void sendKillMessage(SessionToken session, EBPInstanceReference activity)
	{
		// No answer to log. killActivity() follows up if the component does not end.
		getExecutorOrThrow(activity).kill();
	}

	@Override
	protected void sendSignalMessage(SessionToken session, EBPInstanceReference activity, int signal)
	{
		logAnswer(activity, "handle signal " + signal, getExecutorOrThrow(activity).signal(signal));
	}

	@Override
	protected void killActivity(SessionToken parentSession, EBPInstanceReference activity)
	{
		// Negative timeouts wait zero. For example, 9000 ms waits 3000 ms for the aborted
		// activity, then gives its threads 3000 ms.
		long wait = Math.max(0L, terminationTimeout / 3);
		boolean terminated = false;
		try
		{
			ActivityState state = activityManager.waitForTermination(parentSession, activity, wait);
			// On a timeout the returned state is not terminated and the component is stopped.
			terminated = isTerminated(state);
		}
		catch (InterruptedException ie)
		{
			String msg = "Interrupted while waiting for the aborted activity '%s'. Stopping it immediately.";
			logger.info(String.format(msg, activity));
			// The flag is restored, and stopping proceeds at once without further waiting.
			Thread.currentThread().interrupt();
		}

		if (!terminated)
		{
			// Looked up after the wait; either may be null by then, and each step below is done
			// only if its value is still there.
			ComponentExecutor executor = rtMgrActivityManager.getComponentExecutor(activity);
			String sessionID = activityManager.getSessionID(parentSession, activity);
			if (null != executor)
			{
				String msg = "The component of activity '%s' did not respond to an abort. Stopping its threads.";
				logger.info(String.format(msg, activity));
				// Stopping sets the killed flag, so a component that now ends with an exception
				// reports the stopped state itself. The failure report below then finds the
				// session ended.
				executor.stop(wait);
			}
			if (null != sessionID)
			{
				String msg = String.format("The component of activity '%s' did not respond to an abort. The activity will be set to failed.",
						activity);
				logger.info(msg);
				try
				{
					// The failure is reported in a child session of the parent session.
					applicationSignalling.applicationFailed(getChildSession(parentSession), sessionID, msg,
							STATE_COMPONENT_STOPPED, ERROR_COMPONENT_STOPPED);
				}
				catch (UnknownSessionException use)
				{
					msg = "The execution session '%s' of activity '%s' terminated meanwhile; it is not set to failed.";
					logger.log(Level.FINE, String.format(msg, sessionID, activity), use);
				}
			}
		}
	}
}
