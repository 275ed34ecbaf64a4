/*
 * Lets a running process instance be edited structurally by sending each edit to its own template.
 * The constructor turns the given template into a changeable one before the superclass stores it.
 * Each change primitive then calls changing(), which sets the modified flag and casts the stored
 * template to ChangeableTemplate, so that cast depends on the conversion done at construction. The
 * name and supervisor setters call the superclass and then set the flag, while setNodeState calls
 * the superclass and leaves the flag as it is.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.DataEdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutableBusinessProcessProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;

import java.util.Set;
import java.util.UUID;

/**
 * Default implementation of {@link ChangeableInstance}. The change primitives are applied to the
 * instance-specific template of the instance, which is a changeable copy of the given template
 * unless that is changeable already; every change marks the instance as modified.
 */
public class DefaultChangeableInstance extends DefaultInstance implements ChangeableInstance {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a changeable instance.
	 * @param template the template of the instance
	 * @param logID the log ID
	 * @param baseTemplateID the ID of the base template
	 * @param creationTime the creation time
	 */
	public DefaultChangeableInstance(Template template, UUID logID, UUID baseTemplateID, long creationTime) {
		// toChangeable is static because an argument to super(...) cannot use instance methods;
		// the instance does not exist yet when it runs.
		super(toChangeable(template), logID, baseTemplateID, creationTime);
	}

	/**
	 * @param template a template
	 * @return the template if it is changeable, otherwise a changeable copy
	 */
	private static Template toChangeable(Template template) {
		// A null template is passed on unchanged. A template that is already changeable is reused
		// as the same object rather than copied, so edits made through this instance show up in
		// that object too.
		if (template == null || template instanceof ChangeableTemplate) {
			return template;
		}
		// The factory is set to create changeable elements, so the cloned template and its parts
		// accept the change primitives that changing() forwards.
		DefaultProcessModelFactory pmf = new DefaultProcessModelFactory(null);
		pmf.setCreateChangeable(true);
		return ProcessModelTools.cloneTemplate(template, pmf);
	}

	/**
	 * @return the changeable template of this instance, after marking the instance modified
	 */
	private ChangeableTemplate changing() {
		// The flag is set before the cast and before the forwarded call. An edit that throws
		// therefore still leaves the instance marked modified.
		setModified(true);
		// If the instance was built with a null template, this cast yields null and the forwarded
		// call in the caller then throws NullPointerException.
		return (ChangeableTemplate) getTemplate();
	}

	@Override
	public void setName(String name) {
		// The superclass call runs first, so if it throws the modified flag is not set. changing()
		// uses the opposite order.
		super.setName(name);
		setModified(true);
	}

	@Override
	public void setSupervisorAgent(QualifiedAgent supervisorAgent) {
		super.setSupervisorAgent(supervisorAgent);
		setModified(true);
	}

	@Override
	public void setNodeState(int nodeID, NodeState state) {
		// The call goes straight to the superclass and does not set the modified flag, unlike the
		// other setters in this class.
		super.setNodeState(nodeID, state);
	}

	@Override
	public void setInputParameters(Set<ProcessModelParameter> inputParameters) {
		// This replaces the parameters on the instance's own template copy, not on the template
		// the instance was created from, unless that template was already changeable and so was
		// not copied.
		changing().setInputParameters(inputParameters);
	}

	@Override
	public void setOutputParameters(Set<ProcessModelParameter> outputParameters) {
		changing().setOutputParameters(outputParameters);
	}

	@Override
	public Node addNode(Node node) {
		return changing().addNode(node);
	}

	@Override
	public Node updateNode(Node node, NodeProperty... nodeProperties) {
		return changing().updateNode(node, nodeProperties);
	}

	@Override
	public void setNodeType(int nodeID, NodeType type) {
		changing().setNodeType(nodeID, type);
	}

	@Override
	public void setBranchID(int startNodeID, int endNodeID, boolean newIDNecessary, int existingID) {
		changing().setBranchID(startNodeID, endNodeID, newIDNecessary, existingID);
	}

