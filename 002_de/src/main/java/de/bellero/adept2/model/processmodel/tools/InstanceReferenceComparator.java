/*
 * Orders instance references by creation time, then breaks ties by comparing their IDs, so
 * references with equal creation times still get a fixed order.
 */
package de.bellero.adept2.model.processmodel.tools;

import de.bellero.adept2.model.processmodel.InstanceReference;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders instance references by creation time and ID.
 */
public class InstanceReferenceComparator implements Comparator<InstanceReference>, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(InstanceReference o1, InstanceReference o2) {
		int ret = Long.compare(o1.getCreationTime(), o2.getCreationTime());
		if (ret == 0) {
			// Reached only when both creation times are equal; the natural order of the ID type
			// then decides, and a null ID fails here.
			ret = o1.getID().compareTo(o2.getID());
		}
		return ret;
	}
}
