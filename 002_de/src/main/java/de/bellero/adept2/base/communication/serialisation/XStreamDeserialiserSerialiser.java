/*
 * A communication stack layer that turns incoming bytes into T and outgoing V into bytes through a
 * shared XStreamTools instance. The layer tries each conversion once, with no retries, and has
 * nothing of its own to release at shutdown.
 */
package de.bellero.adept2.base.communication.serialisation;

import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.CommunicationStackLayer;
import de.bellero.adept2.base.service.LogService;

import java.net.URI;

/**
 * This class implements a communication stack layer that deserialises 
 * incoming bytes and serialises outgoing java messages by making use 
 * of {@link XStreamTools}.
 *
 */
public class XStreamDeserialiserSerialiser<T, V> extends CommunicationStackLayer<byte[], byte[], T, V> {
	
	/**
	 * The XStreamTools type parameters are reversed (V then T): this layer serialises the outgoing
	 * V and deserialises the incoming bytes to T.
	 */
	protected final XStreamTools<V, T> xStream;

	public XStreamDeserialiserSerialiser(CommunicationStack<T, V> delegate, 
			XStreamTools<V, T> xStream, LogService logService) {
		super(delegate, logService);
		this.xStream = xStream;
	}

	@Override
	public T transformInput(URI remoteIdentifier, byte[] input) throws CommunicationStackException {
		return xStream.deserialise(input);
	}

	@Override
	public byte[] transformOutput(URI remoteIdentifier, V output) throws CommunicationStackException {
		// XStreamTools uses the remote identifier only in its log and error messages.
		return xStream.serialise(remoteIdentifier, output);
	}

	@Override
	protected void shutdownStackLayer() {}

}
