package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.Dependency;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Change operation for updating dependencies to system data (used or provided system data) of a certain node according to the given node property and the
 * parameter bindings. The update is performed by means of the following operations:
 * <ul>
 * <li>{@link RemoveSystemDataFlow}</li>
 * <li>{@link AddSystemDataFlow}</li>
 * <li>{@link UpdateNode}</li>
 * <li>{@link AddNodeSystemParameter}</li>
 * <li>{@link RemoveNodeSystemParameter}</li>
 * </ul>
 * 
 */
public class UpdateNodeSystemDependency {

	protected static final Logger	logger				= LoggerTools.getLogger(UpdateNodeSystemDependency.class);

	private static final String	MY_INSTANCE_NAME	= "Update Node System Parameters";

	private static final String	CHECK_ID			= MY_INSTANCE_NAME;

	/**
	 * Returns true if the execution of the update node dependency operation is possible for the given parameters on the given template and node.
	 * 
	 * @param template
	 *            the template to perform the operation
	 * @param tempNode
	 *            the node to be updated
	 * @param paramBindings
	 *            the parameter binding for the node and all system parameters
	 *            according to the node property
	 * @param nodeProperty
	 *            the node property to be updated
	 * @return true if the operation can be executed; otherwise false
	 */
	public static boolean isPossible(Template template, Node tempNode, Map<String, Dependency> paramBindings, ProcessConstants.NodeProperty nodeProperty) {
		// These properties are rejected by throwing here, before any check runs. The five-argument
		// overload does not do this pre-check; it reports a failure for them in its switch
		// instead.
		if(nodeProperty == ProcessConstants.NodeProperty.CONNECTOR_PARAMETER_MAPPING || nodeProperty == ProcessConstants.NodeProperty.EXECUTABLE_BUSINESS_PROCESS
				|| nodeProperty == ProcessConstants.NodeProperty.ID || nodeProperty == ProcessConstants.NodeProperty.SYSTEM_READ_PARAMS
				|| nodeProperty == ProcessConstants.NodeProperty.SYSTEM_WRITE_PARAMS || nodeProperty == ProcessConstants.NodeProperty.USER_ATTRIBUTE) {
			throw new IllegalArgumentException("The given property/properties can't be changed with this operation.");
		}
		// A null report means failures only show in the return value.
		return isPossible(template, tempNode, paramBindings, nodeProperty, null);
	}

