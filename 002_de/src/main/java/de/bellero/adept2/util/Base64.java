package de.bellero.adept2.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 encoding and decoding (RFC 4648) of bytes and serialisable objects; the coding itself is
 * done by {@link java.util.Base64}. The methods take option flags that can be combined:
 * <ul>
 * <li><code>2</code>: compress with GZIP before encoding,</li>
 * <li><code>4</code>: do not decompress GZIP data after decoding,</li>
 * <li><code>8</code>: break encoded lines after 76 characters,</li>
 * <li><code>16</code>: use the URL and file name safe alphabet.</li>
 * </ul>
 * Decoding ignores whitespace and decompresses data that starts with the GZIP magic number.
 */
public final class Base64 {

	public static final int GZIP = 2;
	private static final int DONT_GUNZIP = 4;
	private static final int DO_BREAK_LINES = 8;
	public static final int URL_SAFE = 16;

	private Base64() {
	}

	/**
	 * @param source the bytes to encode
	 * @return the Base64 text
	 */
	public static String encodeBytes(byte[] source) {
		return encode(source, 0);
	}

	/**
	 * @param source the bytes to encode
	 * @param options option flags, see the class description
	 * @return the Base64 text
	 * @throws IOException if compressing fails
	 */
	public static String encodeBytes(byte[] source, int options) throws IOException {
		ArgChecks.notNull(source, "source");
		byte[] data = source;
		// Compress the raw bytes first. encode() only reads the line-break and URL-safe flags, so
		// the GZIP flag has no further effect there.
		if ((options & GZIP) != 0) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (GZIPOutputStream gzos = new GZIPOutputStream(bos)) {
				gzos.write(source);
			}
			// Read only after the try block: closing the GZIP stream finishes it and writes its
			// trailer into bos.
			data = bos.toByteArray();
		}
		return encode(data, options);
	}

	/**
	 * @param obj the object to serialise and encode
	 * @return the Base64 text of the serialised object
	 * @throws IOException if serialising fails
	 */
	public static String encodeObject(Serializable obj) throws IOException {
		return encodeObject(obj, 0);
	}

	/**
	 * @param obj the object to serialise and encode
	 * @param options option flags, see the class description
	 * @return the Base64 text of the serialised (and possibly compressed) object
	 * @throws IOException if serialising fails
	 */
	public static String encodeObject(Serializable obj, int options) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		OutputStream os = (options & GZIP) != 0 ? new GZIPOutputStream(bos) : bos;
		try (ObjectOutputStream oos = new ObjectOutputStream(os)) {
			oos.writeObject(obj);
		}
		// Read only after the try block: closing the object stream also closes a GZIP stream,
		// which then writes its trailer into bos.
		return encode(bos.toByteArray(), options);
	}

	/**
	 * @param s the Base64 text
	 * @return the decoded (and, if compressed, decompressed) bytes
	 * @throws IOException if the text contains a character outside the alphabet
	 * @throws IllegalArgumentException if the text is shorter than four characters
	 */
	public static byte[] decode(String s) throws IOException {
		return decode(s, 0);
	}

	/**
	 * @param s the Base64 text
	 * @param options option flags, see the class description
	 * @return the decoded bytes
	 * @throws IOException if the text contains a character outside the alphabet
	 * @throws IllegalArgumentException if the text is shorter than four characters
	 */
	public static byte[] decode(String s, int options) throws IOException {
		if (null == s) {
			throw new NullPointerException("Input string was null.");
		}
		// The length is checked on the raw text, before whitespace is removed.
		if (s.length() < 4) {
			throw new IllegalArgumentException(
					"Base64-encoded string must have at least four characters, but length specified was " + s.length());
		}
		// Whitespace, including the line breaks of DO_BREAK_LINES output, is dropped because the
		// java.util decoders reject it.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isWhitespace(c)) {
				sb.append(c);
			}
		}
		byte[] ret;
		try {
			// The URL-safe decoder accepts '-' and '_' but rejects '+' and '/', and the basic
			// decoder does the reverse. The flag must therefore match the one used for encoding.
			java.util.Base64.Decoder decoder = (options & URL_SAFE) != 0 ? java.util.Base64.getUrlDecoder()
					: java.util.Base64.getDecoder();
			ret = decoder.decode(sb.toString());
		}
		catch (IllegalArgumentException iae) {
			// Invalid characters and wrong padding are both reported as IOException, the exception
			// the method declares.
			throw new IOException("Bad Base64 input character: " + iae.getMessage(), iae);
		}
		// GZIP_MAGIC holds the two magic bytes with the first one in its low byte, so this tests
		// ret[0] == 0x1f and ret[1] == 0x8b.
		if ((options & DONT_GUNZIP) == 0 && ret.length >= 4 && (ret[0] & 0xff) == (GZIPInputStream.GZIP_MAGIC & 0xff)
				&& (ret[1] & 0xff) == (GZIPInputStream.GZIP_MAGIC >>> 8)) {
			try (InputStream gzis = new GZIPInputStream(new ByteArrayInputStream(ret))) {
				ret = gzis.readAllBytes();
			}
			catch (IOException ioe) {
				// not compressed after all: keep the decoded bytes
			}
		}
		return ret;
	}

	/**
	 * @param encodedObject the Base64 text of a serialised object
	 * @return the deserialised object
	 * @throws IOException if decoding or deserialising fails
	 * @throws ClassNotFoundException if the class of the object is unknown
	 */
	public static Object decodeToObject(String encodedObject) throws IOException, ClassNotFoundException {
		// decode() decompresses GZIP data, so objects encoded with the GZIP flag are read back
		// without passing a flag.
		byte[] bytes = decode(encodedObject);
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return ois.readObject();
		}
	}

	private static String encode(byte[] data, int options) {
		java.util.Base64.Encoder encoder;
		if ((options & DO_BREAK_LINES) != 0) {
			// The MIME encoder puts "\n" between lines of 76 characters and adds none after the
			// last line. It only uses the basic alphabet.
			encoder = java.util.Base64.getMimeEncoder(76, "\n".getBytes(StandardCharsets.US_ASCII));
		}
		else if ((options & URL_SAFE) != 0) {
			encoder = java.util.Base64.getUrlEncoder();
		}
		else {
			encoder = java.util.Base64.getEncoder();
		}
		String ret = encoder.encodeToString(data);
		// With line breaks the basic alphabet was used, so the two characters that differ are
		// swapped here to give URL-safe output.
		if ((options & DO_BREAK_LINES) != 0 && (options & URL_SAFE) != 0) {
			ret = ret.replace('+', '-').replace('/', '_');
		}
		return ret;
	}
}
