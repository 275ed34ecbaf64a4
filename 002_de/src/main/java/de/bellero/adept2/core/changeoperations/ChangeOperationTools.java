package de.bellero.adept2.core.changeoperations;

import static de.bellero.adept2.core.updatemanager.UpdateManager.ActivityProperties.ACTIVITY_CONFIGURATION_NAME;
import static de.bellero.adept2.core.updatemanager.UpdateManager.ActivityProperties.ACTIVITY_EXECUTABLE_COMPONENT;
import static de.bellero.adept2.core.updatemanager.UpdateManager.ActivityProperties.ACTIVITY_META_DATA;
import static de.bellero.adept2.core.updatemanager.UpdateManager.DataEdgeProperties.DEDGE_OPTIONAL;
import static de.bellero.adept2.core.updatemanager.UpdateManager.DataEdgeProperties.DEDGE_TYPE;
import static de.bellero.adept2.core.updatemanager.UpdateManager.DataElementProperties.DE_DESCRIPTION;
import static de.bellero.adept2.core.updatemanager.UpdateManager.DataElementProperties.DE_IDENTIFIER;
import static de.bellero.adept2.core.updatemanager.UpdateManager.DataElementProperties.DE_NAME;
import static de.bellero.adept2.core.updatemanager.UpdateManager.DataElementProperties.DE_PUBLIC;
import static de.bellero.adept2.core.updatemanager.UpdateManager.DataElementProperties.DE_TYPE;
import static de.bellero.adept2.core.updatemanager.UpdateManager.DataElementProperties.DE_USER_ATTRIB;
import static de.bellero.adept2.core.updatemanager.UpdateManager.DataElementProperties.DE_USER_TYPE;
import static de.bellero.adept2.core.updatemanager.UpdateManager.DataElementProperties.DE_VIRTUAL;
import static de.bellero.adept2.core.updatemanager.UpdateManager.EdgeProperties.EDGE_STATE;
import static de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties.NODE_AUTO_START;
import static de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties.NODE_DESCRIPTION;
import static de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties.NODE_EXECUTABLE_BUSINES_PROCESS;
import static de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties.NODE_GROUP_EXECUTION_CONTEXT;
import static de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties.NODE_GROUP_NAME;
import static de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties.NODE_NAME;
import static de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties.NODE_STAFF_ASSIGNMENT_RULE;
import static de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties.NODE_STATE;
import static de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties.NODE_SYSTEM_READ_PARAMS;
import static de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties.NODE_SYSTEM_WRITE_PARAMS;
import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.READ;
import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.SYSTEM_READ;
import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.SYSTEM_WRITE;
import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.WRITE;
import static de.bellero.adept2.model.globals.ProcessConstants.EdgeType.ET_CONTROL;
import static de.bellero.adept2.model.globals.ProcessConstants.EdgeType.ET_SYNC;
import static de.bellero.adept2.model.globals.ProcessConstants.IDENTIFIER_NOT_SET;
import static de.bellero.adept2.model.globals.ProcessConstants.UNIVERSAL_IDENTIFIER_ID;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.ActivityProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.DataEdgeProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.DataElementProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.DataEdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DataMappingType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutableBusinessProcessProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.NodeRelations.NodeRelation;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Contains tools used for atomic change operations
 * 
 */
public class ChangeOperationTools {
    private static final String MY_INSTANCE_NAME = "ChangeOperationTools";

    /**
     * Create a new simple {@link Node} object.
     * 
     * @param session
     *            The user's session token.
     * @return The new node.
     */
    public static Node createSimpleNodeObject(SessionToken session) {
        ProcessModelFactory pmf;
        try {
            pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
        }
        catch (ServiceNotKnownException snke) {
            throw new RTServiceNotKnownException(snke);
        }
        // Integer.MIN_VALUE is a placeholder ID for a node not yet in a template, and every field
        // not passed in is empty or null.
        return pmf.createNode(Integer.MIN_VALUE, "", "", "", null, false, null, null, null, null, null, null, null, null);
    }

    /**
     * Create new {@link Edge} object for an edge of the specified type between two arbitrary nodes.
     * 
     * @param session
     *            The user's session token.
     * @param type
     *            The type of the edge.
     * @return The new edge.
     */
    public static Edge createSimpleEdgeObject(SessionToken session, EdgeType type) {
        ProcessModelFactory pmf;
        try {
            pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
        }
        catch (ServiceNotKnownException snke) {
            throw new RTServiceNotKnownException(snke);
        }
        // This is Integer.MIN_VALUE written as a long, the same placeholder ID used for new nodes
        // and data elements.
        return pmf.createEdge(type, -2147483648L, null);
    }

