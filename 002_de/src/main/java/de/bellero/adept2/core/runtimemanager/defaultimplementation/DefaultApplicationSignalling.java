package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.commonimplementation.SimpleApplicationSignalling;
import de.bellero.adept2.core.runtimemanager.messages.runtimemanager.ApplicationMessage;
import de.bellero.adept2.core.runtimemanager.messages.runtimemanager.CommitMessage;
import de.bellero.adept2.core.runtimemanager.messages.runtimemanager.RollbackMessage;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState.TerminatedState;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * The application signalling of the runtime manager. Besides passing the terminations of the
 * executable components on, it passes the messages of the runtime manager (commit, rollback) to the
 * running components and tells the registered
 * automatic resumers about activities their components suspended for a while. Messages and resumer
 * notifications are handled by a pool of signalling threads.
 */
public class DefaultApplicationSignalling extends SimpleApplicationSignalling
{
	/** The activities of the runtime manager. */
	protected final RTMgrActivityManager rtMgrActivityManager;

	/** The number of signalling threads. */
	protected final int poolSize;

	/** The registered automatic resumers. */
	protected final Set<AutomaticResumer> automaticResumers;

	/** The last message ID generated. */
	protected final AtomicLong lastMessageID;

	/** The signalling threads. */
	protected ExecutorService signallingPool;

	/**
	 * @param runtimeManager
	 *            the runtime manager
	 * @param registry
	 *            the registry
	 * @param activityManager
	 *            the activities of the runtime manager
	 * @param dataDirectory
	 *            the directory for failed terminations, <code>null</code> not to persist them
	 * @param poolSize
	 *            the number of signalling threads
	 * @throws ConfigurationException
	 *             if the directory for failed terminations cannot be created
	 */
	public DefaultApplicationSignalling(DefaultRuntimeManager runtimeManager, Registry registry,
			RTMgrActivityManager activityManager, String dataDirectory, int poolSize) throws ConfigurationException
	{
		super(runtimeManager, registry, activityManager, dataDirectory);
		this.rtMgrActivityManager = activityManager;
		this.poolSize = poolSize;
		// A copy-on-write set lets resumers be registered while applicationSuspended iterates over
		// them. The loop sees a snapshot and never gets a ConcurrentModificationException.
		this.automaticResumers = new CopyOnWriteArraySet<AutomaticResumer>();
		// Starts at 0, so the first generated ID is 1.
		this.lastMessageID = new AtomicLong();
	}

	@Override
	public void init(SessionFactory sessionFactory)
	{
		super.init(sessionFactory);
		// The pool exists only after init, so execute must not be called before it. At least one
		// thread is used even if poolSize is 0 or negative, e.g. Math.max(1, -2) = 1.
		signallingPool = ExecutorTools.createExecutor(Math.max(1, poolSize), "RtMgr-Signalling", logger, true);
	}

	@Override
	public void shutdown(boolean emergency)
	{
		// The pool is null if init never ran.
		if (null != signallingPool)
		{
			if (emergency)
			{
				// An emergency interrupts running tasks and drops queued ones. A normal shutdown
				// lets queued signals run first.
				signallingPool.shutdownNow();
			}
			else
			{
				signallingPool.shutdown();
			}
			// The pool has ended, or the wait is over, before the base class and the persisting
			// termination shut down.
			ExecutorTools.awaitTermination(signallingPool);
		}
		super.shutdown(emergency);
	}

	/**
	 * @return a new message ID, unique within the runtime manager
	 */
	public long generateMessageID()
	{
		// Atomic, so concurrent callers never get the same ID.
		return lastMessageID.incrementAndGet();
	}

