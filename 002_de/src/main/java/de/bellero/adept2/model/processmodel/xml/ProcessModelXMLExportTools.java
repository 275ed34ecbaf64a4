package de.bellero.adept2.model.processmodel.xml;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.XMLExportTools;
import de.bellero.adept2.model.common.tools.ParameterComparator;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DataElementComparator;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceDeltaLayer;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.NodeComparator;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredDataEdgeComparator;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.StructuredEdgeComparator;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLHelperTools.LockDescription;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLHelperTools.SerialisableProcessType;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLHelperTools.TemplateInformation;
import de.bellero.adept2.util.Base64;

import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * All members are static and stateless apart from the namespace constant, so every method can be
 * called in any order and on any Document. Each method creates elements with that Document, so the
 * returned nodes belong to it and can only be appended to trees of the same Document.
 */
public class ProcessModelXMLExportTools extends XMLExportTools {
	
	/**
	 * Namespace URI given to every createElementNS call here and passed on to each inherited
	 * helper, so that all exported elements share one namespace; attributes are instead created
	 * with a null namespace.
	 */
	private static final String NS = "http://www.bellero.de/adept2/processmodel";

	/**
	 * Creates the indexed input parameters element.
	 * 
	 * @param document
	 *          the document
	 * @param parameters
	 *          the parameters to be added
	 * @param indexedParameters
	 *          (can be null) the indexed parameters of the activity (used to
	 *          determine which parameters are indexed)
	 * @return the indexed input parameters element
	 */
	static Element createIndexedInputParametersElement(Document document,
			Collection<ProcessModelParameter> parameters, Collection<ProcessModelParameter> indexedParameters) {
		// Writes one inputParameter child per parameter, in comparator order. A parameter is
		// marked indexed only when a parameter of the same name appears in indexedParameters; with
		// null, as activities, referenced processes and templates pass, nothing is marked. An
		// empty parameter collection yields an empty inputParameters element, though callers here
		// only call it when there is something to write.
		Element inputsElement = document.createElementNS(NS, "inputParameters");
		// Sorting through a TreeSet fixes the child order and also drops any parameters that the
		// comparator judges equal to one already added, so only one of such duplicates reaches the
		// XML.
		Iterator<ProcessModelParameter> it = sortedParameters(parameters).iterator();
		while (it.hasNext()) {
			ProcessModelParameter parameter = it.next();
			// The null check must come first; the membership test iterates the collection and
			// would fail on null.
			if (indexedParameters != null && parameterCollectionContainsParameter(indexedParameters, parameter)) {
				inputsElement.appendChild(createInputParameterElement(document, parameter, true));
			} else {
				inputsElement.appendChild(createInputParameterElement(document, parameter, false));
			}
		}
		return inputsElement;
	}

	/**
	 * Matches by name alone, not by object identity or data type, so an indexed parameter with the
	 * same name as a read parameter marks that read parameter as indexed. Linear scan, so the cost
	 * is the product of both collection sizes.
	 */
	private static boolean parameterCollectionContainsParameter(Collection<ProcessModelParameter> indexedParameters,
			ProcessModelParameter parameter) {
		for (ProcessModelParameter p : indexedParameters) {
			if (p.getName().equals(parameter.getName()))
				return true;
		}
		return false;
	}

	/**
	 * Creates the output parameters element.
	 * 
	 * @param document
	 *          the document
	 * @param parameters
	 *          the parameters to be added
	 * @return the output parameters element
	 */
	static Element createOutputParametersElement(Document document,
			Collection<ProcessModelParameter> parameters) {
		// Same sorting and duplicate rule as the input variant, but output parameters never carry
		// the indexed flag.
		Element outputsElement = document.createElementNS(NS, "outputParameters");
		Iterator<ProcessModelParameter> it = sortedParameters(parameters).iterator();
		while (it.hasNext()) {
			ProcessModelParameter parameter = it.next();
			outputsElement.appendChild(createOutputParameterElement(document, parameter));
		}
		return outputsElement;
	}

	/**
	 * Creates the input parameter element.
	 * 
	 * @param document
	 *          the document
	 * @param parameter
	 *          the parameter
	 * @return the input parameter element
	 */
	static Element createInputParameterElement(Document document,
			ProcessModelParameter parameter, boolean indexed) {
		// Only the element name distinguishes input from output parameters; the content is written
		// by the shared fill method, with the indexed flag passed through.
		Element parameterElement = document.createElementNS(NS, "inputParameter");
		fillParameter(parameter, parameterElement, document, indexed);
		return parameterElement;
	}

	/**
	 * Creates the output parameter element.
	 * 
	 * @param document
	 *          the document
	 * @param parameter
	 *          the parameter
	 * @return the output parameter element
	 */
	static Element createOutputParameterElement(Document document,
			ProcessModelParameter parameter) {
		// Always passes false for indexed, so no indexed child can ever appear under an
		// outputParameter.
		Element parameterElement = document.createElementNS(NS, "outputParameter");
		fillParameter(parameter, parameterElement, document, false);
		return parameterElement;
	}

	/**
	 * This method takes a given parameter element and fills it with the content
	 * of the entered parameter
	 * 
	 * @param parameter
	 *          the parameter
	 * @param parameterElement
	 *          the parameter element
	 * @param document
	 *          the document
	 */
	private static void fillParameter(Parameter parameter, Element parameterElement, Document document, boolean indexed) {
		// Writes name, description, type, identifierID and isOptional for every parameter; all
		// further children are written only when they carry information, so their absence in the
		// XML means the default (false, none or empty). The order of the addElement calls sets the
		// child order in the output.
		addElement(document, parameterElement, "name", parameter.getName());
		addElement(document, parameterElement, "description", parameter.getDescription());
		addElement(document, parameterElement, "type", parameter.getDataType().toString());
		addElement(document, parameterElement, "identifierID", parameter.getIdentifierID().toString());
		addElement(document, parameterElement, "isOptional", Boolean.toString(parameter.isOptional()));
		// Written only when true; a non-indexed parameter has no indexed child at all rather than
		// one holding false.
		if (indexed)
			addElement(document, parameterElement, "indexed", Boolean.toString(true));
		// A user-defined type needs its type name to be resolved on import, so udtName is emitted
		// only for that data type.
		if (parameter.getDataType().equals(AdeptDataType.USERDEFINED)) {
			addElement(document, parameterElement, "udtName", parameter.getUDTName());
		}
		// Like the failure flag below, this flag is omitted when false, so the written value is
		// always the string true.
		if (parameter.isVirtual()) {
			addElement(document, parameterElement, "isVirtual", Boolean.toString(parameter.isVirtual()));
		}
		if (parameter.isFailure()) {
			addElement(document, parameterElement, "isFailure", Boolean.toString(parameter.isFailure()));
		}
		// A null default value produces no element, which keeps it distinguishable from an
		// empty-string default.
		if (parameter.getDefaultValue() != null) {
			addElement(document, parameterElement, "defaultValue", parameter.getDefaultValue());
		}

		// Configuration, plugin data and user attributes are each appended only when non-empty, so
		// a parameter without them exports as plain scalar children.
		if (parameter.getConfiguration().getAllEntries().size() > 0) {
			parameterElement.appendChild(createConfigurationElement(document, NS, parameter.getConfiguration(),
					"configuration", null, null));
		}
		if (parameter.getSupportedPlugins().size() > 0) {
			parameterElement.appendChild(createPluginDataContainerElement(document, NS, parameter));
		}
		if (parameter.getUserAttributes().size() > 0) {
			parameterElement.appendChild(createUserAttributesElement(document, NS, parameter
					.getUserAttributes()));
		}
	}

	/**
	 * Creates the data element element.
	 * 
	 * @param document
	 *          the document
	 * @param dataElement
	 *          the data element
	 * @return the data element element
	 */
	static Element createDataElementElement(Document document, DataElement dataElement) {
		// Data element IDs are written with a d prefix, so ID 5 becomes d5; structured data edges
		// refer to data elements with the same prefixed form, keeping the two in step.
		Element deElement = document.createElementNS(NS, "dataElement");
		deElement.setAttributeNS(null, "id", "d" + Integer.toString(dataElement.getID()));
		addElement(document, deElement, "type", dataElement.getDataType().toString());
		addElement(document, deElement, "name", dataElement.getName());
		addElement(document, deElement, "description", dataElement.getDescription());
		// The icon ID is optional and is skipped when null; identifierID, by contrast, is always
		// read and converted, so it is expected to be set.
		if (dataElement.getIconID() != null) {
			addElement(document, deElement, "iconID", dataElement.getIconID().toString());
		}
		addElement(document, deElement, "identifierID", dataElement.getIdentifierID().toString());
		addElement(document, deElement, "isPublic", Boolean.toString(dataElement.isPublic()));
		// The UDT name is emitted only for user-defined data types, the same rule as for
		// parameters.
		if (dataElement.getDataType().equals(AdeptDataType.USERDEFINED)) {
			addElement(document, deElement, "udtName", dataElement.getUDTName());
		}
		if (dataElement.getSupportedPlugins().size() > 0) {
			deElement.appendChild(createPluginDataContainerElement(document, NS, dataElement));
		}
		if (dataElement.getUserAttributes().size() > 0) {
			deElement.appendChild(createUserAttributesElement(document, NS, dataElement.getUserAttributes()));
		}
		// isVirtual is written after plugin data and user attributes here, unlike in the parameter
		// fill method; the child order therefore differs between the two element kinds.
		if (dataElement.isVirtual()) {
			addElement(document, deElement, "isVirtual", Boolean.toString(dataElement.isVirtual()));
		}
		return deElement;
	}

