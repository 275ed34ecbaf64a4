package de.bellero.adept2.core.subprocessmanager.defaultimplementation;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.ProcessManagerTools;
import de.bellero.adept2.extensions.datatypes.ListUdt;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.InvalidListValuedDataContainerException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.ValidationFailedException;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultIndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.xml.DtmMarshaller;
import de.bellero.adept2.model.datamanagement.defaultimplementation.xml.DtmUnmarshaller;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * This class bundles the common used methods for handling activities with variable parallelism.
 */
public class VarParTools {

    /**
     * Cached schema for the indexed container's XML. It is null until the first successful load.
     */
    private static Schema schema = null;

    /**
     * Only load the schema of the XML format if it is needed, but then only do it once.
     *
     * @return The schema of the XML format.
     */
    static synchronized Schema getIADCSchema() {
        // Runs under the class lock, so the schema is built at most once at a time. If loading
        // failed, schema stays null and the next call tries again.
        if (schema == null) {
            SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            try {
                schema = schemaFactory.newSchema(DtmUnmarshaller.class.getResource("types.xsd"));
            } catch (SAXException ex) {
                String msg = "Could not load the XML Schema for the IndexedAccessDataContainer. No validation will take place.";
                LoggerTools.getLogger(VarParTools.class).log(Level.WARNING, msg, ex);
            }
        }

        // May be null after a load failure. Callers pass it on to the marshaller and unmarshaller
        // unchanged.
        return schema;
    }

    /**
     * Creates an indexed container that fits the state of the last savepoint of the parent data container. If there is
     * no stored session state, a new container is created from the values of the indexed input parameters.
     *
     * @param session The current session.
     * @param ebp The {@link VariableParallelismEBP}.
     * @param parentData The parent data container.
     * @return The newly created indexed access data container.
     * @throws InvalidDataContainerException Something has gone wrong with the parent data container.
     */
    static IndexedAccessDataContainer createIndexedDataContainer(SessionToken session, VariableParallelismEBP ebp, DataContainer parentData)
            throws InvalidDataContainerException {

        String msg = "Creating the indexed access data container from the session state of the last savepoint of the parent data container failed.";
        IndexedAccessDataContainer ret;

        // Read all lists for the indexed input parameters.
        Map<ProcessModelParameter, List<? extends Serializable>> inputParameterValues = getInputParameterValues(session, ebp, parentData);
        // Computed on both paths but only used when a new container is built. On the restore path
        // the branch count comes from the stored bytes.
        int branchCount = branchCount(inputParameterValues);

        // Try to recover the session state
        String lastSp = parentData.getLastSavepoint(session);
        byte[] iadc = parentData.restoreSessionState(session, lastSp);
        // Null and empty bytes are both treated as "no saved state", so a fresh container is built
        // from the current input lists.
        if (iadc == null || iadc.length <= 0) {
            // This is the path taken if nothing has been initialised yet.

            // ro input parameters will be copied
            Set<ProcessModelParameter> outputParams = ebp.getParameters(ActivityConstants.AccessType.WRITE);
            // Only the EBP's WRITE parameters are passed as outputs. Read-only inputs are copied
            // from parentData by the container.
            ret = new DefaultIndexedAccessDataContainer(parentData, inputParameterValues, outputParams, branchCount);

        } else {
            try {
                // Restores the container exactly as last marshalled by writeOutputValues,
                // including outputs of branches already written.
                ret = DtmUnmarshaller.getIndexedAccessDataContainerFromBytes(iadc, VarParTools.getIADCSchema(), session, parentData);
            } catch (XMLFormatException xmlfe) {
                throw new InvalidDataContainerException(msg, xmlfe, parentData);
            } catch (IOException ioe) {
                throw new InvalidDataContainerException(msg, ioe, parentData);
            }
        }
        return ret;
    }

