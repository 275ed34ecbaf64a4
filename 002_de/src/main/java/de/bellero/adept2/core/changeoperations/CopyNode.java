/*
 * Checks whether a normal node of a source process graph (template or instance) can be copied into
 * a target graph between a predecessor and successor, and performs that copy. The isPossible
 * overloads run the shared existence checks in enoughParameter, then the node-type and
 * control-edge checks, plus a successor-state check for instances, and add a failure entry only
 * when a CheckReport is given. The performOperation overloads all reach the protected
 * ChangePrimitives version. It resolves both templates, inserts the node through InsertNode,
 * copies disabled connectors and, when both templates share an ID, rebuilds data edges.
 * performOperation runs none of the isPossible checks itself.
 */
package de.bellero.adept2.core.changeoperations;

import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;
import java.util.Iterator;
import java.util.Map.Entry;

import nl.GlobalMessagesLoader;

public class CopyNode {

	private static final String MY_INSTANCE_NAME = "CopyNode";
	/**
	 * Check identifier attached to every report entry written by this class.
	 */
	private static final String CHECK_ID = "Copy Node";

	/**
	 * Passes a null report, so a failure only yields false and nothing is recorded.
	 */
	public static boolean isPossible(Template sourceTemplate, Template targetTemplate, int nodeToCopyID, int predID, int succID) {
		return isPossible(sourceTemplate, targetTemplate, nodeToCopyID, predID, succID, null);
	}

	public static boolean isPossible(Template sourceTemplate, Template targetTemplate, int nodeToCopyID, int predID,
			int succID, CheckReport checkReport) {
		// Runs first because the later steps call getNodeType and getNode and build identifiers
		// from nodes whose existence this guarantees.
		if (!enoughParameter(sourceTemplate, targetTemplate, nodeToCopyID, predID, succID, checkReport))
			return false;

		NodeType nodeType = sourceTemplate.getNodeType(nodeToCopyID);
		if (nodeType != NodeType.NT_NORMAL) {
			if (checkReport != null) {
				Node node = sourceTemplate.getNode(nodeToCopyID);
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
						"ChangeOp.CopyingNodeFalseType", GlobalMessagesLoader.getProvider(), node, nonLoc(nodeType));
			}
			return false;
		}

