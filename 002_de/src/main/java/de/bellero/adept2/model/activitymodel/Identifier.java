package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.UserAttributeContainer;
import java.io.Serializable;
import java.util.UUID;

/**
 * An identifier of the activity repository: the semantics of parameters.
 */
public interface Identifier extends PluginDataContainer, UserAttributeContainer, Serializable {
	/**
	 * @return the ID
	 */
	UUID getID();

	/**
	 * @return the name
	 */
	String getName();

	/**
	 * @return the description
	 */
	String getDescription();

	/**
	 * @return the revision
	 */
	long getRevision();

	/**
	 * @return the state
	 */
	State getState();
}
