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
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;

import nl.GlobalMessagesLoader;

/**
 * Static change operation that removes the executable business process from a node. It then resets
 * the identifiers of the data elements the node reads or writes, and marks the outgoing edge
 * labels as changed.
 */
public class RemoveExecutableBusinessProcess
{

	/**
	 * Name passed to the model factory registry when looking up the process model factory.
	 */
	private static final String	MY_INSTANCE_NAME	= "RemoveExecutableBusinessProcess";

	/**
	 * Check identifier attached to every report entry this operation adds.
	 */
	private static final String	CHECK_ID			= "Remove Executable Business Process";

	/**
	 * <p>
	 * Checks, if needed parameters for performing the operation are correct.
	 * </p>
	 * 
	 * @param node
	 *        The node which the EBP should be removed from.
	 * @param template
	 *        The template, which including the node which should be changing.
	 * @return <code>true</code> if <code>template</code> and <code>node</code> are correct, otherwise
	 *         <code>false</code>
	 */
	public static boolean isPossible( Template template, Node node )
	{
		return isPossible( template, node, null );
	}

	/**
	 * <p>
	 * Checks, if needed parameters for performing the operation are correct.
	 * </p>
	 * 
	 * @param node
	 *        The node which the EBP should be removed from.
	 * @param template
	 *        The template, which including the node which should be changing.
	 * @param checkReport
	 *        A reference to an optional check report to report details about the check.
	 * @return <code>true</code> if <code>template</code> and <code>node</code> are correct, otherwise
	 *         <code>false</code>
	 */
	public static boolean isPossible( Template template, Node node, CheckReport checkReport )
	{
		if (template == null)
		{
			// A null template is a caller error and throws an exception. A null node, by contrast,
			// only leads to a false result.
			throw new IllegalArgumentException( "Template is null" );
		}
		// Checks enough parameters and the given template graph contains given node
		if (! enoughParameter( node, template, checkReport ))
		{
			return false;
		}
		// The node must have an assigned EBP
		if (node.getExecutableBusinessProcess() == null)
		{
			if (checkReport != null)
			{
				URI[] affElem = { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), node ) };
				LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affElem, "ChangeOp.GivenNodeNotHaveAssignedEBP", GlobalMessagesLoader.getProvider(), node );
			}
			return false;
		}
		return true;
	}

	/**
	 * <p>
	 * Checks, if needed parameters for performing the operation are correct.
	 * </p>
	 * 
	 * @param node
	 *        The node which the EBP should be removed from.
	 * @param instance
	 *        The instance, which including the node which should be changing.
	 * @return <code>true</code> if <code>instance</code> and <code>node</code> are correct, otherwise
	 *         <code>false</code>
	 */
	public static boolean isPossible( ChangeableInstance instance, Node node )
	{
		return isPossible( instance, node, null );
	}

	/**
	 * <p>
	 * Checks, if needed parameters for performing the operation are correct.
	 * </p>
	 * 
	 * @param node
	 *        The node which the EBP should be removed from.
	 * @param instance
	 *        The instance, which including the node which should be changing.
	 * @param checkReport
	 *        A reference to an optional check report to report details about the check.
	 * @return <code>true</code> if <code>instance</code> and <code>node</code> are correct, otherwise
	 *         <code>false</code>
	 */
	public static boolean isPossible( ChangeableInstance instance, Node node, CheckReport checkReport )
	{
		// Checks enough parameters and the given template graph contains given node
		if (! enoughParameter( node, instance.getTemplate(), checkReport ))
		{
			return false;
		}
		// Checks if the node is in the correct state
		if (! ((instance.getNodeState( node.getID() ) == ProcessConstants.NodeState.NS_ACTIVATED) || (instance.getNodeState( node.getID() ) == ProcessConstants.NodeState.NS_ACTIVATED_SUPPR) || (instance.getNodeState( node.getID() ) == ProcessConstants.NodeState.NS_NOT_ACTIVATED)))
		{
			if (checkReport != null)
			{
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), node, "NodeState" ) };

				LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.FalseStateOfRemovedEBPInNode", GlobalMessagesLoader.getProvider(), node, NonLocalisedString.nonLoc( instance.getNodeState( node.getID() ) ) );
			}
			return false;
		}
		// Checks if rest of the parameters are correct
		Template template = instance.getTemplate();
		// The template checks repeat enoughParameter. This is harmless, because it has already
		// passed above.
		return isPossible( template, node, checkReport );
	}

	/**
	 * <p>
	 * Performs operation <i>Remove Executable Business Process</i>.
	 * </p>
	 * <p>
	 * The operation may, depending on state of the instance be suitable for both templates and instances.
	 * </p>
	 * 
	 * @param session
	 *        Represents a reference to a session object that acts as an identification handle for a regular user.
	 * @param node
	 *        The node which the EBP should be removed from.
	 * @param instance
	 *        The instance, which including the node which should be changing.
	 */
	public static void performOperation( SessionToken session, ChangeableInstance instance, Node node )
	{
		performOperation( session, instance, node, null );
	}

	/**
	 * <p>
	 * Performs operation <i>Remove Executable Business Process</i>.
	 * </p>
	 * <p>
	 * The operation may, depending on state of the instance be suitable for both templates and instances.
	 * </p>
	 * 
	 * @param session
	 *        Represents a reference to a session object that acts as an identification handle for a regular user.
	 * @param node
	 *        The node which the EBP should be removed from.
	 * @param instance
	 *        The instance, which including the node which should be changing.
	 * @param updateManager
	 *        Reference to an optional {@link UpdateManager}. It can be used to determine which parts of a template or
	 *        instance graph have been changed. The integrator can exploit this information, e.g., for a specialised
	 *        marking of the respective graph parts.
	 */
	public static void performOperation( SessionToken session, ChangeableInstance instance, Node node, UpdateManager updateManager )
	{
		// The cast selects the protected ChangePrimitives overload instead of recursing into this
		// method.
		performOperation( session, (ChangePrimitives) instance, node, updateManager );
	}

	/**
	 * <p>
	 * Performs operation <i>Remove Executable Business Process</i>.
	 * </p>
	 * <p>
	 * The operation may, depending on state of the instance be suitable for both templates and instances.
	 * </p>
	 * 
	 * @param session
	 *        Represents a reference to a session object that acts as an identification handle for a regular user.
	 * @param node
	 *        The node which the EBP should be removed from.
	 * @param template
	 *        The template, which including the node which should be changing.
	 */
	public static void performOperation( SessionToken session, ChangeableTemplate template, Node node )
	{
		performOperation( session, template, node, null );
	}

	/**
	 * <p>
	 * Performs operation <i>Remove Executable Business Process</i>.
	 * </p>
	 * <p>
	 * The operation may, depending on state of the template be suitable for both templates and instances.
	 * </p>
	 * 
	 * @param session
	 *        Represents a reference to a session object that acts as an identification handle for a regular user.
	 * @param node
	 *        The node which the EBP should be removed from.
	 * @param template
	 *        The template, which including the node which should be changing.
	 * @param updateManager
	 *        Reference to an optional {@link UpdateManager}. It can be used to determine which parts of a template or
	 *        instance graph have been changed. The integrator can exploit this information, e.g., for a specialised
	 *        marking of the respective graph parts.
	 */
	public static void performOperation( SessionToken session, ChangeableTemplate template, Node node, UpdateManager updateManager )
	{
		// The cast selects the ChangePrimitives overload instead of recursing into this method.
		performOperation( session, (ChangePrimitives) template, node, updateManager );
	}

	/**
	 * <p>
	 * Performs operation <i>Remove Executable Business Process</i>.
	 * </p>
	 * <p>
	 * The operation may, depending on state of the process graph be suitable for both templates and instances.
	 * </p>
	 * 
	 * @param session
	 *        Represents a reference to a session object that acts as an identification handle for a regular user.
	 * @param node
	 *        The node which the EBP should be removed from.
	 * @param processGraph
	 *        The chaning graph.
	 * @param updateManager
	 *        Reference to an optional {@link UpdateManager}. It can be used to determine which parts of a template or
	 *        instance graph have been changed. The integrator can exploit this information, e.g., for a specialised
	 *        marking of the respective graph parts.
	 */
	protected static void performOperation( SessionToken session, ChangePrimitives processGraph, Node node, UpdateManager updateManager )
	{
		Template template;
		if (processGraph instanceof ChangeableInstance)
		{
			template = ((ChangeableInstance) processGraph).getTemplate();
		}
		else
		{
			template = (ChangeableTemplate) processGraph;
		}

		// The EBP is captured before the node update, because it is needed afterwards to detect a
		// decision activity.
		ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();

		ProcessModelFactory pmf;
		try
		{
			pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory( MY_INSTANCE_NAME );
		}
		catch (ServiceNotKnownException snke)
		{
			throw new RTServiceNotKnownException( snke );
		}

		// Create a temporary copy of the given node, but without EBP
		Node tempNode = pmf.createNode( node.getID(), node.getName(), "", "", null, false, node.getIconID(), null, null, null, null, node.getSupportedPlugins(), node.getPluginDatas(), node.getUserAttributes() );
		// Update node's EBP
		UpdateNode.performOperation( processGraph, tempNode, updateManager, ProcessConstants.NodeProperty.EXECUTABLE_BUSINESS_PROCESS );

		// Update the data elements:
		// Reset the identifier of the data elements that are read or written by the node to the default value,
		// where this identifier update is possible.
		int[] readDataElements = template.getDataElementsForNode( node.getID(), ActivityConstants.AccessType.READ );
		updateDataElements( session, processGraph, readDataElements, updateManager );

		int[] writtenDataElements = template.getDataElementsForNode( node.getID(), ActivityConstants.AccessType.WRITE );
		updateDataElements( session, processGraph, writtenDataElements, updateManager );

		// Update the edge labels in case the removed EBP was a decision activity
		if (updateManager != null && ebp instanceof DecisionActivity)
		{
			// Covers both control and loop successors, because a decision node may branch through
			// either kind of edge.
			int[] nodeIDs = template.getSuccByEdgeType( node.getID(), ProcessConstants.EdgeType.ET_CONTROL, ProcessConstants.EdgeType.ET_LOOP );
			for (int nodeID : nodeIDs)
			{
				Edge edge = template.getEdge( node.getID(), nodeID, ProcessConstants.EdgeType.ET_CONTROL );
				if (edge == null)
				{
					// A successor that was found through a loop edge has no control edge, so the
					// loop edge is fetched instead.
					edge = template.getEdge( node.getID(), nodeID, ProcessConstants.EdgeType.ET_LOOP );
				}
				// Edge labels of a decision depend on its EBP, so listeners are told that the
				// labels changed. This notification is skipped when there is no update manager.
				updateManager.firePropertyChange( edge, UpdateManager.EdgeProperties.EDGE_LABEL );
			}
		}
	}

	// Updates data element IDENTIFIER to the default value
	private static void updateDataElements( SessionToken session, ChangePrimitives processGraph, int[] dataElementIDs, UpdateManager updateManager )
	{
		// The graph type determines which UpdateDataElement.isPossible overload is used, so
		// instance-specific restrictions apply to instances.
		boolean isInstance = false;
		Template template;
		if (processGraph instanceof ChangeableInstance)
		{
			template = ((ChangeableInstance) processGraph).getTemplate();
			isInstance = true;
		}
		else
		{
			template = (ChangeableTemplate) processGraph;
		}

		ProcessModelFactory pmf;
		try
		{
			pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory( MY_INSTANCE_NAME );
		}
		catch (ServiceNotKnownException snke)
		{
			throw new RTServiceNotKnownException( snke );
		}
		for (int dataID : dataElementIDs)
		{
			DataElement data = template.getDataElement( dataID );
			// Data elements whose identifier cannot be changed keep their current identifier; they
			// are skipped silently. A data element that appears in both the read and the write
			// list is processed twice.
			if (isInstance ? UpdateDataElement.isPossible( (ChangeableInstance) processGraph, data, ProcessConstants.DataElementProperty.IDENTIFIER ) : UpdateDataElement.isPossible( (ChangeableTemplate) processGraph, data, ProcessConstants.DataElementProperty.IDENTIFIER ))
			{
				// Create a temporary copy of the given data element, but identifierID as IDENTIFIER_NOT_SET
				DataElement tempDataElement = pmf.createDataElement( data.getID(), data.getName(), data.getDataType(), data.getDescription(), data.getUDTName(), data.getIconID(), ProcessConstants.IDENTIFIER_NOT_SET, data.isPublic(), data.isVirtual(), data.getSupportedPlugins(), data.getPluginDatas(), data.getUserAttributes() );
				UpdateDataElement.performOperation( session, processGraph, tempDataElement, updateManager, ProcessConstants.DataElementProperty.IDENTIFIER );
			}
		}
	}

	// Checks, if enough parameters are not null, so it is possible to initialise the isPossible()
	private static boolean enoughParameter( Node node, Template template, CheckReport checkReport )
	{
		// A null node is reported and rejected before getID is called on it.
		if (node == null)
		{
			if (checkReport != null)
			{
				LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[0], "ChangeOp.NotEnoughElementsSingleNodeIsNeeded", GlobalMessagesLoader.getProvider() );
			}
			return false;
		}
		// The template has to contain the given node
		if (template.getNode( node.getID() ) == null)
		{
			if (checkReport != null)
			{
				LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[0], "ChangeOp.GivenTemplateNotContainGivenNode", GlobalMessagesLoader.getProvider(), node );
			}
			return false;
		}
		return true;
	}
}
