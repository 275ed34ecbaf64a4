package de.bellero.filero.datasource;

import de.bellero.filero.datasource.impl.InMemoryFileroBinaryStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Represents binary data, e.g. as obtained via {@link FileroConnection#openBinaryStream(long, String)}.
 */
public interface FileroBinaryStream extends FileroStream, AutoCloseable {

	@Override
	public default boolean isBinaryStream() {
		return true;
	}

	@Override
	public default boolean isTextStream() {
		return false;
	}

	/**
	 * @return the media type of the file
	 */
	public String getMediaType();

	/**
	 * Provides access to the binary data of the record's attribute.
	 * 
	 * @return an InputStream for reading the underlying binary data
	 */
	public InputStream getInputStream();

	/**
	 * Reads the binary data from the server into memory. This is convenient for short binary data (HTML, XML files,
	 * etc.).
	 * 
	 * @return a byte array holding the binary data
	 * 
	 * @throws FileroException if reading the underlying data fails
	 */
	public default byte[] getBytes() {
		// A reference-only stream carries no data to read, so this fails fast rather than opening
		// an input stream that cannot deliver bytes.
		if (isReferenceOnly())
			throw new IllegalStateException("This FileroStream is only a reference.");

		// The whole content is buffered in memory, so this suits only small data; a 10 KB buffer
		// of 10240 bytes is reused for each read.
		final ByteArrayOutputStream temp = new ByteArrayOutputStream();
		try (InputStream in = getInputStream()) {
			final byte[] buffer = new byte[10240];
			int length;
			// read returns -1 only at end of stream; a return of 0 writes nothing and the loop
			// goes on.
			while ((length = in.read(buffer)) != -1)
				temp.write(buffer, 0, length);
		} catch (IOException ex) {
			// The IOException is not attached as cause, so only this message reaches the caller.
			throw new FileroException("Failed to copy binary stream into byte array.");
		} finally {
			// The stream is always closed after reading, also on failure, so getBytes can be
			// called only once per stream.
			close();
		}
		return temp.toByteArray();
	}

	/**
	 * Creates a new {@link FileroBinaryStream} based on the given data.
	 * 
	 * @param fileName the file name to be used
	 * @param value the data as raw bytes
	 * 
	 * @return a new {@link FileroBinaryStream} containing the given data
	 */
	public static FileroBinaryStream withValue(String fileName, byte[] value) {
		// The media type is passed as an empty string; the data array is handed over as given.
		return new InMemoryFileroBinaryStream(fileName, "", value);
	}

	@Override
	public void close();

}
