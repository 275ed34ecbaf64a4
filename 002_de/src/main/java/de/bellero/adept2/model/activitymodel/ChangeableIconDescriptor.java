package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.IconDescriptor;

/**
 * An icon descriptor of an entity being developed in a branch.
 */
public interface ChangeableIconDescriptor extends IconDescriptor {
	/**
	 * @param name the new name
	 */
	void setName(String name);

	/**
	 * @param description the new description
	 */
	void setDescription(String description);
}
