/*
 * Checks and performs a change that swaps which parameters of one activity node two data elements
 * are connected to, so that element 1 takes the parameter element 2 used and element 2 takes the
 * one element 1 used. The isPossible overloads for templates run a fixed sequence of checks and
 * stop at the first failure, optionally adding one localised entry to a CheckReport. The instance
 * overloads add a node-state rule first and then run the template checks on the instance's
 * template. All performOperation overloads feed one protected method that repeats none of these
 * checks. That method remaps both elements and, when the node has an executable business process,
 * sets each data edge's optional flag from its new parameter.
 */
package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.HashMap;

import nl.GlobalMessagesLoader;

/**
 * Holds only static methods and constants, so it keeps no state between calls.
 */
public class SwapDataElementParameterConnections {

    /**
     * Name passed to the model factory registry when updateDataEdgeOptionalAttribute looks up the
     * process model factory.
     */
    private static final String MY_INSTANCE_NAME = "SwapDataElementParameterConnections";

    /**
     * Check identifier given to every report entry this class adds.
     */
    private static final String CHECK_ID = "Swap Data Element Parameter Connections";


    /**
     * Runs the checks without a report. With a null report every reporting branch in the full
     * overload is skipped, so only the boolean result remains.
     */
    public static boolean isPossible(
            Template template,
            int nodeID,
            int importantDataElementID1,
            DataEdge importantDataEdge1,
            int importantDataElementID2,
            DataEdge importantDataEdge2)
    {
        return isPossible(template, nodeID, importantDataElementID1, importantDataEdge1,
                importantDataElementID2, importantDataEdge2, null);
    }


    /**
     * Returns false at the first failed check, so one call adds at most one entry to the report.
     * Edges are null-checked first because their types are read later. The node's existence is
     * checked before its executable business process is read. Equal access types are required
     * because each edge's type is used to find both the connector and the parameter on the other
     * side.
     */
    public static boolean isPossible(
            Template template,
            int nodeID,
            int importantDataElementID1,
            DataEdge importantDataEdge1,
            int importantDataElementID2,
            DataEdge importantDataEdge2,
            CheckReport checkReport)
    {
        // A missing edge fails even without a report; the report only decides whether the reason
        // is recorded.
        if (importantDataEdge1 == null || importantDataEdge2 == null)
        {
            if (checkReport != null)
            {
                LocalisedCheckReport.addLocalisedReportEntry(
                        checkReport,
                        CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        new URI[0],
                        "ChangeOp.NotEnoughDataEdgesTwoDataEdgesAreNeeded",
                        GlobalMessagesLoader.getProvider());
            }
            return false;
        }

        // This catches a node id that is not in the template, which the later getNode calls depend
        // on.
        if (!enoughParameter(nodeID, template, checkReport))
        {
            return false;
        }

        if ((template.getDataElement(importantDataElementID1) == null)
                || (template.getDataElement(importantDataElementID2) == null))
        {
            if (checkReport != null)
            {
                LocalisedCheckReport.addLocalisedReportEntry(
                        checkReport,
                        CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        new URI[0],
                        "ChangeOp.DataElementsAreNotInTheGivenTemplate",
                        GlobalMessagesLoader.getProvider(),
                        NonLocalisedString.nonLoc(importantDataElementID1),
                        NonLocalisedString.nonLoc(importantDataElementID2));
            }
            return false;
        }

        // Parameters are only reachable through the executable business process, so a node without
        // one cannot be checked and is rejected.
        if (!(template.getNode(nodeID).getExecutableBusinessProcess() != null))
        {
            if (checkReport != null)
            {
                URI[] affectedElements = {ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
                        template.getNode(nodeID))};
                LocalisedCheckReport.addLocalisedReportEntry(
                        checkReport,
                        CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        affectedElements,
                        "ChangeOp.NodeNotHaveAssignedEBP",
                        GlobalMessagesLoader.getProvider(),
                        template.getNode(nodeID));
            }
            return false;
        }

        if (importantDataEdge1.getType() != importantDataEdge2.getType())
        {
            if (checkReport != null)
            {
                URI[] affectedElements = {ProcessElementIdentifierTools.getDataEdgeIdentifier(checkReport.getBase(),
                        template.getNode(nodeID), template.getDataElement(importantDataElementID1),
                        importantDataEdge1.getType()),
                        ProcessElementIdentifierTools.getDataEdgeIdentifier(checkReport.getBase(),
                                template.getNode(nodeID), template.getDataElement(importantDataElementID2),
                                importantDataEdge2.getType()),};
                LocalisedCheckReport.addLocalisedReportEntry(
                        checkReport,
                        CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        affectedElements,
                        "ChangeOp.GivenDataEdgesMustHaveSameAccessType",
                        GlobalMessagesLoader.getProvider());
            }
            return false;
        }

