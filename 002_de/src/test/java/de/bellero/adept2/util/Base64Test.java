package de.bellero.adept2.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Decoding skips white space (line breaks of encoded configuration values) and unpacks compressed data unless
 * told not to; text outside the alphabet or shorter than four characters is refused.
 */
class Base64Test
{
	@Test
	void decodingRules() throws Exception
	{
		byte[] data = "a licence document, a licence document, a licence document".getBytes(StandardCharsets.UTF_8);

		String broken = Base64.encodeBytes(data, 8);
		// Without a line break, the white-space skipping below would go untested.
		assertTrue(broken.contains("\n"));
		// The leading blank, the CR LF pairs, the tabs and the trailing newline must all be
		// skipped.
		assertArrayEquals(data, Base64.decode(" " + broken.replace("\n", "\r\n\t") + "\n"));

		String zipped = Base64.encodeBytes(data, 2);
		assertArrayEquals(data, Base64.decode(zipped));
		// With this option the compressed bytes come back as they are, not unpacked.
		assertEquals((byte) 0x1f, Base64.decode(zipped, 4)[0]);

		// In the standard alphabet, {-5, -1} encodes as "+/8=", so both replaced characters occur.
		assertEquals(Base64.encodeBytes(new byte[] { -5, -1 }).replace('+', '-').replace('/', '_'), Base64.encodeBytes(new byte[] { -5, -1 }, 16));

		assertThrows(IOException.class, () -> Base64.decode("ab$d"));
		// Text that is too short is refused with a different exception type than text outside the
		// alphabet.
		assertThrows(IllegalArgumentException.class, () -> Base64.decode("abc"));
	}
}