	/**
	 * Returns true if the execution of the update node dependency operation is possible for the given parameters on the given template and node.
	 * 
	 * @param template
	 *            the template to perform the operation
	 * @param tempNode
	 *            the node to be updated
	 * @param paramBindings
	 *            the parameter binding for the node and all system parameters
	 *            according to the node property
	 * @param nodeProperty
	 *            the node property to be updated
	 * @param checkReport
	 *            the report for recognized exception
	 * @return true if the operation can be executed; otherwise false
	 */
	public static boolean isPossible(Template template, Node tempNode, Map<String, Dependency> paramBindings, ProcessConstants.NodeProperty nodeProperty, CheckReport checkReport) {
		// Checks a non-null node, that the node exists in the template and that the bindings are
		// not null. Later steps rely on all three.
		if(!enoughParameter(tempNode, template, paramBindings, checkReport)) {
			return false;
		}

		String consumerString = null;

		// The node property chooses which text of the updated node is scanned for parameter
		// references. AUTO_START and GROUP_EXECUTION_CONTEXT pass the pre-check of the
		// four-argument overload but still end up as a reported failure here.
		switch(nodeProperty) {
		case NAME:
			consumerString = tempNode.getName();
			break;
		case DESCRIPTION:
			consumerString = tempNode.getDescription();
			break;
		case STAFF_ASSIGNMENT_RULE:
			// The staff assignment rule of start and end flow nodes is fixed, so any change to it
			// is refused.
			if(template.getNodeType(tempNode.getID()).equals(ProcessConstants.NodeType.NT_STARTFLOW) || template.getNodeType(tempNode.getID()).equals(ProcessConstants.NodeType.NT_ENDFLOW)) {
				if(checkReport != null) {
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), tempNode, nodeProperty.toString()) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
							"ChangeOp.StaffAssignmentRuleCanNotBeChanged", GlobalMessagesLoader.getProvider());
				}
				return false;

			}
			consumerString = tempNode.getStaffAssignmentRule();
			break;
		case GROUP_NAME:
			consumerString = tempNode.getGroupName();
			break;
		case AUTO_START:
		case USER_ATTRIBUTE:
		case EXECUTABLE_BUSINESS_PROCESS:
		case ID:
		case CONNECTOR_PARAMETER_MAPPING:
		case GROUP_EXECUTION_CONTEXT:
		case SYSTEM_READ_PARAMS:
		case SYSTEM_WRITE_PARAMS:
			// these properties can't be changed with this operation
			if(checkReport != null) {
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getNode(tempNode.getID()), nodeProperty.toString()) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.GivenPropertyCanNotBeChanged",
						GlobalMessagesLoader.getProvider());
			}
			return false;
		default:
			throw new IllegalArgumentException("Handling for the node property '" + nodeProperty.toString() + "' is not implemented");
		}
		// Every reference in the new text must have a key in the bindings, although the value may
		// be null. A reference bound to null passes all remaining checks and later gets a plain
		// system parameter with no data flow.
		ParameterRef[] refs = SystemDataTools.findParameterReferences(consumerString);
		for(ParameterRef ref : refs) {
			if(!paramBindings.containsKey(ref.getName())) {
				if(checkReport != null) {
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getNode(tempNode.getID()), nodeProperty.toString()) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.ParamNotContainedInParamBindingMap",
							GlobalMessagesLoader.getProvider(), ref);
				}
				return false;
			}
			// Only references are checked. Extra binding entries with no matching reference are
			// ignored here.
			Dependency dependency = paramBindings.get(ref.getName());
			if(dependency != null) {
				Object depType = dependency.getType();
				ProcessConstants.AdeptDataType dataType = null;
				// A provider binding takes its type from the bound data element. If that element
				// does not exist, dataType stays null and the type comparison below fails.
				if(depType instanceof Dependency.SystemDataProvider) {
					DataElement dataElement = template.getDataElement(dependency.getArgumentID());
					if(dataElement != null) {
						dataType = dataElement.getDataType();
					}
				} else if(depType instanceof SystemDataProducer) {
					ProcessModelParameter param = ((SystemDataProducer) depType).getParameterProperties();

					dataType = param.getDataType();
					Node node = template.getNode(dependency.getArgumentID());
					if(node != null
							&& !AddSystemDataFlow.isPossible(template, node.getID(), (SystemDataProducer) depType, tempNode.getID(), checkReport)) {
						return false;
					}
				} else {
					throw new IllegalArgumentException("Handling for the binding type '" + depType.getClass().getName() + "' is not implemented");
				}
				// The data type written in the reference must equal the type the binding delivers.
				if(ref.getDataType() != dataType) {
					if(checkReport != null) {
						URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getNode(tempNode.getID()), nodeProperty.toString()) };
						LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.DataTypesOfParametersNotMatch",
								GlobalMessagesLoader.getProvider(), ref);
					}
					return false;
				}

				// If the node already has a SYSTEM_READ parameter of this name, it is reused
				// later. So its type must agree as well.
				ProcessModelParameter systemParameter = template.getNode(tempNode.getID()).getSystemParameter(ref.getName(), ActivityConstants.AccessType.SYSTEM_READ);
				if(systemParameter != null) {
					if(systemParameter.getDataType() != dataType) {
						if(checkReport != null) {
							URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getNode(tempNode.getID()), nodeProperty.toString()) };
							LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.DataTypesIdentifierIdsNotMatch",
									GlobalMessagesLoader.getProvider(), ref);
						}
						return false;
					}

					if(depType instanceof SystemDataProducer) {
						Node bindingNode = template.getNode(dependency.getArgumentID());
						if(bindingNode != null) {
							int bindingNodeID = bindingNode.getID();

							// An existing parameter is already fed through a data element. At most
							// one node may write that element, which the assert checks only when
							// assertions are enabled. If a different producer writes it, binding
							// the name again would clash.
							int connectorID = template.getNode(tempNode.getID()).getConnector(systemParameter.getName(), ActivityConstants.AccessType.SYSTEM_READ);
							DataElement dataElement = template.getDataElement(tempNode.getID(), connectorID);
							int[] nodeIDs = template.getNodesForDataElement(dataElement.getID(), ActivityConstants.AccessType.SYSTEM_WRITE);
							assert nodeIDs.length <= 1;
							if(nodeIDs.length != 0 && bindingNodeID != nodeIDs[0]) {
								if(checkReport != null) {
									URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getNode(tempNode.getID()), nodeProperty.toString()) };
									LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.ParameterNameAlreadyExists",
											GlobalMessagesLoader.getProvider(), ref);
								}
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Returns true if the execution of the update node dependency operation is possible for the given parameters on the given instance and node.
	 * 
	 * @param instance
	 *            the instance to perform the operation
	 * @param tempNode
	 *            the node to be updated
	 * @param paramBindings
	 *            the parameter binding for the node and all system parameters
	 *            according to the node property
	 * @param nodeProperty
	 *            the node property to be updated
	 * @return true if the operation can be executed; otherwise false
	 */
	public static boolean isPossible(ChangeableInstance instance, Node tempNode, Map<String, Dependency> paramBindings, ProcessConstants.NodeProperty nodeProperty) {
		return isPossible(instance, tempNode, paramBindings, nodeProperty, null);
	}

	/**
	 * Returns true if the execution of the update node dependency operation is possible for the given parameters on the given instance and node.
	 * 
	 * @param instance
	 *            the instance to perform the operation
	 * @param tempNode
	 *            the node to be updated
	 * @param paramBindings
	 *            the parameter binding for the node and all system parameters
	 *            according to the node property
	 * @param nodeProperty
	 *            the node property to be updated
	 * @param checkReport
	 *            the report for recognized exception
	 * @return true if the operation can be executed; otherwise false
	 */
	public static boolean isPossible(ChangeableInstance instance, Node tempNode, Map<String, Dependency> paramBindings, ProcessConstants.NodeProperty nodeProperty, CheckReport checkReport) {
		// The instance checks come first. They end by delegating to the template checks on the
		// instance's template.
		Template template = instance.getTemplate();

		if(!enoughParameter(tempNode, template, paramBindings, checkReport)) {
			return false;
		}

		// Only nodes that have not started yet may be changed: activated, activated-suppressed or
		// not activated. Any other state is reported with the state value.
		if(instance.getNodeState(tempNode.getID()) == ProcessConstants.NodeState.NS_ACTIVATED || instance.getNodeState(tempNode.getID()) == ProcessConstants.NodeState.NS_ACTIVATED_SUPPR
				|| instance.getNodeState(tempNode.getID()) == ProcessConstants.NodeState.NS_NOT_ACTIVATED) {
			// The instance-level data flow check runs here for every producer binding. The
			// template-level checks at the end repeat the per-reference validation.
			for(Dependency dependency : paramBindings.values()) {
				if(dependency != null) {
					Object depType = dependency.getType();
					if(depType instanceof SystemDataProducer) {
						Node node = template.getNode(dependency.getArgumentID());
						if(node != null && !AddSystemDataFlow.isPossible(instance, node.getID(), (SystemDataProducer) depType, tempNode.getID(), checkReport)) {
							return false;
						}
					}
				}
			}
		} else {
			if(checkReport != null) {
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), tempNode, "NodeState") };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.FalseStateOfTempNodeWithProperties",
						GlobalMessagesLoader.getProvider(), tempNode, NonLocalisedString.nonLoc(instance.getNodeState(tempNode.getID())));
			}
			return false;
		}
		// This calls the five-argument template overload. It reports the pre-rejected
		// properties instead of throwing.
		return isPossible(template, tempNode, paramBindings, nodeProperty, checkReport);
	}

	/**
	 * Perform the execution of the the update node dependency operation for the given parameters on the given template and node.
	 * 
	 * @param session
	 *            the session which invoked the operation
	 * @param template
	 *            the template to perform the operation
	 * @param tempNode
	 *            the node to be updated
	 * @param paramBindings
	 *            the parameter binding for the node and all system parameters
	 *            according to the node property
	 * @param nodeProperty
	 *            the node property to be updated
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, Node tempNode, Map<String, Dependency> paramBindings, ProcessConstants.NodeProperty nodeProperty) {
		performOperation(session, template, tempNode, paramBindings, nodeProperty, null);
	}

	/**
	 * Perform the execution of the the update node dependency operation for the given parameters on the given template and node.
	 * 
	 * @param session
	 *            the session which invoked the operation
	 * @param template
	 *            the template to perform the operation
	 * @param tempNode
	 *            the node to be updated
	 * @param paramBindings
	 *            the parameter binding for the node and all system parameters
	 *            according to the node property
	 * @param nodeProperty
	 *            the node property to be updated
	 * @param updateManager
	 *            UpdateManager to be notified of the changes
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, Node tempNode, Map<String, Dependency> paramBindings, ProcessConstants.NodeProperty nodeProperty,
			UpdateManager updateManager) {

		// This is the same pre-check as the template isPossible. It guards callers that skipped
		// that check.
		if(nodeProperty == ProcessConstants.NodeProperty.CONNECTOR_PARAMETER_MAPPING || nodeProperty == ProcessConstants.NodeProperty.EXECUTABLE_BUSINESS_PROCESS
				|| nodeProperty == ProcessConstants.NodeProperty.ID || nodeProperty == ProcessConstants.NodeProperty.SYSTEM_READ_PARAMS
				|| nodeProperty == ProcessConstants.NodeProperty.SYSTEM_WRITE_PARAMS || nodeProperty == ProcessConstants.NodeProperty.USER_ATTRIBUTE) {
			throw new IllegalArgumentException("The given property/properties can't be changed with this operation.");
		}
		performOperation(session, (ChangePrimitives) template, tempNode, paramBindings, nodeProperty, updateManager);
	}

	/**
	 * Perform the execution of the the update node dependency operation for the given parameters on the given instance and node.
	 * 
	 * @param session
	 *            the session which invoked the operation
	 * @param instance
	 *            the instance to perform the operation
	 * @param tempNode
	 *            the node to be updated
	 * @param paramBindings
	 *            the parameter binding for the node and all system parameters
	 *            according to the node property
	 * @param nodeProperty
	 *            the node property to be updated
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, Node tempNode, Map<String, Dependency> paramBindings, ProcessConstants.NodeProperty nodeProperty) {
		performOperation(session, instance, tempNode, paramBindings, nodeProperty, null);
	}

	/**
	 * Performing the update node operation on the instance and node.
	 * 
	 * @param session
	 *            the session which invoked the operation
	 * @param instance
	 *            the instance to perform the operation
	 * @param tempNode
	 *            the node to be updated
	 * @param paramBindings
	 *            the parameter binding for the node and all system parameters
	 *            according to the node property
	 * @param nodeProperty
	 *            the node property to be updated
	 * @param updateManager
	 *            UpdateManager to be notified of the changes
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, Node tempNode, Map<String, Dependency> paramBindings, ProcessConstants.NodeProperty nodeProperty,
			UpdateManager updateManager) {
		performOperation(session, (ChangePrimitives) instance, tempNode, paramBindings, nodeProperty, updateManager);
	}

	protected static void performOperation(SessionToken session, ChangePrimitives processGraph, Node tempNode, Map<String, Dependency> paramBindings, ProcessConstants.NodeProperty nodeProperty, UpdateManager um) {

		ChangeableTemplate template;
		// Parameters and data flow are always edited on a template, even when the target is an
		// instance. For an instance, its template is used.
		if(processGraph instanceof ChangeableInstance) {
			// the template of a changeable instance is presumed to be a
			// ChangeableTemplate
			template = (ChangeableTemplate) ((ChangeableInstance) processGraph).getTemplate();
		} else { // called with a template
			template = (ChangeableTemplate) processGraph;
		}

		String newConsumerString, oldConsumerString;

		// The old text is read from the graph before UpdateNode runs. After that, the graph node
		// holds the new value, and the diff below would find no change.
		switch(nodeProperty) {
		case NAME:
			newConsumerString = tempNode.getName();
			oldConsumerString = template.getNode(tempNode.getID()).getName();
			break;
		case DESCRIPTION:
			newConsumerString = tempNode.getDescription();
			oldConsumerString = template.getNode(tempNode.getID()).getDescription();
			break;
		case STAFF_ASSIGNMENT_RULE:
			newConsumerString = tempNode.getStaffAssignmentRule();
			oldConsumerString = template.getNode(tempNode.getID()).getStaffAssignmentRule();
			break;
		case GROUP_NAME:
			newConsumerString = tempNode.getGroupName();
			oldConsumerString = template.getNode(tempNode.getID()).getGroupName();
			break;
		case AUTO_START:
		case USER_ATTRIBUTE:
		case EXECUTABLE_BUSINESS_PROCESS:
		case GROUP_EXECUTION_CONTEXT:
		case ID:
		case CONNECTOR_PARAMETER_MAPPING:
		case SYSTEM_READ_PARAMS:
		case SYSTEM_WRITE_PARAMS:
		// Unlike isPossible, no property here produces a report. Everything except the four text
		// properties throws.
		default:
			throw new IllegalArgumentException("Handling for the node property '" + nodeProperty.toString() + "' is not implemented");
		}

		// The node property is written first. The parameters and data flow are then brought in
		// line with the new text.
		UpdateNode.performOperation(processGraph, tempNode, um, nodeProperty);

		// handle consumer update
		handleConsumerUpdate(session, tempNode, template, oldConsumerString, newConsumerString, paramBindings, um);

		// Only the first of the corresponding update manager properties is fired. Listeners get
		// the node as stored after all changes.
		if(um != null) {
			UpdateManager.NodeProperties[] umNodeProperties = ChangeOperationTools.getCorrespondingNodeProperties(nodeProperty);
			um.firePropertyChange(template.getNode(tempNode.getID()), umNodeProperties[0]);
		}
	}

	/**
	 * This compares old and new references and removes parameters that are no longer used before
	 * adding new ones. So a name that changes its binding is first removed and then added again.
	 */
	private static void handleConsumerUpdate(SessionToken session, Node tempNode, ChangeableTemplate template, String oldConsumerString, String newConsumerString,
			Map<String, Dependency> paramBindings, UpdateManager um) {
		ParameterRef[] newRefs = SystemDataTools.findParameterReferences(newConsumerString);
		ParameterRef[] oldRefs = SystemDataTools.findParameterReferences(oldConsumerString);

		List<ParameterRef> newParams = new ArrayList<ParameterRef>();
		List<ParameterRef> delParams = new ArrayList<ParameterRef>();

		// The old dependencies are read from the template's current data flow. Parameters have not
		// been touched yet at this point, so this still reflects the old text.
		NodeDependencyProvider depProvider = new NodeDependencyProvider(template, tempNode.getID());

		// have parameters been removed?
		for(int i = 0; i < oldRefs.length; i++) {
			boolean found = false;
			for(int j = 0; j < newRefs.length; j++) {
				if(refsEquals(template, paramBindings, depProvider, oldRefs, newRefs, i, j)) {
					found = true;
					break;
				}
			}
			if(!found) {
				delParams.add(oldRefs[i]);
			}
		}

		// have new system data parameters been added?
		for(int i = 0; i < newRefs.length; i++) {
			boolean found = false;
			for(int j = 0; j < oldRefs.length; j++) {
				if(refsEquals(template, paramBindings, depProvider, oldRefs, newRefs, j, i)) {
					found = true;
					break;
				}
			}
			if(!found) {
				newParams.add(newRefs[i]);
			}
		}

		// remove parameters
		for(ParameterRef delParam : delParams) {
			// A parameter is only dropped when removing it is allowed. Its incoming data flow must
			// be removed first, since the parameter is still connected.
			if(RemoveNodeSystemParameter.isPossible(template, tempNode.getID(), ActivityConstants.AccessType.SYSTEM_READ, delParam.getName())) {
				if(RemoveSystemDataFlow.isPossible(template, tempNode.getID(), delParam.getName())) {

					RemoveSystemDataFlow.performOperation(session, (ChangePrimitives) template, tempNode.getID(), delParam.getName(), um);
				}
				RemoveNodeSystemParameter.performOperation(session, (ChangePrimitives) template, tempNode.getID(), ActivityConstants.AccessType.SYSTEM_READ, delParam.getName(), um);
			}
		}

		// add parameter
		for(ParameterRef newParamRef : newParams) {
			// The existing parameter is looked up on the template's copy, not on the passed node.
			ProcessModelParameter existentParam = template.getNode(tempNode.getID()).getSystemParameter(newParamRef.getName(), ActivityConstants.AccessType.SYSTEM_READ);

			Dependency dependency = paramBindings.get(newParamRef.getName());

			if(dependency != null) {
				Object depType = dependency.getType();

				ProcessModelFactory pmf;
				try {
					// The factory is fetched for each new parameter. A missing factory service
					// becomes an unchecked exception partway through the change, after earlier
					// steps have already been applied.
					pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
				} catch(ServiceNotKnownException snke) {
					throw new RTServiceNotKnownException(snke);
				}
				if(depType instanceof Dependency.SystemDataProvider) {
					DataElement dataElement = template.getDataElement(dependency.getArgumentID());

					// A new parameter is only created when none of that name exists. An existing
					// one is connected as it is.
					if(existentParam == null) {
						if(dataElement != null) {
							// The parameter takes its description, type details, identifier and
							// virtual flag from the bound data element, but its data type comes
							// from the reference.
							existentParam = pmf.createProcessModelParameter(newParamRef.getName(), dataElement.getDescription(), newParamRef.getDataType(),
									dataElement.getUDTName(), dataElement.getIdentifierID(), false, dataElement.isVirtual(), false, null, null, null, null);
						} else {
							// The bound data element was not found, so a plain parameter with the
							// universal identifier is used. The edge step below is then skipped.
							existentParam = ChangeOperationTools.createSimpleProcessParameterObject(session, newParamRef.getName(), newParamRef.getDataType(), "", false,
									ProcessConstants.UNIVERSAL_IDENTIFIER_ID, true);
						}

						assert (AddNodeSystemParameter.isPossible(template, tempNode.getID(), ActivityConstants.AccessType.SYSTEM_READ, existentParam));

						AddNodeSystemParameter.performOperation(session, (ChangePrimitives) template, tempNode.getID(), ActivityConstants.AccessType.SYSTEM_READ, existentParam, um);
					}

					// A data edge is only inserted when the node does not already read this
					// element. This avoids a duplicate edge when the parameter existed before.
					if(dataElement != null && template.getDataEdge(tempNode.getID(), dataElement.getID(), ActivityConstants.AccessType.SYSTEM_READ) == null) {
						logger.info("call change operation insert data edge");
						InsertDataEdge.performOperation(session, (ChangePrimitives) template, template.getNode(tempNode.getID()), dataElement, existentParam, ActivityConstants.AccessType.SYSTEM_READ, um);

						// A data element with no identifier takes one from the binding. If the
						// binding has none either, it falls back to the universal identifier.
						if(dataElement.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET)) {
							UUID identifierID = dependency.getArgumentIdentifierID();

							if(identifierID == null || identifierID.equals(ProcessConstants.IDENTIFIER_NOT_SET)) {
								// fall back to the universal identifier
								identifierID = ProcessConstants.UNIVERSAL_IDENTIFIER_ID;
							}

							// Only the ID and the identifier are filled in. The update below is
							// limited to the IDENTIFIER property, so other fields stay as they
							// are.
							DataElement de = pmf.createDataElement(dataElement.getID(), null, null, null, null, null, identifierID, false, false, null, null, null);

							UpdateDataElement.performOperation(session, template, de, ProcessConstants.DataElementProperty.IDENTIFIER);
						}
					}
				} else if(depType instanceof SystemDataProducer) {
					if(existentParam == null) {
						ProcessModelParameter param = ((SystemDataProducer) depType).getParameterProperties();

						// This copies the producer's parameter properties under the referenced
						// name and data type, passing the producer parameter itself as well.
						ProcessModelParameter newParam = pmf.createProcessModelParameter(newParamRef.getName(), param.getDescription(), newParamRef.getDataType(), param.getUDTName(),
								param.getIdentifierID(), param.isOptional(), param.isVirtual(), param.isFailure(), param.getDefaultValue(), param.getConfiguration(), param,
								param.getUserAttributes());
						assert (AddNodeSystemParameter.isPossible(template, tempNode.getID(), ActivityConstants.AccessType.SYSTEM_READ, newParam));

						AddNodeSystemParameter.performOperation(session, (ChangePrimitives) template, tempNode.getID(), ActivityConstants.AccessType.SYSTEM_READ, newParam, um);
					}

					// Data flow is only added when the producer node exists. Otherwise the
					// parameter stays unconnected.
					Node producerNode = template.getNode(dependency.getArgumentID());

					if(producerNode != null) {
						assert (AddSystemDataFlow.isPossible(template, producerNode.getID(), (SystemDataProducer) depType, tempNode.getID(), newParamRef.getName()));

						AddSystemDataFlow.performOperation(session, template, producerNode.getID(), (SystemDataProducer) depType, tempNode.getID(), newParamRef.getName(), um);
					}
				} else {
					throw new IllegalArgumentException("Handling for the binding type '" + depType.getClass().getName() + "' is not implemented");
				}
			} else {
				// No binding was given, so a plain parameter with no identifier is created,
				// without any data flow.
				ProcessModelParameter newParam = ChangeOperationTools.createSimpleProcessParameterObject(session, newParamRef.getName(), newParamRef.getDataType(), "", false,
						ProcessConstants.IDENTIFIER_NOT_SET, true);

				assert (AddNodeSystemParameter.isPossible(template, tempNode.getID(), ActivityConstants.AccessType.SYSTEM_READ, newParam));

				AddNodeSystemParameter.performOperation(session, (ChangePrimitives) template, tempNode.getID(), ActivityConstants.AccessType.SYSTEM_READ, newParam, um);
			}
		}
	}

	/**
	 * The checks run in a fixed order: null node, node missing from the template, then null
	 * bindings. Each failure is reported without affected elements, since there is no valid node
	 * to point at.
	 */
	private static boolean enoughParameter(Node tempNode, Template template, Map<String, Dependency> paramBindings, CheckReport checkReport) {
		if(tempNode == null) {
			if(checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[] {}, "ChangeOp.NotEnoughSelectedElementsSingleNodeIsNeeded",
						GlobalMessagesLoader.getProvider());
			}
			return false;
		}
		if(template.getNode(tempNode.getID()) == null) {
			if(checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[] {}, "ChangeOp.GivenInstanceNotContainNode",
						GlobalMessagesLoader.getProvider(), tempNode);
			}
			return false;
		}
		if(paramBindings == null) {
			if(checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[] {}, "ChangeOp.ParameterBindingIsNull",
						GlobalMessagesLoader.getProvider());
			}
			return false;
		}
		return true;
	}

	/**
	 * Two references count as unchanged only if they have the same name, the same data type and
	 * the same kind of binding. A null binding on either side always counts as changed.
	 */
	private static boolean refsEquals(Template template, Map<String, Dependency> paramBindings, NodeDependencyProvider depProvider, ParameterRef[] oldRefs, ParameterRef[] newRefs, int i,
			int j) {
		boolean equals = false;
		if(oldRefs[i].getName().equals(newRefs[j].getName())) {
			if(oldRefs[i].getDataType().equals(newRefs[j].getDataType())) {
				Dependency oldDependency = depProvider.getDependencyOf(oldRefs[i].getName());
				Dependency newDependency = paramBindings.get(newRefs[j].getName());
				if(oldDependency != null && newDependency != null) {
					if(oldDependency.getType() instanceof Dependency.SystemDataProvider
							&& newDependency.getType() instanceof Dependency.SystemDataProvider) {
						DataElement oldDataElement = template.getDataElement(oldDependency.getArgumentID());
						DataElement newDataElement = template.getDataElement(newDependency.getArgumentID());
						// Provider bindings must resolve to the same data element. Comparing IDs
						// avoids relying on object identity.
						if(oldDataElement.getID() == newDataElement.getID()) {
							equals = true;
						}
					} else if(oldDependency.getType() instanceof SystemDataProducer
							&& newDependency.getType() instanceof SystemDataProducer) {
						// Two producer bindings count as equal whichever node produces the data. A
						// change of producer alone is therefore not treated as a change.
						equals = true;
					}
				}
			}
		}
		return equals;
	}
}
