/*
 * Computes and caches how two nodes of a process template relate in execution order: one before
 * the other (each side possibly optional), exclusive, parallel or after. getNodeRelation first
 * looks in a two-level map; on a miss it classifies the pair by branch IDs, topological IDs and
 * their common split node, then stores the result and, where known, the inverse relation for the
 * swapped pair. For nodes on different branches of an AND split, getParallelNodeRelation walks
 * control predecessors back to the split looking for sync edges and calls getNodeRelation again,
 * so both methods read and fill the same cache. atLeastOneIsExecutedBefore builds on
 * getNodeRelation to decide whether a set of alternative predecessors guarantees that one of them
 * runs before a node. Entries are only added, never removed, for the life of the object.
 */
package de.bellero.adept2.model.processmodel.tools;

import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.LoggerTools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.logging.Logger;

public class NodeRelations {

	protected final Logger					logger;

	/**
	 * The relations two nodes of a template can have to each other.
	 * <p>
	 * ONE and TWO denote the corresponding node ids in a call 'getNodeRelation(int nodeID1, int nodeID2)'
	 */
	public enum NodeRelation {
		/** ONE is executed before TWO */
		ONE_BEFORE_TWO,

		/** ONE is executed before TWO, but ONE might not be executed at all */
		ONE_OPTIONAL_BEFORE_TWO,

		/** ONE is executed before TWO, but TWO might not be executed at all */
		ONE_BEFORE_TWO_OPTIONAL,

		/** ONE is executed before TWO, but both might not be executed at all */
		ONE_OPTIONAL_BEFORE_TWO_OPTIONAL,

		/** if ONE is on a branch of an exclusive block and TWO on another, these nodes exclude each other */
		EXCLUSIVE,

		/** if ONE is on a branch of a parallel block and TWO on another, these nodes can be executed in parallel */
		PARALLEL,

		/** AFTER as in TWO_EXECUTED_AFTER_ONE. this means that ONE is never executed before TWO */
		AFTER
	}

	/**
	 * Outer key is the first node ID, inner key the second; the value is the relation seen from
	 * the first node, so (a,b) and (b,a) are separate entries.
	 */
	private HashMap<Integer, HashMap<Integer, NodeRelation>>	relations	= new HashMap<>();

	private final Template													template;

	/**
	 * Counts getNodeRelation calls that pass the same-node check; cached counts those answered
	 * from the map. Both are only reported by getStatsString.
	 */
	int																			requests;

	int																			cached;

	public NodeRelations(Template template) {
		logger = LoggerTools.getLogger(this);
		this.template = template;
		requests = 0;
		cached = 0;
	}

	/**
	 * Creates the inner map on first use for nodeID1 and overwrites any relation already stored
	 * for the pair.
	 */
	private void put(int nodeID1, int nodeID2, NodeRelation nodeRelation) {
		HashMap<Integer, NodeRelation> innerRelation = null;
		if (!relations.containsKey(nodeID1)) {
			innerRelation = new HashMap<Integer, NodeRelation>();
		}
		else {
			innerRelation = relations.get(nodeID1);
		}

		innerRelation.put(nodeID2, nodeRelation);

		relations.put(nodeID1, innerRelation);
	}

