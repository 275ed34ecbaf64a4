package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

public class InsertNode {

	private static final String MY_INSTANCE_NAME = "InsertNode";

	protected static final Logger logger = LoggerTools.getLogger(InsertNode.class);

	private static final String CHECK_ID = "Insert Node";

	/*************************************************************************/
	/********************** Checks if the change is possible *****************/
	/*************************************************************************/

	/**
	 * Performs the checks, if it's possible to insert a node between pred and
	 * succ.
	 * 
	 * @param template
	 *            the original template of the instance
	 * @param pred
	 *            the predecessor node of the new node (inserted)
	 * @param succ
	 *            the successor node of the new node (inserted)
	 * @return true if the node could be placed between pred and succ false if
	 *         the node could not be placed between pred and succ
	 */
	public static boolean isPossible(Template template, Node pred, Node succ) {
		return isPossible(template, pred, succ, null);
	}

	/**
	 * Performs the checks, if it's possible to insert a node between pred and
	 * succ.
	 * 
	 * @param template
	 *            the original template of the instance
	 * @param pred
	 *            the predecessor node of the new node (inserted)
	 * @param succ
	 *            the successor node of the new node (inserted)
	 * @param checkReport
	 *            the check report to add problems to
	 * @return true if the node could be placed between pred and succ false if
	 *         the node could not be placed between pred and succ If there is a
	 *         problem checkReport will contain the problem description.
	 */
	public static boolean isPossible(Template template, Node pred, Node succ, CheckReport checkReport) {
		// Answers true only if a direct control edge goes from pred to succ; edges of any other
		// type do not count.
		boolean possible = false;
		// testing if there is all possible data there
		if (!enoughParameter(pred, succ, template, checkReport))
			return false;

		// find the control edge between pred and succ
		Edge predSucc = template.getEdge(pred.getID(), succ.getID(), ProcessConstants.EdgeType.ET_CONTROL);

		// there is a control edge between pred and succ
		if (predSucc != null) {
			possible = true;
		} else if (checkReport != null) {
			// there is no control edge between pred and succ
			URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred),
					ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ) };
			// The message gets succ first and then pred, while affectedElements lists pred first
			// and then succ.
			LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.InsertionBetwSuccAndPredNodeNotAllowed",
					GlobalMessagesLoader.getProvider(), succ, pred);

		}
		return possible;
	}

	/**
	 * Performs the checks, if it's possible to insert a node between pred and
	 * succ.
	 * 
	 * @param instance
	 *            the instance to be changed
	 * @param pred
	 *            the predecessor node of the new node (inserted)
	 * @param succ
	 *            the successor node of the new node (inserted)
	 * @return true if the node could be placed between pred and succ false if
	 *         the node could not be placed between pred and succ
	 */
	public static boolean isPossible(Instance instance, Node pred, Node succ) {
		return isPossible(instance, pred, succ, null);
	}

	/**
	 * Performs the checks, if it's possible to insert a node between pred and
	 * succ.
	 * 
	 * @param instance
	 *            the instance to be changed
	 * @param pred
	 *            the predecessor node of the new node (inserted)
	 * @param succ
	 *            the successor node of the new node (inserted)
	 * @param checkReport the check report to add problems to
	 * @return true if the node could be placed between pred and succ false if
	 *         the node could not be placed between pred and succ If there is a
	 *         problem checkReport will contain the problem description.
	 */
	public static boolean isPossible(Instance instance, Node pred, Node succ, CheckReport checkReport) {
		// testing if the instance is changeable
		if (!(instance instanceof ChangeableInstance)) {
			if (checkReport != null) {
				URI[] affectedElements = new URI[] { checkReport.getBase() };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.InstanceNotOfTypeChangeableInstance",
						GlobalMessagesLoader.getProvider(),
						NonLocalisedString.nonLoc(instance.getClass()));
			}
			return false;
		}

		// testing if there is all possible data there
		if (!enoughParameter(pred, succ, instance.getTemplate(), checkReport))
			return false;

		// testing if the successor node is in the state NS_ACTIVATED or
		// NS_ACTIVATED_SUPPR or NS_NOT_ACTIVATED
		ProcessConstants.NodeState succState = instance.getNodeState(succ.getID());
		if ((succState != ProcessConstants.NodeState.NS_ACTIVATED) && (succState != ProcessConstants.NodeState.NS_ACTIVATED_SUPPR)
				&& (succState != ProcessConstants.NodeState.NS_NOT_ACTIVATED)) {
			if (checkReport != null) {
				// successor node has wrong state to be changed
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred),
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.SuccessorNodeFalseState", GlobalMessagesLoader.getProvider(), succ,
						NonLocalisedString.nonLoc(instance.getNodeState(succ.getID())));
			}
			return false;
		}

		// getting the template
		Template template = instance.getTemplate();

		// The instance checks are added on top of the template check, which still needs a direct
		// control edge between pred and succ.
		return isPossible(template, pred, succ, checkReport);
	}

	/*************************************************************************/
	/***************** The Insert Node Operation (Two Nodes) *****************/
	/*************************************************************************/

	/**
	 * Realization of InsertNode on template. A new node is created by means of
	 * the createSimpleNodeObject method and inserted, using the
	 * ChangePrimitives. To insert a given node see "performOperation" with 5
	 * parameters.
	 * 
	 * @param session
	 *            the session
	 * @param template
	 *            the template to change
	 * @param pred
	 *            the predecessor node
	 * @param succ
	 *            the successor node
	 * @return the new node
	 */
	public static Node performOperation(SessionToken session, ChangeableTemplate template, Node pred, Node succ) {
		// A null tempNode makes a new simple node; a null update manager means no events are
		// fired. The node type defaults to normal.
		return performOperation(session, template, null, pred, succ, null);
	}

	/**
	 * Realization of InsertNode on template. This changeoperation inserts a new
	 * node into an existing templates graph.
	 * 
	 * @param session
	 *            the session
	 * @param template
	 *            the template to change
	 * @param tempNode
	 *            the node to add
	 * @param pred
	 *            the predecessor node
	 * @param succ
	 *            the successor node
	 * @return the new node
	 */
	public static Node performOperation(SessionToken session, ChangeableTemplate template, Node tempNode, Node pred, Node succ) {
		return performOperation(session, template, tempNode, pred, succ, null);
	}

	/**
	 * Realization of InsertNode on template. A new node is created by means of
	 * the createSimpleNodeObject method and inserted, using the
	 * ChangePrimitives. To insert a given node see "performOperation" with 6
	 * parameters.
	 * 
	 * @param session
	 *            the session
	 * @param template
	 *            the template to change
	 * @param pred
	 *            the predecessor node
	 * @param succ
	 *            the successor node
	 * @param updateManager
	 *            the update manager to store the views affected of the change
	 * @return the new node
	 */
	public static Node performOperation(SessionToken session, ChangeableTemplate template, Node pred, Node succ, UpdateManager updateManager) {
		return performOperation(session, template, null, pred, succ, ProcessConstants.NodeType.NT_NORMAL, updateManager);
	}

	/**
	 * Realization of InsertNode on template. This changeoperation inserts a new
	 * node into an existing templates graph.
	 * 
	 * @param session
	 *            the session
	 * @param template
	 *            the template to change
	 * @param tempNode
	 *            the node to add
	 * @param pred
	 *            the predecessor node
	 * @param succ
	 *            the successor node
	 * @param updateManager
	 *            the update manager to store the views affected of the change
	 * @return the new node
	 */
	public static Node performOperation(SessionToken session, ChangeableTemplate template, Node tempNode, Node pred, Node succ, UpdateManager updateManager) {
		return performOperation(session, template, tempNode, pred, succ, ProcessConstants.NodeType.NT_NORMAL, updateManager);
	}

	/**
	 * Realization of InsertNode on template. This changeoperation inserts a new
	 * node into an existing templates graph.
	 * 
	 * @param session
	 *            the session
	 * @param template
	 *            the template to change
	 * @param tempNode
	 *            the node to add
	 * @param pred
	 *            the predecessor node
	 * @param succ
	 *            the successor node
	 * @param type
	 *            the node type
	 * @param updateManager
	 *            the update manager to store the views affected of the change
	 * @return the new node
	 */
	protected static Node performOperation(SessionToken session, ChangeableTemplate template, Node tempNode, Node pred, Node succ, ProcessConstants.NodeType type,
			UpdateManager updateManager) {
		// forward to abstract implementation
		return performOperation(session, (ChangePrimitives) template, tempNode, pred, succ, type, updateManager);
	}

	/**
	 * Realization of InsertNode on instance. A new node is created by means of
	 * the createSimpleNodeObject method and inserted, using the
	 * ChangePrimitives. To insert a given node see "performOperation" with 5
	 * parameters.
	 * 
	 * @param session
	 *            the session
	 * @param instance
	 *            the instance to change
	 * @param pred
	 *            the predecessor node
	 * @param succ
	 *            the successor node
	 * @return the new node
	 */
	public static Node performOperation(SessionToken session, ChangeableInstance instance, Node pred, Node succ) {
		return performOperation(session, instance, null, pred, succ, null);
	}

	/**
	 * Realization of InsertNode on instance. This changeoperation inserts a new
	 * node into an existing instances graph.
	 * 
	 * @param session
	 *            the session
	 * @param instance
	 *            the instance to change
	 * @param tempNode
	 *            the node to add
	 * @param pred
	 *            the predecessor node
	 * @param succ
	 *            the successor node
	 * @return the new node
	 */
	public static Node performOperation(SessionToken session, ChangeableInstance instance, Node tempNode, Node pred, Node succ) {
		return performOperation(session, instance, tempNode, pred, succ, null);
	}

	/**
	 * Realization of InsertNode on instance. A new node is created by means of
	 * the createSimpleNodeObject method and inserted, using the
	 * ChangePrimitives. To insert a given node see "performOperation" with 6
	 * parameters.
	 * 
	 * @param session
	 *            the session
	 * @param instance
	 *            the instance to change
	 * @param pred
	 *            the predecessor node
	 * @param succ
	 *            the successor node
	 * @param updateManager
	 *            the update manager to store the views affected of the change
	 * @return the new node
	 */
	public static Node performOperation(SessionToken session, ChangeableInstance instance, Node pred, Node succ, UpdateManager updateManager) {
		return performOperation(session, instance, null, pred, succ, ProcessConstants.NodeType.NT_NORMAL, updateManager);
	}

	/**
	 * Realization of InsertNode on instance. This changeoperation inserts a new
	 * node into an existing instances graph.
	 * 
	 * @param session
	 *            the session
	 * @param instance
	 *            the instance to change
	 * @param tempNode
	 *            the node to add
	 * @param pred
	 *            the predecessor node
	 * @param succ
	 *            the successor node
	 * @param updateManager
	 *            the update manager to store the views affected of the change
	 * @return the new node
	 */
	public static Node performOperation(SessionToken session, ChangeableInstance instance, Node tempNode, Node pred, Node succ, UpdateManager updateManager) {
		return performOperation(session, instance, tempNode, pred, succ, ProcessConstants.NodeType.NT_NORMAL, updateManager);
	}

	/**
	 * Realization of InsertNode on instance. This changeoperation inserts a new
	 * node into an existing instances graph.
	 * 
	 * @param session
	 *            the session
	 * @param instance
	 *            the instance to change
	 * @param tempNode
	 *            the node to add
	 * @param pred
	 *            the predecessor node
	 * @param succ
	 *            the successor node
	 * @param type
	 *            the node type
	 * @param updateManager
	 *            the update manager to store the views affected of the change
	 * @return the new node
	 */
	protected static Node performOperation(SessionToken session, ChangeableInstance instance, Node tempNode, Node pred, Node succ, ProcessConstants.NodeType type,
			UpdateManager updateManager) {
		// forward to abstract implementation
		Node newNode = performOperation(session, (ChangePrimitives) instance, tempNode, pred, succ, type, updateManager);

		// reset state of successor node
		if ((instance.getNodeState(pred.getID()) == ProcessConstants.NodeState.NS_COMPLETED) || (instance.getNodeState(pred.getID()) == ProcessConstants.NodeState.NS_ENQUIRED)) {
			instance.setNodeState(succ.getID(), ProcessConstants.NodeState.NS_NOT_ACTIVATED);

			// fire change event (since the node state is changed)
			if (updateManager != null) {
				ChangeOperationTools.fireNodeStateChangedEvent(updateManager, instance, succ);
			}
		}
		return newNode;
	}

	/*************************************************************************/
	/******************************** Abstract Implementation ****************/
	/*************************************************************************/

	/**
	 * INTERNAL USE ONLY: Realization of InsertNode on processGraph.
	 * 
	 * @param session
	 * @param processGraph
	 * @param pred
	 * @param succ
	 * @param type
	 * @param updateManager
	 * 
	 * @return the new node
	 */
	protected static Node performOperation(SessionToken session, ChangePrimitives processGraph, Node pred, Node succ, ProcessConstants.NodeType type, UpdateManager updateManager) {
		return performOperation(session, processGraph, null, pred, succ, type, updateManager);
	}

	/**
	 * INTERNAL USE ONLY: Realization of InsertNode on processGraph.
	 * 
	 * @param session
	 * @param processGraph
	 * @param tempNode
	 * @param pred
	 * @param succ
	 * @param type
	 * @param updateManager
	 * 
	 * @return the new node
	 */
	protected static Node performOperation(SessionToken session, ChangePrimitives processGraph, Node tempNode, Node pred, Node succ, ProcessConstants.NodeType type,
			UpdateManager updateManager) {
		Template template;
		// For an instance the edge lookup and the split/branch queries below go to its template,
		// while all writes go through processGraph; so the template must already reflect addNode,
		// removeEdge and addEdge when getNodeCorrespondingBlockNodeID and the other reads are
		// made.
		if (processGraph instanceof ChangeableInstance)
			template = ((ChangeableInstance) processGraph).getTemplate();
		else
			template = (ChangeableTemplate) processGraph;

		// create a new Node
		Node newNode;
		if (tempNode != null)
			newNode = tempNode;
		else
			newNode = ChangeOperationTools.createSimpleNodeObject(session);

		// add node via the change primitives
		logger.info("calling ChangePrimitive addNode");
		// The returned node is kept rather than tempNode, because all later IDs are taken from the
		// node that addNode hands back.
		newNode = processGraph.addNode(newNode);

		// save new node type
		processGraph.setNodeType(newNode.getID(), type);

		// get old edge and remove it
		Edge oldEdge = template.getEdge(pred.getID(), succ.getID(), ProcessConstants.EdgeType.ET_CONTROL);
		logger.info("calling ChangePrimitive removeEdge");
		processGraph.removeEdge(pred.getID(), succ.getID(), ProcessConstants.EdgeType.ET_CONTROL);

		// create the two new edges
		ProcessModelFactory pmf;
		try {
			// A missing process model factory is rethrown unchecked, so none of the
			// performOperation variants declare a checked exception. By the time this runs the
			// node has already been added and the old edge removed.
			pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
		} catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}

		// The edge from pred to the new node takes over the edge code and user attributes of the
		// removed edge, so whatever pred attached to that edge now sits on the edge into the new
		// node.
		Edge predEdge = pmf.createEdge(oldEdge.getType(), oldEdge.getEdgeCode(), oldEdge.getUserAttributes());
		Edge succEdge;
		// The edge leaving a new XOR split or loop end starts with edge code 0; every other node
		// type gets Long value -2147483648, the same number as Integer.MIN_VALUE.
		if ((ProcessConstants.NodeType.NT_XOR_SPLIT == type) || (ProcessConstants.NodeType.NT_ENDLOOP == type))
			succEdge = pmf.createEdge(oldEdge.getType(), 0L, null);
		else
			succEdge = pmf.createEdge(oldEdge.getType(), -2147483648L, null);

		// call addedge for the two edges (pred-new;new-succ)
		logger.info("calling ChangePrimitive addEdge (2x)");
		processGraph.addEdge(pred.getID(), newNode.getID(), predEdge);
		processGraph.addEdge(newNode.getID(), succ.getID(), succEdge);

		// calculate branch/blockID for new node and store it

		boolean newIDNecessary = true;

		// if pred is a split or start node (and, xor, deferred xor, loop,
		// flow), pred becomes the split node of the new node; otherwise the
		// new node takes split node and branch ID of pred
		if ((ProcessConstants.NodeType.NT_AND_SPLIT == template.getNodeType(pred.getID()))
				|| (ProcessConstants.NodeType.NT_XOR_SPLIT == template.getNodeType(pred.getID()))
				|| (ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == template.getNodeType(pred.getID()))
				|| (ProcessConstants.NodeType.NT_STARTLOOP == template.getNodeType(pred.getID()))
				|| (ProcessConstants.NodeType.NT_STARTFLOW == template.getNodeType(pred.getID())))
		{
			// Set SplitID
			processGraph.setSplitNodeID(newNode.getID(), newNode.getID(), pred.getID());
			// Set Branch ID
			if (template.getNodeCorrespondingBlockNodeID(pred.getID()) == succ.getID()) {
				// pred and succ are the two ends of one block, so the new node opens a branch of
				// its own: newIDNecessary stays true and Integer.MIN_VALUE is passed in place of
				// an existing branch ID.
				processGraph.setBranchID(newNode.getID(), newNode.getID(), newIDNecessary, Integer.MIN_VALUE);
			} else {
				newIDNecessary = false;
				// succ still lies inside pred's block, so the new node reuses the branch ID of
				// succ instead of getting a new one.
				processGraph.setBranchID(newNode.getID(), newNode.getID(), newIDNecessary, template.getNodeBranchID(succ.getID()));
			}
		} else {
			// pred is not a split or start node, so the new node joins pred's branch and takes
			// over its split node and branch ID.
			newIDNecessary = false;
			// Set SplitID
			processGraph.setSplitNodeID(newNode.getID(), newNode.getID(), template.getNodeSplitNodeID(pred.getID()));
			// Set Branch ID
			processGraph.setBranchID(newNode.getID(), newNode.getID(), newIDNecessary, template.getNodeBranchID(pred.getID()));
		}

		// fire change event
		if (updateManager != null) {
			updateManager.firePropertyChange(pred, UpdateManager.NodeProperties.NODE_OUT_EDGES);
			updateManager.firePropertyChange(succ, UpdateManager.NodeProperties.NODE_IN_EDGES);
		}

		return newNode;
	}

	/*************************************************************************/
	/******************************** Utilities ******************************/
	/*************************************************************************/

	/**
	 * Auxiliary method, testing if all necessary data is there.
	 * 
	 * @param pred
	 *            the predecessor node of the new node (inserted)
	 * @param succ
	 *            the successor node of the new node (inserted)
	 * @param template
	 *            the original template of the instance
	 * @param checkReport
	 *            the check report to add problems to
	 * @return true if the method got enough parameter, false otherwise
	 */
	private static boolean enoughParameter(Node pred, Node succ, Template template, CheckReport checkReport) {
		// testing if pred and succ are given
		if ((pred == null) || (succ == null)) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[] {}, "ChangeOp.NotEnoughNodesPredAndSuccNodesAreNeeded",
						GlobalMessagesLoader.getProvider());
			}
			return false;
		}
		// testing if pred and succ are in the Template
		if ((template.getNode(pred.getID()) == null) || (template.getNode(succ.getID()) == null)) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[] {}, "ChangeOp.TemplateNotContainPredSuccNodes",
						GlobalMessagesLoader.getProvider(),
						pred, succ);
			}
			return false;
		}
		return true;
	}
}
