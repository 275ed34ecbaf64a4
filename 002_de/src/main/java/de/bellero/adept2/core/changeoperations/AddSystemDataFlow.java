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
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Represents the change operation 'Add a system data flow between a data
 * producer node and a data consumer node'.
 */
public class AddSystemDataFlow
{
	private static final String MY_INSTANCE_NAME = "AddSystemDataFlow";

	protected static final Logger logger = LoggerTools.getLogger(AddSystemDataFlow.class);

	private static final String CHECK_ID = "Add System Data Flow";

	/**
	 * Checks if the operation is possible of the given parameters and returns the
	 * result. The template has to be correctly locked.
	 * 
	 * @param processTemplate         The process template to which the operation
	 *                                should be applied
	 * @param producerNodeID          The ID of the node which should be the data
	 *                                producer
	 * @param systemDataType          The system data type that should be provided
	 * @param consumerNodeID          The ID of the node that should be the data
	 *                                consumer
	 * @param consumerParameterToRead The name of the parameter in the consumer
	 *                                node.
	 * 
	 * @return true if the operation is possible for the given parameters
	 */
	public static boolean isPossible(Template processTemplate, int producerNodeID, SystemDataProducer systemDataType,
			int consumerNodeID, String consumerParameterToRead)
	{
		return isPossible(processTemplate, producerNodeID, systemDataType, consumerNodeID, consumerParameterToRead,
				null);
	}

	/**
	 * Checks if the operation is possible of the given parameters. The template has
	 * to be correctly locked. The results are added to the given CheckReport
	 * object. Returns the result without saving the check report.
	 * 
	 * @param processTemplate         The process template to which the operation
	 *                                should be applied
	 * @param producerNodeID          The ID of the node which should be the data
	 *                                producer
	 * @param systemDataType          The system data type that should be provided
	 * @param consumerNodeID          The ID of the node that should be the data
	 *                                consumer
	 * @param consumerParameterToRead The name of the parameter in the consumer
	 *                                node.
	 * @param checkReport             The check report object to which the check
	 *                                results should be appended. Might be
	 *                                <code>null</code> to prevent the addition of
	 *                                results.
	 * 
	 * @return true iff the operation is possible for the given parameters
	 */
	public static boolean isPossible(Template processTemplate, int producerNodeID, SystemDataProducer systemDataType,
			int consumerNodeID, String consumerParameterToRead, CheckReport checkReport)
	{
		// enoughParameter runs before the consumer node is read, so an unknown consumer ID yields
		// a check report entry; keep this call after a node existence check if the order changes.
		if (enoughParameter(processTemplate, producerNodeID, systemDataType, consumerNodeID, checkReport) == false)
		{
			return false;
		}
		if (AddSystemDataFlow.parameterExists(processTemplate, consumerNodeID, consumerParameterToRead,
				checkReport) == false)
		{
			return false;
		}
		return isPossible(processTemplate, producerNodeID, systemDataType, consumerNodeID, checkReport);
	}

