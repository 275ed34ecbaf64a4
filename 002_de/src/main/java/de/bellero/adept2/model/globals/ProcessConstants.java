package de.bellero.adept2.model.globals;

import java.util.UUID;

/**
 * Constants of the process model: the types and states of templates, instances and their
 * elements, and the properties that change operations can update.
 * <p>
 * Enums that are stored in a database carry a numeric code ({@code getCode()}) and a static
 * {@code valueOf(int)} lookup that returns <code>null</code> for an unknown code.
 */
public final class ProcessConstants {

	/**
	 * Identifier ID of a data element or parameter that carries no identifier yet.
	 */
	public static final UUID	IDENTIFIER_NOT_SET		= new UUID(0L, 0L);

	/**
	 * Identifier ID that is compatible with any other identifier.
	 */
	public static final UUID	UNIVERSAL_IDENTIFIER_ID	= new UUID(0L, 1L);

	private ProcessConstants() {
		// constants only
	}

	/**
	 * The data types of data elements and parameters.
	 */
	public enum AdeptDataType {
		/** whole numbers (Long) */
		INTEGER(1),
		/** floating point numbers (Double) */
		FLOAT(2),
		/** strings */
		STRING(3),
		/** boolean values */
		BOOLEAN(4),
		/** dates (Date) */
		DATE(5),
		/** URIs */
		URI(6),
		/** user-defined types, identified by their UDT name */
		USERDEFINED(7);

		/**
		 * This is the stored code, not ordinal(): INTEGER has ordinal 0 but code 1. Codes must not
		 * be renumbered once they are stored.
		 */
		private final int	code;

		AdeptDataType(int code) {
			this.code = code;
		}

		/**
		 * @return the code of this data type as it is stored
		 */
		public int getCode() {
			return this.code;
		}

		/**
		 * Returns the data type with the given code.
		 * @param code the stored code
		 * @return the data type or <code>null</code> if no data type has this code
		 */
		public static AdeptDataType valueOf(int code) {
			// An unknown code, e.g. 0 or 8, gives null rather than an exception.
			for (AdeptDataType type : values()) {
				if (type.code == code) {
					return type;
				}
			}
			return null;
		}
	}

	/**
	 * The types of the nodes of a block-structured process graph.
	 */
	public enum NodeType {
		/** an ordinary node (activity) */
		NT_NORMAL(1),
		/** the start node of a template */
		NT_STARTFLOW(2),
		/** the end node of a template */
		NT_ENDFLOW(3),
		/** the split node of a parallel block */
		NT_AND_SPLIT(4),
		/** the join node of a parallel block */
		NT_AND_JOIN(5),
		/** the split node of an exclusive block (decision) */
		NT_XOR_SPLIT(6),
		/** the join node of an exclusive block */
		NT_XOR_JOIN(7),
		/** the split node of a deferred choice */
		NT_DFRD_XOR_SPLIT(8),
		/** the start node of a loop */
		NT_STARTLOOP(9),
		/** the end node of a loop */
		NT_ENDLOOP(10);

		/**
		 * Codes run from 1 to 10 in declaration order. Changing one makes stored nodes read back
		 * as another type or as null.
		 */
		private final int	code;

		NodeType(int code) {
			this.code = code;
		}

		/**
		 * @return the code of this node type as it is stored
		 */
		public int getCode() {
			return this.code;
		}

		/**
		 * Returns the node type with the given code.
		 * @param code the stored code
		 * @return the node type or <code>null</code> if no node type has this code
		 */
		public static NodeType valueOf(int code) {
			// Returns null for any code outside 1 to 10.
			for (NodeType type : values()) {
				if (type.code == code) {
					return type;
				}
			}
			return null;
		}
	}

	/**
	 * The states of the nodes of an instance.
	 */
	public enum NodeState {
		/** the node has not been activated */
		NS_NOT_ACTIVATED(1),
		/** the node is activated and offered in worklists */
		NS_ACTIVATED(2),
		/** the node has been selected by an agent */
		NS_SELECTED(3),
		/** the node is being executed */
		NS_RUNNING(4),
		/** the execution of the node is suspended */
		NS_SUSPENDED(5),
		/** the node has been completed */
		NS_COMPLETED(6),
		/** the execution of the node has failed */
		NS_FAILED(7),
		/** the node has been skipped (dead path) */
		NS_SKIPPED(8),
		/** an enquiry has been made at the node */
		NS_ENQUIRED(9),
		/** the node is activated, its work items are suppressed */
		NS_ACTIVATED_SUPPR(10),
		/** the node is selected, its work items are suppressed */
		NS_SELECTED_SUPPR(11),
		/** the node is suspended, its work items are suppressed */
		NS_SUSPENDED_SUPPR(12);

