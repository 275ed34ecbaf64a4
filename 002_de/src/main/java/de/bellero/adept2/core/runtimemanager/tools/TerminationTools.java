package de.bellero.adept2.core.runtimemanager.tools;

import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceThreadHandling;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.model.runtimeenvironment.ActivityState.State;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tools for the termination of activities at runtime managers: the check of the mandatory output
 * parameters of a finished activity and the termination of all running activities of an agent
 * (when it logs off or the runtime manager shuts down).
 * <p>
 * A running activity is terminated in escalation levels: it is asked to suspend (if it is
 * suspensible), then to finish (if it is closable) and, if the termination is forced, it is aborted
 * at last. Each level gets an equal share of the termination time; the next level is reached if the
 * activity has not terminated within it.
 */
public final class TerminationTools
{
	/** The state of an activity whose mandatory output parameters were not written. */
	public static final String STATE_MANDATORY_OUTPUT_MISSING = "ADEPT2:RuntimeManager:MandatoryOutputParameterMissing";

	/** The error code of an activity whose mandatory output parameters were not written. */
	public static final long ERROR_MANDATORY_OUTPUT_MISSING = 200002L;

	/**
	 * The escalation levels of a termination.
	 */
	private enum Escalation
	{
		SUSPEND, CLOSE, ABORT
	}

	private TerminationTools()
	{
		// static methods only
	}

	/**
	 * Checks that a value was written for every mandatory output parameter of a finished activity.
	 * Optional and virtual parameters and those written on failures are not checked.
	 *
	 * @param outputParameters
	 *            the output parameters of the activity
	 * @param dataContainer
	 *            the data container of the activity
	 * @throws ApplicationFailedException
	 *             if no value was written for a mandatory output parameter
	 */
	public static void checkMandatoryOutputParams(Collection<? extends Parameter> outputParameters,
			DataContainer dataContainer) throws ApplicationFailedException
	{
		// If either argument is null, nothing is checked and no exception is thrown.
		if (null == outputParameters || null == dataContainer)
		{
			return;
		}
		List<String> missing = new ArrayList<String>();
		for (Parameter parameter : outputParameters)
		{
			if (parameter.isOptional() || parameter.isVirtual() || parameter.isFailure())
			{
				continue;
			}
			try
			{
				// A value marked as ignored counts as not written. An unknown parameter counts as
				// missing as well.
				if (dataContainer.ignoredValue(parameter.getName()))
				{
					missing.add(parameter.getName());
				}
			}
			catch (NoSuchParameterException nspe)
			{
				missing.add(parameter.getName());
			}
		}
		// All missing names are collected first, so one exception lists them all, for example "[a,
		// b]".
		if (!missing.isEmpty())
		{
			String msg = "No values were written for the mandatory output parameters %s.";
			throw new ApplicationFailedException(String.format(msg, missing), STATE_MANDATORY_OUTPUT_MISSING,
					ERROR_MANDATORY_OUTPUT_MISSING);
		}
	}

	/**
	 * Terminates the running activities of the (top level) agent of the session and waits for the
	 * terminations.
	 *
	 * @param session
	 *            a session of the agent
	 * @param sessionFactory
	 *            the session factory of the runtime manager
	 * @param uris
	 *            the URIs of the runtime manager
	 * @param ecm
	 *            the execution control of the runtime manager
	 * @param terminationTimeout
	 *            the total time in milliseconds to wait for the termination of an activity
	 * @param forceTermination
	 *            whether activities that neither suspend nor finish are aborted
	 * @param logger
	 *            the logger
	 * @param executor
	 *            runs the terminations
	 * @param threadHandling
	 *            the thread handling of the runtime manager, which privileges the terminating
	 *            threads (also while it shuts down)
	 * @return the terminated activities and their node states (after the termination; running if
	 *         they did not terminate)
	 */
	public static Map<EBPInstanceReference, NodeState> terminateRunningActivities(SessionToken session,
			SessionFactory sessionFactory, URI[] uris, ExecutionControlManager ecm, long terminationTimeout,
			boolean forceTermination, Logger logger, ExecutorService executor, ServiceThreadHandling threadHandling)
	{
		// All terminations are started before the first wait, so they run side by side. The total
		// wait is about that of the slowest activity, not the sum.
		Map<EBPInstanceReference, Future<NodeState>> running = terminateRunningActivitiesAsynchronously(session,
				sessionFactory, uris, ecm, terminationTimeout, forceTermination, logger, executor, threadHandling);

		Map<EBPInstanceReference, NodeState> ret = new HashMap<EBPInstanceReference, NodeState>();
		boolean interrupted = false;
		for (Map.Entry<EBPInstanceReference, Future<NodeState>> entry : running.entrySet())
		{
			boolean done = false;
			// An interrupt does not end the wait. The same future is asked again, and the
			// interrupt flag is restored after all futures are done.
			while (!done)
			{
				try
				{
					NodeState state = entry.getValue().get();
					// A null state means the activity was no longer running, so it is left out of
					// the result.
					if (null != state)
					{
						ret.put(entry.getKey(), state);
					}
					done = true;
				}
				catch (InterruptedException ie)
				{
					// the termination is waited for nevertheless
					interrupted = true;
				}
				catch (ExecutionException ee)
				{
					// A failed termination is logged with its cause and left out of the result.
					String msg = "An unexpected exception occurred when terminating the running activity '%s'.";
					logger.log(Level.WARNING, String.format(msg, entry.getKey()), ee.getCause());
					done = true;
				}
			}
		}
		if (interrupted)
		{
			Thread.currentThread().interrupt();
		}
		return ret;
	}

