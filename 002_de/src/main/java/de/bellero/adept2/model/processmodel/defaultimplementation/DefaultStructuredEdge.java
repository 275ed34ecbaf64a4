package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.StructuredEdge;

/**
 * Default implementation of {@link StructuredEdge}. Two structured edges are equal if they
 * connect the same nodes with an edge of the same type.
 */
public class DefaultStructuredEdge implements StructuredEdge {

	/**
	 * Immutable: the edge and both endpoints are final.
	 */
	private static final long	serialVersionUID	= 1L;

	/** The edge. */
	private final Edge			edge;

	/** The source node. */
	private final int			sourceNodeID;

	/** The destination node. */
	private final int			destinationNodeID;

	/**
	 * @param edge the edge
	 * @param sourceNodeID the source node
	 * @param destinationNodeID the destination node
	 */
	public DefaultStructuredEdge(Edge edge, int sourceNodeID, int destinationNodeID) {
		this.edge = edge;
		this.sourceNodeID = sourceNodeID;
		this.destinationNodeID = destinationNodeID;
	}

	@Override
	public Edge getEdge() {
		return this.edge;
	}

	@Override
	public int getSourceNodeID() {
		return this.sourceNodeID;
	}

	@Override
	public int getDestinationNodeID() {
		return this.destinationNodeID;
	}

	/**
	 * The type is read from the wrapped edge, so a null edge makes this, equals and hashCode throw
	 * NullPointerException.
	 */
	@Override
	public EdgeType getEdgeType() {
		return this.edge.getType();
	}

	/**
	 * The wrapped Edge itself is not compared. Two edges of the same type between the same two
	 * nodes therefore count as one in a set.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof StructuredEdge)) {
			return false;
		}
		StructuredEdge other = (StructuredEdge) obj;
		return this.sourceNodeID == other.getSourceNodeID() && this.destinationNodeID == other.getDestinationNodeID()
				&& getEdgeType() == other.getEdgeType();
	}

	/**
	 * Source 1 and destination 4 give (31*1+4)*31 = 1085, plus the hash of the edge type.
	 */
	@Override
	public int hashCode() {
		return (31 * this.sourceNodeID + this.destinationNodeID) * 31 + getEdgeType().hashCode();
	}

	@Override
	public String toString() {
		return this.sourceNodeID + " -" + this.edge + "-> " + this.destinationNodeID;
	}
}
