package de.bellero.adept2.model.globals;

/**
 * The types of executable business processes as they are referenced at runtime (e.g. by
 * work items and EBP instance references).
 */
public enum EBPType {
	/** an activity */
	ACTIVITY((byte) 1),
	/** a decision activity */
	DECISION_ACTIVITY((byte) 2),
	/** a light-weight process (sub-process) */
	LWP((byte) 3),
	/** a top-level process instance */
	TLPI((byte) 4),
	/** no executable business process (e.g. a node without EBP) */
	NULL((byte) 5);

	/**
	 * This is the stored code, not the ordinal: ACTIVITY has ordinal 0 but code 1.
	 */
	private final byte	code;

	EBPType(byte code) {
		this.code = code;
	}

	/**
	 * @return the code of this type as it is stored
	 */
	public byte getCode() {
		return this.code;
	}

	/**
	 * @return whether this type denotes an activity (a plain or a decision activity)
	 */
	public boolean isActivity() {
		// NULL, LWP and TLPI are not activities.
		return ACTIVITY == this || DECISION_ACTIVITY == this;
	}

	/**
	 * Returns the type with the given code.
	 * @param code the stored code
	 * @return the type or <code>null</code> if no type has this code
	 */
	public static EBPType valueOf(byte code) {
		// Returns null for unknown codes such as 0 or 6. A String argument resolves to the
		// implicit valueOf(String) instead.
		for (EBPType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return null;
	}
}
