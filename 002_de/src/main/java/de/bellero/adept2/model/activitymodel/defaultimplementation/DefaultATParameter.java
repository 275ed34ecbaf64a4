/*
 * Holds one parameter of an activity template in final fields that the constructor fills once and
 * the getters return unchanged. The constructor replaces a null configuration description or a
 * null configuration with a freshly built default instance, so those two getters never return
 * null. Every other attribute is stored as given, null included. toLocalisedString asks a
 * LocalisationFactory for a localised view of the parameter and falls back to the plain name when
 * no factory is passed.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ATParameter;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultActivityConfiguration;
import de.bellero.adept2.model.common.defaultimplementation.DefaultConfigurationDescription;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * A parameter of an activity template.
 */
public class DefaultATParameter extends AbstractActivityModelElement implements ATParameter {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String description;
	private final String developerDescription;
	private final AdeptDataType dataType;
	private final String udtName;
	private final UUID identifierID;
	/**
	 * These are primitive flags, unlike the Boolean flags of the parameter template, so every
	 * parameter has a definite true or false value for optional, virtual and failure.
	 */
	private final boolean optional;
	private final boolean virtual;
	private final boolean failure;
	private final String defaultValue;
	private final ConfigurationDescription configurationDescription;
	private final ActivityConfiguration configuration;

	/**
	 * @see de.bellero.adept2.model.activitymodel.ActivityModelFactory#createATParameter
	 */
	public DefaultATParameter(String name, String description, String developerDescription, AdeptDataType dataType, String udtName,
			UUID identifierID, boolean isOptional, boolean isVirtual, boolean isFailure, String defaultValue,
			ConfigurationDescription configurationDescription, ActivityConfiguration configuration, PluginDataContainer pluginData,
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
		this.configurationDescription = (null == configurationDescription) ? new DefaultConfigurationDescription(null)
				: configurationDescription;
		this.configuration = (null == configuration) ? new DefaultActivityConfiguration(null, null, null, null, null) : configuration;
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
	public boolean isOptional() {
		return optional;
	}

	@Override
	public boolean isVirtual() {
		return virtual;
	}

	@Override
	public boolean isFailure() {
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
	public Object toLocalisedString(LocalisationFactory locFac, Locale loc) {
		// Without a factory there is nothing to localise against, so the stored name is returned
		// and loc is ignored.
		if (null == locFac) {
			return name;
		}
		// Builds a view typed as ATParameter over this object for the given locale and returns the
		// name that view reports, not the stored field.
		return locFac.createLocalisedView(ATParameter.class, this, loc).getName();
	}

	@Override
	public String toString() {
		// The UDT part is appended only when set: with name "amount" and udtName null the result
		// is "ATParameter amount (" plus the data type plus ")". With udtName "Address", "
		// Address" follows the data type inside the parentheses.
		return "ATParameter " + name + " (" + dataType + ((null == udtName) ? "" : " " + udtName) + ")";
	}
}