	/**
	 * Creates the edge element.
	 * 
	 * @param document
	 *          the document
	 * @param edge
	 *          the edge
	 * @return the edge element
	 */
	static Element createEdgeElement(Document document, Edge edge) {

		// Builds the part of an edge that does not depend on its endpoints; the structured variant
		// adds source and destination node IDs as attributes.
		Element edgeElement = document.createElementNS(NS, "edge");

		addElement(document, edgeElement, "edgeType", edge.getType().toString());

		// Integer.MIN_VALUE serves as the sentinel for an edge without a code, so such edges get
		// no edgeCode child; any other value, including 0 or negatives, is written via
		// Long.toString.
		if (edge.getEdgeCode() != Integer.MIN_VALUE) {
			addElement(document, edgeElement, "edgeCode", Long.toString(edge.getEdgeCode()));
		}

		if (edge.getUserAttributes().size() > 0) {
			edgeElement.appendChild(createUserAttributesElement(document, NS, edge
					.getUserAttributes()));
		}

		return edgeElement;
	}

	/**
	 * Creates the structured edge element.
	 * 
	 * @param document
	 *          the document
	 * @param edge
	 *          the edge
	 * @param sourceNodeID
	 *          the source node id
	 * @param destinationNodeID
	 *          the destination node id
	 * @return the structured edge element
	 */
	static Element createStructuredEdgeElement(Document document, Edge edge, int sourceNodeID,
			int destinationNodeID) {
		// Reuses the plain edge element and adds the endpoints, so structured edges carry both the
		// child elements and the attributes below.
		Element edgeElement = createEdgeElement(document, edge);
		// Node references use the n prefix, matching the id attribute written for each node;
		// source 3 and destination 8 yield sourceNodeID="n3" and destinationNodeID="n8".
		edgeElement.setAttributeNS(null, "sourceNodeID", "n" + Integer.toString(sourceNodeID));
		edgeElement.setAttributeNS(null, "destinationNodeID", "n"
				+ Integer.toString(destinationNodeID));
		// The edge type thus appears twice, once as the edgeType child written by the base method
		// and once as this attribute.
		edgeElement.setAttributeNS(null, "edgeType", edge.getType().toString());
		return edgeElement;
	}

	/**
	 * Creates the data edge element.
	 * 
	 * @param document
	 *          the document
	 * @param dataEdge
	 *          the data edge
	 * @return the data edge element
	 */
	static Element createDataEdgeElement(Document document, DataEdge dataEdge) {
		// Writes the data edge's own properties; the links to node, connector and data element are
		// added by the structured variant.
		Element dataEdgeElement = document.createElementNS(NS, "dataEdge");
		addElement(document, dataEdgeElement, "dataEdgeType", dataEdge.getType().toString());
		addElement(document, dataEdgeElement, "isOptional", Boolean.toString(dataEdge.isOptional()));
		if (dataEdge.getUserAttributes().size() > 0) {
			dataEdgeElement.appendChild(createUserAttributesElement(document, NS, dataEdge
					.getUserAttributes()));
		}
		return dataEdgeElement;
	}

	/**
	 * Creates the structured data edge element.
	 * 
	 * @param document
	 *          the document
	 * @param dataEdge
	 *          the data edge
	 * @param nodeID
	 *          the node id
	 * @param connectorID
	 *          the connector id
	 * @param dataElementID
	 *          the data element id
	 * @return the structured data edge element
	 */
	static Element createStructuredDataEdgeElement(Document document, DataEdge dataEdge, int nodeID,
			int connectorID, int dataElementID) {
		// The resulting element ties a node (n-prefixed), one of that node's connectors and a data
		// element (d-prefixed) together; as with edges, the data edge type ends up both as a child
		// and as an attribute.
		Element dataEdgeElement = createDataEdgeElement(document, dataEdge);
		dataEdgeElement.setAttributeNS(null, "nodeID", "n" + Integer.toString(nodeID));
		// Connector IDs are local numbers written without a prefix, for example connectorID="2",
		// while the node and data element references carry n and d.
		dataEdgeElement.setAttributeNS(null, "connectorID", Integer.toString(connectorID));
		dataEdgeElement.setAttributeNS(null, "dataElementID", "d" + Integer.toString(dataElementID));
		dataEdgeElement.setAttributeNS(null, "dataEdgeType", dataEdge.getType().toString());
		return dataEdgeElement;
	}

	/**
	 * Creates the activity element.
	 * 
	 * @param doc
	 *          the document
	 * @param activity
	 *          the activity
	 * @return the activity element
	 */
	static Element createActivityElement(Document doc, Activity activity) {
		// Exports the activity with all its attributes. Attributes that an activity can override
		// locally are written with their origin from getAttributeOrigins(), which the inherited
		// helper receives as an ActivityModelEntityType; attributes without such an origin use the
		// plain overload. Decision activities additionally get their decision parameter and
		// statements.
		Element activityElement = doc.createElementNS(NS, "activity");

		// Unlike nodes and data elements, the activity ID gets no prefix and is written from its
		// own toString.
		activityElement.setAttributeNS(null, "id", activity.getID().toString());
		addElement(doc, activityElement, "ecName", activity.getExecutableComponentName());
		addElement(doc, activityElement, "operationName", activity.getOperationName());
		if (activity.getConfigurationName() != null) {
			addElement(doc, activityElement, "configurationName", activity.getConfigurationName());
		}
		addElement(doc, activityElement, "name", activity.getActivityName());
		// The extra argument is the origin looked up for this attribute; a map without an entry
		// for the key yields null for the helper.
		addElement(
				doc,
				activityElement,
				"description",
				activity.getDescription(),
				activity.getAttributeOrigins().get(
						LocallyOverrideableActivityAttribute.DESCRIPTION));
		addElement(
				doc,
				activityElement,
				"implementationClass",
				activity.getImplementationClass(),
				activity.getAttributeOrigins().get(
						LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS));
		// The class path list is only checked for emptiness; the separated class paths returned by
		// a different getter are what actually gets written.
		if (activity.getClassPath().size() > 0) {
			activityElement.appendChild(createSeparatedClassPathElement(doc, NS, "classPaths",
					activity.getSeparatedClassPaths()));
		}
		addElement(
				doc,
				activityElement,
				"classLoaderUsage",
				activity.getClassLoaderUsage().name(),
				activity.getAttributeOrigins().get(
						LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE));
		// The system component is raw bytes, so it is Base64-encoded into text; a null component
		// writes nothing and skips its origin too.
		if (activity.getSystemComponent() != null) {
			addElement(
					doc,
					activityElement,
					"systemComponent",
					Base64.encodeBytes(activity.getSystemComponent()),
					activity.getAttributeOrigins().get(
							LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT));
		}
		addElement(doc, activityElement, "guiContextID", activity.getGUIContextID(), activity
				.getAttributeOrigins().get(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID));
		// Execution control properties are always written, via the origin-aware helper, even when
		// no other optional section is present.
		activityElement.appendChild(createECPElement(doc, NS,
				activity.getExecutionControlProperties(),
				activity.getAttributeOrigins().get(
						LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES)));
		addElement(doc, activityElement, "supportsViewOnly", Boolean.toString(activity
				.supportsViewOnly()), activity.getAttributeOrigins().get(
				LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY));
		addElement(doc, activityElement, "supportsTestExecution", Boolean.toString(activity
				.supportsTestExecution()), activity.getAttributeOrigins().get(
				LocallyOverrideableActivityAttribute.SUPPORTS_TEST_EXECUTION));
		if (activity.getIconID() != null) {
			addElement(doc, activityElement, "iconID", activity.getIconID().toString(), activity
					.getAttributeOrigins().get(LocallyOverrideableActivityAttribute.ICON_ID));
		}
		if (activity.getConfiguration().getAllEntries().size() > 0) {
			activityElement.appendChild(createConfigurationElement(doc, NS,
					activity.getConfiguration(), "configuration", null, null));
		}
		if (activity.getTestConfiguration().getAllEntries().size() > 0) {
			activityElement.appendChild(createConfigurationElement(doc, NS,
					activity.getTestConfiguration(), "testConfiguration", null, null));
		}
		// Written without an origin, so this attribute is exported the same way whether or not it
		// was overridden.
		addElement(doc, activityElement, "parameterChangePolicy", activity
				.getParameterChangePolicy().name());
		// Only decision activities get the decision parameter name and statements;
		// getDecisionParameter() is dereferenced directly, so a decision activity is expected to
		// have one set.
		if (activity instanceof DecisionActivity) {
			DecisionActivity decActivity = (DecisionActivity) activity;
			addElement(doc, activityElement, "decisionParameter", decActivity
					.getDecisionParameter().getName());
			// The statements are taken from the values of the activity's map and passed with the
			// activity itself, so each statement can be given its edge code.
			if (decActivity.getDecisionStatements().size() > 0) {
				activityElement.appendChild(createDecisionStatementsElement(doc, decActivity
						.getDecisionStatements().values(), decActivity));
			}
		}
		// Passing null as the indexed collection means no activity input parameter is ever marked
		// indexed.
		if (activity.getParameters(AccessType.READ).size() > 0) {
			activityElement.appendChild(createIndexedInputParametersElement(doc, activity
					.getParameters(AccessType.READ), null));
		}
		if (activity.getParameters(AccessType.WRITE).size() > 0) {
			activityElement.appendChild(createOutputParametersElement(doc, activity
					.getParameters(AccessType.WRITE)));
		}
		if (activity.getSupportedPlugins().size() > 0) {
			activityElement.appendChild(createPluginDataContainerElement(doc, NS, activity));
		}
		if (activity.getUserAttributes().size() > 0) {
			activityElement.appendChild(createUserAttributesElement(doc, NS, activity
					.getUserAttributes()));
		}
		return activityElement;
	}

