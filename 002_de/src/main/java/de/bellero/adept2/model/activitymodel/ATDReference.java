package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.UserAttributeContainer;
import java.io.Serializable;
import java.util.UUID;

/**
 * A reference to an activity template definition.
 */
public interface ATDReference extends PluginDataContainer, UserAttributeContainer, Serializable {
	/**
	 * @return the ID
	 */
	UUID getID();

	/**
	 * @return the name of the executable component
	 */
	String getExecutableComponentName();

	/**
	 * @return the name of the operation
	 */
	String getOperationName();

	/**
	 * @return the name of the configuration set, <code>null</code> if none
	 */
	String getConfigurationSetName();

	/**
	 * @return the name
	 */
	String getName();

	/**
	 * @return the revision
	 */
	long getRevision();

	/**
	 * @return the state
	 */
	State getState();

	/**
	 * @return the branch
	 */
	long getBranch();

	/**
	 * @return the description
	 */
	String getDescription();

	/**
	 * @return the developer description
	 */
	String getDeveloperDescription();

	/**
	 * @return the ID of the icon
	 */
	UUID getIconID();
}
