package de.bellero.adept2.model.processmodel.systemdata;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.SystemIdentifier;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultProcessModelParameter;

import java.util.UUID;

/**
 * The system data the process server produces itself. Each producer writes one system output
 * parameter ({@link #getParameterProperties()}); the identifier of that parameter identifies the
 * producer. The producers named TEMPLATE_* and INSTANCE_* are written by the start node, the
 * producers named NODE_* by the node that finishes.
 */
public enum SystemDataProducer {
	/** the agent ID of the supervisor of the template */
	TEMPLATE_SUPERVISOR_AGENT_ID("TemplateSupervisorAgentID", AdeptDataType.INTEGER,
			SystemIdentifier.TEMPLATE_SUPERVISOR_AGENT_ID),
	/** the org position ID of the supervisor of the template */
	TEMPLATE_SUPERVISOR_ORGPOSITION_ID("TemplateSupervisorOrgPositionID", AdeptDataType.INTEGER,
			SystemIdentifier.TEMPLATE_SUPERVISOR_ORGPOSITION_ID),
	/** the agent ID of the initiator of the instance */
	INSTANCE_INITIATOR_AGENT_ID("InstanceInitiatorAgentID", AdeptDataType.INTEGER,
			SystemIdentifier.INSTANCE_INITIATOR_AGENT_ID),
	/** the org position ID of the initiator of the instance */
	INSTANCE_INITIATOR_ORGPOSITION_ID("InstanceInitiatorOrgPositionID", AdeptDataType.INTEGER,
			SystemIdentifier.INSTANCE_INITIATOR_ORGPOSITION_ID),
	/** the agent ID of the supervisor of the instance */
	INSTANCE_SUPERVISOR_AGENT_ID("InstanceSupervisorAgentID", AdeptDataType.INTEGER,
			SystemIdentifier.INSTANCE_SUPERVISOR_AGENT_ID),
	/** the org position ID of the supervisor of the instance */
	INSTANCE_SUPERVISOR_ORGPOSITION_ID("InstanceSupervisorOrgPositionID", AdeptDataType.INTEGER,
			SystemIdentifier.INSTANCE_SUPERVISOR_ORGPOSITION_ID),
	/** the creation date of the instance */
	INSTANCE_CREATION_DATE("InstanceCreationDate", AdeptDataType.DATE, SystemIdentifier.INSTANCE_CREATION_DATE),
	/** the agent ID of the agent who performed the node */
	NODE_PERFORMING_AGENT_ID("NodePerformingAgentID", AdeptDataType.INTEGER,
			SystemIdentifier.NODE_PERFORMING_AGENT_ID),
	/** the org position ID of the agent who performed the node */
	NODE_PERFORMING_ORGPOSITION_ID("NodePerformingOrgPositionID", AdeptDataType.INTEGER,
			SystemIdentifier.NODE_PERFORMING_ORGPOSITION_ID),
	/** the staff assignment rule of the node */
	NODE_STAFF_ASSIGNMENT_RULE("NodeStaffAssignmentRule", AdeptDataType.STRING,
			SystemIdentifier.NODE_STAFF_ASSIGNMENT_RULE),
	/** the termination date of the node */
	NODE_TERMINATION_DATE("NodeTerminationDate", AdeptDataType.DATE, SystemIdentifier.NODE_TERMINATION_DATE);

	/** The properties of the system output parameter the producer writes. */
	private final ProcessModelParameter	parameterProperties;

	/**
	 * Runs once per constant when the enum is initialised. All instances therefore share one
	 * parameter object per producer.
	 */
	SystemDataProducer(String parameterName, AdeptDataType dataType, SystemIdentifier identifier) {
		// The identifier supplies the description and the identifier ID. That ID is what
		// getProducerForIdentifierID matches on.
		this.parameterProperties = new DefaultProcessModelParameter(parameterName, identifier.description(), dataType,
				null, identifier.id(), false, false, false, null, null, null, null);
	}

	/**
	 * @return the properties of the system output parameter this producer writes
	 */
	public ProcessModelParameter getParameterProperties() {
		return this.parameterProperties;
	}

	/**
	 * @param identifierID the identifier ID of a system output parameter
	 * @return the producer of parameters with this identifier or <code>null</code>
	 */
	public static SystemDataProducer getProducerForIdentifierID(UUID identifierID) {
		// Linear search over all constants. If two producers shared an identifier, the one
		// declared first would win.
		for (SystemDataProducer producer : values()) {
			// A null argument finds no producer and yields null, because UUID.equals(null) is
			// false.
			if (producer.parameterProperties.getIdentifierID().equals(identifierID)) {
				return producer;
			}
		}
		return null;
	}

	/**
	 * @return the producers whose data is written by the start node of an instance
	 */
	public static SystemDataProducer[] startNodeProduced() {
		// Builds a new array on every call, so callers may modify it freely. Together with
		// nodeProduced() this must list every constant exactly once (7 + 4 = 11 now); a new
		// constant has to be added to one of them.
		return new SystemDataProducer[] { TEMPLATE_SUPERVISOR_AGENT_ID, TEMPLATE_SUPERVISOR_ORGPOSITION_ID,
				INSTANCE_INITIATOR_AGENT_ID, INSTANCE_INITIATOR_ORGPOSITION_ID, INSTANCE_SUPERVISOR_AGENT_ID,
				INSTANCE_SUPERVISOR_ORGPOSITION_ID, INSTANCE_CREATION_DATE };
	}

	/**
	 * @return the producers whose data is written by the node that finishes
	 */
	public static SystemDataProducer[] nodeProduced() {
		// Builds a new array on every call; see startNodeProduced() for the rule both lists keep.
		return new SystemDataProducer[] { NODE_PERFORMING_AGENT_ID, NODE_PERFORMING_ORGPOSITION_ID,
				NODE_STAFF_ASSIGNMENT_RULE, NODE_TERMINATION_DATE };
	}
}
