package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A block-structured process template: nodes connected by control, synchronisation and loop
 * edges, data elements connected to the nodes by data edges, and the structural data of every
 * node (type, topological ID, branch, split node and corresponding block node).
 * <p>
 * Node and data element IDs are ints unique within the template; methods returning node IDs
 * return them as arrays.
 */
public interface Template extends PluginDataContainer, UserAttributeContainer, LocalisedString, Serializable {

	/**
	 * @return the ID of the template
	 */
	UUID getID();

	/**
	 * @return the name of the template
	 */
	String getName();

	/**
	 * @return the description of the template
	 */
	String getDescription();

	/**
	 * @return the process type of the template
	 */
	String getProcessType();

	/**
	 * @return the version of the template
	 */
	String getVersion();

	/**
	 * @return the supervisor agent of the template
	 */
	QualifiedAgent getSupervisorAgent();

	/**
	 * @return the template for the names of new instances or <code>null</code>
	 */
	String getInstanceNameTemplate();

	/**
	 * @return the description of the configuration of the template or <code>null</code>
	 */
	ConfigurationDescription getConfigurationDescription();

	/**
	 * @return the configuration of the template or <code>null</code>
	 */
	Configuration getConfiguration();

	/**
	 * @return the test configuration of the template or <code>null</code>
	 */
	Configuration getTestConfiguration();

	/**
	 * @return the delta layer of the template or <code>null</code>
	 */
	TemplateDeltaLayer getDeltaLayer();

	/**
	 * @param type {@link AccessType#READ} for the input parameters, {@link AccessType#WRITE} for
	 *        the output parameters
	 * @return the parameters of the template
	 */
	Set<ProcessModelParameter> getParameters(AccessType type);

	// Nodes

	/**
	 * @param nodeID the ID of a node
	 * @return the node or <code>null</code> if there is none with this ID
	 */
	Node getNode(int nodeID);

	/**
	 * @return all nodes of the template
	 */
	Set<Node> getNodes();

	/**
	 * @return the start node of the template
	 */
	Node getStartNode();

	/**
	 * @return the end node of the template
	 */
	Node getEndNode();

	/**
	 * @param nodeID the ID of a node
	 * @return the type of the node
	 */
	NodeType getNodeType(int nodeID);

	/**
	 * @param nodeID the ID of a node
	 * @return the topological ID of the node
	 */
	int getNodeTopologicalID(int nodeID);

	/**
	 * @param topologicalID a topological ID
	 * @return the ID of the node with this topological ID
	 */
	int getNodeIDForTopologicalID(int topologicalID);

	/**
	 * @param nodeID the ID of a node
	 * @return the ID of the branch the node lies on
	 */
	int getNodeBranchID(int nodeID);

	/**
	 * @param nodeID the ID of a node
	 * @return the ID of the split node of the branch the node lies on
	 */
	int getNodeSplitNodeID(int nodeID);

	/**
	 * @param nodeID the ID of a split, join, loop start or loop end node (or start or end node)
	 * @return the ID of the node that closes or opens the block of the given node
	 */
	int getNodeCorrespondingBlockNodeID(int nodeID);

	/**
	 * Returns the predecessors of a node.
	 * @param nodeID the ID of a node
	 * @param edgeTypes the edge types to follow; none for all types
	 * @return the IDs of the direct predecessors
	 */
	int[] getPredByEdgeType(int nodeID, EdgeType... edgeTypes);

	/**
	 * Returns the successors of a node.
	 * @param nodeID the ID of a node
	 * @param edgeTypes the edge types to follow; none for all types
	 * @return the IDs of the direct successors
	 */
	int[] getSuccByEdgeType(int nodeID, EdgeType... edgeTypes);

	/**
	 * Returns whether a node is a transitive predecessor of another node.
	 * @param currentNodeID the ID of the node
	 * @param potentialPredecessorID the ID of the possible predecessor
	 * @param edgeType the edge types to follow (control, sync or both); none for both
	 * @return whether the second node precedes the first
	 */
	boolean isTransPredOf(int currentNodeID, int potentialPredecessorID, EdgeType... edgeType);

	/**
	 * Returns the IDs of the nodes between two nodes of one branch.
	 * @param first the ID of the first node of the area
	 * @param last the ID of the last node of the area
	 * @param includeBlocks whether the nodes of the blocks inside the area are included
	 * @return the IDs of the nodes of the area, in topological order
	 */
	int[] getNodeIDsInArea(int first, int last, boolean includeBlocks);

