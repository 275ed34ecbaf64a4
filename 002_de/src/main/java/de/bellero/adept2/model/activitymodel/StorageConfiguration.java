package de.bellero.adept2.model.activitymodel;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A configuration of an entity of the activity repository as it is stored: its own values and the entries it fixes for the inheriting entities.
 */
public interface StorageConfiguration extends Serializable {
	/**
	 * @return the values of the entries
	 */
	Map<String, String> getValues();

	/**
	 * @return the entries that the inheriting entities may not override
	 */
	Set<String> getFixedForChildren();
}
