package de.bellero.adept2.model.common;

/**
 * The state of an entity of the activity repository.
 */
public enum State {
	/** being developed in a branch; not yet released */
	IN_DEVELOPMENT((byte) 0),

	/** released and in use */
	IN_PRODUCTION((byte) 1),

	/** replaced by a newer release */
	OUTDATED((byte) 2);

	/** the code used for storing the value */
	private final byte code;

	/**
	 * The codes are what gets stored, so an existing constant must keep its code, and no two
	 * constants may share one.
	 */
	private State(byte code) {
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
	public static State valueOf(byte code) {
		for (State v : values()) {
			if (v.code == code) {
				return v;
			}
		}
		// An unknown code yields null rather than an exception, so callers must check for it.
		return null;
	}
}
