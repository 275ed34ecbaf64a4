package de.bellero.adept2.core.runtimeservice.defaultimplementation;

import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.adept2.util.types.Pair;

/**
 * An ExecutionMessageReceiver receives execution messages, either without waiting for a reply or by request-reply.
 */
public interface ExecutionMessageReceiver {

    /**
     * Sends a message to the receiver without waiting for a reply.
     *
     * @param message
     *            The message to be processed.
     */
    public void sendMessageToExecution(ExecutionMessage message);

    /**
     * Sends a message to the receiver and waits for the reply.
     *
     * @param message
     *            The message to be processed.
     * @param millisWaitFor
     *            Time to wait for the reply
     * @return A reply message. It is a pair of a ReplyMessage and the success state that is <code>true</code> if a
     *         reply message could be received and <code>false</code> if not.
     * @throws InterruptedException
     *             If waiting for the reply was interrupted.
     */
    public Pair<ReplyMessage<?>, Boolean> sendMessageToExecution(ExecutionMessage message, long millisWaitFor)
            throws InterruptedException;

    /**
     * Signals that the session with the specified ID was terminated.
     *
     * @param sessionID
     *            The session that finished execution.
     */
    public void sessionTerminated(String sessionID);

}
