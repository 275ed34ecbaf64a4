package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.UserAttributeContainer;
import java.io.Serializable;
import java.util.UUID;

/**
 * A reference to an executable component description.
 */
public interface ECDReference extends PluginDataContainer, UserAttributeContainer, Serializable {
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
	 * @return the developer description
	 */
	String getDeveloperDescription();

	/**
	 * @return the ID of the icon
	 */
	UUID getIconID();
}
