package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;

import java.io.Serializable;

/**
 * An edge of a template together with its source and destination node.
 */
public interface StructuredEdge extends Serializable {

	/**
	 * @return the edge
	 */
	Edge getEdge();

	/**
	 * @return the ID of the source node
	 */
	int getSourceNodeID();

	/**
	 * @return the ID of the destination node
	 */
	int getDestinationNodeID();

	/**
	 * @return the type of the edge
	 */
	EdgeType getEdgeType();
}