    /**
     * Reads the list of what is in each branch for all indexed input parameters.
     *
     * @param session The current session.
     * @param ebp The {@link VariableParallelismEBP}.
     * @param parentData The parent data container.
     * @return A map mapping an indexed input parameter to a list, in which there is an initialisation value for all branches.
     * @throws InvalidDataContainerException Something has gone wrong with the parent data container.
     */
    static Map<ProcessModelParameter, List<? extends Serializable>> getInputParameterValues(final SessionToken session,
            final VariableParallelismEBP ebp, DataContainer parentData) throws InvalidDataContainerException {

        // The result holds one entry per indexed input of the EBP, including inputs that are null.
        Collection<ProcessModelParameter> indexedInputParameters = ebp.getIndexedInputParameters();
        Map<ProcessModelParameter, List<? extends Serializable>> ret = new HashMap<ProcessModelParameter, List<? extends Serializable>>(
                indexedInputParameters.size());
        for (ProcessModelParameter inputParameter : indexedInputParameters) {

            String parameterName = inputParameter.getName();
            try {
                List<? extends Serializable> values;
                // A null parameter becomes an empty list. If that parameter is mandatory,
                // branchCount sees size 0 and yields 0 branches.
                if (parentData.isNull(session, inputParameter.getName()))
                    values = new ArrayList<Serializable>(0);
                else {
                    UDTValue listValue = parentData.retrieveUDT(session, parameterName);
                    // Types whose name starts with "List" are unwrapped through ListUdt. Any other
                    // UDT must hold a Java-serialized List. The cast is unchecked, so a non-list
                    // object fails only when its elements are used or with a ClassCastException
                    // that is not wrapped here.
                    if (listValue.getUserDefinedType().startsWith("List"))
                        values = new ListUdt(listValue).getListWrapped();
                    else {
                        ObjectInput objectInput = new ObjectInputStream(listValue.getValueAsStream());
                        try {
                            values = (List<? extends Serializable>) objectInput.readObject();
                        } finally {
                            // Closed in finally so the stream is released even when readObject
                            // throws.
                            objectInput.close();
                        }
                    }
                }
                ret.put(inputParameter, values);
            } catch (NoSuchParameterException nspe) {
                // A missing parameter is reported as a plain container error. The read and format
                // failures below are reported as list-valued container errors.
                throw new InvalidDataContainerException(parentData, parameterName, nspe);
            } catch (InvalidDataTypeException idte) {
                throw new InvalidListValuedDataContainerException(parentData, parameterName, idte);
            } catch (XMLFormatException xmlfe) {
                throw new InvalidListValuedDataContainerException(parentData, parameterName, xmlfe);
            } catch (IOException ioe) {
                throw new InvalidListValuedDataContainerException(parentData, parameterName, ioe);
            } catch (ClassNotFoundException cnfe) {
                throw new InvalidListValuedDataContainerException(parentData, parameterName, cnfe);
            }
        }
        return ret;
    }

    /**
     * Calculates the number of branches specified by the given input parameters.
     *
     * @param indexedInputParameters The indexed input parameters along with their branch-specific values.
     *
     * @return The number of branches derived from the given indexed input parameters.
     */
    static int branchCount(Map<? extends Parameter, ? extends List<?>> indexedInputParameters) {

        // Optional lists only matter when there is no mandatory one. Mandatory sizes 3 and 5 with
        // an optional size 7 give 3 branches. Only optional sizes 2 and 4 give 4. An empty map
        // returns Integer.MIN_VALUE. A mandatory list of size 0 gives 0 branches whatever the
        // optional lengths.
        int longestOptional = Integer.MIN_VALUE;
        int shortestMandatory = Integer.MAX_VALUE;

        for (Map.Entry<? extends Parameter, ? extends List<?>> input : indexedInputParameters.entrySet()) {
            if (input.getKey().isOptional()) {
                // Optional parameters.
                longestOptional = Math.max(input.getValue().size(), longestOptional);
            } else {
                // Mandatory parameters.
                shortestMandatory = Math.min(input.getValue().size(), shortestMandatory);
            }
        }

        // Always prefer the length of mandatory parameters.
        return (shortestMandatory < Integer.MAX_VALUE) ? shortestMandatory : longestOptional;
    }

