package de.bellero.adept2.model.resourcemodel;

import java.io.Serializable;
import java.util.Collection;
import java.util.UUID;

/**
 * A reference to a process template together with the instances started from it.
 */
public interface ProcessStartRef extends Serializable {
	/**
	 * @return the template
	 */
	ProcessTemplateRef getTemplate();

	/**
	 * @return the IDs of the instances started
	 */
	Collection<UUID> getStartedInstances();
}
