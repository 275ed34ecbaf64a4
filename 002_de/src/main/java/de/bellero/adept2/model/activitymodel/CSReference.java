package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.UserAttributeContainer;
import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * A reference to a configuration set.
 */
public interface CSReference extends PluginDataContainer, UserAttributeContainer, Serializable {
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
	 * @return the names of the operations configured (executable component to operations), <code>null</code> if not read
	 */
	Map<String, Collection<String>> getOperationNames();
}