	/**
	 * Writes one decisionStatement per entry in the iteration order of the given collection,
	 * without sorting. When decActivity is non-null, each statement gets an edgeCode attribute
	 * looked up by its decision ID, so the edge code and the decision ID appear side by side in
	 * the XML.
	 */
	private static Element createDecisionStatementsElement(Document document,
			Collection<DecisionStatement> allDecisionStatements, DecisionActivity decActivity) {
		Element decisionStatementsElement = document.createElementNS(NS, "decisionStatements");
		Iterator<DecisionStatement> it = allDecisionStatements.iterator();
		while (it.hasNext()) {
			DecisionStatement ds = it.next();
			Element decisionStatementElement = document.createElementNS(NS, "decisionStatement");
			// The only caller here always passes the activity, but the null guard lets the element
			// be built without edge codes.
			if (decActivity != null) {
				decisionStatementElement.setAttributeNS(null, "edgeCode", Long.toString(decActivity
						.getEdgeCode(ds.getDecisionID())));
			}
			addElement(document, decisionStatementElement, "decisionLabel", ds.getDecisionLabel());
			addElement(document, decisionStatementElement, "decisionStatement", ds
					.getDecisionStatement());
			addElement(document, decisionStatementElement, "decisionID", Long.toString(ds
					.getDecisionID()));
			if (ds.getSupportedPlugins().size() > 0) {
				decisionStatementElement.appendChild(createPluginDataContainerElement(document, NS, ds));
			}
			if (ds.getUserAttributes().size() > 0) {
				decisionStatementElement.appendChild(createUserAttributesElement(document, NS, ds
						.getUserAttributes()));
			}
			decisionStatementsElement.appendChild(decisionStatementElement);
		}
		return decisionStatementsElement;
	}

	/**
	 * Creates the node element.
	 * 
	 * @param document
	 *          the document
	 * @param node
	 *          the node
	 * @return the node element
	 */
	static Element createNodeElement(Document document, Node node) {
		// Exports a node with its executable business process nested inside it,
		// connector-parameter mappings for all access types, system parameters for the
		// system-related access types, and optional group, plugin and user-attribute data. The id
		// attribute uses the n prefix, so node 12 becomes n12.
		Element nodeElement = document.createElementNS(NS, "node");
		nodeElement.setAttributeNS(null, "id", "n" + Integer.toString(node.getID()));

		addElement(document, nodeElement, "name", node.getName());
		if (node.getIconID() != null) {
			addElement(document, nodeElement, "iconID", node.getIconID().toString());
		}
		addElement(document, nodeElement, "description", node.getDescription());
		addElement(document, nodeElement, "staffAssignmentRule", node.getStaffAssignmentRule());

		// Recurses into the process element; for an embedded process this writes a whole nested
		// template, including its own nodes, inside this node.
		if (node.getExecutableBusinessProcess() != null) {
			nodeElement.appendChild(createExecutableBusinessProcessElement(document, node
					.getExecutableBusinessProcess()));
		}
		addElement(document, nodeElement, "autoStart", Boolean.toString(node.isAutoStartEnabled()));
		// The wrapper is created up front but appended only if at least one access type has a
		// mapping, so nodes without mappings have no empty connectorParameterMappings child.
		boolean mappingExists = false;
		Element dcpMappingsElement = document.createElementNS(NS, "connectorParameterMappings");
		// All access types go into one shared wrapper; each mapping child carries its access type
		// as an attribute to tell them apart.
		for (AccessType accessType : AccessType.values()) {
			if (node.getConnectorMapping(accessType).size() > 0) {
				fillConnectorParameterMappings(document, dcpMappingsElement, accessType, node
						.getConnectorMapping(accessType));
				mappingExists = true;
			}
		}
		if (mappingExists) {
			nodeElement.appendChild(dcpMappingsElement);
		}
		// The same flag is reused for the node parameters, so it must be reset here; otherwise a
		// node with mappings but no system parameters would get an empty nodeParameters element.
		mappingExists = false;
		Element nodeParametersElement = document.createElementNS(NS, "nodeParameters");
		// Only the system-related subset of access types is exported here, in contrast to the full
		// set used for the mappings above.
		for (AccessType accessType : AccessType.systemRelatedValues()) {
			if (node.getSystemParameters(accessType).size() > 0) {
				for (ProcessModelParameter param : sortedParameters(node.getSystemParameters(accessType))) {
					Element paramElement = document.createElementNS(NS, "nodeParameter");
					fillParameter(param, paramElement, document, false);
					paramElement.setAttributeNS(null, "accessType", accessType.toString());
					nodeParametersElement.appendChild(paramElement);
					mappingExists = true;
				}
			}
		}
		if (mappingExists) {
			nodeElement.appendChild(nodeParametersElement);
		}
		// Both a null and an empty group name are omitted, while the group execution context is
		// only checked for null.
		if (null != node.getGroupName() && 0 < node.getGroupName().length()) {
			addElement(document, nodeElement, "groupName", node.getGroupName());
		}
		if (null != node.getGroupExecutionContext()) {
			addElement(document, nodeElement, "groupExecutionContext", node.getGroupExecutionContext());
		}
		if (node.getSupportedPlugins().size() > 0) {
			nodeElement.appendChild(createPluginDataContainerElement(document, NS, node));
		}
		if (node.getUserAttributes().size() > 0) {
			nodeElement.appendChild(createUserAttributesElement(document, NS, node
					.getUserAttributes()));
		}
		return nodeElement;
	}

	/**
	 * Writes one connectorParameterMapping per parameter name, ordered by the sorted key set
	 * rather than by map order. A mapping of param x to connector 4 under READ yields
	 * connector="4", parameterName="x" and accessType set to the access type's string form.
	 */
	private static void fillConnectorParameterMappings(Document document, Element parent,
			AccessType accessType, Map<String, Integer> mapping) {
		for (String parameterName : sortedKeySet(mapping.keySet())) {
			Element mapElement = addElement(document, parent, "connectorParameterMapping");
			mapElement.setAttributeNS(null, "connector", mapping.get(parameterName).toString());
			mapElement.setAttributeNS(null, "parameterName", parameterName);
			mapElement.setAttributeNS(null, "accessType", accessType.toString());
		}
	}

	/**
	 * Creates the executable business process element.
	 * 
	 * @param document
	 *          the document
	 * @param ebp
	 *          the ebp
	 * @return the executable business process element
	 */
	static Element createExecutableBusinessProcessElement(Document document,
			ExecutableBusinessProcess ebp) {
		// Wraps the concrete process in an executableBusinessProcess element. The type checks run
		// in a fixed order, so an object matching several types is exported by the first branch
		// that applies; an object of none of these types yields an empty wrapper.
		Element ebpElement = document.createElementNS(NS, "executableBusinessProcess");
		if (ebp instanceof Activity) {
			Activity activity = (Activity) ebp;
			ebpElement.appendChild(createActivityElement(document, activity));
		} else if (ebp instanceof ReferencedProcess) {
			ReferencedProcess lwp = (ReferencedProcess) ebp;
			ebpElement.appendChild(createReferencedProcessElement(document, lwp));
		} else if (ebp instanceof EmbeddedProcess) {
			EmbeddedProcess lwp = (EmbeddedProcess) ebp;
			ebpElement.appendChild(createEmbeddedProcessElement(document, lwp));
		} else if (ebp instanceof VariableParallelismEBP) {
			VariableParallelismEBP lwp = (VariableParallelismEBP) ebp;
			ebpElement.appendChild(createVarParEBPElement(document, lwp));
		}
		return ebpElement;
	}

