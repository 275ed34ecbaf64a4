package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.commonimplementation.ActivityManager;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * The activity manager of the runtime manager: it additionally knows the component executor that
 * runs the executable component of each activity, through which the execution control and the
 * application signalling reach the component.
 */
public class RTMgrActivityManager extends ActivityManager
{
	/** The component executors of the activities. */
	protected final Map<EBPInstanceReference, ComponentExecutor> executors;

	/**
	 * @param registry
	 *            the registry to reach the activity state listeners
	 * @param runtimeManager
	 *            the runtime manager
	 * @param corePoolSize
	 *            the minimum number of threads notifying the activity state listeners
	 * @param maxPoolSize
	 *            the maximum number of threads notifying the activity state listeners
	 */
	public RTMgrActivityManager(Registry registry, DefaultRuntimeManager runtimeManager, int corePoolSize,
			int maxPoolSize)
	{
		super(registry, runtimeManager, corePoolSize, maxPoolSize);
		// A plain HashMap guarded by the inherited rwLock: writes under the write lock, reads
		// under the read lock.
		this.executors = new HashMap<EBPInstanceReference, ComponentExecutor>();
	}

	/**
	 * The component of the activity is initialised by the given executor.
	 *
	 * @param session
	 *            the session starting the activity
	 * @param activity
	 *            the activity
	 * @param executionSessionID
	 *            the ID of the execution session
	 * @param guiContext
	 *            the GUI context of the activity, may be <code>null</code>
	 * @param executor
	 *            the component executor
	 */
	public void activityInitialising(SessionToken session, EBPInstanceReference activity, String executionSessionID,
			GUIContext guiContext, ComponentExecutor executor)
	{
		Lock writeLock = rwLock.writeLock();
		writeLock.lock();
		try
		{
			// The base registration and the executor are added under one write lock, so
			// getComponentExecutor never runs between the two.
			super.activityInitialising(session, activity, executionSessionID, guiContext);
			executors.put(activity, executor);
		}
		finally
		{
			writeLock.unlock();
		}
	}

	@Override
	public void activityTerminated(SessionToken session, EBPInstanceReference activity, TerminatedActivityState state)
	{
		Lock writeLock = rwLock.writeLock();
		writeLock.lock();
		try
		{
			// The executor is dropped before the termination is passed on. From here on
			// getComponentExecutor returns null, and the base class is called after the lock is
			// released.
			executors.remove(activity);
		}
		finally
		{
			writeLock.unlock();
		}
		super.activityTerminated(session, activity, state);
	}

	/**
	 * @param activity
	 *            the activity
	 * @return the executor running the component of the activity, <code>null</code> if the activity
	 *         is not (any more) running
	 */
	public ComponentExecutor getComponentExecutor(EBPInstanceReference activity)
	{
		Lock readLock = rwLock.readLock();
		readLock.lock();
		try
		{
			// Null if the activity was never initialised or has terminated.
			return executors.get(activity);
		}
		finally
		{
			readLock.unlock();
		}
	}
}
