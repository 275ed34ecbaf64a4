package de.bellero.adept2.model.runtimeenvironment;

/**
 * The state of the task an application reports to its progress monitor.
 */
public enum TaskState
{
	/** the task is being worked on */
	RUNNING,
	/** the task waits for something outside the application */
	WAITING,
	/** the task is blocked by a problem */
	BLOCKED
}
