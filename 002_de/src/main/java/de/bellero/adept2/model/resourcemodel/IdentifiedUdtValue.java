package de.bellero.adept2.model.resourcemodel;

import de.bellero.adept2.model.datamanagement.UDTValue;

/**
 * A value of a user-defined type that has an ID within the resource model.
 */
public interface IdentifiedUdtValue extends UDTValue {
	/**
	 * @return the ID of the value
	 */
	String getId();
}
