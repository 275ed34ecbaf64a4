package de.bellero.adept2.model.globals;

import java.util.UUID;

/**
 * Constants shared by all models.
 */
public final class CommonConstants {

	/**
	 * The UUID used where an entity has no ID of its own (e.g. activity instances of default
	 * components that belong to no process instance).
	 */
	public static final UUID	UUID_NOT_EXISTING	= new UUID(0L, 0L);

	private CommonConstants() {
		// constants only
	}
}
