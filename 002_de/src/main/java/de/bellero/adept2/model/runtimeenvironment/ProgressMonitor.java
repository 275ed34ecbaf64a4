package de.bellero.adept2.model.runtimeenvironment;

/**
 * Receives the progress an application reports.
 */
public interface ProgressMonitor
{
	/** A task of unknown size begins. */
	public void beginTask();

	/** A task of the given number of work units begins. */
	public void beginTask(int overallWorkUnits);

	/** One more work unit is done. */
	public void progress();

	/** The task ended. */
	public void endTask();

	/**
	 * Reports whether the task is running, waiting on something outside the application, or
	 * blocked.
	 */
	public void setTaskState(TaskState taskState);
}