    /**
     * Create a new {@link DataElement} object.
     * 
     * @param session
     *            The user's session token.
     * @param name
     *            The name of the data element.
     * @param type
     *            The type of the data element.
     * @return The new data element.
     */
    public static DataElement createSimpleDataElementObject(SessionToken session, String name, AdeptDataType type) {
        ProcessModelFactory pmf;
        try {
            pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
        }
        catch (ServiceNotKnownException snke) {
            throw new RTServiceNotKnownException(snke);
        }
        // The unset identifier lets the new element match parameters of any identifier in the
        // compliance checks below.
        return pmf.createDataElement(Integer.MIN_VALUE, name, type, "", null, null, IDENTIFIER_NOT_SET, false, false,
                null, null, null);
    }

    /**
     * Create a new {@link DataEdge} object for an edge of the specified type between two arbitrary nodes.
     * 
     * @param session
     *            the user's session token.
     * @param type
     *            The type of the edge.
     * @return The new data edge.
     */
    public static DataEdge createSimpleDataEdgeObject(SessionToken session, AccessType type) {
        ProcessModelFactory pmf;
        try {
            pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
        }
        catch (ServiceNotKnownException snke) {
            throw new RTServiceNotKnownException(snke);
        }
        return pmf.createDataEdge(type, false, null);
    }

    /**
     * Builds a standalone parameter that is not yet part of a process model. Its description names
     * the data element it supplies, for example "Process input parameter to supply data element
     * 'x'" when name is x.
     */
    public static ProcessModelParameter createSimpleProcessParameterObject(SessionToken session, String name, AdeptDataType type,
            String userDefinedType, boolean isVirtual, UUID identifierID, boolean isInputParameter) {
        ProcessModelFactory pmf;
        try {
            pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
        }
        catch (ServiceNotKnownException snke) {
            throw new RTServiceNotKnownException(snke);
        }

        String description;
        if (isInputParameter) {
            description = "Process input parameter to supply data element '";
        }
        else {
            description = "Process output parameter to supply data element '";
        }
        description += name;
        description += "'";

        return pmf.createProcessModelParameter(name, description, type, userDefinedType, identifierID, false, isVirtual, false,
                null, null, null, null);
    }

    /**
     * Get the corresponding node properties for a given set of the node properties contained in the enum {@link NodeProperty}.
     * 
     * @param nodeProperties
     *            A set of the node properties contained in the enum {@link NodeProperty}.
     * @return The corresponding node properties.
     */
    public static NodeProperties[] getCorrespondingNodeProperties(NodeProperty... nodeProperties) {
        // Output order follows input order, and duplicates are kept because the list is not
        // deduplicated.
        List<NodeProperties> ret = new LinkedList<NodeProperties>();
        for (NodeProperty np : nodeProperties) {
            switch (np) {
                case NAME:
                    ret.add(NODE_NAME);
                    break;
                case DESCRIPTION:
                    ret.add(NODE_DESCRIPTION);
                    break;
                case EXECUTABLE_BUSINESS_PROCESS:
                    ret.add(NODE_EXECUTABLE_BUSINES_PROCESS);
                    break;
                case AUTO_START:
                    ret.add(NODE_AUTO_START);
                    break;
                case STAFF_ASSIGNMENT_RULE:
                    ret.add(NODE_STAFF_ASSIGNMENT_RULE);
                    break;
                case GROUP_NAME:
                    ret.add(NODE_GROUP_NAME);
                    break;
                case GROUP_EXECUTION_CONTEXT:
                    ret.add(NODE_GROUP_EXECUTION_CONTEXT);
                    break;
                case SYSTEM_READ_PARAMS:
                    ret.add(NODE_SYSTEM_READ_PARAMS);
                    break;
                case SYSTEM_WRITE_PARAMS:
                    ret.add(NODE_SYSTEM_WRITE_PARAMS);
                    break;
                default:
                    // Only the listed properties have a counterpart; any new NodeProperty constant
                    // reaches this branch and must be added here.
                    throw new RuntimeException(String.format(
                            "No corresponding NodeProperties defined for %s - please update this method.", np.name()));
            }
        }
        return ret.toArray(new NodeProperties[ret.size()]);
    }

