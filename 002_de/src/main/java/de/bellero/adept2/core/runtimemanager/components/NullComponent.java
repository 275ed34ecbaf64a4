package de.bellero.adept2.core.runtimemanager.components;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Vote;
import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState.TerminatedState;

import java.util.logging.Logger;

/**
 * The executable component "NULL": it does nothing and finishes its activity at once. It is meant
 * for activities without mandatory output data (placeholder steps) and serves as test environment
 * that replaces components in substituted test executions.
 */
public class NullComponent implements ExecutableComponent
{
	/** The logger. */
	private static final Logger LOGGER = Logger.getLogger(NullComponent.class.getName());

	/** The activity. */
	protected final ActivityInstance activity;

	/**
	 * @param activity
	 *            the activity
	 */
	public NullComponent(ActivityInstance activity)
	{
		// The activity is not checked here. A null activity only fails in init, when its name is
		// read.
		this.activity = activity;
	}

	/**
	 * Creates the component as system component, e.g. as the test environment of the runtime
	 * registry that replaces the components of activities executed in substituted test mode (test
	 * environments are system components).
	 *
	 * @param activity
	 *            the activity
	 * @param registry
	 *            the registry (not needed)
	 */
	public NullComponent(ActivityInstance activity, Registry registry)
	{
		// The registry is ignored. This constructor exists for creating the component as a system
		// component.
		this(activity);
	}

	@Override
	public void init(SessionContext sessionContext)
	{
		// Logs only; the component needs no session context.
		LOGGER.finer(String.format("Activity '%s' is executed by the NULL component.", activity.getName()));
	}

	@Override
	public TerminatedState execute()
	{
		// Finishes at once without writing output data. Activities with mandatory output would
		// therefore lack their data.
		return TerminatedState.CLOSED;
	}

	/** @return <code>false</code>: the component finishes at once and does not suspend */
	@Override
	public boolean suspend()
	{
		return false;
	}

	/** @return <code>true</code>: the component finishes at once */
	@Override
	public boolean close()
	{
		return true;
	}

	/** @return <code>false</code>: the component finishes at once and does not reset */
	@Override
	public boolean reset()
	{
		return false;
	}

	/** @return <code>false</code>: the component handles no signals */
	@Override
	public boolean signal(int signal)
	{
		return false;
	}

	/** @return {@link Vote#COMMIT}: the component did no work that could fail to commit */
	@Override
	public Vote prepareCommit()
	{
		return Vote.COMMIT;
	}

	@Override
	public void commit()
	{
		// the component did no work, there is nothing to commit
	}

	@Override
	public void rollback()
	{
		// the component did no work, there is nothing to roll back
	}
}
