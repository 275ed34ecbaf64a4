package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Default implementation of {@link Node}. The node maps the names of the parameters of its EBP
 * (READ, WRITE) and of its system parameters (SYSTEM_READ, SYSTEM_WRITE) to connectors; the
 * connector IDs are unique within the node.
 */
public class DefaultNode extends DefaultPluginDataContainer implements Node {

	private static final long						serialVersionUID	= 1L;

	/** The ID. */
	private final int								id;

	/** The name. */
	private String									name;

	/** The description. */
	private String									description;

	/** The staff assignment rule. */
	private String									staffAssignmentRule;

	/** The icon. */
	private UUID									iconID;

	/** The executable business process. */
	private ExecutableBusinessProcess				executableBusinessProcess;

	/** Whether the node is started automatically. */
	private boolean									autoStart;

	/** The group name. */
	private String									groupName;

	/** The group execution context. */
	private String									groupExecutionContext;

	/** The connectors of the input parameters of the EBP by parameter name. */
	HashMap<String, Integer>						readingParameterConnectorMap		= new HashMap<>();

	/** The connectors of the output parameters of the EBP by parameter name. */
	HashMap<String, Integer>						writingParameterConnectorMap		= new HashMap<>();

	/** The connectors of the system input parameters by parameter name. */
	HashMap<String, Integer>						systemReadingParameterConnectorMap	= new HashMap<>();

	/** The connectors of the system output parameters by parameter name. */
	HashMap<String, Integer>						systemWritingParameterConnectorMap	= new HashMap<>();

	/** The system input parameters by name. */
	private final Map<String, ProcessModelParameter>	systemReadParameters				= new HashMap<>();

	/** The system output parameters by name. */
	private final Map<String, ProcessModelParameter>	systemWriteParameters				= new HashMap<>();

	/**
	 * Creates a node with an empty description and staff assignment rule.
	 * @param id the ID
	 * @param name the name
	 */
	public DefaultNode(int id, String name) {
		// Empty strings, not null, so getDescription and getStaffAssignmentRule return "" for a
		// node built this way.
		this(id, name, "", "");
	}

