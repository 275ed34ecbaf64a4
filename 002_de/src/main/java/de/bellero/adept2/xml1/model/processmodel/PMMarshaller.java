package de.bellero.adept2.xml1.model.processmodel;

import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DataElementComparator;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceDeltaLayer;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.NodeComparator;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredDataEdgeComparator;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.StructuredEdgeComparator;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.xml1.base.sessionmanagement.SMMarshaller;
import de.bellero.adept2.xml1.model.common.CMNMarshaller;
import de.bellero.adept2.xml1.util.BasicMarshaller;

import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Utility class for marshalling process model data.
 */
public class PMMarshaller {
	/**
	 * Marshals a given <code>EBPInstanceReference</code> to a document's node.
	 * 
	 * @param ebpIR
	 *            The reference to marshal.
	 * @param parent
	 *            The node to append the reference representation's child to.
	 * @param nsRoot the root <code>Element</code> to correctly set namespaces
	 */
	public static void marshalEBPInstanceReference(EBPInstanceReference ebpIR, Node parent, Element nsRoot) {
		
		Document doc = parent.getOwnerDocument();
		// Every method declares the pm prefix on nsRoot so that each one also works when it is
		// called directly. Setting the same declaration again has no further effect.
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		Node child;
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:ebpType");
		BasicMarshaller.marshalEnum(ebpIR.getType(), child);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:instanceID");
		BasicMarshaller.marshalUUID(ebpIR.getInstanceID(), child);
		parent.appendChild(child);
		
		// The log ID is optional and is written only when present. All other reference fields are
		// always written.
		if (ebpIR.getInstanceLogId() != null) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:instanceLogId");
			BasicMarshaller.marshalUUID(ebpIR.getInstanceLogId(), child);
			parent.appendChild(child);
		}				
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:baseTemplateID");
		BasicMarshaller.marshalUUID(ebpIR.getBaseTemplateID(), child);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:nodeID");
		BasicMarshaller.marshalInteger(ebpIR.getNodeID(), child);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:iteration");
		BasicMarshaller.marshalInteger(ebpIR.getNodeIteration(), child);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:emURIs");
		BasicMarshaller.marshalURIArray(ebpIR.getExecutionManagerURIs(), child, nsRoot);
		parent.appendChild(child);

