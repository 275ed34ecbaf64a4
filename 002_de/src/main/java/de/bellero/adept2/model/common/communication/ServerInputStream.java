package de.bellero.adept2.model.common.communication;

import de.bellero.adept2.util.ArgChecks;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A {@link ServerStream} reading from an {@link InputStream}.
 */
public class ServerInputStream implements ServerStream {

	/** the stream read from */
	private final InputStream stream;

	/**
	 * @param stream the stream read from
	 */
	public ServerInputStream(InputStream stream) {
		this.stream = ArgChecks.notNull(stream, "stream");
	}

	@Override
	public byte[] read(int maxLength) throws IOException {
		// With a length of 0 nothing would be read, and the result would look like the end of the
		// data.
		ArgChecks.positive(maxLength, "maxLength");
		byte[] buf = new byte[maxLength];
		// readNBytes returns fewer bytes only at the end of the stream, and 0 once the end is
		// reached.
		int n = stream.readNBytes(buf, 0, maxLength);
		byte[] ret;
		if (n <= 0) {
			ret = null;
		} else {
			ret = (n == maxLength) ? buf : Arrays.copyOf(buf, n);
		}
		return ret;
	}

	@Override
	public void close() throws IOException {
		stream.close();
	}
}