        // Each connector ties an element, under its edge's access type, to a parameter name on the
        // node. The parameters are then fetched by name and type, so param1 is the parameter
        // element 1 is bound to now and param2 the one element 2 is bound to now.
        int connectorID1 = template.getConnector(nodeID, importantDataElementID1, importantDataEdge1.getType());
        int connectorID2 = template.getConnector(nodeID, importantDataElementID2, importantDataEdge2.getType());
        String paramName1 = template.getNode(nodeID).getParameterName(connectorID1);
        String paramName2 = template.getNode(nodeID).getParameterName(connectorID2);
        ProcessModelParameter param1 = template.getNode(nodeID).getExecutableBusinessProcess()
                .getParameter(paramName1, importantDataEdge1.getType());
        ProcessModelParameter param2 = template.getNode(nodeID).getExecutableBusinessProcess()
                .getParameter(paramName2, importantDataEdge2.getType());

        DataElement dataElement1 = template.getDataElement(importantDataElementID1);
        DataElement dataElement2 = template.getDataElement(importantDataElementID2);

        // check first data element against the second parameter
        if (dataElement1.getDataType() != param2.getDataType())
        {
            if (checkReport != null)
            {
                URI[] affectedElements = { ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(),
                        dataElement1, "dataElementType") };
                LocalisedCheckReport.addLocalisedReportEntry(
                        checkReport,
                        CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        affectedElements,
                        "ChangeOp.TypeAttributeNotCompatibleToSecondParam",
                        GlobalMessagesLoader.getProvider(), param2);
            }
            return false;
        }
        if (dataElement1.isVirtual() != param2.isVirtual())
        {
            if (checkReport != null)
            {
                URI[] affectedElements = { ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(),
                        dataElement1, "isVirtual") };
                LocalisedCheckReport.addLocalisedReportEntry(
                        checkReport,
                        CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        affectedElements,
                        "ChangeOp.IsVirtualAttributeNotCompatibleToSecondParam",
                        GlobalMessagesLoader.getProvider(), param2);
            }
            return false;
        }

        // A mismatch is tolerated when the data element's identifier is the universal one or is
        // not set. For example, an element with UNIVERSAL_IDENTIFIER_ID passes against a parameter
        // with any identifier, while two different concrete identifiers fail.
        if (!(dataElement1.getIdentifierID().equals(param2.getIdentifierID()))
                && !(dataElement1.getIdentifierID().equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID))
                && !(dataElement1.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET)))
        {
            if (checkReport != null)
            {
                URI[] affectedElements = { ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(),
                        dataElement1, "identifierID") };
                LocalisedCheckReport.addLocalisedReportEntry(
                        checkReport,
                        CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        affectedElements,
                        "ChangeOp.IdentifierIdAttributeNotCompatibleToSecondParam",
                        GlobalMessagesLoader.getProvider(), param2);
            }
            return false;
        }

        // check second data element against the first parameter
        if (dataElement2.getDataType() != param1.getDataType())
        {
            if (checkReport != null)
            {
                URI[] affectedElements = { ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(),
                        dataElement2, "dataElementType") };
                LocalisedCheckReport.addLocalisedReportEntry(
                        checkReport,
                        CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        affectedElements,
                        "ChangeOp.TypeAttributeNotCompatibleToFirstParam",
                        GlobalMessagesLoader.getProvider(), param1);
            }
            return false;
        }
        if (dataElement2.isVirtual() != param1.isVirtual())
        {
            if (checkReport != null)
            {
                URI[] affectedElements = { ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(),
                        dataElement2, "isVirtual") };
                LocalisedCheckReport.addLocalisedReportEntry(
                        checkReport,
                        CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        affectedElements,
                        "ChangeOp.IsVirtualAttributeNotCompatibleToFirstParam",
                        GlobalMessagesLoader.getProvider(), param1);
            }
            return false;
        }

        if (!(dataElement2.getIdentifierID().equals(param1.getIdentifierID()))
                && !(dataElement2.getIdentifierID().equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID))
                && !(dataElement2.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET)))
        {
            if (checkReport != null)
            {
                URI[] affectedElements = { ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(),
                        dataElement2, "identifierID") };
                LocalisedCheckReport.addLocalisedReportEntry(
                        checkReport,
                        CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        affectedElements,
                        "ChangeOp.IdentifierIdAttributeNotCompatibleToFirstParam",
                        GlobalMessagesLoader.getProvider(), param1);
            }
            return false;
        }

        // All six cross checks passed: each element matches, in data type, virtuality and
        // identifier, the parameter it will be mapped to.
        return true;
    }


    /**
     * Instance check without a report; passes null on to the reporting overload.
     */
    public static boolean isPossible(
            ChangeableInstance instance,
            int nodeID,
            int importantDataElementID1,
            DataEdge importantDataEdge1,
            int importantDataElementID2,
            DataEdge importantDataEdge2)
    {
        return isPossible(instance, nodeID, importantDataElementID1, importantDataEdge1, importantDataElementID2,
                importantDataEdge2, null);
    }


    /**
     * Checks the node's presence and runtime state on the instance first, then delegates the
     * structural checks to the template overload using the instance's template.
     */
    public static boolean isPossible(
            ChangeableInstance instance,
            int nodeID,
            int importantDataElementID1,
            DataEdge importantDataEdge1,
            int importantDataElementID2,
            DataEdge importantDataEdge2,
            CheckReport checkReport)
    {
        Template template = instance.getTemplate();

        if (!enoughParameter(nodeID, template, checkReport))
        {
            return false;
        }

        // Only the states NS_ACTIVATED, NS_ACTIVATED_SUPPR and NS_NOT_ACTIVATED allow the mapping
        // to be swapped. Any other state fails, and its value is added to the report entry as a
        // non-localised argument.
        if (instance.getNodeState(nodeID) != ProcessConstants.NodeState.NS_ACTIVATED
                && instance.getNodeState(nodeID) != ProcessConstants.NodeState.NS_ACTIVATED_SUPPR
                && !(instance.getNodeState(nodeID) == ProcessConstants.NodeState.NS_NOT_ACTIVATED))
        {
            if (checkReport != null)
            {
                URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
                        template.getNode(nodeID), "NodeState") };
                LocalisedCheckReport.addLocalisedReportEntry(
                        checkReport,
                        CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        affectedElements,
                        "ChangeOp.FalseStateOfNodeWithChangedDataElementMapping",
                        GlobalMessagesLoader.getProvider(),
                        template.getNode(nodeID),
                        NonLocalisedString.nonLoc(instance.getNodeState(nodeID)));
            }
            return false;
        }

        // The template checks run last, so a null edge on an instance is only rejected after the
        // state check has passed.
        return isPossible(template, nodeID, importantDataElementID1, importantDataEdge1, importantDataElementID2,
                importantDataEdge2, checkReport);
    }


    public static void performOperation(
            SessionToken session,
            ChangeableTemplate template,
            int nodeID,
            int importantDataElementID1,
            DataEdge importantDataEdge1,
            int importantDataElementID2,
            DataEdge importantDataEdge2)
    {
        // Template variant without an update manager; null is passed on as the update manager.
        performOperation(session, template, nodeID, importantDataElementID1, importantDataEdge1,
                importantDataElementID2, importantDataEdge2, null);
    }


    public static void performOperation(
            SessionToken session,
            ChangeableTemplate template,
            int nodeID,
            int importantDataElementID1,
            DataEdge importantDataEdge1,
            int importantDataElementID2,
            DataEdge importantDataEdge2,
            UpdateManager updateManager)
    {
        // The cast selects the protected overload, which serves both templates and instances
        // through ChangePrimitives.
        performOperation(session, (ChangePrimitives) template, nodeID, importantDataElementID1, importantDataEdge1,
                importantDataElementID2, importantDataEdge2, updateManager);
    }


    public static void performOperation(
            SessionToken session,
            ChangeableInstance instance,
            int nodeID,
            int importantDataElementID1,
            DataEdge importantDataEdge1,
            int importantDataElementID2,
            DataEdge importantDataEdge2)
    {
        // Instance variant without an update manager; null is passed on as the update manager.
        performOperation(session, instance, nodeID, importantDataElementID1, importantDataEdge1,
                importantDataElementID2, importantDataEdge2, null);
    }


    public static void performOperation(
            SessionToken session,
            ChangeableInstance instance,
            int nodeID,
            int importantDataElementID1,
            DataEdge importantDataEdge1,
            int importantDataElementID2,
            DataEdge importantDataEdge2,
            UpdateManager updateManager)
    {
        // Same funnel as the template variant, with the instance applying the remapping.
        performOperation(session, (ChangePrimitives) instance, nodeID, importantDataElementID1, importantDataEdge1,
                importantDataElementID2, importantDataEdge2, updateManager);
    }


    /**
     * Performs no validation of its own, so it relies on a preceding successful isPossible call
     * with the same arguments.
     */
    protected static void performOperation(
            SessionToken session,
            ChangePrimitives processGraph,
            int nodeID,
            int importantDataElementID1,
            DataEdge importantDataEdge1,
            int importantDataElementID2,
            DataEdge importantDataEdge2,
            UpdateManager updateManager)
    {
        Template template;
        // Connectors, parameter names and the node are read from the template even for an
        // instance, while the remapping and edge updates go to the graph that was passed in.
        if (processGraph instanceof ChangeableInstance)
        {
            template = ((ChangeableInstance) processGraph).getTemplate();
        }
        else
        {
            template = (ChangeableTemplate) processGraph;
        }

        // Both parameter names are read before either remap so that each element receives the
        // other's original parameter name.
        int connectorID1 = template.getConnector(nodeID, importantDataElementID1, importantDataEdge1.getType());
        int connectorID2 = template.getConnector(nodeID, importantDataElementID2, importantDataEdge2.getType());
        Node node = template.getNode(nodeID);
        String paramName1 = node.getParameterName(connectorID1);
        String paramName2 = node.getParameterName(connectorID2);

        // Example: if element 1 feeds parameter a and element 2 feeds parameter b, after these two
        // calls element 1 feeds b and element 2 feeds a, each under its own unchanged access type.
        processGraph.reMapDataElement(importantDataElementID1, nodeID, importantDataEdge1.getType(), paramName2);
        processGraph.reMapDataElement(importantDataElementID2, nodeID, importantDataEdge2.getType(), paramName1);

        // Without an executable business process no parameter can be looked up, so the edges'
        // optional flags are left unchanged.
        if (node.getExecutableBusinessProcess() != null)
        {
            // Element 1 now feeds paramName2, so its edge's optional flag comes from that
            // parameter. Edge 1's type is used in the lookup because isPossible requires both
            // edges to share one type.
            ProcessModelParameter param2 = node.getExecutableBusinessProcess().getParameter(paramName2,
                    importantDataEdge1.getType());
            updateDataEdgeOptionalAttribute(session, processGraph, nodeID, importantDataEdge1.getType(), updateManager,
                    importantDataElementID1, param2);

            // Mirror step: element 2 now feeds paramName1 and takes that parameter's optional
            // flag.
            ProcessModelParameter param1 = node.getExecutableBusinessProcess().getParameter(paramName1,
                    importantDataEdge2.getType());
            updateDataEdgeOptionalAttribute(session, processGraph, nodeID, importantDataEdge2.getType(), updateManager,
                    importantDataElementID2, param1);
        }
    }


    /**
     * Builds a throwaway data edge that carries the parameter's optional flag. It hands this edge
     * to UpdateDataEdge with the OPTIONAL property, so the existing edge between the node and the
     * element takes that flag. This runs once for each swapped element.
     */
    private static void updateDataEdgeOptionalAttribute(
            SessionToken session,
            ChangePrimitives processGraph,
            int nodeID,
            ActivityConstants.AccessType type,
            UpdateManager updateManager,
            int importantDataElementID1,
            ProcessModelParameter parameter)
    {
        ProcessModelFactory pmf;
        try
        {
            // The factory is fetched on every call instead of being cached in a field.
            pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
        }
        catch (ServiceNotKnownException snke)
        {
            // The checked lookup failure is rethrown as an unchecked exception, so
            // performOperation declares no exceptions.
            throw new RTServiceNotKnownException(snke);
        }
        DataEdge dummyDataEdge;

        // The two branches differ only in the optional flag given to createDataEdge, and that flag
        // equals parameter.isOptional().
        if (parameter.isOptional())
        {
            dummyDataEdge = pmf.createDataEdge(type, true, new HashMap<>());
        }
        else
        {
            dummyDataEdge = pmf.createDataEdge(type, false, new HashMap<>());
        }
        // On the second call from performOperation this argument carries element 2's id, together
        // with edge 2's type and param1.
        UpdateDataEdge.performOperation(session, processGraph, nodeID, importantDataElementID1, type, dummyDataEdge,
                updateManager, ProcessConstants.DataEdgeProperty.OPTIONAL);
    }


    /**
     * Only checks that the node exists in the template. If it is missing, this adds a failure
     * entry when a report is given and returns false, and both isPossible variants then stop.
     */
    private static boolean enoughParameter(
            int nodeID,
            Template template,
            CheckReport checkReport)
    {
        if (template.getNode(nodeID) == null)
        {
            if (checkReport != null)
            {
                LocalisedCheckReport.addLocalisedReportEntry(
                        checkReport,
                        CHECK_ID,
                        CheckReport.ResultType.FAILURE,
                        new URI[0],
                        "ChangeOp.NodeNotExistInTheGivenTemplate",
                        GlobalMessagesLoader.getProvider(), template.getNode(nodeID));
            }
            return false;
        }
        return true;
    }
}