	/**
	 * Creates a node.
	 * @param id the ID
	 * @param name the name
	 * @param description the description
	 * @param staffAssignmentRule the staff assignment rule
	 */
	public DefaultNode(int id, String name, String description, String staffAssignmentRule) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.staffAssignmentRule = staffAssignmentRule;
	}

	@Override
	public int getID() {
		return this.id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * @param name the new name
	 */
	void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	/**
	 * @param description the new description
	 */
	void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getStaffAssignmentRule() {
		return this.staffAssignmentRule;
	}

	/**
	 * @param staffAssignmentRule the new staff assignment rule
	 */
	void setStaffAssignmentRule(String staffAssignmentRule) {
		this.staffAssignmentRule = staffAssignmentRule;
	}

	@Override
	public UUID getIconID() {
		return this.iconID;
	}

	/**
	 * @param iconID the new icon
	 */
	void setIconID(UUID iconID) {
		this.iconID = iconID;
	}

	@Override
	public ExecutableBusinessProcess getExecutableBusinessProcess() {
		return this.executableBusinessProcess;
	}

	/**
	 * @param executableBusinessProcess the new executable business process or <code>null</code>
	 */
	void setExecutableBusinessProcess(ExecutableBusinessProcess executableBusinessProcess) {
		this.executableBusinessProcess = executableBusinessProcess;
	}

	@Override
	public boolean isAutoStartEnabled() {
		return this.autoStart;
	}

	/**
	 * @param autoStart whether the node is started automatically
	 */
	void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	@Override
	public String getGroupName() {
		return this.groupName;
	}

	/**
	 * @param groupName the new group name
	 */
	void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	@Override
	public String getGroupExecutionContext() {
		return this.groupExecutionContext;
	}

	/**
	 * @param groupExecutionContext the new group execution context
	 */
	void setGroupExecutionContext(String groupExecutionContext) {
		this.groupExecutionContext = groupExecutionContext;
	}

	/**
	 * @param type an access type
	 * @return the (modifiable) connector map of the access type
	 */
	private Map<String, Integer> getConnectorMap(AccessType type) {
		// A null type throws NullPointerException at the switch, before the default branch is
		// reached.
		switch (type) {
			case READ:
				return this.readingParameterConnectorMap;
			case WRITE:
				return this.writingParameterConnectorMap;
			case SYSTEM_READ:
				return this.systemReadingParameterConnectorMap;
			case SYSTEM_WRITE:
				return this.systemWritingParameterConnectorMap;
			default:
				throw new IllegalArgumentException("Unknown access type " + type);
		}
	}

	/**
	 * @param type {@link AccessType#SYSTEM_READ} or {@link AccessType#SYSTEM_WRITE}
	 * @return the (modifiable) system parameters of the access type
	 */
	private Map<String, ProcessModelParameter> getSystemParameterMap(AccessType type) {
		// Only the system access types have parameter objects here. READ and WRITE throw
		// IllegalArgumentException.
		switch (type) {
			case SYSTEM_READ:
				return this.systemReadParameters;
			case SYSTEM_WRITE:
				return this.systemWriteParameters;
			default:
				throw new IllegalArgumentException("No system access type: " + type);
		}
	}

	@Override
	public int getConnector(String parameterName, AccessType type) {
		Integer connector = getConnectorMap(type).get(parameterName);
		// Integer.MIN_VALUE means unmapped. A connector with that ID could not be told apart from
		// no mapping.
		return connector == null ? Integer.MIN_VALUE : connector.intValue();
	}

	@Override
	public Map<String, Integer> getConnectorMapping(AccessType type) {
		// This is a read-only view, not a copy, so later mapParameter or unmapParameter calls show
		// through it.
		return Collections.unmodifiableMap(getConnectorMap(type));
	}

	@Override
	public String getParameterName(int connectorID) {
		// This searches the maps in AccessType declaration order and returns the first match. It
		// depends on connector IDs being unique within the node, and returns null when no map
		// holds the connector.
		for (AccessType type : AccessType.values()) {
			for (Map.Entry<String, Integer> entry : getConnectorMap(type).entrySet()) {
				if (entry.getValue().intValue() == connectorID) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	/**
	 * Maps a parameter to a connector.
	 * @param type the access type of the parameter
	 * @param parameterName the name of the parameter
	 * @param connectorID the connector
	 */
	void mapParameter(AccessType type, String parameterName, int connectorID) {
		// This replaces any earlier connector for the same name in this access type. Uniqueness of
		// connector IDs across the four maps is not checked here.
		getConnectorMap(type).put(parameterName, Integer.valueOf(connectorID));
	}

	/**
	 * Removes the mapping of a parameter.
	 * @param type the access type of the parameter
	 * @param parameterName the name of the parameter
	 */
	void unmapParameter(AccessType type, String parameterName) {
		getConnectorMap(type).remove(parameterName);
	}

	@Override
	public ProcessModelParameter getSystemParameter(String name, AccessType type) {
		// A READ or WRITE type throws, not returns null. An unknown name returns null.
		return getSystemParameterMap(type).get(name);
	}

	@Override
	public Set<ProcessModelParameter> getSystemParameters(AccessType type) {
		// The copy is a snapshot that later adds and removes do not affect. Its order follows the
		// HashMap, so it is not insertion order.
		return Collections.unmodifiableSet(new LinkedHashSet<>(getSystemParameterMap(type).values()));
	}

	/**
	 * Adds (or replaces) a system parameter.
	 * @param type {@link AccessType#SYSTEM_READ} or {@link AccessType#SYSTEM_WRITE}
	 * @param parameter the parameter
	 */
	void addSystemParameter(AccessType type, ProcessModelParameter parameter) {
		// Parameters are keyed by getName(), so one with the same name replaces the earlier entry.
		// A null parameter throws NullPointerException.
		getSystemParameterMap(type).put(parameter.getName(), parameter);
	}

	/**
	 * Removes a system parameter.
	 * @param name the name of the parameter
	 * @param type {@link AccessType#SYSTEM_READ} or {@link AccessType#SYSTEM_WRITE}
	 */
	void removeSystemParameter(String name, AccessType type) {
		getSystemParameterMap(type).remove(name);
	}

	@Override
	public Object toLocalisedString(LocalisationFactory locFac, Locale loc) {
		// Without a localisation factory, the plain unlocalised name is used.
		if (locFac == null) {
			return this.name;
		}
		return locFac.createLocalisedView(Node.class, this, loc).getName();
	}

	@Override
	public String toString() {
		// For example, name "Review" with ID 7 prints "Review (#7)".
		return this.name + " (#" + this.id + ")";
	}
}
