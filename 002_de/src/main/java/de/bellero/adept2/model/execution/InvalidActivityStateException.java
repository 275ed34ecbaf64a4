package de.bellero.adept2.model.execution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;

/**
 * Thrown when an activity is not in the state an operation needs.
 */
public class InvalidActivityStateException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** the state of the activity, may be null */
	private final NodeState activityState;
	/** the agent concerned, may be null */
	private final QualifiedAgent agent;

	public InvalidActivityStateException(String message)
	{
		// The cast picks the agent constructor. A bare null would be ambiguous with the overload
		// that takes a Throwable.
		this(message, null, (QualifiedAgent) null);
	}

	public InvalidActivityStateException(String message, NodeState activityState)
	{
		this(message, activityState, (QualifiedAgent) null);
	}

	public InvalidActivityStateException(String message, NodeState activityState, QualifiedAgent agent)
	{
		super(message);
		this.activityState = activityState;
		this.agent = agent;
	}

	/**
	 * With a cause there is no agent, so getAgent returns null for exceptions built this way.
	 */
	public InvalidActivityStateException(String message, NodeState activityState, Throwable cause)
	{
		super(message, cause);
		this.activityState = activityState;
		this.agent = null;
	}

	/** @return the state of the activity, or null */
	public NodeState getActivityState()
	{
		return activityState;
	}

	/** @return the agent concerned, or null */
	public QualifiedAgent getAgent()
	{
		return agent;
	}
}
