package de.bellero.adept2.base.communication.defaultimplementation;

import de.bellero.adept2.base.communication.CommStackInterceptor;
import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.util.ArgChecks;

import java.net.URI;

/**
 * A communication stack passing every input to an interceptor together with the stack below.
 *
 * @param <I>
 *            the input type of this stack
 * @param <DI>
 *            the input type of the stack below
 * @param <DO>
 *            the output type of the stack below
 * @param <O>
 *            the output type of this stack
 */
public class InterceptingCommStack<I, DI, DO, O> implements CommunicationStack<I, O> {

	/** The interceptor. */
	protected final CommStackInterceptor<I, DI, DO, O> interceptor;

	/** The stack below. */
	protected final CommunicationStack<DI, DO> delegate;

	/**
	 * @param interceptor
	 *            the interceptor
	 * @param delegate
	 *            the stack below
	 */
	public InterceptingCommStack(CommStackInterceptor<I, DI, DO, O> interceptor, CommunicationStack<DI, DO> delegate) {
		this.interceptor = ArgChecks.notNull(interceptor, "interceptor");
		this.delegate = ArgChecks.notNull(delegate, "delegate");
	}

	@Override
	public O process(URI remoteIdentifier, I input) throws CommunicationStackException {
		// The interceptor decides whether and how the stack below is called. This class never
		// calls the delegate during processing itself.
		return interceptor.process(remoteIdentifier, input, delegate);
	}

	@Override
	public void shutdown() {
		// The interceptor shuts down first, then the stack below. If the interceptor throws, the
		// delegate is not shut down.
		interceptor.shutdown();
		delegate.shutdown();
	}
}
