package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.DataElementProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Deletes two border nodes the user has specified
 */
public class DeleteBorderNodes {

	/*
	 * Allows us to maintain a list of DataElements. In contrast to a Pair we even provide additional
	 * information regarding the class at this level.
	 */
	private static class DataElementUpdate {
		final DataElement dataElement;
		final DataElementProperties property;

		public DataElementUpdate(DataElement dataElement, DataElementProperties property) {
			this.dataElement = dataElement;
			this.property = property;
		}
	}

	protected static final Logger logger = LoggerTools.getLogger(DeleteBorderNodes.class);
	private static final String CHECK_ID = "Delete Border Nodes";

	/**
	 * Calculates if the deletion is possible
	 * 
	 * @param template the process template
	 * @param split    the split node
	 * @param join     the join node
	 * @return applicability
	 */
	public static boolean isPossible(Template template, Node split, Node join) {
		return isPossible(template, split, join, null);
	}

	/**
	 * Calculates if the deletion is possible and provides a {@link CheckReport}
	 * 
	 * @param template    the {@link Template}
	 * @param split       the split node
	 * @param join        the join node
	 * @param checkReport the report
	 * @return applicability
	 */
	public static boolean isPossible(Template template, Node split, Node join, CheckReport checkReport) {
		if (!enoughParameter(split, join, template, checkReport)) {
			return false;
		}
		// Only AND, XOR, deferred XOR splits and start-loop nodes can open a block that this
		// operation removes.
		if (ProcessConstants.NodeType.NT_AND_SPLIT != template.getNodeType(split.getID())
				&& ProcessConstants.NodeType.NT_XOR_SPLIT != template.getNodeType(split.getID())
				&& ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT != template.getNodeType(split.getID())
				&& ProcessConstants.NodeType.NT_STARTLOOP != template.getNodeType(split.getID())) {
			// Type of the node is neither a split nor a startloop
			if (checkReport != null) {
				URI[] affectedElements = {
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), split, "NodeType"), };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
						CheckReport.ResultType.FAILURE, affectedElements,
						"ChangeOp.NodeNotTypeLoopStart",
						GlobalMessagesLoader.getProvider(), split);
			}
			return false;
		}
		// Only AND or XOR joins and end-loop nodes are accepted as the closing border. The
		// deferred XOR split has no separate join type in this list.
		if (!template.getNodeType(join.getID()).equals(ProcessConstants.NodeType.NT_AND_JOIN)
				&& !template.getNodeType(join.getID()).equals(ProcessConstants.NodeType.NT_XOR_JOIN)
				&& !template.getNodeType(join.getID()).equals(ProcessConstants.NodeType.NT_ENDLOOP)) {
			// Type of the node is neither a join nor an endloop
			if (checkReport != null) {
				URI[] affectedElements = {
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), join, "NodeType"), };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
						CheckReport.ResultType.FAILURE, affectedElements,
						"ChangeOp.NodeNotTypeLoopEnd",
						GlobalMessagesLoader.getProvider(), join);
			}
			return false;
		}
		// Both nodes must bound the same block. Comparing node IDs with != works because they are
		// primitive ints.
		if (template.getNodeCorrespondingBlockNodeID(split.getID()) != join.getID()) {
			// Split and join node are not corresponding to each other
			if (checkReport != null) {
				URI[] affectedElements = {
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), split),
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), join) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
						CheckReport.ResultType.FAILURE, affectedElements,
						"ChangeOp.SplitAndJoinNodeAreNotCorresponding",
						GlobalMessagesLoader.getProvider(), split, join);
			}
			return false;
		}
		// The split must have exactly one control successor, so removing it leaves a single path
		// to reconnect. A split with several branches, or with none, is rejected.
		if (template.getSuccByEdgeType(split.getID(), ProcessConstants.EdgeType.ET_CONTROL).length != 1) {
			if (checkReport != null) {
				URI[] affectedElements = {
						ProcessElementIdentifierTools.getBranchIdentifier(checkReport.getBase(), split, join) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
						CheckReport.ResultType.FAILURE, affectedElements,
						"ChangeOp.DelegationNotPossible",
						GlobalMessagesLoader.getProvider(), split, join);
			}
			return false;
		}
		return true;
	}

	/**
	 * Calculates if the deletion is possible for the instance
	 * 
	 * @param instance the instance
	 * @param split    the split node
	 * @param join     the join node
	 * @return applicability
	 */
	public static boolean isPossible(ChangeableInstance instance, Node split, Node join) {
		return isPossible(instance, split, join, null);
	}

	/**
	 * Calculates if the deletion is possible for the instance and provides a
	 * {@link CheckReport}
	 * 
	 * @param instance    the instance
	 * @param split       the split node
	 * @param join        the join node
	 * @param checkReport the report
	 * @return applicability
	 */
	public static boolean isPossible(ChangeableInstance instance, Node split, Node join, CheckReport checkReport) {
		// Validation runs against the instance's template. The template-level checks are applied
		// last, after the join-state check.
		if (!enoughParameter(split, join, instance.getTemplate(), checkReport)) {
			return false;
		}
		// The join must not have started yet. Only the activated, activated-suppressed and
		// not-activated states allow the change, and any other state is reported together with the
		// actual value.
		if (instance
				.getNodeState(join.getID()) != ProcessConstants.NodeState.NS_ACTIVATED
				&& instance
						.getNodeState(join.getID()) != ProcessConstants.NodeState.NS_ACTIVATED_SUPPR
				&& instance
						.getNodeState(join.getID()) != ProcessConstants.NodeState.NS_NOT_ACTIVATED) {
			// state of join node is false
			if (checkReport != null) {
				URI[] affectedElements = {
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), join, "NodeState"), };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
						CheckReport.ResultType.FAILURE, affectedElements,
						"ChangeOp.JoinNodeFalseState",
						GlobalMessagesLoader.getProvider(), join, NonLocalisedString.nonLoc(instance
								.getNodeState(join.getID())));
			}
			return false;
		}

		Template template = instance.getTemplate();
		return isPossible(template, split, join, checkReport);
	}

	/**
	 * Deletes the nodes
	 * 
	 * @param session    token
	 * @param template   the template
	 * @param split      the split node
	 * @param join       the join node
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, Node split,
			Node join) {
		performOperation(session, template, split, join, null);
	}

	/**
	 * Deletes the nodes and performs updates
	 * 
	 * @param session    token
	 * @param template   the template
	 * @param split      the split node
	 * @param join       the join node
	 * @param updateManager  the update manager (can be <code>null</code>)
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, Node split, Node join,
			UpdateManager updateManager) {

		// The cast selects the protected overload that handles templates and instances alike.
		performOperation(session, (ChangePrimitives)template, split, join, updateManager);
	}

	/**
	 * Deletes the nodes
	 * 
	 * @param session    token
	 * @param instance   the instance
	 * @param split      the split node
	 * @param join       the join node
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, Node split,
			Node join) {
		performOperation(session, instance, split, join, null);
	}

	/**
	 * Deletes the nodes and performs updates
	 * 
	 * @param session    token
	 * @param instance   the instance
	 * @param split      the split node
	 * @param join       the join node
	 * @param updateManager  the update manager (can be <code>null</code>)
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, Node split,
			Node join, UpdateManager updateManager) {
		
		// The cast selects the protected overload that handles templates and instances alike.
		performOperation(session, (ChangePrimitives)instance, split, join, updateManager);
	}
	
	/**
	 * Internal implementation of the <code>performOperation</code> methods.
	 * 
	 * @param session    token
	 * @param processGraph   the instance or template
	 * @param split      the split node
	 * @param join       the join node
	 * @param updateManager  the update manager (can be <code>null</code>)
	 */
	protected static void performOperation(SessionToken session, ChangePrimitives processGraph, Node split,
			Node join, UpdateManager updateManager) {
		
		Template template;
		// Both node reads and the DeleteNode calls work on processGraph, but the structure is
		// queried from a Template. For an instance this is the template it exposes.
		if(processGraph instanceof ChangeableInstance) {
			template = ((ChangeableInstance) processGraph).getTemplate();
		} else {
			template = (ChangeableTemplate) processGraph;
		}
		// Branch ID, split node ID, the direct control neighbours and the edge test are read
		// before either DeleteNode call, because after deletion the border nodes no longer exist
		// in the template and these values cannot be queried.
		int branchID = template.getNodeBranchID(split.getID());
		int splitNodeID = template.getNodeSplitNodeID(split.getID());
		int[] splitSucc = template.getSuccByEdgeType(split.getID(), ProcessConstants.EdgeType.ET_CONTROL);
		int[] joinPred = template.getPredByEdgeType(join.getID(), ProcessConstants.EdgeType.ET_CONTROL);

		boolean nodesExist = false;
		// When no control edge joins split and join directly, the block still has inner nodes that
		// need the old branch ID and split node ID. When the block is empty, nothing lies between
		// the two nodes once they are removed.
		if (template.getEdge(split.getID(), join.getID(),
				ProcessConstants.EdgeType.ET_CONTROL) == null) {
			nodesExist = true;
		}

		int[] allPred1 = new int[0];
		int[] allSucc1 = new int[0];
		List<DataElementUpdate> dataElementChanges = new ArrayList<>();
		int[] allPred2 = new int[0];
		int[] allSucc2 = new int[0];

		// All neighbour and data-element lookups happen before the deletion, and the events are
		// fired only after it. The lists are left empty when no update manager is given, so the
		// firing loops below do nothing.
		if (updateManager != null) {

			allPred1 = template.getPredByEdgeType(split.getID(),
					ProcessConstants.EdgeType.ET_CONTROL,
					ProcessConstants.EdgeType.ET_SYNC);
			allSucc1 = template.getSuccByEdgeType(join.getID(),
					ProcessConstants.EdgeType.ET_CONTROL,
					ProcessConstants.EdgeType.ET_SYNC);

			// collect data elements and their possible data element users
			for (ActivityConstants.AccessType accessType : ActivityConstants.AccessType.values()) {
				DataElementProperties prop;
				switch (accessType) {
					case READ:
						prop = DataElementProperties.DE_READERS;
						break;
					case WRITE:
						prop = DataElementProperties.DE_WRITERS;
						break;
					case SYSTEM_READ:
						prop = DataElementProperties.DE_SYSTEM_READERS;
						break;
					case SYSTEM_WRITE:
						prop = DataElementProperties.DE_SYSTEM_WRITERS;
						break;
					default:
						throw new AssertionError("An unknown access type was found!");
				}
				// A data element used by both border nodes is added once for each of them, so it
				// may receive the same property-change event more than once.
				for (int accessedDataElement : template.getDataElementsForNode(split.getID(), accessType)) {
					dataElementChanges.add(new DataElementUpdate(template.getDataElement(accessedDataElement), prop));
				}
				for (int accessedDataElement : template.getDataElementsForNode(join.getID(), accessType)) {
					dataElementChanges.add(new DataElementUpdate(template.getDataElement(accessedDataElement), prop));
				}
			}

			// Inner neighbours exist only when the block is not empty. In that case the join's
			// predecessors and the split's successors also lose an edge to a deleted node.
			if (nodesExist) {
				allPred2 = template.getPredByEdgeType(join.getID(),
						ProcessConstants.EdgeType.ET_CONTROL,
						ProcessConstants.EdgeType.ET_SYNC);
				allSucc2 = template.getSuccByEdgeType(split.getID(),
						ProcessConstants.EdgeType.ET_CONTROL,
						ProcessConstants.EdgeType.ET_SYNC);
			}
		}

		logger.info("calling ChangeOperation DeleteNode");
		// The node type is passed as fetched from the template while the node still exists. The
		// split is deleted before the join, and each call has no update manager, so all events are
		// fired once at the end.
		DeleteNode.performOperation(session, processGraph, split, template.getNodeType(split.getID()), null);
		logger.info("calling ChangeOperation DeleteNode");
		DeleteNode.performOperation(session, processGraph, join, template.getNodeType(join.getID()), null);

		if (nodesExist) {
			logger.info("calling set branch id");
			processGraph
					.setBranchID(splitSucc[0], joinPred[0], false, branchID);
			logger.info("calling set split node id");
			processGraph.setSplitNodeID(splitSucc[0], joinPred[0], splitNodeID);
		}

		// By this point allPred1 and allSucc1 are nodes outside the block. Their out-edges and
		// in-edges now lead to the reconnected graph rather than to the deleted border nodes.
		if (updateManager != null) {

			for (int pred1 : allPred1) {
				updateManager.firePropertyChange(
						template.getNode(pred1),
						UpdateManager.NodeProperties.NODE_OUT_EDGES);
			}
			for (int succ1 : allSucc1) {
				updateManager.firePropertyChange(
						template.getNode(succ1),
						UpdateManager.NodeProperties.NODE_IN_EDGES);
			}

			for (DataElementUpdate update : dataElementChanges) {
				updateManager.firePropertyChange(update.dataElement, update.property);
			}

			if (nodesExist) {
				for (int succ2 : allSucc2) {
					updateManager.firePropertyChange(
							template.getNode(succ2),
							UpdateManager.NodeProperties.NODE_IN_EDGES);
				}
				for (int pred2 : allPred2) {
					updateManager.firePropertyChange(
							template.getNode(pred2),
							UpdateManager.NodeProperties.NODE_OUT_EDGES);
				}
			}
		}
	}

	/**
	 * Validates the input
	 * 
	 * @param split       the split node
	 * @param join        the join node
	 * @param template    the template which has to contain both nodes
	 * @param checkReport the report (can be <code>null</code>)
	 * @return whether both nodes are given and contained in the template
	 */
	private static boolean enoughParameter(Node split, Node join, Template template, CheckReport checkReport) {
		// Null nodes are reported without affected elements, since there is no node to identify.
		if (split == null || join == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
						CheckReport.ResultType.FAILURE, new URI[0],
						"ChangeOp.StartAndEndLoopIsNeeded",
						GlobalMessagesLoader.getProvider());
			}
			return false;
		}
		// Both nodes must belong to the given template. A node from another graph fails here
		// before any type lookup.
		if (template.getNode(split.getID()) == null || template.getNode(join.getID()) == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
						CheckReport.ResultType.FAILURE, new URI[0],
						"ChangeOp.TemplateNotContainsBorderNodes",
						GlobalMessagesLoader.getProvider());
			}
			return false;
		}
		return true;
	}
}