	/**
	 * The result is from nodeID1's side: ONE_BEFORE_TWO means nodeID1 runs before nodeID2.
	 * Recursive calls from getParallelNodeRelation may add further entries while a result is being
	 * computed.
	 */
	public NodeRelation getNodeRelation(int nodeID1, int nodeID2) {
		if (nodeID1 == nodeID2) {
			throw new IllegalArgumentException(
				String.format("nodeID1 and nodeID2 must not refer to the same node."));
		}

		requests++;
		if (relations.containsKey(nodeID1)) {
			if (relations.get(nodeID1).containsKey(nodeID2)) {
				cached++;
				return relations.get(nodeID1).get(nodeID2);
			}
		}

		NodeRelation newRelation = null;
		NodeRelation otherRelation = null;

		// In every ordered case the topological order alone decides which node comes first; the
		// other checks only add optionality or pick exclusive/parallel.
		boolean node1LessThanNode2 = template.getNodeTopologicalID(nodeID1) < template
			.getNodeTopologicalID(nodeID2);

		NodeType nodeType1 = template.getNodeType(nodeID1);
		NodeType nodeType2 = template.getNodeType(nodeID2);

		int node1BranchID = template.getNodeBranchID(nodeID1);
		int node2BranchID = template.getNodeBranchID(nodeID2);

		int commonSplitNodeID;
		// A start-flow node as node1 or an end-flow node as node2 is used as the common split
		// itself (and the mirror case uses node2), instead of asking getCommonSplitNode.
		if (nodeType1 == NodeType.NT_STARTFLOW || nodeType2 == NodeType.NT_ENDFLOW) {
			commonSplitNodeID = nodeID1;
		}
		else if (nodeType1 == NodeType.NT_ENDFLOW || nodeType2 == NodeType.NT_STARTFLOW) {
			commonSplitNodeID = nodeID2;
		}
		else
			commonSplitNodeID = ProcessModelTools.getCommonSplitNode(template, nodeID1, nodeID2);

		// Same branch means no split lies between the nodes, so neither is optional relative to
		// the other. Example: topological IDs 3 and 7 give ONE_BEFORE_TWO and the inverse AFTER.
		if (node1BranchID == node2BranchID) {
			logger.finer("Case 0: node1 is on the same branch like node2 ");

			// then it's sufficient to compare the topo ids directly

			if (node1LessThanNode2) {
				newRelation = NodeRelation.ONE_BEFORE_TWO;
				otherRelation = NodeRelation.AFTER;
			}
			else {
				newRelation = NodeRelation.AFTER;
				otherRelation = NodeRelation.ONE_BEFORE_TWO;
			}

		}
		else if (nodeIsPartOfBranch(nodeID1, node2BranchID)) {
			logger.finer("Case 1: node 1 is part of node 2's branch");
			// case node 1 is nested in node 2's branch

			boolean nodeIsExecutedOptional = nodeIsExecutedOptionalToBranch(nodeID1, node2BranchID);

			if (node1LessThanNode2) {
				if (nodeIsExecutedOptional)
					newRelation = NodeRelation.ONE_OPTIONAL_BEFORE_TWO;
				else
					newRelation = NodeRelation.ONE_BEFORE_TWO;
				otherRelation = NodeRelation.AFTER;
			}
			else {
				// node2 comes first here, so the inverse entry is written from node2's side and
				// node1's optionality becomes TWO_OPTIONAL.
				newRelation = NodeRelation.AFTER;
				if (nodeIsExecutedOptional)
					otherRelation = NodeRelation.ONE_BEFORE_TWO_OPTIONAL;
				else
					otherRelation = NodeRelation.ONE_BEFORE_TWO;
			}

		}
		else if (nodeIsPartOfBranch(nodeID2, node1BranchID)) {
			logger.finer("Case 2: node 2 is part of node ones branch");
			// case node 2 is nested in node 1's branch

			boolean nodeIsExecutedOptional = nodeIsExecutedOptionalToBranch(nodeID2, node1BranchID);

			if (node1LessThanNode2) {
				if (nodeIsExecutedOptional)
					newRelation = NodeRelation.ONE_BEFORE_TWO_OPTIONAL;
				else
					newRelation = NodeRelation.ONE_BEFORE_TWO;
				otherRelation = NodeRelation.AFTER;
			}
			else {
				newRelation = NodeRelation.AFTER;
				if (nodeIsExecutedOptional)
					otherRelation = NodeRelation.ONE_OPTIONAL_BEFORE_TWO;
				else
					otherRelation = NodeRelation.ONE_BEFORE_TWO;
			}

		}
		else if (!nodesAreOnDifferentBranchesOfSplit(template, nodeID1, nodeID2, commonSplitNodeID)) {
			logger.finer("Case 3: node1 and node2 are in different blocks on the same branch ("
				+ template.getNodeBranchID(commonSplitNodeID) + ")");
			// case node 1 and node 2 are nested in different blocks on the same
			// branch of the common split node
			int commonBranchID = Integer.MIN_VALUE;
			boolean node1ExecutionOptional = false;
			boolean node2ExecutionOptional = false;

			// In node1's split list, the entry just before the common split gives the branch of
			// the common split that both nodes share.
			List<Integer> splitNodeIDs = ProcessModelTools.getSplitNodes(template, nodeID1);
			for (int i = 0; i < splitNodeIDs.size(); i++) {
				int splitNodeID = splitNodeIDs.get(i);
				if (splitNodeID == commonSplitNodeID) {
					int nextInnerSplitNodeID = splitNodeIDs.get(i - 1);
					commonBranchID = template.getNodeBranchID(nextInnerSplitNodeID);
				}
			}

			// Only checked when assertions are enabled; otherwise MIN_VALUE is passed on as a
			// branch ID.
			assert commonBranchID != Integer.MIN_VALUE : "Could not find common branch?";

			node1ExecutionOptional = nodeIsExecutedOptionalToBranch(nodeID1, commonBranchID);
			node2ExecutionOptional = nodeIsExecutedOptionalToBranch(nodeID2, commonBranchID);

			// Example: node1 optional, node2 not, node1 first gives ONE_OPTIONAL_BEFORE_TWO. With
			// node1 second, the inverse is seen from node2 as ONE, so node1's optionality maps to
			// ONE_BEFORE_TWO_OPTIONAL.
			if (node1LessThanNode2) {
				if (node1ExecutionOptional && node2ExecutionOptional)
					newRelation = NodeRelation.ONE_OPTIONAL_BEFORE_TWO_OPTIONAL;
				else if (node1ExecutionOptional)
					newRelation = NodeRelation.ONE_OPTIONAL_BEFORE_TWO;
				else if (node2ExecutionOptional)
					newRelation = NodeRelation.ONE_BEFORE_TWO_OPTIONAL;
				else
					newRelation = NodeRelation.ONE_BEFORE_TWO;

				otherRelation = NodeRelation.AFTER;
			}
			else {
				newRelation = NodeRelation.AFTER;
				if (node1ExecutionOptional && node2ExecutionOptional)
					otherRelation = NodeRelation.ONE_OPTIONAL_BEFORE_TWO_OPTIONAL;
				else if (node1ExecutionOptional)
					otherRelation = NodeRelation.ONE_BEFORE_TWO_OPTIONAL;
				else if (node2ExecutionOptional)
					otherRelation = NodeRelation.ONE_OPTIONAL_BEFORE_TWO;
				else
					otherRelation = NodeRelation.ONE_BEFORE_TWO;
			}

		}
		else {
			logger.finer("Case 4: node1 and node2 are on different branches");
			// case node 1 and node 2 are on different branches of the common
			// split node
			NodeType splitNodeType = template.getNodeType(commonSplitNodeID);
			logger.finer("  4: splitNode is Node " + commonSplitNodeID);

			// Branches of an XOR or deferred XOR split exclude each other, so the relation is the
			// same in both directions.
			if (NodeType.NT_XOR_SPLIT == splitNodeType || NodeType.NT_DFRD_XOR_SPLIT == splitNodeType) {
				newRelation = NodeRelation.EXCLUSIVE;
				otherRelation = NodeRelation.EXCLUSIVE;
			}
			else if (splitNodeType == NodeType.NT_AND_SPLIT) {

				// Sync edges can order nodes on different AND branches. getParallelNodeRelation
				// also writes the inverse entry itself.
				newRelation = getParallelNodeRelation(nodeID1, nodeID2, commonSplitNodeID, true);

				// For an ordered relation other than AFTER the inverse is AFTER. For AFTER,
				// otherRelation stays null so the optionality-aware inverse already stored by
				// getParallelNodeRelation is kept.
				if (!newRelation.equals(NodeRelation.EXCLUSIVE) && !newRelation.equals(NodeRelation.PARALLEL)) {
					if (!newRelation.equals(NodeRelation.AFTER))
						otherRelation = NodeRelation.AFTER;
				}
				else {
					otherRelation = newRelation;
				}
			}
			else {
				// Any other split type returns PARALLEL without storing it in the cache.
				assert false : "missed case? invalid graph? " + splitNodeType;

				// unknown split type: not cached
				return NodeRelation.PARALLEL;
			}
		}

		assert newRelation != null : "Did not get a relation between node:" + nodeID1 + " and node:"
			+ nodeID2;

		// Storing both directions lets a later query with swapped IDs be answered from the cache.
		put(nodeID1, nodeID2, newRelation);
		if (otherRelation != null)
			put(nodeID2, nodeID1, otherRelation);

		return newRelation;
	}

