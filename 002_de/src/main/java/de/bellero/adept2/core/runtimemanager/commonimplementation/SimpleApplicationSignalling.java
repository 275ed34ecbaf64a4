package de.bellero.adept2.core.runtimemanager.commonimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ActivityTermination;
import de.bellero.adept2.core.executionmanager.persistence.PersistingActivityTermination;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState.TerminatedState;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;

import java.util.logging.Level;

/**
 * Passes the terminations of applications on to the execution managers of their activities and
 * terminates the activities at the activity manager afterwards. The calls to the execution manager
 * go through a {@link PersistingActivityTermination}: calls that fail for a temporary reason are
 * saved in the data directory and repeated later. Activities executed only to be viewed are not
 * reported to the execution manager.
 */
public class SimpleApplicationSignalling extends AbstractSubService<AbstractADEPT2Service> implements ApplicationSignalling
{
	/** The error code of a savepoint the execution manager refused. */
	protected static final long ERROR_SAVEPOINT_REFUSED = 200003L;

	/**
	 * A call to the activity termination of an execution manager.
	 */
	@FunctionalInterface
	protected interface TerminationCall
	{
		/**
		 * @param termination
		 *            the activity termination
		 * @param activity
		 *            the activity
		 * @param dataContainer
		 *            the data container of the activity
		 * @throws InvalidActivityStateException
		 *             if the execution manager refuses the call
		 */
		public void call(ActivityTermination termination, EBPInstanceReference activity, DataContainer dataContainer)
				throws InvalidActivityStateException;
	}

	/** The registry. */
	protected final Registry registry;

	/** The activities of the runtime manager. */
	protected final ActivityManager activityManager;

	/** Passes the terminations on to the execution managers, persisting failed calls. */
	protected final PersistingActivityTermination activityTermination;

	/** The session factory of the runtime manager. */
	protected SessionFactory sessionFactory;

	/**
	 * @param service
	 *            the runtime manager (or runtime service)
	 * @param registry
	 *            the registry
	 * @param activityManager
	 *            the activities of the runtime manager
	 * @param dataDirectory
	 *            the directory for failed terminations, <code>null</code> not to persist them
	 * @throws ConfigurationException
	 *             if the directory for failed terminations cannot be created
	 */
	public SimpleApplicationSignalling(AbstractADEPT2Service service, Registry registry, ActivityManager activityManager,
			String dataDirectory) throws ConfigurationException
	{
		super(service);
		this.registry = registry;
		this.activityManager = activityManager;
		// Created in the constructor, so a data directory that cannot be set up fails construction
		// with a ConfigurationException. A null directory turns persisting off.
		this.activityTermination = new PersistingActivityTermination(service, registry, dataDirectory);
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
		// The persisting termination gets the same session factory. It is the one it uses when it
		// repeats saved calls.
		activityTermination.init(sessionFactory);
	}

	@Override
	public void start() throws AbortServiceException
	{
		super.start();
		// The start order is this service, then the persisting termination. Shutdown reverses it.
		activityTermination.start();
	}

	@Override
	public void shutdown(boolean emergency)
	{
		// The persisting termination is shut down before this service, the reverse of start.
		activityTermination.shutdown(emergency);
		super.shutdown(emergency);
	}

	@Override
	public void applicationClosed(SessionToken session, String sessionID) throws UnknownSessionException
	{
		terminate(session, sessionID, new TerminatedActivityState(TerminatedState.CLOSED), "finished",
				(t, a, d) -> t.activityFinished(session, a, d));
	}

	@Override
	public void applicationSuspended(SessionToken session, String sessionID) throws UnknownSessionException
	{
		terminate(session, sessionID, new TerminatedActivityState(TerminatedState.SUSPENDED), "suspended",
				(t, a, d) -> t.activitySuspended(session, a, d));
	}

	@Override
	public void applicationReset(SessionToken session, String sessionID) throws UnknownSessionException
	{
		// The data container is not passed on here, because activityReset takes only the activity.
		terminate(session, sessionID, new TerminatedActivityState(TerminatedState.RESET), "reset",
				(t, a, d) -> t.activityReset(session, a));
	}

	@Override
	public void applicationResetTo(SessionToken session, String sessionID, final String savepoint,
			boolean explicitSavepoint) throws UnknownSessionException
	{
		// The text is used only in log messages. With a null savepoint it contains 'null'.
		String what = explicitSavepoint ? String.format("reset to savepoint '%s'", savepoint)
				: String.format("reset to its previous savepoint '%s'", savepoint);
		terminate(session, sessionID, new TerminatedActivityState(TerminatedState.RESET), what, (t, a, d) -> {
			// A null savepoint means a complete reset and makes the same call as applicationReset.
			// The terminated state is RESET either way.
			if (null == savepoint)
			{
				t.activityReset(session, a);
			}
			else
			{
				t.activityResetTo(session, a, savepoint);
			}
		});
	}

