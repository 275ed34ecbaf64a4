package de.bellero.adept2.core.changeoperations;

import static de.bellero.adept2.model.globals.ProcessConstants.EdgeType.ET_CONTROL;
import static de.bellero.adept2.model.globals.ProcessConstants.EdgeType.ET_LOOP;
import static de.bellero.adept2.model.globals.ProcessConstants.EdgeType.ET_SYNC;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.BlockType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * ChangeOperation for surrounding a block with a new start node and a new end
 * node.<br>
 * {@link CreateSurroundingBlock} is used for all create block change operations.
 * The kind of the block (AND, OR, deferred XOR, loop) is selected by the
 * {@link BlockType}.
 */
public class CreateSurroundingBlock
{
   /**
    * logger of this CO
    */
   protected static final Logger logger = LoggerTools.getLogger(CreateSurroundingBlock.class);

   private static final String MY_INSTANCE_NAME = "CreateSurroundingBlock";

   private static final String CHECK_ID = "Create Surrounding Block. Type: ";

   /**
    * Checks if the change operation can be performed on the given
    * {@link de.bellero.adept2.model.processmodel.Template}.
    * 
    * @param template the template to check with
    * @param first the first node of the block
    * @param last the last node of the block
    * @param type the {@link BlockType} to insert an surrounding block
    * @return true if the change operation can be performed, false if it can't.
    */
   public static boolean isPossible(Template template, Node first, Node last, BlockType type)
   {
      return isPossible(template, first, last, type, null);
   }

