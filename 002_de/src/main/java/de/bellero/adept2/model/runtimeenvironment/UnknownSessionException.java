package de.bellero.adept2.model.runtimeenvironment;

/**
 * Thrown when an execution session is unknown or has terminated.
 */
public class UnknownSessionException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String sessionID;

	public UnknownSessionException(String sessionID)
	{
		// The default message names the session, e.g. "The execution session 'abc' is unknown."
		this(sessionID, String.format("The execution session '%s' is unknown.", sessionID));
	}

	public UnknownSessionException(String sessionID, String message)
	{
		super(message);
		this.sessionID = sessionID;
	}

	/** @return the ID of the unknown session */
	public String getSessionID()
	{
		return sessionID;
	}
}
