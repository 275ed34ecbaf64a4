package de.bellero.adept2.util;

/**
 * The version of the running Java platform.
 */
public final class JavaVersion {

	private final String vendor;
	private final Runtime.Version version;
	private final String vmName;

	private JavaVersion() {
		this.vendor = System.getProperty("java.vendor");
		this.version = Runtime.version();
		this.vmName = System.getProperty("java.vm.name");
	}

	/**
	 * @return the version of the running Java platform
	 */
	public static JavaVersion getCurrent() {
		// Each call reads the system properties anew. A missing property shows as "null" in
		// toString().
		return new JavaVersion();
	}

	/**
	 * @return the feature release number, e.g. 17
	 */
	public int getFeature() {
		return version.feature();
	}

	/**
	 * @return e.g. "Java 17.0.9+9 (Eclipse Adoptium, OpenJDK 64-Bit Server VM)"
	 */
	@Override
	public String toString() {
		return String.format("Java %s (%s, %s)", version, vendor, vmName);
	}
}
