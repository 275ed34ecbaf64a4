package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.model.execution.Vote;

/**
 * The program that executes an activity at a runtime manager. The runtime manager creates it
 * through a public constructor <code>(ActivityInstance)</code>, with system components
 * <code>(ActivityInstance, Registry)</code>, and for wrapping components additionally with the
 * wrapped components as last parameter <code>ExecutableComponent[]</code>. A component may
 * declare a public method <code>unloadingClass(UnloadingClassEvent)</code> which is called when
 * its class is unloaded.
 * <p>
 * The component runs in a thread of its own: first {@link #init(SessionContext)}, then
 * {@link #execute()}. The requests of the execution control (suspend, close, reset, signals, the
 * two-phase commit) come from other threads.
 */
public interface ExecutableComponent
{
	/**
	 * Prepares the execution.
	 *
	 * @param sessionContext the context of the execution session
	 */
	public void init(SessionContext sessionContext) throws ApplicationEnvironmentException, ApplicationFailedException;

	/**
	 * Executes the activity; returns when the component ended.
	 *
	 * @return how it ended: {@link TerminatedActivityState.TerminatedState#CLOSED} when the activity
	 *         is finished and its output data are written, SUSPENDED or RESET when it followed such a
	 *         request
	 * @throws ApplicationFailedException if the activity failed
	 * @throws ApplicationEnvironmentException if the environment failed
	 */
	public TerminatedActivityState.TerminatedState execute()
			throws ApplicationFailedException, ApplicationEnvironmentException;

	/**
	 * @return for a component that suspended its activity: the time in milliseconds after which the
	 *         activity is to be resumed automatically (by an automatic client), <code>null</code>
	 *         if it is not to be resumed automatically
	 */
	public default Long getSuspendTimeout()
	{
		// By default a suspended component is not resumed automatically; override to give a
		// timeout in milliseconds.
		return null;
	}

	/** Asks the component to suspend; @return whether it will */
	public boolean suspend();

	/** Asks the component to finish (close); @return whether it will */
	public boolean close();

	/** Asks the component to reset; @return whether it will */
	public boolean reset();

	/** Sends a signal to the component; @return whether it handled it */
	public boolean signal(int signal);

	/** First phase of the commit of the component's work. */
	public Vote prepareCommit();

	/**
	 * Second phase of the two-phase commit, after prepareCommit; like the other control requests
	 * it comes from a thread other than the one running execute().
	 */
	public void commit();

	/**
	 * The other outcome of the second phase instead of commit; it also comes from a thread other
	 * than the one running execute().
	 */
	public void rollback();
}
