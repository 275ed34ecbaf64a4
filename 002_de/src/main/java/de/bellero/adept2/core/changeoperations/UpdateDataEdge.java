/*
 * Checks and applies a change to an existing data edge between a node and a data element, on
 * either a process template or a running instance. The isPossible overloads check in turn that the
 * node, data element and edge exist, that TYPE is not among the changed properties, and that the
 * node has no executable business process attached. The instance variants also check the node
 * state first and then run the template check. All performOperation overloads lead into one
 * protected method, which does not call isPossible itself: it calls the updateDataEdge change
 * primitive, rebuilds a process input or output parameter when OPTIONAL changes on an edge at the
 * start or end node, and then notifies an UpdateManager if one is given.
 */
package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.DataEdgeProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.ProcessProperties;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.DataEdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateProperty;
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
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

public class UpdateDataEdge {
	protected static final Logger logger = LoggerTools.getLogger(UpdateDataEdge.class);

	/**
	 * Name passed when the process model factory is looked up in updateProcessParameters.
	 */
	private static final String MY_INSTANCE_NAME = "UpdateDataEdge";

	/**
	 * Check identifier written with every report entry this class adds.
	 */
	private static final String CHECK_ID = "Update DataEdge";

	/**
	 * Throws for TYPE or USER_ATTRIBUTE before any model lookup, so a call with OPTIONAL and TYPE
	 * gets IllegalArgumentException instead of false. It then delegates with a null report, so the
	 * reason for any false result is lost.
	 */
	public static boolean isPossible(Template template, int nodeID, int dataElementID, AccessType type,
			DataEdgeProperty... dataEdgeProperties) {
		for (DataEdgeProperty dataEdgeProperty : dataEdgeProperties) {
			if (dataEdgeProperty == DataEdgeProperty.TYPE || dataEdgeProperty == DataEdgeProperty.USER_ATTRIBUTE) {
				throw new IllegalArgumentException(
						"The given property/properties can't be changed with this operation.");
			}
		}
		return isPossible(template, nodeID, dataElementID, type, null, dataEdgeProperties);
	}