	/**
	 * Finds sync-connected nodes on the control paths from the split to nodeID2. If nodeID1 is the
	 * sync source of one of them, or runs before such a source, nodeID1 precedes nodeID2. With
	 * checkOtherDirection it then tries the swapped pair once, and otherwise stores and returns
	 * PARALLEL.
	 */
	private NodeRelation getParallelNodeRelation(int nodeID1, int nodeID2, int splitNodeID,
			boolean checkOtherDirection) {
		// The set also holds nodes that only have outgoing sync edges; those have no sync
		// predecessors and so add no iterations below.
		HashSet<Node> s2 = getNodesWithSyncEdgesBetweenNodes(splitNodeID, nodeID2);
		int syncedOID;
		for (Node syncedA : s2) {
			for (int syncedAID : template.getPredByEdgeType(syncedA.getID(), EdgeType.ET_SYNC)) {
				syncedOID = syncedAID;
				// Both branches below do the same: nodeID1 is a direct sync source of a node on
				// nodeID2's control path, so nodeID1 runs before nodeID2.
				if (nodeID1 == syncedOID) {
					if (nodeID2 == syncedA.getID()) {
						put(nodeID2, nodeID1, NodeRelation.AFTER);
						return getOptionalRelationForParallelButSyncedNodesWithSplit(nodeID1, nodeID2,
							splitNodeID);
					}
					else {
						put(nodeID2, nodeID1, NodeRelation.AFTER);
						return getOptionalRelationForParallelButSyncedNodesWithSplit(nodeID1, nodeID2,
							splitNodeID);
					}
				}
				else {
					// Recursion: if nodeID1 is ordered before the sync source, then through the
					// sync edge it is also ordered before nodeID2.
					NodeRelation syncNodeRelation = getNodeRelation(nodeID1, syncedOID);
					if (!syncNodeRelation.equals(NodeRelation.AFTER)
						&& !syncNodeRelation.equals(NodeRelation.EXCLUSIVE)
						&& !syncNodeRelation.equals(NodeRelation.PARALLEL)) {
						put(nodeID2, nodeID1, NodeRelation.AFTER);
						return getOptionalRelationForParallelButSyncedNodesWithSplit(nodeID1, nodeID2,
							splitNodeID);
					}
				}
			}
		}

		// The swapped call passes false, so the two directions are tried at most once each. An
		// ordered result there means nodeID2 precedes nodeID1; it is stored for (nodeID2, nodeID1)
		// and AFTER is returned.
		if (checkOtherDirection) {
			NodeRelation afterRelation = getParallelNodeRelation(nodeID2, nodeID1, splitNodeID, false);
			if (!afterRelation.equals(NodeRelation.AFTER) && !afterRelation.equals(NodeRelation.EXCLUSIVE)
				&& !afterRelation.equals(NodeRelation.PARALLEL)) {
				put(nodeID2, nodeID1, afterRelation);
				return NodeRelation.AFTER;
			}
		}
		put(nodeID2, nodeID1, NodeRelation.PARALLEL);
		return NodeRelation.PARALLEL;
	}

