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
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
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
 * Static change operation that moves a data edge of a node to a different formal parameter of its
 * executable business process. The isPossible overloads validate the request; performOperation
 * applies it to a template or an instance through the same ChangePrimitives path.
 */
public class ReconnectDataEdge
{

	/**
	 * Name passed to the model factory registry when looking up the process model factory.
	 */
	private static final String	MY_INSTANCE_NAME	= "ReconnectDataEdge";

	/**
	 * Check identifier attached to every report entry this operation adds.
	 */
	private static final String	CHECK_ID			= "Reconnect Data Edge";

	/**
	 * <p>
	 * Checks, if needed parameters for performing the operation are correct.
	 * </p>
	 * 
	 * @param template
	 *        The template, which including the DataEdge which should be changing.
	 * @param nodeID
	 *        The ID of node which is connected with this data edge via a connector.
	 * @param dataElementID
	 *        The ID of data element which is connected with this data edge as well.
	 * @param dataEdge
	 *        The changed data edge.
	 * @param param
	 *        The parameter which is connected with template through DataEdge and ExecutableBusinessProcess.
	 * @return <code>true</code> if <code>nodeID</code>, <code>dataElementID</code>, <code>dataEdge</code>,
	 *         <code>param</code> and <code>template></code> are correct, otherwise <code>false</code>
	 */
	public static boolean isPossible( Template template, int nodeID, int dataElementID, DataEdge dataEdge, ProcessModelParameter param )
	{
		// A null report means failures are only signalled through the false result.
		return isPossible( template, nodeID, dataElementID, dataEdge, param, null );
	}

	/**
	 * <p>
	 * Checks, if needed parameters for performing the operation are correct.
	 * </p>
	 * 
	 * @param template
	 *        The template, which including the DataEdge which should be changing.
	 * @param nodeID
	 *        The ID of node which is connected with this data edge via a connector.
	 * @param dataElementID
	 *        The ID of data element which is connected with this data edge as well.
	 * @param dataEdge
	 *        The changed data edge.
	 * @param param
	 *        The parameter which is connected with template through DataEdge and ExecutableBusinessProcess.
	 * @param checkReport
	 *        A reference to an optional check report to report details about the check.
	 * @return <code>true</code> if <code>nodeID</code>, <code>dataElementID</code>, <code>dataEdge</code>,
	 *         <code>param</code> and <code>template></code> are correct, otherwise <code>false</code>
	 */
	public static boolean isPossible( Template template, int nodeID, int dataElementID, DataEdge dataEdge, ProcessModelParameter param, CheckReport checkReport )
	{
		// Check enough parameters
		if (! enoughParameter( nodeID, dataElementID, dataEdge, param, template, checkReport ))
		{
			// The report entry was already added by enoughParameter, so the caller only needs the
			// result.
			return false;
		}
		// Cannot be null here, because enoughParameter has already confirmed that the node and the
		// data element exist.
		Node node = template.getNode( nodeID );
		// Check the node has an assigned EBP
		ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
		// Without an EBP the node has no formal parameters, so there is nothing to reconnect the
		// data edge to.
		if (ebp == null)
		{
			if (checkReport != null)
			{
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), template.getNode( nodeID ) ) };

				LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.NodeNotHaveAssignedEBP", GlobalMessagesLoader.getProvider(), template.getNode( nodeID ) );
			}
			return false;
		}
		// Check compatibility between DataElement and ProcessModelParameter
		DataElement dataElement = template.getDataElement( dataElementID );
		// Data types are compared by reference, so they must be the same instance or the same
		// constant, not merely equal.
		if (dataElement.getDataType() != param.getDataType())
		{
			if (checkReport != null)
			{
				URI[] affectedElements = { ProcessElementIdentifierTools.getParameterIdentifier( checkReport.getBase(), node, ebp, param, "dataElementType" ) };

				LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.TypeParameterOfDataElementIsNotCompatible", GlobalMessagesLoader.getProvider(), dataElement, param );
			}
			return false;
		}
		// A virtual data element may only be bound to a virtual parameter, and a non-virtual one
		// only to a non-virtual parameter.
		if (dataElement.isVirtual() != param.isVirtual())
		{
			if (checkReport != null)
			{
				URI[] affectedElements = { ProcessElementIdentifierTools.getParameterIdentifier( checkReport.getBase(), node, ebp, param, "isVirtual" ) };

				LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.IsVirtualAttributeOfDataElementIsNotCompatible", GlobalMessagesLoader.getProvider(), dataElement, param );
			}
			return false;
		}
		// A data element whose identifier is universal or not set fits any parameter identifier.
		// Otherwise the data element's identifier must equal the parameter's identifier exactly.
		if ((! dataElement.getIdentifierID().equals( param.getIdentifierID() )) && (! dataElement.getIdentifierID().equals( ProcessConstants.UNIVERSAL_IDENTIFIER_ID )) && (! dataElement.getIdentifierID().equals( ProcessConstants.IDENTIFIER_NOT_SET )))
		{
			if (checkReport != null)
			{
				URI[] affectedElements = { ProcessElementIdentifierTools.getParameterIdentifier( checkReport.getBase(), node, ebp, param, "identifierID" ) };

				LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.IdentifierAttributeOfDataElementIsNotCompatible", GlobalMessagesLoader.getProvider(), dataElement, param );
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
	 * @param instance
	 *        The instance, which including the DataEdge which should be changing.
	 * @param nodeID
	 *        The ID of node which is connected with this data edge via a connector.
	 * @param dataElementID
	 *        The ID of data element which is connected with this data edge as well.
	 * @param param
	 *        The parameter which is connected with template through DataEdge and ExecutableBusinessProcess.
	 * @param dataEdge
	 *        The changed data edge.
	 * @return <code>true</code> if <code>nodeID</code>, <code>dataElementID</code>, <code>dataEdge</code>,
	 *         <code>param</code> and <code>instance</code> are correct, otherwise <code>false</code>
	 */
	public static boolean isPossible( ChangeableInstance instance, int nodeID, int dataElementID, DataEdge dataEdge, ProcessModelParameter param )
	{
		return isPossible( instance, nodeID, dataElementID, dataEdge, param, null );
	}

	/**
	 * <p>
	 * Checks, if needed parameters for performing the operation are correct.
	 * </p>
	 * 
	 * @param instance
	 *        The instance, which including the DataEdge which should be changing.
	 * @param nodeID
	 *        The ID of node which is connected with this data edge via a connector.
	 * @param dataElementID
	 *        The ID of data element which is connected with this data edge as well.
	 * @param dataEdge
	 *        The changed data edge.
	 * @param param
	 *        The parameter which is connected with template through DataEdge and ExecutableBusinessProcess.
	 * @param checkReport
	 *        A reference to an optional check report to report details about the check.
	 * @return <code>true</code> if <code>nodeID</code>, <code>dataElementID</code>, <code>dataEdge</code>,
	 *         <code>param</code> and <code>instance</code> are correct, otherwise <code>false</code>
	 */
	public static boolean isPossible( ChangeableInstance instance, int nodeID, int dataElementID, DataEdge dataEdge, ProcessModelParameter param, CheckReport checkReport )
	{
		// The structural checks run against the instance's template, while the node state comes
		// from the instance itself.
		Template template = instance.getTemplate();
		// Check if the given template has the given node
		if (template.getNode( nodeID ) == null)
		{
			// An unknown node makes this method return false without adding a report entry.
			// Checking here also prevents getNodeState from being queried for an unknown ID.
			return false;
		}
		// Checks if the node is in the correct state
		if (instance.getNodeState( nodeID ) != ProcessConstants.NodeState.NS_ACTIVATED && instance.getNodeState( nodeID ) != ProcessConstants.NodeState.NS_ACTIVATED_SUPPR && instance.getNodeState( nodeID ) != ProcessConstants.NodeState.NS_NOT_ACTIVATED)
		{
			if (checkReport != null)
			{
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), template.getNode( nodeID ), "NodeState" ) };

				LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.FalseStateOfInvolvedNode", GlobalMessagesLoader.getProvider(), template.getNode( nodeID ), NonLocalisedString.nonLoc( instance.getNodeState( nodeID ) ) );
			}
			return false;
		}
		// Checks if rest of the parameters are correct
		return isPossible( template, nodeID, dataElementID, dataEdge, param, checkReport );
	}

	/**
	 * <p>
	 * Performs operation <i>Reconnect Data Edge</i>.
	 * </p>
	 * <p>
	 * The operation may, depending on state of the instance be suitable for both templates and instances.
	 * </p>
	 * 
	 * @param session
	 *        Represents a reference to a session object that acts as an identification handle for a regular user
	 * @param template
	 *        The template, which including the DataEdge which should be changing.
	 * @param nodeID
	 *        The ID of node which is connected with this data edge via a connector.
	 * @param dataElementID
	 *        The ID of data element which is connected with this data edge as well.
	 * @param param
	 *        The parameter which is connected with template through DataEdge and ExecutableBusinessProcess.
	 * @param dataEdge
	 *        The changed data edge.
	 */
	public static void performOperation( SessionToken session, ChangeableTemplate template, int nodeID, int dataElementID, DataEdge dataEdge, ProcessModelParameter param )
	{
		performOperation( session, template, nodeID, dataElementID, dataEdge, param, null );
	}

	/**
	 * <p>
	 * Performs operation <i>Reconnect Data Edge</i>.
	 * </p>
	 * <p>
	 * The operation may, depending on state of the instance be suitable for both templates and instances.
	 * </p>
	 * 
	 * @param session
	 *        Represents a reference to a session object that acts as an identification handle for a regular user.
	 * @param template
	 *        The template, which including the DataEdge which should be changing.
	 * @param nodeID
	 *        The ID of node which is connected with this data edge via a connector.
	 * @param dataElementID
	 *        The ID of data element which is connected with this data edge as well.
	 * @param param
	 *        The parameter which is connected with template through DataEdge and ExecutableBusinessProcess.
	 * @param dataEdge
	 *        The changed data edge.
	 * @param updateManager
	 *        Reference to an optional {@link UpdateManager}. It can be used to determine which parts of a template or
	 *        instance graph have been changed. The integrator can exploit this information, e.g., for a specialised
	 *        marking of the respective graph parts.
	 * 
	 */
	public static void performOperation( SessionToken session, ChangeableTemplate template, int nodeID, int dataElementID, DataEdge dataEdge, ProcessModelParameter param, UpdateManager updateManager )
	{
		// The cast selects the protected ChangePrimitives overload. Without it, the call would
		// resolve back to this same method and recurse.
		performOperation( session, (ChangePrimitives) template, nodeID, dataElementID, dataEdge, param, updateManager );
	}

	/**
	 * <p>
	 * Performs operation <i>Reconnect Data Edge</i>.
	 * </p>
	 * <p>
	 * The operation may, depending on state of the instance be suitable for both templates and instances.
	 * </p>
	 * 
	 * @param session
	 *        Represents a reference to a session object that acts as an identification handle for a regular user
	 * @param instance
	 *        The instance, which including the DataEdge which should be changing.
	 * @param nodeID
	 *        The ID of node which is connected with this data edge via a connector.
	 * @param dataElementID
	 *        The ID of data element which is connected with this data edge as well.
	 * @param param
	 *        The parameter which is connected with template through DataEdge and ExecutableBusinessProcess.
	 * @param dataEdge
	 *        The changed data edge.
	 */
	public static void performOperation( SessionToken session, ChangeableInstance instance, int nodeID, int dataElementID, DataEdge dataEdge, ProcessModelParameter param )
	{
		performOperation( session, instance, nodeID, dataElementID, dataEdge, param, null );
	}

	/**
	 * <p>
	 * Performs operation <i>Reconnect Data Edge</i>.
	 * </p>
	 * <p>
	 * The operation may, depending on state of the instance be suitable for both templates and instances.
	 * </p>
	 * 
	 * @param session
	 *        Represents a reference to a session object that acts as an identification handle for a regular user.
	 * @param instance
	 *        The instance, which including the DataEdge which should be changing.
	 * @param nodeID
	 *        The ID of node which is connected with this data edge via a connector.
	 * @param dataElementID
	 *        The ID of data element which is connected with this data edge as well.
	 * @param param
	 *        The parameter which is connected with template through DataEdge and ExecutableBusinessProcess.
	 * @param dataEdge
	 *        The changed data edge.
	 * @param updateManager
	 *        Reference to an optional {@link UpdateManager}. It can be used to determine which parts of a template or
	 *        instance graph have been changed. The integrator can exploit this information, e.g., for a specialised
	 *        marking of the respective graph parts.
	 * 
	 */
	public static void performOperation( SessionToken session, ChangeableInstance instance, int nodeID, int dataElementID, DataEdge dataEdge, ProcessModelParameter param, UpdateManager updateManager )
	{
		// The cast selects the ChangePrimitives overload; it does not recurse into this method.
		performOperation( session, (ChangePrimitives) instance, nodeID, dataElementID, dataEdge, param, updateManager );
	}

	/**
	 * <p>
	 * Performs operation <i>Reconnect Data Edge</i>.
	 * </p>
	 * <p>
	 * The operation may, depending on state of the process graph be suitable for both templates and instances.
	 * </p>
	 * 
	 * @param session
	 *        Represents a reference to a session object that acts as an identification handle for a regular user.
	 * @param processGraph
	 *        The chaning graph.
	 * @param nodeID
	 *        The ID of node which is connected with this data edge via a connector.
	 * @param param
	 *        The parameter which is connected with template through DataEdge and ExecutableBusinessProcess.
	 * @param dataEdge
	 *        The changed data edge.
	 * @param dataElementID
	 *        The ID of data element which is connected with this data edge as well.
	 * @param updateManager
	 *        Reference to an optional {@link UpdateManager}. It can be used to determine which parts of a template or
	 *        instance graph have been changed. The integrator can exploit this information, e.g., for a specialised
	 *        marking of the respective graph parts.
	 */
	protected static void performOperation( SessionToken session, ChangePrimitives processGraph, int nodeID, int dataElementID, DataEdge dataEdge, ProcessModelParameter param, UpdateManager updateManager )
	{
		// Nodes, connectors and disabled connectors are read from the template, but all changes
		// are applied through processGraph so that instance changes stay on the instance.
		Template template;
		if (processGraph instanceof ChangeableInstance)
		{
			template = ((ChangeableInstance) processGraph).getTemplate();
		}
		else
		{
			template = (ChangeableTemplate) processGraph;
		}
		// Assumes isPossible has already passed. A parameter name that is missing from the
		// connector mapping causes a NullPointerException when the value is unboxed.
		int connectorID = template.getNode( nodeID ).getConnectorMapping( dataEdge.getType() ).get( param.getName() ).intValue();
		// Update the disabled connectors of the template in case the formal parameter for the data edge was marked as
		// "not used". Simply remove the disabled connector for the respective parameter and edge type.
		int disabledConnectorIDs[] = template.getDisabledConnectors( nodeID, dataEdge.getType() );
		// At most one disabled connector can match, so the loop stops at the first hit.
		for (int disabledConnectorID : disabledConnectorIDs)
		{
			if (disabledConnectorID == connectorID)
			{
				// Remove the disabled connector from the template
				processGraph.removeDisabledConnector( nodeID, connectorID );
				break;
			}
		}
		// Then reconnect the data element with the data edge
		processGraph.reMapDataElement( dataElementID, nodeID, dataEdge.getType(), param.getName() );
		// The reconnected edge takes its "optional" flag from the new parameter, not from the old
		// edge.
		updateDataEdgeOptionalAttribute( session, processGraph, nodeID, dataEdge.getType(), updateManager, dataElementID, param );
	}

	// Update the "optional" attribute of the data edge
	private static void updateDataEdgeOptionalAttribute( SessionToken session, ChangePrimitives processGraph, int nodeID, ActivityConstants.AccessType type, UpdateManager updateManager, int dataElementID, ProcessModelParameter parameter )
	{
		ProcessModelFactory pmf;
		try
		{
			// Throws an unchecked exception if the factory service is not registered.
			pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory( MY_INSTANCE_NAME );
		}
		catch (ServiceNotKnownException snke)
		{
			throw new RTServiceNotKnownException( snke );
		}
		DataEdge dummyDataEdge;
		if (parameter.isOptional())
		{
			// A temp optional dummy data edge
			dummyDataEdge = pmf.createDataEdge( type, true, new HashMap<String, String>() );
		}
		else
		{
			// A temp non-optional dummy data edge
			dummyDataEdge = pmf.createDataEdge( type, false, new HashMap<String, String>() );
		}
		UpdateDataEdge.performOperation( session, processGraph, nodeID, dataElementID, type, dummyDataEdge, updateManager, ProcessConstants.DataEdgeProperty.OPTIONAL );
	}

	// Checks, if enough parameter are not null, so it is possible to initialise the isPossible()
	private static boolean enoughParameter( int nodeID, int dataElementID, DataEdge dataEdge, ProcessModelParameter param, Template template, CheckReport checkReport )
	{
		if ((dataEdge == null) || (param == null))
		{
			if (checkReport != null)
			{
				LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[0], "ChangeOp.DataEdgeParameterNodeDataElementAreNeeded", GlobalMessagesLoader.getProvider() );
			}
			return false;
		}
		// The node and the data element have to exist in the graph
		if ((template.getNode( nodeID ) == null) || (template.getDataElement( dataElementID ) == null))
		{
			if (checkReport != null)
			{
				LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[0], "ChangeOp.NodeAndDataElementNotExistInTheGraph", GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc( nodeID ), NonLocalisedString.nonLoc( dataElementID ) );
			}
			return false;
		}
		return true;
	}

}