	/**
	 * Returns the minimal block that contains all given nodes.
	 * @param nodes the nodes
	 * @return the IDs of the first and the last node of the minimal block
	 */
	int[] getMinBlock(Set<Node> nodes);

	/**
	 * @param activityTemplateVersionID the ID of an activity template
	 * @return the IDs of the nodes whose activity was built from this activity template
	 */
	int[] getNodeIDsWithActivityTemplate(UUID activityTemplateVersionID);

	// Edges

	/**
	 * @param sourceNodeID the ID of the source node
	 * @param destNodeID the ID of the destination node
	 * @param edgeType the type of the edge
	 * @return the edge or <code>null</code>
	 */
	Edge getEdge(int sourceNodeID, int destNodeID, EdgeType edgeType);

	/**
	 * @param edgeTypes the edge types; none for all types
	 * @return the edges of these types with their source and destination
	 */
	Set<StructuredEdge> getEdgeStructure(EdgeType... edgeTypes);

	// Data

	/**
	 * @param dataElementID the ID of a data element
	 * @return the data element or <code>null</code>
	 */
	DataElement getDataElement(int dataElementID);

	/**
	 * @param nodeID the ID of a node
	 * @param connector a connector of the node
	 * @return the data element connected to the connector or <code>null</code>
	 */
	DataElement getDataElement(int nodeID, int connector);

	/**
	 * @return all data elements
	 */
	Set<DataElement> getDataElements();

	/**
	 * @param nodeID the ID of a node
	 * @param type the access types; none for all
	 * @return the IDs of the data elements the node accesses with these access types
	 */
	int[] getDataElementsForNode(int nodeID, AccessType... type);

	/**
	 * @param dataElementID the ID of a data element
	 * @param type the access types; none for all
	 * @return the IDs of the nodes that access the data element with these access types
	 */
	int[] getNodesForDataElement(int dataElementID, AccessType... type);

	/**
	 * @param nodeID the ID of a node
	 * @param dataElementID the ID of a data element
	 * @param type the access type
	 * @return the data edge or <code>null</code>
	 */
	DataEdge getDataEdge(int nodeID, int dataElementID, AccessType type);

	/**
	 * @return all data edges with their node, connector and data element
	 */
	Set<StructuredDataEdge> getDataEdgeStructure();

	/**
	 * @param nodeID the ID of a node
	 * @param dataElementID the ID of a data element
	 * @param dataEdgeType the access type
	 * @return the connector of the data edge or <code>Integer.MIN_VALUE</code> if there is none
	 */
	int getConnector(int nodeID, int dataElementID, AccessType dataEdgeType);

	/**
	 * @param nodeID the ID of a node
	 * @param dataEdgeType an access type
	 * @return the connectors of the node with this access type that are disabled
	 */
	int[] getDisabledConnectors(int nodeID, AccessType dataEdgeType);

	/**
	 * @param nodeID the ID of a node
	 * @param dataEdgeType an access type
	 * @return the connectors of the node with this access type that are neither connected to a
	 *         data element nor disabled
	 */
	int[] getUnconnectedConnectors(int nodeID, AccessType dataEdgeType);

	// Plugins and user attributes

	@Override
	PluginData getPluginData(String pluginType);

	@Override
	Map<String, PluginData> getPluginDatas();

	/**
	 * This is also checked against PluginDataContainer. The declared type is Map<String,
	 * Set<String>>, so a supertype change to this return type breaks the build here rather than in
	 * the implementations.
	 */
	@Override
	Map<String, Set<String>> getSupportedPlugins();

	@Override
	Map<String, String> getUserAttributes();

	/**
	 * @param name the name of a user attribute
	 * @return the value or <code>null</code>
	 */
	String getUserAttributeValue(String name);

	/**
	 * Sets a user attribute.
	 * @param name the name
	 * @param value the value
	 * @deprecated templates are changed through change operations
	 */
	@Deprecated
	void setUserAttributeValue(String name, String value);

	/**
	 * Removes a user attribute.
	 * @param name the name
	 * @deprecated templates are changed through change operations
	 */
	@Deprecated
	void removeUserAttributeValue(String name);

	/**
	 * This comes from LocalisedString and returns Object, not String. Callers that need text must
	 * convert the result themselves.
	 */
	@Override
	Object toLocalisedString(LocalisationFactory locFac, Locale loc);
}