	/**
	 * Creates the referenced process element.
	 * 
	 * @param document
	 *          the document
	 * @param lwp
	 *          the lwp
	 * @return the referenced process element
	 */
	static Element createReferencedProcessElement(Document document, ReferencedProcess lwp) {
		// A referenced process stores only the ID of the template it points to, not the template
		// structure, together with its control properties, fork flag, configurations, parameters,
		// plugins and user attributes.
		Element lwpElement = document.createElementNS(NS, "referencedProcess");

		addElement(document, lwpElement, "templateID", lwp.getTemplateID().toString());
		// Uses the namespace-only execution control properties helper; unlike activities, no
		// attribute origin is written here.
		lwpElement.appendChild(createExecutionControlPropertiesElement(document, NS, lwp
				.getExecutionControlProperties()));
		addElement(document, lwpElement, "fork", Boolean.toString(lwp.fork()));
		if (lwp.getConfiguration().getAllEntries().size() > 0) {
			lwpElement.appendChild(createConfigurationElement(document, NS, lwp.getConfiguration(),
					"configuration", null, null));
		}
		if (lwp.getTestConfiguration().getAllEntries().size() > 0) {
			lwpElement.appendChild(createConfigurationElement(document, NS, lwp
					.getTestConfiguration(), "testConfiguration", null, null));
		}
		if (lwp.getParameters(AccessType.READ).size() > 0) {
			lwpElement.appendChild(createIndexedInputParametersElement(document, lwp
					.getParameters(AccessType.READ), null));
		}
		if (lwp.getParameters(AccessType.WRITE).size() > 0) {
			lwpElement.appendChild(createOutputParametersElement(document, lwp
					.getParameters(AccessType.WRITE)));
		}
		if (lwp.getSupportedPlugins().size() > 0) {
			lwpElement.appendChild(createPluginDataContainerElement(document, NS, lwp));
		}
		if (lwp.getUserAttributes().size() > 0) {
			lwpElement.appendChild(createUserAttributesElement(document, NS, lwp.getUserAttributes()));
		}
		return lwpElement;
	}

	/**
	 * Creates the embedded process element.
	 * 
	 * @param document
	 *          the document
	 * @param lwp
	 *          the lwp
	 * @return the embedded process element
	 */
	static Element createEmbeddedProcessElement(Document document, EmbeddedProcess lwp) {
		// An embedded process carries its whole template inline, written first, so exporting it
		// recurses through createTemplateElement and on into the nested nodes. The template ID is
		// optional here, in contrast to referenced processes, where it is always written.
		Element lwpElement = document.createElementNS(NS, "embeddedProcess");

		lwpElement.appendChild(createTemplateElement(document, lwp.getTemplate()));
		if (lwp.getTemplateID() != null) {
			addElement(document, lwpElement, "templateID", lwp.getTemplateID().toString());
		}
		lwpElement.appendChild(createExecutionControlPropertiesElement(document, NS, lwp
				.getExecutionControlProperties()));
		if (lwp.getConfiguration().getAllEntries().size() > 0) {
			lwpElement.appendChild(createConfigurationElement(document, NS, lwp.getConfiguration(),
					"configuration", null, null));
		}
		if (lwp.getTestConfiguration().getAllEntries().size() > 0) {
			lwpElement.appendChild(createConfigurationElement(document, NS, lwp
					.getTestConfiguration(), "testConfiguration", null, null));
		}
		if (lwp.getSupportedPlugins().size() > 0) {
			lwpElement.appendChild(createPluginDataContainerElement(document, NS, lwp));
		}
		if (lwp.getUserAttributes().size() > 0) {
			lwpElement.appendChild(createUserAttributesElement(document, NS, lwp.getUserAttributes()));
		}
		return lwpElement;
	}

	/**
	 * Creates the var par ebp element.
	 * 
	 * @param document
	 *          the document
	 * @param varParEBP
	 *          the var par ebp
	 * @return the var par ebp element
	 */
	static Element createVarParEBPElement(Document document, VariableParallelismEBP varParEBP) {
		// The wrapped lightweight process is written first through the generic process dispatcher,
		// so the inner element is itself wrapped in executableBusinessProcess.
		Element lwpElement = document.createElementNS(NS, "varParEBP");
		lwpElement.appendChild(createExecutableBusinessProcessElement(document, varParEBP
				.getLightWeightProcess()));
		if (varParEBP.getConfiguration().getAllEntries().size() > 0) {
			lwpElement.appendChild(createConfigurationElement(document, NS, varParEBP
					.getConfiguration(), "configuration", null, null));
		}
		if (varParEBP.getTestConfiguration().getAllEntries().size() > 0) {
			lwpElement.appendChild(createConfigurationElement(document, NS, varParEBP
					.getTestConfiguration(), "testConfiguration", null, null));
		}
		lwpElement.appendChild(createExecutionControlPropertiesElement(document, NS, varParEBP
				.getExecutionControlProperties()));
		// The input section depends on the indexed parameters being non-empty, not on the read
		// parameters: with read parameters but no indexed ones, no inputParameters element is
		// written at all. When written, it holds all read parameters and marks those whose names
		// match an indexed one.
		if (varParEBP.getIndexedInputParameters().size() > 0) {
			lwpElement.appendChild(createIndexedInputParametersElement(document, varParEBP
					.getParameters(AccessType.READ), varParEBP.getIndexedInputParameters()));
		}
		if (varParEBP.getParameters(AccessType.WRITE).size() > 0) {
			lwpElement.appendChild(createOutputParametersElement(document, varParEBP
					.getParameters(AccessType.WRITE)));
		}
		if (varParEBP.getSupportedPlugins().size() > 0) {
			lwpElement.appendChild(createPluginDataContainerElement(document, NS, varParEBP));
		}
		if (varParEBP.getUserAttributes().size() > 0) {
			lwpElement.appendChild(createUserAttributesElement(document, NS, varParEBP
					.getUserAttributes()));
		}
		return lwpElement;
	}

	/**
	 * Creates the template element.
	 * 
	 * @param document
	 *          the document
	 * @param template
	 *          the template
	 * @return the template element
	 */
	static Element createTemplateElement(Document document, Template template) {
		// Convenience overload for exporting a template without status; the null status makes the
		// full method skip the templateStatus child.
		return createTemplateElement(document, template, null);
	}

	/**
	 * Creates the template element.
	 * 
	 * @param document
	 *          the document
	 * @param template
	 *          the template
	 * @return the template element
	 */
	static Element createTemplateElement(Document document, Template template,
			TemplateStatus templateStatus) {

		// Exports a complete template. Nodes, data elements, edges and data edges are written in
		// comparator order, then start and end node references and the structural data, followed
		// by optional instance name template, configuration, parameters, plugins and user
		// attributes. The optional templateStatus child comes last.
		Element templateElement = document.createElementNS(NS, "template");
		templateElement.setAttributeNS(null, "id", template.getID().toString());
		// The format version is a fixed literal, written on every template regardless of content.
		templateElement.setAttributeNS(null, "version", "16");
		addElement(document, templateElement, "name", template.getName());
		addElement(document, templateElement, "description", template.getDescription());
		addElement(document, templateElement, "processType", template.getProcessType());
		// addElement returns the new child, which is then filled with the supervisor agent; the
		// true flag is passed on to the inherited agent writer.
		Element qualifiedAgentElement = addElement(document, templateElement, "supervisorAgent");
		fillQualifiedAgentElement(document, NS, qualifiedAgentElement, template
				.getSupervisorAgent(), true);
		addElement(document, templateElement, "version", template.getVersion());
		Element nodesElement = addElement(document, templateElement, "nodes");
		// The sort makes the node order independent of the template's internal collection; the
		// same sorting is repeated in the structural data pass so both lists line up.
		fillNodesElement(document, nodesElement, NodeComparator.getSortedNodes(template.getNodes()));
		Element dataElementsElement = addElement(document, templateElement, "dataElements");
		fillDataElementsElement(document, dataElementsElement, DataElementComparator
				.getSortedDataElements(template.getDataElements()));
		Element edgesElement = addElement(document, templateElement, "edges");
		fillEdgesElement(document, edgesElement, StructuredEdgeComparator.getSortedEdges(template
				.getEdgeStructure()));
		Element dataEdgesElement = addElement(document, templateElement, "dataEdges");
		fillDataEdgesElement(document, dataEdgesElement, StructuredDataEdgeComparator
				.getSortedDataEdges(template.getDataEdgeStructure()));
		// Start and end nodes are written as n-prefixed references, so both nodes must exist; a
		// template with a start node ID of 1 yields startNode n1.
		addElement(document, templateElement, "startNode", "n"
				+ Integer.toString(template.getStartNode().getID()));
		addElement(document, templateElement, "endNode", "n"
				+ Integer.toString(template.getEndNode().getID()));
		// Structural data comes after the nodes and edges it describes, and is derived from the
		// template by node ID.
		Element structElement = addElement(document, templateElement, "structuralData");
		fillStructuralDataElement(document, structElement, template);
		if (template.getInstanceNameTemplate() != null) {
			addElement(document, templateElement, "instanceNameTemplate", template
					.getInstanceNameTemplate());
		}
		if (template.getConfigurationDescription().getEntries().size() > 0) {
			templateElement.appendChild(createConfigurationDescriptionElement(document, NS, template
					.getConfigurationDescription(), null, null));
		}
		if (template.getConfiguration().getAllEntries().size() > 0) {
			templateElement.appendChild(createConfigurationElement(document, NS, template
					.getConfiguration(), "configuration", null, null));
		}
		if (template.getTestConfiguration().getAllEntries().size() > 0) {
			templateElement.appendChild(createConfigurationElement(document, NS, template
					.getTestConfiguration(), "testConfiguration", null, null));
		}
		if (template.getParameters(AccessType.READ).size() > 0) {
			templateElement.appendChild(createIndexedInputParametersElement(document, template
					.getParameters(AccessType.READ), null));
		}
		if (template.getParameters(AccessType.WRITE).size() > 0) {
			templateElement.appendChild(createOutputParametersElement(document, template
					.getParameters(AccessType.WRITE)));
		}
		if (template.getSupportedPlugins().size() > 0) {
			templateElement.appendChild(createPluginDataContainerElement(document, NS, template));
		}
		if (template.getUserAttributes().size() > 0) {
			templateElement.appendChild(createUserAttributesElement(document, NS, template
					.getUserAttributes()));
		}

		if (template.getDeltaLayer() != null) {
		}

		// The status is only written when the caller passes one; the one-argument overload always
		// leaves it out.
		if (templateStatus != null) {
			templateElement.appendChild(createTemplateStatusElement(document, templateStatus));
		}

		return templateElement;
	}

