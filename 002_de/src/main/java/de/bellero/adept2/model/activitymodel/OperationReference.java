package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.UserAttributeContainer;
import java.io.Serializable;
import java.util.UUID;

/**
 * A reference to an operation of an executable component.
 */
public interface OperationReference extends PluginDataContainer, UserAttributeContainer, Serializable {
	/**
	 * @return the name of the executable component
	 */
	String getExecutableComponentName();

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
