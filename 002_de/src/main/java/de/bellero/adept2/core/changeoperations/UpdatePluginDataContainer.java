package de.bellero.adept2.core.changeoperations;

import static de.bellero.adept2.util.CheckReport.ResultType.FAILURE;

import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Change operation to update a plug in container.
 */
public class UpdatePluginDataContainer
{
    protected static final Logger logger = LoggerTools.getLogger(UpdatePluginDataContainer.class);

    private static final String CHECK_ID = "Update Plugin Data Container";

    /**
     * Checks whether the change operation is possible. The following preconditions must be met:
     * <ul>
     * <li>The given <code>container</code> must not be <code>null</code>.</li>
     * <li>The given extension point ID and plug-in data ID must neither be <code>null</code> nor
     * empty.</li>
     * <li>If <code>pluginData</code> is <code>null</code>, the container must have plug-in data
     * with the given ID.</li>
     * </ul>
     * <p>
     * This method is similar to
     * {@link #isPossible(Template, PluginDataContainer, String, String, PluginData, CheckReport)}
     * and differs only in its missing check report.
     *
     * @param template
     *        A template.
     * @param container
     *        A possible existent plug-in container of <code>template</code>.
     * @param extensionPointID
     *        New or updated plug-in's extension point ID.
     * @param pluginDataID
     *        New or updated plug-in data's ID.
     * @param pluginData
     *        New or updated plug-in data.
     * @return True, if possible; false otherwise.
     * @see #isPossible(Template, PluginDataContainer, String, String, PluginData, CheckReport)
     * @see #performOperation(ChangeableTemplate, PluginDataContainer, String, String, PluginData)
     */
    public static boolean isPossible(Template template, PluginDataContainer container,
                                     String extensionPointID, String pluginDataID, PluginData pluginData)
    {
        return isPossible(template,
                          container,
                          extensionPointID,
                          pluginDataID,
                          pluginData,
                          null);
    }

