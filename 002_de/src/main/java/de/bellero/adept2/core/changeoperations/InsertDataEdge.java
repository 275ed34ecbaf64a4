package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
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
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Class for inserting a new data edge
 */
public class InsertDataEdge {

	// ChangeOperation Constants
	private static final String MY_INSTANCE_NAME = "InsertDataEdge";
	// Logger
	protected static final Logger logger = LoggerTools.getLogger(InsertDataEdge.class);
	// CheckID
	private static final String CHECK_ID = "Insert Data Edge";

	/**
	 * Checks whether the insertion of a new data edge between the given {@link Node} and
	 * {@link DataElement} having the given AccessType is possible. The change operation is also
	 * based on the free compliant {@link ProcessModelParameter} and on the process input and
	 * output parameters.
	 * 
	 * @param template
	 *            The given {@link Template}.
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElement
	 *            The given {@link DataElement}.
	 * @param accessType
	 *            The given {@link AccessType}.
	 * 
	 * @return indicates whether the insertion of the new data edge is possible
	 */
	public static boolean isPossible(Template template, Node node, DataElement dataElement, AccessType accessType) {

		return isPossible(template, node, dataElement, accessType, null);
	}

	/**
	 * Checks whether the insertion of a new data edge between the given {@link Node} and
	 * {@link DataElement} having the given AccessType is possible. The associated
	 * {@link CheckReport} provides the reasons why the insertion is not possible.
	 * 
	 * @param template
	 *            The given {@link Template}.
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElement
	 *            The given {@link DataElement}.
	 * @param accessType
	 *            The given {@link AccessType}.
	 * @param checkReport
	 *            The given {@link CheckReport}.
	 * 
	 * @return indicates whether the insertion of the new data edge is possible
	 */
	public static boolean isPossible(Template template, Node node, DataElement dataElement, AccessType accessType, CheckReport checkReport) {

		// Check whether enough parameters are available
		if (!enoughParameter(node, dataElement, accessType, template, checkReport)) {
			return false;
		}

		// Check whether a data edge can be inserted with the given Node
		NodeType nodeType = template.getNodeType(node.getID());
		// Gateway and loop-start nodes are refused before any access-type work, because these node
		// types can have neither incoming nor outgoing data edges. The report names the offending
		// node type.
		if (NodeType.NT_AND_SPLIT == nodeType || NodeType.NT_AND_JOIN == nodeType || NodeType.NT_XOR_JOIN == nodeType ||
				NodeType.NT_DFRD_XOR_SPLIT == nodeType || NodeType.NT_STARTLOOP == nodeType) {
			if (checkReport != null) {
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
						"ChangeOp.NodeCanNotHaveInOrOutgoingDataEdges", GlobalMessagesLoader.getProvider(),
						NonLocalisedString.nonLoc(nodeType));
			}
			return false;
		}

		// Reserve the used service parameters for the error message
		LocalisedString[] localisedServiceParams1 = new LocalisedString[] { node, dataElement, NonLocalisedString.nonLoc(accessType) };
		LocalisedString[] localisedServiceParams2 = new LocalisedString[] { node };

		// Prepare the error message, which is needed to distinguish between the existing data read and write accesses
		// between the given Node and DataElement
		NodeType expectedNodeType;
		ProcessConstants.NodeType changedNodeType;
		String errorMessage;
		String secondErrorMessage;
		boolean checkInput;
		// Distinguish by access type
		switch (accessType) {
		case READ:
		case SYSTEM_READ:
			// For READ or SYSTEM_READ access
			errorMessage = "ChangeOp.TypeOfDataEdgeBetwDataElementAndNodeAlreadyExists";
			secondErrorMessage = "ChangeOp.StartNodeCanNotReadDataElements";
			expectedNodeType = ProcessConstants.NodeType.NT_STARTFLOW;
			// A READ at the end node makes the data element a process output, so checkInput is
			// false and OUTPUT_PARAMETER is checked.
			changedNodeType = ProcessConstants.NodeType.NT_ENDFLOW;
			checkInput = false;
			break;
		case WRITE:
		case SYSTEM_WRITE:
			// For WRITE or SYSTEM_WRITE access
			errorMessage = "ChangeOp.TypeOfDataEdgeBetwNodeAndDataElementAlreadyExists";
			secondErrorMessage = "ChangeOp.StartNodeCanNotWriteDataElements";
			expectedNodeType = ProcessConstants.NodeType.NT_ENDFLOW;
			// A WRITE at the start node makes the data element a process input, so checkInput is
			// true and INPUT_PARAMETER is checked.
			changedNodeType = ProcessConstants.NodeType.NT_STARTFLOW;
			checkInput = true;
			break;
		// Every AccessType constant used by this class is handled above, so reaching this branch
		// means the enum gained a value nobody handled here.
		default:
			// For all (not expected/unsupported) access types
			throw new AssertionError("An unknown access type was found!");
		}