    /**
     * Initialises the given <code>instanceData</code> with the values of the input parameters of the light-weight
     * process of the <code>ebp</code> {@link VariableParallelismEBP} for the branch with the given <code>index</code>.
     *
     * @param session The current session.
     * @param instanceData The <code>DataContainer</code> where the input values will be written into.
     * @param ebp The {@link VariableParallelismEBP}.
     * @param parentData The <code>ParentDataContainer</code> where the indexed values will be read from.
     * @param index The index of the current repetition of the <code>light-weight</code> process.
     *
     * @throws InvalidDataContainerException Something has gone wrong with the parent data container.
     */
    static void initialiseDataContainer(SessionToken session, InstanceDataContainer instanceData, VariableParallelismEBP ebp,
            IndexedAccessDataContainer parentData, int index) throws InvalidDataContainerException {

        Collection<ProcessModelParameter> indexedInputParameters = ebp.getIndexedInputParameters();
        // Names are collected because the light-weight process has its own parameter objects.
        // Matching with its READ parameters is done by name only.
        Set<String> indexedInputNames = new HashSet<String>(indexedInputParameters.size());
        for (ProcessModelParameter indexedInputParameter : indexedInputParameters)
            indexedInputNames.add(indexedInputParameter.getName());

        for (ProcessModelParameter inputParameter : ebp.getLightWeightProcess().getParameters(ActivityConstants.AccessType.READ)) {

            String parameterName = inputParameter.getName();
            try {

                boolean isNull;
                // Indexed inputs are read at this branch's index. Every other input gets the same
                // whole value in every branch.
                if (indexedInputNames.contains(parameterName))
                    isNull = parentData.isNull(session, parameterName, index);
                else
                    isNull = parentData.isNull(session, parameterName);

                // A null value is copied as null and skips the typed read, which would otherwise
                // fail on a missing value.
                if (isNull) {
                    instanceData.setNull(parameterName);
                    continue;
                }

                switch (inputParameter.getDataType()) {
                case INTEGER:
                    long intVal;
                    if (indexedInputNames.contains(parameterName))
                        intVal = parentData.retrieveInteger(session, parameterName, index);
                    else
                        intVal = parentData.retrieveInteger(session, parameterName);
                    instanceData.setInteger(parameterName, intVal);
                    break;

                case FLOAT:
                    double floatVal;
                    if (indexedInputNames.contains(parameterName))
                        floatVal = parentData.retrieveFloat(session, parameterName, index);
                    else
                        floatVal = parentData.retrieveFloat(session, parameterName);
                    instanceData.setFloat(parameterName, floatVal);
                    break;

                case BOOLEAN:
                    boolean boolVal;
                    if (indexedInputNames.contains(parameterName))
                        boolVal = parentData.retrieveBoolean(session, parameterName, index);
                    else
                        boolVal = parentData.retrieveBoolean(session, parameterName);
                    instanceData.setBoolean(parameterName, boolVal);
                    break;

                case STRING:
                    String stringVal;
                    if (indexedInputNames.contains(parameterName))
                        stringVal = parentData.retrieveString(session, parameterName, index);
                    else
                        stringVal = parentData.retrieveString(session, parameterName);
                    instanceData.setString(parameterName, stringVal);
                    break;

                case DATE:
                    Date dateVal;
                    if (indexedInputNames.contains(parameterName))
                        dateVal = parentData.retrieveDate(session, parameterName, index);
                    else
                        dateVal = parentData.retrieveDate(session, parameterName);
                    instanceData.setDate(parameterName, dateVal);
                    break;

                case URI:
                    URI uriVal;
                    if (indexedInputNames.contains(parameterName))
                        uriVal = parentData.retrieveURI(session, parameterName, index);
                    else
                        uriVal = parentData.retrieveURI(session, parameterName);
                    instanceData.setURI(parameterName, uriVal);
                    break;

                case USERDEFINED:
                    UDTValue udtVal;
                    if (indexedInputNames.contains(parameterName))
                        udtVal = parentData.retrieveUDT(session, parameterName, index);
                    else
                        udtVal = parentData.retrieveUDT(session, parameterName);
                    instanceData.setUDT(parameterName, udtVal);
                    break;

                default:
                    // With assertions disabled, an unhandled data type leaves the parameter unset
                    // without an error.
                    assert false : inputParameter;
                }
            } catch (NoSuchParameterException nspe) {
                throw new InvalidDataContainerException(parentData, parameterName, nspe);
            } catch (InvalidDataTypeException idte) {
                throw new InvalidDataContainerException(parentData, parameterName, idte);
            }
        }
    }

