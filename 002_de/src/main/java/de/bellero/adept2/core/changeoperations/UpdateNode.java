package de.bellero.adept2.core.changeoperations;

import static de.bellero.adept2.util.CheckReport.ResultType.FAILURE;

import de.bellero.adept2.core.orgmodelmanager.parser.AtomicEntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.AtomicSelection;
import de.bellero.adept2.core.orgmodelmanager.parser.EntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.OrgPolicyParser;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.ProcessProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.Dependency;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Change operation to update a process node, e.g. changing its SAR.
 */
public class UpdateNode
{
    protected static final Logger logger = LoggerTools.getLogger(UpdateNode.class);

    private static final String CHECK_ID = "Update Node";

    /**
     * Checks whether the change operation is possible. The following preconditions must be met:
     * <ul>
     * <li>The given <code>node</code> must not be <code>null</code> and must be part of
     * <code>template</code>.</li>
     * <li>The addressed properties must have valid values.</li>
     * </ul>
     * <p>
     * This method is similar to
     * {@link #isPossible(Template, Node, CheckReport, NodeProperty[])} and differs only in its
     * missing check report.
     *
     * @param template
     *        A template.
     * @param node
     *        A node to update.
     * @param nodeProperties
     *        List of node properties to be updated.
     * @return True, if possible; false otherwise.
     * @throws IllegalArgumentException
     *         If an ID, a BP, or a connector parameter mapping is going to changed.
     * @see #isPossible(Template, Node, CheckReport, NodeProperty[])
     * @see #performOperation(ChangeableTemplate, Node, NodeProperty[])
     */
    public static boolean isPossible(Template template, Node node,
                                     NodeProperty ... nodeProperties)
    {
        // The check-report overload reports these three properties as failures instead of
        // throwing, so this variant rejects them up front with an exception and never reaches that
        // reporting path.
        for (NodeProperty nodeProperty : nodeProperties) {
            if ((nodeProperty == NodeProperty.CONNECTOR_PARAMETER_MAPPING)
                    || (nodeProperty == NodeProperty.EXECUTABLE_BUSINESS_PROCESS)
                    || (nodeProperty == NodeProperty.ID)) {
                throw new IllegalArgumentException(
                        "The given property/properties can't be changed with this operation.");
            }
        }
        // A null report makes every failure branch skip its report entry, so only the boolean
        // result is returned.
        return isPossible(template, node, null, nodeProperties);
    }

