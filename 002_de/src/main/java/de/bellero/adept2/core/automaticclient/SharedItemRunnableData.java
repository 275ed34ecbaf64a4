package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.util.threading.executor.ScheduledObjectOneWorkExecutor;

import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * The data the tasks executing the work items of the automatic client share: the runtime manager
 * the activities are executed at and its availability, the services to reach the execution
 * managers, the running items and the executor of the tasks (to retry an item later). The runtime
 * manager logon handler keeps the availability of the runtime manager up to date; a task that finds
 * the agent unknown at the runtime manager asks it to log on again.
 */
public class SharedItemRunnableData
{
	/** The logger of the automatic client. */
	protected final Logger logger;

	/** The URIs of the runtime manager the activities are executed at. */
	protected final URI[] runtimeManagerURIs;

	/** The registry. */
	protected final Registry registry;

	/** The worklist handler of the automatic client. */
	protected final WorklistHandler worklistHandler;

	/** The items being executed. */
	protected final LimitedCollection<ClientWorklistItem> runningActivities;

	/** The executor of the tasks, <code>null</code> if another one is used. */
	protected final ScheduledObjectOneWorkExecutor<WorklistItem> oneWorkExecutor;

	/** The time in milliseconds between two checks of the runtime manager; also the delay of retries. */
	protected final long runtimeManagerPollRate;

	/** Guards the state of the runtime manager. */
	protected final ReentrantLock stateLock;

	/** Signalled when a logon at the runtime manager is required. */
	protected final Condition logonRequest;

	/** The state (the time of the last successful ping) of the runtime manager. */
	protected long lastRuntimeManagerState;

	/** Whether the runtime manager is available. */
	protected boolean runtimeManagerAvailable;

	/** Whether the agent has to log on at the runtime manager again. */
	protected boolean logonRequired;

	/**
	 * @param logger
	 *            the logger of the automatic client
	 * @param lastRuntimeManagerState
	 *            the state (time of the last ping) of the runtime manager
	 * @param runtimeManagerURIs
	 *            the URIs of the runtime manager the activities are executed at
	 * @param registry
	 *            the registry
	 * @param worklistHandler
	 *            the worklist handler of the automatic client
	 * @param runningActivities
	 *            the items being executed
	 * @param oneWorkExecutor
	 *            the executor of the tasks, <code>null</code> if another one is used
	 * @param runtimeManagerPollRate
	 *            the time in milliseconds between two checks of the runtime manager
	 */
	public SharedItemRunnableData(Logger logger, long lastRuntimeManagerState, URI[] runtimeManagerURIs,
			Registry registry, WorklistHandler worklistHandler, LimitedCollection<ClientWorklistItem> runningActivities,
			ScheduledObjectOneWorkExecutor<WorklistItem> oneWorkExecutor, long runtimeManagerPollRate)
	{
		this.logger = logger;
		this.lastRuntimeManagerState = lastRuntimeManagerState;
		// Copied here and in the getter, so changes to the caller's array or a returned array
		// never reach the shared URIs.
		this.runtimeManagerURIs = (null == runtimeManagerURIs) ? null : runtimeManagerURIs.clone();
		this.registry = registry;
		this.worklistHandler = worklistHandler;
		this.runningActivities = runningActivities;
		this.oneWorkExecutor = oneWorkExecutor;
		this.runtimeManagerPollRate = runtimeManagerPollRate;
		this.stateLock = new ReentrantLock();
		this.logonRequest = stateLock.newCondition();
		// Starts as available, so tasks run before the logon handler's first ping.
		this.runtimeManagerAvailable = true;
		this.logonRequired = false;
	}

	/** @return the logger of the automatic client */
	public Logger getLogger()
	{
		return logger;
	}

	/** @return the URIs of the runtime manager the activities are executed at */
	public URI[] getRuntimeManagerURIs()
	{
		return (null == runtimeManagerURIs) ? null : runtimeManagerURIs.clone();
	}

	/** @return the registry */
	public Registry getRegistry()
	{
		return registry;
	}

	/** @return the worklist handler of the automatic client */
	public WorklistHandler getWorklistHandler()
	{
		return worklistHandler;
	}

	/** @return the items being executed */
	public LimitedCollection<ClientWorklistItem> getRunningActivities()
	{
		return runningActivities;
	}

	/** @return the executor of the tasks, <code>null</code> if another one is used */
	public ScheduledObjectOneWorkExecutor<WorklistItem> getOneWorkExecutor()
	{
		return oneWorkExecutor;
	}

	/** @return the time in milliseconds between two checks of the runtime manager */
	public long getRuntimeManagerPollRate()
	{
		return runtimeManagerPollRate;
	}

	/**
	 * @return the state (time of the last successful ping) of the runtime manager
	 */
	public long getLastRuntimeManagerState()
	{
		// A plain long field may be read torn while another thread writes it; the lock prevents
		// that.
		stateLock.lock();
		try
		{
			return lastRuntimeManagerState;
		}
		finally
		{
			stateLock.unlock();
		}
	}

	/**
	 * @return whether the runtime manager is available
	 */
	public boolean isRuntimeManagerAvailable()
	{
		stateLock.lock();
		try
		{
			return runtimeManagerAvailable;
		}
		finally
		{
			stateLock.unlock();
		}
	}

	/**
	 * The runtime manager answered and the agent is logged on.
	 *
	 * @param state
	 *            the state (time of the ping) of the runtime manager
	 */
	public void runtimeManagerAvailable(long state)
	{
		stateLock.lock();
		try
		{
			// State and availability change together under the lock, so readers never see one
			// without the other.
			lastRuntimeManagerState = state;
			runtimeManagerAvailable = true;
		}
		finally
		{
			stateLock.unlock();
		}
	}

	/**
	 * The runtime manager did not answer.
	 */
	public void runtimeManagerUnavailable()
	{
		stateLock.lock();
		try
		{
			runtimeManagerAvailable = false;
		}
		finally
		{
			stateLock.unlock();
		}
	}

	/**
	 * The agent is not (any more) known at the runtime manager: it has to log on again.
	 */
	public void requireLogon()
	{
		stateLock.lock();
		try
		{
			logonRequired = true;
			// The flag stays set until awaitLogonRequest consumes it. A request made while the
			// handler is pinging is therefore not lost.
			logonRequest.signalAll();
		}
		finally
		{
			stateLock.unlock();
		}
	}

	/**
	 * Waits until a logon at the runtime manager is required or the time is over, and resets the
	 * request.
	 *
	 * @param timeout
	 *            the maximum time to wait in milliseconds
	 * @return whether a logon is required
	 * @throws InterruptedException
	 *             if interrupted while waiting
	 */
	public boolean awaitLogonRequest(long timeout) throws InterruptedException
	{
		stateLock.lock();
		try
		{
			// 500 ms becomes 500,000,000 ns; a negative timeout waits like 0, which only reads and
			// resets the flag.
			long nanos = TimeUnit.MILLISECONDS.toNanos(Math.max(0L, timeout));
			// The loop covers spurious wake-ups; awaitNanos returns the time left, 0 or less once
			// it is over.
			while (!logonRequired && 0L < nanos)
			{
				nanos = logonRequest.awaitNanos(nanos);
			}
			boolean ret = logonRequired;
			// Several requests before the handler wakes collapse into one logon. If the wait is
			// interrupted, this reset is skipped and the request stays set.
			logonRequired = false;
			return ret;
		}
		finally
		{
			stateLock.unlock();
		}
	}
}
