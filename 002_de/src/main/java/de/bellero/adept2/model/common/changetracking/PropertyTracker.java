package de.bellero.adept2.model.common.changetracking;

import java.io.Serializable;
import java.util.Set;

/**
 * An object tracking the changes of its properties.
 */
public interface PropertyTracker {

	/**
	 * @param reset whether the tracked changes are forgotten afterwards
	 * @return the properties changed since the last reset
	 */
	Set<ChangedProperty<? extends Serializable>> getChangedProperties(boolean reset);
}