	/**
	 * Passes a message to the executable component of a running activity (in a signalling thread).
	 *
	 * @param activity
	 *            the activity
	 * @param message
	 *            the message
	 */
	public void sendMessageToComponent(final EBPInstanceReference activity, final ApplicationMessage message)
	{
		// The executor is looked up in the calling thread. If the activity ends before the task
		// runs, the task still uses this executor.
		final ComponentExecutor executor = rtMgrActivityManager.getComponentExecutor(activity);
		if (null == executor)
		{
			String msg = "Cannot pass the message %s to the component of activity '%s': it is not (any more) running.";
			logger.info(String.format(msg, message, activity));
			return;
		}
		execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Only commit and rollback are handled; any other message is logged and
					// dropped.
					if (message instanceof CommitMessage)
					{
						executor.commit();
					}
					else if (message instanceof RollbackMessage)
					{
						executor.rollback();
					}
					else
					{
						String msg = "Unknown message %s for the component of activity '%s'. Ignoring it.";
						logger.warning(String.format(msg, message, activity));
					}
				}
				catch (RuntimeException re)
				{
					String msg = "The component of activity '%s' failed to handle the message %s.";
					logger.log(Level.WARNING, String.format(msg, activity, message), re);
				}
			}
		}, String.format("message %s for activity '%s'", message, activity));
	}

	/**
	 * @param automaticResumer
	 *            a resumer to tell about activities to resume
	 */
	public void registerAutomaticResumer(AutomaticResumer automaticResumer)
	{
		// A null resumer is ignored, and registering the same resumer twice keeps one entry.
		if (null != automaticResumer)
		{
			automaticResumers.add(automaticResumer);
		}
	}

	/**
	 * @param automaticResumer
	 *            a registered resumer
	 */
	public void deregisterAutomaticResumer(AutomaticResumer automaticResumer)
	{
		automaticResumers.remove(automaticResumer);
	}

	/**
	 * The application suspended the activity and asked to resume it after the given time.
	 *
	 * @param session
	 *            the session of the call
	 * @param sessionID
	 *            the ID of the execution session
	 * @param suspendTimeout
	 *            the time in milliseconds after which the activity is to be resumed,
	 *            <code>null</code> if it is not to be resumed automatically
	 * @throws UnknownSessionException
	 *             if the execution session is unknown
	 */
	public void applicationSuspended(SessionToken session, String sessionID, final Long suspendTimeout)
			throws UnknownSessionException
	{
		// Without a timeout this is a plain suspension, and no resumer is told.
		if (null == suspendTimeout)
		{
			applicationSuspended(session, sessionID);
			return;
		}
		// The resume delay is kept in the terminated state at the activity manager.
		TerminatedActivityState state = new TerminatedActivityState(TerminatedState.SUSPENDED, null, suspendTimeout,
				null, null, null);
		// An unknown session throws here, before any resumer is told. A refusal by the execution
		// manager does not stop the notifications.
		final EBPInstanceReference activity = terminate(session, sessionID, state,
				String.format("suspended (to resume in %,d ms)", suspendTimeout),
				(t, a, d) -> t.activitySuspended(session, a, d));
		// Every registered resumer gets its own task, and each decides itself whether the activity
		// is one of its work items.
		for (final AutomaticResumer resumer : automaticResumers)
		{
			execute(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						resumer.activitySuspended(activity, suspendTimeout.longValue());
					}
					catch (RuntimeException re)
					{
						String msg = "Could not tell the automatic resumer '%s' about the suspended activity '%s'.";
						logger.log(Level.WARNING, String.format(msg, resumer, activity), re);
					}
				}
			}, String.format("resuming activity '%s'", activity));
		}
	}

	/**
	 * Runs a task in a signalling thread.
	 *
	 * @param task
	 *            the task
	 * @param what
	 *            what the task does (for logs)
	 */
	protected void execute(Runnable task, String what)
	{
		try
		{
			// Tasks are rejected after the pool shut down. They are then dropped and logged, not
			// run in the caller's thread.
			signallingPool.execute(task);
		}
		catch (RejectedExecutionException ree)
		{
			String msg = "The runtime manager shuts down, dropping the signalling of %s.";
			logger.log(Level.INFO, String.format(msg, what), ree);
		}
	}
}
