/*
 * Holds one parameter template in which a null attribute means that its value comes from another
 * level. Each isXInherited method reports this by testing its field for null. The constructor
 * stores its arguments as given, with one exception: a null configuration description or
 * configuration is replaced by an empty default object. Those two getters therefore never return
 * null and have no inherited check. Plug-in data and user attributes are handed to the superclass.
 * All fields are final, so an instance never changes after construction.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Map;
import java.util.UUID;

/**
 * A stored parameter template; <code>null</code> attributes are inherited (left to another
 * level).
 */
public class DefaultStorageParameterTemplate extends AbstractActivityModelElement implements StorageParameterTemplate {

	private static final long serialVersionUID = 1L;

	/**
	 * Unlike the other attributes, the template name has no inherited check; it is the only value
	 * toString shows.
	 */
	private final String templateName;
	private final String templateDescription;
	private final AccessType accessType;
	private final String name;
	private final String description;
	private final AdeptDataType dataType;
	private final String udtName;
	private final UUID identifierID;
	/**
	 * Boolean wrappers rather than primitives, so null can mean inherited while TRUE and FALSE are
	 * values set at this level.
	 */
	private final Boolean optional;
	private final Boolean virtual;
	private final Boolean failure;
	private final String defaultValue;
	private final StorageConfigurationDescription configurationDescription;
	private final StorageConfiguration configuration;

	/**
	 * @see de.bellero.adept2.model.activitymodel.ActivityModelFactory#createStorageParameterTemplate
	 */
	public DefaultStorageParameterTemplate(String templateName, String templateDescription, AccessType accessType, String name,
			String description, AdeptDataType dataType, String udtName, UUID identifierID, Boolean isOptional, Boolean isVirtual,
			Boolean isFailure, String defaultValue, StorageConfigurationDescription configurationDescription,
			StorageConfiguration configuration, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// Plug-in data and user attributes are not kept here but passed to the superclass.
		super(pluginData, userAttributes);
		this.templateName = templateName;
		this.templateDescription = templateDescription;
		this.accessType = accessType;
		this.name = name;
		this.description = description;
		this.dataType = dataType;
		this.udtName = udtName;
		this.identifierID = identifierID;
		this.optional = isOptional;
		this.virtual = isVirtual;
		this.failure = isFailure;
		this.defaultValue = defaultValue;
		// Falls back to an empty description so that callers never see null here; a null argument
		// does not count as inherited.
		this.configurationDescription = (null == configurationDescription) ? new DefaultStorageConfigurationDescription(null)
				: configurationDescription;
		// Falls back in the same way, to a configuration built from two null arguments.
		this.configuration = (null == configuration) ? new DefaultStorageConfiguration(null, null) : configuration;
	}

	@Override
	public String getTemplateName() {
		return templateName;
	}

	@Override
	public String getTemplateDescription() {
		return templateDescription;
	}

	@Override
	public AccessType getAccessType() {
		return accessType;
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
	public Boolean isOptional() {
		return optional;
	}

	@Override
	public Boolean isVirtual() {
		return virtual;
	}

	@Override
	public Boolean isFailure() {
		return failure;
	}

	@Override
	public boolean isTemplateDescriptionInherited() {
		// Tests only for null: an empty description "" counts as set and gives false.
		return null == templateDescription;
	}

	@Override
	public boolean isAccessTypeInherited() {
		return null == accessType;
	}

	@Override
	public boolean isNameInherited() {
		return null == name;
	}

	@Override
	public boolean isDescriptionInherited() {
		return null == description;
	}

	@Override
	public boolean isDataTypeInherited() {
		return null == dataType;
	}

	@Override
	public boolean isUDTNameInherited() {
		return null == udtName;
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
		// Checks the wrapper reference, not its value: Boolean.FALSE gives false here, and
		// isOptional then returns FALSE.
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
		// A null template name gives "StorageParameterTemplate null" through string concatenation.
		return "StorageParameterTemplate " + templateName;
	}
}
