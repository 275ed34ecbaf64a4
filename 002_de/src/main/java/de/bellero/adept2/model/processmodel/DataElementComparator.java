package de.bellero.adept2.model.processmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Orders data elements by their ID.
 */
public class DataElementComparator implements Comparator<DataElement>, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(DataElement o1, DataElement o2) {
		// Integer.compare avoids the overflow a subtraction of IDs could give, e.g.
		// Integer.MIN_VALUE minus 1.
		return Integer.compare(o1.getID(), o2.getID());
	}

	/**
	 * @param dataElements data elements
	 * @return the data elements ordered by ID
	 */
	public static List<DataElement> getSortedDataElements(Collection<DataElement> dataElements) {
		// Copies first, so the given collection is left unchanged.
		List<DataElement> ret = new ArrayList<>(dataElements);
		ret.sort(new DataElementComparator());
		return ret;
	}
}
