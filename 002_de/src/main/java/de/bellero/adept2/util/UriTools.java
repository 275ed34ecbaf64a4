package de.bellero.adept2.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Converts arrays of URIs to single strings and back, e.g. to store them in one database column. In
 * the string the URIs are separated by '|' (pipe); a pipe or backslash within a URI is escaped by a
 * preceding '\' (backslash).
 */
public final class UriTools {

	private static final char SEPARATOR = '|';
	private static final char ESCAPE = '\\';

	private UriTools() {
	}

	/**
	 * @param uris the URIs, may be <code>null</code>
	 * @param logger the logger for details of the conversion
	 * @return the string of the URIs, <code>null</code> if <code>uris</code> is <code>null</code>
	 */
	public static String getStringFromURIs(URI[] uris, Logger logger) {
		String ret = null;
		if (null != uris) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < uris.length; i++) {
				if (i > 0) {
					sb.append(SEPARATOR);
				}
				// Each character is copied, with a '|' or '\' getting a '\' in front. For example,
				// the URIs a:x and b:y give "a:x|b:y".
				String uri = String.valueOf(uris[i]);
				for (int j = 0; j < uri.length(); j++) {
					char c = uri.charAt(j);
					if (c == SEPARATOR || c == ESCAPE) {
						sb.append(ESCAPE);
					}
					sb.append(c);
				}
			}
			ret = sb.toString();
			// The logger may be null, and the level check avoids formatting when FINEST is off.
			if (null != logger && logger.isLoggable(Level.FINEST)) {
				logger.finest(String.format("Converted %d URIs to '%s'.", uris.length, ret));
			}
		}
		return ret;
	}

	/**
	 * @param uris the string of URIs as made by {@link #getStringFromURIs(URI[], Logger)}, may be
	 *            <code>null</code>
	 * @param logger the logger for details of the conversion
	 * @return the URIs, <code>null</code> if <code>uris</code> is <code>null</code>, empty if it is
	 *         empty
	 * @throws URISyntaxException if a part of the string is not a URI
	 */
	public static URI[] getURIsFromString(String uris, Logger logger) throws URISyntaxException {
		URI[] ret = null;
		if (null != uris) {
			List<URI> list = new ArrayList<>();
			// An empty string gives an empty array rather than one empty URI.
			if (!uris.isEmpty()) {
				StringBuilder current = new StringBuilder();
				for (int i = 0; i < uris.length(); i++) {
					char c = uris.charAt(i);
					// An escape takes the next character literally. A '\' at the very end has no
					// next character and is kept as is.
					if (c == ESCAPE && i + 1 < uris.length()) {
						current.append(uris.charAt(++i));
					}
					else if (c == SEPARATOR) {
						list.add(new URI(current.toString()));
						current.setLength(0);
					}
					else {
						current.append(c);
					}
				}
				// The last part is followed by no separator, so it is added after the loop; "a:x|"
				// gives a second, empty URI.
				list.add(new URI(current.toString()));
			}
			ret = list.toArray(new URI[list.size()]);
			if (null != logger && logger.isLoggable(Level.FINEST)) {
				logger.finest(String.format("Converted '%s' to %d URIs.", uris, ret.length));
			}
		}
		return ret;
	}
}