		/**
		 * The suppressed states (10 to 12) are separate codes, not flags on 2, 3 and 5, so a check
		 * for NS_ACTIVATED alone does not match NS_ACTIVATED_SUPPR.
		 */
		private final int	code;

		NodeState(int code) {
			this.code = code;
		}

		/**
		 * @return the code of this node state as it is stored
		 */
		public int getCode() {
			return this.code;
		}

		/**
		 * Returns the node state with the given code.
		 * @param code the stored code
		 * @return the node state or <code>null</code> if no node state has this code
		 */
		public static NodeState valueOf(int code) {
			for (NodeState state : values()) {
				if (state.code == code) {
					return state;
				}
			}
			return null;
		}
	}

	/**
	 * The types of the edges of a process graph.
	 */
	public enum EdgeType {
		/** control flow edge */
		ET_CONTROL(1),
		/** synchronisation edge between parallel branches */
		ET_SYNC(2),
		/** loop back edge from a loop end to its loop start */
		ET_LOOP(3);

		/**
		 * The codes are stored. EdgeState below has no code, so it is meant to be derived and is
		 * never looked up by number.
		 */
		private final int	code;

		EdgeType(int code) {
			this.code = code;
		}

		/**
		 * @return the code of this edge type as it is stored
		 */
		public int getCode() {
			return this.code;
		}

		/**
		 * Returns the edge type with the given code.
		 * @param code the stored code
		 * @return the edge type or <code>null</code> if no edge type has this code
		 */
		public static EdgeType valueOf(int code) {
			for (EdgeType type : values()) {
				if (type.code == code) {
					return type;
				}
			}
			return null;
		}
	}

	/**
	 * The states of the edges of an instance, derived from the states of the nodes they connect.
	 */
	public enum EdgeState {
		/** not signalled */
		ES_NS,
		/** signalled true: the source has been completed */
		ES_TRUE,
		/** signalled false: the source has been skipped or its branch was not chosen */
		ES_FALSE
	}

	/**
	 * The block types that can be inserted into a template.
	 */
	public enum BlockType {
		/** parallel block (AND split and join) */
		AND_BLOCK,
		/** exclusive block (XOR split and join) */
		OR_BLOCK,
		/** deferred choice (deferred XOR split and XOR join) */
		DFRD_XOR_BLOCK,
		/** loop (loop start and loop end) */
		LOOP_BLOCK
	}

	/**
	 * The modes in which a node of an instance is executed.
	 */
	public enum ExecutionMode {
		/** regular execution */
		PRODUCTION(1),
		/** test execution of the component with its test configuration */
		COMPONENT_TEST(2),
		/** test execution that substitutes the component */
		SUBSTITUTED_TEST(3),
		/** the component is only shown, it does not change data */
		VIEW_ONLY(4);

		/**
		 * The codes are stored. An unknown code reads back as null from valueOf, not as
		 * PRODUCTION.
		 */
		private final int	code;

		ExecutionMode(int code) {
			this.code = code;
		}

		/**
		 * @return the code of this execution mode as it is stored
		 */
		public int getCode() {
			return this.code;
		}

		/**
		 * Returns the execution mode with the given code.
		 * @param code the stored code
		 * @return the execution mode or <code>null</code> if no execution mode has this code
		 */
		public static ExecutionMode valueOf(int code) {
			for (ExecutionMode mode : values()) {
				if (mode.code == code) {
					return mode;
				}
			}
			return null;
		}
	}

	/**
	 * The execution states of an instance. The codes of the unfinished states are below 4 or 5;
	 * the stores rely on this (e.g. <code>ExecutionStatus &lt; 4 OR ExecutionStatus = 5</code>).
	 */
	public enum InstanceExecutionStatus {
		/** the instance is running */
		IE_RUNNING(1),
		/** the instance is suspended */
		IE_SUSPENDED(2),
		/** the instance is being suspended: running nodes may still finish */
		IE_SOFTLY_SUSPENDED(3),
		/** the instance has finished */
		IE_FINISHED(4),
		/** the instance is being aborted: running nodes may still finish */
		IE_SOFTLY_ABORTED(5),
		/** the instance has been aborted */
		IE_ABORTED(6);

		/**
		 * The codes are part of stored queries: 1, 2, 3 and 5 count as unfinished, while 4 and 6
		 * count as finished. A new unfinished state cannot take code 7 without changing those
		 * queries.
		 */
		private final int	code;

		InstanceExecutionStatus(int code) {
			this.code = code;
		}

