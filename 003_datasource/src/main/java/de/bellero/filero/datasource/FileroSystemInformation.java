package de.bellero.filero.datasource;

import java.io.Serializable;

/**
 * Version and build information of a FILERO server.
 *
 * @see FileroConnection#getSystemInformation()
 */
public class FileroSystemInformation implements Serializable {

	private static final long serialVersionUID = -4418236409856542261L;

	private final String major;

	private final String minor;

	private final String lastPatchLevel;

	private final String build;

	private final String buildDate;

	private final String buildTime;

	public FileroSystemInformation(String major, String minor, String lastPatchLevel, String build, String buildDate,
			String buildTime) {
		this.major = major;
		this.minor = minor;
		this.lastPatchLevel = lastPatchLevel;
		this.build = build;
		this.buildDate = buildDate;
		this.buildTime = buildTime;
	}

	public String getMajor() {
		return major;
	}

	public String getMinor() {
		return minor;
	}

	public String getLastPatchLevel() {
		return lastPatchLevel;
	}

	public String getBuild() {
		return build;
	}

	public String getBuildDate() {
		return buildDate;
	}

	public String getBuildTime() {
		return buildTime;
	}

	/**
	 * @return the server version made of major, minor and - if it is a number - the last patch level
	 * @throws FileroException if major or minor version is not a number
	 */
	public FileroVersion getVersion() throws FileroException {
		// A null major or minor becomes empty, so major null and minor "1" give ".1", which parse
		// rejects with a FileroException.
		String version = trim(major) + "." + trim(minor);
		String patch = trim(lastPatchLevel);
		// A patch level that is not a plain number is dropped rather than failing: 3, 2, "7" give
		// 3.2.7, but 3, 2, "7a" give 3.2.
		if (patch.matches("\\d+")) {
			version += "." + patch;
		}
		return FileroVersion.parse(version);
	}

	private static String trim(String s) {
		return s != null ? s.trim() : "";
	}

	@Override
	public String toString() {
		return String.format("FILERO %s.%s (patch %s, build %s of %s %s)", major, minor, lastPatchLevel, build, buildDate,
				buildTime);
	}
}
