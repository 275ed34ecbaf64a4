/*
 * Forwards every Template call to the wrapped template passed to the constructor and returns its
 * result unchanged, with no caching or conversion. The wrapper holds no other state, so each
 * answer reflects the wrapped template at the moment of the call. Overriding one method here
 * changes only calls made through the wrapper: forwarded methods such as toLocalisedString or
 * getEdgeStructure are computed by the wrapped template from its own data and never see the
 * subclass's overrides. A subclass that replaces one value must therefore also override every
 * other method whose result depends on it.
 */
package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A template that forwards every call to a wrapped template. Subclasses override the methods
 * whose results they replace.
 */
public abstract class AbstractWrappingTemplate implements Template {

	/**
	 * Fixes the serialization stream version of the wrapper; changing it makes previously written
	 * streams of subclasses unreadable.
	 */
	private static final long	serialVersionUID	= 1L;

	/** The wrapped template. */
	protected final Template	template;

	/**
	 * @param template the wrapped template
	 */
	protected AbstractWrappingTemplate(Template template) {
		// The reference is stored as given, so the wrapper and any other holder of the same
		// template see each other's changes through it.
		this.template = template;
	}

	/**
	 * Varargs parameters are passed on as the same array, so a call with no access types reaches
	 * the wrapped template as an empty array rather than null.
	 */
	@Override
	public int[] getDataElementsForNode(int nodeID, AccessType... type) {
		return this.template.getDataElementsForNode(nodeID, type);
	}

	@Override
	public int[] getNodesForDataElement(int dataElementID, AccessType... type) {
		return this.template.getNodesForDataElement(dataElementID, type);
	}

	@Override
	public Configuration getConfiguration() {
		return this.template.getConfiguration();
	}

	@Override
	public ConfigurationDescription getConfigurationDescription() {
		return this.template.getConfigurationDescription();
	}

	@Override
	public Configuration getTestConfiguration() {
		return this.template.getTestConfiguration();
	}

	@Override
	public int getConnector(int nodeID, int dataElementID, AccessType dataEdgeType) {
		return this.template.getConnector(nodeID, dataElementID, dataEdgeType);
	}

	@Override
	public DataEdge getDataEdge(int nodeID, int dataElementID, AccessType type) {
		return this.template.getDataEdge(nodeID, dataElementID, type);
	}

	@Override
	public Set<StructuredDataEdge> getDataEdgeStructure() {
		return this.template.getDataEdgeStructure();
	}

	@Override
	public DataElement getDataElement(int dataElementID) {
		return this.template.getDataElement(dataElementID);
	}

	@Override
	public DataElement getDataElement(int nodeID, int connector) {
		return this.template.getDataElement(nodeID, connector);
	}

	@Override
	public Set<DataElement> getDataElements() {
		return this.template.getDataElements();
	}

	@Override
	public TemplateDeltaLayer getDeltaLayer() {
		// The delta layer comes straight from the wrapped template, so a subclass that overrides
		// nodes or edges does not see those overrides reflected in it.
		return this.template.getDeltaLayer();
	}

	@Override
	public int[] getDisabledConnectors(int nodeID, AccessType dataEdgeType) {
		return this.template.getDisabledConnectors(nodeID, dataEdgeType);
	}

	@Override
	public Edge getEdge(int sourceNodeID, int destNodeID, EdgeType edgeType) {
		return this.template.getEdge(sourceNodeID, destNodeID, edgeType);
	}

	/**
	 * The wrapped template builds this structure from its own edges; overriding getEdge in a
	 * subclass does not change what is returned here.
	 */
	@Override
	public Set<StructuredEdge> getEdgeStructure(EdgeType... edgeTypes) {
		return this.template.getEdgeStructure(edgeTypes);
	}

	@Override
	public Node getEndNode() {
		return this.template.getEndNode();
	}

	@Override
	public UUID getID() {
		// The wrapper reports the wrapped template's ID, so the two cannot be told apart by ID.
		return this.template.getID();
	}

	@Override
	public String getInstanceNameTemplate() {
		return this.template.getInstanceNameTemplate();
	}

	@Override
	public int[] getMinBlock(Set<Node> nodes) {
		// The caller's node set is handed on without copying, so the block is computed from
		// whatever nodes the set holds at the time of the call.
		return this.template.getMinBlock(nodes);
	}

	@Override
	public String getName() {
		return this.template.getName();
	}