		URI[] rmURIs = ebpIR.getRuntimeManagerURIs();
		// Runtime manager URIs are left out both when null and when empty. Execution manager URIs
		// above are always written.
		if(rmURIs != null && rmURIs.length > 0){
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:rmURIs");
			BasicMarshaller.marshalURIArray(rmURIs, child, nsRoot);
			parent.appendChild(child);
		}
	}
	
	/**
	 * Calls {@link #marshalPMParameter(ProcessModelParameter, Node, Element)} for all objects in the given Collection and
	 * appends created children to the parent
	 * 
	 * @param params The Collection of {@link ProcessModelParameter}
	 * @param parent The node to append the parameter representation's child to.
	 * @param nsRoot the root <code>Element</code> to correctly set namespaces
	 */
	public static void marshalPMParameters(Collection<ProcessModelParameter> params, Node parent, Element nsRoot) {
		
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		// Each parameter gets its own parameter element, in the collection's iteration order.
		for (ProcessModelParameter param : params) {	        	
			Node child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:parameter");
			PMMarshaller.marshalPMParameter(param, child, nsRoot);
			parent.appendChild(child);
		}
	}
	/**
	 * Calls {@link #marshalPMParameter(ProcessModelParameter, boolean, Node, Element)} for all objects in the given Collection and
	 * appends created children to the parent. If the Collection of Indexed Parameters contains a Parameter with the
	 * same name as one of the parameters in the Collection of normal parameters, the parameter is marshalled as indexed.
	 * 
	 * @param params The Collection of {@link ProcessModelParameter}
	 * @param indexedParams The Collection of indexed parameters or null
	 * @param parent The node to append the parameter representation's child to.
	 * @param nsRoot the root <code>Element</code> to correctly set namespaces
	 */
	public static void marshalPMParameters(Collection<ProcessModelParameter> params, Collection<ProcessModelParameter> indexedParams, Node parent, Element nsRoot) {
		
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		for (ProcessModelParameter param : params) {	        	
			Node child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:parameter");
			// look for parameter name in indexed parameters
			if (indexedParams != null && parameterCollectionContainsParameter(indexedParams, param))
				marshalPMParameter(param, true, child, nsRoot);
			else
				marshalPMParameter(param, false, child, nsRoot);
			
			parent.appendChild(child);
		}
	}
	
	/**
	 * Helper method for {@link #marshalPMParameters(Collection, Collection, Node, Element)}
	 * 
	 * @param indexedParameters The Collection of indexed parameters to search
	 * @param parameter the PMP to search for
	 * @return true if a PMP with the same name was found, false otherwise
	 */
	private static boolean parameterCollectionContainsParameter(
			Collection<ProcessModelParameter> indexedParameters,
			ProcessModelParameter parameter) {
		for (ProcessModelParameter p : indexedParameters) {
			// This calls equals on the indexed parameter's name, so an indexed parameter with a
			// null name throws a NullPointerException.
			if (p.getName().equals(parameter.getName()))
				return true;
		}
		return false;
	}

	/**
	 * @see #marshalPMParameter(ProcessModelParameter, boolean, Node, Element)
	 * Marshals only non-indexed parameter
	 */
	static void marshalPMParameter(ProcessModelParameter param, Node parent, Element nsRoot) {
		// A parameter marshalled through this overload is never marked as indexed.
		marshalPMParameter(param, false, parent, nsRoot);
	}
	
	/**
	 * Marshals a given <code>ProcessModelParameter</code> to a document's node.
	 * 
	 * @param param
	 *            The parameter to marshal.
	 * @param indexed
	 * 			  If this parameter was marked as indexed
	 * @param parent
	 *            The node to append the parameter representation's children to.
	 * @param nsRoot the root element to store namespace information
	 */
	static void marshalPMParameter(ProcessModelParameter param, boolean indexed, Node parent, Element nsRoot) {
		
		// Delegates to CMNMarshaller
		CMNMarshaller.marshalParameter(param, indexed, parent, nsRoot);		
	}
	
	/**
	 * Marshals the given {@link Map} of {@link DecisionStatement} to children of the
	 * given root {@link Element}.
	 * 
	 * @param statements
	 *            the map of {@link DecisionStatement}
	 * @param parent
	 *            the root; children will be appended to it
	 * @param the root node
	 */
	public static void marshalDecisionStatements(Map<Long, DecisionStatement> statements, DecisionActivity act, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		// Statements are written in the iteration order of the given map's values, so the output
		// order depends on the map implementation the caller passes.
		for (DecisionStatement statement : statements.values()){
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:decisionStatement");
			marshalDecisionStatement(statement, act, child, nsRoot);
			parent.appendChild(child);
		}
	}

	
	/**
	 * Marshals the given {@link DecisionStatement} to an {@link Element}.
	 * 
	 * @param statement
	 *            the {@link DecisionStatement}
	 * @param parent
	 *            the {@link Element} to create
	 * @param the root node
	 */
	private static void marshalDecisionStatement(DecisionStatement statement, DecisionActivity act, Element parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		Element child;
		
		// The edgeCode attribute is set only when the owning activity is given. With a null
		// activity the statement is written without a link to an edge.
		if (act != null)
			parent.setAttributeNS(null, "edgeCode", Long.toString(act.getEdgeCode(statement.getDecisionID())));
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:label");
		child.setTextContent(statement.getDecisionLabel());
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:statement");
		child.setTextContent(statement.getDecisionStatement());
		parent.appendChild(child);
			
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:id");
		BasicMarshaller.marshalLong(statement.getDecisionID(), child);
		parent.appendChild(child);
			
		// The plugin container is written only when at least one plugin is supported. Plugin data
		// without a supported plugin is therefore not written.
		if (statement.getSupportedPlugins().size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:pluginDataContainer");
			CMNMarshaller.marshalPluginDataContainer(statement.getSupportedPlugins(), statement.getPluginDatas(), child, nsRoot);
			parent.appendChild(child);
		}
		
		if (statement.getUserAttributes().size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:userAttributes");
			BasicMarshaller.marshalStringMap(statement.getUserAttributes(), child, nsRoot);
			parent.appendChild(child);
		}
	}
	
	/**
	 * Marshals  the given {@link Template} into a {@link Template} subnode of the
	 * file's root to provide Template information to the client.
	 * 
	 * @param t
	 *            the template
	 * @param parent
	 *            the root; children will be appended to it
	 * @param the root element to store namespace information
	 */
	public static void marshalTemplate(Template t, Element parent, Element nsRoot) {
		marshalTemplate(t, null, parent, nsRoot);
	}
	
	/**
	 * Marshals  the given {@link Template} including a {@link TemplateStatus} into a {@link Template} subnode of the
	 * file's root to provide Template information to the client.
	 * 
	 * @param t
	 *            the template
	 * @param status
	 * 			  the TemplateStatus for this template or null if none is available
	 * @param parent
	 *            the root; children will be appended to it
	 * @param the root element to store namespace information
	 */
	public static void marshalTemplate(Template t, TemplateStatus status, Element parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		// The template ID and a fixed tVersion value are written as attributes on the given parent
		// element, not as child elements.
		parent.setAttributeNS(null, "id", t.getID().toString());
		parent.setAttributeNS(null, "tVersion", "16");
		
		Element child;
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:name");
		child.setTextContent(t.getName());
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:description");
		child.setTextContent(t.getDescription());
		parent.appendChild(child);		
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:processType");
		child.setTextContent(t.getProcessType());
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:supervisor");
		SMMarshaller.marshalQualifiedAgent(t.getSupervisorAgent(), child, nsRoot);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:version");
		child.setTextContent(t.getVersion());
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:nodes");
		// Nodes, data elements, edges and data edges are sorted with their comparators before they
		// are written, so the same template always gives the same element order.
		Collection<de.bellero.adept2.model.processmodel.Node> nodes = NodeComparator.getSortedNodes(t.getNodes());
		marshalNodeList(nodes, child, nsRoot);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:dataElements");
		Collection<DataElement> dataElements = DataElementComparator.getSortedDataElements(t.getDataElements());
		marshalDataElementList(dataElements, child, nsRoot);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:edges");
		Collection<StructuredEdge> edges = StructuredEdgeComparator.getSortedEdges(t.getEdgeStructure());
		marshalEdgeList(edges, child, nsRoot);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:dataEdges");
		Collection<StructuredDataEdge> dataEdges = StructuredDataEdgeComparator.getSortedDataEdges(t.getDataEdgeStructure());
		marshalDataEdgeList(dataEdges, child, nsRoot);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:startNode");
		// The start and end nodes are written as "n"-prefixed references to IDs that also appear
		// in the nodes list, in the same form as the node id attributes.
		marshalNodeID(t.getStartNode().getID(), child);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:endNode");
		marshalNodeID(t.getEndNode().getID(), child);
		parent.appendChild(child);	
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:structuralData");
		// Structural data is walked in the template's own node order, not sorted, unlike the nodes
		// list above.
		marshalStructuralData(t, child, nsRoot);
		parent.appendChild(child);
		
		// instanceNameTemplate is optional and is left out when null. Name, description, process
		// type and version are always written, even when empty.
		if(t.getInstanceNameTemplate() != null){
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:instanceNameTemplate");
			child.setTextContent(t.getInstanceNameTemplate());
			parent.appendChild(child);
		}
		
		if (t.getConfigurationDescription().getEntries().size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:configurationDescription");
			CMNMarshaller.marshalConfigurationDescription(t.getConfigurationDescription(), child, nsRoot);
			parent.appendChild(child);
		}
		
		if (t.getConfiguration().getAllEntries().size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:configuration");
			CMNMarshaller.marshalConfiguration(t.getConfiguration(), child, nsRoot);
			parent.appendChild(child);
		}
		
		if (t.getTestConfiguration().getAllEntries().size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:testConfiguration");
			CMNMarshaller.marshalConfiguration(t.getTestConfiguration(), child, nsRoot);
			parent.appendChild(child);
		}
		
		if (t.getParameters(ActivityConstants.AccessType.READ).size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:inputParameters");
			marshalPMParameters(t.getParameters(ActivityConstants.AccessType.READ), child, nsRoot);
			parent.appendChild(child);
		}
		
		if (t.getParameters(ActivityConstants.AccessType.WRITE).size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:outputParameters");
			marshalPMParameters(t.getParameters(ActivityConstants.AccessType.WRITE), child, nsRoot);
			parent.appendChild(child);
		}
		
		if (t.getSupportedPlugins().size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:pluginDataContainer");
			CMNMarshaller.marshalPluginDataContainer(t.getSupportedPlugins(), t.getPluginDatas(), child, nsRoot);
			parent.appendChild(child);
		}
		
		if (t.getUserAttributes().size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:userAttributes");
			BasicMarshaller.marshalStringMap(t.getUserAttributes(), child, nsRoot);
			parent.appendChild(child);
		}
		
		// Template status is appended last and only when given. The three-argument overload always
		// passes null here.
		if(status != null){
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:templateStatus");
			PMMarshaller.marshalTemplateStatus(status, child, nsRoot);
			parent.appendChild(child);
		}
	}
	
	/**
	 * Marshals the given {@link Node} <code>Collection</code> into the
	 * <code>Node</code> elements of a parent <code>Element</code>
	 * 
	 * @param nodes
	 *            the <code>Collection</code>
	 * @param parent
	 *            the parent <code>Element</code>
	 * @param the root element to store namespace information
	 */
	static void marshalNodeList(Collection<de.bellero.adept2.model.processmodel.Node> nodes, Element parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		for (de.bellero.adept2.model.processmodel.Node node : nodes) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:node");
			marshalNode(node, child, nsRoot);
			parent.appendChild(child);
		}
	}

	/**
	 * Marshals the given process model node into the given parent <code>Element</code>
	 * 
	 * @param node
	 *            The node to marshal.
	 * @param parent
	 *            The element to append the node representation's children to.
	 * @param the root element to store namespace information
	 */
	static void marshalNode(de.bellero.adept2.model.processmodel.Node node, Element parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		// Node IDs get an "n" prefix and data element IDs a "d" prefix. All references to them
		// elsewhere (edges, data edges, structural data, instance data) must use the same prefixes
		// to resolve.
		parent.setAttributeNS(null, "id", "n" + Integer.toString(node.getID()));
		
		Element child;
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:name");
		child.setTextContent(node.getName());
		parent.appendChild(child);
		
		// The icon ID is optional here as well as for activities and data elements. It is written
		// only when set.
		if (node.getIconID() != null) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:iconID");
			BasicMarshaller.marshalUUID(node.getIconID(), child);
			parent.appendChild(child);
		}
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:description");
		child.setTextContent(node.getDescription());
		parent.appendChild(child);		
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:staffAssignmentRule");
		child.setTextContent(node.getStaffAssignmentRule());
		parent.appendChild(child);
		
		// Only nodes that have an EBP get an executableBusinessProcess element. Nodes without one,
		// such as structural nodes, skip it.
		if (node.getExecutableBusinessProcess() != null) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:executableBusinessProcess");
			marshalEBP(node.getExecutableBusinessProcess(), child, nsRoot);
			parent.appendChild(child);
		}		
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:autoStart");
		BasicMarshaller.marshalBoolean(node.isAutoStartEnabled(), child);
		parent.appendChild(child);
		
		boolean mappingExists = false;
		// The wrapping element is built before it is known whether any mapping exists, and it is
		// attached only when at least one access type has a mapping. A node without mappings
		// therefore has no empty connectorParameterMappings element.
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:connectorParameterMappings");
		// Connector mappings are walked over all access type values, while node parameters below
		// use only the system-related values.
		for (ActivityConstants.AccessType accessType : ActivityConstants.AccessType.values()) {
			Map<String, Integer> mapping = node.getConnectorMapping(accessType);
			if (mapping.size() > 0) {
				// Parameter names are copied into a TreeSet so the mappings come out in
				// alphabetical order whatever order the node's map uses. This keeps the output the
				// same from run to run.
				for (String parameterName : new TreeSet<String>(mapping.keySet())) {
					Element inner = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:connectorParameterMapping");
					inner.setAttributeNS(null, "connector", mapping.get(parameterName).toString());
					inner.setAttributeNS(null, "accessType", accessType.name());
					inner.setTextContent(parameterName);
					child.appendChild(inner);
				}
				mappingExists = true;
			}
		}
		
		if(mappingExists) {
			parent.appendChild(child);
		}
		
		mappingExists = false;
		// This reuses the same pattern as above: the element is built up front and appended only
		// if at least one system parameter was written.
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:nodeParameters");
		for(ActivityConstants.AccessType accessType : ActivityConstants.AccessType.systemRelatedValues()) {
			if(node.getSystemParameters(accessType).size() > 0) {
				for(ProcessModelParameter param : node.getSystemParameters(accessType)) {
					Element inner = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:nodeParameter");
					// The access type is written with toString() here, but connector mappings use
					// name(). The two match only while the enum does not override toString().
					inner.setAttributeNS(null, "accessType", accessType.toString());
					marshalPMParameter(param, inner, nsRoot);
					child.appendChild(inner);
					mappingExists = true;
				}
			}
		}
		
		if(mappingExists) {
			parent.appendChild(child);
		}
		
		// The group name is left out when it is null or empty. The group execution context is left
		// out only when null, so an empty context is still written.
		if (null != node.getGroupName() && 0 < node.getGroupName().length()) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:groupName");
			child.setTextContent(node.getGroupName());
			parent.appendChild(child);
		}
		
		if(null != node.getGroupExecutionContext()) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:groupExecutionContext");
			child.setTextContent(node.getGroupExecutionContext());
			parent.appendChild(child);
		}
		
		if (node.getSupportedPlugins().size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:pluginDataContainer");
			CMNMarshaller.marshalPluginDataContainer(node.getSupportedPlugins(), node.getPluginDatas(), child, nsRoot);
			parent.appendChild(child);
		}	
		
		if (node.getUserAttributes().size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:userAttributes");
			BasicMarshaller.marshalStringMap(node.getUserAttributes(), child, nsRoot);
			parent.appendChild(child);
		}
	}
	
	/**
	 * Marshals the given {@link ExecutableBusinessProcess} to elements as
	 * children of the given root.
	 * 
	 * @param ebp
	 *            the {@link ExecutableBusinessProcess}
	 * @param parent
	 *            the parent node
	 * @param nsRoot
	 *            the {@link Element} to store namespace information
	 */
	static void marshalEBP(ExecutableBusinessProcess ebp, Element parent, Element nsRoot){
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:type");
		BasicMarshaller.marshalEnum(ebp.getType(), child);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:executionControlProperties");
		CMNMarshaller.marshalExecCtrlProp(ebp.getExecutionControlProperties(), child, nsRoot);
		parent.appendChild(child);
		
		/*
		 * Additional information for activity EBPs
		 */
		if(ebp instanceof Activity){
			Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> origins = ((Activity)ebp).getAttributeOrigins();
			// retrieve ActivityModelEntityType for the execution control properties
			ActivityConstants.ActivityModelEntityType origin = origins.get(
					ActivityConstants.LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES);
			
			// then fill in origin
			CMNMarshaller.setOrigin(origin, child);
		}
				
		if (ebp.getConfiguration().getAllEntries().size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:configuration");
			CMNMarshaller.marshalConfiguration(ebp.getConfiguration(), child, nsRoot);
			parent.appendChild(child);
		}
		
		if (ebp.getTestConfiguration().getAllEntries().size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:testConfiguration");
			CMNMarshaller.marshalConfiguration(ebp.getTestConfiguration(), child, nsRoot);
			parent.appendChild(child);
		}
				
		
		if (ebp.getParameters(ActivityConstants.AccessType.READ).size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:inputParameters");
			
			// Only a VariableParallelismEBP has indexed input parameters. For it, any input
			// parameter whose name matches an indexed one is marked as indexed. Output parameters
			// are never marked as indexed.
			if (ebp instanceof VariableParallelismEBP) {
				Set<ProcessModelParameter> indexed = ((VariableParallelismEBP)ebp).getIndexedInputParameters();
				marshalPMParameters(ebp.getParameters(ActivityConstants.AccessType.READ), indexed, child, nsRoot);
			} else {
				marshalPMParameters(ebp.getParameters(ActivityConstants.AccessType.READ), child, nsRoot);
			}
			
			parent.appendChild(child);
		}
		
		if (ebp.getParameters(ActivityConstants.AccessType.WRITE).size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:outputParameters");
			marshalPMParameters(ebp.getParameters(ActivityConstants.AccessType.WRITE), child, nsRoot);
			parent.appendChild(child);
		}
		
		if (ebp.getSupportedPlugins().size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:pluginDataContainer");
			CMNMarshaller.marshalPluginDataContainer(ebp.getSupportedPlugins(), ebp.getPluginDatas(), child, nsRoot);
			parent.appendChild(child);
		}
		
		if (ebp.getUserAttributes().size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:userAttributes");
			BasicMarshaller.marshalStringMap(ebp.getUserAttributes(), child, nsRoot);
			parent.appendChild(child);
		}
				
		//type-specific marshalling
		if (ebp instanceof Activity) {
			// The pm prefix is declared on the parent too, so that the xsi:type value "pm:..." can
			// be resolved on this element itself.
			parent.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
			parent.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "pm:Activity");
			// The subtype writes its own elements after the general EBP elements, so the subtype
			// content always follows configuration, parameters, plugins and user attributes in the
			// output.
			marshalActivity((Activity)ebp, parent, nsRoot);
		}
		else if (ebp instanceof ReferencedProcess) {
			parent.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
			parent.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "pm:ReferencedProcess");
			marshalReferencedProcess((ReferencedProcess)ebp, parent, nsRoot);
		}
		else if (ebp instanceof EmbeddedProcess) {
			parent.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
			parent.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "pm:EmbeddedProcess");
			marshalEmbeddedProcess((EmbeddedProcess)ebp, parent, nsRoot);
		}
		else if (ebp instanceof VariableParallelismEBP) {
			parent.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
			parent.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "pm:VarParEBP");
			marshalVarParProcess((VariableParallelismEBP) ebp, parent, nsRoot);
		}
	}
	
	/**
	 * Marshals the given {@link Activity} to elements as children of the given root.
	 * Only writes out the activity-specific elements; the general EBP elements are appended by
	 * {@link #marshalEBP(ExecutableBusinessProcess, Element, Element)}.
	 * 
	 * @param act
	 *            the {@link Activity}
	 * @param parent
	 *            the parent {@link Node}
	 * @param nsRoot
	 *            the {@link Element} to store namespace information
	 */
	private static void marshalActivity(Activity act, Element parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> origins = act.getAttributeOrigins();
		
		// The activity's id attribute replaces nothing here: it goes on the EBP element, and
		// marshalNode has already set a node id on the enclosing node element.
		parent.setAttributeNS(null, "id", act.getID().toString());
		
		Element child;
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:ecName");
		child.setTextContent(act.getExecutableComponentName());
		parent.appendChild(child);	
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:operationName");
		child.setTextContent(act.getOperationName());
		parent.appendChild(child);
		
		if (act.getConfigurationName() != null) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:configurationName");
			child.setTextContent(act.getConfigurationName());
			parent.appendChild(child);
		}
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:name");
		child.setTextContent(act.getActivityName());
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:description");
		child.setTextContent(act.getDescription());
		// Each locally overridable attribute is tagged with its origin so a reader can tell
		// whether the value is set on the activity or taken from its model. An attribute with no
		// recorded origin is passed to setOrigin as null.
		CMNMarshaller.setOrigin(origins.get(ActivityConstants.LocallyOverrideableActivityAttribute.DESCRIPTION), child);
		parent.appendChild(child);		
		
		if (act.getImplementationClass() != null) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:implementationClass");
			child.setTextContent(act.getImplementationClass());
			CMNMarshaller.setOrigin(origins.get(ActivityConstants.LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS), child);
			parent.appendChild(child);		
		}
		
		
		// The size check uses getClassPath, but the values written come from
		// getSeparatedClassPaths.
		if (act.getClassPath().size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:classPaths");
			CMNMarshaller.marshalClassPaths(act.getSeparatedClassPaths(), child, nsRoot);
			parent.appendChild(child);
		}
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:classLoaderUsage");
		child.setTextContent(act.getClassLoaderUsage().name());
		CMNMarshaller.setOrigin(origins.get(ActivityConstants.LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE), child);
		parent.appendChild(child);
		
		if (act.getSystemComponent() != null) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:systemComponent");
			BasicMarshaller.marshalByteArray(act.getSystemComponent(), child);
			CMNMarshaller.setOrigin(origins.get(ActivityConstants.LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT), child);
			parent.appendChild(child);
		}
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:guiContextID");
			child.setTextContent(act.getGUIContextID());
			CMNMarshaller.setOrigin(origins.get(ActivityConstants.LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID), child);
			parent.appendChild(child);
		
		//supports view only mode
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:supportsViewOnly");
		BasicMarshaller.marshalBoolean(act.supportsViewOnly(), child);
		CMNMarshaller.setOrigin(origins.get(ActivityConstants.LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY), child);
		parent.appendChild(child);
		//supports test execution
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:supportsTestExecution");
		BasicMarshaller.marshalBoolean(act.supportsTestExecution(), child);
		CMNMarshaller.setOrigin(origins.get(ActivityConstants.LocallyOverrideableActivityAttribute.SUPPORTS_TEST_EXECUTION), child);
		parent.appendChild(child);
		
		if (act.getIconID() != null) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:iconID");
			BasicMarshaller.marshalUUID(act.getIconID(), child);
			CMNMarshaller.setOrigin(origins.get(ActivityConstants.LocallyOverrideableActivityAttribute.ICON_ID), child);
			parent.appendChild(child);
		}
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:parameterChangePolicy");
		BasicMarshaller.marshalEnum(act.getParameterChangePolicy(), child);
		parent.appendChild(child);		
		
		// For a decision activity, the decision parameter must be present: its name is read
		// without a null check. Statements are written only if there is at least one.
		if (act instanceof DecisionActivity) {
			DecisionActivity decActivity = (DecisionActivity) act;
			
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:decisionParameter");
			// Only the parameter's name is written; a reader has to match it against the
			// activity's input parameters.
			child.setTextContent(((DecisionActivity)act).getDecisionParameter().getName());
			parent.appendChild(child);
			
			Map<Long, DecisionStatement> decMap = decActivity.getDecisionStatements();
			if (decMap.size() > 0){
				child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:decisionStatements");
				PMMarshaller.marshalDecisionStatements(decMap, decActivity, child, nsRoot);
				parent.appendChild(child);
			}	
		}
	}

	/**
	 * Marshals the given {@link ReferencedProcess} to elements as children of the given
	 * root.
	 * 
	 * @param lwp
	 *            the {@link ReferencedProcess}
	 * @param parent
	 *            the parent {@link Node}
	 * @param nsRoot
	 *            the {@link Element} to store namespace information
	 */
	private static void marshalReferencedProcess(ReferencedProcess lwp, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		Element child;
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:templateID");
		BasicMarshaller.marshalUUID(lwp.getTemplateID(), child);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:fork");
		BasicMarshaller.marshalBoolean(lwp.fork(), child);
		parent.appendChild(child);
	}
	
	/**
	 * Marshals the given {@link EmbeddedProcess} to elements as children of the given
	 * root.
	 * 
	 * @param lwp
	 *            the {@link EmbeddedProcess}
	 * @param parent
	 *            the parent {@link Node}
	 * @param nsRoot
	 *            the {@link Element} to store namespace information
	 */
	private static void marshalEmbeddedProcess(EmbeddedProcess lwp, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		Element child;
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:template");
		// An embedded process writes its whole template in full through marshalTemplate, and that
		// template's nodes can contain further EBPs. The depth of the output therefore follows the
		// nesting depth of the model.
		marshalTemplate(lwp.getTemplate(), child, nsRoot);
		parent.appendChild(child);
		
		// The template ID is optional for an embedded process and is written only when present,
		// after the embedded template.
		if(lwp.getTemplateID() != null){
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:templateID");
			BasicMarshaller.marshalUUID(lwp.getTemplateID(), child);
			parent.appendChild(child);
		}
	}
	
	private static void marshalVarParProcess(VariableParallelismEBP ebp, Element parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		// Marshal just the LwP child EBP; the rest of the VarParEBP was filled in before
		Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:lightWeightProcess");
		// This recurses into marshalEBP for the contained lightweight process. That process gets
		// its own nested type attribute and elements inside the lightWeightProcess element.
		marshalEBP(ebp.getLightWeightProcess(), child, nsRoot);
		parent.appendChild(child);		
	}
	
	/**
	 * Marshals the given {@link DataElement} <code>Collection</code> into the
	 * <code>DataElement</code> elements of a parent <code>Element</code>
	 * 
	 * @param dataElements
	 *            the <code>Collection</code>
	 * @param parent
	 *            the parent <code>Element</code>
	 * @param the root element to store namespace information
	 */
	static void marshalDataElementList(Collection<DataElement> dataElements, Element parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		for (DataElement de : dataElements) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:dataElement");
			marshalDataElement(de, child, nsRoot);
			parent.appendChild(child);
		}
	}

	/**
	 * Marshals the given {@link DataElement} into the given parent
	 * <code>Element</code>
	 * 
	 * @param de
	 *            The data element to marshal.
	 * @param parent
	 *            The node to append the data element representation's child to.
	 * @param the root element to store namespace information
	 */
	static void marshalDataElement(DataElement de, Element parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		parent.setAttributeNS(null, "id", "d" + de.getID());
		
		Element child;
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:type");
		BasicMarshaller.marshalEnum(de.getDataType(), child);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:name");
		child.setTextContent(de.getName());
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:description");
		child.setTextContent(de.getDescription());
		parent.appendChild(child);
		
		if (de.getIconID() != null) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:iconID");
			BasicMarshaller.marshalUUID(de.getIconID(), child);
			parent.appendChild(child);
		}
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:identifierID");
		BasicMarshaller.marshalUUID(de.getIdentifierID(), child);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:public");
		BasicMarshaller.marshalBoolean(de.isPublic(), child);
		parent.appendChild(child);
		
		// The user-defined type name is written only for USERDEFINED data elements. For other
		// types, reading a name would have no meaning.
		if (de.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:udtName");
			child.setTextContent(de.getUDTName());
			parent.appendChild(child);
		}
		
		
		if (de.getSupportedPlugins().size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:pluginDataContainer");
			CMNMarshaller.marshalPluginDataContainer(de.getSupportedPlugins(), de.getPluginDatas(), child, nsRoot);
			parent.appendChild(child);
		}
		
		if (de.getUserAttributes().size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:userAttributes");
			BasicMarshaller.marshalStringMap(de.getUserAttributes(), child, nsRoot);
			parent.appendChild(child);
		}
		
		// virtual is written only when true. When the element is missing, a reader must treat the
		// data element as not virtual.
		if(de.isVirtual()) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:virtual");
			BasicMarshaller.marshalBoolean(de.isVirtual(), child);
			parent.appendChild(child);
		}
	}
	
	/**
	 * Marshals the given <code>Collection</code> of {@link StructuredEdge}s into
	 * <code>edge</code> elements of the given parent element
	 * @param edges
	 * 		the collection
	 * @param parent
	 * 		the parent element
	 * @param the root element to store namespace information
	 */
	static void marshalEdgeList(Collection<StructuredEdge> edges, Element parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		for (StructuredEdge edge : edges) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:edge");
			marshalStructuredEdge(edge, child, nsRoot);
			parent.appendChild(child);
		}
	}
	
	/**
	 * Marshals the given {@link StructuredEdge} into the given parent element.
	 * @param edge
	 * 		the {@link StructuredEdge} to marshal
	 * @param parent
	 * 		the parent element
	 * @param nsRoot
	 * 		the root element (for namespace resolution)
	 */
	static void marshalStructuredEdge(StructuredEdge edge, Element parent, Element nsRoot) {
		marshalEdge(edge.getEdge(), parent, nsRoot);
		// The edge's own content is written first, then its end points as attributes. The end
		// points use the "n" prefix to match the node id attributes.
		parent.setAttributeNS(null, "sourceNodeID", "n" + edge.getSourceNodeID());
		parent.setAttributeNS(null, "destinationNodeID", "n" + edge.getDestinationNodeID());
	}
	
	/**
	 * Marshals the given {@link Edge} into the given parent element
	 * @param edge
	 * 		the {@link Edge} to marshal
	 * @param parent
	 * 		the parent element
	 * @param the root element to store namespace information
	 */
	static void marshalEdge(Edge edge, Element parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		Element child;
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:edgeType");
		BasicMarshaller.marshalEnum(edge.getType(), child);
		parent.appendChild(child);
		
		// An edge code equal to Integer.MIN_VALUE leaves out the edgeCode element entirely. Any
		// other value, including zero and negative codes, is written as a long.
		if(edge.getEdgeCode() != Integer.MIN_VALUE){
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:edgeCode");
			BasicMarshaller.marshalLong(edge.getEdgeCode(), child);
			parent.appendChild(child);
		}
		
		Map<String, String> userAttributes = edge.getUserAttributes();
		if(userAttributes != null && userAttributes.size() > 0){
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:userAttributes");
			BasicMarshaller.marshalStringMap(userAttributes, child, nsRoot);
			parent.appendChild(child);
		}
	}
	
	/**
	 * Marshals the given <code>Collection</code> of {@link StructuredDataEdge}s into
	 * <code>dataEdge</code> elements of the given parent element
	 * @param dataEdges
	 * 		the collection
	 * @param parent
	 * 		the parent element
	 * @param the root element to store namespace information
	 */
	static void marshalDataEdgeList(Collection<StructuredDataEdge> dataEdges, Element parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		for (StructuredDataEdge edge : dataEdges) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:dataEdge");
			marshalStructuredDataEdge(edge, child, nsRoot);
			parent.appendChild(child);
		}
	}
	
	/**
	 * Marshals the given {@link StructuredDataEdge} into the given parent element.
	 * @param dataEdge
	 * 		the {@link StructuredDataEdge} to marshal
	 * @param parent
	 * 		the parent element
	 * @param nsRoot
	 * 		the root element (for namespace resolution)
	 */
	static void marshalStructuredDataEdge(StructuredDataEdge dataEdge, Element parent, Element nsRoot) {
		marshalDataEdge(dataEdge.getDataEdge(), parent, nsRoot);
		parent.setAttributeNS(null, "nodeID", "n" + dataEdge.getNodeID());
		// connectorID has no prefix because it is a connector number local to the node, not a
		// document-wide identifier.
		parent.setAttributeNS(null, "connectorID", Integer.toString(dataEdge.getConnectorID()));
		// The data element reference uses the "d" prefix to match the data element id attributes.
		parent.setAttributeNS(null, "dataElementID", "d" + dataEdge.getDataElementID());
	}
	
	/**
	 * Marshals the given {@link DataEdge} into the given parent element
	 * @param dataEdge
	 * 		the {@link DataEdge} to marshal
	 * @param parent
	 * 		the parent element
	 * @param the root element to store namespace information
	 */
	static void marshalDataEdge(DataEdge dataEdge, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		Element child;
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:dataEdgeType");
		BasicMarshaller.marshalEnum(dataEdge.getType(), child);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:optional");
		BasicMarshaller.marshalBoolean(dataEdge.isOptional(), child);
		parent.appendChild(child);
		
		if (dataEdge.getUserAttributes().size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:userAttributes");
			BasicMarshaller.marshalStringMap(dataEdge.getUserAttributes(), child, nsRoot);
			parent.appendChild(child);
		}
	}
	
	/**
	 * Marshals a node ID as the text content of the given <code>Node</code>,
	 * e.g. for the start node or end node of a template.
	 * 
	 * @param id
	 * 		the node ID
	 * @param node
	 * 		the <code>Node</code> containing the value
	 */
	private static void marshalNodeID(int id, Node node) {
		node.setTextContent("n" + id);
	}
	
	/**
	 * Marshals the given {@link Template}'s structural data
	 * @param t
	 * 		the template
	 * @param parent
	 * 		the parent <code>Element</code>
	 * @param the root element to store namespace information
	 */
	private static void marshalStructuralData(Template t, Element parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		for (de.bellero.adept2.model.processmodel.Node node : t.getNodes()) {
			int nodeID = node.getID();
			
			Element snd = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:structuralNodeData");
			snd.setAttributeNS(null, "nodeID", "n" + nodeID);
			
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:type");
			BasicMarshaller.marshalEnum(t.getNodeType(nodeID), child);
			snd.appendChild(child);
			
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:topologicalID");
			BasicMarshaller.marshalInteger(t.getNodeTopologicalID(nodeID), child);
			snd.appendChild(child);
			
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:branchID");
			BasicMarshaller.marshalInteger(t.getNodeBranchID(nodeID), child);
			snd.appendChild(child);
			
			// Start and end flow nodes get no splitNodeID element; every other node type writes
			// one, prefixed with "n" in the same way as the node ids.
			if(!(t.getNodeType(nodeID).equals(ProcessConstants.NodeType.NT_STARTFLOW) || t.getNodeType(nodeID).equals(ProcessConstants.NodeType.NT_ENDFLOW))){
				child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:splitNodeID");
				child.setTextContent("n"  + t.getNodeSplitNodeID(nodeID));
				snd.appendChild(child);
			}
			
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:correspondingBlockNodeID");
			child.setTextContent("n"  + t.getNodeCorrespondingBlockNodeID(nodeID));
			snd.appendChild(child);
			
			parent.appendChild(snd);
		}
		
		for (de.bellero.adept2.model.processmodel.Node node : t.getNodes()) {
			int nodeID = node.getID();
			
			// A set merges the disabled connectors of all access types for one node. A connector
			// ID disabled for both READ and WRITE is therefore written only once, and the access
			// type is not kept in the output.
			Set<Integer> disabledConnectors = new HashSet<Integer>();
			for(ActivityConstants.AccessType accessType : ActivityConstants.AccessType.values()) {
				for( int connectorID : t.getDisabledConnectors(nodeID, accessType)){
					disabledConnectors.add(connectorID);
				}
			}
			
			// Nodes with no disabled connector in any access type produce no
			// disabledNodeConnectors element, so only nodes that have one appear in the output.
			if(disabledConnectors.size() == 0)
				continue;
			
			Element dnc = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:disabledNodeConnectors");
			dnc.setAttributeNS(null, "nodeID", "n" + nodeID);
			
			// Connector IDs are taken from a HashSet, so their order in the output is not fixed
			// and can differ between runs.
			for (Integer connectorID : disabledConnectors) {
				Node child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:connectorID");
				BasicMarshaller.marshalInteger(connectorID, child);
				dnc.appendChild(child);
			}
			
			parent.appendChild(dnc);
		}
	}	
	
	/**
	 * Marshals a <code>Collection</code> of {@link Template}s to an AdeptXML document.
	 * @param templates the <code>Collection</code>
	 * @param parent the parent node
	 * @param the root element to store namespace information
	 */
	public static void marshalTemplateList(Collection<Template> templates, Node parent, Element nsRoot) {
		// Each template goes into its own template element with no status information.
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		for (Template template : templates) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:template");
			marshalTemplate(template, child, nsRoot);
			parent.appendChild(child);
		}
	}
	
	/**
	 * Marshals the contents of a {@link TemplateReference} to an
	 * AdeptXML document. Each parameter is marshalled by calling
	 * {@link #marshalPMParameters(Collection, Node, Element)}.
	 * @param ref the <code>TemplateReference</code>
	 * @param parent the parent node
	 * @param the root element to store namespace information
	 */
	public static void marshalTemplateReference(TemplateReference ref, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		Node child;
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:id");
		BasicMarshaller.marshalUUID(ref.getID(), child);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:processType");
		child.setTextContent(ref.getProcessType());
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:version");
		child.setTextContent(ref.getVersion());
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:name");
		child.setTextContent(ref.getName());
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:description");
		child.setTextContent(ref.getDescription());
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:supervisor");
		SMMarshaller.marshalQualifiedAgent(ref.getSupervisorAgent(), child, nsRoot);
		parent.appendChild(child);
		
		// Reference input and output parameters may be null or empty. Either case leaves the
		// element out.
		Set<ProcessModelParameter> inParams = ref.getInputParameters();
		if (inParams != null && inParams.size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:inputParameters");
			marshalPMParameters(inParams, child, nsRoot);
			parent.appendChild(child);
		}
		
		Set<ProcessModelParameter> outParams = ref.getOutputParameters();
		if (outParams != null && outParams.size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:outputParameters");
			marshalPMParameters(outParams, child, nsRoot);
			parent.appendChild(child);
		}
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:topLevelUsable");
		BasicMarshaller.marshalBoolean(ref.isTopLevelUsable(), child);
		parent.appendChild(child);
		
		ProcessConstants.TemplateUsage spUsage = ref.getUsageAsSubprocess();
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:usageAsSubprocess");
		BasicMarshaller.marshalEnum(spUsage, child);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:buildtimeState");
		BasicMarshaller.marshalEnum(ref.getBuildtimeState(), child);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:derivable");
		BasicMarshaller.marshalBoolean(ref.isDerivable(), child);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:tlOutdated");
		// false asks for the top-level view and true for the subprocess view of the same property,
		// matching the tl and sp element prefixes.
		BasicMarshaller.marshalBoolean(ref.isOutdated(false), child);
		parent.appendChild(child);
		
		// Subprocess-related flags are written only when the template can be used as a subprocess.
		// Top-level flags are always written.
		if(spUsage != ProcessConstants.TemplateUsage.NO_SUBPROCESS){
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:spOutdated");
			BasicMarshaller.marshalBoolean(ref.isOutdated(true), child);
			parent.appendChild(child);
		}
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:tlInstantiable");
		BasicMarshaller.marshalBoolean(ref.isInstantiable(false), child);
		parent.appendChild(child);
		
		if(spUsage != ProcessConstants.TemplateUsage.NO_SUBPROCESS){
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:spInstantiable");
			BasicMarshaller.marshalBoolean(ref.isInstantiable(true), child);
			parent.appendChild(child);
		}
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:tlMigratableTo");
		BasicMarshaller.marshalBoolean(ref.areInstancesMigratableTo(false), child);
		parent.appendChild(child);
		
		if(spUsage != ProcessConstants.TemplateUsage.NO_SUBPROCESS){
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:spMigratableTo");
			BasicMarshaller.marshalBoolean(ref.areInstancesMigratableTo(true), child);
			parent.appendChild(child);
		}
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:tlChangeable");
		BasicMarshaller.marshalBoolean(ref.areInstancesChangeable(false), child);
		parent.appendChild(child);
		
		if(spUsage != ProcessConstants.TemplateUsage.NO_SUBPROCESS){
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:spChangeable");
			BasicMarshaller.marshalBoolean(ref.areInstancesChangeable(true), child);
			parent.appendChild(child);
		}		
		
		// Plugin data and user attributes on references may be null. This is checked here but not
		// on templates or nodes.
		Map<String, Set<String>> supportedPlugins = ref.getSupportedPlugins();
		if (supportedPlugins != null && supportedPlugins.size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:pluginDataContainer");
			CMNMarshaller.marshalPluginDataContainer(supportedPlugins, ref.getPluginDatas(), child, nsRoot);
			parent.appendChild(child);
		}
		
		Map<String, String> userAttributes = ref.getUserAttributes();
		if(userAttributes != null && userAttributes.size() > 0){
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:userAttributes");
			BasicMarshaller.marshalStringMap(userAttributes, child, nsRoot);
			parent.appendChild(child);
		}
	}
	
	/**
	 * Marshals a <code>Collection</code> of {@link TemplateReference}s to an
	 * AdeptXML document.
	 * @param refs the <code>Collection</code>
	 * @param parent the parent node
	 * @param the root element to store namespace information
	 */
	public static void marshalTemplateReferenceList(Collection<TemplateReference> refs, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		// A null collection is allowed and produces no children. An empty collection gives the
		// same result.
		if (refs != null) {
			for (TemplateReference ref : refs) {
				
				Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:templateReference");
				marshalTemplateReference(ref, child, nsRoot);
				parent.appendChild(child);
			}
		}
	}
	
	/**
	 * Marshals a {@link TemplateStatus} to the document's root element.
	 * @param status
	 * 		the object representation
	 * @param parent
	 * 		the parent node
	 * @param the root element to store namespace information
	 */
	public static void marshalTemplateStatus(TemplateStatus status, Element parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		parent.setAttributeNS(null, "templateID", status.getTemplateID().toString());		
		Node child;
	
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:buildtimeState");
		BasicMarshaller.marshalEnum(status.getBuildtimeState(), child);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:tlUsable");
		BasicMarshaller.marshalBoolean(status.isTopLevelUsable(), child);
		parent.appendChild(child);
		
		// The usage decides whether any sp* element or comment is written below. Each comment is
		// left out when null, independently of its flag.
		ProcessConstants.TemplateUsage spUsage = status.getUsageAsSubprocess();
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:usageAsSubprocess");
		BasicMarshaller.marshalEnum(spUsage, child);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:starterRule");
		child.setTextContent(status.getStarterRule());
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:derivable");
		BasicMarshaller.marshalBoolean(status.isDerivable(), child);
		parent.appendChild(child);
		String comment = status.getDerivableComment();
		if (comment != null) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:derivableComment");
			child.setTextContent(comment);
			parent.appendChild(child);
		}
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:tlInstantiable");
		BasicMarshaller.marshalBoolean(status.isInstantiable(false), child);
		parent.appendChild(child);
		comment = status.getInstantiableComment(false);
		if (comment != null) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:tlInstantiableComment");
			child.setTextContent(comment);
			parent.appendChild(child);
		}
		
		if(spUsage != ProcessConstants.TemplateUsage.NO_SUBPROCESS){
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:spInstantiable");
			BasicMarshaller.marshalBoolean(status.isInstantiable(true), child);
			parent.appendChild(child);
		}
		// The subprocess comment is read even when the usage is NO_SUBPROCESS, but it is written
		// only when subprocess use is allowed.
		comment = status.getInstantiableComment(true);
		if (spUsage != ProcessConstants.TemplateUsage.NO_SUBPROCESS && comment != null) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:spInstantiableComment");
			child.setTextContent(comment);
			parent.appendChild(child);
		}
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:tlOutdated");
		BasicMarshaller.marshalBoolean(status.isOutdated(false), child);
		parent.appendChild(child);
		comment = status.getOutdatedComment(false);
		if (comment != null) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:tlOutdatedComment");
			child.setTextContent(comment);
			parent.appendChild(child);
		}
		
		if(spUsage != ProcessConstants.TemplateUsage.NO_SUBPROCESS){
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:spOutdated");
			BasicMarshaller.marshalBoolean(status.isOutdated(true), child);
			parent.appendChild(child);
		}
		comment = status.getOutdatedComment(true);
		if (spUsage != ProcessConstants.TemplateUsage.NO_SUBPROCESS && comment != null) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:spOutdatedComment");
			child.setTextContent(comment);
			parent.appendChild(child);
		}
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:tlInstanceChangeable");
		BasicMarshaller.marshalBoolean(status.areInstancesChangeable(false), child);
		parent.appendChild(child);
		comment = status.getInstancesChangeableComment(false);
		if (comment != null) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:tlInstanceChangeableComment");
			child.setTextContent(comment);
			parent.appendChild(child);
		}	
		
		if(spUsage != ProcessConstants.TemplateUsage.NO_SUBPROCESS){
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:spInstanceChangeable");
			BasicMarshaller.marshalBoolean(status.areInstancesChangeable(true), child);
			parent.appendChild(child);
		}
		comment = status.getInstancesChangeableComment(true);
		if (spUsage != ProcessConstants.TemplateUsage.NO_SUBPROCESS && comment != null) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:spInstanceChangeableComment");
			child.setTextContent(comment);
			parent.appendChild(child);
		}			
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:tlMigratableTo");
		BasicMarshaller.marshalBoolean(status.areInstancesMigratableTo(false), child);
		parent.appendChild(child);
		comment = status.getInstancesMigratableToComment(false);
		if (comment != null) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:tlMigratableToComment");
			child.setTextContent(comment);
			parent.appendChild(child);
		}	
		
		if(spUsage != ProcessConstants.TemplateUsage.NO_SUBPROCESS){
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:spMigratableTo");
			BasicMarshaller.marshalBoolean(status.areInstancesMigratableTo(true), child);
			parent.appendChild(child);
		}
		comment = status.getInstancesMigratableToComment(true);
		if (spUsage != ProcessConstants.TemplateUsage.NO_SUBPROCESS && comment != null) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:spMigratableToComment");
			child.setTextContent(comment);
			parent.appendChild(child);
		}	
	}
	
	/**
	 * Marshals a <code>java.util.Collection</code> of {@link TemplateStatus}
	 * objects to the given document's root element.
	 * 
	 * @param status
	 * 		the object representations
	 * @param parent
	 * 		the parent node
	 * @param the root element to store namespace information
	 */
	public static void marshalTemplateStatusList(Collection<TemplateStatus> status, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		// Each status goes into its own templateStatus element, in the collection's order.
		for (TemplateStatus stat : status) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:templateStatus");
			marshalTemplateStatus(stat, child, nsRoot);
			parent.appendChild(child);
		}
	}
	
	/**
	 * Marshals the given {@link Instance} into an {@link Instance} subnode of
	 * the given <code>Node</code>.
	 * @param inst
	 * 		the object representation
	 * @param parent
	 * 		the parent node
	 * @param the root element to store namespace information
	 * @param storeStructure store also structural information
	 */
	public static void marshalInstance(Instance inst, Element parent, Element nsRoot, boolean storeStructure) {
		marshalInstance(inst, null, parent, nsRoot, storeStructure);
	}
	
	/**
	 * Marshals the given {@link Instance} into an {@link Instance} subnode of
	 * the given <code>Node</code> using version 3 of the instance marshalling.
	 * @param inst the object representation
	 * @param status an optional {@link InstanceStatus} object or null
	 * @param parent the parent node
	 * @param nsRoot the root element to store namespace information
	 * @param storeStructure store also structural information
	 */
	public static void marshalInstance(Instance inst, InstanceStatus status, Element parent, Element nsRoot, boolean storeStructure) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		parent.setAttributeNS(null, "id", inst.getID().toString());
		parent.setAttributeNS(null, "logID", inst.getLogID().toString());
		// A fixed version attribute is written on every instance so a reader can tell which layout
		// of instance marshalling follows.
		parent.setAttributeNS(null, "version", "3");
		
		Element instChild;
		
		instChild = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:name");
		instChild.setTextContent(inst.getName());
		parent.appendChild(instChild);
		
		instChild = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:initiator");
		SMMarshaller.marshalQualifiedAgent(inst.getInitiatorAgent(), instChild, nsRoot);
		parent.appendChild(instChild);
		
		instChild = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:supervisor");
		SMMarshaller.marshalQualifiedAgent(inst.getSupervisorAgent(), instChild, nsRoot);
		parent.appendChild(instChild);
		
		instChild = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:baseTemplateID");
		BasicMarshaller.marshalUUID(inst.getBaseTemplateID(), instChild);
		parent.appendChild(instChild);
		
		instChild = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:creationTime");
		BasicMarshaller.marshalLong(inst.getCreationTime(), instChild);
		parent.appendChild(instChild);
		
		instChild = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:modified");
		BasicMarshaller.marshalBoolean(inst.isModified(), instChild);
		parent.appendChild(instChild);
		
		instChild = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:templateID");
		BasicMarshaller.marshalUUID(inst.getTemplate().getID(), instChild);
		parent.appendChild(instChild);
		
		// Without storeStructure only the template ID is written, and a reader must look up the
		// template separately. With it, a delta layer is marshalled through its own method instead
		// of the full template.
		if(storeStructure){
			if (inst.getTemplate() instanceof InstanceDeltaLayer) {
				instChild = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:template");
				marshalInstanceDeltaLayer((InstanceDeltaLayer) inst.getTemplate(), instChild, nsRoot);
				parent.appendChild(instChild);
			}
			else {
				instChild = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:template");
				marshalTemplate(inst.getTemplate(), instChild, nsRoot);
				parent.appendChild(instChild);
			}
		}
	
		// Instance data is always written, whatever storeStructure says. It reads the node list
		// from the instance's template, so it needs the template to be available.
		instChild = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:instanceData");
		marshalInstanceData(inst, instChild, nsRoot);
		parent.appendChild(instChild);
		
		if (inst.getSupportedPlugins().size() > 0) {
			instChild = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:pluginDataContainer");
			CMNMarshaller.marshalPluginDataContainer(inst.getSupportedPlugins(), inst.getPluginDatas(), instChild, nsRoot);
			parent.appendChild(instChild);
		}	
		
		if (inst.getUserAttributes().size() > 0) {
			instChild = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:userAttributes");
			BasicMarshaller.marshalStringMap(inst.getUserAttributes(), instChild, nsRoot);
			parent.appendChild(instChild);
		}
		
		if(status != null){
			instChild = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:instanceStatus");
			PMMarshaller.marshalInstanceStatus(status, instChild, nsRoot);
			parent.appendChild(instChild);
		}
		
		// The parent EBP reference appears only for instances started from an EBP of another
		// instance. Top-level instances have none.
		if(inst.getParentEBPReference() != null){
			instChild = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:ebpInstanceReference");
			PMMarshaller.marshalEBPInstanceReference(inst.getParentEBPReference(), instChild, nsRoot);
			parent.appendChild(instChild);
		}	
	}
	
	public static void marshalInstanceDeltaLayer(InstanceDeltaLayer template, Element child, Element nsRoot) {
	}

	/**
	 * Marshals the given {@link Instance}'s data into an {@link Instance}
	 * subnode of the current <code>Node</code>.
	 * @param inst
	 * 		the instance
	 * @param parent
	 * 		the parent node
	 * @param the root element to store namespace information
	 */
	private static void marshalInstanceData(Instance inst, Element parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		// The node list is walked three separate times, so all nodeInstanceData elements come
		// first, then all activityInstanceData elements, then all lwpInstanceData elements,
		// instead of being grouped by node.
		for (de.bellero.adept2.model.processmodel.Node node : inst.getTemplate().getNodes()) {
			int nodeID = node.getID();
			
			Element nodeInstData = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:nodeInstanceData");
			nodeInstData.setAttributeNS(null, "nodeID", "n" + nodeID);
			
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:nodeState");
			BasicMarshaller.marshalEnum(inst.getNodeState(nodeID), child);
			nodeInstData.appendChild(child);
			
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:iteration");
			BasicMarshaller.marshalInteger(inst.getNodeIteration(nodeID), child);
			nodeInstData.appendChild(child);
			
			// The executionMode element is written only when the node has one; nodeState and
			// iteration are always written.
			if(inst.getExecutionMode(nodeID) != null){
				child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:executionMode");
				BasicMarshaller.marshalEnum(inst.getExecutionMode(nodeID), child);
				nodeInstData.appendChild(child);
			}
			parent.appendChild(nodeInstData);
		}
		
		// activity instance informations
		for (de.bellero.adept2.model.processmodel.Node node : inst.getTemplate().getNodes()) {
			int nodeID = node.getID();
			
			// Only nodes that have a performing agent get an activityInstanceData element. Nodes
			// that are not started or not assigned produce nothing here.
			if (inst.getPerformingAgent(nodeID) != null) {
				Element activityInstData = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:activityInstanceData");
				activityInstData.setAttributeNS(null, "nodeID", "n" + nodeID);
				
				Node child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:activityAgent");
				SMMarshaller.marshalQualifiedAgent(inst.getPerformingAgent(nodeID), child, nsRoot);
				activityInstData.appendChild(child);
				
				parent.appendChild(activityInstData);
			}
		}
		
		// LwP instance information	
		for (de.bellero.adept2.model.processmodel.Node node : inst.getTemplate().getNodes()) {
			int nodeID = node.getID();
			
			// Only nodes whose EBP is a LightWeightProcess can have lightweight process instance
			// IDs. All other nodes are skipped without asking the instance.
			if (node.getExecutableBusinessProcess() != null && node.getExecutableBusinessProcess() instanceof LightWeightProcess) {
				int iteration = inst.getNodeIteration(nodeID);
				// The loop runs from iteration 0 up to and including the node's current iteration.
				// For example, a node at iteration 2 is checked for iterations 0, 1 and 2.
				// Iterations whose list is null or empty are skipped, so there are no empty
				// lwpInstanceData elements.
				for (int i = 0; iteration >= i; ++i) {
					List<UUID> currIt = inst.getNodeLWPInstanceID(nodeID, i);
					if (null != currIt && !currIt.isEmpty()) {
						Element lwpInstData = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:lwpInstanceData");
						lwpInstData.setAttributeNS(null, "nodeID", "n" + nodeID);
						lwpInstData.setAttributeNS(null, "iteration", Integer.toString(i));
						
						for (UUID instanceID : currIt) {
							Node child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:instanceID");
							BasicMarshaller.marshalUUID(instanceID, child);
							lwpInstData.appendChild(child);					
						}
						
						parent.appendChild(lwpInstData);
					}
				}			
			}		
		}				
	}
	
	/**
	 * Marshals a given <code>InstanceReference</code> as a child to a document's
	 * root node.
	 * 
	 * @param ref
	 *            The reference to marshal.
	 * @param parent
	 *            The node to append the reference representation's child to.
	 * @param the root element to store namespace information
	 */
	public static void marshalInstanceReference(InstanceReference ref, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		Node child;
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:id");
		BasicMarshaller.marshalUUID(ref.getID(), child);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:logID");
		BasicMarshaller.marshalUUID(ref.getLogID(), child);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:name");
		child.setTextContent(ref.getName());
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:modified");
		BasicMarshaller.marshalBoolean(ref.isModified(), child);
		parent.appendChild(child);
		
	  child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:template");
	  marshalTemplateReference(ref.getTemplate(), child, nsRoot);
	  parent.appendChild(child);

		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:supervisor");
		SMMarshaller.marshalQualifiedAgent(ref.getSupervisorAgent(), child, nsRoot);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:initiator");
		SMMarshaller.marshalQualifiedAgent(ref.getInitiatorAgent(), child, nsRoot);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:creationTime");
		BasicMarshaller.marshalLong(ref.getCreationTime(), child);
		parent.appendChild(child);
		
		UUID parentInstanceID = ref.getParentInstanceID();
		if (parentInstanceID != null) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:parentInstanceID");
			BasicMarshaller.marshalUUID(parentInstanceID, child);
			parent.appendChild(child);
		}
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:executionStatus");
		BasicMarshaller.marshalEnum(ref.getExecutionStatus(), child);
		parent.appendChild(child);
		
		Map<String, Set<String>> supportedPlugins = ref.getSupportedPlugins();
		if (supportedPlugins != null && supportedPlugins.size() > 0) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:pluginDataContainer");
			CMNMarshaller.marshalPluginDataContainer(supportedPlugins, ref.getPluginDatas(), child, nsRoot);
			parent.appendChild(child);
		}
		
		Map<String, String> userAttributes = ref.getUserAttributes();
		if(userAttributes != null && userAttributes.size() > 0){
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:userAttributes");
			BasicMarshaller.marshalStringMap(userAttributes, child, nsRoot);
			parent.appendChild(child);
		}
	}
	
	/**
	 * Marshals a <code>Collection</code> of {@link InstanceReference}s as
	 * children of a document's root node.
	 * 
	 * @param refs
	 *            The <code>Collection</code>.
	 * @param parent
	 *            The parent node.
	 * @param the root element to store namespace information
	 */
	public static void marshalInstanceReferenceList(Collection<InstanceReference> refs, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		// A null collection is allowed and produces no children.
		if (refs != null) {
			for (InstanceReference ref : refs) {
				Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:instanceReference");
				marshalInstanceReference(ref, child, nsRoot);
				parent.appendChild(child);
			}
		}
	}
	
	/**
	 * Marshals a map of UUID to <code>Collection</code> of
	 * {@link InstanceReference}s as children of a document's root node. Each
	 * entry consists of a <code>pm:entry</code> element which has the key's
	 * string representation as key attribute. The
	 * <code>InstanceReferences</code> are marshalled by calling
	 * {@link #marshalInstanceReferenceList(Collection, Node, Element)}.
	 * 
	 * @param map
	 *            The map.
	 * @param parent
	 *            The parent node.
	 * @param the root element to store namespace information
	 */
	public static void marshalUUIDInstanceReferenceListMap(Map<UUID, ? extends Collection<InstanceReference>> map, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		// Keys are sorted through a TreeSet of UUIDs, so entries come out in UUID compareTo order
		// rather than map order.
		for (UUID key : new TreeSet<UUID>(map.keySet())) {
			
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:entry");
			child.setAttributeNS(null, "key", key.toString());
			
			// A null collection stored for a key still produces an empty entry element, because
			// the list marshaller skips a null collection.
			PMMarshaller.marshalInstanceReferenceList(map.get(key), child, nsRoot);
			parent.appendChild(child);
		}
	}
	
	/**
	 * Marshals the given {@link InstanceStatus} as a child to a document's root node.
	 * @param status
	 * 		the object representation
	 * @param parent
	 * 		the parent node
	 * @param the root element to store namespace information
	 */
	public static void marshalInstanceStatus(InstanceStatus status, Element parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		parent.setAttributeNS(null, "instanceID", status.getInstanceID().toString());		
		Node child;
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:migrationStatus");
		BasicMarshaller.marshalEnum(status.getMigrationStatus(), child);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:migrationStatusDate");
		BasicMarshaller.marshalLong(status.getMigrationStatusDate(), child);
		parent.appendChild(child);
		
		// Comments are optional. A missing element stands for a null comment, not an empty one.
		String comment = status.getMigrationStatusComment();
		if (comment != null) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:migrationStatusComment");
			child.setTextContent(comment);
			parent.appendChild(child);
		}
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:executionStatus");
		BasicMarshaller.marshalEnum(status.getExecutionStatus(), child);
		parent.appendChild(child);
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:executionStatusDate");
		BasicMarshaller.marshalLong(status.getExecutionStatusDate(), child);
		parent.appendChild(child);
		
		comment = status.getExecutionStatusComment();
		if (comment != null) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:executionStatusComment");
			child.setTextContent(comment);
			parent.appendChild(child);
		}
	}
	
	/**
	 * Marshals the given {@link InvalidTemplateStateException} as a child to a document's root node.
	 * Only the message of the exception is marshalled.
	 * @param itse
	 * 		the exception
	 * @param parent
	 * 		the parent node
	 * @param the root element to store namespace information
	 */
	public static void marshalInvalidTemplateStateException(InvalidTemplateStateException itse, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		// No IDs are marshalled -- only the message
		
		Node child;		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:message");
		// Only the message is written, so a reader cannot recover template IDs from this element.
		child.setTextContent(itse.getMessage());
		parent.appendChild(child);
	}

	
	/**
	 * Marshals the given {@link InvalidInstanceStateException} as a child to a document's root node.
	 * @param iise
	 * 		the exception
	 * @param parent
	 * 		the parent node
	 * @param the root element to store namespace information
	 */
	public static void marshalInvalidInstanceStateException(InvalidInstanceStateException iise, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pm", "http://bellero.de/adept2/xml1/model/processmodel");
		
		Node child;
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:instanceID");
		BasicMarshaller.marshalUUID(iise.getInstanceID(), child);
		parent.appendChild(child);
		
		// Execution and migration states are optional and are written only when set. The instance
		// ID and message are always written.
		if(iise.getInstanceExecutionStatus() != null){
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:executionState");
			BasicMarshaller.marshalEnum(iise.getInstanceExecutionStatus(), child);
			parent.appendChild(child);
		}
		
		if(iise.getInstanceMigrationStatus() != null){
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:migrationState");
			BasicMarshaller.marshalEnum(iise.getInstanceMigrationStatus(), child);
			parent.appendChild(child);
		}
		
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/processmodel", "pm:message");
		child.setTextContent(iise.getMessage());
		parent.appendChild(child);
	}
}
