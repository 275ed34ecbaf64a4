package de.bellero.ilm.model.datamanagement;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.defaultimplementation.AbstractMemoryBasedDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultInstanceDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.SerialisableDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.model.common.ParameterValue;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Transformation of data to and from ILM to ADEPT2.
 */
public class Transformation {

    /**
     * Create the ADEPT2 value of an UDT.
     *
     * @param udt
     *            the user-defined data type to transform
     * @return the equivalent ADEPT2 UDT value
     */
    public static UDTValue fromIlm(UdtValue udt) {
        // The XML string in udt.value is parsed into the ADEPT2 representation; udt must not be
        // null.
        return new ADEPT2UDTValue(udt.udtName, ConfigurationTools.parseUDT(udt.value));
    }

    /**
     * Create the ADEPT2 data container equivalent to the passed ILM data container.
     *
     * @param dc
     *            the data container to transform
     * @return the equivalent ADEPT2 data container
     */
    public static InstanceDataContainer fromIlm(DataContainer dc) {
        Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> inParams
                            = de.bellero.ilm.model.common.Transformation.createParamMaps(dc.values);
        Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> outParams
                            = de.bellero.ilm.model.common.Transformation.createParamMaps(dc.outputValues);
        // The ILM user attributes map is handed on as it is to the ADEPT2 container.
        return new DefaultInstanceDataContainer(inParams.getFirst(), inParams.getSecond(),
                                                outParams.getFirst(), outParams.getSecond(),
                                                dc.userAttributes);
    }

    /**
     * Create the ADEPT2 data container equivalent to the passed ILM writing data container.
     *
     * @param wdc
     *            the writing data container to transform
     * @return the equivalent ADEPT2 data container
     */
    public static de.bellero.adept2.model.datamanagement.DataContainer fromIlm(
                    WritingDataContainer wdc) {
        Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> inParams
                            = de.bellero.ilm.model.common.Transformation.createParamMaps(wdc.values);
        Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> outParams
                            = de.bellero.ilm.model.common.Transformation.createParamMaps(wdc.outputValues);
        // Read-only flag, instance, node and iteration come straight from the ILM fields, and only
        // the last session state is carried over.
        return new SerialisableDataContainer(wdc.readOnly, wdc.instanceId, wdc.nodeId, wdc.nodeIteration,
                        inParams.getFirst(), inParams.getSecond(), outParams.getFirst(), outParams.getSecond(),
                        wdc.lastSessionState, null, null, null, wdc.userAttributes);
    }

    /**
     * Transform an instance data container of ADEPT2 into ILM dto. Currently this requires the container to be an
     * abstract memory based data container.
     *
     * @param idc
     *            the instance data container to convert
     * @return corresponding DTO
     * @throws InvalidDataContainerException
     *             if the passed instance data container is not convertible
     */
    public static DataContainer toIlm(de.bellero.adept2.model.datamanagement.DataContainer idc)
                    throws InvalidDataContainerException {
        // The instanceof test also rejects null, and the message then reports the type as null.
        if (!(idc instanceof AbstractMemoryBasedDataContainer)) {
            InvalidDataContainerException idce = new InvalidDataContainerException();
            idce.message = "DataContainer is of type '%s'. Currently only subclasses of '%s' can be transformed to ILM.";
            idce.message = String.format(idce.message, null != idc ? idc.getClass() : null,
                                         AbstractMemoryBasedDataContainer.class);
            throw idce;
        }
        return fillDataContainer((AbstractMemoryBasedDataContainer) idc, new DataContainer());
    }

    /**
     * Transform an activity data container of ADEPT2 into ILM dto. Currently this requires the container to be an
     * abstract memory based data container.
     *
     * @param session
     *            the current ADEPT2 session token
     * @param dc
     *            the activity data container to convert
     * @return corresponding DTO
     * @throws InvalidDataContainerException
     *             if the passed data container is no abstract memory based data container
     */
    public static ReadingDataContainer toIlm(SessionToken session,
                    de.bellero.adept2.model.datamanagement.DataContainer dc)
                                    throws InvalidDataContainerException {
        // Null and other container types are rejected, because only memory-based containers expose
        // the maps fillDataContainer reads.
        if (!(dc instanceof AbstractMemoryBasedDataContainer)) {
            InvalidDataContainerException idce = new InvalidDataContainerException();
            idce.message = "ActivityDataContainer is of type '%s'. Currently only subclasses of '%s' can be transformed to ILM.";
            idce.message = String.format(idce.message, null != dc ? dc.getClass() : null,
                                         AbstractMemoryBasedDataContainer.class);
            throw idce;
        }

        AbstractMemoryBasedDataContainer adc = (AbstractMemoryBasedDataContainer) dc;
        ReadingDataContainer ret = fillDataContainer(adc, new ReadingDataContainer());

        ret.readOnly = dc.isReadOnly();
        ret.instanceId = dc.getInstanceID();
        // These are written as they are, so an unset ADEPT2 node id stays Integer.MIN_VALUE here
        // rather than null.
        ret.nodeId = dc.getNodeID();
        ret.nodeIteration = dc.getNodeIteration();

        // transform session state
        List<String> list = dc.getSavepoints(session);
        if (null != list && !list.isEmpty()) {
            ret.savepoints = list;
            // A savepoint whose restored state is null gets no entry, so sessionStates can hold
            // fewer keys than savepoints lists.
            ret.sessionStates = new HashMap<>(list.size());
            for (String sp : list) {
                ObjectTools.transformNullSafe(dc.restoreSessionState(session, sp),
                                s -> ret.sessionStates.put(sp, s));
            }

            // A null savepoint restores the implicit state, i.e. the state not saved at any
            // savepoint. This is read in both branches.
            ObjectTools.transformNullSafe(dc.restoreSessionState(session, null),
                            s -> ret.implicitSpSessionState = s);
        } else {
            ObjectTools.transformNullSafe(dc.restoreSessionState(session, null),
                            s -> ret.implicitSpSessionState = s);
        }

        return ret;
    }

