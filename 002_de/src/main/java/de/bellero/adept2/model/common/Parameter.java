package de.bellero.adept2.model.common;

import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;
import java.util.UUID;

/**
 * A parameter of an activity or another model element. As {@link LocalisedString} it is shown by
 * its (localised) name in messages.
 */
public interface Parameter extends PluginDataContainer, UserAttributeContainer, LocalisedString, Serializable {

	/**
	 * @return the name of the parameter
	 */
	String getName();

	/**
	 * @return the description of the parameter
	 */
	String getDescription();

	/**
	 * @return the data type of the parameter
	 */
	AdeptDataType getDataType();

	/**
	 * @return the name of the user-defined type, if the data type is
	 *         {@link AdeptDataType#USERDEFINED}; <code>null</code> otherwise
	 */
	String getUDTName();

	/**
	 * @return the ID of the identifier (semantics) of the parameter
	 */
	UUID getIdentifierID();

	/**
	 * @return whether the parameter is optional
	 */
	boolean isOptional();

	/**
	 * @return whether the parameter is virtual, i.e. not connected to a data element
	 */
	boolean isVirtual();

	/**
	 * @return whether the parameter is written when the activity fails
	 */
	boolean isFailure();

	/**
	 * @return the default value of the parameter as string, <code>null</code> if none
	 */
	String getDefaultValue();

	/**
	 * @return the configuration of the parameter
	 */
	ActivityConfiguration getConfiguration();
}
