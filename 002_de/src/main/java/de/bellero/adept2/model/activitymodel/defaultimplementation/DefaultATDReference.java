package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;

import java.util.Map;
import java.util.UUID;

/**
 * A reference to an activity template definition: its identifying and descriptive attributes.
 */
public class DefaultATDReference extends AbstractActivityModelElement implements ATDReference {

	/**
	 * All fields are final and set once in the constructor; none has a setter.
	 */
	private static final long serialVersionUID = 1L;

	private final UUID id;
	private final String executableComponentName;
	private final String operationName;
	private final String configurationSetName;
	private final String name;
	private final String description;
	private final String developerDescription;
	private final long revision;
	private final long branch;
	private final State state;
	private final UUID iconID;

	/**
	 * @param id the ID
	 * @param executableComponentName the name of the executable component
	 * @param operationName the name of the operation
	 * @param configurationSetName the name of the configuration set, <code>null</code> if none
	 * @param name the name
	 * @param description the description
	 * @param developerDescription the description for developers
	 * @param revision the revision
	 * @param branch the branch, -1 if none
	 * @param state the state
	 * @param iconID the ID of the icon
	 * @param pluginData the plug-in data, <code>null</code> for none
	 * @param userAttributes the user attributes, <code>null</code> for none
	 */
	public DefaultATDReference(UUID id, String executableComponentName, String operationName, String configurationSetName, String name, String description, String developerDescription, long revision, long branch, State state, UUID iconID, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// Plug-in data and user attributes go to the superclass. Every other argument is stored as
		// given, with no null check and no default, so getters return exactly what was passed. The
		// configuration set name is null when there is none, and the branch is -1.
		super(pluginData, userAttributes);
		this.id = id;
		this.executableComponentName = executableComponentName;
		this.operationName = operationName;
		this.configurationSetName = configurationSetName;
		this.name = name;
		this.description = description;
		this.developerDescription = developerDescription;
		this.revision = revision;
		this.branch = branch;
		this.state = state;
		this.iconID = iconID;
	}

	@Override
	public UUID getID() {
		return id;
	}

	@Override
	public String getExecutableComponentName() {
		return executableComponentName;
	}

	@Override
	public String getOperationName() {
		return operationName;
	}

	@Override
	public String getConfigurationSetName() {
		return configurationSetName;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getDeveloperDescription() {
		return developerDescription;
	}

	@Override
	public long getRevision() {
		return revision;
	}

	@Override
	public long getBranch() {
		return branch;
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public UUID getIconID() {
		return iconID;
	}

	@Override
	public String toString() {
		// Only the name and the ID appear here, e.g. "DefaultATDReference Foo (<uuid>)". A null
		// name or ID is printed as "null".
		return getClass().getSimpleName() + " " + name + " (" + id + ")";
	}
}