		/**
		 * @return the code of this status as it is stored
		 */
		public int getCode() {
			return this.code;
		}

		/**
		 * Returns the execution status with the given code.
		 * @param code the stored code
		 * @return the status or <code>null</code> if no status has this code
		 */
		public static InstanceExecutionStatus valueOf(int code) {
			// Returns null for unknown codes, e.g. 0 or 7, so the result must be checked before
			// any code test.
			for (InstanceExecutionStatus status : values()) {
				if (status.code == code) {
					return status;
				}
			}
			return null;
		}
	}

	/**
	 * The migration states of an instance.
	 */
	public enum InstanceMigrationStatus {
		/** the instance can be migrated to a new template version */
		IM_MIGRATABLE(1),
		/** the instance cannot be migrated */
		IM_NOT_MIGRATABLE(2),
		/** the instance is being migrated */
		IM_MIGRATING(3);

		/**
		 * The codes are stored, and renumbering them changes the meaning of existing rows.
		 */
		private final int	code;

		InstanceMigrationStatus(int code) {
			this.code = code;
		}

		/**
		 * @return the code of this status as it is stored
		 */
		public int getCode() {
			return this.code;
		}

		/**
		 * Returns the migration status with the given code.
		 * @param code the stored code
		 * @return the status or <code>null</code> if no status has this code
		 */
		public static InstanceMigrationStatus valueOf(int code) {
			for (InstanceMigrationStatus status : values()) {
				if (status.code == code) {
					return status;
				}
			}
			return null;
		}
	}

	/**
	 * The buildtime states of a template.
	 */
	public enum TemplateBuildtimeState {
		/** the template is valid but not released */
		VALID(1),
		/** the template is released */
		RELEASED(2);

		/**
		 * There are only two codes, so a stored 0 or 3 reads back as null.
		 */
		private final int	code;

		TemplateBuildtimeState(int code) {
			this.code = code;
		}

		/**
		 * @return the code of this state as it is stored
		 */
		public int getCode() {
			return this.code;
		}

		/**
		 * Returns the buildtime state with the given code.
		 * @param code the stored code
		 * @return the state or <code>null</code> if no state has this code
		 */
		public static TemplateBuildtimeState valueOf(int code) {
			for (TemplateBuildtimeState state : values()) {
				if (state.code == code) {
					return state;
				}
			}
			return null;
		}
	}

	/**
	 * How a template may be used as a sub-process.
	 */
	public enum TemplateUsage {
		/** not as a sub-process */
		NO_SUBPROCESS(1),
		/** as a sub-process that is embedded as a copy */
		AS_COPY(2),
		/** as a referenced sub-process */
		AS_REFERENCE(3),
		/** as a copy or as a reference */
		COPY_OR_REFERENCE(4);

		/**
		 * COPY_OR_REFERENCE has its own code rather than combining AS_COPY and AS_REFERENCE, so a
		 * check for AS_COPY alone does not cover it.
		 */
		private final int	code;

		TemplateUsage(int code) {
			this.code = code;
		}

		/**
		 * @return the code of this usage as it is stored
		 */
		public int getCode() {
			return this.code;
		}

		/**
		 * Returns the usage with the given code.
		 * @param code the stored code
		 * @return the usage or <code>null</code> if no usage has this code
		 */
		public static TemplateUsage valueOf(int code) {
			for (TemplateUsage usage : values()) {
				if (usage.code == code) {
					return usage;
				}
			}
			return null;
		}
	}

	/**
	 * How a parameter without a data element is treated when an executable business process is
	 * assigned to a node.
	 */
	public enum DataMappingType {
		/** a new data element is created and connected */
		NEW_DATAELEMENT,
		/** the parameter stays unconnected and is connected later */
		CONNECT_LATER,
		/** the connector of the parameter is disabled */
		DISABLE
	}

	/**
	 * The properties of a node that can be updated.
	 */
	public enum NodeProperty {
		/** the node ID */
		ID,
		/** the name */
		NAME,
		/** the description */
		DESCRIPTION,
		/** the staff assignment rule */
		STAFF_ASSIGNMENT_RULE,
		/** the assigned executable business process */
		EXECUTABLE_BUSINESS_PROCESS,
		/** the mapping of parameters to connectors */
		CONNECTOR_PARAMETER_MAPPING,
		/** the auto start flag */
		AUTO_START,
		/** the group name */
		GROUP_NAME,
		/** the group execution context */
		GROUP_EXECUTION_CONTEXT,
		/** the system read parameters */
		SYSTEM_READ_PARAMS,
		/** the system write parameters */
		SYSTEM_WRITE_PARAMS,
		/** a user attribute */
		USER_ATTRIBUTE
	}

