package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;

/**
 * Default implementation of {@link StructuredDataEdge}. Two structured data edges are equal if
 * they connect the same node and data element with the same access type; the connector is not
 * part of the equality because it can be changed while the edge is held in a set.
 */
public class DefaultStructuredDataEdge implements StructuredDataEdge {

	/**
	 * The connector is the only mutable field, and it is left out of equals and hashCode.
	 */
	private static final long	serialVersionUID	= 1L;

	/** The data edge. */
	private final DataEdge		dataEdge;

	/** The node. */
	private final int			nodeID;

	/** The connector of the node. */
	private int					connectorID;

	/** The data element. */
	private final int			dataElementID;

	/**
	 * @param dataEdge the data edge
	 * @param nodeID the node
	 * @param connectorID the connector of the node
	 * @param dataElementID the data element
	 */
	public DefaultStructuredDataEdge(DataEdge dataEdge, int nodeID, int connectorID, int dataElementID) {
		this.dataEdge = dataEdge;
		this.nodeID = nodeID;
		this.connectorID = connectorID;
		this.dataElementID = dataElementID;
	}

	@Override
	public DataEdge getDataEdge() {
		return this.dataEdge;
	}

	@Override
	public int getNodeID() {
		return this.nodeID;
	}

	@Override
	public int getConnectorID() {
		return this.connectorID;
	}

	/**
	 * @param connectorID the new connector
	 */
	void setConnectorID(int connectorID) {
		this.connectorID = connectorID;
	}

	@Override
	public int getDataElementID() {
		return this.dataElementID;
	}

	/**
	 * The type is read from the wrapped data edge on each call. A null data edge makes this,
	 * equals and hashCode throw NullPointerException.
	 */
	@Override
	public AccessType getDataEdgeType() {
		return this.dataEdge.getType();
	}

	/**
	 * Any StructuredDataEdge implementation can be equal, because the comparison goes through the
	 * interface getters. The connector is ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof StructuredDataEdge)) {
			return false;
		}
		StructuredDataEdge other = (StructuredDataEdge) obj;
		return this.nodeID == other.getNodeID() && this.dataElementID == other.getDataElementID()
				&& getDataEdgeType() == other.getDataEdgeType();
	}

	/**
	 * Node 2 and data element 5 give (31*2+5)*31 = 2077, plus the hash of the access type.
	 * Overflow wraps silently, which is harmless for a hash.
	 */
	@Override
	public int hashCode() {
		return (31 * this.nodeID + this.dataElementID) * 31 + getDataEdgeType().hashCode();
	}

	@Override
	public String toString() {
		return "node " + this.nodeID + " [" + this.connectorID + "] -" + this.dataEdge + "- data element "
				+ this.dataElementID;
	}
}
