package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.DataElement;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Default implementation of {@link DataElement}.
 */
public class DefaultDataElement extends DefaultPluginDataContainer implements DataElement {

	private static final long	serialVersionUID	= 1L;

	/** The ID. */
	private final int			id;

	/** The name. */
	private String				name;

	/** The data type. */
	private AdeptDataType		type;

	/** The name of the user-defined type. */
	private String				userDefinedType;

	/** The description. */
	private String				description;

	/** The icon. */
	private final UUID			iconID;

	/** The identifier. */
	private UUID				identifierID;

	/** Whether the data element is public. */
	private boolean				isPublic;

	/** Whether the data element is virtual. */
	private boolean				isVirtual;

	/**
	 * Creates a data element.
	 * @param id the ID
	 * @param name the name
	 * @param type the data type
	 * @param userDefinedType the name of the user-defined type or <code>null</code>
	 * @param description the description
	 * @param iconID the icon or <code>null</code>
	 * @param identifierID the identifier
	 * @param isPublic whether the data element is public
	 * @param isVirtual whether the data element is virtual
	 * @param supportedPlugins the supported plugins by extension point or <code>null</code>
	 * @param pluginData the plugin data by plugin ID
	 * @param userAttributes the user attributes or <code>null</code>
	 */
	public DefaultDataElement(int id, String name, AdeptDataType type, String userDefinedType, String description,
			UUID iconID, UUID identifierID, boolean isPublic, boolean isVirtual, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginData, Map<String, String> userAttributes) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.userDefinedType = userDefinedType;
		this.description = description;
		this.iconID = iconID;
		this.identifierID = identifierID;
		this.isPublic = isPublic;
		this.isVirtual = isVirtual;
		// Plugins are added before user attributes. Only plugin IDs that have an entry in
		// pluginData are added.
		addSupportedPlugins(this, supportedPlugins, pluginData);
		setUserAttributes(userAttributes);
	}

	/**
	 * Adds the supported plugins to a container; plugins without plugin data are skipped.
	 * @param container the container
	 * @param supportedPlugins the plugin IDs by extension point or <code>null</code>
	 * @param pluginData the plugin data by plugin ID
	 */
	static void addSupportedPlugins(DefaultPluginDataContainer container, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginData) {
		// If either map is null, nothing is added. A plugin ID listed under two extension points
		// is added under both, with the same PluginData object.
		if (supportedPlugins != null && pluginData != null) {
			for (Map.Entry<String, Set<String>> pdcEntry : supportedPlugins.entrySet()) {
				for (String pluginID : pdcEntry.getValue()) {
					// The check uses containsKey, so a plugin ID mapped to null is still added,
					// with null data.
					if (pluginData.containsKey(pluginID)) {
						container.addSupportedPlugin(pdcEntry.getKey(), pluginID, pluginData.get(pluginID));
					}
				}
			}
		}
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
		// The setters are package-private, so outside this package a data element can only be
		// read.
		this.name = name;
	}

	@Override
	public AdeptDataType getDataType() {
		return this.type;
	}

	/**
	 * @param type the new data type
	 */
	void setType(AdeptDataType type) {
		this.type = type;
	}

	@Override
	public String getUDTName() {
		return this.userDefinedType;
	}

	/**
	 * @param userDefinedType the new name of the user-defined type
	 */
	void setUserDefinedType(String userDefinedType) {
		this.userDefinedType = userDefinedType;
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
	public UUID getIconID() {
		return this.iconID;
	}

	@Override
	public UUID getIdentifierID() {
		return this.identifierID;
	}

	/**
	 * @param identifierID the new identifier
	 */
	void setIdentifierID(UUID identifierID) {
		this.identifierID = identifierID;
	}

	@Override
	public boolean isPublic() {
		return this.isPublic;
	}

	/**
	 * @param isPublic whether the data element is public
	 */
	void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	@Override
	public boolean isVirtual() {
		return this.isVirtual;
	}

	/**
	 * @param isVirtual whether the data element is virtual
	 */
	void setVirtual(boolean isVirtual) {
		this.isVirtual = isVirtual;
	}

	@Override
	public Object toLocalisedString(LocalisationFactory locFac, Locale loc) {
		// Without a localisation factory the plain name is returned, whatever the locale.
		if (locFac == null) {
			return this.name;
		}
		return locFac.createLocalisedView(DataElement.class, this, loc).getName();
	}

	@Override
	public String toString() {
		// For example, an element named Order with ID 7 prints "Order (#7, " then its data type,
		// then a space and the user-defined type name if one is set, then ")".
		return this.name + " (#" + this.id + ", " + this.type
				+ (this.userDefinedType != null ? " " + this.userDefinedType : "") + ")";
	}
}
