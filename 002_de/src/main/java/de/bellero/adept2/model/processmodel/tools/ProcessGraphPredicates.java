package de.bellero.adept2.model.processmodel.tools;

import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The predicates of the graph of a block-structured process template that its structural checks
 * are defined with: direct and transitive successors and predecessors over control edges
 * (<code>c_</code>) or over control and synchronisation edges, the split and join nodes and their
 * pairing. Loop edges are never followed.
 */
public final class ProcessGraphPredicates {

	/**
	 * Never instantiated; all members are static.
	 */
	private ProcessGraphPredicates() {
		// static methods only
	}

	/**
	 * @param template a template
	 * @param nodeID the ID of a node
	 * @return the IDs of the direct control successors of the node
	 */
	public static Set<Integer> c_succ(Template template, int nodeID) {
		return toSet(template.getSuccByEdgeType(nodeID, EdgeType.ET_CONTROL));
	}

	/**
	 * @param template a template
	 * @param nodeID the ID of a node
	 * @return the IDs of all nodes reachable from the node over control edges (without the node)
	 */
	public static Set<Integer> c_succ_trans(Template template, int nodeID) {
		return closure(template, nodeID, true, EdgeType.ET_CONTROL);
	}

	/**
	 * @param template a template
	 * @param nodeID the ID of a node
	 * @return the IDs of all nodes the node is reachable from over control edges (without the
	 *         node)
	 */
	public static Set<Integer> c_pred_trans(Template template, int nodeID) {
		return closure(template, nodeID, false, EdgeType.ET_CONTROL);
	}

	/**
	 * @param template a template
	 * @param nodeID the ID of a node
	 * @return the IDs of all nodes reachable from the node over control and synchronisation edges
	 *         (without the node)
	 */
	public static Set<Integer> succ_trans(Template template, int nodeID) {
		return closure(template, nodeID, true, EdgeType.ET_CONTROL, EdgeType.ET_SYNC);
	}

	/**
	 * @param template a template
	 * @param nodeID the ID of a node
	 * @return the IDs of all nodes the node is reachable from over control and synchronisation
	 *         edges (without the node)
	 */
	public static Set<Integer> pred_trans(Template template, int nodeID) {
		return closure(template, nodeID, false, EdgeType.ET_CONTROL, EdgeType.ET_SYNC);
	}

	/**
	 * @param template a template
	 * @return the IDs of the split nodes (AND, XOR and deferred XOR splits)
	 */
	public static Set<Integer> splitNodes(Template template) {
		Set<Integer> ret = new LinkedHashSet<>();
		for (Node node : template.getNodes()) {
			if (isSplit(template.getNodeType(node.getID()))) {
				ret.add(Integer.valueOf(node.getID()));
			}
		}
		return ret;
	}

	/**
	 * @param template a template
	 * @return the IDs of the join nodes (AND and XOR joins)
	 */
	public static Set<Integer> joinNodes(Template template) {
		Set<Integer> ret = new LinkedHashSet<>();
		for (Node node : template.getNodes()) {
			NodeType type = template.getNodeType(node.getID());
			if (NodeType.NT_AND_JOIN == type || NodeType.NT_XOR_JOIN == type) {
				ret.add(Integer.valueOf(node.getID()));
			}
		}
		return ret;
	}

	/**
	 * @param template a template
	 * @param splitNodeID the ID of a split node
	 * @return the ID of the join node of the split
	 */
	public static int join(Template template, int splitNodeID) {
		return template.getNodeCorrespondingBlockNodeID(splitNodeID);
	}