    /**
     * Get the corresponding data element properties for a given set of the data element properties contained in the enum
     * {@link DataElementProperty}.
     * 
     * @param dataElementProperties
     *            A set of the data element properties contained in the enum {@link DataElementProperty}.
     * @return The corresponding data element properties.
     */
    public static UpdateManager.DataElementProperties[] getCorrespondingDataElementProperties(
            DataElementProperty... dataElementProperties) {
        List<DataElementProperties> ret = new LinkedList<DataElementProperties>();
        for (DataElementProperty dp : dataElementProperties) {
            switch (dp) {
                case NAME:
                    ret.add(DE_NAME);
                    break;
                case DESCRIPTION:
                    ret.add(DE_DESCRIPTION);
                    break;
                case VIRTUAL:
                    ret.add(DE_VIRTUAL);
                    break;
                case USER_ATTRIBUTE:
                    ret.add(DE_USER_ATTRIB);
                    break;
                case TYPE:
                    ret.add(DE_TYPE);
                    break;
                case USER_DEFINED_TYPE:
                    ret.add(DE_USER_TYPE);
                    break;
                case IDENTIFIER:
                    ret.add(DE_IDENTIFIER);
                    break;
                case PUBLIC:
                    ret.add(DE_PUBLIC);
                    break;
                default:
                    throw new RuntimeException(String.format(
                            "No corresponding DataElementProperties defined for %s - please update this method.", dp.name()));
            }
        }
        return ret.toArray(new DataElementProperties[ret.size()]);
    }

    /**
     * Get the corresponding data edge properties for a given set of the data edge properties contained in the enum
     * {@link DataEdgeProperty}.
     * 
     * @param dataEdgeProperties
     *            A set of the data edge properties contained in the enum {@link DataEdgeProperty}.
     * @return The corresponding data edge properties.
     */
    public static DataEdgeProperties[] getCorrespondingDataEdgeProperties(DataEdgeProperty... dataEdgeProperties) {
        List<DataEdgeProperties> ret = new ArrayList<DataEdgeProperties>();
        for (DataEdgeProperty dp : dataEdgeProperties) {
            switch (dp) {
                case TYPE:
                    ret.add(DEDGE_TYPE);
                    break;
                case OPTIONAL:
                    ret.add(DEDGE_OPTIONAL);
                    break;
                default: {
                    String msg = "No corresponding DataEdgeProperties defined for '%s' - please update this method.";
                    throw new RuntimeException(String.format(msg, dp.name()));
                }
            }
        }
        return ret.toArray(new DataEdgeProperties[ret.size()]);
    }

    /**
     * Get the corresponding activity properties for a given set of the executable business process properties contained in the enum
     * {@link ExecutableBusinessProcessProperty}.
     * 
     * @param ebpProperties
     *            A set of the executable business process properties contained in the enum {@link ExecutableBusinessProcessProperty}.
     * @return The corresponding activity properties.
     */
    public static UpdateManager.ActivityProperties[] getCorrespondingActivityProperties(ExecutableBusinessProcessProperty... ebpProperties) {
        List<ActivityProperties> ret = new LinkedList<ActivityProperties>();
        for (ExecutableBusinessProcessProperty ebpp : ebpProperties) {
            switch (ebpp) {
                case EXECUTABLE_COMPONENT_NAME:
                    ret.add(ACTIVITY_EXECUTABLE_COMPONENT);
                    break;
                case CONFIGURATION:
                    // The configuration is reported as the activity's meta data property, not as a
                    // property of its own.
                    ret.add(ACTIVITY_META_DATA);
                    break;
                case CONFIGURATION_NAME:
                    ret.add(ACTIVITY_CONFIGURATION_NAME);
                    break;
                default:
                    throw new RuntimeException(String.format(
                            "No corresponding ActivityProperties defined for %s - please update this method.", ebpp.name()));
            }
        }
        return ret.toArray(new ActivityProperties[ret.size()]);
    }