		// The copy is placed on a direct control edge from predID to succID in the target, so an
		// edge of another type or in the reverse direction fails here.
		if (targetTemplate.getEdge(predID, succID, EdgeType.ET_CONTROL) == null) {
			if (checkReport != null) {
				Node succNode = targetTemplate.getNode(succID);
				Node predNode = targetTemplate.getNode(predID);
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), predNode),
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succNode) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
						"ChangeOp.InsertionNotAllowed", GlobalMessagesLoader.getProvider(), succNode, predNode);
			}
			return false;
		}

		return true;
	}

	public static boolean isPossible(ChangeableInstance sourceInstance, Instance targetInstance, int nodeToCopyID, int predID,
			int succID) {
		return isPossible(sourceInstance, targetInstance, nodeToCopyID, predID, succID, null);
	}

	public static boolean isPossible(ChangeableInstance sourceInstance, Instance targetInstance, int nodeToCopyID, int predID,
			int succID, CheckReport checkReport) {
		Template sourceTemplate = sourceInstance.getTemplate();
		Template targetTemplate = targetInstance.getTemplate();
		if (!enoughParameter(sourceTemplate, targetTemplate, nodeToCopyID, predID, succID, checkReport)) {
			return false;
		}

		// The successor must be NS_ACTIVATED, NS_ACTIVATED_SUPPR or NS_NOT_ACTIVATED. For example,
		// with NS_NOT_ACTIVATED the first operand is true but the second, !(true), is false, so
		// the check passes. Any other state makes both operands true and fails.
		if ((!((targetInstance.getNodeState(succID) == NodeState.NS_ACTIVATED)
				|| (targetInstance.getNodeState(succID) == NodeState.NS_ACTIVATED_SUPPR))
				&& !(targetInstance.getNodeState(succID) == NodeState.NS_NOT_ACTIVATED))) {
			if (checkReport != null) {
				Node succNode = targetTemplate.getNode(succID);
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succNode) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
						"ChangeOp.StatesOfNode", GlobalMessagesLoader.getProvider(), succNode,
						nonLoc(targetInstance.getNodeState(succID)));
			}
			return false;
		}

		// The template checks follow the state check, so enoughParameter runs a second time here.
		return isPossible(sourceTemplate, targetTemplate, nodeToCopyID, predID, succID, checkReport);
	}

	public static boolean isValidNodeToCopy(ChangeableInstance instance, int nodeToCopyID, CheckReport checkReport) {
		return isValidNodeToCopy(instance.getTemplate(), nodeToCopyID, checkReport);
	}

	/**
	 * Same node existence and NT_NORMAL checks as isPossible, without the predecessor, successor
	 * or edge checks.
	 */
	public static boolean isValidNodeToCopy(Template template, int nodeToCopyID, CheckReport checkReport) {

		if (template.getNode(nodeToCopyID) == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[] {},
						"ChangeOp.SourceTemplateNotContainNode", GlobalMessagesLoader.getProvider(), nonLoc(nodeToCopyID));
			}
			return false;
		}

		NodeType nodeType = template.getNodeType(nodeToCopyID);
		if (nodeType != NodeType.NT_NORMAL) {
			if (checkReport != null) {
				Node node = template.getNode(nodeToCopyID);
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
						"ChangeOp.CopyingNodeFalseType", GlobalMessagesLoader.getProvider(), node, nonLoc(nodeType));
			}
			return false;
		}

		return true;
	}

	public static int performOperation(SessionToken session, ChangeableTemplate sourceTemplate,
			ChangeableTemplate targetTemplate, int nodeToCopyID, int predID, int succID) {
		return performOperation(session, sourceTemplate, targetTemplate, nodeToCopyID, predID, succID, (UpdateManager) null);
	}

	public static int performOperation(SessionToken session, ChangeableTemplate sourceTemplate,
			ChangeableTemplate targetTemplate, int nodeToCopyID, int predID, int succID, UpdateManager updateManager) {
		// Casting to ChangePrimitives routes the call to the protected implementation rather than
		// back to this overload.
		return performOperation(session, (ChangePrimitives) sourceTemplate, (ChangePrimitives) targetTemplate, nodeToCopyID, predID,
				succID, updateManager);
	}

	public static int performOperation(SessionToken session, ChangeableInstance sourceInstance,
			ChangeableInstance targetInstance, int nodeToCopyID, int predID, int succID) {
		return performOperation(session, sourceInstance, targetInstance, nodeToCopyID, predID, succID, (UpdateManager) null);
	}

	public static int performOperation(SessionToken session, ChangeableInstance sourceInstance,
			ChangeableInstance targetInstance, int nodeToCopyID, int predID, int succID, UpdateManager updateManager) {

		// The copy is inserted first; the successor's state is adjusted afterwards using the
		// predecessor's state in the changed instance.
		int nodeID = performOperation(session, (ChangePrimitives) sourceInstance, (ChangePrimitives) targetInstance, nodeToCopyID,
				predID, succID, updateManager);

		// When the predecessor is already NS_COMPLETED or NS_ENQUIRED, the successor is set to
		// NS_NOT_ACTIVATED. A state-change event is fired only if an update manager was supplied.
		if ((targetInstance.getNodeState(predID) == NodeState.NS_COMPLETED)
				|| (targetInstance.getNodeState(predID) == NodeState.NS_ENQUIRED)) {
			targetInstance.setNodeState(succID, NodeState.NS_NOT_ACTIVATED);
			if (updateManager != null)
				ChangeOperationTools.fireNodeStateChangedEvent(updateManager, targetInstance,
						targetInstance.getTemplate().getNode(succID));
		}

		return nodeID;
	}

	/**
	 * Performs the copy node operation.
	 * 
	 * @param session
	 * 
	 * @param sourceProcessGraph
	 * @param targetProcessGraph
	 * @param nodeToCopyID
	 * @param predID
	 * @param succID
	 * @param updateManager
	 * @return the new node id
	 */
	protected static int performOperation(SessionToken session, ChangePrimitives sourceProcessGraph,
			ChangePrimitives targetProcessGraph, int nodeToCopyID, int predID, int succID, UpdateManager updateManager) {
		// An instance contributes its template. Any other ChangePrimitives is cast to
		// ChangeableTemplate, so a graph of neither kind throws ClassCastException.
		Template sourceTemplate;
		if (sourceProcessGraph instanceof ChangeableInstance) {
			sourceTemplate = ((ChangeableInstance) sourceProcessGraph).getTemplate();
		} else {
			sourceTemplate = (ChangeableTemplate) sourceProcessGraph;
		}
		Template targetTemplate;
		if (targetProcessGraph instanceof ChangeableInstance) {
			targetTemplate = ((ChangeableInstance) targetProcessGraph).getTemplate();
		} else {
			targetTemplate = (ChangeableTemplate) targetProcessGraph;
		}

		// Source, predecessor and successor nodes are read before the insertion changes the target
		// graph.
		Node sourceNode = sourceTemplate.getNode(nodeToCopyID);
		Node predNode = targetTemplate.getNode(predID);
		Node succNode = targetTemplate.getNode(succID);
		Node targetNode;
		// The InsertNode overload is chosen from the source graph's kind, and the target graph is
		// cast to that same kind.
		if (sourceProcessGraph instanceof ChangeableInstance) {
			ChangeableInstance changeableInstance = (ChangeableInstance) targetProcessGraph;
			targetNode = InsertNode.performOperation(session, changeableInstance, sourceNode, predNode, succNode, updateManager);
		} else {
			ChangeableTemplate changeableTemplate = (ChangeableTemplate) targetProcessGraph;
			targetNode = InsertNode.performOperation(session, changeableTemplate, sourceNode, predNode, succNode, updateManager);
		}

		// Disabled connectors are copied for every access type, keeping each connector ID but
		// attaching it to the new node's ID.
		for (AccessType accessType : AccessType.values()) {
			for (int connectorID : sourceTemplate.getDisabledConnectors(nodeToCopyID, accessType)) {
				targetProcessGraph.addDisabledConnector(targetNode.getID(), connectorID);
			}
		}

		// Data edges are rebuilt only when source and target templates have the same ID; a copy
		// into another template gets no data edges.
		if (sourceTemplate.getID().equals(targetTemplate.getID())) {
			// If we copy a node inside one template, there might also be data edges from the source
			// node to copy. If so, we also need to insert data edges from the target node.
			for (AccessType accessType : AccessType.activityRelatedValues()) {

				// A source node with an executable business process is wired per connector through
				// its parameters. Otherwise each data element of the source node is wired by
				// access type alone.
				if (sourceNode.getExecutableBusinessProcess() != null) {

					// The new node's connector mapping goes from parameter name to connector ID.
					// Each connector ID is then used to find the data element that the source node
					// has on that connector.
					Iterator<Entry<String, Integer>> itParams = targetNode.getConnectorMapping(accessType).entrySet()
							.iterator();

					while (itParams.hasNext()) {

						Entry<String, Integer> item = itParams.next();
						ProcessModelParameter param = targetNode.getExecutableBusinessProcess().getParameter(item.getKey(),
								accessType);

						DataElement dataElement = sourceTemplate.getDataElement(nodeToCopyID, item.getValue());

						// skip connectors without a data element at the source node
						if (dataElement != null) {
							InsertDataEdge.performOperation(session, targetProcessGraph, targetNode, dataElement, param,
									item.getValue(), accessType, updateManager);
						}

					}

				} else { // node without executable business process

					// Every data element the source node uses for this access type gets a plain
					// data edge, with no parameter or connector.
					for (int dataElementID : sourceTemplate.getDataElementsForNode(nodeToCopyID, accessType)) {
						DataElement dataElement = sourceTemplate.getDataElement(dataElementID);

						InsertDataEdge.performOperation(session, targetProcessGraph, targetNode, dataElement, accessType,
								updateManager);
					}
				}

			}
			// System-related access types are always wired through the connector mapping, whether
			// or not the node has an executable business process.
			for (AccessType accessType : AccessType.systemRelatedValues()) {

				Iterator<Entry<String, Integer>> itParams = targetNode.getConnectorMapping(accessType).entrySet().iterator();

				while (itParams.hasNext()) {

					Entry<String, Integer> item = itParams.next();

					// The parameter comes from the new node's system parameters rather than from a
					// business process.
					ProcessModelParameter param = targetNode.getSystemParameter(item.getKey(), accessType);

					DataElement dataElement = sourceTemplate.getDataElement(nodeToCopyID, item.getValue());

					// skip connectors without a data element at the source node
					if (dataElement != null) {
						InsertDataEdge.performOperation(session, targetProcessGraph, targetNode, dataElement, param,
								item.getValue(), accessType, updateManager);
					}
				}
			}
		}

		// The caller receives the ID assigned by InsertNode, not nodeToCopyID.
		return targetNode.getID();
	}

	/**
	 * Checks that the source node exists and that both predecessor and successor exist in the
	 * target. A failure is reported with an empty affected-elements array because some node can't
	 * be identified.
	 */
	private static boolean enoughParameter(Template sourceTemplate, Template targetTemplate, int nodeToCopyID, int predID,
			int succID, CheckReport checkReport) {
		if (sourceTemplate.getNode(nodeToCopyID) == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[] {},
						"ChangeOp.SourceTemplateNotContainNode", GlobalMessagesLoader.getProvider(), nonLoc(nodeToCopyID));
			}
			return false;
		}
		// One entry covers a missing predecessor, a missing successor, or both, and names both
		// IDs.
		if ((targetTemplate.getNode(predID) == null) || (targetTemplate.getNode(succID) == null)) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[] {},
						"ChangeOp.TemplateNotContainNodes", GlobalMessagesLoader.getProvider(), nonLoc(predID),
						nonLoc(succID));
			}
			return false;
		}
		return true;
	}

}
