package de.bellero.adept2.core.subprocessmanager.defaultimplementation;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.collection.EmptyRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.model.runtimeenvironment.ActivityState.State;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState.TerminatedState;
import de.bellero.adept2.util.types.SerialisablePair;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

/**
 * The execution control of the subprocess manager. A subprocess activity (LWP) runs as long as its
 * sub-instances run, so the requests are passed on to the sub-instances: a suspension suspends them
 * (the LWP is suspended when they are), an abort stops and aborts them and fails the LWP. The state
 * of an LWP is its node state in the super-instance. Sub-instances cannot be finished, reset or
 * signalled from outside; such requests are logged and ignored. The subprocess manager keeps no
 * list of running LWPs, so it reports none.
 */
public class SubprocessExecutionControlManager extends AbstractSubService<DefaultSubprocessManager>
		implements ExecutionControlManager
{
	/** The state of an LWP failed because it was aborted. */
	protected static final String STATE_ABORTED = "ADEPT2:SubprocessManager:AbortActivity";

	/** The error code of an LWP failed because it was aborted. */
	protected static final long ERROR_ABORTED = 1600008L;

	/** The interval in milliseconds in which the state of an LWP is checked while waiting for its termination. */
	protected static final long POLL_INTERVAL = 250L;

	/** The registry. */
	protected final Registry registry;

	/** The subprocess manager. */
	protected final DefaultSubprocessManager subprocessManager;

	/** The session factory of the subprocess manager. */
	protected SessionFactory sessionFactory;

	/**
	 * @param subprocessManager
	 *            the subprocess manager
	 * @param registry
	 *            the registry
	 */
	public SubprocessExecutionControlManager(DefaultSubprocessManager subprocessManager, Registry registry)
	{
		super(new String[0], new String[] { "ExecutionManager", "ProcessManager" }, subprocessManager);
		this.registry = registry;
		this.subprocessManager = subprocessManager;
	}

	/**
	 * @param sessionFactory
	 *            the session factory of the subprocess manager
	 */
	protected void init(SessionFactory sessionFactory)
	{
		this.sessionFactory = sessionFactory;
	}

	/**
	 * @param parentSession
	 *            a session
	 * @return a new child session of it, called by the subprocess manager
	 */
	protected SessionToken childSession(SessionToken parentSession)
	{
		// Every call creates a new child session. The methods below ask for a fresh one per
		// service call.
		return sessionFactory.getChildSession(parentSession, getURIs());
	}

	/**
	 * @param session
	 *            the session
	 * @param activity
	 *            the LWP
	 * @return the execution manager of the super-instance
	 */
	protected ExecutionManager getSuperExecutionManager(SessionToken session, EBPInstanceReference activity)
	{
		try
		{
			return registry.getService(session, activity.getExecutionManagerURIs(), ExecutionManager.class);
		}
		catch (ServiceNotKnownException snke)
		{
			String msg = "The execution manager of the super-instance '%s' of LWP '%s' is not available.";
			throw new InternalServiceException(String.format(msg, activity.getInstanceID(), activity), snke);
		}
	}

	/**
	 * @param session
	 *            the session
	 * @param activity
	 *            the LWP
	 * @return the super-instance of the LWP
	 */
	protected Instance getSuperInstance(SessionToken session, EBPInstanceReference activity)
	{
		ExecutionManager em = getSuperExecutionManager(session, activity);
		try
		{
			// The super-instance's execution manager names the process manager that holds the
			// instance.
			URI[] processManager = em.getProcessManager(session, activity.getInstanceID());
			return registry.getService(session, processManager, ProcessManager.class).getInstanceManager()
					.getInstance(session, activity.getInstanceID());
		}
		catch (ServiceNotKnownException snke)
		{
			String msg = "The process manager of the super-instance '%s' of LWP '%s' is not available.";
			throw new InternalServiceException(String.format(msg, activity.getInstanceID(), activity), snke);
		}
	}

	/**
	 * @param session
	 *            the session
	 * @return the instance control of the execution manager of the sub-instances
	 */
	protected InstanceControl getSubInstanceControl(SessionToken session)
	{
		try
		{
			// Looked up by service type, not by the LWP's URIs, which name the execution manager
			// of the super-instance.
			return registry.getServiceOfType(session, "ExecutionManager", ExecutionManager.class).getInstanceControl();
		}
		catch (ServiceNotKnownException snke)
		{
			throw new InternalServiceException("The execution manager of the sub-instances is not available.", snke);
		}
	}

	/**
	 * @param session
	 *            the session
	 * @param activity
	 *            the LWP
	 * @return the sub-instances of the LWP that are not forked
	 */
	protected Collection<UUID> getSubInstances(SessionToken session, EBPInstanceReference activity)
	{
		try
		{
			// Forked sub-instances are left out, so suspendActivity does not touch them.
			return subprocessManager.getNonForkedSubprocessInstancesForLWP(session, activity);
		}
		catch (ServiceNotKnownException snke)
		{
			String msg = "The services controlling the sub-instances of LWP '%s' are not available.";
			throw new InternalServiceException(String.format(msg, activity), snke);
		}
	}

	@Override
	public ExecutionControlProperties getExecutionControlProperties(SessionToken session, EBPInstanceReference activity)
	{
		sessionActive(session);
		try
		{
			Instance instance = getSuperInstance(childSession(session), activity);
			return instance.getTemplate().getNode(activity.getNodeID()).getExecutableBusinessProcess()
					.getExecutionControlProperties();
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
			// The instance control is looked up once and used for every sub-instance.
			InstanceControl subInstanceControl = getSubInstanceControl(childSession(session));
			for (UUID subInstance : getSubInstances(childSession(session), activity))
			{
				try
				{
					// propagate is passed on unchanged. false only means this one sub-instance was
					// not suspended.
					boolean suspended = subInstanceControl.suspendInstance(childSession(session), subInstance, propagate);
					String msg = "Sub-instance %s of LWP '%s' %s.";
					logger.fine(String.format(msg, subInstance, activity, suspended ? "suspended" : "not suspended"));
				}
				catch (InvalidInstanceStateException iise)
				{
					String msg = "Sub-instance %s of LWP '%s' cannot be suspended in state '%s'.";
					logger.log(Level.INFO, String.format(msg, subInstance, activity, iise.getPreventingState()), iise);
				}
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public void finishActivity(SessionToken session, EBPInstanceReference activity)
	{
		// Returns normally, so only the log shows that the request had no effect.
		String msg = "The LWP '%s' cannot be finished on request; it finishes when its sub-instances finished. Ignoring the request.";
		logger.info(String.format(msg, activity));
	}

	@Override
	public void resetActivity(SessionToken session, EBPInstanceReference activity)
	{
		String msg = "The LWP '%s' cannot be reset; its sub-instances have no reset. Ignoring the request.";
		logger.info(String.format(msg, activity));
	}

	/**
	 * Aborts the sub-instances of the LWP and fails the LWP.
	 */
	@Override
	public boolean abortActivity(SessionToken session, EBPInstanceReference activity, long timeToRespond,
			boolean propagate)
	{
		sessionActive(session);
		try
		{
			SessionToken subSession = childSession(session);
			// Both are resolved before anything is failed. An unreachable service raises
			// InternalServiceException and the LWP stays as it is.
			ExecutionManager superEM = getSuperExecutionManager(subSession, activity);
			Instance superInstance = getSuperInstance(subSession, activity);
			DataContainer container;
			try
			{
				container = subprocessManager.getDataContainer(subSession, superInstance, activity.getNodeID(), superEM);
			}
			catch (ServiceNotKnownException snke)
			{
				String msg = "The data manager of the super-instance '%s' of LWP '%s' is not available.";
				throw new InternalServiceException(String.format(msg, activity.getInstanceID(), activity), snke);
			}
			// The same text is logged and handed to failLWP as the error message, together with
			// the fixed abort state and error code.
			String msg = String.format("The LWP '%s' was aborted.", activity);
			logger.fine(msg);
			subprocessManager.failLWP(childSession(session), getSubInstanceControl(subSession), activity, container, msg,
					STATE_ABORTED, ERROR_ABORTED);
			// true whenever failLWP returns. Problems surface as exceptions instead.
			return true;
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public void sendSignalToActivity(SessionToken session, EBPInstanceReference activity, int signal)
	{
		String msg = "The LWP '%s' cannot handle signals; ignoring signal %d.";
		logger.info(String.format(msg, activity, Integer.valueOf(signal)));
	}

	/**
	 * @return the state of the LWP derived from its node state in the super-instance:
	 *         running, or terminated (suspended, finished or failed); <code>null</code> if it is in
	 *         none of these states
	 */
	@Override
	public ActivityState getActivityState(SessionToken session, EBPInstanceReference activity)
	{
		sessionActive(session);
		try
		{
			Instance instance = getSuperInstance(childSession(session), activity);
			// The reference is for another iteration of the node, so the node's current state does
			// not belong to it.
			if (instance.getNodeIteration(activity.getNodeID()) != activity.getNodeIteration())
			{
				return null;
			}
			NodeState nodeState = instance.getNodeState(activity.getNodeID());
			ActivityState ret;
			switch (nodeState)
			{
				case NS_RUNNING:
					ret = new ActivityState(State.RUNNING, null);
					break;
				// Suspended counts as terminated, so waitForTermination stops on it too.
				case NS_SUSPENDED:
				case NS_SUSPENDED_SUPPR:
					ret = new TerminatedActivityState(TerminatedState.SUSPENDED);
					break;
				case NS_COMPLETED:
					ret = new TerminatedActivityState(TerminatedState.CLOSED);
					break;
				case NS_FAILED:
					ret = new TerminatedActivityState(TerminatedState.FAILED);
					break;
				// Any other node state gives null, which also ends waitForTermination.
				default:
					ret = null;
					break;
			}
			return ret;
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public Map<EBPInstanceReference, ActivityState> getActivities(SessionToken session, State... states)
	{
		// Running LWPs are not tracked here, so every listing is empty.
		return Collections.emptyMap();
	}

	@Override
	public RemoteIterator<List<SerialisablePair<EBPInstanceReference, ActivityState>>> getActivitiesIterator(
			SessionToken session, State... states)
	{
		return new EmptyRemoteIterator<SerialisablePair<EBPInstanceReference, ActivityState>>();
	}

	@Override
	public Map<EBPInstanceReference, ActivityState> getAllActivities(SessionToken session, State... states)
	{
		return Collections.emptyMap();
	}

	@Override
	public RemoteIterator<List<SerialisablePair<EBPInstanceReference, ActivityState>>> getAllActivitiesIterator(
			SessionToken session, State... states)
	{
		return new EmptyRemoteIterator<SerialisablePair<EBPInstanceReference, ActivityState>>();
	}

	/**
	 * Checks the state of the LWP until it terminated or the time is over.
	 */
	@Override
	public ActivityState waitForTermination(SessionToken session, EBPInstanceReference activity, long timeToRespond)
			throws InterruptedException
	{
		// A negative time counts as zero, giving a single check. Example: timeToRespond 600 checks
		// at about 0, 250, 500 and 600 ms. A value near Long.MAX_VALUE overflows end and also
		// gives a single check.
		long end = System.currentTimeMillis() + Math.max(0L, timeToRespond);
		ActivityState ret = getActivityState(session, activity);
		// A null state ends the wait at once, as a terminated one does.
		while (null != ret && State.TERMINATED != ret.getState() && System.currentTimeMillis() < end)
		{
			// At least 1 ms, so Thread.sleep never gets a negative argument. Never longer than the
			// time left.
			Thread.sleep(Math.min(POLL_INTERVAL, Math.max(1L, end - System.currentTimeMillis())));
			ret = getActivityState(session, activity);
		}
		return ret;
	}
}