    /**
     * Return the existing connections between the given data elements and the data element parameters of the already assigned executable
     * business process.
     * 
     * @param template
     *            The process template.
     * @param nodeID
     *            The id of the node whose executable business process parameter to data element mappings should be returned.
     * @return The existing data element parameter to data element mappings for the node's assigned executable business process.
     */
    public static Map<AccessType, Map<ProcessModelParameter, Integer>> getParameterDataElementMappingForAlreadyAssignedEBP(
            Template template, int nodeID) {
        Map<AccessType, Map<ProcessModelParameter, Integer>> result = new HashMap<AccessType, Map<ProcessModelParameter, Integer>>();

        // An unknown nodeID gives no node, and the next call fails on it.
        final Node node = template.getNode(nodeID);

        // get processModelParameters for input params
        Map<ProcessModelParameter, Integer> read = getParameterDataElementMappingForDirection(template, node, READ);

        // get processModelParameters for output params
        Map<ProcessModelParameter, Integer> write = getParameterDataElementMappingForDirection(template, node, WRITE);

        result.put(READ, read);
        result.put(WRITE, write);

        return result;
    }

    private static Map<ProcessModelParameter, Integer> getParameterDataElementMappingForDirection(Template template, Node node,
            AccessType type) {
        List<ProcessModelParameter> parameter = new LinkedList<ProcessModelParameter>();
        // The node must already have a business process assigned; with none, this call throws.
        parameter.addAll(node.getExecutableBusinessProcess().getParameters(type));
        Map<ProcessModelParameter, Integer> mappedParameters = new HashMap<ProcessModelParameter, Integer>();
        for (ProcessModelParameter param : parameter) {
            int connectorID = node.getConnector(param.getName(), type);
            DataElement dataElement = template.getDataElement(node.getID(), connectorID);
            // A parameter whose connector has no data element is left out, so this map can be
            // smaller than the parameter list.
            if (dataElement != null) {
                mappedParameters.put(param, dataElement.getID());
            }
        }
        return mappedParameters;
    }

    /**
     * Return the system value mapping types of those parameters of the already assigned executable business process that are not
     * connected to a data element.
     * 
     * @param template
     *            The process template.
     * @param nodeID
     *            The id of the node whose executable business process parameter to system value mappings should be returned.
     * @return The mapping types of the unconnected parameters of the node's assigned executable business process.
     */
    public static Map<AccessType, Map<ProcessModelParameter, DataMappingType>> getParameterSystemValueMappingForAlreadyAssignedEBP(
            Template template, int nodeID) {
        Map<AccessType, Map<ProcessModelParameter, DataMappingType>> result = new HashMap<AccessType, Map<ProcessModelParameter, DataMappingType>>();

        final Node node = template.getNode(nodeID);

        // get mapped processModelParameters for input params
        Map<ProcessModelParameter, DataMappingType> read = getParameterSystemValueMappingForDirection(template, node, READ);

        // get mapped processModelParameters for output params
        Map<ProcessModelParameter, DataMappingType> write = getParameterSystemValueMappingForDirection(template, node, WRITE);

        result.put(READ, read);
        result.put(WRITE, write);

        return result;
    }

    private static Map<ProcessModelParameter, DataMappingType> getParameterSystemValueMappingForDirection(Template template, Node node,
            AccessType type) {
        List<ProcessModelParameter> parameter = new LinkedList<ProcessModelParameter>();
        parameter.addAll(node.getExecutableBusinessProcess().getParameters(type));
        Map<ProcessModelParameter, DataMappingType> mappedParameters = new HashMap<ProcessModelParameter, DataMappingType>();
        for (ProcessModelParameter param : parameter) {
            int connectorID = node.getConnector(param.getName(), type);
            DataElement dataElement = template.getDataElement(node.getID(), connectorID);
            // Only unconnected parameters are reported. A disabled connector becomes DISABLE, and
            // every other unconnected one is CONNECT_LATER.
            if (dataElement == null) {
                DataMappingType mappingType = DataMappingType.CONNECT_LATER;
                // A linear scan is enough because only the connectors of this node and direction
                // are searched.
                for (int disabledCon : template.getDisabledConnectors(node.getID(), type)) {
                    if (disabledCon == connectorID) {
                        mappingType = DataMappingType.DISABLE;
                        break;
                    }
                }
                mappedParameters.put(param, mappingType);
            }
        }
        return mappedParameters;
    }