	/**
	 * Called from isPossible(Template, int, SystemDataProducer, int, String,
	 * CheckReport).
	 */
	protected static boolean isPossible(Template processTemplate, int producerNodeID,
			SystemDataProducer systemDataType, int consumerNodeID, CheckReport checkReport)
	{
		boolean possible = true;
		if (enoughParameter(processTemplate, producerNodeID, systemDataType, consumerNodeID, checkReport) == false)
		{
			possible = false;
		}
		// These lookups run even when enoughParameter already failed, so a missing node yields
		// null here and the later report entries receive null nodes.
		Node producerNode = processTemplate.getNode(producerNodeID);
		Node consumerNode = processTemplate.getNode(consumerNodeID);
		// Equal IDs only add a failure entry; they do not set possible to false, so without a
		// check report this case is judged by the predecessor test alone.
		if (producerNodeID == consumerNodeID && checkReport != null)
		{
			URI[] affectedElements = new URI[2];
			affectedElements[0] = ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), producerNode);
			affectedElements[1] = ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), consumerNode);
			LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
					affectedElements, "ChangeOp.NodesMustBeDifferent", GlobalMessagesLoader.getProvider(),
					producerNode, consumerNode);
		}
		/*
		 * The producer node must be a predecessor of the consumer node.
		 */
		if (processTemplate.isTransPredOf(consumerNodeID, producerNodeID,
				ProcessConstants.EdgeType.ET_CONTROL) == false)
		{
			if (checkReport != null)
			{
				URI[] affectedElements = new URI[2];
				affectedElements[0] = ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
						producerNode);
				affectedElements[1] = ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
						consumerNode);
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
						affectedElements, "ChangeOp.ProducerNodeInfo", GlobalMessagesLoader.getProvider(), producerNode,
						consumerNode);
			}
			// Returns false directly, unlike the earlier checks, which only clear possible and let
			// the later checks still add their report entries.
			return false;
		}
		// Reaching this point means the predecessor test passed, so the result is false only when
		// enoughParameter failed.
		return possible;
	}

	/**
	 * Checks if the operation is possible of the given parameters and returns the
	 * result. The instance has to be locked.
	 * 
	 * @param instance                The process instance to which the operation
	 *                                should be applied
	 * @param producerNodeID          The ID of the node which should be the data
	 *                                producer
	 * @param systemDataType          The system data type that should be provided
	 * @param consumerNodeID          The ID of the node that should be the data
	 *                                consumer
	 * @param consumerParameterToRead The name of the parameter in the consumer
	 *                                node.
	 * 
	 * @return true if the operation is possible for the given parameters
	 */
	public static boolean isPossible(Instance instance, int producerNodeID, SystemDataProducer systemDataType,
			int consumerNodeID, String consumerParameterToRead)
	{
		return isPossible(instance, producerNodeID, systemDataType, consumerNodeID, consumerParameterToRead, null);
	}

	/**
	 * Checks if the operation is possible of the given parameters. The instance has
	 * to be locked. The results are added to the given CheckReport object. Returns
	 * the result without saving the check report.
	 * 
	 * @param instance                The process instance to which the operation
	 *                                should be applied
	 * @param producerNodeID          The ID of the node which should be the data
	 *                                producer
	 * @param systemDataType          The system data type that should be provided
	 * @param consumerNodeID          The ID of the node that should be the data
	 *                                consumer
	 * @param consumerParameterToRead The name of the parameter in the consumer
	 *                                node.
	 * @param checkReport             The check report object to which the check
	 *                                results should be appended. Might be
	 *                                <code>null</code> to prevent the addition of
	 *                                results.
	 * 
	 * @return true iff the operation is possible for the given parameters
	 */
	public static boolean isPossible(Instance instance, int producerNodeID, SystemDataProducer systemDataType,
			int consumerNodeID, String consumerParameterToRead, CheckReport checkReport)
	{
		// State checks run first so that a non-changeable instance or a node in a late state is
		// reported before any template checks, and the template checks are skipped in that case.
		if (checkStateBasedConditions(instance, producerNodeID, systemDataType, consumerNodeID,
				checkReport) == false)
		{
			return false;
		}
		// The template overload also checks that the consumer has the named read parameter, which
		// the state checks do not cover.
		return isPossible(instance.getTemplate(), producerNodeID, systemDataType, consumerNodeID,
				consumerParameterToRead, checkReport);
	}

	/**
	 * Checks the state based conditions and then the template based conditions.
	 */
	protected static boolean isPossible(Instance instance, int producerNodeID, SystemDataProducer systemDataType,
			int consumerNodeID, CheckReport checkReport)
	{
		// This overload skips the consumer parameter check and is used when no consumer parameter
		// name is available.
		if (checkStateBasedConditions(instance, producerNodeID, systemDataType, consumerNodeID,
				checkReport) == false)
		{
			return false;
		}
		return isPossible(instance.getTemplate(), producerNodeID, systemDataType, consumerNodeID, checkReport);
	}

	/**
	 * Checks that the instance is changeable, that the parameters are sufficient
	 * and that the affected node (the producer if it lacks the system parameter,
	 * otherwise the consumer) is in a state that still allows the change.
	 */
	private static boolean checkStateBasedConditions(Instance instance, int producerNodeID,
			SystemDataProducer systemDataType, int consumerNodeID, CheckReport checkReport)
	{
		// Rejecting non-changeable instances here makes the later cast in performOperation valid
		// for instances that passed this check.
		if (instance instanceof ChangeableInstance == false)
		{
			if (checkReport != null)
			{
				URI[] affectedElements = new URI[1];
				affectedElements[0] = checkReport.getBase();
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
						affectedElements, "ChangeOp.InstanceNotOfTypeChangeableInstance",
						GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(instance.getClass()));
			}
			return false;
		}
		Template processTemplate = instance.getTemplate();
		// Runs before the node lookups below, so an unknown node or a null system data type is
		// reported instead of causing an exception.
		if (enoughParameter(processTemplate, producerNodeID, systemDataType, consumerNodeID, checkReport) == false)
		{
			return false;
		}
		// When the producer still lacks the system write parameter, the operation must add it to
		// the producer, so the producer's state decides; otherwise only a new read edge on the
		// consumer is added, so the consumer's state decides.
		if (processTemplate.getNode(producerNodeID).getSystemParameter(
				systemDataType.getParameterProperties().getName(), ActivityConstants.AccessType.SYSTEM_WRITE) == null)
		{
			// Only nodes that are activated, activated but suppressed, or not yet activated may
			// still be changed; a node in any other state has progressed too far for the change.
			if (instance.getNodeState(producerNodeID) != ProcessConstants.NodeState.NS_ACTIVATED
					&& instance.getNodeState(producerNodeID) != ProcessConstants.NodeState.NS_ACTIVATED_SUPPR
					&& instance.getNodeState(producerNodeID) != ProcessConstants.NodeState.NS_NOT_ACTIVATED)
			{
				if (checkReport != null)
				{
					URI[] affectedElements = new URI[1];
					affectedElements[0] = ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
							processTemplate.getNode(producerNodeID), "NodeState");
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
							CheckReport.ResultType.FAILURE, affectedElements,
							"ChangeOp.ParameterNotMatchesSystemDataProducer", GlobalMessagesLoader.getProvider(),
							processTemplate.getNode(producerNodeID),
							NonLocalisedString.nonLoc(instance.getNodeState(producerNodeID)));
				}
				return false;
			}
		}
		else
		{
			if (instance.getNodeState(consumerNodeID) != ProcessConstants.NodeState.NS_ACTIVATED
					&& instance.getNodeState(consumerNodeID) != ProcessConstants.NodeState.NS_ACTIVATED_SUPPR
					&& instance.getNodeState(consumerNodeID) != ProcessConstants.NodeState.NS_NOT_ACTIVATED)
			{
				if (checkReport != null)
				{
					URI[] affectedElements = new URI[1];
					affectedElements[0] = ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
							processTemplate.getNode(consumerNodeID), "NodeState");
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
							CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.ConsumerNodeOperation",
							GlobalMessagesLoader.getProvider(), processTemplate.getNode(consumerNodeID),
							NonLocalisedString.nonLoc(instance.getNodeState(consumerNodeID)));
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Performs the operation on the given template.
	 * 
	 * @param session                 The session used for the operation
	 * @param template                The process template to which the operation
	 *                                should be applied
	 * @param producerNodeID          The ID of the node which should be the data
	 *                                producer
	 * @param systemDataType          The system data type that should be provided
	 * @param consumerNodeID          The ID of the node that should be the data
	 *                                consumer
	 * @param consumerParameterToRead The name of the parameter in the consumer
	 *                                node.
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, int producerNodeID,
			SystemDataProducer systemDataType, int consumerNodeID, String consumerParameterToRead)
	{
		performOperation(session, template, producerNodeID, systemDataType, consumerNodeID, consumerParameterToRead,
				null);
	}

	/**
	 * Performs the operation on the given template.
	 * 
	 * @param session                 The session used for the operation
	 * @param template                The process template to which the operation
	 *                                should be applied
	 * @param producerNodeID          The ID of the node which should be the data
	 *                                producer
	 * @param systemDataType          The system data type that should be provided
	 * @param consumerNodeID          The ID of the node that should be the data
	 *                                consumer
	 * @param consumerParameterToRead The name of the parameter in the consumer
	 *                                node.
	 * @param um                      The UpdateManager responsible for applying
	 *                                recorded changes. It might be
	 *                                <code>null</code>
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, int producerNodeID,
			SystemDataProducer systemDataType, int consumerNodeID, String consumerParameterToRead, UpdateManager um)
	{
		performOperation(session, (ChangePrimitives) template, producerNodeID, systemDataType, consumerNodeID,
				consumerParameterToRead, um);
	}

	/**
	 * Performs the operation on the given instance.
	 * 
	 * @param session                 The session used for the operation
	 * @param instance                The process instance to which the operation
	 *                                should be applied
	 * @param producerNodeID          The ID of the node which should be the data
	 *                                producer
	 * @param systemDataType          The system data type that should be provided
	 * @param consumerNodeID          The ID of the node that should be the data
	 *                                consumer
	 * @param consumerParameterToRead The name of the parameter in the consumer
	 *                                node.
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, int producerNodeID,
			SystemDataProducer systemDataType, int consumerNodeID, String consumerParameterToRead)
	{
		performOperation(session, instance, producerNodeID, systemDataType, consumerNodeID, consumerParameterToRead,
				null);
	}

	/**
	 * Performs the operation on the given instance.
	 * 
	 * @param session                 The session used for the operation
	 * @param instance                The process instance to which the operation
	 *                                should be applied
	 * @param producerNodeID          The ID of the node which should be the data
	 *                                producer
	 * @param systemDataType          The system data type that should be provided
	 * @param consumerNodeID          The ID of the node that should be the data
	 *                                consumer
	 * @param consumerParameterToRead The name of the parameter in the consumer
	 *                                node.
	 * @param um                      The UpdateManager responsible for applying
	 *                                recorded changes. It might be
	 *                                <code>null</code>
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, int producerNodeID,
			SystemDataProducer systemDataType, int consumerNodeID, String consumerParameterToRead, UpdateManager um)
	{
		performOperation(session, (ChangePrimitives) instance, producerNodeID, systemDataType, consumerNodeID,
				consumerParameterToRead, um);
	}

	/**
	 * Performs the operation on the given ProcessGraph
	 */
	protected static void performOperation(SessionToken session, ChangePrimitives processGraph, int producerNodeID,
			SystemDataProducer systemDataType, int consumerNodeID, String consumerParameterToRead, UpdateManager um)
	{
		// The template is read through the instance when an instance is changed, and the changes
		// themselves go through processGraph, so instance and template operations share one path.
		Template processTemplate;
		if (processGraph instanceof ChangeableInstance)
		{
			processTemplate = ((ChangeableInstance) processGraph).getTemplate();
		}
		else
		{
			// Any graph that is not a ChangeableInstance must be a ChangeableTemplate, otherwise
			// this cast fails.
			processTemplate = (ChangeableTemplate) processGraph;
		}
		ProcessModelFactory pmf;
		try
		{
			// A missing process model factory is turned into an unchecked exception, so callers
			// need no checked exception handling.
			pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
		}
		catch (ServiceNotKnownException snke)
		{
			throw new RTServiceNotKnownException(snke);
		}
		// Stays null when the producer parameter is new; a new parameter can have no data element
		// yet, which forces the creation branch below.
		DataElement systemDataElement = null;
		ProcessModelParameter producerParameter = processTemplate.getNode(producerNodeID).getSystemParameter(
				systemDataType.getParameterProperties().getName(), ActivityConstants.AccessType.SYSTEM_WRITE);
		/*
		 * Check whether system parameter already exists
		 */
		if (producerParameter == null)
		{
			ProcessModelParameter tempParam = systemDataType.getParameterProperties();
			// Builds a new parameter from the properties of the system data type; the properties
			// object itself is also passed as an argument, next to its copied fields.
			producerParameter = pmf.createProcessModelParameter(tempParam.getName(), tempParam.getDescription(),
					tempParam.getDataType(), tempParam.getUDTName(), tempParam.getIdentifierID(),
					tempParam.isOptional(), tempParam.isVirtual(), tempParam.isFailure(), tempParam.getDefaultValue(),
					tempParam.getConfiguration(), tempParam, tempParam.getUserAttributes());
			logger.info("call change operation add node system parameter");
			AddNodeSystemParameter.performOperation(session, processGraph, producerNodeID,
					ActivityConstants.AccessType.SYSTEM_WRITE, producerParameter, um);
		}
		else
		{
			// An existing producer parameter may already write to a data element; reusing that
			// element avoids a second element for the same system data.
			int connectorID = processTemplate.getNode(producerNodeID).getConnector(producerParameter.getName(),
					ActivityConstants.AccessType.SYSTEM_WRITE);
			// May still be null when the parameter exists but has no data element connected, in
			// which case a new element and write edge are created below.
			systemDataElement = processTemplate.getDataElement(producerNodeID, connectorID);
		}
		/*
		 * Create new data element
		 */
		if (systemDataElement == null)
		{
			// The data element is named after the producer parameter and uses its data type, so
			// producer and element stay type compatible.
			systemDataElement = ChangeOperationTools.createSimpleDataElementObject(session, producerParameter.getName(),
					producerParameter.getDataType());
			logger.info("call change operation insert data element");
			// The returned element replaces the local object, so the later edges and the getID
			// call use the element that was inserted into the graph.
			systemDataElement = InsertDataElement.performOperation(session, processGraph, systemDataElement, um);
			logger.info("call change operation insert data edge");
			InsertDataEdge.performOperation(session, processGraph, processTemplate.getNode(producerNodeID),
					systemDataElement, producerParameter, ActivityConstants.AccessType.SYSTEM_WRITE, um);
		}
		// Null when the consumer has no system read parameter of this name; isPossible checks this
		// for the template overloads, so callers should run it first.
		ProcessModelParameter consumerParameter = processTemplate.getNode(consumerNodeID)
				.getSystemParameter(consumerParameterToRead, ActivityConstants.AccessType.SYSTEM_READ);

		// The read edge is only added if the consumer does not already read this data element, so
		// repeated calls do not create duplicate edges.
		if (processTemplate.getDataEdge(consumerNodeID, systemDataElement.getID(),
				ActivityConstants.AccessType.SYSTEM_READ) == null)
		{
			logger.info("call change operation insert data edge");
			InsertDataEdge.performOperation(session, processGraph, processTemplate.getNode(consumerNodeID),
					systemDataElement, consumerParameter, ActivityConstants.AccessType.SYSTEM_READ, um);
		}
	}

	/**
	 * Checks if producer and consumer node are present in the process template and
	 * the system data type is not null.
	 */
	private static boolean enoughParameter(Template processTemplate, int producerNodeID,
			SystemDataProducer systemDataType, int consumerNodeID, CheckReport checkReport)
	{
		// Both nodes are checked in one step, so the report entry names both IDs without saying
		// which one is missing.
		if (processTemplate.getNode(producerNodeID) == null || processTemplate.getNode(consumerNodeID) == null)
		{
			if (checkReport != null)
			{
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
						new URI[0], "ChangeOp.TemplateInstanceNotContain", GlobalMessagesLoader.getProvider(),
						NonLocalisedString.nonLoc(producerNodeID), NonLocalisedString.nonLoc(consumerNodeID));
			}
			return false;
		}
		if (systemDataType == null)
		{
			if (checkReport != null)
			{
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
						new URI[0], "ChangeOp.SystemDataTypeNotNull", GlobalMessagesLoader.getProvider());
			}
			return false;
		}
		return true;
	}

	/**
	 * Checks whether the consumer node has a system read parameter with the given
	 * name.
	 */
	private static boolean parameterExists(Template processTemplate, int consumerNodeID, String inputParameterName,
			CheckReport checkReport)
	{
		// Assumes the consumer node exists; callers run enoughParameter before this check.
		if (processTemplate.getNode(consumerNodeID).getSystemParameter(inputParameterName,
				ActivityConstants.AccessType.SYSTEM_READ) == null)
		{
			if (checkReport != null)
			{
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
						new URI[0], "ChangeOp.ParameterWithGivenName", GlobalMessagesLoader.getProvider(),
						NonLocalisedString.nonLoc(inputParameterName));
			}
			return false;
		}
		return true;
	}
}
