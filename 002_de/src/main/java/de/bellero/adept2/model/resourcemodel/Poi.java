package de.bellero.adept2.model.resourcemodel;

import de.bellero.adept2.model.datamanagement.UDTValue;
import java.io.Serializable;

/**
 * A point of interest, given as a value of a user-defined type.
 */
public interface Poi extends Serializable {
	/**
	 * @return the value describing the point of interest
	 */
	UDTValue getValue();
}
