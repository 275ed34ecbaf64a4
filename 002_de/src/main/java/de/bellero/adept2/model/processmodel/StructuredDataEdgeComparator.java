package de.bellero.adept2.model.processmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Orders data edges by node, data element, access type and connector.
 */
public class StructuredDataEdgeComparator implements Comparator<StructuredDataEdge>, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(StructuredDataEdge o1, StructuredDataEdge o2) {
		int ret = Integer.compare(o1.getNodeID(), o2.getNodeID());
		if (ret == 0) {
			ret = Integer.compare(o1.getDataElementID(), o2.getDataElementID());
		}
		if (ret == 0) {
			// Enum compareTo follows declaration order, so reordering the AccessType constants
			// changes the sort order. A null edge type throws NullPointerException.
			ret = o1.getDataEdgeType().compareTo(o2.getDataEdgeType());
		}
		if (ret == 0) {
			ret = Integer.compare(o1.getConnectorID(), o2.getConnectorID());
		}
		return ret;
	}

	/**
	 * @param dataEdges data edges
	 * @return the data edges ordered by node, data element, access type and connector
	 */
	public static List<StructuredDataEdge> getSortedDataEdges(Collection<StructuredDataEdge> dataEdges) {
		// Sorts a copy, so the input is untouched. Edges equal in all four keys keep their
		// iteration order.
		List<StructuredDataEdge> ret = new ArrayList<>(dataEdges);
		ret.sort(new StructuredDataEdgeComparator());
		return ret;
	}
}
