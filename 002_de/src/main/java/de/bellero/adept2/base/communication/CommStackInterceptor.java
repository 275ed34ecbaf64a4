package de.bellero.adept2.base.communication;

import java.net.URI;

/**
 * Intercepts the processing of a communication stack: it receives every input before it is passed
 * to the stack and may change the input, the output or skip the stack.
 * <p>
 * Implementations are configured as plugins (type <code>CommStackInterceptor</code>, instances
 * <code>StubInterceptor</code> and <code>SkeletonInterceptor</code>) and need a constructor taking
 * the configuration, the communication service and the registry.
 *
 * @param <I>
 *            the input type of the intercepted stack
 * @param <DI>
 *            the input type of the stack the interceptor delegates to
 * @param <DO>
 *            the output type of the stack the interceptor delegates to
 * @param <O>
 *            the output type of the intercepted stack
 */
public interface CommStackInterceptor<I, DI, DO, O> {

	/**
	 * Processes the input, usually by passing it (possibly changed) to the given stack.
	 *
	 * @param remoteIdentifier
	 *            the remote identifier of the processing
	 * @param input
	 *            the input
	 * @param commStack
	 *            the stack to delegate to
	 * @return the output
	 * @throws CommunicationStackException
	 *             if the processing fails
	 */
	O process(URI remoteIdentifier, I input, CommunicationStack<DI, DO> commStack) throws CommunicationStackException;

	/**
	 * Releases the resources of this interceptor.
	 */
	void shutdown();
}