    /**
     * Create data element mappings for the given executable business process's parameters. The parameters are randomised.
     * 
     * @param template
     *            The process template.
     * @param nodeID
     *            The id of the node to which the executable business process is to be assigned.
     * @param ebp
     *            The new executable business process that is to be assigned to the given node.
     * @return The data element mappings for the given executable business process's parameters.
     */
    public static Map<AccessType, Map<ProcessModelParameter, DataElement>> createRandomisedParameterDataElementMappingForNewEBP(
            Template template, int nodeID, ExecutableBusinessProcess ebp) {
        Map<AccessType, Map<ProcessModelParameter, DataElement>> result = new HashMap<AccessType, Map<ProcessModelParameter, DataElement>>();

        Collection<ProcessModelParameter> inputParameter = ebp.getParameters(READ);
        Collection<ProcessModelParameter> outputParameter = ebp.getParameters(WRITE);

        // get already linked data elements
        int[] connectedReadDataElementIDs = template.getDataElementsForNode(nodeID, READ);
        Set<DataElement> connectedReadDataElements = new HashSet<DataElement>();
        for (int id : connectedReadDataElementIDs) {
            connectedReadDataElements.add(template.getDataElement(id));
        }

        int[] connectedWrittenDataElementsIDs = template.getDataElementsForNode(nodeID, WRITE);
        Set<DataElement> connectedWrittenDataElements = new HashSet<DataElement>();
        for (int id : connectedWrittenDataElementsIDs) {
            connectedWrittenDataElements.add(template.getDataElement(id));
        }

        // get not linked data elements
        Set<DataElement> unConnectedDataElements = new HashSet<DataElement>();
        for (DataElement data : template.getDataElements()) {
            // A data element read and also written by the node is left out here; it can still come
            // back through the connected sets further down.
            if (!connectedReadDataElements.contains(data) && !connectedWrittenDataElements.contains(data)) {
                unConnectedDataElements.add(data);
            }
        }

        // first try to use already connected data elements, looping through a randomised list of input parameters
        List<ProcessModelParameter> inputParamList = new LinkedList<ProcessModelParameter>(inputParameter);
        // Shuffling makes the parameter that wins a scarce data element random, so repeated runs
        // give different but valid mappings.
        Collections.shuffle(inputParamList);
        Map<ProcessModelParameter, DataElement> mappedReadConnectedDataElements = mapDataElements(connectedReadDataElements,
                inputParamList);

        // then try to use already connected data elements, looping through a randomised list of output parameters
        List<ProcessModelParameter> outputParamList = new LinkedList<ProcessModelParameter>(outputParameter);
        Collections.shuffle(outputParamList);
        // This runs on the output parameter list, which the input step above never touched, so
        // both directions start with their full parameter sets.
        Map<ProcessModelParameter, DataElement> mappedWrittenConnectedDataElements = mapDataElements(
                connectedWrittenDataElements, outputParamList);

        // add the remaining already linked data elements to be map-able
        unConnectedDataElements.addAll(connectedReadDataElements);
        unConnectedDataElements.addAll(connectedWrittenDataElements);

        // now map remaining data elements to remaining input parameters
        Map<ProcessModelParameter, DataElement> mappedReadUnConnectedDataElements = mapDataElements(unConnectedDataElements, inputParamList);

        // now map remaining data elements to remaining output parameters
        Map<ProcessModelParameter, DataElement> mappedWrittenUnConnectedDataElements = mapDataElements(unConnectedDataElements,
                outputParamList);

        // now add all mappings with not-linked data elements to those with already-linked data elements
        mappedReadConnectedDataElements.putAll(mappedReadUnConnectedDataElements);
        mappedWrittenConnectedDataElements.putAll(mappedWrittenUnConnectedDataElements);

        result.put(AccessType.READ, mappedReadConnectedDataElements);
        result.put(AccessType.WRITE, mappedWrittenConnectedDataElements);

        return result;
    }

