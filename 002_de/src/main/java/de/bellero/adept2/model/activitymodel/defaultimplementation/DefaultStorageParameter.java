/*
 * Holds one parameter as stored, with nullable attributes: a null value means the attribute is
 * inherited from the parameter of the same name above. Each is...Inherited method just tests its
 * field for null. The boolean getters return false for a null flag, so a caller that needs to tell
 * inherited from false must ask the matching is...Inherited method. The configuration description
 * and configuration are never null after construction.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Map;
import java.util.UUID;

/**
 * A stored parameter of an operation or activity template definition; <code>null</code>
 * attributes are inherited from the parameter of the same name on the more general level.
 */
public class DefaultStorageParameter extends AbstractActivityModelElement implements StorageActivityModelParameter {

	private static final long serialVersionUID = 1L;

	/**
	 * Key under which DefaultStorageOperation's byName files this parameter, and the name that
	 * links it to the parameter it inherits from.
	 */
	private final String name;
	private final String description;
	private final String developerDescription;
	private final AdeptDataType dataType;
	private final String udtName;
	private final UUID identifierID;
	/**
	 * Tri-state, like the next two: null means inherited, and TRUE or FALSE is the parameter's own
	 * setting.
	 */
	private final Boolean optional;
	private final Boolean virtual;
	private final Boolean failure;
	private final String defaultValue;
	private final StorageConfigurationDescription configurationDescription;
	private final StorageConfiguration configuration;

	/**
	 * @see de.bellero.adept2.model.activitymodel.ActivityModelFactory#createStorageParameter
	 */
	public DefaultStorageParameter(String name, String description, String developerDescription, AdeptDataType dataType, String udtName,
			UUID identifierID, Boolean isOptional, Boolean isVirtual, Boolean isFailure, String defaultValue,
			StorageConfigurationDescription configurationDescription, StorageConfiguration configuration, PluginDataContainer pluginData,
			Map<String, String> userAttributes) {
		super(pluginData, userAttributes);
		this.name = name;
		this.description = description;
		this.developerDescription = developerDescription;
		this.dataType = dataType;
		this.udtName = udtName;
		this.identifierID = identifierID;
		this.optional = isOptional;
		this.virtual = isVirtual;
		this.failure = isFailure;
		this.defaultValue = defaultValue;
		// A missing description becomes an empty one, so getConfigurationDescription never returns
		// null.
		this.configurationDescription = (null == configurationDescription) ? new DefaultStorageConfigurationDescription(null)
				: configurationDescription;
		// Likewise becomes an empty configuration. Its type is the activity configuration
		// subclass, although the field only needs StorageConfiguration.
		this.configuration = (null == configuration) ? new DefaultStorageActivityConfiguration(null, null, null, null) : configuration;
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
	public AdeptDataType getDataType() {
		return dataType;
	}

	@Override
	public String getUDTName() {
		return udtName;
	}

	@Override
	public UUID getIdentifierID() {
		return identifierID;
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public StorageConfigurationDescription getConfigurationDescription() {
		return configurationDescription;
	}

	@Override
	public StorageConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public boolean isOptional() {
		// Example: optional null gives false here and true from isOptionalInherited, while FALSE
		// gives false from both.
		return Boolean.TRUE.equals(optional);
	}

	@Override
	public boolean isVirtual() {
		return Boolean.TRUE.equals(virtual);
	}

	@Override
	public boolean isFailure() {
		return Boolean.TRUE.equals(failure);
	}

	@Override
	public boolean isDescriptionInherited() {
		// Each test reads the raw field, so the answer reflects exactly what was passed to the
		// constructor.
		return null == description;
	}

	@Override
	public boolean isDeveloperDescriptionInherited() {
		return null == developerDescription;
	}

	@Override
	public boolean isDataTypeInherited() {
		return null == dataType;
	}

	@Override
	public boolean isIdentifierIDInherited() {
		return null == identifierID;
	}

	@Override
	public boolean isDefaultValueInherited() {
		return null == defaultValue;
	}

	@Override
	public boolean isOptionalInherited() {
		// Checks the Boolean itself rather than isOptional(), which would hide the null.
		return null == optional;
	}

	@Override
	public boolean isVirtualInherited() {
		return null == virtual;
	}

	@Override
	public boolean isFailureInherited() {
		return null == failure;
	}

	@Override
	public String toString() {
		// Prints only the name, for example "StorageParameter amount".
		return "StorageParameter " + name;
	}
}