    /**
     * Writes all values from <code>instanceData</code> that were written during the processing of the <code>light-weight</code> process into
     * <code>parentData</code> at the current <code>index</code>. Possible exceptions will be wrapped into
     * {@link InvalidDataContainerException}s or rethrown from <code>parentData</code>.
     *
     * @param session The current session.
     * @param instanceData The <code>DataContainer</code> where the input values will be read from.
     * @param ebp The {@link VariableParallelismEBP}.
     * @param parentData The <code>ParentDataContainer</code> where the indexed values will be written into.
     * @param index The index of the current repetition of the <code>light-weight</code> process.
     * @param validate true, if the written data should also be validated
     *
     * @throws InvalidDataContainerException Something has gone wrong with the parent data container.
     * @throws ValidationFailedException The values, that should be written, do not match the indexed output parameters.
     * @throws IOException Something went wrong while marshalling with {@link DtmMarshaller}.
     * @throws XMLFormatException Something went wrong while marshalling with {@link DtmMarshaller}.
     */
    static void writeOutputValues(SessionToken session, DataContainer instanceData, VariableParallelismEBP ebp, IndexedAccessDataContainer parentData,
            int index, boolean validate)
            throws InvalidDataContainerException, ValidationFailedException, IOException, XMLFormatException {

        // Iterates the light-weight process's WRITE parameters, not the EBP's. Each must exist in
        // parentData under the same name or an InvalidDataContainerException is thrown.
        for (ProcessModelParameter outputParameter : ebp.getLightWeightProcess().getParameters(ActivityConstants.AccessType.WRITE)) {

            String parameterName = outputParameter.getName();
            try {

                // A value the branch marked as ignored is recorded as ignored at this index
                // instead of being stored.
                if (instanceData.ignoredValue(parameterName)) {
                    parentData.ignoreValue(session, parameterName, index);
                    continue;
                }

                switch (outputParameter.getDataType()) {
                case INTEGER:
                    long intValue = instanceData.storedInteger(parameterName);
                    parentData.storeInteger(session, parameterName, index, intValue);
                    break;
                case FLOAT:
                    double floatValue = instanceData.storedFloat(parameterName);
                    parentData.storeFloat(session, parameterName, index, floatValue);
                    break;
                case BOOLEAN:
                    boolean boolValue = instanceData.storedBoolean(parameterName);
                    parentData.storeBoolean(session, parameterName, index, boolValue);
                    break;
                case STRING:
                    String stringValue = instanceData.storedString(parameterName);
                    parentData.storeString(session, parameterName, index, stringValue);
                    break;
                case DATE:
                    Date dateValue = instanceData.storedDate(parameterName);
                    parentData.storeDate(session, parameterName, index, dateValue);
                    break;
                case USERDEFINED:
                    UDTValue udtValue = instanceData.storedUDT(parameterName);
                    parentData.storeUDT(session, parameterName, index, udtValue);
                    break;
                case URI:
                    URI uriValue = instanceData.storedURI(parameterName);
                    parentData.storeURI(session, parameterName, index, uriValue);
                    break;
                default:
                    // With assertions disabled, an unhandled data type is skipped and nothing is
                    // stored for it at this index.
                    assert false : outputParameter;
                }

            } catch (NoSuchParameterException nspe) {
                throw new InvalidDataContainerException(parentData, parameterName, nspe);
            } catch (InvalidDataTypeException idte) {
                throw new InvalidDataContainerException(parentData, parameterName, idte);
            }
        }

        // Validation runs before anything is marshalled. If it throws, the session state and
        // savepoint stay at the previous branch's values.
        if (validate)
            parentData.validateWrittenValues(session, index);

        // flush in order to use the correct values when marshalling
        parentData.flush(session);

        // The snapshot is taken after the flush, so it holds this branch's outputs.
        // createIndexedDataContainer later restores it through the last savepoint.
        byte[] bytes = DtmMarshaller.getBytesForIndexedAccessDataContainer(parentData, VarParTools.getIADCSchema());
        parentData.getWrappedDataContainer().storeSessionState(session, bytes);

        // Set the savepoint of this branch.
        parentData.getWrappedDataContainer().setSavepoint(session, DefaultIndexedAccessDataContainer.getBranchSavepoint(index));
    }

