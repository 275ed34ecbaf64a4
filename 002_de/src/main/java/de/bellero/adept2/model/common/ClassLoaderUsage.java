package de.bellero.adept2.model.common;

/**
 * How the class loader of an activity implementation is shared, in ascending order of sharing.
 */
public enum ClassLoaderUsage {
	/** every activity instance gets its own class loader */
	NON_SHARED((byte) 0),

	/** the instances of an activity share one class loader */
	SHARE_ACTIVITY_INSTANCES((byte) 1),

	/** all activities with the same implementation class share one class loader */
	SHARE_IMPLEMENTATION_CLASS((byte) 2),

	/** all activities of an executable component share one class loader */
	SHARE_EXECUTABLE_COMPONENT((byte) 3),

	/** all activities of the runtime manager share the class loader of the shared libraries */
	SHARE_RUNTIME_MANAGER((byte) 4),

	/** the class loader of the platform is used */
	PLATFORM((byte) 5);

	/** the code used for storing the value */
	private final byte code;

	/**
	 * The declaration order follows ascending sharing, and each code equals its ordinal. Inserting
	 * a value in the middle would shift ordinals and comparisons; the stored codes must stay
	 * unchanged.
	 */
	private ClassLoaderUsage(byte code) {
		this.code = code;
	}

	/**
	 * @return the code used for storing the value
	 */
	public byte getCode() {
		return code;
	}

	/**
	 * Gets the value for a code.
	 *
	 * @param code the code
	 * @return the value with the given code, <code>null</code> if there is none
	 */
	public static ClassLoaderUsage valueOf(byte code) {
		// An unknown code such as 6 yields null, unlike the inherited valueOf(String), which
		// throws.
		for (ClassLoaderUsage v : values()) {
			if (v.code == code) {
				return v;
			}
		}
		return null;
	}
}