	/**
	 * Starts the termination of the running activities of the (top level) agent of the session.
	 *
	 * @param session
	 *            a session of the agent
	 * @param sessionFactory
	 *            the session factory of the runtime manager
	 * @param uris
	 *            the URIs of the runtime manager
	 * @param ecm
	 *            the execution control of the runtime manager
	 * @param terminationTimeout
	 *            the total time in milliseconds to wait for the termination of an activity
	 * @param forceTermination
	 *            whether activities that neither suspend nor finish are aborted
	 * @param logger
	 *            the logger
	 * @param executor
	 *            runs the terminations
	 * @param threadHandling
	 *            the thread handling of the runtime manager, which privileges the terminating
	 *            threads (also while it shuts down)
	 * @return the activities being terminated and the futures of their node states after the
	 *         termination (<code>null</code> if the activity was not running any more)
	 */
	public static Map<EBPInstanceReference, Future<NodeState>> terminateRunningActivitiesAsynchronously(
			SessionToken session, SessionFactory sessionFactory, URI[] uris, ExecutionControlManager ecm,
			long terminationTimeout, boolean forceTermination, Logger logger, ExecutorService executor,
			ServiceThreadHandling threadHandling)
	{
		QualifiedAgent agent;
		try
		{
			// The session is verified before anything is looked up. On failure nothing is
			// terminated.
			agent = sessionFactory.checkAndGetTopLevelAgent(session);
		}
		catch (SecurityTokenIntegrityException stie)
		{
			String msg = "The session '%s' cannot be verified; its running activities cannot be terminated.";
			throw new ServiceAccessControlException(String.format(msg, session), stie);
		}

		Map<EBPInstanceReference, ActivityState> activities;
		// The privilege is given back only if privilegeThread returned true here.
		boolean privileged = threadHandling.privilegeThread();
		try
		{
			// Activities that are already terminating are included, so their end is waited for as
			// well.
			activities = ecm.getActivities(session, State.INITIALISING, State.RUNNING, State.TERMINATING);
		}
		finally
		{
			if (privileged)
			{
				threadHandling.unprivilegeThread();
			}
		}

		if (logger.isLoggable(Level.FINE))
		{
			String msg = "Terminating %d running activities of agent '%s' at runtime manager '%s'.";
			logger.fine(String.format(msg, activities.size(), agent, Arrays.toString(uris)));
		}

		Map<EBPInstanceReference, Future<NodeState>> ret = new HashMap<EBPInstanceReference, Future<NodeState>>();
		for (final EBPInstanceReference activity : activities.keySet())
		{
			// Each activity gets its own child session, created in the calling thread before the
			// task is submitted.
			final SessionToken taskSession = sessionFactory.getChildSession(session, uris);
			Callable<NodeState> termination = new Callable<NodeState>()
			{
				@Override
				public NodeState call()
				{
					// The task runs on an executor thread, so it takes the privilege there itself;
					// the privilege of the caller does not carry over.
					boolean priv = threadHandling.privilegeThread();
					try
					{
						return terminateActivity(taskSession, activity, ecm, terminationTimeout, forceTermination, logger);
					}
					finally
					{
						if (priv)
						{
							threadHandling.unprivilegeThread();
						}
					}
				}
			};
			try
			{
				ret.put(activity, executor.submit(termination));
			}
			catch (RejectedExecutionException ree)
			{
				// If the executor rejects the task, for example after a shutdown, the termination
				// runs in this thread. The caller still gets a future, and any exception surfaces
				// from get as ExecutionException.
				String msg = "The termination of activity '%s' cannot be started in the background; terminating it now.";
				logger.log(Level.INFO, String.format(msg, activity), ree);
				java.util.concurrent.FutureTask<NodeState> now = new java.util.concurrent.FutureTask<NodeState>(termination);
				now.run();
				ret.put(activity, now);
			}
		}
		return ret;
	}