	/**
	 * Optionality is measured against the branch on which the AND split itself lies, since a sync
	 * edge only orders nodes if both actually run.
	 */
	private NodeRelation getOptionalRelationForParallelButSyncedNodesWithSplit(int predID, int succID,
			int splitNodeID) {
		int splitNodeBranchID = template.getNodeBranchID(splitNodeID);

		boolean node1IsOptional = nodeIsExecutedOptionalToBranch(predID, splitNodeBranchID);
		boolean node2IsOptional = nodeIsExecutedOptionalToBranch(succID, splitNodeBranchID);

		if (node1IsOptional && node2IsOptional)
			return NodeRelation.ONE_OPTIONAL_BEFORE_TWO_OPTIONAL;
		if (node1IsOptional)
			return NodeRelation.ONE_OPTIONAL_BEFORE_TWO;
		if (node2IsOptional)
			return NodeRelation.ONE_BEFORE_TWO_OPTIONAL;
		return NodeRelation.ONE_BEFORE_TWO;
	}

	/**
	 * Depth-first walk backwards over control edges from nodeID, including nodeID itself; the
	 * split is neither collected nor expanded, which bounds the walk. Nodes are marked visited
	 * when popped, so one may be pushed twice, but the result is a set.
	 */
	private HashSet<Node> getNodesWithSyncEdgesBetweenNodes(int splitNodeID, int nodeID) {
		HashSet<Node> nodesWithSyncEdges = new HashSet<>();
		HashSet<Integer> visitedNodes = new HashSet<>();

		Stack<Integer> nodeStack = new Stack<>();
		nodeStack.push(nodeID);

		int predID;
		do {
			predID = nodeStack.pop();

			visitedNodes.add(predID);
			if (predID != splitNodeID) {
				if (template.getSuccByEdgeType(predID, EdgeType.ET_SYNC).length > 0) {
					nodesWithSyncEdges.add(template.getNode(predID));
				}
				else if (template.getPredByEdgeType(predID, EdgeType.ET_SYNC).length > 0) {
					nodesWithSyncEdges.add(template.getNode(predID));
				}

				// push all predecessors
				for (int predpredID : template.getPredByEdgeType(predID, EdgeType.ET_CONTROL)) {
					if (!visitedNodes.contains(predpredID))
						nodeStack.push(predpredID);
				}
			}
		} while (!nodeStack.isEmpty());
		return nodesWithSyncEdges;
	}

