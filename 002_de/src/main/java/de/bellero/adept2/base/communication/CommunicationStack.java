package de.bellero.adept2.base.communication;

import java.net.URI;

/**
 * A layer of a communication stack. A stack processes an input addressed to a remote object and
 * returns the corresponding output; on the client side it sends invocations and returns their
 * replies, on the server side it dispatches received invocations and returns the replies to send.
 *
 * @param <I>
 *            the type of the input
 * @param <O>
 *            the type of the output
 */
public interface CommunicationStack<I, O> {

	/**
	 * Processes the input for the given remote identifier and returns the output.
	 *
	 * @param remoteIdentifier
	 *            the identifier of the remote object (client side) or of the remote caller (server
	 *            side)
	 * @param input
	 *            the input to process
	 * @return the output
	 * @throws CommunicationStackException
	 *             if the processing fails in the stack
	 */
	O process(URI remoteIdentifier, I input) throws CommunicationStackException;

	/**
	 * Shuts this stack down, including the layers below.
	 */
	void shutdown();
}
