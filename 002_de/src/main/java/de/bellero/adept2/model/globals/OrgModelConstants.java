package de.bellero.adept2.model.globals;

import java.util.UUID;

/**
 * Constants of the organisational model.
 */
public final class OrgModelConstants {

	/**
	 * The identifier ID of data that holds an entity expression (e.g. a staff assignment rule).
	 */
	public static final UUID	IDENTIFIER_ID_ENTITY_EXPRESSION	= SystemIdentifier.ENTITY_EXPRESSION.id();

	/**
	 * The constant is read from SystemIdentifier.ENTITY_EXPRESSION during class initialisation, so
	 * both always hold the same UUID.
	 */
	private OrgModelConstants() {
		// constants only
	}
}
