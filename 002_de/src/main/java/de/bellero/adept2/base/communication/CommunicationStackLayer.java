package de.bellero.adept2.base.communication;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.ArgChecks;

import java.net.URI;
import java.util.logging.Logger;

/**
 * A layer of a communication stack that transforms the input, passes it to the layer below and
 * transforms the output of that layer.
 *
 * @param <I>
 *            the input type of this layer
 * @param <O>
 *            the output type of this layer
 * @param <DI>
 *            the input type of the layer below
 * @param <DO>
 *            the output type of the layer below
 */
public abstract class CommunicationStackLayer<I, O, DI, DO> implements CommunicationStack<I, O> {

	/** The logger of the concrete class. */
	protected final Logger logger;

	/** The layer below. */
	protected final CommunicationStack<DI, DO> delegate;

	/**
	 * Creates the layer.
	 *
	 * @param delegate
	 *            the layer below
	 * @param logService
	 *            the log service providing the logger
	 */
	protected CommunicationStackLayer(CommunicationStack<DI, DO> delegate, LogService logService) {
		// Only the delegate is checked. A null logService fails on the next line with a
		// NullPointerException.
		this.delegate = ArgChecks.notNull(delegate, "delegate");
		// getClass() gives the concrete subclass, so each layer logs under its own class name even
		// though the logger is created here.
		this.logger = logService.getClassSpecificJulLogger(getClass());
	}

	@Override
	public O process(URI remoteIdentifier, I input) throws CommunicationStackException {
		// The order is fixed: transform the input, let the layer below process it, then transform
		// its output. An exception at any step skips the later steps and reaches the caller.
		DI transformed = transformInput(remoteIdentifier, input);
		DO output = delegate.process(remoteIdentifier, transformed);
		return transformOutput(remoteIdentifier, output);
	}

	@Override
	public void shutdown() {
		// this layer first, then the layers below
		shutdownStackLayer();
		// Not reached if shutdownStackLayer throws. The layers below are then not shut down by
		// this call.
		delegate.shutdown();
	}

	/**
	 * Transforms the input of this layer to the input of the layer below.
	 *
	 * @param remoteIdentifier
	 *            the remote identifier of the processing
	 * @param input
	 *            the input of this layer
	 * @return the input of the layer below
	 * @throws CommunicationStackException
	 *             if the transformation fails
	 */
	public abstract DI transformInput(URI remoteIdentifier, I input) throws CommunicationStackException;

	/**
	 * Transforms the output of the layer below to the output of this layer.
	 *
	 * @param remoteIdentifier
	 *            the remote identifier of the processing
	 * @param output
	 *            the output of the layer below
	 * @return the output of this layer
	 * @throws CommunicationStackException
	 *             if the transformation fails
	 */
	public abstract O transformOutput(URI remoteIdentifier, DO output) throws CommunicationStackException;

	/**
	 * Releases the resources of this layer (not of the layers below).
	 */
	protected abstract void shutdownStackLayer();
}
