package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.DataEdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutableBusinessProcessProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;

/**
 * The primitive changes of a process graph that the change operations are built from. They are
 * offered by changeable templates and changeable instances; they do not check the correctness of
 * the resulting graph, the change operations do.
 */
public interface ChangePrimitives {

	/**
	 * Adds a copy of the given node with a new ID.
	 * @param node the node to add
	 * @return the added node
	 */
	Node addNode(Node node);

	/**
	 * Updates properties of a node from the given node with the same ID.
	 * @param node the node holding the new values
	 * @param nodeProperties the properties to update
	 * @return the updated node
	 */
	Node updateNode(Node node, NodeProperty... nodeProperties);

	/**
	 * Sets the type of a node.
	 * @param nodeID the ID of the node
	 * @param type the new type
	 */
	void setNodeType(int nodeID, NodeType type);

	/**
	 * Sets the branch ID of the nodes from a start node to an end node of one branch.
	 * @param startNodeID the first node
	 * @param endNodeID the last node
	 * @param newIDNecessary whether a new branch ID is generated
	 * @param existingID the branch ID to use if no new one is generated
	 */
	void setBranchID(int startNodeID, int endNodeID, boolean newIDNecessary, int existingID);

	/**
	 * Sets the split node ID of the nodes from a start node to an end node of one branch.
	 * @param startNodeID the first node
	 * @param endNodeID the last node
	 * @param newSplitNodeID the new split node ID
	 */
	void setSplitNodeID(int startNodeID, int endNodeID, int newSplitNodeID);

	/**
	 * Sets the corresponding block node of a node and, in turn, of that node.
	 * @param nodeID the ID of the node
	 * @param correspondingNodeID the ID of the corresponding block node
	 */
	void setCorrespondingBlockNode(int nodeID, int correspondingNodeID);

	/**
	 * Records that a node has been moved.
	 * @param node the ID of the node
	 */
	void addMovedNode(int node);

	/**
	 * Adds an edge.
	 * @param srcNodeID the ID of the source node
	 * @param destNodeID the ID of the destination node
	 * @param edge the edge (copied)
	 * @return the added edge
	 */
	Edge addEdge(int srcNodeID, int destNodeID, Edge edge);

	/**
	 * Removes an edge.
	 * @param srcNodeID the ID of the source node
	 * @param destNodeID the ID of the destination node
	 * @param edgeType the type of the edge
	 */
	void removeEdge(int srcNodeID, int destNodeID, EdgeType edgeType);

	/**
	 * Updates properties of a data element from the given data element with the same ID.
	 * @param dataElement the data element holding the new values
	 * @param dataElementProperties the properties to update
	 * @return the updated data element
	 */
	DataElement updateDataElement(DataElement dataElement, DataElementProperty... dataElementProperties);

	/**
	 * Removes a data element.
	 * @param dataElementID the ID of the data element
	 */
	void removeDataElement(int dataElementID);

	/**
	 * Adds a data edge at the given connector.
	 * @param node the ID of the node
	 * @param connector the connector of the node
	 * @param dataElement the ID of the data element
	 * @param dataEdge the data edge (copied)
	 * @return the added data edge
	 */
	DataEdge addDataEdge(int node, int connector, int dataElement, DataEdge dataEdge);

	/**
	 * Adds a data edge at a free connector of a node without activity.
	 * @param node the ID of the node
	 * @param dataElement the ID of the data element
	 * @param dataEdge the data edge (copied)
	 * @return the added data edge
	 */
	DataEdge addDataEdge(int node, int dataElement, DataEdge dataEdge);

	/**
	 * Updates properties of a data edge.
	 * @param nodeID the ID of the node
	 * @param dataElementID the ID of the data element
	 * @param accessType the access type of the data edge
	 * @param dataEdge the data edge holding the new values
	 * @param dataEdgeProperties the properties to update
	 * @return the updated data edge
	 */
	DataEdge updateDataEdge(int nodeID, int dataElementID, AccessType accessType, DataEdge dataEdge,
			DataEdgeProperty... dataEdgeProperties);

	/**
	 * Removes a data edge.
	 * @param node the ID of the node
	 * @param dataElement the ID of the data element
	 * @param dataEdgeType the access type of the data edge
	 */
	void removeDataEdge(int node, int dataElement, AccessType dataEdgeType);

	/**
	 * Connects a data edge to the connector of another parameter of its node.
	 * @param dataElementID the ID of the data element
	 * @param nodeID the ID of the node
	 * @param type the access type
	 * @param parameterName the name of the parameter to connect to
	 */
	void reMapDataElement(int dataElementID, int nodeID, AccessType type, String parameterName);

	/**
	 * Marks a connector of a node as disabled.
	 * @param nodeID the ID of the node
	 * @param connectorID the connector
	 */
	void addDisabledConnector(int nodeID, int connectorID);

	/**
	 * Removes the disabled mark of a connector of a node.
	 * @param nodeID the ID of the node
	 * @param connectorID the connector
	 */
	void removeDisabledConnector(int nodeID, int connectorID);

	/**
	 * Updates properties of the executable business process of a node.
	 * @param nodeID the ID of the node
	 * @param ebp the executable business process holding the new values
	 * @param ebpProperties the properties to update
	 */
	void updateExecutableBusinessProcess(int nodeID, ExecutableBusinessProcess ebp,
			ExecutableBusinessProcessProperty... ebpProperties);

	/**
	 * Sets a user attribute of an element of the process graph.
	 * @param container the element
	 * @param name the name of the attribute
	 * @param value the value
	 */
	void updateUserAttribute(UserAttributeContainer container, String name, String value);

	/**
	 * Removes a user attribute of an element of the process graph.
	 * @param container the element
	 * @param name the name of the attribute
	 */
	void removeUserAttribute(UserAttributeContainer container, String name);

	/**
	 * Adds, replaces or (with <code>null</code>) removes plugin data of an element of the process
	 * graph.
	 * @param pluginContainer the element
	 * @param extensionPointID the extension point of the plugin
	 * @param pluginDataID the ID of the plugin data
	 * @param newPluginData the new plugin data or <code>null</code>
	 */
	void updatePluginDataContainer(PluginDataContainer pluginContainer, String extensionPointID, String pluginDataID,
			PluginData newPluginData);
}
