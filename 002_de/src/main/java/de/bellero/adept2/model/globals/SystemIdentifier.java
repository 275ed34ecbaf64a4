package de.bellero.adept2.model.globals;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

/**
 * The identifiers that the system itself defines. They are stored in the activity repository at
 * its start and cannot be outdated. Besides the universal identifier they identify the entities
 * of the organisational model that system data refers to and the data the system data producers
 * write.
 */
public enum SystemIdentifier {
	/** the universal identifier, compatible with every other identifier */
	UNIVERSAL(ProcessConstants.UNIVERSAL_IDENTIFIER_ID, "Compatible with data of any identifier."),
	/** the ID of an agent */
	AGENT(new UUID(0L, 0x10L), "The ID of an agent."),
	/** the ID of an org position */
	ORG_POSITION(new UUID(0L, 0x11L), "The ID of an org position."),
	/** an entity expression, e.g. a staff assignment rule */
	ENTITY_EXPRESSION(new UUID(0L, 0x12L), "An entity expression of the organisational model, e.g. a staff assignment rule."),
	/** the agent ID of the supervisor of a template */
	TEMPLATE_SUPERVISOR_AGENT_ID(new UUID(0L, 0x20L), "The agent ID of the supervisor of the template."),
	/** the org position ID of the supervisor of a template */
	TEMPLATE_SUPERVISOR_ORGPOSITION_ID(new UUID(0L, 0x21L), "The org position ID of the supervisor of the template."),
	/** the agent ID of the initiator of an instance */
	INSTANCE_INITIATOR_AGENT_ID(new UUID(0L, 0x22L), "The agent ID of the initiator of the instance."),
	/** the org position ID of the initiator of an instance */
	INSTANCE_INITIATOR_ORGPOSITION_ID(new UUID(0L, 0x23L), "The org position ID of the initiator of the instance."),
	/** the agent ID of the supervisor of an instance */
	INSTANCE_SUPERVISOR_AGENT_ID(new UUID(0L, 0x24L), "The agent ID of the supervisor of the instance."),
	/** the org position ID of the supervisor of an instance */
	INSTANCE_SUPERVISOR_ORGPOSITION_ID(new UUID(0L, 0x25L), "The org position ID of the supervisor of the instance."),
	/** the creation date of an instance */
	INSTANCE_CREATION_DATE(new UUID(0L, 0x26L), "The creation date of the instance."),
	/** the agent ID of the agent who performed a node */
	NODE_PERFORMING_AGENT_ID(new UUID(0L, 0x27L), "The agent ID of the agent who performed the node."),
	/** the org position ID of the agent who performed a node */
	NODE_PERFORMING_ORGPOSITION_ID(new UUID(0L, 0x28L), "The org position ID of the agent who performed the node."),
	/** the staff assignment rule of a node */
	NODE_STAFF_ASSIGNMENT_RULE(new UUID(0L, 0x29L), "The staff assignment rule of the node."),
	/** the termination date of a node */
	NODE_TERMINATION_DATE(new UUID(0L, 0x2AL), "The termination date of the node.");

	/**
	 * UNIVERSAL reuses ProcessConstants.UNIVERSAL_IDENTIFIER_ID, and the other IDs must stay
	 * distinct from it and from each other for isSystemIdentifier to be meaningful.
	 */
	private final UUID		id;

	private final String	description;

	SystemIdentifier(UUID id, String description) {
		this.id = id;
		this.description = description;
	}

	/**
	 * @return the identifier ID
	 */
	public UUID id() {
		return this.id;
	}

	/**
	 * @return the description of the identifier
	 */
	public String description() {
		return this.description;
	}

	/**
	 * @return all system identifiers
	 */
	public static Collection<SystemIdentifier> getSystemIdentifiers() {
		// Returns a read-only view over a fresh values() array, so add, remove and set throw
		// UnsupportedOperationException.
		return Collections.unmodifiableList(Arrays.asList(values()));
	}

	/**
	 * @param identifierID an identifier ID
	 * @return whether the ID is the ID of a system identifier
	 */
	public static boolean isSystemIdentifier(UUID identifierID) {
		// A linear scan over all constants. A null argument gives false, because UUID.equals(null)
		// is false.
		for (SystemIdentifier identifier : values()) {
			if (identifier.id.equals(identifierID)) {
				return true;
			}
		}
		return false;
	}
}
