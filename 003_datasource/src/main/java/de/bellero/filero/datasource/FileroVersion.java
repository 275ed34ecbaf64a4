package de.bellero.filero.datasource;

import java.io.Serializable;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A FILERO version number such as 3.1 or 3.2.7. Versions are compared part by part; missing parts count as 0, so 3.1
 * equals 3.1.0.
 */
public final class FileroVersion implements Comparable<FileroVersion>, Serializable {

	private static final long serialVersionUID = 1945716383026307465L;

	private final int[] parts;

	/**
	 * @param parts the numeric parts, most significant first (e.g. 3, 1 for 3.1); at least one, none negative
	 */
	public FileroVersion(int... parts) {
		// Also reached by an explicit null array or a call with no arguments.
		if (parts == null || parts.length == 0) {
			throw new IllegalArgumentException("a version needs at least one part");
		}
		for (int part : parts) {
			if (part < 0) {
				throw new IllegalArgumentException("version parts must not be negative: " + Arrays.toString(parts));
			}
		}
		// Cloned so that a caller changing its array afterwards cannot change this version.
		this.parts = parts.clone();
	}

	/**
	 * Parses a version of the form {@code major[.minor[.patch...]]}.
	 *
	 * @param version the version string
	 * @return the version
	 * @throws FileroException if the string is not a version number
	 */
	public static FileroVersion parse(String version) throws FileroException {
		if (version == null || !version.trim().matches("\\d+(\\.\\d+)*")) {
			throw new FileroException(String.format("'%s' is not a FILERO version number.", version));
		}
		return new FileroVersion(Arrays.stream(version.trim().split("\\.")).mapToInt(Integer::parseInt).toArray());
	}

	/**
	 * @param other the version to compare with
	 * @return true if this version is the same as or later than the given one
	 */
	public boolean isAtLeast(FileroVersion other) {
		return compareTo(other) >= 0;
	}

	private int part(int index) {
		// Missing parts read as 0, so 3.1 against 3.1.0 compares equal, and 3.1 against 3.0.9 is
		// decided by the second part.
		return index < parts.length ? parts[index] : 0;
	}

	@Override
	public int compareTo(FileroVersion other) {
		int length = Math.max(parts.length, other.parts.length);
		for (int i = 0; i < length; i++) {
			int cmp = Integer.compare(part(i), other.part(i));
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality follows compareTo, so 3.1 equals 3.1.0; hashCode must stay consistent with
		// this.
		return obj instanceof FileroVersion && compareTo((FileroVersion) obj) == 0;
	}

	@Override
	public int hashCode() {
		// trailing zero parts do not count, as for equals
		int end = parts.length;
		// end > 1 keeps at least one part, so 0, 0.0 and 0.0.0 all hash like 0.
		while (end > 1 && parts[end - 1] == 0) {
			end--;
		}
		return Arrays.hashCode(Arrays.copyOf(parts, end));
	}

	@Override
	public String toString() {
		// Prints the parts as given, so 3.1 and 3.1.0 are equal but print differently.
		return Arrays.stream(parts).mapToObj(Integer::toString).collect(Collectors.joining("."));
	}
}