    /**
     * Aggregates the different statuses of the parallels.
     *
     * @param session The current user session.
     * @param parallels The identifiers of the parallels.
     * @param registry The service registry.
     * @return <code>InstanceExecutionStatus</code>.<code>IE_CANCELED</code> if one
     * parallel is in that state, <code>InstanceExecutionStatus</code>.<code>IE_TERMINATED</code> if one
     * parallel is in that state and
     * none is in <code>InstanceExecutionStatus.IE_CANCELED</code> and
     * <code>InstanceExecutionStatus</code>.<code>IE_FINISHED</code> if
     * all parallels are in that state.
     * In absence of the parallels <code>InstanceExecutionStatus</code>.<code>IE_FINISHED</code> will be returned.
     * In all other cases NULL will be returned.
     * @throws ServiceNotKnownException A required service could not be found in the registry.
     */
    static ProcessConstants.InstanceExecutionStatus aggregateStatus(SessionToken session, Collection<UUID> parallels, Registry registry)
            throws ServiceNotKnownException {
        // An empty collection of parallels counts as finished.
        ProcessConstants.InstanceExecutionStatus ret = ProcessConstants.InstanceExecutionStatus.IE_FINISHED; // default

        // (1) same process manager (2) same instance manager
        if (0 < parallels.size()) {
            InstanceManager instanceManager = null;
            UUID sampleId;

            // Only the first id is used to find the process manager. The status of all parallels
            // is then read from that one instance manager.
            sampleId = parallels.iterator().next();
            URI[] processManagerURI = registry.getServiceOfType(session, "ExecutionManager", ExecutionManager.class).getProcessManager(session,
                    sampleId);
            ProcessManager processManager = registry.getService(session, processManagerURI, ProcessManager.class);

            instanceManager = processManager.getInstanceManager();
            // The aggregated result may be null when the parallels are neither all finished nor
            // any terminated or cancelled.
            ret = ProcessManagerTools.aggregateStatus(session, parallels, instanceManager);
        }

        return ret;
    }

    /**
     * Maps an {@link ProcessConstants.InstanceExecutionStatus} to its corresponding {@link ProcessConstants.NodeState}.
     * Note that this mapping in general is not a bijection.
     * @param instanceExecutionStatus The instance execution status that shall be mapped to its corresponding node
     * state. Valid values are <code>IE_NOT_STARTED</code>, <code>IE_RUNNING</code>,
     * <code>IE_FINISHED</code>, <code>IE_TERMINATED</code> and <code>IE_CANCELED</code>.
     * @return The corresponding node state.
     * @throws IllegalArgumentException If an invalid <code>instanceExecutionStatus</code> has been provided.
     */
    @Deprecated
    static ProcessConstants.NodeState mapToNodeState(ProcessConstants.InstanceExecutionStatus instanceExecutionStatus) {
        // Delegates unchanged to ProcessManagerTools, so both give the same mapping.
        return ProcessManagerTools.mapToNodeState(instanceExecutionStatus);
    }
}