    private static Map<ProcessModelParameter, DataElement> mapDataElements(Set<DataElement> dataElements,
            Collection<ProcessModelParameter> paramList) {
        Map<ProcessModelParameter, DataElement> mappedDataElements = new HashMap<ProcessModelParameter, DataElement>();
        // loop through all parameters
        Iterator<ProcessModelParameter> paramListIterator = paramList.iterator();
        while (paramListIterator.hasNext()) {
            ProcessModelParameter parameter = paramListIterator.next();
            // try to find a matching remaining data element for mapping
            Iterator<DataElement> dataElementIterator = dataElements.iterator();
            boolean mapped = false;
            while (dataElementIterator.hasNext()) {
                DataElement data = dataElementIterator.next();
                // check all constraints
                if (parameter.getDataType() != data.getDataType() || parameter.isVirtual() != data.isVirtual()
                        || !(parameter.getIdentifierID().equals(data.getIdentifierID())
                                || data.getIdentifierID().equals(UNIVERSAL_IDENTIFIER_ID)
                                || data.getIdentifierID().equals(IDENTIFIER_NOT_SET))) {
                    continue;
                }
                if (parameter.getDataType() == AdeptDataType.USERDEFINED) {
                    if (!parameter.getUDTName().equals(data.getUDTName())) {
                        continue;
                    }
                }
                mappedDataElements.put(parameter, data);
                // Removing the matched element from the caller's set is what keeps one data
                // element from serving two parameters, and it carries over into later calls that
                // get the same set.
                dataElementIterator.remove(); // data element has been mapped so we can't use it as a mapping partner for other parameters
                mapped = true;
                break;
            }
            // parameter has been mapped so we don't need it anymore
            if (mapped) {
                // Matched parameters are removed from the caller's list, so a second call with the
                // same list only sees the parameters left unmatched;
                // createRandomisedParameterDataElementMappingForNewEBP depends on this.
                paramListIterator.remove();
            }
        }

        return mappedDataElements;
    }

    /**
     * Create system value mappings for those parameters of the given executable business process that are not mapped yet.
     * 
     * @param ebp
     *            The new executable business process that is to be assigned to a node.
     * @param alreadyMappedParameters
     *            The parameters per access type that are already mapped and are to be skipped.
     * @param initType
     *            The mapping type for all remaining parameters.
     * @return The system value mappings for the given executable business process's remaining parameters.
     */
    public static Map<AccessType, Map<ProcessModelParameter, DataMappingType>> createParameterSystemValueMappingForNewEBP(
            ExecutableBusinessProcess ebp, Map<AccessType, List<ProcessModelParameter>> alreadyMappedParameters,
            DataMappingType initType) {
        Map<AccessType, Map<ProcessModelParameter, DataMappingType>> result = new HashMap<AccessType, Map<ProcessModelParameter, DataMappingType>>();

        // The map needs entries for READ and WRITE; a missing key gives null, and removeAll then
        // throws.
        List<ProcessModelParameter> alreadyMappedInputParams = alreadyMappedParameters.get(READ);
        // get processModelParameters for input params
        Map<ProcessModelParameter, DataMappingType> read = createParameterSystemValueMappingForDirection(ebp, READ, alreadyMappedInputParams,
                initType);

        List<ProcessModelParameter> alreadyMappedOutputParams = alreadyMappedParameters.get(WRITE);
        // get processModelParameters for output params
        Map<ProcessModelParameter, DataMappingType> write = createParameterSystemValueMappingForDirection(ebp, WRITE, alreadyMappedOutputParams,
                initType);

        result.put(READ, read);
        result.put(WRITE, write);

        return result;
    }

    private static Map<ProcessModelParameter, DataMappingType> createParameterSystemValueMappingForDirection(ExecutableBusinessProcess ebp,
            AccessType type, List<ProcessModelParameter> alreadyMappedParameter, DataMappingType initType) {
        List<ProcessModelParameter> parameter = new LinkedList<ProcessModelParameter>();
        parameter.addAll(ebp.getParameters(type));

        // filter already mapped parameter
        parameter.removeAll(alreadyMappedParameter);

        Map<ProcessModelParameter, DataMappingType> mappedParameters = new HashMap<ProcessModelParameter, DataMappingType>();
        for (ProcessModelParameter param : parameter) {
            mappedParameters.put(param, initType);
        }
        return mappedParameters;
    }

    /**
     * Get the compliant data elements for a parameter that are already connected to a node.
     * 
     * @param parameter
     *            The parameter.
     * @param template
     *            The template.
     * @param nodeID
     *            The node to be checked.
     * @param type
     *            The access type of the parameter and the connected data elements.
     * @return Compliant data elements for a parameter that are already connected to a node.
     */
    public static Set<DataElement> getCompliantConnectedDataElementsForParameter(ProcessModelParameter parameter, Template template,
            int nodeID, AccessType type) {
        Set<DataElement> compliantConnectedDataElements = new HashSet<DataElement>();

        // get already connected DataElements
        int[] connectedDataElementIDs = template.getDataElementsForNode(nodeID, type);
        for (int id : connectedDataElementIDs) {
            DataElement data = template.getDataElement(id);
            // check for compliance
            if (parameter.getDataType() != data.getDataType() || parameter.isVirtual() != data.isVirtual()
                    || !(parameter.getIdentifierID().equals(data.getIdentifierID())
                            || data.getIdentifierID().equals(UNIVERSAL_IDENTIFIER_ID)
                            || data.getIdentifierID().equals(IDENTIFIER_NOT_SET))) {
                continue;
            }
            if (parameter.getDataType() == AdeptDataType.USERDEFINED) {
                if (!parameter.getUDTName().equals(data.getUDTName())) {
                    continue;
                }
            }
            compliantConnectedDataElements.add(data);
        }
        // The returned set is read-only; callers who need to change it must copy it first.
        return Collections.unmodifiableSet(compliantConnectedDataElements);
    }

