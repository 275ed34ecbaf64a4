package de.bellero.adept2.model.execution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

import java.net.URI;
import java.util.Arrays;

/**
 * Thrown when an agent is not logged on at a runtime manager.
 */
public class AgentUnknownException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final QualifiedAgent agent;
	private final URI[] runtimeManagerURIs;

	public AgentUnknownException(QualifiedAgent agent, URI[] runtimeManagerURIs)
	{
		// The message is fixed here; Arrays.toString lists every URI of the runtime manager.
		super(String.format("The agent '%s' is not known at the runtime manager %s.", agent,
				Arrays.toString(runtimeManagerURIs)));
		this.agent = agent;
		// The array is stored as given and returned as is, so later changes to it show through the
		// getter.
		this.runtimeManagerURIs = runtimeManagerURIs;
	}

	/** @return the unknown agent */
	public QualifiedAgent getAgent()
	{
		return agent;
	}

	/** @return the runtime manager the agent is unknown at */
	public URI[] getRuntimeManagerURIs()
	{
		return runtimeManagerURIs;
	}
}
