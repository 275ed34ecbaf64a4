package de.bellero.adept2.model.worklistmodel;

/**
 * Thrown when a worklist update cannot be applied to a client worklist (unchecked: the client
 * worklists throw it from their update methods without declaring it).
 */
public class WorklistUpdateFailedException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public WorklistUpdateFailedException(String message)
	{
		super(message);
	}
}
