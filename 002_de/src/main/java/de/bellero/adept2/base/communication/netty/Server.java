package de.bellero.adept2.base.communication.netty;

import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.configuration.ConfigurationException;

/**
 * The server side of a Netty based communication service: it receives invocations and answers
 * them with the skeleton communication stack.
 */
public interface Server {

	/**
	 * Initialises the server, e.g. binds its port.
	 *
	 * @return the port the server listens on
	 * @throws ConfigurationException
	 *             if the server cannot be initialised with its configuration
	 */
	int init() throws ConfigurationException;

	/**
	 * Sets the stack answering the received invocations.
	 *
	 * @param processorPoolSize
	 *            the number of threads processing the invocations
	 * @param skelCommStack
	 *            the skeleton communication stack
	 */
	void setSkeletonCommStack(int processorPoolSize, CommunicationStack<InvocationMessage, InvocationReplyMessage> skelCommStack);

	/**
	 * Shuts the server down.
	 *
	 * @param emergency
	 *            whether to shut down without waiting for running invocations
	 */
	void shutdown(boolean emergency);
}
