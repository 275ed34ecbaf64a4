package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultActivityConfiguration;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Default implementation of {@link ProcessModelParameter}. Parameters are equal if name, data
 * type, UDT name and identifier are equal, so sets of parameters hold each parameter name and
 * type once.
 */
public class DefaultProcessModelParameter extends DefaultPluginDataContainer implements ProcessModelParameter {

	/**
	 * Parameters never change after construction; every field is final and set once in the
	 * constructor.
	 */
	private static final long			serialVersionUID	= 1L;

	/** The name. */
	private final String				name;

	/** The description. */
	private final String				description;

	/** The data type. */
	private final AdeptDataType			dataType;

	/** The name of the user-defined type. */
	private final String				udtName;

	/** The identifier. */
	private final UUID					identifierID;

	/** Whether the parameter is optional. */
	private final boolean				isOptional;

	/** Whether the parameter is virtual. */
	private final boolean				isVirtual;

	/** Whether the parameter is a failure parameter. */
	private final boolean				isFailure;

	/** The default value. */
	private final String				defaultValue;

	/** The configuration. */
	private final ActivityConfiguration	configuration;

	/**
	 * Creates a parameter.
	 * @param name the name
	 * @param description the description
	 * @param dataType the data type
	 * @param udtName the name of the user-defined type or <code>null</code>
	 * @param identifierID the identifier
	 * @param isOptional whether the parameter is optional
	 * @param isVirtual whether the parameter is virtual
	 * @param isFailure whether the parameter is a failure parameter
	 * @param defaultValue the default value or <code>null</code>
	 * @param configuration the configuration or <code>null</code> for an empty one
	 * @param pluginData the plugin data (copied) or <code>null</code>
	 * @param userAttributes the user attributes or <code>null</code>
	 */
	public DefaultProcessModelParameter(String name, String description, AdeptDataType dataType, String udtName,
			UUID identifierID, boolean isOptional, boolean isVirtual, boolean isFailure, String defaultValue,
			ActivityConfiguration configuration, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// The superclass takes the plugin data, so it has to be passed before any field is set.
		// User attributes are applied last, through the superclass.
		super(pluginData);
		this.name = name;
		this.description = description;
		this.dataType = dataType;
		this.udtName = udtName;
		this.identifierID = identifierID;
		this.isOptional = isOptional;
		this.isVirtual = isVirtual;
		this.isFailure = isFailure;
		this.defaultValue = defaultValue;
		// A null configuration becomes an empty one, so getConfiguration never returns null.
		this.configuration = configuration == null ? new DefaultActivityConfiguration(null, null, null, null, null)
				: configuration;
		setUserAttributes(userAttributes);
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public AdeptDataType getDataType() {
		return this.dataType;
	}

	@Override
	public String getUDTName() {
		return this.udtName;
	}

	@Override
	public UUID getIdentifierID() {
		return this.identifierID;
	}

	@Override
	public boolean isOptional() {
		return this.isOptional;
	}

	@Override
	public boolean isVirtual() {
		return this.isVirtual;
	}

	@Override
	public boolean isFailure() {
		return this.isFailure;
	}

	@Override
	public String getDefaultValue() {
		return this.defaultValue;
	}

	@Override
	public ActivityConfiguration getConfiguration() {
		return this.configuration;
	}

	/**
	 * Without a localisation factory the raw name is returned, so callers always get a printable
	 * value.
	 */
	@Override
	public Object toLocalisedString(LocalisationFactory locFac, Locale loc) {
		if (locFac == null) {
			return this.name;
		}
		return locFac.createLocalisedView(ProcessModelParameter.class, this, loc).getName();
	}

	/**
	 * Any ProcessModelParameter implementation can be equal, because fields are read through the
	 * interface getters. Description, flags, default value and configuration are ignored. Null
	 * names, UDT names or identifiers match each other.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ProcessModelParameter)) {
			return false;
		}
		ProcessModelParameter other = (ProcessModelParameter) obj;
		return Objects.equals(this.name, other.getName()) && this.dataType == other.getDataType()
				&& Objects.equals(this.udtName, other.getUDTName())
				&& Objects.equals(this.identifierID, other.getIdentifierID());
	}

	/**
	 * Only name and data type are hashed. That is a subset of the fields equals compares, so equal
	 * parameters always hash alike. Parameters that differ only in UDT name or identifier share a
	 * bucket.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(this.name, this.dataType);
	}

	/**
	 * The UDT name is appended only when it is set. A parameter named amount with UDT name Money
	 * prints as "amount (<data type> Money)".
	 */
	@Override
	public String toString() {
		return this.name + " (" + this.dataType + (this.udtName != null ? " " + this.udtName : "") + ")";
	}
}
