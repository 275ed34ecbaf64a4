package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.core.runtimemanager.registry.ComponentCreator;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ProgressMonitor;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;

/**
 * Runs the executable component of one activity in a thread of its own: creates it, initialises
 * it, executes it and passes the requests of the execution control to it. The session context of
 * the component passes the savepoints and application states to it.
 */
public interface ComponentExecutor extends ComponentCreator, ProgressMonitor
{
	/** Sets the session and the component of the execution. */
	public void setContext(String sessionID, SessionContext sessionContext, ComponentContext componentContext);

	/** @return the ID of the execution session, <code>null</code> before the context is set */
	public String getSessionID();

	/** @return the activity, localised for the agent executing it */
	public ActivityInstance getActivityInstance();

	/** Starts the initialisation of the component (in its thread). */
	public void startInitialisation();

	/**
	 * Waits until the initialisation ended. A failed initialisation is reported by the executor
	 * itself (the activity fails when the execution is started).
	 *
	 * @throws InterruptedException
	 *             if interrupted while waiting or if the component thread ended before
	 */
	public void awaitComponentInitialisation() throws InterruptedException;

	/** Starts the execution of the initialised component. */
	public void startExecution();

	/** Interrupts the component thread. */
	public void interrupt();

	/** Asks the component to suspend; @return whether it will */
	public boolean suspend();

	/** Asks the component to finish; @return whether it will */
	public boolean close();

	/** Asks the component to reset; @return whether it will */
	public boolean reset();

	/** Sends a signal to the component; @return whether it handled it */
	public boolean signal(int signal);

	/** Asks the component to abort at once: its thread is interrupted. */
	public void kill();

	/**
	 * Stops the component: all threads it started are interrupted and waited for.
	 *
	 * @param timeout
	 *            the time to wait for the threads in milliseconds
	 */
	public void stop(long timeout);

	/** Tells the component to commit its work. */
	public void commit();

	/** Tells the component to roll its work back. */
	public void rollback();

	/**
	 * Sets a savepoint of the activity.
	 *
	 * @param savepoint
	 *            the name of the savepoint
	 * @param flush
	 *            whether the output data written so far are written to the execution manager with
	 *            it
	 */
	public void setSavepoint(String savepoint, boolean flush) throws ApplicationEnvironmentException;

	/**
	 * @param savepoint
	 *            the savepoint, <code>null</code> for the last one
	 * @return the application state stored for the savepoint, <code>null</code> if none
	 */
	public byte[] getApplicationState(String savepoint) throws ApplicationEnvironmentException;

	/**
	 * Stores the application state for the current savepoint.
	 *
	 * @param applicationState
	 *            the state
	 */
	public void setApplicationState(byte[] applicationState) throws ApplicationEnvironmentException;
}