	/**
	 * Terminates one activity in escalation levels.
	 *
	 * @param session
	 *            the session of the termination
	 * @param activity
	 *            the activity
	 * @param ecm
	 *            the execution control of the runtime manager
	 * @param terminationTimeout
	 *            the total time to wait for the termination
	 * @param forceTermination
	 *            whether the activity is aborted if it neither suspends nor finishes
	 * @param logger
	 *            the logger
	 * @return the node state of the activity after the termination, <code>null</code> if it was not
	 *         running any more
	 */
	static NodeState terminateActivity(SessionToken session, EBPInstanceReference activity,
			ExecutionControlManager ecm, long terminationTimeout, boolean forceTermination, Logger logger)
	{
		ExecutionControlProperties ecp;
		try
		{
			// An IllegalArgumentException here is taken to mean the activity is unknown, so null
			// is returned.
			ecp = ecm.getExecutionControlProperties(session, activity);
		}
		catch (IllegalArgumentException iae)
		{
			// not running any more
			return null;
		}

		List<Escalation> levels = new ArrayList<Escalation>(3);
		// Without control properties, both suspending and finishing are tried.
		if (null == ecp || ecp.isSuspensible())
		{
			levels.add(Escalation.SUSPEND);
		}
		if (null == ecp || ecp.isClosable())
		{
			levels.add(Escalation.CLOSE);
		}
		if (forceTermination)
		{
			levels.add(Escalation.ABORT);
		}
		// With no level to try, the activity is reported as running and nothing is waited for.
		if (levels.isEmpty())
		{
			String msg = "Activity '%s' can neither be suspended nor finished and its termination is not forced. It keeps running.";
			logger.info(String.format(msg, activity));
			return NodeState.NS_RUNNING;
		}
		// The timeout is split evenly over the levels. For example, 9000 ms over 3 levels gives
		// 3000 each, and 10000 over 3 gives 3333. A negative timeout becomes 0.
		long share = Math.max(0L, terminationTimeout / levels.size());

		ActivityState state = ecm.getActivityState(session, activity);
		try
		{
			for (Escalation escalation : levels)
			{
				// The state from the previous wait is checked before each level, so escalation
				// stops as soon as the activity has terminated.
				if (isTerminated(state))
				{
					break;
				}
				if (logger.isLoggable(Level.FINER))
				{
					logger.finer(String.format("Terminating activity '%s': %s.", activity, escalation));
				}
				switch (escalation)
				{
					case SUSPEND:
						ecm.suspendActivity(session, activity, true);
						state = ecm.waitForTermination(session, activity, share);
						break;
					case CLOSE:
						ecm.finishActivity(session, activity);
						state = ecm.waitForTermination(session, activity, share);
						break;
					case ABORT:
					// Any other level is handled like ABORT.
					default:
						// The abort itself is given the share as its time limit. Afterwards the
						// state is read with a wait of 0.
						ecm.abortActivity(session, activity, share, true);
						state = ecm.waitForTermination(session, activity, 0L);
						break;
				}
			}
		}
		catch (IllegalArgumentException iae)
		{
			// terminated meanwhile
			String msg = "Activity '%s' terminated while it was asked to.";
			logger.log(Level.FINER, String.format(msg, activity), iae);
			// The activity vanished during escalation, so the result is null, the same as for an
			// activity that was not running.
			state = null;
		}
		catch (InterruptedException ie)
		{
			String msg = "Interrupted while terminating activity '%s'.";
			logger.log(Level.INFO, String.format(msg, activity), ie);
			// The flag is restored and the last state read is returned, which may still be a
			// running state.
			Thread.currentThread().interrupt();
		}
		return toNodeState(state);
	}

	/**
	 * @param state
	 *            a state, may be <code>null</code>
	 * @return whether the activity is terminated or unknown
	 */
	private static boolean isTerminated(ActivityState state)
	{
		// An unknown (null) state counts as terminated, so escalation stops.
		return null == state || State.TERMINATED == state.getState();
	}

	/**
	 * @param state
	 *            the state of an activity at the runtime manager, <code>null</code> if unknown
	 * @return the corresponding node state, <code>null</code> if the state is unknown
	 */
	static NodeState toNodeState(ActivityState state)
	{
		NodeState ret;
		if (null == state)
		{
			ret = null;
		}
		else if (state instanceof TerminatedActivityState)
		{
			switch (((TerminatedActivityState) state).getTerminatedState())
			{
				case CLOSED:
					ret = NodeState.NS_COMPLETED;
					break;
				case SUSPENDED:
					ret = NodeState.NS_SUSPENDED;
					break;
				case RESET:
					ret = NodeState.NS_ACTIVATED;
					break;
				case FAILED:
				// FAILED and any other terminated state map to NS_FAILED.
				default:
					ret = NodeState.NS_FAILED;
					break;
			}
		}
		else
		{
			// Any state that is not a TerminatedActivityState maps to running.
			ret = NodeState.NS_RUNNING;
		}
		return ret;
	}
}
