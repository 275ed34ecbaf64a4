package de.bellero.adept2.util;

import java.util.Locale;

import de.bellero.adept2.util.types.Pair;

/**
 * Gives the release of the software, read from the manifest of the archive a class was loaded from
 * (<code>Implementation-Version</code>).
 */
public final class Version {

	/** the release shown when the manifest does not name one */
	private static final String UNKNOWN = "<unknown>";

	private Version() {
	}

	/**
	 * @param cls a class of the software
	 * @return the release name and whether it is a pre-release (a snapshot, alpha, beta or release
	 *         candidate, or of unknown release)
	 */
	public static Pair<String, Boolean> getVersionInformation(Class<?> cls) {
		Package pkg = cls.getPackage();
		// This is null when the package or its manifest names no version, e.g. for classes loaded
		// from a directory.
		String release = null == pkg ? null : pkg.getImplementationVersion();
		boolean preRelease;
		if (null == release || release.isEmpty()) {
			// An unknown release counts as a pre-release.
			release = UNKNOWN;
			preRelease = true;
		}
		else {
			String lc = release.toLowerCase(Locale.ROOT);
			// The rc part must follow '-' or '.', so "2.0-RC2" is a pre-release but "2.0-force" is
			// not.
			preRelease = lc.contains("snapshot") || lc.contains("alpha") || lc.contains("beta")
					|| lc.matches(".*[-.]rc\\d*.*");
		}
		return new Pair<>(release, preRelease);
	}
}