	@Override
	public void applicationFailed(SessionToken session, String sessionID, final String errorMessage, final String state,
			final long errorCode) throws UnknownSessionException
	{
		// The error details go to two places: the terminated state at the activity manager and the
		// call to the execution manager.
		TerminatedActivityState terminatedState = new TerminatedActivityState(TerminatedState.FAILED, null, null,
				errorMessage, state, Long.valueOf(errorCode));
		terminate(session, sessionID, terminatedState, "failed",
				(t, a, d) -> t.activityFailed(session, a, d, errorMessage, state, errorCode));
	}

	/**
	 * @throws ApplicationEnvironmentException
	 *             if the execution manager refuses the savepoint
	 */
	@Override
	public void flushSavepoint(SessionToken session, String sessionID, String savepoint) throws UnknownSessionException
	{
		// Every path after sessionActive, including thrown exceptions, reaches sessionFinished in
		// the finally block.
		sessionActive(session);
		try
		{
			EBPInstanceReference activity = getActivityOrThrow(sessionID);
			ExecutionContext executionContext = activityManager.getExecutionContext(activity);
			// Unlike terminate, a missing execution context counts as an unknown session here,
			// because there is no data container to write.
			if (null == executionContext)
			{
				throw new UnknownSessionException(sessionID);
			}
			// Nothing is written for view-only activities, and the caller is not told.
			if (ExecutionMode.VIEW_ONLY == executionContext.getExecutionMode())
			{
				return;
			}
			try
			{
				if (null == savepoint)
				{
					activityTermination.flushDataContainer(session, activity, executionContext.getDataContainer());
				}
				else
				{
					activityTermination.flushSavepoint(session, activity, executionContext.getDataContainer(), savepoint);
				}
			}
			catch (InvalidActivityStateException iase)
			{
				String msg = "The execution manager refused the data (savepoint '%s') of activity '%s': %s";
				msg = String.format(msg, savepoint, activity, iase.getMessage());
				throw new ApplicationEnvironmentException(msg, ERROR_SAVEPOINT_REFUSED, iase);
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	/**
	 * @param sessionID
	 *            the ID of an execution session
	 * @return the activity executed in the session
	 * @throws UnknownSessionException
	 *             if the session is unknown
	 */
	protected EBPInstanceReference getActivityOrThrow(String sessionID) throws UnknownSessionException
	{
		// A session unknown to the activity manager is reported as UnknownSessionException, never
		// as a null activity.
		EBPInstanceReference ret = activityManager.getActivity(sessionID);
		if (null == ret)
		{
			throw new UnknownSessionException(sessionID);
		}
		return ret;
	}

	/**
	 * Reports the termination of an application to the execution manager of its activity (unless it
	 * was only viewed) and terminates the activity at the activity manager.
	 *
	 * @param session
	 *            the session of the call
	 * @param sessionID
	 *            the ID of the execution session
	 * @param state
	 *            the state the activity terminated in
	 * @param what
	 *            how the activity terminated (for logs)
	 * @param call
	 *            the call to the execution manager
	 * @return the activity
	 * @throws UnknownSessionException
	 *             if the execution session is unknown
	 */
	protected EBPInstanceReference terminate(SessionToken session, String sessionID, TerminatedActivityState state,
			String what, TerminationCall call) throws UnknownSessionException
	{
		sessionActive(session);
		try
		{
			EBPInstanceReference activity = getActivityOrThrow(sessionID);
			ExecutionContext executionContext = activityManager.getExecutionContext(activity);
			try
			{
				// A missing execution context is not treated as view-only. The execution manager
				// is still called, with a null data container.
				if (null != executionContext && ExecutionMode.VIEW_ONLY == executionContext.getExecutionMode())
				{
					String msg = "Activity '%s' (execution session '%s') %s. It was only viewed, so the execution manager is not told.";
					logger.fine(String.format(msg, activity, sessionID, what));
				}
				else
				{
					DataContainer dataContainer = (null == executionContext) ? null : executionContext.getDataContainer();
					// The call goes through the persisting termination, so a temporary failure is
					// saved and repeated instead of lost.
					call.call(activityTermination, activity, dataContainer);
					String msg = "Activity '%s' (execution session '%s') %s.";
					logger.fine(String.format(msg, activity, sessionID, what));
				}
			}
			catch (InvalidActivityStateException iase)
			{
				String msg = "The execution manager refused that activity '%s' (execution session '%s') %s: %s";
				logger.log(Level.WARNING, String.format(msg, activity, sessionID, what, iase.getMessage()), iase);
			}
			finally
			{
				// This runs after the execution manager call, whether that call succeeded, was
				// refused or threw a runtime exception. So the activity manager always ends the
				// activity.
				activityManager.activityTerminated(session, activity, state);
			}
			// The activity is returned so that the timed suspension can tell the automatic
			// resumers about it.
			return activity;
		}
		finally
		{
			sessionFinished(session);
		}
	}
}