    /**
     * Get the compliant data elements for a parameter that are not connected to a node.
     * 
     * @param parameter
     *            The parameter.
     * @param template
     *            The template.
     * @param nodeID
     *            The node to be checked.
     * @param type
     *            The access type of the parameter and the data elements.
     * @return Compliant data elements for a parameter that are not connected to a node.
     */
    public static Set<DataElement> getCompliantUnConnectedDataElementsForParameter(ProcessModelParameter parameter, Template template,
            int nodeID, AccessType type) {
        Set<DataElement> dataElements = template.getDataElements();
        Set<DataElement> compliantUnConnectedDataElements = new HashSet<DataElement>();

        // loop through all data elements
        for (DataElement data : dataElements) {
            // skip connected DataElements
            if (template.getDataEdge(nodeID, data.getID(), type) != null) {
                continue;
            }
            // check for compliance
            if (parameter.getDataType() != data.getDataType() || parameter.isVirtual() != data.isVirtual()
                    || !(parameter.getIdentifierID().equals(data.getIdentifierID())
                            || data.getIdentifierID().equals(UNIVERSAL_IDENTIFIER_ID)
                            || data.getIdentifierID().equals(IDENTIFIER_NOT_SET))) {
                continue;
            }
            if (parameter.getDataType() == AdeptDataType.USERDEFINED) {
                if (!parameter.getUDTName().equals(data.getUDTName())) {
                    continue;
                }
            }
            compliantUnConnectedDataElements.add(data);
        }
        return Collections.unmodifiableSet(compliantUnConnectedDataElements);
    }

    /**
     * Check if the Executable Business Process assigned to a node is equal to the given Executable Business Process.
     * 
     * @param node
     *            The node.
     * @param ebp
     *            The Executable Business Process.
     * @return The check result.
     */
    public static boolean ebpEqualsAssignedEbp(Node node, ExecutableBusinessProcess ebp) {
        boolean ebpEquals = false;
        ExecutableBusinessProcess nodeEBP = node.getExecutableBusinessProcess();
        if (nodeEBP != null) {
            // Types are compared first, so an activity never equals a referenced or embedded
            // process. Two nulls or unknown subtypes give false.
            if (nodeEBP instanceof Activity && ebp instanceof Activity) {
                if (((Activity) nodeEBP).getID().equals(((Activity) ebp).getID())) {
                    ebpEquals = true;
                }
            }
            else if (nodeEBP instanceof ReferencedProcess && ebp instanceof ReferencedProcess) {
                // Referenced and embedded processes are compared by template ID, so two
                // assignments of the same template count as equal.
                if (((ReferencedProcess) nodeEBP).getTemplateID().equals(((ReferencedProcess) ebp).getTemplateID())) {
                    ebpEquals = true;
                }
            }
            else if (nodeEBP instanceof EmbeddedProcess && ebp instanceof EmbeddedProcess) {
                if (((EmbeddedProcess) nodeEBP).getTemplateID().equals(((EmbeddedProcess) ebp).getTemplateID())) {
                    ebpEquals = true;
                }
            }
        }
        return ebpEquals;
    }