	/**
	 * Iterates the already sorted structured data edges and unpacks each into its data edge plus
	 * the node, connector and data element IDs the structured element needs.
	 */
	private static void fillDataEdgesElement(Document document, Element dataEdgesElement,
			Collection<StructuredDataEdge> allDataEdges) {
		Iterator<StructuredDataEdge> it = allDataEdges.iterator();
		while (it.hasNext()) {
			StructuredDataEdge sDataEdge = it.next();
			DataEdge dataEdge = sDataEdge.getDataEdge();
			Element dataEdgeElement = createStructuredDataEdgeElement(document, dataEdge, sDataEdge
					.getNodeID(), sDataEdge.getConnectorID(), sDataEdge.getDataElementID());
			dataEdgesElement.appendChild(dataEdgeElement);
		}
	}

	/**
	 * Same pattern for control edges: the structured edge supplies the endpoint IDs, the inner
	 * edge the type, code and user attributes.
	 */
	private static void fillEdgesElement(Document document, Element edgesElement, Collection<StructuredEdge> allEdges) {
		Iterator<StructuredEdge> it = allEdges.iterator();
		while (it.hasNext()) {
			StructuredEdge sEdge = it.next();
			Edge edge = sEdge.getEdge();
			Element edgeElement = createStructuredEdgeElement(document, edge,
					sEdge.getSourceNodeID(), sEdge.getDestinationNodeID());
			edgesElement.appendChild(edgeElement);
		}
	}

	/**
	 * This method fills a given structuralData element with the node and
	 * connector ids from a given template.
	 * 
	 * @param document
	 *          the document
	 * @param structuralDataElement
	 *          the structural data element
	 * @param template
	 *          the template
	 */
	private static void fillStructuralDataElement(Document document, Element structuralDataElement,
			Template template) {
		// Two passes over the same sorted nodes: the first writes one structuralNodeData per node,
		// the second writes disabledNodeConnectors only for nodes that have any. All node types,
		// IDs and block relations are read from the template by node ID.
		Collection<Node> sortedNodes = NodeComparator.getSortedNodes(template.getNodes());
		Iterator<Node> it = sortedNodes.iterator();
		while (it.hasNext()) {
			Node node = it.next();
			int nodeID = node.getID();
			Element sndElement = document.createElementNS(NS, "structuralNodeData");
			sndElement.setAttributeNS(null, "nodeID", "n" + nodeID);
			addElement(document, sndElement, "type", template.getNodeType(nodeID).toString());
			addElement(document, sndElement, "topologicalID", Integer.toString(template
					.getNodeTopologicalID(nodeID)));
			addElement(document, sndElement, "branchID", Integer.toString(template
					.getNodeBranchID(nodeID)));
			// Start and end flow nodes get no split node reference; every other node does, written
			// with the n prefix even if the template returns a placeholder value for it.
			if (!(template.getNodeType(nodeID).equals(NodeType.NT_STARTFLOW))
					&& !(template.getNodeType(nodeID).equals(NodeType.NT_ENDFLOW))) {
				addElement(document, sndElement, "splitNodeID", "n"
						+ template.getNodeSplitNodeID(nodeID));
			}
			// The corresponding block node is written for every node, including start and end flow
			// nodes.
			addElement(document, sndElement, "correspondingBlockNodeID", "n"
					+ template.getNodeCorrespondingBlockNodeID(nodeID));
			structuralDataElement.appendChild(sndElement);
		}
		// The iterator is recreated because the first pass exhausted it; the sorted collection
		// itself is reused.
		it = sortedNodes.iterator();
		while (it.hasNext()) {
			Node node = it.next();
			int nodeID = node.getID();
			// Disabled connectors of all access types are merged into one HashSet, so a connector
			// disabled for both read and write appears once, and the access type is not recorded.
			// The HashSet does not sort, so the connectorID children follow its iteration order.
			Set<Integer> disabledConnectors = new HashSet<Integer>();
			for (AccessType accessType : AccessType.values()) {
				for (int connectorID : template.getDisabledConnectors(nodeID, accessType)) {
					disabledConnectors.add(connectorID);
				}
			}
			// Nodes without disabled connectors are skipped rather than getting an empty element.
			if (disabledConnectors.size() == 0) {
				continue;
			}
			Element dndcElement = document.createElementNS(NS, "disabledNodeConnectors");
			dndcElement.setAttributeNS(null, "nodeID", "n" + nodeID);
			for (Integer connectorID : disabledConnectors) {
				addElement(document, dndcElement, "connectorID", connectorID.toString());
			}
			structuralDataElement.appendChild(dndcElement);
		}
	}

	/**
	 * Fill data elements element.
	 * 
	 * @param document
	 *          the document
	 * @param dataElementsElement
	 *          the data elements element
	 * @param dataElements
	 *          the data elements
	 */
	private static void fillDataElementsElement(Document document, Element dataElementsElement,
			Collection<DataElement> dataElements) {
		// Writes the data elements in the order the caller sorted them in; no further sorting
		// happens here.
		Iterator<DataElement> it = dataElements.iterator();
		while (it.hasNext()) {
			DataElement dataElement = it.next();
			Element deElement = createDataElementElement(document, dataElement);
			dataElementsElement.appendChild(deElement);
		}
	}

	/**
	 * Fill nodes element.
	 * 
	 * @param document
	 *          the document
	 * @param nodesElement
	 *          the nodes element
	 * @param nodes
	 *          the nodes
	 */
	private static void fillNodesElement(Document document, Element nodesElement, Collection<Node> nodes) {
		// Each node element may recurse deeply through its executable business process, so the
		// size of this loop's output is not bounded by the node count.
		Iterator<Node> it = nodes.iterator();
		while (it.hasNext()) {
			Node node = it.next();
			Element nodeElement = createNodeElement(document, node);
			nodesElement.appendChild(nodeElement);
		}
	}