	/**
	 * Checks run in a fixed order: existence, forbidden TYPE, then an attached business process.
	 * The first failure returns false and adds exactly one FAILURE entry when checkReport is
	 * non-null. USER_ATTRIBUTE passes this overload.
	 */
	public static boolean isPossible(Template template, int nodeID, int dataElementID, AccessType type,
			CheckReport checkReport, DataEdgeProperty... dataEdgeProperties) {
		if (!enoughParameter(nodeID, dataElementID, type, template, checkReport)) {
			return false;
		}
		for (DataEdgeProperty dataEdgeProperty : dataEdgeProperties) {
			if (dataEdgeProperty == DataEdgeProperty.TYPE) {
				if (checkReport != null) {
					// The entry names both the node and the data element as URIs relative to the
					// report's base.
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools
							.getNodeIdentifier(checkReport.getBase(), template.getNode(nodeID)),
							ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(),
									template.getDataElement(dataElementID)) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
							affectedElements, "ChangeOp.ForbiddenChangeTypeOfDataEdge",
							GlobalMessagesLoader.getProvider());
				}
				return false;
			}
		}

		// Non-null here because enoughParameter already confirmed the node exists.
		Node node = template.getNode(nodeID);
		// A node that already has an executable business process is refused; the report points at
		// the node and at that process.
		if (node.getExecutableBusinessProcess() != null) {
			if (checkReport != null) {
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools
						.getNodeIdentifier(checkReport.getBase(), template.getNode(nodeID)),
						ProcessElementIdentifierTools.getEBPIdentifier(checkReport.getBase(), template.getNode(nodeID),
								template.getNode(nodeID).getExecutableBusinessProcess()) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
						affectedElements, "ChangeOp.NodeHasAlreadyAssignedActivity",
						GlobalMessagesLoader.getProvider());
			}
			return false;
		}
		return true;
	}

	public static boolean isPossible(ChangeableInstance instance, int nodeID, int dataElementID, AccessType type,
			DataEdgeProperty... dataEdgeProperties) {
		return isPossible(instance, nodeID, dataElementID, type, null, dataEdgeProperties);
	}

	/**
	 * Runs the existence check on the instance's template before reading the node state. On
	 * success the existence check runs a second time inside the template overload.
	 */
	public static boolean isPossible(ChangeableInstance instance, int nodeID, int dataElementID, AccessType type,
			CheckReport checkReport, DataEdgeProperty... dataEdgeProperties) {
		Template template = instance.getTemplate();
		if (!enoughParameter(nodeID, dataElementID, type, template, checkReport)) {
			return false;
		}
		// Only the activated, activated-suppressed and not-activated states allow the change. Any
		// other state fails, and that state is inserted unlocalised into the message.
		if (instance.getNodeState(nodeID) != NodeState.NS_ACTIVATED
				&& instance.getNodeState(nodeID) != NodeState.NS_ACTIVATED_SUPPR
				&& instance.getNodeState(nodeID) != NodeState.NS_NOT_ACTIVATED) {
			if (checkReport != null) {
				URI[] affectedElements = new URI[] {
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
								template.getNode(nodeID), "NodeState") };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
						affectedElements, "ChangeOp.FalseStateOfSourceNodeOfDataEdge",
						GlobalMessagesLoader.getProvider(), template.getNode(nodeID),
						NonLocalisedString.nonLoc(instance.getNodeState(nodeID)));
			}
			return false;
		}
		return isPossible(template, nodeID, dataElementID, type, checkReport, dataEdgeProperties);
	}

	/**
	 * Passes a null UpdateManager, so no property change events are fired.
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, int nodeID, int dataElementID,
			AccessType type, DataEdge dataEdge, DataEdgeProperty... dataEdgeProperties) {
		performOperation(session, template, nodeID, dataElementID, type, dataEdge, null, dataEdgeProperties);
	}

	public static void performOperation(SessionToken session, ChangeableTemplate template, int nodeID, int dataElementID,
			AccessType type, DataEdge dataEdge, UpdateManager updateManager, DataEdgeProperty... dataEdgeProperties) {
		// The cast selects the protected ChangePrimitives overload. Without it, overload
		// resolution would pick this same method and recurse forever.
		performOperation(session, (ChangePrimitives) template, nodeID, dataElementID, type, dataEdge, updateManager,
				dataEdgeProperties);
	}

	public static void performOperation(SessionToken session, ChangeableInstance instance, int nodeID, int dataElementID,
			AccessType type, DataEdge dataEdge, DataEdgeProperty... dataEdgeProperties) {
		performOperation(session, instance, nodeID, dataElementID, type, dataEdge, null, dataEdgeProperties);
	}

	public static void performOperation(SessionToken session, ChangeableInstance instance, int nodeID, int dataElementID,
			AccessType type, DataEdge dataEdge, UpdateManager updateManager, DataEdgeProperty... dataEdgeProperties) {
		// Same cast as in the template variant, so an instance also reaches the shared
		// implementation.
		performOperation(session, (ChangePrimitives) instance, nodeID, dataElementID, type, dataEdge, updateManager,
				dataEdgeProperties);
	}

	/**
	 * Start node, end node and data element are always looked up on a template: the instance's own
	 * template, or the graph itself when it is a template.
	 */
	protected static void performOperation(SessionToken session, ChangePrimitives processGraph, int nodeID,
			int dataElementID, AccessType type, DataEdge dataEdge, UpdateManager updateManager,
			DataEdgeProperty... dataEdgeProperties) {

		// call the change primitive
		Template template;
		if (processGraph instanceof ChangeableInstance) {
			template = ((ChangeableInstance) processGraph).getTemplate();
		} else {
			template = (ChangeableTemplate) processGraph;
		}

		logger.info("calling change primitive updateDataEdge");
		// The primitive runs first. Later steps take the optional flag from the passed-in
		// dataEdge, not from the graph.
		processGraph.updateDataEdge(nodeID, dataElementID, type, dataEdge, dataEdgeProperties);

		// Edges with system access never affect process parameters, so only user READ or WRITE
		// edges reach the parameter logic.
		if (type.equals(AccessType.SYSTEM_READ) || type.equals(AccessType.SYSTEM_WRITE)) {
			// technical DataEdge will not influence the input and output parameters
		} else {
			// update input and output parameters if necessary
			boolean input = false;
			boolean output = false;
			// The else-if means at most one flag is set. If a node were both start and end, only
			// the input side would be rebuilt.
			if (nodeID == template.getStartNode().getID()) {
				input = true;
			} else if (nodeID == template.getEndNode().getID()) {
				output = true;
			}

			boolean changed = false;
			// Parameters are rebuilt only when OPTIONAL is among the changed properties. For
			// example, changing only another property on a start-node edge leaves the input
			// parameters untouched.
			for (DataEdgeProperty property : dataEdgeProperties) {
				if (property.equals(DataEdgeProperty.OPTIONAL)) {
					changed = true;
					break;
				}
			}

			if (changed && (input || output)) {
				updateProcessParameters(session, processGraph, input, output,
						template.getDataElement(dataElementID), dataEdge.isOptional(), updateManager);
			}
		}

		// inform the UpdateManager if it exists
		if (updateManager != null) {
			// Each changed edge property is mapped to an UpdateManager constant and fired against
			// the edge. One PROCESS event follows whenever any property was passed, even if none
			// of them mapped.
			DataEdgeProperties[] deProperties = ChangeOperationTools
					.getCorrespondingDataEdgeProperties(dataEdgeProperties);
			for (DataEdgeProperties deProperty : deProperties) {
				updateManager.firePropertyChange(template.getDataEdge(nodeID, dataElementID, type),
						deProperty);
			}
			if (dataEdgeProperties.length > 0) {
				updateManager.firePropertyChange(template, ProcessProperties.PROCESS);
			}
		}
	}

	/**
	 * Rebuilds the READ (input) and/or WRITE (output) parameter set of the template. Every
	 * parameter whose name differs from the data element is copied. The same-named one is replaced
	 * by a new parameter with the same name, type, UDT name and identifier, the new optional flag,
	 * and a generated description. The new sets then go to UpdateInstance or UpdateTemplate.
	 */
	private static void updateProcessParameters(SessionToken session, ChangePrimitives processGraph, boolean startNode,
			boolean endNode, DataElement dataElement, boolean isOptional, UpdateManager updateManager) {

		// get old values
		boolean isInstance = false;
		Template template;
		if (processGraph instanceof ChangeableInstance) {
			template = ((ChangeableInstance) processGraph).getTemplate();
			isInstance = true;
		} else {
			template = (ChangeableTemplate) processGraph;
		}

		Set<ProcessModelParameter> newProcessInputParameters = null;
		if (startNode) {
			Set<ProcessModelParameter> processInputParameters = template.getParameters(AccessType.READ);
			newProcessInputParameters = new HashSet<ProcessModelParameter>();
			ProcessModelParameter oldParam = null;
			// Matching is by name only. If no input parameter has the data element's name,
			// oldParam stays null and the first getName call below throws NullPointerException.
			for (ProcessModelParameter processInputParameter : processInputParameters) {
				if (!processInputParameter.getName().equals(dataElement.getName())) {
					newProcessInputParameters.add(processInputParameter);
				} else {
					oldParam = processInputParameter;
				}
			}

			// create new parameter object with updated optional value
			final String newName = oldParam.getName();
			final AdeptDataType newType = oldParam.getDataType();
			final String newUDTName = oldParam.getUDTName();
			final UUID newIdentifierID = oldParam.getIdentifierID();
			ProcessModelFactory pmf;
			try {
				// The checked lookup failure is rethrown unchecked, so this path declares no
				// exceptions.
				pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
			} catch (ServiceNotKnownException snke) {
				throw new RTServiceNotKnownException(snke);
			}
			// For a data element named amount, this builds: Process input parameter to supply data
			// element 'amount'.
			String description = "Process input parameter to supply data element '";
			description += newName;
			description += "'";
			// The remaining flags are passed as false and the trailing arguments as null, so only
			// the copied fields and isOptional carry over.
			ProcessModelParameter newProcessInputParameter = pmf.createProcessModelParameter(newName,
					description, newType, newUDTName, newIdentifierID, isOptional, false, false, null,
					null, null, null);

			// add new Parameter
			newProcessInputParameters.add(newProcessInputParameter);
		}

		Set<ProcessModelParameter> newProcessOutputParameters = null;
		if (endNode) {
			Set<ProcessModelParameter> processOutputParameters = template.getParameters(AccessType.WRITE);
			newProcessOutputParameters = new HashSet<ProcessModelParameter>();
			ProcessModelParameter oldParam = null;
			// Same name-based split as for inputs, applied to the WRITE parameters.
			for (ProcessModelParameter processOutputParameter : processOutputParameters) {
				if (!processOutputParameter.getName().equals(dataElement.getName())) {
					newProcessOutputParameters.add(processOutputParameter);
				} else {
					oldParam = processOutputParameter;
				}
			}

			// create new parameter object with updated optional value
			final String newName = oldParam.getName();
			final AdeptDataType newType = oldParam.getDataType();
			final String newUDTName = oldParam.getUDTName();
			final UUID newIdentifierID = oldParam.getIdentifierID();
			ProcessModelFactory pmf;
			try {
				pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
			} catch (ServiceNotKnownException snke) {
				throw new RTServiceNotKnownException(snke);
			}
			// Same description pattern as the input side, with "output" in place of "input".
			String description = "Process output parameter to supply data element '";
			description += newName;
			description += "'";
			ProcessModelParameter newProcessOutputParameter = pmf.createProcessModelParameter(newName,
					description, newType, newUDTName, newIdentifierID, isOptional, false, false, null, null, null,
					null);

			// add new Parameter
			newProcessOutputParameters.add(newProcessOutputParameter);
		}

		// Instances go through UpdateInstance with InstanceProperty constants, templates through
		// UpdateTemplate with TemplateProperty constants. The side that was not rebuilt is passed
		// as null and its property is left out.
		if (isInstance) {
			if (startNode) {
				if (endNode) {
					UpdateInstance
							.performOperation((ChangeableInstance) processGraph, null, null,
									newProcessInputParameters, newProcessOutputParameters, updateManager,
									InstanceProperty.INPUT_PARAMETER, InstanceProperty.OUTPUT_PARAMETER);
				} else {
					UpdateInstance.performOperation((ChangeableInstance) processGraph, null, null,
							newProcessInputParameters, null, updateManager, InstanceProperty.INPUT_PARAMETER);
				}
			} else {
				// Reached when startNode is false, so this branch assumes the end node was the
				// reason for the rebuild.
				UpdateInstance.performOperation((ChangeableInstance) processGraph, null, null, null,
						newProcessOutputParameters, updateManager, InstanceProperty.OUTPUT_PARAMETER);
			}
		} else {
			if (startNode) {
				if (endNode) {
					UpdateTemplate.performOperation((ChangeableTemplate) template, null, null, null,
							newProcessInputParameters, newProcessOutputParameters, updateManager,
							TemplateProperty.INPUT_PARAMETER, TemplateProperty.OUTPUT_PARAMETER);
				} else {
					UpdateTemplate.performOperation((ChangeableTemplate) template, null, null, null,
							newProcessInputParameters, null, updateManager, TemplateProperty.INPUT_PARAMETER);
				}
			} else {
				UpdateTemplate.performOperation((ChangeableTemplate) template, null, null, null, null,
						newProcessOutputParameters, updateManager, TemplateProperty.OUTPUT_PARAMETER);
			}
		}

	}

	/**
	 * Checks that the node, the data element and the edge for the exact access type exist. For
	 * example, asking for WRITE fails when only a READ edge links the pair. Entries carry no
	 * affected URIs, only the missing ID where there is one.
	 */
	private static boolean enoughParameter(int nodeID, int dataElementID, AccessType type, Template template,
			CheckReport checkReport) {
		if (template.getNode(nodeID) == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
						new URI[0], "ChangeOp.TemplateNotContainNodeWithGivenId",
						GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(nodeID));
			}
			return false;
		}
		if (template.getDataElement(dataElementID) == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
						new URI[0], "ChangeOp.TemplateNotContainDataElementWithGivenId",
						GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(dataElementID));
			}
			return false;
		}
		if (template.getDataEdge(nodeID, dataElementID, type) == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
						new URI[0], "ChangeOp.TemplateNotContainDataEdge",
						GlobalMessagesLoader.getProvider());
			}
			return false;
		}

		return true;
	}
}
