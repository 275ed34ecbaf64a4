package de.bellero.adept2.model.inittab;

/**
 * The types of init tab entries, i.e. when the process template of an entry is instantiated.
 */
public enum InitType {
	/** instantiated once when the platform starts */
	BOOT,

	/** instantiated when the platform starts and again whenever the instance has finished */
	RESPAWN,

	/** instantiated once when the platform shuts down */
	SHUTDOWN
}