   /**
    * Checks if the change operation can be performed on the given
    * {@link de.bellero.adept2.model.processmodel.Template}.
    * 
    * @param template the template to check with
    * @param first the first node of the block
    * @param last the last node of the block
    * @param type the {@link BlockType} to insert an surrounding block
    * @param checkReport if the returned value is false the checkPrecondition
    *            description is added to the checkReport
    * @return true if the change operation can be performed, false if it can't.
    */
   public static boolean isPossible(Template template, Node first, Node last, BlockType type, CheckReport checkReport)
   {
      // The report ID includes the block type so entries of different block kinds can be told
      // apart.
      String check_ID = CHECK_ID + type.toString();
      // Check that both nodes are given and contained in the template
      if (!enoughParameter(first, last, template, checkReport)) return false;

      // Virtual begin or end and the anchor node(last nodes together virtual) can not be deleted and
      // also not used as first or last node
      if (template.getNodeType(first.getID()).equals(NodeType.NT_STARTFLOW)
            || template.getNodeType(last.getID()).equals(NodeType.NT_ENDFLOW)
            || template.getNodeType(first.getID()).equals(NodeType.NT_ENDFLOW)
            || template.getNodeType(last.getID()).equals(NodeType.NT_STARTFLOW))
      {
         if (checkReport != null)
         {
            URI[] affectedElements = {
                  ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), first, "NodeType"),
                  ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), last, "NodeType") };
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, check_ID, ResultType.FAILURE, affectedElements,
                  "ChangeOp.SelectedNodeFalseType", GlobalMessagesLoader.getProvider(), first, last);
         }
         return false;
      }

      // if first and last are different nodes
      if (first.getID() != last.getID())
      {
         // Last must be reachable from first via control edges; otherwise the area between them
         // would not form a sequence that can be surrounded.
         if (!template.isTransPredOf(last.getID(), first.getID(), EdgeType.ET_CONTROL))
         {
            if (checkReport != null)
            {
               URI[] affectedElements = {
                     ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), first),
                     ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), last) };
               LocalisedCheckReport.addLocalisedReportEntry(checkReport, check_ID, ResultType.FAILURE,
                     affectedElements, "ChangeOp.StartElementMustBeAPredecessor",
                     GlobalMessagesLoader.getProvider(), first, last);
            }
            return false;
         }
         // if first and last are in the same branch (Adept2 requirement)
         if (template.getNodeBranchID(first.getID()) != template.getNodeBranchID(last.getID()))
         {
            if (checkReport != null)
            {
               URI[] affectedElements = {
                     ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), first, "branchID"),
                     ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), last, "branchID") };
               LocalisedCheckReport.addLocalisedReportEntry(checkReport, check_ID, ResultType.FAILURE,
                     affectedElements, "ChangeOp.SelectedNodesSameBranch", GlobalMessagesLoader.getProvider(), first,
                     last);
            }
            return false;
         }
      }

      // The area may not start with a join or end loop node, nor end with a split or start loop
      // node, because the surrounded area would then cut an existing block open.
      if ((NodeType.NT_AND_JOIN == template.getNodeType(first.getID())
            || NodeType.NT_XOR_JOIN == template.getNodeType(first.getID())
            || NodeType.NT_ENDLOOP == template.getNodeType(first.getID())
            || NodeType.NT_AND_SPLIT == template.getNodeType(last.getID())
            || NodeType.NT_XOR_SPLIT == template.getNodeType(last.getID())
            || NodeType.NT_DFRD_XOR_SPLIT == template.getNodeType(last.getID()) || NodeType.NT_STARTLOOP == template
            .getNodeType(last.getID())))
      {
         if (checkReport != null)
         {
            URI[] affectedElements = {
                  ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), first, "NodeType"),
                  ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), last, "NodeType") };
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, check_ID, ResultType.FAILURE, affectedElements,
                  "ChangeOp.SurroundingBlockFalseType", GlobalMessagesLoader.getProvider(), first, last);
         }
         return false;
      }
      // A loop must not contain sync edges inside the area, since a repeated loop body could not
      // satisfy such edges again.
      if (type.equals(BlockType.LOOP_BLOCK))
      {
         int[] nodesWithSyncEdges =
               ProcessModelTools.nodesWithSyncEdgesInArea(template, first.getID(), last.getID(), false);
         if (nodesWithSyncEdges.length != 0)
         {
            if (checkReport != null)
            {
               List<URI> affectedElements = new LinkedList<URI>();

               affectedElements.add(ProcessElementIdentifierTools.getBlockIdentifier(checkReport.getBase(), first,
                     last));
               for (int nodeID : nodesWithSyncEdges)
               {
                  // Each sync edge leaving a node in the area is reported so the user can see
                  // which edges block the loop.
                  for (int succID : template.getSuccByEdgeType(nodeID, ET_SYNC))
                  {
                     affectedElements.add(ProcessElementIdentifierTools.getEdgeIdentifier(checkReport.getBase(),
                           template.getNode(nodeID), template.getNode(succID), ET_SYNC));
                  }

               }

               LocalisedCheckReport.addLocalisedReportEntry(checkReport, check_ID, ResultType.FAILURE,
                     affectedElements.toArray(new URI[affectedElements.size()]),
                     "ChangeOp.ViolationOfAdeptMetaModel", GlobalMessagesLoader.getProvider(), first, last);
            }
            return false;
         }
      }


      return true;
   }

   /**
    * Checks if the change operation can be performed on the given
    * {@link de.bellero.adept2.model.processmodel.Instance}.
    * 
    * @param instance the instance to check with
    * @param first the first node of the block
    * @param last the last node of the block
    * @param type the {@link BlockType} to insert an surrounding block
    * @return true if the change operation can be performed, false if it can't.
    */
   public static boolean isPossible(ChangeableInstance instance, Node first, Node last, BlockType type)
   {
      return isPossible(instance, first, last, type, null);
   }

   /**
    * Checks if the change operation can be performed on the given
    * {@link de.bellero.adept2.model.processmodel.Instance}.
    * 
    * @param instance the instance to check with
    * @param first the first node of the block
    * @param last the last node of the block
    * @param type the {@link BlockType} to insert an surrounding block
    * @param checkReport if the returned value is false the checkPrecondition
    *            description is added to the checkReport
    * @return true if the change operation can be performed, false if it can't.
    */
   public static boolean isPossible(ChangeableInstance instance, Node first, Node last, BlockType type,
         CheckReport checkReport)
   {
      // The instance can only be checked against nodes that its own template contains.
      if (!enoughParameter(first, last, instance.getTemplate(), checkReport)) return false;

      // If an AND block or loop block is surrounding, the successors of last have to be
      // activated or activatedSuppr or NotActivated
      if (type == BlockType.AND_BLOCK || type == BlockType.LOOP_BLOCK)
      {
         Template template = instance.getTemplate();
         int[] succs = template.getSuccByEdgeType(last.getID(), ET_CONTROL);
         for (int succ : succs)
         {
            if (instance.getNodeState(succ) == NodeState.NS_ACTIVATED
                  || instance.getNodeState(succ) == NodeState.NS_ACTIVATED_SUPPR
                  || instance.getNodeState(succ) == NodeState.NS_NOT_ACTIVATED)
               continue; // Its enableState
            else
            {
               if (checkReport != null)
               {
                  Node succNode = template.getNode(succ);
                  URI[] affectedElements = {
                        ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succNode, "NodeState") };
                  LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
                        affectedElements, "ChangeOp.SuccNodeFalseState", GlobalMessagesLoader.getProvider(), succNode,
                        NonLocalisedString.nonLoc(instance.getNodeState(succ)));
               }
               return false;
            }
         }
      }
      else
      {
         // otherwise the first node has to be activated or activatedSuppr or NotActivated
         if (!(instance.getNodeState(first.getID()) == NodeState.NS_ACTIVATED || instance.getNodeState(first.getID()) == NodeState.NS_ACTIVATED_SUPPR)
               && !(instance.getNodeState(first.getID()) == NodeState.NS_NOT_ACTIVATED))
         {
            if (checkReport != null)
            {
               URI[] affectedElements = {
                     ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), first, "NodeState") };
               LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
                     affectedElements, "ChangeOp.FirstNodeFalseState", GlobalMessagesLoader.getProvider(), first,
                     NonLocalisedString.nonLoc(instance.getNodeState(first.getID())));
            }
            return false;
         }
      }

      // The instance checks only add state conditions; the structural checks of the template
      // always apply as well.
      Template template = instance.getTemplate();
      return isPossible(template, first, last, type, checkReport);
   }

   /**
    * Performes the change operation on the given {@link ChangeableTemplate} if
    * it can be performed.
    * 
    * @param session the session using the change operation
    * @param template the {@link ChangeableTemplate} to perform the change
    *           operation on
    * @param first the the first node of the block
    * @param last the last node of the block
    * @param type the {@link BlockType} to insert an surrounding block
    * @return newNodes the new created nodes
    */
   public static Node[] performOperation(SessionToken session, ChangeableTemplate template, Node first, Node last,
         BlockType type)
   {
      return performOperation(session, template, first, last, type, null);
   }

   /**
    * Performes the change operation on the given {@link ChangeableTemplate} if
    * it can be performed.
    * 
    * @param session the session using the change operation
    * @param template the {@link ChangeableTemplate} to perform the change
    *           operation on
    * @param first the the first node of the block
    * @param last the last node of the block
    * @param type the {@link BlockType} to insert an surrounding block
    * @param updateManager the {@link UpdateManager} to handle model updates
    *           (argument can be <code>null</code>)
    * @return newNodes the new created nodes
    */
   public static Node[] performOperation(SessionToken session, ChangeableTemplate template, Node first, Node last,
         BlockType type, UpdateManager updateManager)
   {
      return performOperation(session, (ChangePrimitives)template, first, last, type, updateManager);
   }

   /**
    * Performes the change operation on the given {@link ChangeableInstance} if
    * it can be performed.
    * 
    * @param session the session using the change operation
    * @param instance the {@link ChangeableInstance} to perform the change
    *           operation on
    * @param first the first node of the block
    * @param last the last node of the block
    * @param type the {@link BlockType} to insert an surrounding block
    * @return newNodes the new created nodes
    */
   public static Node[] performOperation(SessionToken session, ChangeableInstance instance, Node first, Node last,
         BlockType type)
   {
      return performOperation(session, instance, first, last, type, null);
   }

   /**
    * Performes the change operation on the given {@link ChangeableInstance} if
    * it can be performed.
    * 
    * @param session the session using the change operation
    * @param instance the {@link ChangeableInstance} to perform the change
    *           operation on
    * @param first the first node of the block
    * @param last the last node of the block
    * @param type the {@link BlockType} to insert an surrounding block
    * @param updateManager the {@link UpdateManager} to handle model updates
    *           (argument can be <code>null</code>)
    * @return newNodes the new created nodes
    */
   public static Node[] performOperation(SessionToken session, ChangeableInstance instance, Node first, Node last,
         BlockType type, UpdateManager updateManager)
   {
      // The structural change is done first; the node states are adjusted afterwards on the
      // changed instance.
      Node[] newNodes = performOperation(session, (ChangePrimitives)instance, first, last, type, updateManager);

      // Inserting a split in front of first means first no longer becomes executable directly, so
      // an activated first node is reset to not activated; the new split has to be passed first.
      if (instance.getNodeState(first.getID()) == NodeState.NS_ACTIVATED
            || instance.getNodeState(first.getID()) == NodeState.NS_ACTIVATED_SUPPR)
      {
         instance.setNodeState(first.getID(), NodeState.NS_NOT_ACTIVATED);

         if (updateManager != null)
         {
            ChangeOperationTools.fireNodeStateChangedEvent(updateManager, instance, first);
         }
      }

      // For AND and loop blocks, a completed first node means the area has already started, so the
      // new split is marked completed as well; newNodes[0] is always the split node.
      if ((type == BlockType.AND_BLOCK || type == BlockType.LOOP_BLOCK)
            && instance.getNodeState(first.getID()) == NodeState.NS_COMPLETED)
      {
         instance.setNodeState(newNodes[0].getID(), NodeState.NS_COMPLETED);

         if (updateManager != null)
         {
            ChangeOperationTools.fireNodeStateChangedEvent(updateManager, instance, newNodes[0]);
         }
      }

      return newNodes;
   }

   /**
    * @param session the session using the change operation
    * @param processGraph the process graph to perform the change operation on
    * @param first the first node of the block
    * @param last the last node of the block
    * @param type the {@link BlockType} to insert an surrounding block
    * @param updateManager the {@link UpdateManager} to handle model updates
    *           (argument can be <code>null</code>)
    * @return newNodes the new created nodes
    */
   protected static Node[] performOperation(SessionToken session, ChangePrimitives processGraph, Node first, Node last,
         BlockType type, UpdateManager updateManager)
   {
      // The template is read for predecessors and node data, while all changes go through
      // processGraph, so an instance change is applied to the instance rather than to its shared
      // template.
      Template template;
      
      // Instances provide their template, templates are used directly
      if (processGraph instanceof ChangeableInstance)
         template = ((ChangeableInstance)processGraph).getTemplate();
      else
         template = (ChangeableTemplate)processGraph;
      
      int[] preds = template.getPredByEdgeType(first.getID(), ET_CONTROL);
      int[] succs = template.getSuccByEdgeType(last.getID(), ET_CONTROL);
      // Both the predecessor of first and the successor of last are used as insertion anchors, so
      // exactly one incoming and one outgoing control edge is expected; with assertions disabled
      // only index 0 is used and any other control edge is ignored.
      assert (preds.length == 1);
      assert (succs.length == 1);

      Node newNode1, newNode2;

      logger.info("calling protected ChangeOperation insertNode 2x");
      switch (type)
      {
         case AND_BLOCK:
            newNode1 =
                  InsertNode.performOperation(session, processGraph, template.getNode(preds[0]), first,
                        NodeType.NT_AND_SPLIT, null);
            newNode2 =
                  InsertNode.performOperation(session, processGraph, last, template.getNode(succs[0]),
                        NodeType.NT_AND_JOIN, null);
            break;

         case OR_BLOCK:
            newNode1 =
                  InsertNode.performOperation(session, processGraph, template.getNode(preds[0]), first,
                        NodeType.NT_XOR_SPLIT, null);
            newNode2 =
                  InsertNode.performOperation(session, processGraph, last, template.getNode(succs[0]),
                        NodeType.NT_XOR_JOIN, null);
            break;

         case DFRD_XOR_BLOCK:
            newNode1 =
                  InsertNode.performOperation(session, processGraph, template.getNode(preds[0]), first,
                        NodeType.NT_DFRD_XOR_SPLIT, null);
            newNode2 =
                  InsertNode.performOperation(session, processGraph, last, template.getNode(succs[0]),
                        NodeType.NT_XOR_JOIN, null);
            break;

         case LOOP_BLOCK:
            newNode1 =
                  InsertNode.performOperation(session, processGraph, template.getNode(preds[0]), first,
                        NodeType.NT_STARTLOOP, null);
            newNode2 =
                  InsertNode.performOperation(session, processGraph, last, template.getNode(succs[0]),
                        NodeType.NT_ENDLOOP, null);

            // Set loop edge
            ProcessModelFactory pmf;
            try
            {
               pmf =
                     ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(
                           CreateSurroundingBlock.class.getSimpleName());
            }
            catch (ServiceNotKnownException snke)
            {
               // A missing process model factory cannot be handled here, so it is rethrown
               // unchecked and the operation aborts after both loop nodes have already been
               // inserted.
               throw new RTServiceNotKnownException(snke);
            }

            // The loop edge is created with the value 1L and no further data.
            Edge loopEdge = pmf.createEdge(ET_LOOP, 1L, null);
            logger.info("Calling add Edge");

            // The loop edge runs backwards from the end loop node to the start loop node; it is
            // added only after both nodes exist, because their IDs are needed.
            processGraph.addEdge(newNode2.getID(), newNode1.getID(), loopEdge);

            break;
         default:
            // Every block type that isPossible accepts is handled above; reaching this means a new
            // BlockType was added without a matching case.
            throw new RuntimeException("Programming error (Invalid block type)");
      }

      // Set block properties
      logger.info("Calling set corresponding block node");
      processGraph.setCorrespondingBlockNode(newNode1.getID(), newNode2.getID());
      // The new join takes over the split node ID and branch ID that the new split received when
      // it was inserted, so the new block sits in the enclosing branch exactly where the
      // surrounded area was.
      processGraph.setSplitNodeID(newNode2.getID(), newNode2.getID(), template.getNodeSplitNodeID(newNode1.getID()));
      processGraph.setBranchID(newNode2.getID(), newNode2.getID(), false, template.getNodeBranchID(newNode1.getID()));
      // From here on the surrounded nodes belong to the new block: their split node becomes the
      // new split node.
      processGraph.setSplitNodeID(first.getID(), last.getID(), newNode1.getID());
      // The branch IDs of the surrounded area are reset to Integer.MIN_VALUE, which marks them as
      // undefined, with the boolean set to true, unlike the false used for the new join.
      processGraph.setBranchID(first.getID(), last.getID(), true, Integer.MIN_VALUE); // Int min value for
                                                                                      // undefined branch id

      // Update
      if (updateManager != null)
      {
         // Four nodes changed their edges: the old predecessor and first on the split side, the
         // old successor and last on the join side.
         updateManager.firePropertyChange(template.getNode(preds[0]), UpdateManager.NodeProperties.NODE_OUT_EDGES);
         updateManager.firePropertyChange(first, UpdateManager.NodeProperties.NODE_IN_EDGES);
         updateManager.firePropertyChange(template.getNode(succs[0]), UpdateManager.NodeProperties.NODE_IN_EDGES);
         updateManager.firePropertyChange(last, UpdateManager.NodeProperties.NODE_OUT_EDGES);
      }

      return new Node[] { newNode1, newNode2 };
   }

   /**
    * Reports a failure when either node is missing or not part of the template; a null node is
    * reported before the template lookup, so getID is never called on null.
    */
   private static boolean enoughParameter(Node first, Node last, Template template, CheckReport checkReport)
   {
      if (first == null || last == null)
      {
         if (checkReport != null)
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[0],
                  "ChangeOp.NotEnoughSelectedNodes", GlobalMessagesLoader.getProvider());
         return false;
      }
      if (template.getNode(first.getID()) == null || template.getNode(last.getID()) == null)
      {
         if (checkReport != null)
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[0],
                  "ChangeOp.TemplateNotContainsFirstAndLastNode", GlobalMessagesLoader.getProvider(), first, last);
         return false;
      }
      return true;
   }

}