    /**
     * Checks whether the change operation is possible. The following preconditions must be met:
     * <ul>
     * <li>The given <code>node</code> must not be <code>null</code> and must be part of
     * <code>template</code>.</li>
     * <li>The given <code>node</code> must not be the start or end node of the process.</li>
     * <li>The addressed properties must have valid values.</li>
     * </ul>
     * <p>
     * This method is similar to {@link #isPossible(Template, Node, NodeProperty[])} and differs
     * only in its check report.
     *
     * @param template
     *        A template.
     * @param node
     *        A node to update.
     * @param checkReport
     *        Optional <code>check report</code> to obtain more detailed information in case of
     *        failure. Messages in the generated report are localising, thus one shall never rely on
     *        their message strings. Instead their <code>check IDs</code> shall be advertised.
     * @param nodeProperties
     *        List of node properties to be updated.
     * @return True, if possible; false otherwise.
     * @throws IllegalArgumentException
     *         If handling for one of the given properties is not implemented.
     * @see #isPossible(Template, Node, NodeProperty[])
     * @see #performOperation(ChangeableTemplate, Node, NodeProperty[])
     */
    public static boolean isPossible(Template template, Node node,
                                     CheckReport checkReport,
                                     NodeProperty ... nodeProperties)
    {
        // This must come first: the node type lookup below dereferences the node and relies on it
        // being part of the template.
        if (!enoughParameter(node, template, checkReport)) {
            return false;
        }
        NodeType nodeType = template.getNodeType(node.getID());
        // Start and end nodes are rejected before any property is examined, so even properties
        // that would otherwise always pass, such as the group execution context, are refused for
        // them.
        if ((nodeType == NodeType.NT_STARTFLOW) || (nodeType == NodeType.NT_ENDFLOW)) {
            if (checkReport != null) {
                URI[] faultyElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
                                                                                                   node) };
                LocalisedCheckReport.addLocalisedReportEntry(checkReport,
                                                             CHECK_ID,
                                                             FAILURE,
                                                             faultyElements,
                                                             "ChangeOp.PropertiesOfProcessStartAndEndNodeCannotBeChanged",
                                                             GlobalMessagesLoader
                                                             .getProvider());
            }
            return false;
        }

        ParameterRef[] usedParameters;
        // The first property that decides the outcome ends the whole check. For example, with
        // AUTO_START followed by NAME, the NAME check is never reached, because AUTO_START returns
        // directly.
        for (NodeProperty property : nodeProperties) {
            switch (property) {
            // Node IDs can never change, so this is a plain failure rather than an exception.
            case ID:
                if (checkReport != null) {
                    URI[] faultyElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport
                            .getBase(),
                                                                                                       node,
                                                                                                       property
                            .toString()) };
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport,
                                                                 CHECK_ID,
                                                                 FAILURE,
                                                                 faultyElements,
                                                                 "ChangeOp.ForbiddenToChangeNodeId",
                                                                 GlobalMessagesLoader
                                                                 .getProvider());
                }
                return false;
            // The text properties are all checked the same way: any parameter reference found in
            // the current value blocks this operation. Only the first property that has references
            // gets reported.
            case NAME:
                usedParameters = SystemDataTools.findParameterReferences(node.getName());
                break;
            case DESCRIPTION:
                usedParameters = SystemDataTools.findParameterReferences(node.getDescription());
                break;
            case STAFF_ASSIGNMENT_RULE:
                usedParameters = SystemDataTools.findParameterReferences(node.getStaffAssignmentRule());
                break;
            // Auto start passes if the node already has it enabled, or if its staff assignment
            // rule resolves to one of the agent IDs accepted by btnAutoStartEnabled. Properties
            // listed after it are not checked.
            case AUTO_START:
                return node.isAutoStartEnabled() || autoStartEnabled(template, node);
            case GROUP_NAME:
                usedParameters = SystemDataTools.findParameterReferences(node.getGroupName());
                break;
            // The group execution context has no restriction here, so the properties listed after
            // it are still checked.
            case GROUP_EXECUTION_CONTEXT:
                continue;
            case USER_ATTRIBUTE:
                // User attributes are never checked for references. The empty array lets the
                // shared check below pass for this property.
                usedParameters = new ParameterRef[0];
                break;
            case EXECUTABLE_BUSINESS_PROCESS:
            case CONNECTOR_PARAMETER_MAPPING:
                if (checkReport != null) {
                    URI[] faultyElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport
                            .getBase(),
                                                                                                       node,
                                                                                                       property
                            .toString()) };
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport,
                                                                 CHECK_ID,
                                                                 FAILURE,
                                                                 faultyElements,
                                                                 "ChangeOp.UpdatePropertyOfANode",
                                                                 GlobalMessagesLoader
                                                                 .getProvider());
                }
                return false;
            default:
                throw new IllegalArgumentException("Handling for the node property '"
                        + property.name()
                        + "' is not implemented");
            }
            // Reached only by NAME, DESCRIPTION, STAFF_ASSIGNMENT_RULE, GROUP_NAME and
            // USER_ATTRIBUTE. Every other case returns or throws before getting here.
            if (usedParameters.length != 0) {
                if (checkReport != null) {
                    URI[] faultyElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport
                            .getBase(),
                                                                                                       node,
                                                                                                       property
                            .toString()) };
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport,
                                                                 CHECK_ID,
                                                                 FAILURE,
                                                                 faultyElements,
                                                                 "ChangeOp.PropertyContainsParameterReferences",
                                                                 GlobalMessagesLoader
                                                                 .getProvider(),
                                                                 NonLocalisedString.nonLoc(property));
                }
                return false;
            }
        }
        // Also returned for an empty property list, once the node and node-type checks have
        // passed.
        return true;
    }

    /**
     * Checks whether the change operation is possible. The following preconditions must be met:
     * <ul>
     * <li>The given <code>node</code> must not be <code>null</code> and must be part of the process
     * graph of <code>instance</code>.</li>
     * <li>The state of the given <code>node</code> must be one of: <code>Activated</code>,
     * <code>Not activated</code>, <code>Activated latent</code>.</li>
     * <li>The addressed properties must have valid values.</li>
     * </ul>
     *
     * @param instance
     *        A process instance.
     * @param node
     *        A node to update.
     * @param nodeProperties
     *        List of node properties to be updated.
     * @return True, if possible; false otherwise.
     * @throws IllegalArgumentException
     *         If handling for one of the given properties is not implemented.
     * @see #isPossible(Template, Node, NodeProperty[])
     * @see #isPossible(Template, Node, CheckReport, NodeProperty[])
     * @see #isPossible(ChangeableInstance, Node, CheckReport, NodeProperty[])
     * @see #performOperation(ChangeableTemplate, Node, NodeProperty[])
     * @see #performOperation(ChangeableInstance, Node, NodeProperty[])
     */
    public static boolean isPossible(ChangeableInstance instance, Node node,
                                     NodeProperty ... nodeProperties)
    {
        return isPossible(instance, node, null, nodeProperties);
    }

    /**
     * Checks whether the change operation is possible. The following preconditions must be met:
     * <ul>
     * <li>The given <code>node</code> must not be <code>null</code> and must be part of the process
     * graph of <code>instance</code>.</li>
     * <li>The state of the given <code>node</code> must be one of: <code>Activated</code>,
     * <code>Not activated</code>, <code>Activated latent</code>.</li>
     * <li>The addressed properties must have valid values.</li>
     * </ul>
     *
     * @param instance
     *        A process instance.
     * @param node
     *        A node to update.
     * @param checkReport
     *        Optional <code>check report</code> to obtain more detailed information in case of
     *        failure. Messages in the generated report are localising, thus one shall never rely on
     *        their message strings. Instead their <code>check IDs</code> shall be advertised.
     * @param nodeProperties
     *        List of node properties to be updated.
     * @return True, if possible; false otherwise.
     * @throws IllegalArgumentException
     *         If handling for one of the given properties is not implemented.
     * @see #isPossible(Template, Node, NodeProperty[])
     * @see #isPossible(Template, Node, CheckReport, NodeProperty[])
     * @see #isPossible(ChangeableInstance, Node, NodeProperty[])
     * @see #performOperation(ChangeableTemplate, Node, NodeProperty[])
     * @see #performOperation(ChangeableInstance, Node, NodeProperty[])
     */
    public static boolean isPossible(ChangeableInstance instance, Node node,
                                     CheckReport checkReport,
                                     NodeProperty ... nodeProperties)
    {
        // Existence is checked against the instance's template, not against any instance-specific
        // graph.
        Template template = instance.getTemplate();
        if (!enoughParameter(node, template, checkReport)) {
            return false;
        }
        NodeState nodeState = instance.getNodeState(node.getID());
        // Only nodes that have not started yet may be changed, meaning activated, activated with
        // suppression, or not activated. Running or finished nodes are refused before the template
        // checks run.
        if (nodeState != NodeState.NS_ACTIVATED
            && nodeState != NodeState.NS_ACTIVATED_SUPPR
            && nodeState != NodeState.NS_NOT_ACTIVATED) {
            if (checkReport != null) {
                URI[] faultyElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
                                                                                                   node,
                                                                                                   "NodeState") };
                LocalisedCheckReport.addLocalisedReportEntry(checkReport,
                                                             CHECK_ID,
                                                             FAILURE,
                                                             faultyElements,
                                                             "ChangeOp.FalseStateOfNodeWithProperties",
                                                             GlobalMessagesLoader
                                                             .getProvider(),
                                                             node,
                                                             NonLocalisedString.nonLoc(instance
                                                             .getNodeState(node.getID())));
            }
            return false;
        }
        // The template checks still apply, so start and end nodes and properties containing
        // parameter references are rejected for instances as well.
        return isPossible(template, node, checkReport, nodeProperties);
    }

    /**
     * Changes the given <code>nodeProperties</code> of <code>node</code> in a dynamic process
     * model.
     * <p>
     * <strong>PRECONDITION:</strong> In order to perform this change operation, it is necessary
     * that {@link #isPossible(Template, Node, NodeProperty[])} returns <code>true</code>.
     *
     * @param template
     *        A template.
     * @param node
     *        An existent node of <code>template</code> which shall be changed.
     * @param nodeProperties
     *        List of node properties to be updated.
     * @throws IllegalArgumentException
     *         If an illegal property of the given <code>node</code>/<code>template</code> is going
     *         to be changed.
     * @see #isPossible(Template, Node, NodeProperty[])
     */
    public static void performOperation(ChangeableTemplate template, Node node,
                                        NodeProperty ... nodeProperties)
    {
        performOperation(template, node, null, nodeProperties);
    }

    /**
     * Changes the given <code>nodeProperties</code> of <code>node</code> in a dynamic process
     * model.
     * <p>
     * <strong>PRECONDITION:</strong> In order to perform this change operation, it is necessary
     * that {@link #isPossible(Template, Node, NodeProperty[])} returns <code>true</code>.
     *
     * @param template
     *        A template.
     * @param node
     *        An existent node of <code>template</code> which shall be changed.
     * @param updateManager
     *        The currently given update manager (may be <code>null</code> if not used).
     * @param nodeProperties
     *        List of node properties to be updated.
     * @throws IllegalArgumentException
     *         If an ID, a BP, a connector parameter mapping, the name, the description or the
     *         group name of the given <code>node</code> is going to be changed.
     * @see #isPossible(Template, Node, NodeProperty[])
     */
    public static void performOperation(ChangeableTemplate template, Node node,
                                        UpdateManager updateManager,
                                        NodeProperty ... nodeProperties)
    {
        // The whole list is validated before anything changes, so a forbidden property anywhere in
        // the list leaves the template untouched.
        for (NodeProperty property : nodeProperties) {
            if ((property == NodeProperty.EXECUTABLE_BUSINESS_PROCESS)
                    || (property == NodeProperty.CONNECTOR_PARAMETER_MAPPING)
                    || (property == NodeProperty.ID)) {
                throw new IllegalArgumentException("Invalid node property");
            }
            // These text properties can hold system-data parameter references, so they must go
            // through UpdateNodeSystemDependency instead.
            if ( (property == NodeProperty.NAME) || (property == NodeProperty.DESCRIPTION)
            	|| (ProcessConstants.NodeProperty.GROUP_NAME == property) ) {
                String msg = "For NodeProperty.NAME, NodeProperty.DESCRIPTION and NodeProperty.GROUP_NAME"
                        + " the change operation UpdateNodeSystemDependency must be used instead of UpdateNode.";
                throw new IllegalArgumentException(msg);
            }
        }
        performOperation((ChangePrimitives) template, node, updateManager, nodeProperties);
    }

    /**
     * Changes the given <code>nodeProperties</code> of <code>node</code> in a dynamic process
     * instance.
     * <p>
     * <strong>PRECONDITION:</strong> In order to perform this change operation, it is necessary
     * that {@link #isPossible(ChangeableInstance, Node, NodeProperty[])} returns <code>true</code>.
     *
     * @param instance
     *        A process instance.
     * @param node
     *        An existent node of <code>instance</code>'s process graph.
     * @param nodeProperties
     *        List of node properties to be updated.
     * @see #isPossible(ChangeableInstance, Node, NodeProperty[])
     * @see #isPossible(ChangeableInstance, Node, CheckReport, NodeProperty[])
     */
    public static void performOperation(ChangeableInstance instance, Node node,
                                        NodeProperty ... nodeProperties)
    {
        performOperation(instance, node, null, nodeProperties);
    }

    /**
     * Changes the given <code>nodeProperties</code> of <code>node</code> in a dynamic process
     * instance.
     * <p>
     * <strong>PRECONDITION:</strong> In order to perform this change operation, it is necessary
     * that {@link #isPossible(ChangeableInstance, Node, NodeProperty[])} returns <code>true</code>.
     *
     * @param instance
     *        A process instance.
     * @param node
     *        An existent node of <code>instance</code>'s process graph.
     * @param updateManager
     *        The currently given update manager (may be <code>null</code> if not used).
     * @param nodeProperties
     *        List of node properties to be updated.
     * @see #isPossible(ChangeableInstance, Node, NodeProperty[])
     * @see #isPossible(ChangeableInstance, Node, CheckReport, NodeProperty[])
     */
    public static void performOperation(ChangeableInstance instance, Node node,
                                        UpdateManager updateManager,
                                        NodeProperty ... nodeProperties)
    {
        // Unlike the template variant, no properties are filtered out here. The only thing
        // guarding this path is the isPossible precondition.
        performOperation((ChangePrimitives) instance, node, updateManager, nodeProperties);
    }

    /**
     * Changes the given <code>nodeProperties</code> of <code>node</code> in a dynamic process
     * instance or model.
     */
    protected static void performOperation(ChangePrimitives processGraph, Node node,
                                           UpdateManager updateManager,
                                           NodeProperty ... nodeProperties)
    {
        Template template;
        // Listeners are always given the template. For an instance this is the instance's
        // template, so getNode further down resolves against it.
        if (processGraph instanceof ChangeableInstance) {
            template = ((ChangeableInstance) processGraph).getTemplate();
        } else {
            template = (ChangeableTemplate) processGraph;
        }

        // change process graph
        logger.info("calling change primitive updateNode");
        // The graph is changed before listeners are notified, so the node they re-read from the
        // template already has the new values.
        processGraph.updateNode(node, nodeProperties);

        // update managers
        if (updateManager != null) {
            // Properties with no update-manager counterpart yield no events. The process-level
            // event fires only when at least one node event fired.
            NodeProperties[] umNodeProperties = ChangeOperationTools.getCorrespondingNodeProperties(nodeProperties);
            for (NodeProperties nodeProperty : umNodeProperties) {
                updateManager.firePropertyChange(template.getNode(node.getID()), nodeProperty);
            }
            if (umNodeProperties.length > 0) {
                updateManager.firePropertyChange(template, ProcessProperties.PROCESS);
            }
        }
    }

    /**
     * Checks the preconditions shared by template and instance changes. The node must be non-null,
     * and a node with the same ID must exist in the template.
     */
    private static boolean enoughParameter(Node node,
                                           Template template,
                                           CheckReport checkOut)
    {
        if (node == null) {
            if (checkOut != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkOut,
                                                             CHECK_ID,
                                                             FAILURE,
                                                             new URI[0],
                                                             "ChangeOp.NotEnoughSelectedElementsSingleNodeIsNeeded",
                                                             GlobalMessagesLoader
                                                             .getProvider());
            }
            return false;
        }

        // Membership is decided by ID, so a different Node object that carries a matching ID still
        // counts as present.
        if (template.getNode(node.getID()) == null) {
            if (checkOut != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkOut,
                                                             CHECK_ID,
                                                             FAILURE,
                                                             new URI[0],
                                                             "ChangeOp.GivenInstanceNotContainNode",
                                                             GlobalMessagesLoader
                                                             .getProvider(),
                                                             node);
            }
            return false;
        }
        return true;
    }

    /**
     * Determines whether the given node has to be auto-started
     *
     * @param template
     *        The template containing the node.
     * @param node
     *        The node to check.
     */
    public static boolean autoStartEnabled(Template template,
                                         Node node)
    {
        // Collects the dependency of each parameter the node uses, keyed by parameter name, so the
        // staff assignment rule's parameter can be resolved by name.
        Map<String, Dependency> dependencies = new HashMap<String, Dependency>();

        NodeDependencyProvider dependencyProvider = new NodeDependencyProvider(template,
                                                                               node.getID());
        for (ParameterRef param : dependencyProvider.getParameters()) {
            Dependency dependency = dependencyProvider.getDependencyOf(param.getName());
            dependencies.put(param.getName(), dependency);
        }
        return btnAutoStartEnabled(template, node, node.getStaffAssignmentRule(), dependencies);
    }

    /**
     * Dynamic checks if this node is passed to the BTN as auto start node.
     */
    public static boolean btnAutoStartEnabled(Template template, Node node, 
                                              String nodeSAR,
                                              Map<String, Dependency> dependencies) 
    {
        // Auto start is recognised for exactly one form: a single agent selection with no
        // functions, whose "id" equals a parameter. That parameter must come from the instance
        // initiator or the performing agent. Every other expression, including compound ones,
        // yields false.
        boolean enable = false;
        OrgPolicyParser parser = OrgPolicyParser.getInstance(logger);
        // Parse problems go into a throwaway report and are discarded. An expression that is not
        // atomic simply leaves the result false.
        EntityExpression expression = parser.parse(nodeSAR, new OrgPolicyReport(), null);
        if (expression instanceof AtomicEntityExpression) {
            AtomicEntityExpression atomicExp = ((AtomicEntityExpression) expression);
            // SAR parameters on ID for agent entity
            if (atomicExp.getEntityTypeAt(0).equals(EntityType.AGENT)
                    && atomicExp.getFunctionCount() == 0) {
                if (atomicExp.getSelectionAt(0) instanceof AtomicSelection) {
                    AtomicSelection atomicSel = (AtomicSelection) atomicExp.getSelectionAt(0);
                    if (atomicSel.getAttributeName().equals("id")
                            && atomicSel.getCmpOperator().equals(CmpOperator.EQUAL)
                            && atomicSel.getValue() instanceof ParameterRef) {
                        // A parameter with no entry in the map, meaning no known dependency, does
                        // not enable auto start.
                        Dependency dependency = dependencies.get(((ParameterRef) atomicSel.getValue()).getName());
                        if (dependency != null) {
                            Object type = dependency.getType();
                            // The instanceof test guards the equals comparisons, so dependency
                            // types that are not producers are rejected.
                            if (type instanceof SystemDataProducer
                                    && (type.equals(SystemDataProducer.INSTANCE_INITIATOR_AGENT_ID)
                                    || type.equals(SystemDataProducer.NODE_PERFORMING_AGENT_ID))) {
                                enable = true;
                            }
                        }

                    }
                }
            }
        }
        return enable;
    }
}
