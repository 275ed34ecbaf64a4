package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.core.runtimemanager.registry.ComponentCreator;
import de.bellero.adept2.model.runtimeenvironment.ProgressMonitor;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;

/**
 * Runs the executable component of one activity in a thread of its own: creates it, initialises
 * it, executes it and passes the requests of the execution control to it.
 */
public interface ComponentExecutor extends ComponentCreator, ProgressMonitor
{
	/** Sets the session and the component of the execution. */
	public void setContext(String sessionID, SessionContext sessionContext, ComponentContext componentContext);

	/** Starts the initialisation of the component (in its thread). */
	public void startInitialisation();

	/**
	 * Waits until the initialisation ended. A failed initialisation is reported by the executor
	 * itself (the activity fails).
	 */
	public void awaitComponentInitialisation() throws InterruptedException;

	/** Starts the execution of the initialised component. */
	public void startExecution();

	/** Interrupts the component thread. */
	public void interrupt();
}