	/**
	 * Climbs enclosing splits outward and returns true at the first XOR or deferred XOR split with
	 * more than one control successor. It stops with false on reaching a split that lies on
	 * branchID, or when MIN_VALUE signals no further split. The XOR test runs first, so an XOR
	 * split lying on branchID itself still counts.
	 */
	private boolean nodeIsExecutedOptionalToBranch(int nodeID, int branchID) {
		int currentNode = template.getNodeSplitNodeID(nodeID);

		while (currentNode != Integer.MIN_VALUE) {
			NodeType type = template.getNodeType(currentNode);

			if (NodeType.NT_XOR_SPLIT == type || NodeType.NT_DFRD_XOR_SPLIT == type) {
				if (template.getSuccByEdgeType(currentNode, EdgeType.ET_CONTROL).length > 1) {
					return true;
				}
			}

			if (template.getNodeBranchID(currentNode) == branchID)
				return false;

			currentNode = template.getNodeSplitNodeID(currentNode);
		}

		// no more split node
		return false;
	}

	/**
	 * For each node it takes the split just inside the common split from its split list and
	 * compares the branch IDs of those two splits.
	 */
	protected static boolean nodesAreOnDifferentBranchesOfSplit(Template template, int nodeID1,
			int nodeID2, int commonSplitNodeID) {
		List<Integer> splitNode1IDs = ProcessModelTools.getSplitNodes(template, nodeID1);
		List<Integer> splitNode2IDs = ProcessModelTools.getSplitNodes(template, nodeID2);

		int splitNode1ID = 0;
		int splitNode2ID = 0;

		for (int i = 0; i < splitNode1IDs.size(); i++) {
			splitNode1ID = splitNode1IDs.get(i);
			if (splitNode1ID == commonSplitNodeID) {
				assert i > 0 : "node1 == commonSplitNode!!";
				splitNode1ID = splitNode1IDs.get(i - 1);
				break;
			}
		}

		for (int i = 0; i < splitNode2IDs.size(); i++) {
			splitNode2ID = splitNode2IDs.get(i);
			if (splitNode2ID == commonSplitNodeID) {
				assert i > 0 : "node2 == commonSplitNode!!";
				splitNode2ID = splitNode2IDs.get(i - 1);
				break;
			}
		}
		return template.getNodeBranchID(splitNode1ID) != template.getNodeBranchID(splitNode2ID);
	}

	/**
	 * True if the node, or any split enclosing it, lies on branchID.
	 */
	private boolean nodeIsPartOfBranch(int origNodeID, int branchID) {
		int nodeID = origNodeID;
		do {
			if (template.getNodeBranchID(nodeID) == branchID) {
				return true;
			}
			nodeID = template.getNodeSplitNodeID(nodeID);
		} while (nodeID != Integer.MIN_VALUE);

		return false;
	}

	/**
	 * True for the four ONE_..._BEFORE_TWO relations, false for AFTER, EXCLUSIVE and PARALLEL.
	 */
	public static boolean isBefore(NodeRelation nodeRelation) {
		if (nodeRelation.equals(NodeRelation.AFTER) || nodeRelation.equals(NodeRelation.EXCLUSIVE)
			|| nodeRelation.equals(NodeRelation.PARALLEL))
			return false;

		return true;
	}

	/**
	 * Cache size is the total count of stored pairs across all inner maps.
	 */
	public String getStatsString() {
		int cachesize = 0;
		for (HashMap<Integer, NodeRelation> map : relations.values()) {
			cachesize += map.size();
		}
		return "NodeRelations: requests=" + requests + " thereof cached=" + cached + ", cache-size is "
			+ cachesize;
	}

