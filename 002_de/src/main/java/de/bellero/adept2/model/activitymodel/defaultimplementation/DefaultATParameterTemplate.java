/*
 * Holds one parameter template of an activity template in final fields that the constructor fills
 * once. Besides the usual parameter attributes, it carries a template name, a template description
 * and an access type. Its optional, virtual and failure flags are Boolean objects rather than
 * primitives, so null can stand for an attribute that is not set. The constructor turns a null
 * template description into an empty string and replaces a null configuration description or
 * configuration with a default instance. All other values are kept exactly as given.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ATParameterTemplate;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultActivityConfiguration;
import de.bellero.adept2.model.common.defaultimplementation.DefaultConfigurationDescription;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Map;
import java.util.UUID;

/**
 * A parameter template of an activity template; attributes no level of the activity model sets
 * are <code>null</code>.
 */
public class DefaultATParameterTemplate extends AbstractActivityModelElement implements ATParameterTemplate {

	private static final long serialVersionUID = 1L;

	private final String templateName;
	private final String templateDescription;
	private final AccessType accessType;
	private final String name;
	private final String description;
	private final AdeptDataType dataType;
	private final String udtName;
	private final UUID identifierID;
	/**
	 * A null value means the flag is not set. Callers must test these three fields, and their
	 * getters, for null before unboxing, or a NullPointerException follows.
	 */
	private final Boolean optional;
	private final Boolean virtual;
	private final Boolean failure;
	private final String defaultValue;
	private final ConfigurationDescription configurationDescription;
	private final ActivityConfiguration configuration;

	/**
	 * @see de.bellero.adept2.model.activitymodel.ActivityModelFactory#createATParameterTemplate
	 */
	public DefaultATParameterTemplate(String templateName, String templateDescription, AccessType accessType, String name,
			String description, AdeptDataType dataType, String udtName, UUID identifierID, Boolean isOptional, Boolean isVirtual,
			Boolean isFailure, String defaultValue, ConfigurationDescription configurationDescription, ActivityConfiguration configuration,
			PluginDataContainer pluginData, Map<String, String> userAttributes) {
		super(pluginData, userAttributes);
		this.templateName = templateName;
		// Because of this default, getTemplateDescription never returns null, while
		// getTemplateName, getName and getDescription can.
		this.templateDescription = (null == templateDescription) ? "" : templateDescription;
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
		// A fresh default is built for each template whose argument is null, so templates do not
		// share these default instances.
		this.configurationDescription = (null == configurationDescription) ? new DefaultConfigurationDescription(null)
				: configurationDescription;
		this.configuration = (null == configuration) ? new DefaultActivityConfiguration(null, null, null, null, null) : configuration;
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

	/**
	 * The result may be null, unlike DefaultATParameter.isOptional, which returns a primitive.
	 */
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
	public String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public ConfigurationDescription getConfigurationDescription() {
		return configurationDescription;
	}

	@Override
	public ActivityConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public String toString() {
		// Only the template name is printed, so two templates with the same template name but
		// different parameter attributes look identical in this text.
		return "ATParameterTemplate " + templateName;
	}
}
