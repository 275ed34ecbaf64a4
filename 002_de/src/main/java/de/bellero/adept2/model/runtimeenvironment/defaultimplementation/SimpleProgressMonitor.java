package de.bellero.adept2.model.runtimeenvironment.defaultimplementation;

import de.bellero.adept2.model.runtimeenvironment.ProgressMonitor;
import de.bellero.adept2.model.runtimeenvironment.TaskState;

/**
 * A progress monitor keeping the progress of the current task, so it can be queried.
 */
public class SimpleProgressMonitor implements ProgressMonitor
{
	/** The work units of the task, -1 if unknown. */
	private int overallWorkUnits = -1;

	/** The work units done. */
	private int doneWorkUnits = 0;

	/** Whether a task is running. */
	private boolean running = false;

	/** The state of the task, {@code null} if not set. */
	private TaskState taskState;

	@Override
	public synchronized void beginTask()
	{
		// -1 marks an unknown total, which lifts the limit in progress().
		beginTask(-1);
	}

	@Override
	public synchronized void beginTask(int overallWorkUnits)
	{
		this.overallWorkUnits = overallWorkUnits;
		// Every task start resets the count and overwrites any earlier task state with RUNNING.
		this.doneWorkUnits = 0;
		this.running = true;
		this.taskState = TaskState.RUNNING;
	}

	@Override
	public synchronized void progress()
	{
		// With a known total the count stops there. For example, with a total of 3, a fourth
		// progress() leaves it at 3. With an unknown total it grows without limit.
		if (overallWorkUnits < 0 || doneWorkUnits < overallWorkUnits)
			doneWorkUnits++;
	}

	@Override
	public synchronized void endTask()
	{
		// A known total counts as fully done at the end. With an unknown total the count is kept
		// as it is, and the task state is left unchanged.
		if (overallWorkUnits >= 0)
			doneWorkUnits = overallWorkUnits;
		running = false;
	}

	@Override
	public synchronized void setTaskState(TaskState taskState)
	{
		this.taskState = taskState;
	}

	/** @return the state of the task, {@code null} if not set */
	public synchronized TaskState getTaskState()
	{
		return taskState;
	}

	/** @return whether a task is running */
	public synchronized boolean isRunning()
	{
		return running;
	}

	/** @return the work units done */
	public synchronized int getDoneWorkUnits()
	{
		return doneWorkUnits;
	}

	/** @return the work units of the task, -1 if unknown */
	public synchronized int getOverallWorkUnits()
	{
		return overallWorkUnits;
	}

	@Override
	public synchronized String toString()
	{
		return String.format("Progress[%d/%d, %s]", doneWorkUnits, overallWorkUnits, taskState);
	}
}