    /**
     * Checks whether the change operation is possible. The following preconditions must be met:
     * <ul>
     * <li>The given <code>element</code> must not be <code>null</code>.</li>
     * <li>The given extension point ID and plug-in data ID must neither be <code>null</code> nor
     * empty.</li>
     * <li>If <code>pluginData</code> is <code>null</code>, the element must have plug-in data
     * with the given ID.</li>
     * </ul>
     * <p>
     * This method is similar to
     * {@link #isPossible(Template, PluginDataContainer, String, String, PluginData)} and differs
     * only in its check report.
     *
     * @param template
     *        A template.
     * @param element
     *        A possible existent plug-in container of <code>template</code>.
     * @param extensionPointID
     *        New or updated plug-in's extension point ID.
     * @param pluginDataID
     *        New or updated plug-in data's ID.
     * @param pluginData
     *        New or updated plug-in data.
     * @param checkReport
     *        Optional <code>check report</code> to obtain more detailed information in case of
     *        failure. Messages in the generated report are localising, thus one shall never rely on
     *        their message strings. Instead their <code>check IDs</code> shall be advertised.
     * @return True, if possible; false otherwise.
     * @see #isPossible(Template, PluginDataContainer, String, String, PluginData)
     * @see #performOperation(ChangeableTemplate, PluginDataContainer, String, String, PluginData)
     */
    public static boolean isPossible(Template template, PluginDataContainer element,
                                     String extensionPointID,
                                     String pluginDataID, PluginData pluginData,
                                     CheckReport checkReport)
    {
        // Only argument completeness is checked. The template parameter itself is not consulted,
        // so the container's membership in the template is not verified.
        if (!enoughParameter(element, extensionPointID, pluginDataID, pluginData, checkReport)) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether the change operation is possible. The following preconditions must be met:
     * <ul>
     * <li>The given <code>element</code> must not be <code>null</code>.</li>
     * <li>In case the container is a node, the state of the given node must be one of:
     * <code>Activated</code>, <code>Activated latent</code>, <code>Not activated</code>.</li>
     * <li>The given extension point ID and plug-in data ID must neither be <code>null</code> nor
     * empty.</li>
     * </ul>
     *
     * @param instance
     *        A process instance.
     * @param element
     *        A possible existent plug-in container of <code>instance</code>.
     * @param extensionPointID
     *        New or updated plug-in's extension point ID.
     * @param pluginDataID
     *        New or updated plug-in data's ID.
     * @param pluginData
     *        New or updated plug-in data.
     * @return True, if possible; false otherwise.
     * @see #isPossible(Template, PluginDataContainer, String, String, PluginData)
     * @see #isPossible(Template, PluginDataContainer, String, String, PluginData, CheckReport)
     * @see #isPossible(ChangeableInstance, PluginDataContainer, String, String, PluginData, CheckReport)
     * @see #performOperation(ChangeableTemplate, PluginDataContainer, String, String, PluginData)
     * @see #performOperation(ChangeableInstance, PluginDataContainer, String, String, PluginData)
     */
    public static boolean isPossible(ChangeableInstance instance,
                                     PluginDataContainer element,
                                     String extensionPointID, String pluginDataID, PluginData pluginData)
    {
        return isPossible(instance, element, extensionPointID, pluginDataID, pluginData, null);
    }

    /**
     * Checks whether the change operation is possible. The following preconditions must be met:
     * <ul>
     * <li>The given <code>element</code> must not be <code>null</code>.</li>
     * <li>In case <code>element</code> is a node, the state of the given node must be one of:
     * <code>Activated</code>, <code>Activated latent</code>, <code>Not activated</code>.</li>
     * <li>The given extension point ID and plug-in data ID must neither be <code>null</code> nor
     * empty.</li>
     * </ul>
     *
     * @param instance
     *        A process instance.
     * @param element
     *        A possible existent plug-in container of <code>instance</code>.
     * @param extensionPointID
     *        New or updated plug-in's extension point ID.
     * @param pluginDataID
     *        New or updated plug-in data's ID.
     * @param pluginData
     *        New or updated plug-in data.
     * @param checkReport
     *        Optional <code>check report</code> to obtain more detailed information in case of
     *        failure. Messages in the generated report are localising, thus one shall never rely on
     *        their message strings. Instead their <code>check IDs</code> shall be advertised.
     * @return True, if possible; false otherwise.
     * @see #isPossible(Template, PluginDataContainer, String, String, PluginData)
     * @see #isPossible(Template, PluginDataContainer, String, String, PluginData, CheckReport)
     * @see #isPossible(ChangeableInstance, PluginDataContainer, String, String, PluginData)
     * @see #performOperation(ChangeableTemplate, PluginDataContainer, String, String, PluginData)
     * @see #performOperation(ChangeableInstance, PluginDataContainer, String, String, PluginData)
     */
    public static boolean isPossible(ChangeableInstance instance,
                                     PluginDataContainer element,
                                     String extensionPointID, String pluginDataID,
                                     PluginData pluginData, CheckReport checkReport)
    {
    	// Only node containers are subject to a state check. Process-level and data-element
    	// containers skip straight to the argument checks.
    	if (element instanceof Node) {
    		int nodeID = ((Node) element).getID();
	        NodeState nodeState = instance.getNodeState(nodeID);
	        // Changes are allowed only for nodes that have not started: activated, activated with
	        // suppression, or not activated.
	        if (nodeState != NodeState.NS_ACTIVATED
	            && nodeState != NodeState.NS_ACTIVATED_SUPPR
	            && nodeState != NodeState.NS_NOT_ACTIVATED) {
	            if (checkReport != null) {
	                // The node is looked up in the template so the report identifies the template
	                // node for this ID.
	                Node node = instance.getTemplate().getNode(nodeID);
	                URI[] faultyElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
	                                                                                                   node,
	                                                                                                   "NodeState") };                LocalisedCheckReport.addLocalisedReportEntry(checkReport,
	                                                             CHECK_ID,
	                                                             FAILURE,
	                                                             faultyElements,
	                                                             "ChangeOp.FalseStateOfNodeWithChangedPlugInDataContainer",
	                                                             GlobalMessagesLoader
	                                                             .getProvider(),
	                                                             instance.getTemplate().getNode(nodeID),
	                                                             NonLocalisedString.nonLoc(instance.getNodeState(nodeID)));
	            }
	            return false;
	        }
		}

