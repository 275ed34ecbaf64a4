package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;

import java.io.Serializable;

/**
 * A data edge of a template together with its node, connector and data element.
 */
public interface StructuredDataEdge extends Serializable {

	/**
	 * @return the data edge
	 */
	DataEdge getDataEdge();

	/**
	 * @return the ID of the node
	 */
	int getNodeID();

	/**
	 * @return the ID of the connector of the node
	 */
	int getConnectorID();

	/**
	 * @return the ID of the data element
	 */
	int getDataElementID();

	/**
	 * @return the access type of the data edge
	 */
	AccessType getDataEdgeType();
}
