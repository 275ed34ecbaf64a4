package de.bellero.adept2.model.worklistmodel;

/**
 * Thrown when a worklist update cannot be applied to a client worklist.
 */
public class WorklistUpdateFailedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public WorklistUpdateFailedException(String message)
	{
		super(message);
	}
}