	/**
	 * The properties of an edge that can be updated.
	 */
	public enum EdgeProperty {
		/** the edge code (branch selection code of a decision) */
		EDGE_CODE
	}

	/**
	 * The properties of a data element that can be updated.
	 */
	public enum DataElementProperty {
		/** the name */
		NAME,
		/** the description */
		DESCRIPTION,
		/** the data type */
		TYPE,
		/** the name of the user-defined type */
		USER_DEFINED_TYPE,
		/** the identifier */
		IDENTIFIER,
		/** the public flag */
		PUBLIC,
		/** the virtual flag */
		VIRTUAL,
		/** a user attribute */
		USER_ATTRIBUTE
	}

	/**
	 * The properties of a data edge that can be updated.
	 */
	public enum DataEdgeProperty {
		/** the optional flag */
		OPTIONAL,
		/** the access type */
		TYPE,
		/** a user attribute */
		USER_ATTRIBUTE
	}

	/**
	 * The properties of an executable business process that can be updated.
	 */
	public enum ExecutableBusinessProcessProperty {
		/** the configuration */
		CONFIGURATION,
		/** the test configuration */
		TEST_CONFIGURATION,
		/** the name of the configuration set */
		CONFIGURATION_NAME,
		/** the name of the executable component */
		EXECUTABLE_COMPONENT_NAME
	}

	/**
	 * The properties of a template that can be updated.
	 */
	public enum TemplateProperty {
		/** the input parameters */
		INPUT_PARAMETER,
		/** the output parameters */
		OUTPUT_PARAMETER
	}

	/**
	 * The properties of an instance that can be updated.
	 */
	public enum InstanceProperty {
		/** the name */
		NAME,
		/** the supervisor agent */
		SUPERVISOR_AGENT,
		/** the input parameters */
		INPUT_PARAMETER,
		/** the output parameters */
		OUTPUT_PARAMETER
	}

	/**
	 * The element types of process element identifiers and the types of the IDs in their
	 * identification path relative to the base (template or instance), e.g. the path
	 * <code>/5/X/(p-STRING)</code> of a parameter consists of a node ID, an EBP ID and a parameter.
	 */
	public enum ProcessElementIdentifierPath {
		/** a template (base) */
		TEMPLATE("template"),
		/** an instance (base) */
		INSTANCE("instance"),
		/** a node */
		NODE("node", "node"),
		/** a data element */
		DATAELEMENT("dataelement", "dataelement"),
		/** a data edge */
		DATAEDGE("dataedge", "dataedge"),
		/** the executable business process of a node */
		EBP("ebp", "node", "ebp"),
		/** a parameter of the executable business process of a node */
		PARAMETER("parameter", "node", "ebp", "parameter"),
		/** a control edge */
		CONTROLEDGE("controledge", "controledge"),
		/** a synchronisation edge */
		SYNCEDGE("syncedge", "syncedge"),
		/** a branch */
		BRANCH("branch", "branch"),
		/** a block */
		BLOCK("block", "block");

		private final String	elementType;

		/**
		 * For TEMPLATE and INSTANCE this path is empty, because they are the bases themselves.
		 */
		private final String[]	pathRelToBase;

		/**
		 * The first argument is the element type name and the remaining ones form the path. For
		 * example, PARAMETER gets ["node", "ebp", "parameter"].
		 */
		ProcessElementIdentifierPath(String elementType, String... pathRelToBase) {
			this.elementType = elementType;
			// The varargs array is kept as it is. Only clones leave the enum, so the shared path
			// never changes.
			this.pathRelToBase = pathRelToBase;
		}

		/**
		 * Returns the types of the IDs in the identification path relative to the base for the
		 * given element type, e.g. ["node", "ebp"] for "ebp".
		 * @param elementType the element type, e.g. "node"
		 * @return the types of the IDs of the path (empty for the base types)
		 * @throws IllegalArgumentException if the element type is unknown
		 */
		public static String[] getIdentifierPathRelToBase(String elementType) {
			// The lookup uses the lower-case element type string, not the constant name, and
			// equals is case-sensitive: "ebp" matches but "EBP" does not.
			for (ProcessElementIdentifierPath path : values()) {
				if (path.elementType.equals(elementType)) {
					// The clone stops a caller that edits the returned array from changing the
					// path seen by later calls.
					return path.pathRelToBase.clone();
				}
			}
			// Unlike the code lookups, an unknown type throws. A null element type also ends here,
			// because equals(null) is false.
			throw new IllegalArgumentException("Unknown element type of a process element identifier: " + elementType);
		}
	}
}