        // The argument checks run after the state check, so a node in the wrong state is reported
        // even if the IDs are also missing.
        return isPossible(instance.getTemplate(),
                          element,
                          extensionPointID,
                          pluginDataID,
                          pluginData,
                          checkReport);
    }

    /**
     * Changes the plug in container of the given <code>element</code> in a dynamic process model.
     * <p>
     * <strong>PRECONDITION:</strong> In order to perform this change operation, it is necessary
     * that {@link #isPossible(Template, PluginDataContainer, String, String, PluginData)} returns
     * <code>true</code>.
     *
     * @param template
     *        A template.
     * @param element
     *        An existent plug-in container of <code>template</code> which shall be changed.
     * @param extensionPointID
     *        New or updated plug-in's extension point ID.
     * @param pluginDataID
     *        New or updated plug-in data's ID.
     * @param pluginData
     *        New or updated plug-in data.
     * @see #isPossible(Template, PluginDataContainer, String, String, PluginData)
     */
    public static void performOperation(ChangeableTemplate template,
                                        PluginDataContainer element,
                                        String extensionPointID,
                                        String pluginDataID,
                                        PluginData pluginData)
    {
        performOperation(template,
                         element,
                         extensionPointID,
                         pluginDataID,
                         pluginData,
                         null);
    }

    /**
     * Changes the plug in container of the given <code>element</code> in a dynamic process model.
     * <p>
     * <strong>PRECONDITION:</strong> In order to perform this change operation, it is necessary
     * that {@link #isPossible(Template, PluginDataContainer, String, String, PluginData)} returns
     * <code>true</code>.
     *
     * @param template
     *        A template.
     * @param element
     *        An existent plug-in container of <code>template</code> which shall be changed.
     * @param extensionPointID
     *        New or updated plug-in's extension point ID.
     * @param pluginDataID
     *        New or updated plug-in data's ID.
     * @param pluginData
     *        New or updated plug-in data.
     * @param updateManager
     *        The currently given update manager (may be <code>null</code> if not used).
     * @throws IllegalArgumentException
     *         If an update manager is given and the type of <code>element</code> is not
     *         supported.
     * @see #isPossible(Template, PluginDataContainer, String, String, PluginData)
     */
    public static void performOperation(ChangeableTemplate template,
                                        PluginDataContainer element,
                                        String extensionPointID,
                                        String pluginDataID,
                                        PluginData pluginData,
                                        UpdateManager updateManager)
    {
        // Delegates without filtering, because every kind of container is handled by the shared
        // implementation.
        performOperation((ChangePrimitives) template,
                         element,
                         extensionPointID,
                         pluginDataID,
                         pluginData,
                         updateManager);
    }

    /**
     * Changes the plug in container of the given <code>element</code> in a dynamic process
     * instance.
     * <p>
     * <strong>PRECONDITION:</strong> In order to perform this change operation, it is necessary
     * that {@link #isPossible(ChangeableInstance, PluginDataContainer, String, String, PluginData)}
     * returns <code>true</code>.
     *
     * @param instance
     *        A process instance.
     * @param element
     *        An existent plug-in container of <code>instance</code> which shall be changed.
     * @param extensionPointID
     *        New or updated plug-in's extension point ID.
     * @param pluginDataID
     *        New or updated plug-in data's ID.
     * @param pluginData
     *        New or updated plug-in data.
     * @see #isPossible(ChangeableInstance, PluginDataContainer, String, String, PluginData, CheckReport)
     * @see #isPossible(ChangeableInstance, PluginDataContainer, String, String, PluginData)
     */
    public static void performOperation(ChangeableInstance instance,
                                        PluginDataContainer element,
                                        String extensionPointID,
                                        String pluginDataID,
                                        PluginData pluginData)
    {
        performOperation(instance,
                         element,
                         extensionPointID,
                         pluginDataID,
                         pluginData,
                         null);
    }

    /**
     * Changes the plug in container of the given <code>element</code> in a dynamic process
     * instance.
     * <p>
     * <strong>PRECONDITION:</strong> In order to perform this change operation, it is necessary
     * that {@link #isPossible(ChangeableInstance, PluginDataContainer, String, String, PluginData)}
     * returns <code>true</code>.
     *
     * @param instance
     *        A process instance.
     * @param element
     *        An existent plug-in container of <code>instance</code> which shall be changed.
     * @param extensionPointID
     *        New or updated plug-in's extension point ID.
     * @param pluginDataID
     *        New or updated plug-in data's ID.
     * @param pluginData
     *        New or updated plug-in data.
     * @param updateManager
     *        The currently given update manager (may be <code>null</code> if not used).
     * @throws IllegalArgumentException
     *         If an update manager is given and the type of <code>element</code> is not
     *         supported.
     * @see #isPossible(ChangeableInstance, PluginDataContainer, String, String, PluginData, CheckReport)
     * @see #isPossible(ChangeableInstance, PluginDataContainer, String, String, PluginData)
     */
    public static void performOperation(ChangeableInstance instance,
                                        PluginDataContainer element,
                                        String extensionPointID,
                                        String pluginDataID,
                                        PluginData pluginData,
                                        UpdateManager updateManager)
    {
        performOperation((ChangePrimitives) instance,
                         element,
                         extensionPointID,
                         pluginDataID,
                         pluginData,
                         updateManager);
    }

    /**
     * Changes the plug in container of the given <code>element</code> in a dynamic process model or
     * instance.
     */
    protected static void performOperation(ChangePrimitives processGraph,
                                           PluginDataContainer element,
                                           String extensionPointID,
                                           String pluginDataID,
                                           PluginData pluginData,
                                           UpdateManager updateManager)
    {
        // change process graph
        logger.info("calling change primitive updatePluginDataContainer");
        // The graph is changed before any event fires. If the element type turns out to be
        // unsupported, the change has already been applied when the exception below is thrown.
        processGraph.updatePluginDataContainer(element,
                                               extensionPointID,
                                               pluginDataID,
                                               pluginData);

        // update managers
        if (updateManager != null) {
            Object changedProperty;
            // The event kind is chosen by the container's runtime type. Node is tested first, so
            // an element that is both a node and another container type gets the node event.
            if (element instanceof Node) {
                changedProperty = UpdateManager.NodeProperties.NODE_PLUG_IN_DATA;
            } else if ((element instanceof Template) || (element instanceof Instance)) {
                changedProperty = UpdateManager.ProcessProperties.PROCESS_PLUG_IN_DATA;
            } else if (element instanceof DataElement) {
                changedProperty = UpdateManager.DataElementProperties.DE_PLUG_IN_DATA;
            } else {
                // Only reached when an update manager is given. Without one, containers of any
                // type are changed silently.
                throw new IllegalArgumentException("not implemented yet for "
                        + element.getClass());
            }
            // The element event comes first, followed by the process-wide event. The second event
            // is fired on the graph itself, even for instances.
            updateManager.firePropertyChange(element, changedProperty);
            updateManager.firePropertyChange(processGraph, UpdateManager.ProcessProperties.PROCESS);
        }
    }

    private static boolean enoughParameter(PluginDataContainer element,
                                           String extensionPointID,
                                           String pluginDataID, PluginData pluginData,
                                           CheckReport checkReport)
    {
        // whether the container belongs to the provided template is not validated here
        if ((element == null) || ((extensionPointID == null) || (extensionPointID.equals("")))
            || ((pluginDataID == null) || (pluginDataID.equals("")))) {
            if (checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport,
                                                             CHECK_ID,
                                                             FAILURE,
                                                             new URI[0],
                                                             "ChangeOp.NotEnoughElementsMoreElementsAreNeeded",
                                                             GlobalMessagesLoader
                                                             .getProvider());
            }
            return false;
        }

        // A null pluginData is accepted only when data with this ID already exists, which
        // presumably makes it a removal. Non-null data may either add or replace.
        if (pluginData == null
            && element.getPluginData(pluginDataID) == null)
        {
            if (checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport,
                                                             CHECK_ID,
                                                             FAILURE,
                                                             new URI[0],
                                                             "ChangeOp.IncorrectElementCombination",
                                                             GlobalMessagesLoader
                                                             .getProvider());
            }
            return false;
        }
        return true;
    }
}
