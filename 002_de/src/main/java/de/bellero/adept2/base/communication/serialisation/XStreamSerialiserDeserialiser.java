package de.bellero.adept2.base.communication.serialisation;

import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.CommunicationStackLayer;
import de.bellero.adept2.base.service.LogService;

import java.net.URI;

/**
 * This class implements the communication stack for deserialising and serialising 
 * java messages by making use of an instance of XStream.
 *
 */
public class XStreamSerialiserDeserialiser<I, O> extends CommunicationStackLayer<I, O, byte[], byte[]> {
	
	protected final XStreamTools<I, O> xStream;

	public XStreamSerialiserDeserialiser(CommunicationStack<byte[], byte[]> delegate, 
			XStreamTools<I, O> xStream, LogService logService) {
		super(delegate, logService);
		this.xStream = xStream;
	}

	@Override
	public byte[] transformInput(URI remoteIdentifier, I input) throws CommunicationStackException {
		// Three attempts in total. With retries 3 the first failure is logged and retries drops to
		// 2; the second failure drops it to 1; the third failure finds retries not above 1 and
		// rethrows. Other exceptions leave the loop at once.
		int retries = 3;
		while (true) {
			try {
				return xStream.serialise(remoteIdentifier, input);
			} catch (CommunicationStackException e) {
				if (retries > 1) {
					String msg = "Serialisation of request for '%s' failed, going to retry serialisation!";
					msg = String.format(msg, remoteIdentifier);
					logger.info(msg);
					retries--;
				} else {
					throw e;
				}
			}
		}
	}

	@Override
	public O transformOutput(URI remoteIdentifier, byte[] output) throws CommunicationStackException {
		// The same three-attempt pattern as transformInput, deserialising the same byte array on
		// each attempt.
		int retries = 3;
		while (true) {
			try {
				return xStream.deserialise(output);
			} catch (CommunicationStackException e) {
				if (retries > 1) {
					String msg = "Deserialisation of response from '%s' failed, going to retry deserialisation!";
					msg = String.format(msg, remoteIdentifier);
					logger.info(msg);
					retries--;
				} else {
					throw e;
				}
			}
		}
	}

	@Override
	protected void shutdownStackLayer() {}

}
