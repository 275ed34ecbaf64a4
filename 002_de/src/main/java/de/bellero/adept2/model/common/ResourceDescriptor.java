package de.bellero.adept2.model.common;

import java.io.Serializable;
import java.util.UUID;

/**
 * Describes a resource (binary data) of the activity repository.
 */
public interface ResourceDescriptor extends PluginDataContainer, UserAttributeContainer, Serializable {

	/**
	 * @return the ID of the resource
	 */
	UUID getID();

	/**
	 * @return the name of the resource
	 */
	String getName();

	/**
	 * @return the description of the resource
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