	/**
	 * Derives from the graph the split node of the branch a node lies on: the nearest block start
	 * (split, loop start or start node) that precedes the node on its branch; nested blocks are
	 * passed over. Join and loop end nodes lie on the branch of their block start.
	 * @param template a template
	 * @param nodeID the ID of a node
	 * @return the ID of the split node or <code>Integer.MIN_VALUE</code> if there is none
	 */
	public static int findSplitNode(Template template, int nodeID) {
		int current = nodeID;
		// A join or loop end counts as lying on the branch of its block start, so the search
		// begins at that start.
		if (isBlockEnd(template.getNodeType(current))) {
			current = template.getNodeCorrespondingBlockNodeID(current);
		}
		Set<Integer> visited = new HashSet<>();
		// The visited set ends the walk on cyclic control edges, which would otherwise loop
		// forever.
		while (visited.add(Integer.valueOf(current))) {
			int[] preds = template.getPredByEdgeType(current, EdgeType.ET_CONTROL);
			// No predecessor (the start node) or several (a join that was not passed over) ends
			// the search without a split.
			if (preds.length != 1) {
				return Integer.MIN_VALUE;
			}
			int pred = preds[0];
			NodeType type = template.getNodeType(pred);
			if (isBlockStart(type)) {
				return pred;
			}
			// A nested block is passed over: the walk continues at its start, which lies on this
			// branch.
			if (isBlockEnd(type)) {
				// pass over the nested block: continue at its start, which lies on this branch
				current = template.getNodeCorrespondingBlockNodeID(pred);
			} else {
				current = pred;
			}
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Determines the innermost block that contains both nodes.
	 * @param template a template
	 * @param nodeID1 the ID of a node
	 * @param nodeID2 the ID of another node
	 * @return the IDs of the split (index 0) and the join (index 1) of the block; both
	 *         <code>Integer.MIN_VALUE</code> if the nodes have no common block
	 */
	public static int[] branchNodes(Template template, int nodeID1, int nodeID2) {
		// An unknown node has no common block.
		if (template.getNode(nodeID1) == null || template.getNode(nodeID2) == null) {
			return new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE };
		}
		int common = ProcessModelTools.getCommonSplitNode(template, nodeID1, nodeID2);
		if (common == Integer.MIN_VALUE) {
			return new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE };
		}
		// The block end is the node paired with the common split: its join, or the loop end for a
		// loop start.
		return new int[] { common, template.getNodeCorrespondingBlockNodeID(common) };
	}

	/**
	 * @param type a node type
	 * @return whether the type is a split type (AND, XOR, deferred XOR)
	 */
	static boolean isSplit(NodeType type) {
		return NodeType.NT_AND_SPLIT == type || NodeType.NT_XOR_SPLIT == type || NodeType.NT_DFRD_XOR_SPLIT == type;
	}

	/**
	 * @param type a node type
	 * @return whether the type opens a block (split, loop start or start node)
	 */
	static boolean isBlockStart(NodeType type) {
		return isSplit(type) || NodeType.NT_STARTLOOP == type || NodeType.NT_STARTFLOW == type;
	}

	/**
	 * @param type a node type
	 * @return whether the type closes a block of this branch (join or loop end)
	 */
	static boolean isBlockEnd(NodeType type) {
		return NodeType.NT_AND_JOIN == type || NodeType.NT_XOR_JOIN == type || NodeType.NT_ENDLOOP == type;
	}

	/**
	 * @param ids IDs
	 * @return the IDs as set
	 */
	private static Set<Integer> toSet(int[] ids) {
		Set<Integer> ret = new LinkedHashSet<>();
		for (int id : ids) {
			ret.add(Integer.valueOf(id));
		}
		return ret;
	}

	/**
	 * @param template a template
	 * @param nodeID the start of the search
	 * @param forward whether successors (or predecessors) are searched
	 * @param types the edge types to follow
	 * @return the reachable nodes without the start (unless it lies on a cycle)
	 */
	private static Set<Integer> closure(Template template, int nodeID, boolean forward, EdgeType... types) {
		Set<Integer> ret = new LinkedHashSet<>();
		Deque<Integer> todo = new ArrayDeque<>();
		// The start is pushed but not added to the result. It only appears in the result if the
		// search reaches it again over a cycle.
		todo.push(Integer.valueOf(nodeID));
		while (!todo.isEmpty()) {
			int current = todo.pop().intValue();
			// Only the given edge types are followed, so loop edges never lead the search back.
			int[] next = forward ? template.getSuccByEdgeType(current, types) : template.getPredByEdgeType(current, types);
			for (int n : next) {
				// A node is pushed only the first time it is reached, so each node is expanded at
				// most once and the loop ends. The result is in discovery order.
				if (ret.add(Integer.valueOf(n))) {
					todo.push(Integer.valueOf(n));
				}
			}
		}
		return ret;
	}
}
