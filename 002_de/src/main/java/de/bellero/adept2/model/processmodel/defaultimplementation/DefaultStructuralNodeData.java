package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ProcessModelFactory.StructuralNodeData;

/**
 * Default implementation of {@link StructuralNodeData}.
 */
public class DefaultStructuralNodeData implements StructuralNodeData {

	/**
	 * The node ID is final. Every other value can be changed, but only by package-private setters,
	 * so only this package can modify the structure.
	 */
	private static final long	serialVersionUID	= 1L;

	/** The node. */
	private final int			nodeID;

	/** The type of the node. */
	private NodeType			nodeType;

	/** The topological ID. */
	private int					topologicalID;

	/** The branch ID. */
	private int					branchID;

	/** The split node of the branch. */
	private int					splitNodeID;

	/** The corresponding block node. */
	private int					correspondingBlockNodeID;

	/**
	 * @param nodeID the node
	 * @param nodeType the type of the node
	 * @param topologicalID the topological ID
	 * @param branchID the branch ID
	 * @param splitNodeID the split node of the branch
	 * @param correspondingBlockNodeID the corresponding block node
	 */
	public DefaultStructuralNodeData(int nodeID, NodeType nodeType, int topologicalID, int branchID, int splitNodeID,
			int correspondingBlockNodeID) {
		this.nodeID = nodeID;
		this.nodeType = nodeType;
		this.topologicalID = topologicalID;
		this.branchID = branchID;
		this.splitNodeID = splitNodeID;
		this.correspondingBlockNodeID = correspondingBlockNodeID;
	}

	/**
	 * Creates a copy.
	 * @param data the data to copy
	 */
	DefaultStructuralNodeData(StructuralNodeData data) {
		this(data.getNodeID(), data.getNodeType(), data.getTopologicalID(), data.getBranchID(), data.getSplitNodeID(),
				data.getCorrespondingBlockNodeID());
	}

	@Override
	public int getNodeID() {
		return this.nodeID;
	}

	@Override
	public NodeType getNodeType() {
		return this.nodeType;
	}

	/**
	 * @param nodeType the new node type
	 */
	void setNodeType(NodeType nodeType) {
		this.nodeType = nodeType;
	}

	@Override
	public int getTopologicalID() {
		return this.topologicalID;
	}

	/**
	 * @param topologicalID the new topological ID
	 */
	void setTopologicalID(int topologicalID) {
		this.topologicalID = topologicalID;
	}

	@Override
	public int getBranchID() {
		return this.branchID;
	}

	/**
	 * @param branchID the new branch ID
	 */
	void setBranchID(int branchID) {
		this.branchID = branchID;
	}

	@Override
	public int getSplitNodeID() {
		return this.splitNodeID;
	}

	/**
	 * @param splitNodeID the new split node
	 */
	void setSplitNodeID(int splitNodeID) {
		this.splitNodeID = splitNodeID;
	}

	@Override
	public int getCorrespondingBlockNodeID() {
		return this.correspondingBlockNodeID;
	}

	/**
	 * @param correspondingBlockNodeID the new corresponding block node
	 */
	void setCorrespondingBlockNodeID(int correspondingBlockNodeID) {
		this.correspondingBlockNodeID = correspondingBlockNodeID;
	}

	@Override
	public String toString() {
		return "node " + this.nodeID + ": " + this.nodeType + ", topID " + this.topologicalID + ", branch "
				+ this.branchID + ", split " + this.splitNodeID + ", block " + this.correspondingBlockNodeID;
	}
}
