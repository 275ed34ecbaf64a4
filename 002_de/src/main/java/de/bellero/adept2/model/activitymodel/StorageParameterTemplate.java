package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import java.io.Serializable;
import java.util.UUID;

/**
 * A parameter template as it is stored; a value that is <code>null</code> is inherited.
 */
public interface StorageParameterTemplate extends PluginDataContainer, UserAttributeContainer, Serializable {
	/**
	 * @return the name of the template
	 */
	String getTemplateName();

	/**
	 * @return the description of the template, <code>null</code> if inherited
	 */
	String getTemplateDescription();

	/**
	 * @return the access type, <code>null</code> if inherited
	 */
	AccessType getAccessType();

	/**
	 * @return the name
	 */
	String getName();

	/**
	 * @return the description, <code>null</code> if inherited
	 */
	String getDescription();

	/**
	 * @return the data type, <code>null</code> if inherited
	 */
	AdeptDataType getDataType();

	/**
	 * @return the name of the user-defined type
	 */
	String getUDTName();

	/**
	 * @return the ID of the identifier, <code>null</code> if inherited
	 */
	UUID getIdentifierID();

	/**
	 * @return the default value, <code>null</code> if inherited
	 */
	String getDefaultValue();

	/**
	 * @return the configuration description
	 */
	StorageConfigurationDescription getConfigurationDescription();

	/**
	 * @return the configuration
	 */
	StorageConfiguration getConfiguration();

	/**
	 * @return whether the parameter is optional, <code>null</code> if inherited
	 */
	Boolean isOptional();

	/**
	 * @return whether the parameter is virtual, <code>null</code> if inherited
	 */
	Boolean isVirtual();

	/**
	 * @return whether the parameter is written on failure, <code>null</code> if inherited
	 */
	Boolean isFailure();

	/**
	 * @return whether the TemplateDescription is inherited from the parent entity
	 */
	boolean isTemplateDescriptionInherited();

	/**
	 * @return whether the AccessType is inherited from the parent entity
	 */
	boolean isAccessTypeInherited();

	/**
	 * @return whether the Name is inherited from the parent entity
	 */
	boolean isNameInherited();

	/**
	 * @return whether the Description is inherited from the parent entity
	 */
	boolean isDescriptionInherited();

	/**
	 * @return whether the DataType is inherited from the parent entity
	 */
	boolean isDataTypeInherited();

	/**
	 * @return whether the UDTName is inherited from the parent entity
	 */
	boolean isUDTNameInherited();

	/**
	 * @return whether the IdentifierID is inherited from the parent entity
	 */
	boolean isIdentifierIDInherited();

	/**
	 * @return whether the DefaultValue is inherited from the parent entity
	 */
	boolean isDefaultValueInherited();

	/**
	 * @return whether the Optional is inherited from the parent entity
	 */
	boolean isOptionalInherited();

	/**
	 * @return whether the Virtual is inherited from the parent entity
	 */
	boolean isVirtualInherited();

	/**
	 * @return whether the Failure is inherited from the parent entity
	 */
	boolean isFailureInherited();
}
