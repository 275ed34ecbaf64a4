package de.bellero.adept2.model.processmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Orders nodes by their ID.
 */
public class NodeComparator implements Comparator<Node>, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(Node o1, Node o2) {
		// Integer.compare cannot overflow, unlike subtracting IDs such as Integer.MIN_VALUE and 1.
		return Integer.compare(o1.getID(), o2.getID());
	}

	/**
	 * @param nodes nodes
	 * @return the nodes ordered by ID
	 */
	public static <T extends Node> List<T> getSortedNodes(Collection<T> nodes) {
		// Sorts a copy, leaving the caller's collection untouched. List.sort is stable, so nodes
		// with equal IDs keep their iteration order.
		List<T> ret = new ArrayList<>(nodes);
		ret.sort(new NodeComparator());
		return ret;
	}
}