    /**
     * Fill the passed in or output data container.
     *
     * @param <T>
     *            the type of ADEPT2 DC to convert
     * @param <I>
     *            the type of ILM DC to fill
     * @param dc
     *            the data container to transform into an ILM DC
     * @param ret
     *            the DC to fill
     * @return the filled DC
     */
    protected static <T extends AbstractMemoryBasedDataContainer, I extends DataContainer> I fillDataContainer(
                    T dc, I ret) {
        // For inputs, parameters listed as null are marked null; for outputs, ignored parameters
        // are marked null instead.
        ret.values = getParamValues(dc.getInputParameterTypes(), dc.getNullInputParameters(),
                                    dc.getInputParameterValues());

        ret.outputValues = getParamValues(dc.getOutputParameterTypes(), dc.getIgnoredOutputParameters(),
                                          dc.getOutputParameterValues());

        // User attributes are set only if the common transformation calls back; otherwise the
        // field stays null.
        de.bellero.ilm.model.common.Transformation.toIlm(dc, u -> ret.userAttributes = u);
        return ret;
    }

    /**
     * Get input or output parameter values.
     * 
     * @param types
     *            the ADEPT2 types of the parameters
     * @param nulls
     *            the parameters which are null
     * @param values
     *            the ADEPT2 parameter values
     * @return the ILM parameters matching the ADEPT2 parameters
     */
    protected static List<ParameterValue> getParamValues(Map<String, ProcessConstants.AdeptDataType> types,
                    Collection<String> nulls, Map<String, Serializable> values) {
        List<ParameterValue> ret = null;

        // An empty type map gives null rather than an empty list. types, nulls and values must not
        // be null.
        if (!types.isEmpty()) {
            ret = new ArrayList<>(types.size());

            for (Map.Entry<String, ProcessConstants.AdeptDataType> param : types.entrySet()) {
                String name = param.getKey();
                ProcessConstants.AdeptDataType type = param.getValue();
                boolean isNull = nulls.contains(name);

                // Defaults are passed on for null parameters and for types not handled below, so
                // the isNull flag decides whether they mean anything.
                long intValue = 0L;
                double floatValue = 0.0D;
                String stringValue = null;
                boolean booleanValue = false;
                Date dateValue = null;
                URI uriValue = null;
                UDTValue udtValue = null;
                String udtName = null;

                if (!isNull) {
                    switch (type) {
                        case INTEGER:
                            // Unboxing casts throw if a non-null parameter has no entry in values
                            // or the value has a different boxed type.
                            intValue = (long) values.get(name);
                            break;
                        case FLOAT:
                            floatValue = (double) values.get(name);
                            break;
                        case STRING:
                            stringValue = (String) values.get(name);
                            break;
                        case BOOLEAN:
                            booleanValue = (boolean) values.get(name);
                            break;
                        case DATE:
                            dateValue = (Date) values.get(name);
                            break;
                        case URI:
                            uriValue = (URI) values.get(name);
                            break;
                        case USERDEFINED:
                            udtValue = (UDTValue) values.get(name);
                            // The UDT name is taken from the value itself, and its array form is
                            // passed on below.
                            udtName = udtValue.getUserDefinedType();
                            break;
                        default:
                            break;
                    }
                }

                ret.add(de.bellero.ilm.model.common.Transformation.toIlm(name, type, udtName, isNull,
                                                                            intValue, floatValue, stringValue,
                                                                            booleanValue, dateValue, uriValue,
                                                                            null != udtValue
                                                                                ? udtValue.getValueAsArray()
                                                                                : null));
            }
        }

        return ret;
    }

}
