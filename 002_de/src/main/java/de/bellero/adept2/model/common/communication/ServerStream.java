package de.bellero.adept2.model.common.communication;

import de.bellero.adept2.model.communication.ServerSideProxyAllow;
import de.bellero.adept2.model.communication.ServerSideProxyRemove;

import java.io.IOException;

/**
 * A stream of data that stays on the server and is read by the client in portions.
 */
@ServerSideProxyAllow
public interface ServerStream {

	/**
	 * Reads the next portion of the data.
	 *
	 * @param maxLength the maximum number of bytes to read
	 * @return the bytes read, at least one; <code>null</code> at the end of the data
	 * @throws IOException if the data cannot be read
	 */
	byte[] read(int maxLength) throws IOException;

	/**
	 * Closes the stream and releases its resources.
	 *
	 * @throws IOException if the stream cannot be closed
	 */
	@ServerSideProxyRemove
	void close() throws IOException;
}
