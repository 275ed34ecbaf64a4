package de.bellero.adept2.core.runtimeservice;

import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage;

/**
 * Receives the execution messages of an activity run by an external client.
 */
public interface ExecutionMessageNotification
{
	/** @return the reply to the message, or null */
	public ReplyMessage<?> dispatch(ExecutionMessage message);

	/** The execution session ended. */
	public void executionTerminated(String sessionID);
}