		// Check whether a data edge with the same access type between the given Node and DataElement already exists
		for (int temDataElemId : template.getDataElementsForNode(node.getID(), accessType)) {
			if (temDataElemId == dataElement.getID()) {
				if (checkReport != null) {
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getDataEdgeIdentifier(checkReport.getBase(),
							node, dataElement, accessType) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, errorMessage,
							GlobalMessagesLoader.getProvider(), localisedServiceParams1);
				}
				return false;
			}
		}

		// The start Node can not read data elements and the end Node can not write data elements
		NodeType tempNodeType = template.getNodeType(node.getID());
		// A start node cannot read and an end node cannot write, so these combinations fail with
		// the second message.
		if (tempNodeType == expectedNodeType) {
			if (checkReport != null) {
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, secondErrorMessage,
						GlobalMessagesLoader.getProvider(), localisedServiceParams2);
			}
			return false;
		}

		// A data edge at the start or end Node also changes the process input or output parameters of the
		// Template, so this update of the Template has to be possible as well
		tempNodeType = template.getNodeType(node.getID());
		// The edge is only possible if the template itself may still be updated for the affected
		// input or output parameter list. Any failure is recorded in the report by UpdateTemplate.
		if (tempNodeType == changedNodeType) {
			if (!UpdateTemplate.isPossible(template.getID(), checkReport,
					(checkInput ? ProcessConstants.TemplateProperty.INPUT_PARAMETER : ProcessConstants.TemplateProperty.OUTPUT_PARAMETER))) {
				return false;
			}
		}

		// Check whether and how many free and compliant (i.e., matching data type, etc.) ProcessModelParameters can be used for
		// the insertion of the new data edge
		switch (accessType) {
		case SYSTEM_READ:
		case SYSTEM_WRITE:
			// For SYSTEM_READ or SYSTEM_WRITE access

			// In this case, one unconnected compliant ProcessParameter has to be available
			Set<ProcessModelParameter> freeParams = getFreeCompliantParameters(template, node, dataElement, accessType);
			// For example, two free compliant system parameters still pass here; performOperation
			// later takes whichever the set yields first.
			if (freeParams.size() > 0) {
				// For this data element, a compatible free parameter has been found!
				return true;
			} else {
				if (checkReport != null) {
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
							"ChangeOp.CompatibleSystemParameterNotExistsOrAlreadyExists", GlobalMessagesLoader.getProvider());
				}
				return false;
			}
		case READ:
		case WRITE:
			// For READ or WRITE access

			// Check, whether the given activity Node is based on a service
			if (node.getExecutableBusinessProcess() != null) {
				freeParams = getFreeCompliantParameters(template, node, dataElement, accessType);
				// Zero compliant parameters and more than one both fail, with different messages.
				// Only exactly one lets the automatic variant pick the parameter without a choice.
				if (freeParams.size() == 1) {
					// For this data element, exact one free and compatible parameter has been found!
					return true;
				} else {
					if (checkReport != null) {
						// Prepare the local variable message
						String description = null;

						// Distinguish by number of compliant parameters
						if (freeParams.size() == 0) {
							description = "ChangeOp.EBPNotHaveInputAndOutputParameters";
						} else {
							description = "ChangeOp.EBPHasMoreThanASingleFreeInputOutputParameters";
						}
						// Obtain the executable business process and report the error
						ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
						URI[] affectedElements = new URI[] {
								ProcessElementIdentifierTools.getEBPIdentifier(checkReport.getBase(), node, ebp) };
						LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, description,
								GlobalMessagesLoader.getProvider());
					}
					return false;
				}
			} else {
				// In case no EBP is available, an explicit parameter which corresponds to the given connector can be used
				return true;
			}
		default:
			// For all (not expected/unsupported) access types
			throw new AssertionError("An unknown access type was found!");
		}
	}

	/**
	 * Checks whether the insertion of new data edges between the given {@link Node} and
	 * multiple given {@link DataElements} having the given AccessType is possible.
	 * 
	 * @param template
	 *            The given {@link Template}.
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElements
	 *            The given {@link DataElements}.
	 * @param accessType
	 *            The given {@link AccessType}.
	 * 
	 * @return indicates whether the insertion of the new data edge is possible
	 */
	public static boolean isPossible(Template template, Node node, DataElement[] dataElements, AccessType accessType) {

		return isPossible(template, node, dataElements, accessType, null);
	}

	/**
	 * Checks whether the insertion of new data edges between the given {@link Node} and
	 * multiple given {@link DataElements} having the given AccessType is possible.
	 * 
	 * @param template
	 *            The given {@link Template}.
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElements
	 *            The given {@link DataElements}.
	 * @param accessType
	 *            The given {@link AccessType}.
	 * 
	 * @return indicates whether the insertion of the new data edge is possible
	 */
	public static boolean isPossible(Template template, Node node, DataElement[] dataElements, AccessType accessType, CheckReport checkReport) {

		// Check each DataElement separately
		for (DataElement tempDataElement : dataElements) {
			if (!isPossible(template, node, tempDataElement, accessType, checkReport)) {
				return false;
			}
		}

		// In case a Java-Service can be accessed by the given Node
		if (node.getExecutableBusinessProcess() != null) {
			// Check, whether enough unconnected ProcessParameters exist and whether the corresponding reading and writing
			// data edges can be inserted based on these ProcessParameters!
			// Get all unconnected ProcessParameters for the given Node
			int[] unconnectedCons = template.getUnconnectedConnectors(node.getID(), accessType);
			// The number of unconnected connectors must equal the number of data elements exactly.
			// For example, three elements need exactly three unconnected connectors, and an empty
			// array needs none. These entries use the check ID "ChangeOperationAction" and no
			// affected element URIs.
			if (unconnectedCons.length != dataElements.length) {
				// There must be exact the same number of unconnected Connectors (i.e., unconnected ProcessParameters)
				// as number of given DataElements
				if (checkReport != null) {
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, "ChangeOperationAction", ResultType.FAILURE, new URI[0],
							"ChangeOp.NoValidElementsSelected", GlobalMessagesLoader.getProvider());
				}
				return false;
			}

			// Check whether every DataElement can be connected to an unconnected ProcessParameter
			Set<ProcessModelParameter> usedParams = new HashSet<>();
			// Each element claims the parameter its free compliant set yields first. The set is
			// not empty here because the per-element check above already demanded a match. If two
			// elements claim the same parameter, the combined insertion is refused.
			for (DataElement tempDataElement : dataElements) {
				// Get a compliant ProcessParameter for the given DataElement
				ProcessModelParameter tempParam = getFreeCompliantParameters(template, node, tempDataElement, accessType).iterator().next();

				// Going through the given DataElements, find out whether already another DataElement was connected to spoken ProcessParameter
				if (usedParams.contains(tempParam)) {
					if (checkReport != null) {
						LocalisedCheckReport.addLocalisedReportEntry(checkReport, "ChangeOperationAction", ResultType.FAILURE, new URI[0],
								"ChangeOp.NotEnoughCompliantUnconnectedParameters", GlobalMessagesLoader.getProvider());
					}
					return false;
				}

				// Otherwise, add the ProcessParameter to the usedParams Set and continue the search for compliant ProcessParameter for
				// the next given DataElement
				usedParams.add(tempParam);
			}
		}
		// No further setting or checks are required in other cases
		return true;
	}

	/**
	 * Checks whether the insertion of a user-defined new data edge between the given {@link Node} and
	 * {@link DataElement} having the given {@link AccessType} is possible. This means that only the
	 * {@link ProcessModelParameter} can be selected, which is compatible to the given {@link DataElement}.
	 * 
	 * @param template
	 *            The given {@link Template}.
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElement
	 *            The given {@link DataElement}.
	 * @param paramName
	 *            The given {@link ProcessModelParameter} name.
	 * @param accessType
	 * 
	 * @return indicates whether the insertion of the new data edge is possible
	 */
	public static boolean isPossible(Template template, Node node, DataElement dataElement, String paramName, AccessType accessType) {

		return isPossible(template, node, dataElement, paramName, accessType, null);
	}

	/**
	 * Checks whether the insertion of a user-defined new data edge between the given {@link Node} and
	 * {@link DataElement} having the given {@link AccessType} is possible. The associated
	 * {@link CheckReport} provides the reasons why the insertion is not possible.
	 * 
	 * @param template
	 *            The given {@link Template}.
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElement
	 *            The given {@link DataElement}.
	 * @param paramName
	 *            The given {@link ProcessModelParameter} name.
	 * @param accessType
	 * @param checkReport
	 *            The given {@link CheckReport}.
	 * 
	 * @return indicates whether the insertion of the new data edge is possible
	 */
	public static boolean isPossible(Template template, Node node, DataElement dataElement, String paramName, AccessType accessType,
			CheckReport checkReport) {
		ProcessModelParameter pmp = null;

		// The named parameter is resolved differently by access type. READ and WRITE look it up on
		// the node's executable business process, and the system access types look it up among the
		// node's system parameters.
		switch (accessType) {
		case READ:
		case WRITE:
			ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
			// Without an executable business process no named READ or WRITE parameter can exist,
			// so this reports the parameter as missing.
			if (null == ebp) {
				if (checkReport != null) {
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
							"ChangeOp.ParameterDoesNotExist", GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(paramName));
				}
				return false;
			}
			pmp = ebp.getParameter(paramName, accessType);
			if (null == pmp) {
				if (checkReport != null) {
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
							"ChangeOp.EBPNotHaveParameter", GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(paramName));
				}
				return false;
			}
			break;
		case SYSTEM_READ:
		case SYSTEM_WRITE:
			// Given Parameter has to exist
			pmp = node.getSystemParameter(paramName, accessType);
			if (null == pmp) {
				if (checkReport != null) {
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
							"ChangeOp.NodeNotContainSystemParameter", GlobalMessagesLoader.getProvider(),
							NonLocalisedString.nonLoc(paramName));
				}
				return false;
			}
			break;
		default:
			String msg = String.format("An unexpected access type '%s' occurred!", accessType);
			logger.warning(msg);
			break;
		}

		// The Connector has to be unconnected
		int connectorID = node.getConnector(paramName, accessType);
		int[] freeCons = template.getUnconnectedConnectors(node.getID(), accessType);
		boolean unconnected = false;
		for (int tempFreeCon : freeCons) {
			if (connectorID == tempFreeCon) {
				unconnected = true;
				break;
			}
		}
		if (unconnected == false) {
			if (checkReport != null) {
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
						"ChangeOp.ParameterIsAlreadyConnected", GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(paramName));
			}
			return false;
		}

		// Check DataType of DataElement and Parameter
		if (!checkMappingCompliance(dataElement, pmp)) {
			if (checkReport != null) {
				URI[] uris = new URI[2];
				uris[0] = ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node);
				uris[1] = ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement);
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, uris,
						"ChangeOp.ParameterNotCompatibleWithDataElement", GlobalMessagesLoader.getProvider(), dataElement, pmp);
			}
			return false;
		}

		// Check further conditions of the data edge (i.e., the matching of the ProcessModelParameter)
		return isPossible(template, node, dataElement, accessType, checkReport);
	}

	/**
	 * Checks whether the insertion of a new data edge between the given {@link Node} and
	 * {@link DataElement} having the given {@link AccessType} is possible while considering a
	 * given {@link ChangeableInstance}.
	 * 
	 * @param instance
	 *            The given {@link ChangeableInstance}.
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElement
	 *            The given {@link DataElement}.
	 * @param accessType
	 * 
	 * @return indicates whether the insertion of the new data edge is possible
	 */
	public static boolean isPossible(ChangeableInstance instance, Node node, DataElement dataElement, AccessType accessType) {

		return isPossible(instance, node, dataElement, accessType, null);
	}

	/**
	 * Checks whether the insertion of a new data edge between the given {@link Node} and
	 * {@link DataElement} having the given {@link AccessType} is possible while considering a
	 * given {@link ChangeableInstance}. The associated {@link CheckReport} provides the reasons
	 * why the insertion is not possible.
	 * 
	 * @param instance
	 *            The given {@link ChangeableInstance}.
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElement
	 *            The given {@link DataElement}.
	 * @param accessType
	 * @param checkReport
	 *            The given {@link CheckReport}.
	 * 
	 * @return indicates whether the insertion of the new data edge is possible
	 */
	public static boolean isPossible(ChangeableInstance instance, Node node, DataElement dataElement, AccessType accessType,
			CheckReport checkReport) {

		// Check whether enough parameters are available
		if (!enoughParameter(node, dataElement, accessType, instance.getTemplate(), checkReport)) {
			return false;
		}
		// Check state based conditions
		if (!stateBasedConditions(instance, node, checkReport)) {
			return false;
		}
		// Check adding of process parameters
		if (!checkProcessParameter(instance, node, checkReport)) {
			return false;
		}
		// Check inserted node data edge for correctness
		return isPossible(instance.getTemplate(), node, dataElement, accessType, checkReport);
	}

	/**
	 * Checks whether the insertion of new data edges between the given {@link Node} and
	 * multiple given {@link DataElements} having the given {@link AccessType} is possible
	 * while considering a given {@link ChangeableInstance}.
	 * 
	 * @param instance
	 *            The given {@link ChangeableInstance}.
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElements
	 *            The given {@link DataElements}.
	 * @param accessType
	 * 
	 * @return indicates whether the insertion of the new data edge is possible
	 */
	public static boolean isPossible(ChangeableInstance instance, Node node, DataElement[] dataElements, AccessType accessType) {

		return isPossible(instance, node, dataElements, accessType, null);
	}

	/**
	 * Checks whether the insertion of new data edges between the given {@link Node} and
	 * multiple given {@link DataElements} having the given {@link AccessType} is possible
	 * while considering a given {@link ChangeableInstance}. The associated {@link CheckReport}
	 * provides the reasons why the insertion is not possible.
	 * 
	 * @param instance
	 *            The given {@link ChangeableInstance}.
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElements
	 *            The given {@link DataElements}.
	 * @param accessType
	 * @param checkReport
	 *            The given {@link CheckReport}.
	 * 
	 * @return indicates whether the insertion of the new data edge is possible
	 */
	public static boolean isPossible(ChangeableInstance instance, Node node, DataElement[] dataElements, AccessType accessType,
			CheckReport checkReport) {

		// Check whether enough parameters are available
		for (DataElement tempDataElement : dataElements) {
			if (!enoughParameter(node, tempDataElement, accessType, instance.getTemplate(), checkReport)) {
				return false;
			}
		}
		// Check state based conditions
		if (!stateBasedConditions(instance, node, checkReport)) {
			return false;
		}
		// Check adding of process parameters
		if (!checkProcessParameter(instance, node, checkReport)) {
			return false;
		}
		// Check inserted node data edges for correctness
		return isPossible(instance.getTemplate(), node, dataElements, accessType, checkReport);
	}

	/**
	 * Checks whether the insertion of a user-defined new data edge between the given {@link Node} and
	 * {@link DataElement} having the given {@link AccessType} is possible while considering a
	 * given {@link ChangeableInstance}.
	 * 
	 * @param instance
	 *            The given {@link ChangeableInstance}.
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElement
	 *            The given {@link DataElement}.
	 * @param paramName
	 *            The given {@link ProcessModelParameter} name.
	 * @param accessType
	 * 
	 * @return indicates whether the insertion of the new data edge is possible
	 */
	public static boolean isPossible(ChangeableInstance instance, Node node, DataElement dataElement, String paramName, AccessType accessType) {

		return isPossible(instance, node, dataElement, paramName, accessType, null);
	}

	/**
	 * Checks whether the insertion of a user-defined new data edge between the given {@link Node} and
	 * {@link DataElement} having the given {@link AccessType} is possible while considering a
	 * given {@link ChangeableInstance}. The associated {@link CheckReport} provides the reasons
	 * why the insertion is not possible.
	 * 
	 * @param instance
	 *            The given {@link ChangeableInstance}.
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElement
	 *            The given {@link DataElement}.
	 * @param paramName
	 *            The given {@link ProcessModelParameter} name.
	 * @param accessType
	 * @param checkReport
	 *            The given {@link CheckReport}.
	 * 
	 * @return indicates whether the insertion of the new data edge is possible
	 */
	public static boolean isPossible(ChangeableInstance instance, Node node, DataElement dataElement, String paramName, AccessType accessType,
			CheckReport checkReport) {
		// Check state based conditions
		if (!stateBasedConditions(instance, node, checkReport)) {
			return false;
		}
		// Check adding of process parameters
		if (!checkProcessParameter(instance, node, checkReport)) {
			return false;
		}
		// Check inserted node data edges for correctness
		return isPossible(instance.getTemplate(), node, dataElement, paramName, accessType, checkReport);
	}

	/**
	 * Performs the insertion of a user-defined new data edge between the given {@link Node} and
	 * {@link DataElement} having the given {@link AccessType} while inserting also ProcessParameters if necessary.
	 * 
	 * @param session
	 *            The current session.
	 * @param template
	 *            The given {@link ChangeableTemplate}.
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElement
	 *            The given {@link DataElement}.
	 * @param parameter
	 *            The given {@link ProcessModelParameter}.
	 * @param accessType
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, Node node, DataElement dataElement,
			ProcessModelParameter parameter, AccessType accessType) {

		performOperation(session, template, node, dataElement, parameter, accessType, null);
	}

	/**
	 * Performs the insertion of a user-defined new data edge between the given {@link Node} and
	 * {@link DataElement} having the given {@link AccessType} while inserting also ProcessParameters if necessary
	 * and notifies the {@link UpdateManager}.
	 * 
	 * @param session
	 *            The current session.
	 * @param template
	 *            The given {@link ChangeableTemplate}.
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElement
	 *            The given {@link DataElement}.
	 * @param parameter
	 *            The given {@link ProcessModelParameter}.
	 * @param accessType
	 * @param updateManager
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, Node node, DataElement dataElement,
			ProcessModelParameter parameter, AccessType accessType, UpdateManager updateManager) {

		// Template and instance variants both end in the ChangePrimitives implementations. The
		// cast only selects that overload.
		performOperation(session, (ChangePrimitives) template, node, dataElement, parameter, accessType, updateManager);
	}

	/**
	 * Performs the insertion of a new data edge between the given {@link Node} and
	 * {@link DataElement} having the given {@link AccessType} while inserting also ProcessParameters if necessary.
	 * 
	 * @param session
	 *            The current session.
	 * @param template
	 *            The given {@link ChangeableTemplate}.
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElement
	 *            The given {@link DataElement}.
	 * @param accessType
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, Node node, DataElement dataElement,
			AccessType accessType) {

		performOperation(session, template, node, dataElement, accessType, null);
	}

	/**
	 * Performs the insertion of a new data edge between the given {@link Node} and
	 * {@link DataElement} having the given {@link AccessType} while inserting also ProcessParameters if necessary
	 * and notifies the {@link UpdateManager}.
	 * 
	 * @param session
	 *            The current session.
	 * @param template
	 *            The given {@link ChangeableTemplate}.
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElement
	 *            The given {@link DataElement}.
	 * @param accessType
	 * @param updateManager
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, Node node, DataElement dataElement,
			AccessType accessType, UpdateManager updateManager) {

		performOperation(session, (ChangePrimitives) template, node, dataElement, accessType, updateManager);
	}

	/**
	 * Performs the insertion of a new data edge using the given parameter and connector.
	 * 
	 * @param session
	 * @param template
	 * @param node
	 * @param dataElement
	 * @param param
	 * @param connectorID
	 * @param accessType
	 * @param updateManager
	 */
	protected static void performOperation(SessionToken session, ChangeableTemplate template, Node node, DataElement dataElement,
			ProcessModelParameter param, int connectorID, AccessType accessType, UpdateManager updateManager) {

		performOperation(session, (ChangePrimitives) template, node, dataElement, param, connectorID, accessType, updateManager);
	}

	/**
	 * Performs the insertion of a user-defined new data edge between the given {@link Node} and
	 * {@link DataElement} having the given {@link AccessType} while inserting also ProcessParameters if necessary.
	 * 
	 * @param session
	 *            The current session.
	 * @param instance
	 *            The given {@link ChangeableInstance}.
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElement
	 *            The given {@link DataElement}.
	 * @param parameter
	 *            The given {@link ProcessModelParameter}.
	 * @param accessType
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, Node node, DataElement dataElement,
			ProcessModelParameter parameter, AccessType accessType) {

		performOperation(session, instance, node, dataElement, parameter, accessType, null);
	}

	/**
	 * Performs the insertion of a user-defined new data edge between the given {@link Node} and
	 * {@link DataElement} having the given {@link AccessType} while inserting also ProcessParameters if necessary
	 * and notifies the {@link UpdateManager}.
	 * 
	 * @param session
	 *            The current session.
	 * @param instance
	 *            The given {@link ChangeableInstance}.
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElement
	 *            The given {@link DataElement}.
	 * @param parameter
	 *            The given {@link ProcessModelParameter}.
	 * @param accessType
	 * @param updateManager
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, Node node, DataElement dataElement,
			ProcessModelParameter parameter, AccessType accessType, UpdateManager updateManager) {

		performOperation(session, (ChangePrimitives) instance, node, dataElement, parameter, accessType, updateManager);
	}

	/**
	 * Performs the insertion of a new data edge between the given {@link Node} and
	 * {@link DataElement} having the given {@link AccessType} while inserting also ProcessParameters if necessary.
	 * 
	 * @param session
	 *            The current session.
	 * @param instance
	 *            The given {@link ChangeableInstance}.
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElement
	 *            The given {@link DataElement}.
	 * @param accessType
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, Node node, DataElement dataElement,
			AccessType accessType) {

		performOperation(session, instance, node, dataElement, accessType, null);
	}

	/**
	 * Performs the insertion of a new data edge between the given {@link Node} and
	 * {@link DataElement} having the given {@link AccessType} while inserting also ProcessParameters if necessary
	 * and notifies the {@link UpdateManager}.
	 * 
	 * @param session
	 *            The current session.
	 * @param instance
	 *            The given {@link ChangeableInstance}.
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElement
	 *            The given {@link DataElement}.
	 * @param accessType
	 * @param updateManager
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, Node node, DataElement dataElement,
			AccessType accessType, UpdateManager updateManager) {

		performOperation(session, (ChangePrimitives) instance, node, dataElement, accessType, updateManager);
	}

	/**
	 * Performs the insertion of a new data edge using the given parameter and connector.
	 * 
	 * @param session
	 * @param instance
	 * @param node
	 * @param dataElement
	 * @param param
	 * @param connectorID
	 * @param accessType
	 * @param updateManager
	 */
	protected static void performOperation(SessionToken session, ChangeableInstance instance, Node node, DataElement dataElement,
			ProcessModelParameter param, int connectorID, AccessType accessType, UpdateManager updateManager) {

		performOperation(session, (ChangePrimitives) instance, node, dataElement, param, connectorID, accessType, updateManager);
	}

	/**
	 * Perform the given change operation on the given {@link ChangePrimitives} while automatically
	 * determining the appropriate {@link ProcessModelParameter}.
	 * 
	 * @param session
	 *            The current session.
	 * @param processGraph
	 *            The given {@link ChangePrimitives}.
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElement
	 *            The given {@link DataElement}.
	 * @param accessType
	 * @param updateManager
	 */
	protected static void performOperation(SessionToken session, ChangePrimitives processGraph, Node node, DataElement dataElement,
			AccessType accessType, UpdateManager updateManager) {
		// Get the current Template
		Template template;
		// Node types and process parameters are always read from a template. For an instance, that
		// is the template it is based on.
		if (processGraph instanceof ChangeableInstance) {
			template = ((ChangeableInstance) processGraph).getTemplate();
		} else {
			template = (ChangeableTemplate) processGraph;
		}

		// Call the corresponding method of ChangePrimitives
		logger.info("calling ChangePrimitive addDataEdge");
		// The edge object is created before the branch, but only the branch for nodes without an
		// executable business process uses it directly. The service-backed path creates its own
		// edge in the connector-based overload.
		DataEdge dataEdge = ChangeOperationTools.createSimpleDataEdgeObject(session, accessType);

		// Distinguish by the given access type
		switch (accessType) {
		case READ:
		case WRITE:

			// Check, whether the given activity Node is based on a service
			if (node.getExecutableBusinessProcess() == null) {
				processGraph.addDataEdge(node.getID(), dataElement.getID(), dataEdge);

				// Perform Notification if a UpdateManager was given
				if (updateManager != null) {
					callUpdateManager(node, dataElement, accessType, updateManager);
				}

				// Check, whether the given Node is the start or end Node
				if (template.getNodeType(node.getID()).equals(NodeType.NT_STARTFLOW)) {
					// Create and add an associated ProcessInputParameter
					addProcessInputParameter(session, processGraph, dataElement, updateManager);
				} else if (template.getNodeType(node.getID()).equals(NodeType.NT_ENDFLOW)) {
					// Create and add an associated ProcessOutputParameter
					addProcessOutputParameter(session, processGraph, dataElement, updateManager);
				}
				return;
			} else {
				// Obtain an appropriate ProcessParameter
				Set<ProcessModelParameter> freeParams = getFreeCompliantParameters(template, node, dataElement, accessType);
				// Assume: There is always at least one free parameter to which a data edge can be inserted
				assert (freeParams.size() != 0);
				ProcessModelParameter param = freeParams.iterator().next();
				// Call specific method which inserts both a data edge between the given Node and DataElement and the corresponding data edge
				// between the given ProcessParameter and DataElement
				performOperation(session, processGraph, node, dataElement, param, accessType, updateManager);
			}
			break;
		case SYSTEM_READ:
		case SYSTEM_WRITE:
			// In this case, an appropriate ProcessParameter has to be found!
			Set<ProcessModelParameter> freeParams = getFreeCompliantParameters(template, node, dataElement, accessType);
			assert (freeParams.size() != 0);
			ProcessModelParameter param = freeParams.iterator().next();
			performOperation(session, processGraph, node, dataElement, param, accessType, updateManager);
			break;
		default:
			// For all (not expected/unsupported) access types
			logger.warning("An unknown access type was found!");
			break;
		}

	}

	/**
	 * Perform the given change operation on the given {@link ChangePrimitives} while considering the
	 * given {@link ProcessModelParameter} as param.
	 * 
	 * @param session
	 *            The current session.
	 * @param processGraph
	 *            The given {@link ChangePrimitives}.
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElement
	 *            The given {@link DataElement}.
	 * @param parameter
	 *            The given {@link ProcessModelParameter}.
	 * @param accessType
	 * @param updateManager
	 */
	protected static void performOperation(SessionToken session, ChangePrimitives processGraph, Node node, DataElement dataElement,
			ProcessModelParameter parameter, AccessType accessType, UpdateManager updateManager) {
		// Obtain the correspondent int value for the given Parameter
		int connectorID = node.getConnector(parameter.getName(), accessType);

		// Insert the data edge using the connector of the given ProcessParameter
		performOperation(session, processGraph, node, dataElement, parameter, connectorID, accessType, updateManager);
	}

	/**
	 * Perform the given change operation on the given {@link ChangePrimitives} while considering the
	 * given {@link ProcessModelParameter} as param.
	 * 
	 * @param session
	 *            The current session.
	 * @param processGraph
	 *            The given {@link ChangePrimitives}.
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElement
	 *            The given {@link DataElement}.
	 * @param param
	 *            The given {@link ProcessModelParameter}.
	 * @param connectorID
	 * @param accessType
	 * @param updateManager
	 */
	protected static void performOperation(SessionToken session, ChangePrimitives processGraph, Node node, DataElement dataElement,
			ProcessModelParameter param, int connectorID, AccessType accessType, UpdateManager updateManager) {
		// Get the current Template
		Template template;
		if (processGraph instanceof ChangeableInstance) {
			template = ((ChangeableInstance) processGraph).getTemplate();
		} else {
			template = (ChangeableTemplate) processGraph;
		}

		// Call the corresponding method of ChangePrimitives
		DataEdge dataEdge = ChangeOperationTools.createSimpleDataEdgeObject(session, accessType);
		// In case the obtained connector is disabled, it has to be removed from the current disabled connectors first
		int[] disabledCons = template.getDisabledConnectors(node.getID(), accessType);
		for (int disCon : disabledCons) {
			if (disCon == connectorID) {
				processGraph.removeDisabledConnector(node.getID(), connectorID);
				break;
			}
		}

		// Right now, the new data edge will be indirectly added by ChangePrimitives by connecting the given DataElement
		// with the Connector of the given Node
		logger.info("calling ChangePrimitive addDataEdge");
		// The edge is attached to the node's connector rather than directly to the node. This
		// binds it to the chosen parameter.
		processGraph.addDataEdge(node.getID(), connectorID, dataElement.getID(), dataEdge);

		// In case the given DataElement contains no identifier ID, the identifier ID of the compliant ProcessParameter
		// will be set
		if (dataElement.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET)) {
			UUID paramIdentifierID = param.getIdentifierID();

			// A new temporary DataElement will be used containing the identifier ID of the ProcessModelParameter
			ProcessModelFactory pmf;
			try {
				pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
			} catch (ServiceNotKnownException snke) {
				// This should not happen, if all metamodel services are initalized correctly
				throw new RTServiceNotKnownException(snke);
			}
			DataElement tempDataElement = pmf.createDataElement(dataElement.getID(), dataElement.getName(), dataElement.getDataType(),
					dataElement.getDescription(), dataElement.getUDTName(), dataElement.getIconID(), paramIdentifierID, dataElement.isPublic(),
					dataElement.isVirtual(), dataElement.getSupportedPlugins(), dataElement.getPluginDatas(), dataElement.getUserAttributes());
			UpdateDataElement.performOperation(session, processGraph, tempDataElement, updateManager, ProcessConstants.DataElementProperty.IDENTIFIER);
		}
		// The optional attribute of the corresponding data edge will be set according to the optional attribute of the given ProcessParameter
		InsertDataEdge.updateDataEdgeOptionalAttribute(session, processGraph, node.getID(), accessType, updateManager, dataElement.getID(),
				param);

		// Perform Notification if a UpdateManager was given
		if (updateManager != null) {
			callUpdateManager(node, dataElement, accessType, updateManager);
		}
		// Check, whether the given Node is the start or end Node
		if (accessType.equals(AccessType.READ) || accessType.equals(AccessType.WRITE)) {
			if (template.getNodeType(node.getID()).equals(NodeType.NT_STARTFLOW)) {
				// Create and add an associated ProcessInputParameter
				addProcessInputParameter(session, processGraph, dataElement, updateManager);
			} else if (template.getNodeType(node.getID()).equals(NodeType.NT_ENDFLOW)) {
				// Create and add an associated ProcessOutputParameter
				addProcessOutputParameter(session, processGraph, dataElement, updateManager);
			}
		}
	}

	/**
	 * Notifies the given {@link UpdateManager} about the inserted {@link DataEdge} between the given
	 * {@link Node} and {@link DataElement} having the given {@link AccessType}.
	 * 
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElement
	 *            The given {@link DataElement}.
	 * @param accessType
	 * @param updateManager
	 */
	private static void callUpdateManager(Node node, DataElement dataElement, AccessType accessType, UpdateManager updateManager) {
		// Distinguish by access type
		switch (accessType) {
		case READ:
			updateManager.firePropertyChange(node, UpdateManager.NodeProperties.NODE_IN_DATA);
			updateManager.firePropertyChange(dataElement, UpdateManager.DataElementProperties.DE_READERS);
			break;
		case SYSTEM_READ:
			updateManager.firePropertyChange(node, UpdateManager.NodeProperties.NODE_IN_DATA);
			updateManager.firePropertyChange(dataElement, UpdateManager.DataElementProperties.DE_SYSTEM_READERS);
			break;
		case WRITE:
			updateManager.firePropertyChange(node, UpdateManager.NodeProperties.NODE_OUT_DATA);
			updateManager.firePropertyChange(dataElement, UpdateManager.DataElementProperties.DE_WRITERS);
			break;
		case SYSTEM_WRITE:
			updateManager.firePropertyChange(node, UpdateManager.NodeProperties.NODE_OUT_DATA);
			updateManager.firePropertyChange(dataElement, UpdateManager.DataElementProperties.DE_SYSTEM_WRITERS);
			break;
		default:
			// For all (not expected/unsupported) access types
			throw new AssertionError("An unknown access type was found!");
		}
	}

	/**
	 * Get all free and data type compliant {@link ProcessModelParameter} for the insertion of a
	 * new {@link DataEdge} between the given {@link Node} and {@link DataElement} having the given
	 * {@link AccessType}.
	 * 
	 * @param template
	 *            The given {@link Template}.
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElement
	 *            The given {@link DataElement}.
	 * @param accessType
	 * 
	 * @return A {@link Set} containing all available {@link ProcessModelParameter}.
	 */
	private static Set<ProcessModelParameter> getFreeCompliantParameters(Template template, Node node, DataElement dataElement,
			AccessType accessType) {
		// The result lists every unconnected connector of the given access type whose parameter
		// fits the data element. It is empty if none fits. Callers rely on its size: zero, one, or
		// more than one.
		Set<ProcessModelParameter> freeParams = new HashSet<>();

		// Get all free and compliant parameters
		int unconIDs[] = template.getUnconnectedConnectors(node.getID(), accessType);
		ProcessModelParameter param;
		for (int tempID : unconIDs) {
			param = ProcessModelTools.getProcessModelParameter(tempID, node, accessType);
			if (checkMappingCompliance(dataElement, param)) {
				freeParams.add(param);
			}
		}
		return freeParams;
	}

	/**
	 * Checks whether the given {@link ProcessModelParameter} is compliant to the given {@link DataElement}, i.e. whether
	 * data type and virtual flag match, the identifier IDs match (or the identifier ID of the data element is universal or not
	 * set) and, for user-defined data types, the UDT names match.
	 * 
	 * @param dataElement
	 * @param param
	 * 
	 * @return indicates whether the given {@link ProcessModelParameter} is compliant to the given {@link DataElement}
	 */
	private static boolean checkMappingCompliance(DataElement dataElement, ProcessModelParameter param) {

		// Use the identifier ID if available
		if (param.getDataType() == dataElement.getDataType() && param.isVirtual() == dataElement.isVirtual()) {
			if (param.getIdentifierID().equals(dataElement.getIdentifierID())
					|| dataElement.getIdentifierID().equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID)
					|| dataElement.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET)) {
				// For DataType User-Defined, the UDT types have to be checked as well
				if (param.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {
					if (!param.getUDTName().equals(dataElement.getUDTName())) {
						return false;
					}
				}
				return true;
			}
		}
		// If DataTypes or identifier IDs do not match, return false!
		return false;
	}

	/**
	 * Updates the optional attribute of the given inserted {@link DataEdge} between the given {@link Node} and
	 * {@link DataElement} having the given {@link AccessType}.
	 * 
	 * @param session
	 *            The current session.
	 * @param processGraph
	 *            The given {@link ChangePrimitives}.
	 * @param nodeID
	 * @param accessType
	 * @param updateManager
	 * @param dataElementID
	 * @param parameter
	 */
	private static void updateDataEdgeOptionalAttribute(SessionToken session, ChangePrimitives processGraph, int nodeID,
			AccessType accessType, UpdateManager updateManager, int dataElementID, ProcessModelParameter parameter) {
		ProcessModelFactory pmf;
		try {
			pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
		} catch (ServiceNotKnownException snke) {
			// This should not happen, if all metamodel services are initalized correctly
			throw new RTServiceNotKnownException(snke);
		}

		DataEdge dummyDataEdge;
		// The edge built here is not inserted anywhere. It only carries the optional flag, and the
		// update below applies only the OPTIONAL property.
		if (parameter.isOptional()) {
			dummyDataEdge = pmf.createDataEdge(accessType, true, new HashMap<String, String>());
		} else {
			dummyDataEdge = pmf.createDataEdge(accessType, false, new HashMap<String, String>());
		}

		UpdateDataEdge.performOperation(session, processGraph, nodeID, dataElementID, accessType, dummyDataEdge, updateManager,
				ProcessConstants.DataEdgeProperty.OPTIONAL);
	}

	/**
	 * Checks whether the set of given parameters for the insertion of a new data edge are well-defined.
	 * 
	 * @param node
	 *            The given {@link Node}.
	 * @param dataElement
	 *            The given {@link DataElement}.
	 * @param accessType
	 * @param template
	 *            The given {@link Template}.
	 * @param checkReport
	 *            The given {@link CheckReport}.
	 * 
	 * @return indicates whether the given parameters are well-defined
	 */
	private static boolean enoughParameter(Node node, DataElement dataElement, AccessType accessType, Template template, CheckReport checkReport) {
		// Check, whether all required parameters are available and whether the given Node and DataElement exist in the Template
		if (node != null && dataElement != null && accessType != null) {
			if (template.getNode(node.getID()) != null && template.getDataElement(dataElement.getID()) != null) {
				return true;
			} else {
				if (checkReport != null) {
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[] { checkReport.getBase() },
							"ChangeOp.TemplateNotContainsDataElementAndNode", GlobalMessagesLoader.getProvider(), dataElement, node);
				}
			}
		} else {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[] { checkReport.getBase() },
						"ChangeOp.SingleNodeAndDataElementAreNeeded", GlobalMessagesLoader.getProvider());
			}
		}
		return false;
	}

	/**
	 * Add a new {@link ProcessInputParameter} to the given {@link ChangeableInstance}
	 * or {@link ChangeableTemplate} which is compliant to the given {@link DataElement}.
	 * 
	 * @param session
	 *            The current session.
	 * @param processGraph
	 *            The given {@link ChangePrimitives}.
	 * @param dataElement
	 *            The given {@link DataElement}.
	 * @param updateManager
	 */
	private static void addProcessInputParameter(SessionToken session, ChangePrimitives processGraph, DataElement dataElement, UpdateManager updateManager) {
		Template template;

		// Log information
		String processInfo;
		boolean isInstance;
		if (processGraph instanceof ChangeableInstance) {
			template = ((ChangeableInstance) processGraph).getTemplate();
			processInfo = String.format("Instance '%s (ID = %s)'", ((ChangeableInstance) processGraph).getName(),
					((ChangeableInstance) processGraph).getID());
			isInstance = true;
		} else {
			template = (ChangeableTemplate) processGraph;
			processInfo = String.format("Template '%s (ID = %s)'", ((ChangeableTemplate) template).getName(),
					((ChangeableTemplate) template).getID());
			isInstance = false;
		}
		String infoMessage = String.format("Adding the new process input parameter '%s' of type '%s' to the '%s' and assign the identifier with ID = %s to it!",
				dataElement.getName(), dataElement.getDataType(), processInfo, dataElement.getIdentifierID());
		logger.info(infoMessage);

		// Obtain existing process input parameters
		Set<ProcessModelParameter> processInputParameters = template.getParameters(AccessType.READ);

		// Do not change the original Set of input parameter!!!
		Set<ProcessModelParameter> newProcessInputParameters = new HashSet<>(processInputParameters);

		// Add a new process input parameter, which is also a free and compliant parameter for the new data edge A (new) input
		// parameter can only be added using the update template or instance method!
		ProcessModelParameter newProcessInputParameter = ChangeOperationTools.createSimpleProcessParameterObject(session,
				dataElement.getName(), dataElement.getDataType(), dataElement.getUDTName(), dataElement.isVirtual(),
				dataElement.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET) ? ProcessConstants.UNIVERSAL_IDENTIFIER_ID
						: dataElement.getIdentifierID(), true);
		newProcessInputParameters.add(newProcessInputParameter);

		// The new process input parameter has to be added to the process model
		if (isInstance) {
			UpdateInstance.performOperation((ChangeableInstance) processGraph, null, null,
					newProcessInputParameters, null, updateManager, ProcessConstants.InstanceProperty.INPUT_PARAMETER);
		} else {
			UpdateTemplate.performOperation((ChangeableTemplate) template, null, null, null,
					newProcessInputParameters, null, updateManager, ProcessConstants.TemplateProperty.INPUT_PARAMETER);
		}
	}

	/**
	 * Add a new {@link ProcessOutputParameter} to the given {@link ChangeableInstance}
	 * or {@link ChangeableTemplate} which is compliant to the given {@link DataElement}.
	 * 
	 * @param session
	 *            The current session.
	 * @param processGraph
	 *            The given {@link ChangePrimitives}.
	 * @param dataElement
	 *            The given {@link DataElement}.
	 * @param updateManager
	 */
	private static void addProcessOutputParameter(SessionToken session, ChangePrimitives processGraph, DataElement dataElement,
			UpdateManager updateManager) {
		Template template;

		// Log information
		String processInfo;
		boolean isInstance;
		if (processGraph instanceof ChangeableInstance) {
			template = ((ChangeableInstance) processGraph).getTemplate();
			processInfo = String.format("Instance '%s (ID = %s)'", ((ChangeableInstance) processGraph).getName(),
					((ChangeableInstance) processGraph).getID());
			isInstance = true;
		} else {
			template = (ChangeableTemplate) processGraph;
			processInfo = String.format("Template '%s (ID = %s)'", ((ChangeableTemplate) template).getName(),
					((ChangeableTemplate) template).getID());
			isInstance = false;
		}
		String infoMessage = String.format("Adding the new process output parameter '%s' of type '%s' to the %s and assign the identifier with ID = %s to it!",
				dataElement.getName(), dataElement.getDataType(), processInfo, dataElement.getIdentifierID().toString());
		logger.info(infoMessage);

		// Obtain existing process output parameters
		Set<ProcessModelParameter> processOutputParameters = template.getParameters(AccessType.WRITE);

		// Do not change the original Set of output parameter!!!
		Set<ProcessModelParameter> newProcessOutputParameters = new HashSet<>(processOutputParameters);

		// Add a new process output parameter
		ProcessModelParameter newProcessOutputParameter = ChangeOperationTools.createSimpleProcessParameterObject(session,
				dataElement.getName(), dataElement.getDataType(), dataElement.getUDTName(), dataElement.isVirtual(),
				dataElement.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET) ? ProcessConstants.UNIVERSAL_IDENTIFIER_ID
						: dataElement.getIdentifierID(), false);
		newProcessOutputParameters.add(newProcessOutputParameter);

		// The new process output parameter has to be added to the process model
		if (isInstance) {
			UpdateInstance.performOperation((ChangeableInstance) processGraph, null, null, null,
					newProcessOutputParameters, updateManager, ProcessConstants.InstanceProperty.OUTPUT_PARAMETER);
		} else {
			UpdateTemplate.performOperation((ChangeableTemplate) template, null, null, null,
					null, newProcessOutputParameters, updateManager, ProcessConstants.TemplateProperty.OUTPUT_PARAMETER);
		}
	}

	/**
	 * Checks state based conditions for the insertion of a new data edge between the given {@link Node} and
	 * {@link DataElement} having the given {@link AccessType} while considering the given {@link ChangeableInstance}.
	 * 
	 * @param instance
	 *            The given {@link ChangeableInstance}.
	 * @param node
	 *            The given {@link Node}.
	 * @param checkReport
	 *            The given {@link CheckReport}.
	 * 
	 * @return indicates, whether state based conditions for the insertion of a new data edge are fulfilled or not
	 */
	private static boolean stateBasedConditions(ChangeableInstance instance, Node node, CheckReport checkReport) {

		// Check the state of added data edges
		if (instance.getNodeState(node.getID()) != NodeState.NS_ACTIVATED && instance.getNodeState(node.getID()) != NodeState.NS_ACTIVATED_SUPPR
				&& instance.getNodeState(node.getID()) != NodeState.NS_NOT_ACTIVATED) {
			if (checkReport != null) {
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node,
						"NodeState") };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
						"ChangeOp.FalseStateOfNodeConnectedToDataEdge", GlobalMessagesLoader.getProvider(), node, NonLocalisedString.nonLoc(instance.getNodeState(node.getID())));
			}
			return false;
		}
		// The given ChangeableInstance is compliant with respect to the state based conditions
		return true;
	}

	/**
	 * Checks the insertion of a new {@link ProcessParameter} of type {@link AccessType#WRITE} or {@link AccessType#READ}
	 * while considering the insertion of a new data edge between the given {@link Node} and {@link DataElement} having the
	 * given {@link AccessType} while considering the given {@link ChangeableInstance}.
	 * 
	 * @param instance
	 *            The given {@link ChangeableInstance}.
	 * @param node
	 *            The given {@link Node}.
	 * @param checkReport
	 *            The given {@link CheckReport}.
	 * 
	 * @return indicates, whether the insertion of a new {@link ProcessParameter} of type {@link AccessType#WRITE} or
	 *         {@link AccessType#READ} is possible.
	 */
	private static boolean checkProcessParameter(ChangeableInstance instance, Node node, CheckReport checkReport) {
		Template template = instance.getTemplate();
		// Only the start and end nodes imply a new process parameter. All other nodes pass without
		// any check here.
		if (node.getID() == template.getStartNode().getID()) {
			// A new data edge at the start Node will only be possible if a correspondent new process input
			// parameter can also be inserted!
			if (!UpdateInstance.isPossible(instance, checkReport, ProcessConstants.InstanceProperty.INPUT_PARAMETER)) {
				return false;
			}
		} else if (node.getID() == template.getEndNode().getID()) {
			// A new data edge at the end Node will only be possible if a correspondent new process output
			// parameter can also be inserted!
			if (!UpdateInstance.isPossible(instance, checkReport, ProcessConstants.InstanceProperty.OUTPUT_PARAMETER)) {
				return false;
			}
		}
		// Otherwise, the process parameters of the given ChangeableInstance can be updated
		return true;
	}

}