	/**
	 * Writes the template status. Most flags come in pairs queried with false and true, the second
	 * written under a name ending in SubProcess; each flag is always written, while its
	 * explanatory comment is written only when non-null.
	 */
	static Element createTemplateStatusElement(Document document, TemplateStatus templateStatus) {
		Element templateStatusElement = document.createElementNS(NS, "templateStatus");
		addElement(document, templateStatusElement, "templateBuildtimeState", templateStatus
				.getBuildtimeState().toString());
		addElement(document, templateStatusElement, "isTopLevelUsable", Boolean.toString(templateStatus
				.isTopLevelUsable()));
		addElement(document, templateStatusElement, "usageAsSubprocess", templateStatus
				.getUsageAsSubprocess().toString());
		addElement(document, templateStatusElement, "starterRule", templateStatus.getStarterRule());
		addElement(document, templateStatusElement, "isDerivable", Boolean.toString(templateStatus
				.isDerivable()));
		if (templateStatus.getDerivableComment() != null) {
			addElement(document, templateStatusElement, "isDerivableComment", templateStatus
					.getDerivableComment());
		}
		// The element names in this method are fixed strings that a reader must match exactly,
		// including the mixed Instanceable and Instantiable spellings.
		addElement(document, templateStatusElement, "isInstanceable", Boolean.toString(templateStatus
				.isInstantiable(false)));
		if (templateStatus.getInstantiableComment(false) != null) {
			addElement(document, templateStatusElement, "isInstantiableComment", templateStatus
					.getInstantiableComment(false));
		}
		addElement(document, templateStatusElement, "isInstanceableSubProcess", Boolean
				.toString(templateStatus.isInstantiable(true)));
		if (templateStatus.getInstantiableComment(true) != null) {
			addElement(document, templateStatusElement, "isInstantiableCommentSubProcess",
					templateStatus.getInstantiableComment(true));
		}
		addElement(document, templateStatusElement, "isOutdated", Boolean.toString(templateStatus
				.isOutdated(false)));
		if (templateStatus.getOutdatedComment(false) != null) {
			addElement(document, templateStatusElement, "isOutdatedComment", templateStatus
					.getOutdatedComment(false));
		}
		addElement(document, templateStatusElement, "isOutdatedSubProcess", Boolean
				.toString(templateStatus.isOutdated(true)));
		if (templateStatus.getOutdatedComment(true) != null) {
			addElement(document, templateStatusElement, "isOutdatedCommentSubProcess", templateStatus
					.getOutdatedComment(true));
		}
		addElement(document, templateStatusElement, "areInstancesChangeable", Boolean
				.toString(templateStatus.areInstancesChangeable(false)));
		if (templateStatus.getInstancesChangeableComment(false) != null) {
			addElement(document, templateStatusElement, "areInstancesChangeableComment",
					templateStatus.getInstancesChangeableComment(false));
		}
		addElement(document, templateStatusElement, "areInstancesChangeableSubProcess", Boolean
				.toString(templateStatus.areInstancesChangeable(true)));
		if (templateStatus.getInstancesChangeableComment(true) != null) {
			addElement(document, templateStatusElement, "areInstancesChangeableCommentSubProcess",
					templateStatus.getInstancesChangeableComment(true));
		}
		addElement(document, templateStatusElement, "areInstancesMigratableTo", Boolean
				.toString(templateStatus.areInstancesMigratableTo(false)));
		if (templateStatus.getInstancesMigratableToComment(false) != null) {
			addElement(document, templateStatusElement, "areInstancesMigratableToComment",
					templateStatus.getInstancesMigratableToComment(false));
		}
		addElement(document, templateStatusElement, "areInstancesMigratableToSubProcess", Boolean
				.toString(templateStatus.areInstancesMigratableTo(true)));
		if (templateStatus.getInstancesMigratableToComment(true) != null) {
			addElement(document, templateStatusElement, "areInstancesMigratableToCommentSubProcess",
					templateStatus.getInstancesMigratableToComment(true));
		}
		return templateStatusElement;
	}

	/**
	 * Creates the instance element.
	 * 
	 * @param document
	 *          the document
	 * @param instance
	 *          the instance
	 * @param storeStructure
	 *          , true stores the template, false stores the id of the template
	 * @return the element
	 */
	static Element createInstanceElement(Document document, Instance instance, boolean storeStructure) {
		// Convenience overload that writes no instance status.
		return createInstanceElement(document, instance, storeStructure, null);
	}

	/**
	 * Creates the instance element.
	 * 
	 * @param document
	 *          the document
	 * @param instance
	 *          the instance
	 * @param storeStructure
	 *          , true stores the template, false stores the id of the template
	 * @return the element
	 */
	static Element createInstanceElement(Document document, Instance instance,
			boolean storeStructure, InstanceStatus instanceStatus) {
		// Exports a plain instance. With storeStructure true the template is written inline,
		// unless it is a delta layer, in which case only a deltaLayer marker is written; with
		// false only the template ID goes out. Node runtime data goes into elementInstanceData,
		// followed by optional plugins, user attributes, status and parent reference.
		Element instanceElement = document.createElementNS(NS, "instance");
		instanceElement.setAttributeNS(null, "id", instance.getID().toString());
		instanceElement.setAttributeNS(null, "logID", instance.getLogID().toString());
		// The instance format version is a fixed literal, independent of the template's version
		// attribute.
		instanceElement.setAttributeNS(null, "version", "3");
		addElement(document, instanceElement, "name", instance.getName());
		Element initiatorAgentElement = addElement(document, instanceElement, "initiatorAgent");
		// Initiator and then supervisor agent are written here, in the reverse order of the
		// executable instance export.
		fillQualifiedAgentElement(document, NS, initiatorAgentElement,
				instance.getInitiatorAgent(), false);
		Element supervisorAgentElement = addElement(document, instanceElement, "supervisorAgent");
		fillQualifiedAgentElement(document, NS, supervisorAgentElement, instance
				.getSupervisorAgent(), false);
		addElement(document, instanceElement, "baseTemplateID", instance.getBaseTemplateID()
				.toString());
		addElement(document, instanceElement, "creationTime", Long.toString(instance
				.getCreationTime()));
		addElement(document, instanceElement, "isModified", Boolean.toString(instance.isModified()));
		if (storeStructure) {
			// The delta layer check is made on the template object itself, so this branch decides
			// between writing a marker and recursing into the full template.
			if (instance.getTemplate() instanceof InstanceDeltaLayer) {
				// Null text content is passed, so the deltaLayer element serves only as a marker.
				addElement(document, instanceElement, "deltaLayer", null);
			} else {
				instanceElement.appendChild(createTemplateElement(document, instance.getTemplate()));
			}
		} else {
			// Without structure, only the template ID is written; instance.getTemplate() must then
			// be non-null for the ID to be read.
			addElement(document, instanceElement, "templateID", instance.getTemplate().getID()
					.toString());
		}
		// The child is created first and then filled, so it is present even if the template has no
		// nodes.
		Element instanceElementData = addElement(document, instanceElement, "elementInstanceData");
		fillInstanceElementData(document, instanceElementData, instance);
		if (instance.getSupportedPlugins().size() > 0) {
			instanceElement.appendChild(createPluginDataContainerElement(document, NS, instance));
		}
		if (instance.getUserAttributes().size() > 0) {
			instanceElement.appendChild(createUserAttributesElement(document, NS, instance
					.getUserAttributes()));
		}
		if (instanceStatus != null) {
			instanceElement.appendChild(createInstanceStatusElement(document, instanceStatus));
		}
		// The parent EBP reference links this instance to the process instance that started it;
		// false is passed on to the inherited helper.
		if (instance.getParentEBPReference() != null) {
			instanceElement.appendChild(createEBPInstanceReferenceElement(document, NS, instance
					.getParentEBPReference(), false));
		}
		return instanceElement;
	}

	/**
	 * Creates the executable instance element.
	 * 
	 * @param document
	 *          the document
	 * @param instance
	 *          the instance
	 * @param structure
	 *          the template structure to store, or null to store only the id of
	 *          the template
	 * @param instanceStatus
	 *          (can be null) the status of the instance
	 * @return the executable instance element
	 */
	static Element createExecutableInstanceElement(Document document, ExecutableInstance instance,
			Template structure, InstanceStatus instanceStatus) {
		// Exports an executable instance. Unlike the plain instance, the structure to store is
		// passed in separately instead of being read from the instance, and runtime data is
		// written as one instanceNodeData element per node holding everything for that node.
		Element instanceElement = document.createElementNS(NS, "executableInstance");
		instanceElement.setAttributeNS(null, "id", instance.getID().toString());
		instanceElement.setAttributeNS(null, "logID", instance.getLogID().toString());
		instanceElement.setAttributeNS(null, "version", "3");

		addElement(document, instanceElement, "name", instance.getName());
		addElement(document, instanceElement, "baseTemplateID", instance.getBaseTemplateID().toString());
		addElement(document, instanceElement, "creationTime", Long.toString(instance.getCreationTime()));
		addElement(document, instanceElement, "isModified", Boolean.toString(instance.isModified()));
		// Null structure means storing only the template ID; a delta layer structure is written as
		// an empty marker, like in the plain instance export.
		if (structure != null) {
			if (structure instanceof InstanceDeltaLayer) {
				addElement(document, instanceElement, "deltaLayer", null);
			} else {
				instanceElement.appendChild(createTemplateElement(document, structure));
			}
		} else {
			// The ID is taken from the instance's own template, not from the structure parameter,
			// which is null here.
			addElement(document, instanceElement, "templateID", instance.getTemplate().getID().toString());
		}

		// Supervisor Agent ----------------------------------
		Element supervisorAgentElement = addElement(document, instanceElement, "supervisorAgent");
		fillQualifiedAgentElement(document, NS, supervisorAgentElement, instance.getSupervisorAgent(), false);

		// Initiator Agent ----------------------------------
		Element initiatorAgentElement = addElement(document, instanceElement, "initiatorAgent");
		fillQualifiedAgentElement(document, NS, initiatorAgentElement, instance.getInitiatorAgent(), false);

		if (instance.getParentEBPReference() != null) {
			instanceElement.appendChild(createEBPInstanceReferenceElement(document, NS, instance
					.getParentEBPReference(), false));
		}

		// Instance state listener URIs are written under the termination callback element name;
		// null or empty arrays produce no element.
		URI[] instanceTerminationCallback = instance.getInstanceStateListener();
		if (instanceTerminationCallback != null && instanceTerminationCallback.length > 0) {
			instanceElement.appendChild(createURIArrayElement(document, NS, instanceTerminationCallback,
					"instanceTerminationCallback", false));
		}

		// Nodes come from the instance's own template, even when a different structure was written
		// above, and are sorted so the per-node data has a fixed order.
		Collection<Node> sortedNodes = NodeComparator.getSortedNodes(instance.getTemplate().getNodes());
		Iterator<Node> it = sortedNodes.iterator();
		while (it.hasNext()) {
			Node node = it.next();
			Element instanceElementData = addElement(document, instanceElement, "instanceNodeData");
			fillExecutableInstanceElementData(document, instanceElementData, instance, node.getID());
		}

		if (instance.getSupportedPlugins().size() > 0) {
			instanceElement.appendChild(createPluginDataContainerElement(document, NS, instance));
		}
		if (instance.getUserAttributes().size() > 0) {
			instanceElement.appendChild(createUserAttributesElement(document, NS, instance
					.getUserAttributes()));
		}
		if (instanceStatus != null) {
			instanceElement.appendChild(createInstanceStatusElement(document, instanceStatus));
		}
		return instanceElement;
	}