    /**
     * Fire change events for a node whose state has changed. Therefore, fire change events for the node itself, for the node's incoming and
     * outgoing control and sync edges as well as for all written data elements.
     * 
     * @param updateManager
     *            The update manager.
     * @param instance
     *            The instance.
     * @param node
     *            The node whose state has changed.
     */
    public static void fireNodeStateChangedEvent(UpdateManager updateManager, Instance instance, Node node) {
        // first, fire node state change event for the node
        updateManager.firePropertyChange(node, NODE_STATE);

        // then, fire all edge state change events for the node's control and sync edges
        int nodeID = node.getID();
        Template template = instance.getTemplate();

        // Edges are looked up by their end points after collecting neighbours by type, so each
        // neighbour gives exactly one edge event per type and direction.
        for (int pred : template.getPredByEdgeType(nodeID, ET_CONTROL)) {
            updateManager.firePropertyChange(template.getEdge(pred, nodeID, ET_CONTROL), EDGE_STATE);
        }
        for (int succ : template.getSuccByEdgeType(nodeID, ET_CONTROL)) {
            updateManager.firePropertyChange(template.getEdge(nodeID, succ, ET_CONTROL), EDGE_STATE);
        }
        for (int pred : template.getPredByEdgeType(nodeID, ET_SYNC)) {
            updateManager.firePropertyChange(template.getEdge(pred, nodeID, ET_SYNC), EDGE_STATE);
        }
        for (int succ : template.getSuccByEdgeType(nodeID, ET_SYNC)) {
            updateManager.firePropertyChange(template.getEdge(nodeID, succ, ET_SYNC), EDGE_STATE);
        }

        // finally, fire all data element change events for those data elements written by the node
        int[] writtenDataElements = template.getDataElementsForNode(nodeID, WRITE);
        for (int dataElementID : writtenDataElements) {
            // DE_NAME is used as a general change signal for data elements the node writes, since
            // their values may depend on the node state.
            updateManager.firePropertyChange(template.getDataElement(dataElementID), DataElementProperties.DE_NAME);
        }
    }

    /**
     * Get the data elements of the template that match the given type and identifier.
     * 
     * @param template
     *            The template.
     * @param type
     *            The type of the compliant data elements.
     * @param identifierID
     *            The identifierID of the compliant data elements.
     * @param includingSystemDataElements
     *            Flag for returning system data elements.
     * @return The compliant data elements
     */
    public static Set<DataElement> getCompliantDataElements(Template template, AdeptDataType type, UUID identifierID,
            boolean includingSystemDataElements) {
        Set<DataElement> elements = new HashSet<DataElement>();
        for (DataElement dataElement : template.getDataElements()) {
            if (type != dataElement.getDataType()) {
                continue;
            }

            // A null or universal identifier accepts any element, and an element with an unset
            // identifier matches any requested identifier. Otherwise the two identifiers must be
            // equal.
            if (identifierID != null && !identifierID.equals(UNIVERSAL_IDENTIFIER_ID)
                    && !dataElement.getIdentifierID().equals(IDENTIFIER_NOT_SET) && !identifierID.equals(dataElement.getIdentifierID())) {
                continue;
            }

            // skip data elements used only for system values unless these are requested
            if (!includingSystemDataElements
                    && (template.getNodesForDataElement(dataElement.getID(), SYSTEM_READ).length != 0
                            || template.getNodesForDataElement(dataElement.getID(), SYSTEM_WRITE).length != 0)
                    && template.getNodesForDataElement(dataElement.getID(), READ).length == 0
                    && template.getNodesForDataElement(dataElement.getID(), WRITE).length == 0) {
                continue;
            }

            elements.add(dataElement);
        }
        return elements;
    }

    /**
     * Get all predecessors of a {@code nodeID } that are in a {@link NodeRelation ONE_BEFORE_TWO} or
     * {@link NodeRelation ONE_BEFORE_TWO_OPTIONAL} relation and are no {@link ProcessModelTools#isNullNode NullNode}. Order is not
     * preserved in the return value because it is a {@link Set}.
     * 
     * @param template
     *            The process model.
     * @param nodeID
     *            The node ID.
     * @return All possible predecessors for the node with {@code nodeID}
     */
    public static Set<Node> getSavePredecessors(Template template, int nodeID) {
        NodeRelations relations = new NodeRelations(template);
        Set<Node> elements = new HashSet<Node>();

        // Each node is checked separately against nodeID with one NodeRelations object built from
        // this template, so the cost grows with the node count.
        for (Node node : template.getNodes()) {
            // A node is never its own predecessor, so it is skipped before its relation is looked
            // up.
            if (node.getID() == nodeID) {
                continue;
            }
            NodeRelation relation = relations.getNodeRelation(node.getID(), nodeID);
            if (relation == NodeRelation.ONE_BEFORE_TWO || relation == NodeRelation.ONE_BEFORE_TWO_OPTIONAL) {
                // Null nodes are structural helpers and never count as predecessors here.
                if (!ProcessModelTools.isNullNode(template.getNodeType(node.getID()))) {
                    elements.add(node);
                }
            }
        }
        return elements;
    }
}
