package de.bellero.adept2.model.common;

/**
 * Which changes of the parameters of an activity are allowed when it is used in a process template, in ascending order of permissiveness; a policy may only be widened by an inheriting entity.
 */
public enum ParameterChangePolicy {
	/** the parameters may not be changed */
	NO_CHANGES((byte) 0),

	/** parameters may be added */
	ADD_PARAMETERS((byte) 1),

	/** parameters may be added, changed and removed */
	ANY_CHANGES((byte) 2);

	/** the code used for storing the value */
	private final byte code;

	private ParameterChangePolicy(byte code) {
		// Codes are what gets stored, so they must stay stable even if the constants are reordered
		// or new ones are added.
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
	public static ParameterChangePolicy valueOf(byte code) {
		for (ParameterChangePolicy v : values()) {
			if (v.code == code) {
				return v;
			}
		}
		// An unknown code yields null instead of an exception, so callers must handle that case.
		return null;
	}
}
