package de.bellero.adept2.model.execution;

import java.net.URI;
import java.util.Arrays;

/**
 * Thrown when an activity reference names another execution manager than the one called.
 */
public class WrongExecutionManagerException extends IllegalArgumentException
{
	private static final long serialVersionUID = 1L;

	private final URI[] expectedExecutionManager;
	private final URI[] calledExecutionManager;

	/**
	 * @param expectedExecutionManager the execution manager the reference names
	 * @param calledExecutionManager the execution manager called
	 */
	public WrongExecutionManagerException(URI[] expectedExecutionManager, URI[] calledExecutionManager)
	{
		// Arrays.toString shows the URIs, and a null array shows as null. The exception is
		// unchecked because it extends IllegalArgumentException.
		super(String.format("The activity belongs to the execution manager %s, not to %s.",
				Arrays.toString(expectedExecutionManager), Arrays.toString(calledExecutionManager)));
		this.expectedExecutionManager = expectedExecutionManager;
		this.calledExecutionManager = calledExecutionManager;
	}

	public URI[] getExpectedExecutionManager()
	{
		return expectedExecutionManager;
	}

	public URI[] getCalledExecutionManager()
	{
		return calledExecutionManager;
	}
}