	/**
	 * Checks if at least one of those ORed optional predecessor nodes is executed before the given node.
	 */
	public boolean atLeastOneIsExecutedBefore(HashSet<Integer> optionalPreds, int nodeID) {
		// Each predecessor climbs to its nearest enclosing XOR split, recording the branch it
		// supplies. Once every control successor of a split is supplied, one branch always runs,
		// so the split can stand in for the predecessors. If it is definitely before nodeID, the
		// method returns true; if it is only optionally before, it is pushed back to continue
		// outward.
		HashMap<Node, List<Integer>> orBlockSuppliedWithBranches = new HashMap<>();
		HashSet<Node> blackListedOrSplits = new HashSet<>();
		HashSet<Node> suppliedOrSplits = new HashSet<>();
		Stack<Node> nodeStack = new Stack<>();

		// init stack
		for (Integer i : optionalPreds) {
			int opID = i;
			nodeStack.add(template.getNode(opID));
		}

		Node pred, split;
		int suppliedUsingBranch, splitSuccID;
		List<Integer> branchList;
		NodeRelation splitToNodeRelation;
		while (!nodeStack.isEmpty()) {
			pred = nodeStack.pop();

			logger.finer("Examining node " + pred);

			suppliedUsingBranch = template.getNodeBranchID(pred.getID());
			split = template.getNode(template.getNodeSplitNodeID(pred.getID()));

			// search splits back
			while (NodeType.NT_XOR_SPLIT != template.getNodeType(split.getID())
				&& NodeType.NT_DFRD_XOR_SPLIT != template.getNodeType(split.getID())) {
				suppliedUsingBranch = template.getNodeBranchID(split.getID());

				split = template.getNode(template.getNodeSplitNodeID(split.getID()));
			}
			logger.finer("Found split " + split);

			if (suppliedOrSplits.contains(split)) {
				// split already supplied
				logger.warning("already supplied split found?!");
				continue;
			}

			if (blackListedOrSplits.contains(split)) {
				// split already blacklisted
				continue;
			}

			// check if black listed by control edge
			boolean contains = false;
			// A control edge straight from the split to its corresponding block node means that
			// path holds no predecessor, so the split can never be fully supplied.
			for (int splitSuccID2 : template.getSuccByEdgeType(split.getID(), EdgeType.ET_CONTROL)) {
				splitSuccID = splitSuccID2;
				if (splitSuccID == template.getNodeCorrespondingBlockNodeID(split.getID()))
					contains = true;
			}
			if (contains) {
				logger.finer("Adding split to black listed or splits: " + split);
				blackListedOrSplits.add(split);
				continue;
			}

			// add branch to list of available branches for split
			if (orBlockSuppliedWithBranches.containsKey(split)
				&& orBlockSuppliedWithBranches.get(split).contains(suppliedUsingBranch)) {
				logger.finer("Found another writer on branch " + suppliedUsingBranch + " for split " + split);
			}
			else {
				if (orBlockSuppliedWithBranches.containsKey(split)) {
					logger.finer("Getting branch list for split " + split);
					branchList = orBlockSuppliedWithBranches.get(split);
				}
				else {
					logger.finer("Creating branchlist for split " + split);
					branchList = new LinkedList<>();
					orBlockSuppliedWithBranches.put(split, branchList);
				}
				branchList.add(suppliedUsingBranch);
			}

			// Compares distinct supplied branches with control successors. Example: a split with 3
			// successors and predecessors on branches 4 and 6 is not yet supplied; a predecessor
			// on branch 9 completes it.
			if (template.getSuccByEdgeType(split.getID(), EdgeType.ET_CONTROL).length == orBlockSuppliedWithBranches
				.get(split).size()) {
				suppliedOrSplits.add(split);
				splitToNodeRelation = getNodeRelation(split.getID(), nodeID);

				switch (splitToNodeRelation) {
					case ONE_BEFORE_TWO:
					case ONE_BEFORE_TWO_OPTIONAL:
						logger.fine("All supplied, returning true.");
						return true;
					case ONE_OPTIONAL_BEFORE_TWO:
					case ONE_OPTIONAL_BEFORE_TWO_OPTIONAL:
						logger.fine("Optional, adding split to stack");
						// will be examined also
						nodeStack.push(split);
						break;
					// The split does not precede nodeID, so its branches cannot make the node's
					// input certain.
					case AFTER:
					case EXCLUSIVE:
					case PARALLEL:
						logger.warning("relation not enough? adding " + split + " to black listed... "
							+ splitToNodeRelation);
						blackListedOrSplits.add(split);
						break;
					default:
						String msg = String.format("Unsupported relation '%s'!", splitToNodeRelation);
						logger.warning(msg);
						break;
				}
			}
		}

		// No fully supplied split was found definitely before nodeID.
		return false;
	}
}