	/**
	 * Writes migration and execution status, each with the name of its enum constant and its date
	 * as a long; the comments are optional and written only when non-null.
	 */
	static Element createInstanceStatusElement(Document document, InstanceStatus instanceStatus) {
		Element instanceStatusElement = document.createElementNS(NS, "instanceStatus");
		addElement(document, instanceStatusElement, "migrationStatus", instanceStatus
				.getMigrationStatus().name());
		addElement(document, instanceStatusElement, "migrationStatusDate", Long
				.toString(instanceStatus.getMigrationStatusDate()));
		if (instanceStatus.getMigrationStatusComment() != null) {
			addElement(document, instanceStatusElement, "migrationStatusComment", instanceStatus
					.getMigrationStatusComment());
		}
		addElement(document, instanceStatusElement, "executionStatus", instanceStatus
				.getExecutionStatus().name());
		addElement(document, instanceStatusElement, "executionStatusDate", Long
				.toString(instanceStatus.getExecutionStatusDate()));
		if (instanceStatus.getExecutionStatusComment() != null) {
			addElement(document, instanceStatusElement, "executionStatusComment", instanceStatus
					.getExecutionStatusComment());
		}
		return instanceStatusElement;
	}

	/**
	 * Writes node runtime data in three separate passes over the same sorted nodes: first node
	 * state for each node, then agent data for nodes with a performing agent, then lightweight
	 * process instance IDs. Each kind of data is therefore grouped together instead of interleaved
	 * by node.
	 */
	private static void fillInstanceElementData(Document document, Element instanceElementData,
			Instance instance) {
		Collection<Node> sortedNodes = NodeComparator.getSortedNodes(instance.getTemplate().getNodes());
		for (Node node : sortedNodes) {
			int nodeID = node.getID();
			Element nodeInstDataElement = createInstanceNodeDataElement(document, instance, nodeID);
			instanceElementData.appendChild(nodeInstDataElement);
		}
		// Only nodes that already have a performing agent get an activityInstanceData element.
		for (Node node : sortedNodes) {
			int nodeID = node.getID();
			if (instance.getPerformingAgent(nodeID) != null) {
				Element activityInstDataElement = createInstanceActivityDataElement(document, instance,
						nodeID);
				instanceElementData.appendChild(activityInstDataElement);
			}
		}
		// Only nodes whose executable business process is a LightWeightProcess can have
		// lightweight process instances, so other nodes are skipped.
		for (Node node : sortedNodes) {
			int nodeID = node.getID();
			int iteration = instance.getNodeIteration(nodeID);
			if (node.getExecutableBusinessProcess() != null
					&& node.getExecutableBusinessProcess() instanceof LightWeightProcess) {
				// Iterations are counted from 0 to the current iteration inclusive: with iteration
				// 2 the loop checks 0, 1 and 2. An iteration below 0 runs no loop at all.
				for (int i = 0; iteration >= i; i++) {
					List<UUID> currIt = instance.getNodeLWPInstanceID(nodeID, i);
					// Iterations with a null or empty ID list are skipped, so only iterations that
					// started instances are written.
					if (null != currIt && 0 < currIt.size()) {
						Element lightWeightInstDataElement = createInstanceLwpElement(document, instance,
								nodeID, i);
						instanceElementData.appendChild(lightWeightInstDataElement);
					}
				}
			}
		}
	}

	/**
	 * Writes everything for one node of an executable instance into the given element: state,
	 * iteration, optional execution mode, lightweight process instance IDs per iteration,
	 * performing agent, enquiries and assigned runtime managers. Called once per node with a fresh
	 * element.
	 */
	private static void fillExecutableInstanceElementData(Document document, Element instanceElementData,
			ExecutableInstance instance, int nodeID) {

		int iteration = instance.getNodeIteration(nodeID);
		instanceElementData.setAttributeNS(null, "nodeID", "n" + nodeID);
		addElement(document, instanceElementData, "nodeState", instance.getNodeState(nodeID).toString());
		addElement(document, instanceElementData, "iteration", Integer.toString(iteration));

		if (instance.getExecutionMode(nodeID) != null) {
			addElement(document, instanceElementData, "executionMode", instance.getExecutionMode(nodeID)
					.toString());
		}
		// One lwpInstanceData child per instance ID, each tagged with its iteration; iteration 1
		// with two IDs gives two children with iteration="1".
		for (int i = 0; iteration >= i; i++) {
			List<UUID> currIt = instance.getNodeLWPInstanceID(nodeID, i);
			if (null != currIt && 0 < currIt.size()) {
				for (UUID instanceId : currIt) {
					Element e = addElement(document, instanceElementData, "lwpInstanceData", instanceId
							.toString());
					e.setAttributeNS(null, "iteration", Integer.toString(i));
				}
			}
		}
		if (instance.getPerformingAgent(nodeID) != null) {
			Element qaElement = addElement(document, instanceElementData, "performingAgent");
			fillQualifiedAgentElement(document, NS, qaElement, instance.getPerformingAgent(nodeID),
					false);
		}
		// Each current enquiry gets its own currentEnquiries element; the size check only avoids
		// the loop when there is none.
		if (instance.getCurrentEnquiries(nodeID).size() > 0) {
			for (Enquiry enq : instance.getCurrentEnquiries(nodeID)) {
				Element enqElement = addElement(document, instanceElementData, "currentEnquiries");
				fillEnquiryElement(document, enqElement, enq);
			}
		}
		// At most one replied enquiry is stored per node, written separately from the open ones.
		if (instance.getRepliedEnquiry(nodeID) != null) {
			Element enqElement = addElement(document, instanceElementData, "repliedEnquiry");
			fillEnquiryElement(document, enqElement, instance.getRepliedEnquiry(nodeID));
		}
		// Runtime manager URIs are written only when the array is non-null and non-empty.
		URI[] runtimeManager = instance.getAssignedRuntimeManager(nodeID);
		if (runtimeManager != null && runtimeManager.length > 0) {
			instanceElementData.appendChild(createURIArrayElement(document, NS, runtimeManager,
					"runtimeManager", false));
		}
	}

	/**
	 * Writes an enquiry's originator, each recipient in its own recipients element, the question,
	 * and the optional reply and replier. Agents are written with the true flag here, unlike the
	 * node and instance agents above.
	 */
	private static void fillEnquiryElement(Document document, Element enqElement, Enquiry enq) {

		Element origElement = addElement(document, enqElement, "originator");
		fillQualifiedAgentElement(document, NS, origElement, enq.getOriginator(), true);
		for (QualifiedAgent recipient : enq.getRecipients()) {
			Element recElement = addElement(document, enqElement, "recipients");
			fillQualifiedAgentElement(document, NS, recElement, recipient, true);
		}
		addElement(document, enqElement, "question", enq.getQuestion());
		if (enq.getReply() != null) {
			addElement(document, enqElement, "reply", enq.getReply());
		}
		if (enq.getReplier() != null) {
			Element replElement = addElement(document, enqElement, "replier");
			fillQualifiedAgentElement(document, NS, replElement, enq.getReplier(), true);
		}
	}

	/**
	 * State and iteration are always written; the execution mode only when set. The nodeID
	 * attribute uses the n prefix.
	 */
	private static Element createInstanceNodeDataElement(Document document, Instance instance, int nodeID) {
		Element nodeInstDataElement = document.createElementNS(NS, "nodeInstanceData");
		nodeInstDataElement.setAttributeNS(null, "nodeID", "n" + nodeID);
		addElement(document, nodeInstDataElement, "nodeState", instance.getNodeState(nodeID).toString());
		addElement(document, nodeInstDataElement, "iteration", Integer.toString(instance
				.getNodeIteration(nodeID)));
		if (instance.getExecutionMode(nodeID) != null) {
			addElement(document, nodeInstDataElement, "executionMode", instance.getExecutionMode(nodeID)
					.toString());
		}
		return nodeInstDataElement;
	}

	/**
	 * Called only for nodes with a performing agent, which is written as activityAgent.
	 */
	private static Element createInstanceActivityDataElement(Document document, Instance instance,
			int nodeID) {
		Element activityInstDataElement = document.createElementNS(NS, "activityInstanceData");
		activityInstDataElement.setAttributeNS(null, "nodeID", "n" + nodeID);
		Element activityAgentElement = addElement(document, activityInstDataElement, "activityAgent");
		fillQualifiedAgentElement(document, NS, activityAgentElement, instance
				.getPerformingAgent(nodeID), false);
		return activityInstDataElement;
	}