	@Override
	public String getDescription() {
		return this.template.getDescription();
	}

	@Override
	public Node getNode(int nodeID) {
		return this.template.getNode(nodeID);
	}

	@Override
	public int getNodeBranchID(int nodeID) {
		return this.template.getNodeBranchID(nodeID);
	}

	@Override
	public int getNodeCorrespondingBlockNodeID(int nodeID) {
		return this.template.getNodeCorrespondingBlockNodeID(nodeID);
	}

	@Override
	public int getNodeIDForTopologicalID(int topologicalID) {
		return this.template.getNodeIDForTopologicalID(topologicalID);
	}

	@Override
	public int[] getNodeIDsInArea(int first, int last, boolean includeBlocks) {
		return this.template.getNodeIDsInArea(first, last, includeBlocks);
	}

	@Override
	public int[] getNodeIDsWithActivityTemplate(UUID activityTemplateVersionID) {
		return this.template.getNodeIDsWithActivityTemplate(activityTemplateVersionID);
	}

	@Override
	public int getNodeSplitNodeID(int nodeID) {
		return this.template.getNodeSplitNodeID(nodeID);
	}

	@Override
	public int getNodeTopologicalID(int nodeID) {
		return this.template.getNodeTopologicalID(nodeID);
	}

	@Override
	public NodeType getNodeType(int nodeID) {
		return this.template.getNodeType(nodeID);
	}

	@Override
	public Set<Node> getNodes() {
		return this.template.getNodes();
	}

	@Override
	public Set<ProcessModelParameter> getParameters(AccessType type) {
		return this.template.getParameters(type);
	}

	@Override
	public int[] getPredByEdgeType(int nodeID, EdgeType... edgeTypes) {
		return this.template.getPredByEdgeType(nodeID, edgeTypes);
	}

	@Override
	public String getProcessType() {
		return this.template.getProcessType();
	}

	@Override
	public Node getStartNode() {
		return this.template.getStartNode();
	}

	@Override
	public int[] getSuccByEdgeType(int nodeID, EdgeType... edgeTypes) {
		return this.template.getSuccByEdgeType(nodeID, edgeTypes);
	}

	@Override
	public QualifiedAgent getSupervisorAgent() {
		return this.template.getSupervisorAgent();
	}

	@Override
	public int[] getUnconnectedConnectors(int nodeID, AccessType dataEdgeType) {
		return this.template.getUnconnectedConnectors(nodeID, dataEdgeType);
	}

	@Override
	public String getVersion() {
		return this.template.getVersion();
	}

	/**
	 * The transitive check runs entirely on the wrapped graph, so overriding getPredByEdgeType or
	 * getSuccByEdgeType leaves this result unchanged.
	 */
	@Override
	public boolean isTransPredOf(int currentNodeID, int potentialPredecessorID, EdgeType... edgeType) {
		return this.template.isTransPredOf(currentNodeID, potentialPredecessorID, edgeType);
	}

	@Override
	public PluginData getPluginData(String pluginType) {
		return this.template.getPluginData(pluginType);
	}

	@Override
	public Map<String, PluginData> getPluginDatas() {
		return this.template.getPluginDatas();
	}

	@Override
	public Map<String, Set<String>> getSupportedPlugins() {
		return this.template.getSupportedPlugins();
	}

	@Override
	public Map<String, String> getUserAttributes() {
		return this.template.getUserAttributes();
	}

	@Override
	public String getUserAttributeValue(String name) {
		return this.template.getUserAttributeValue(name);
	}

	/**
	 * Changes the wrapped template itself rather than the wrapper, so the new value is seen by
	 * every holder of that template.
	 */
	@Deprecated
	@Override
	public void setUserAttributeValue(String name, String value) {
		this.template.setUserAttributeValue(name, value);
	}

	/**
	 * Like the setter above, removal acts on the wrapped template and is visible beyond this
	 * wrapper.
	 */
	@Deprecated
	@Override
	public void removeUserAttributeValue(String name) {
		this.template.removeUserAttributeValue(name);
	}

	/**
	 * The localised text is produced by the wrapped template, so overridden getters such as
	 * getName do not appear in it unless this method is overridden as well.
	 */
	@Override
	public Object toLocalisedString(LocalisationFactory locFac, Locale loc) {
		return this.template.toLocalisedString(locFac, loc);
	}
}
