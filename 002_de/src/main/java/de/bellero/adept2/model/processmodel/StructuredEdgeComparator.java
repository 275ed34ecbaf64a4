package de.bellero.adept2.model.processmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Orders edges by source node, destination node and edge type.
 */
public class StructuredEdgeComparator implements Comparator<StructuredEdge>, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(StructuredEdge o1, StructuredEdge o2) {
		// Orders by source node ID, then destination node ID, then edge type in enum declaration
		// order. Two edges compare as 0 only when all three match.
		int ret = Integer.compare(o1.getSourceNodeID(), o2.getSourceNodeID());
		if (ret == 0) {
			ret = Integer.compare(o1.getDestinationNodeID(), o2.getDestinationNodeID());
		}
		if (ret == 0) {
			ret = o1.getEdgeType().compareTo(o2.getEdgeType());
		}
		return ret;
	}

	/**
	 * @param edges edges
	 * @return the edges ordered by source, destination and type
	 */
	public static List<StructuredEdge> getSortedEdges(Collection<StructuredEdge> edges) {
		// Sorts a new list, so the caller's collection is never reordered. List.sort is stable, so
		// edges that compare as 0 keep the collection's iteration order.
		List<StructuredEdge> ret = new ArrayList<>(edges);
		ret.sort(new StructuredEdgeComparator());
		return ret;
	}
}
