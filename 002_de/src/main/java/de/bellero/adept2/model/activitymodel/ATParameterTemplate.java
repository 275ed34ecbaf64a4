package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;
import java.util.UUID;

/**
 * A parameter template of an activity template: a pattern for parameters that may be added to
 * an activity. Each attribute is set by at most one level of the activity model; an attribute no
 * level sets is <code>null</code>, i.e. left to the user of the template.
 */
public interface ATParameterTemplate extends PluginDataContainer, UserAttributeContainer, Serializable {

	/**
	 * @return the name of the template
	 */
	String getTemplateName();

	/**
	 * @return the description of the template, never <code>null</code>
	 */
	String getTemplateDescription();

	/**
	 * @return the access type of the parameters, <code>null</code> if not set
	 */
	AccessType getAccessType();

	/**
	 * @return the name of the parameters, <code>null</code> if not set
	 */
	String getName();

	/**
	 * @return the description of the parameters, <code>null</code> if not set
	 */
	String getDescription();

	/**
	 * @return the data type of the parameters, <code>null</code> if not set
	 */
	AdeptDataType getDataType();

	/**
	 * @return the name of the user-defined type, <code>null</code> if not set
	 */
	String getUDTName();

	/**
	 * @return the ID of the identifier, <code>null</code> if not set
	 */
	UUID getIdentifierID();

	/**
	 * @return whether the parameters are optional, <code>null</code> if not set
	 */
	Boolean isOptional();

	/**
	 * @return whether the parameters are virtual, <code>null</code> if not set
	 */
	Boolean isVirtual();

	/**
	 * @return whether the parameters are failure parameters, <code>null</code> if not set
	 */
	Boolean isFailure();

	/**
	 * @return the default value, <code>null</code> if not set
	 */
	String getDefaultValue();

	/**
	 * @return the description of the configuration of the parameters
	 */
	ConfigurationDescription getConfigurationDescription();

	/**
	 * @return the configuration of the parameters
	 */
	ActivityConfiguration getConfiguration();
}
