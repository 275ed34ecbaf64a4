package de.bellero.adept2.base.communication;

import de.bellero.adept2.base.service.LogService;

import java.net.URI;
import java.util.logging.Logger;

/**
 * The lowest layer of a communication stack: it does not delegate but produces the output itself,
 * e.g. by sending the input over the network and waiting for the answer.
 *
 * @param <I>
 *            the type of the input
 * @param <O>
 *            the type of the output
 */
public abstract class CommunicationStackTerminator<I, O> implements CommunicationStack<I, O> {

	/** The logger of the concrete class. */
	protected final Logger logger;

	/**
	 * Creates the terminator.
	 *
	 * @param logService
	 *            the log service providing the logger
	 */
	protected CommunicationStackTerminator(LogService logService) {
		// getClass() gives the concrete subclass, so the logger is named after the actual
		// terminator.
		this.logger = logService.getClassSpecificJulLogger(getClass());
	}

	@Override
	public O process(URI remoteIdentifier, I input) throws CommunicationStackException {
		// Nothing is delegated. The whole answer for the stack comes from the subclass.
		return processInputAndReturn(remoteIdentifier, input);
	}

	@Override
	public void shutdown() {
		// There is no layer below, so only this layer's resources are released.
		shutdownStackLayer();
	}

	/**
	 * Produces the output for the input.
	 *
	 * @param remoteIdentifier
	 *            the remote identifier of the processing
	 * @param input
	 *            the input
	 * @return the output
	 * @throws CommunicationStackException
	 *             if the processing fails
	 */
	protected abstract O processInputAndReturn(URI remoteIdentifier, I input) throws CommunicationStackException;

	/**
	 * Releases the resources of this layer.
	 */
	protected abstract void shutdownStackLayer();
}