	/**
	 * Writes all lightweight process instance IDs of one node and iteration; the caller has
	 * already checked that the list is non-null and non-empty.
	 */
	private static Element createInstanceLwpElement(Document document, Instance instance, int nodeID,
			int iteration) {
		Element lwpInstElement = document.createElementNS(NS, "lwpInstanceData");
		lwpInstElement.setAttributeNS(null, "nodeID", "n" + nodeID);
		lwpInstElement.setAttributeNS(null, "iteration", Integer.toString(iteration));
		for (UUID instanceID : instance.getNodeLWPInstanceID(nodeID, iteration)) {
			addElement(document, lwpInstElement, "instanceID", instanceID.toString());
		}
		return lwpInstElement;
	}

	/**
	 * Returns the given parameters sorted by the parameter comparator.
	 * 
	 * @param parameters
	 *          the parameters to sort
	 * @return the sorted parameters
	 */
	private static Set<ProcessModelParameter> sortedParameters(
			Collection<ProcessModelParameter> parameters) {

		// The TreeSet uses ParameterComparator for order and equality, so parameters that compare
		// equal collapse to one, and the result is a fresh set that can be iterated safely.
		TreeSet<ProcessModelParameter> params = new TreeSet<ProcessModelParameter>(
				new ParameterComparator());
		params.addAll(parameters);
		return params;
	}

	/**
	 * this method creates a Element that includes all template locks from the template lock map.
	 * 
	 * @param document
	 *            the document
	 * @param locks
	 *            the lock map
	 * @return the root element of the lock document
	 */
	public static Element createTemplateLocksElement(Document document, Map<UUID, LockDescription> locks) {
		// Writes one templateLock per map entry with the template ID, lock count and locking
		// agent. Children follow the map's iteration order, which is unsorted for an unordered
		// map.
		Element root = document.createElementNS(NS, "templateLocks");
		root.setAttributeNS(null, "version", "1");
		for (Entry<UUID, LockDescription> entry : locks.entrySet()) {
			Element child = document.createElementNS(NS, "templateLock");
			addElement(document, child, "templateID", entry.getKey().toString());
			addElement(document, child, "lockCount", Integer.toString(entry.getValue().getLockCount()));
			Element qa = document.createElementNS(NS, "lockingAgent");
			fillQualifiedAgentElement(document, NS, qa, entry.getValue().getAgent(), true);
			child.appendChild(qa);
			root.appendChild(child);
		}
		return root;
	}

	/**
	 * this method creates a Element that includes all instance locks from the instance lock map.
	 * 
	 * @param document
	 *            the document
	 * @param locks
	 *            the lock map
	 * @return the root element of the lock document
	 */
	public static Element createInstanceLocksElement(Document document, Map<UUID, LockDescription> locks) {
		// Same layout as the template locks, keyed by instance ID instead of template ID.
		Element root = document.createElementNS(NS, "instanceLocks");
		root.setAttributeNS(null, "version", "1");
		for (Entry<UUID, LockDescription> entry : locks.entrySet()) {
			Element child = document.createElementNS(NS, "instanceLock");
			addElement(document, child, "instanceID", entry.getKey().toString());
			addElement(document, child, "lockCount", Integer.toString(entry.getValue().getLockCount()));
			Element qa = document.createElementNS(NS, "lockingAgent");
			fillQualifiedAgentElement(document, NS, qa, entry.getValue().getAgent(), true);
			child.appendChild(qa);
			root.appendChild(child);
		}
		return root;
	}

	/**
	 * this method creates a Element that includes all embedded template mappings from the mapping map.
	 * 
	 * @param document
	 *            the document
	 * @param mapping
	 *            the mapping map
	 * @return the root element of the mapping document
	 */
	public static Element createEmbeddedTemplateMappingElement(Document document, Map<UUID, UUID> mapping) {
		// The map's key is the embedded template and its value the parent, so the entry order is
		// reversed when written: parentTemplateID comes from the value and embeddedTemplateID from
		// the key.
		Element root = document.createElementNS(NS, "embeddedTemplateMappings");
		root.setAttributeNS(null, "version", "1");
		for (Entry<UUID, UUID> entry : mapping.entrySet()) {
			Element child = document.createElementNS(NS, "embeddedTemplateMapping");
			addElement(document, child, "parentTemplateID", entry.getValue().toString());
			addElement(document, child, "embeddedTemplateID", entry.getKey().toString());
			root.appendChild(child);
		}
		return root;
	}

	/**
	 * this method creates a Element that includes all base template mappings from the mapping map.
	 * 
	 * @param document
	 *            the document
	 * @param mapping
	 *            the mapping map
	 * @return the root element of the mapping document
	 */
	public static Element createBaseTemplateMappingElement(Document document, Map<UUID, UUID> mapping) {
		// Each entry maps a template ID (key) to its base template ID (value).
		Element root = document.createElementNS(NS, "baseTemplateMappings");
		root.setAttributeNS(null, "version", "1");
		for (Entry<UUID, UUID> entry : mapping.entrySet()) {
			Element child = document.createElementNS(NS, "baseTemplateMapping");
			addElement(document, child, "templateID", entry.getKey().toString());
			addElement(document, child, "baseTemplateID", entry.getValue().toString());
			root.appendChild(child);
		}
		return root;
	}

	/**
	 * this method creates a Element that includes all adhoc variant mappings from the mapping map.
	 * 
	 * @param document
	 *            the document
	 * @param mapping
	 *            the mapping map
	 * @return the root element of the mapping document
	 */
	public static Element createAdhocTemplateMappingElement(Document document, Map<UUID, UUID> mapping) {
		// The instance ID is optional: a null map value writes the mapping with only the template
		// ID.
		Element root = document.createElementNS(NS, "adhocTemplateMappings");
		root.setAttributeNS(null, "version", "1");
		for (Entry<UUID, UUID> entry : mapping.entrySet()) {
			Element child = document.createElementNS(NS, "adhocTemplateMapping");
			addElement(document, child, "templateID", entry.getKey().toString());
			if (entry.getValue() != null) {
				addElement(document, child, "instanceID", entry.getValue().toString());
			}
			root.appendChild(child);
		}
		return root;
	}

	// ################################################################################
	// ####################### Convenience Methods ####################################
	// ################################################################################

	private static Element addElement(Document document, Element parent, String type) {
		// These overloads fix the namespace so callers here never pass it; each one delegates to
		// the inherited helper of the same name.
		return addElement(document, NS, parent, type);
	}

	private static Element addElement(Document document, Element parent, String type, String textContent) {
		return addElement(document, NS, parent, type, textContent);
	}

	private static Element addElement(
			Document document,
			Element parent,
			String type,
			String textContent,
			ActivityModelEntityType entityType) {
		return addElement(document, NS, parent, type, textContent, entityType);
	}

	/**
	 * Writes one processType per item with its name and root template ID, taken directly from the
	 * items' fields; the set's iteration order decides the child order.
	 */
	public static Element createProcessTypesElement(Document document, Set<SerialisableProcessType> items) {
		Element root = document.createElementNS(NS, "processTypes");
		root.setAttributeNS(null, "version", "1");
		for (SerialisableProcessType item : items) {
			Element child = document.createElementNS(NS, "processType");
			addElement(document, child, "name", item.typeName);
			addElement(document, child, "rootTemplateID", item.rootID.toString());
			root.appendChild(child);
		}
		return root;
	}

	/**
	 * Writes one templateInformation per map entry. The parent template ID is optional; the
	 * timestamps, internal version and child ID list are always written, and the childTemplateIDs
	 * element appears even when the list is empty.
	 */
	public static Element createTemplateInformationsElement(
			Document document,
			Map<UUID, TemplateInformation> items) {
		Element root = document.createElementNS(NS, "templateInformations");
		root.setAttributeNS(null, "version", "1");
		for (Entry<UUID, TemplateInformation> entry : items.entrySet()) {
			Element child = document.createElementNS(NS, "templateInformation");
			addElement(document, child, "templateID", entry.getKey().toString());
			if (entry.getValue().parentTemplateID != null) {
				addElement(document, child, "parentTemplateID", entry.getValue().parentTemplateID.toString());
			}
			addElement(document, child, "creationTime", Long.toString(entry.getValue().creationTime));
			addElement(document, child, "modificationTime", Long.toString(entry.getValue().modificationTime));
			addElement(document, child, "internalVersion", entry.getValue().internalVersion);
			Element childIDs = document.createElementNS(NS, "childTemplateIDs");
			for (UUID id : entry.getValue().childTemplateIDs) {
				addElement(document, childIDs, "uuid", id.toString());
			}
			child.appendChild(childIDs);
			// Each URI array becomes its own processManagers element, so two deployments with two
			// URIs each yield two elements of two processManagerURI children.
			for (URI[] uris : entry.getValue().deployedProcessManagers) {
				Element processManagers = document.createElementNS(NS, "processManagers");
				for (URI uri : uris) {
					addElement(document, processManagers, "processManagerURI", uri.toString());
				}
				child.appendChild(processManagers);
			}
			root.appendChild(child);
		}
		return root;
	}
}