	@Override
	public void setSplitNodeID(int startNodeID, int endNodeID, int newSplitNodeID) {
		changing().setSplitNodeID(startNodeID, endNodeID, newSplitNodeID);
	}

	@Override
	public void setCorrespondingBlockNode(int nodeID, int correspondingNodeID) {
		changing().setCorrespondingBlockNode(nodeID, correspondingNodeID);
	}

	@Override
	public void addMovedNode(int node) {
		changing().addMovedNode(node);
	}

	@Override
	public Edge addEdge(int srcNodeID, int destNodeID, Edge edge) {
		return changing().addEdge(srcNodeID, destNodeID, edge);
	}

	/**
	 * Like every primitive below, this returns the template's result unchanged and adds only the
	 * modified flag; any check on the source, destination or edge type happens in the template.
	 */
	@Override
	public void removeEdge(int srcNodeID, int destNodeID, EdgeType edgeType) {
		changing().removeEdge(srcNodeID, destNodeID, edgeType);
	}

	@Override
	public DataElement updateDataElement(DataElement dataElement, DataElementProperty... dataElementProperties) {
		return changing().updateDataElement(dataElement, dataElementProperties);
	}

	@Override
	public void removeDataElement(int dataElementID) {
		changing().removeDataElement(dataElementID);
	}

	@Override
	public DataEdge addDataEdge(int node, int connector, int dataElement, DataEdge dataEdge) {
		return changing().addDataEdge(node, connector, dataElement, dataEdge);
	}

	/**
	 * This overload takes no connector argument, and how the template chooses one is left to the
	 * template.
	 */
	@Override
	public DataEdge addDataEdge(int node, int dataElement, DataEdge dataEdge) {
		return changing().addDataEdge(node, dataElement, dataEdge);
	}

	@Override
	public DataEdge updateDataEdge(int nodeID, int dataElementID, AccessType accessType, DataEdge dataEdge,
			DataEdgeProperty... dataEdgeProperties) {
		return changing().updateDataEdge(nodeID, dataElementID, accessType, dataEdge, dataEdgeProperties);
	}

	@Override
	public void removeDataEdge(int node, int dataElement, AccessType dataEdgeType) {
		changing().removeDataEdge(node, dataElement, dataEdgeType);
	}

	@Override
	public void reMapDataElement(int dataElementID, int nodeID, AccessType type, String parameterName) {
		changing().reMapDataElement(dataElementID, nodeID, type, parameterName);
	}

	@Override
	public void addDisabledConnector(int nodeID, int connectorID) {
		changing().addDisabledConnector(nodeID, connectorID);
	}

	@Override
	public void removeDisabledConnector(int nodeID, int connectorID) {
		changing().removeDisabledConnector(nodeID, connectorID);
	}

	@Override
	public void updateExecutableBusinessProcess(int nodeID, ExecutableBusinessProcess ebp,
			ExecutableBusinessProcessProperty... ebpProperties) {
		changing().updateExecutableBusinessProcess(nodeID, ebp, ebpProperties);
	}

	@Override
	public void updateUserAttribute(UserAttributeContainer container, String name, String value) {
		// The container to update is supplied by the caller, so this method only makes sure the
		// instance is marked modified. Whether the container belongs to this instance's template
		// is not checked here.
		changing().updateUserAttribute(container, name, value);
	}

	@Override
	public void removeUserAttribute(UserAttributeContainer container, String name) {
		changing().removeUserAttribute(container, name);
	}

	@Override
	public void updatePluginDataContainer(PluginDataContainer pluginContainer, String extensionPointID,
			String pluginDataID, PluginData newPluginData) {
		// Plugin data changes take the same path as the structural edits, so they also mark the
		// instance modified.
		changing().updatePluginDataContainer(pluginContainer, extensionPointID, pluginDataID, newPluginData);
	}
}
