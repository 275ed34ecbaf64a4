package de.bellero.adept2.model.execution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

/**
 * Thrown when an agent calls an operation on an activity that another agent (or the agents of
 * another staff assignment rule) must call.
 */
public class WrongAgentException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final QualifiedAgent callingAgent;
	private final QualifiedAgent expectedAgent;
	/**
	 * At most one of expectedAgent and expectedSar is non-null. Each constructor sets one of them
	 * and leaves the other null.
	 */
	private final String expectedSar;

	public WrongAgentException(String message, QualifiedAgent callingAgent, QualifiedAgent expectedAgent)
	{
		super(message);
		this.callingAgent = callingAgent;
		this.expectedAgent = expectedAgent;
		this.expectedSar = null;
	}

	/**
	 * Used when the operation belongs to the agents of a staff assignment rule rather than one
	 * agent. getExpectedAgent then returns null.
	 */
	public WrongAgentException(String message, QualifiedAgent callingAgent, String expectedSar)
	{
		super(message);
		this.callingAgent = callingAgent;
		this.expectedAgent = null;
		this.expectedSar = expectedSar;
	}

	/** @return the agent who called */
	public QualifiedAgent getCallingAgent()
	{
		return callingAgent;
	}

	/** @return the agent expected, or null */
	public QualifiedAgent getExpectedAgent()
	{
		return expectedAgent;
	}

	/** @return the staff assignment rule expected, or null */
	public String getExpectedSar()
	{
		return expectedSar;
	}
}
