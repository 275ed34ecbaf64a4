package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Transformations for the runtime environment.
 */
public class Transformation
{
    /**
     * Turns an ILM data context object to an ADEPT<sub>Flex</sub> {@link SerialisableDataContext} instance.
     * @param rtef A runtime environment factory to create the data context with.
     * @param dc An ILM data context object to transform.
     * @return Transformed {@link SerialisableDataContext} instance.
     */
    public static SerialisableDataContext
    fromIlm(RuntimeEnvironmentFactory rtef, DataContext dc)
    {
        // create input params maps
        Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> inParms = de.bellero.ilm.model.common.Transformation.createParamMaps(dc.values);

        // create output params map
        Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> outParms = de.bellero.ilm.model.common.Transformation.createParamMaps(dc.outputValues);

        // create ADEPT data context
        return rtef.createSerialisableDataContext(false,
                                                  inParms.getFirst(),
                                                  inParms.getSecond(),
                                                  outParms.getFirst(),
                                                  outParms.getSecond(),
                                                  null,
                                                  null,
                                                  dc.userAttributes);
    }

    /**
     * Turns an ADEPT<sub>Flex</sub> {@link SerialisableDataContext} instance to an ILM {@link DataContext} object, respecting input data values and output data values.
     * @param dc An ADEPT <sub>Flex</sub> {@link SerialisableDataContext}.
     * @param repLog An object that is used to signal occurring errors.
     * @return {@link DataContext} object.
     * @see de.bellero.ilm.model.execution.Transformation#fillInputDataContext(SerialisableDataContext, Map, DataContext, Logger) How the transformation handles input values.
     */
    public static DataContext
    toIlm(SerialisableDataContext dc, Logger repLog)
    {
        // transform input values
        DataContext ret = de.bellero.ilm.model.execution.Transformation.fillInputDataContext(dc, dc.getParameters(), new DataContext(), repLog);

        // transform output values
        Map<String, ProcessConstants.AdeptDataType> params = dc.getOutputParameters();
        // With no output parameters outputValues is left untouched, so it stays whatever new
        // DataContext() and fillInputDataContext gave it rather than becoming an empty list.
        if (!params.isEmpty())
        {
            // Sized to the parameter count, but a parameter whose value cannot be read is logged
            // and skipped, so the list can be shorter than the map.
            ret.outputValues = new ArrayList<>(params.size());
            for (Map.Entry<String, ProcessConstants.AdeptDataType> param : params.entrySet())
                try
                {
                    // get param info and value
                    boolean ignored = dc.ignoredValue(param.getKey());

                    // Every typed slot starts at a neutral default; only the one matching the
                    // declared type is overwritten, and for an ignored value none is, so the
                    // common transformation receives defaults plus the ignored flag.
                    long intValue = 0; double floatValue = 0.0; String stringValue = null;
                    boolean booleanValue = false; Date dateValue = null; URI uriValue = null;
                    UDTValue udtValue = null; String udtName = null;
                    if (!ignored)
                    {
                        // Values are only read when not ignored, since an ignored output parameter
                        // has no stored value to fetch.
                        switch (param.getValue())
                        {
                        	// Each branch calls the accessor for the declared type; a mismatch
                        	// between getOutputParameters() and the stored value surfaces as
                        	// InvalidDataTypeException below.
                        	case INTEGER:
                                intValue = dc.storedIntegerParameterValue(param.getKey());
                                break;
                            case FLOAT:
                                floatValue = dc.storedFloatParameterValue(param.getKey());
                                break;
                            case STRING:
                                stringValue = dc.storedStringParameterValue(param.getKey());
                                break;
                            case BOOLEAN:
                                booleanValue = dc.storedBooleanParameterValue(param.getKey());
                                break;
                            case DATE:
                                dateValue = dc.storedDateParameterValue(param.getKey());
                                break;
                            case URI:
                                uriValue = dc.storedURIParameterValue(param.getKey());
                                break;
                            // The type name is taken from the stored value itself, so a
                            // user-defined value carries its own type name into the ILM structure.
                            case USERDEFINED:
                                udtValue = dc.storedUDTParameterValue(param.getKey());
                                udtName = udtValue.getUserDefinedType();
                                break;
                            // Types without a case here are passed on with all slots at their
                            // defaults.
                            default:
                                // nothing to do
                        }
                    }

                    // transform value
                    ret.outputValues.add(de.bellero.ilm.model.common.Transformation.toIlm(param.getKey(),
                                                                                             param.getValue(),
                                                                                             udtName,
                                                                                             ignored,
                                                                                             intValue, floatValue, stringValue, booleanValue, dateValue, uriValue,
                                                                                             null != udtValue ? udtValue.getValueAsArray() : null));
                }
                catch (InvalidDataTypeException idte)
                {
                    // report
                    String msg = "Failed to convert parameter '%s' to ILM data structure. SerialisableDataContext.getOutputParameters() says it is of type '%s' but retrieving its value fails with an invalid data type exception.";
                    // Failures are logged per parameter and the loop continues, so one unreadable
                    // output does not lose the rest of the data context.
                    msg = String.format(msg, param.getKey(), param.getValue());
                    repLog.log(Level.WARNING, msg, idte);
                }
                catch (NoSuchParameterException nspe)
                {
                    // report
                    String msg = "Failed to convert parameter '%s' of type '%s' to ILM data structure. SerialisableDataContext.getOutputParameters() says it exists but cannot retrieve its value.";
                    msg = String.format(msg, param.getKey(), param.getValue());
                    repLog.log(Level.WARNING, msg, nspe);
                }
        }

        // Returned even if some output parameters were skipped; callers only learn of those
        // through repLog.
        return ret;
    }

    /**
     * Turns an ADEPT<sub>Flex</sub> {@link ActivityState} instance to an ILM {@link ActivityState} object.
     * @param actState An ADEPT <sub>Flex</sub> {@link ActivityState}.
     * @return {@link ActivityState} object.
     */
    public static ActivityState
    toIlm(de.bellero.adept2.model.runtimeenvironment.ActivityState actState)
    {
        // Shared with the pair overload so both fill state and last signal the same way.
        return fillActivityState(actState, new ActivityState());
    }

    /**
     * Turns an ADEPT<sub>Flex</sub> pair containing an
     * {@link EBPInstanceReference} and an {@link ActivityState} instance to an ILM {@link ActivityWithActState} object.
     * @param pair An ADEPT<sub>Flex</sub> {@link EBPInstanceReference} + {@link ActivityState} pair.
     * @return {@link ActivityWithActState} object.
     */
    public static ActivityWithActState
    toIlm(Pair<EBPInstanceReference, de.bellero.adept2.model.runtimeenvironment.ActivityState> pair)
    {
        // create result object
        ActivityWithActState ret = new ActivityWithActState();

        // convert EBP instance reference
        ret.activity = de.bellero.ilm.model.processmodel.Transformation.toIlm(pair.getFirst());

        // convert activity state
        return fillActivityState(pair.getSecond(), ret);
    }

    /**
     * Turns a {@link ActivityState} with every attribute including those from the {@link ActivityState} base class to an ILM {@link ActivityState} result object.
     * This method is useful for subclasses of {@link ActivityState}.
     * @param actState An instance of a class that extends {@link ActivityState}.
     * @param ret An instance of the ILM transformation that directly extends {@link ActivityState} (e.g. {@link ActivityState} or {@link ActivityWithActState}).
     * @return The given {@code ret} object (for chaining purposes).
     */
    protected static <T extends de.bellero.adept2.model.runtimeenvironment.ActivityState, R extends ActivityState> R
    fillActivityState(T actState, R ret)
    {
        // fill given transformation object
        ret.state = actState.getState();
        // Only state and last signal are copied; any further fields of a subclass of the source
        // type are not transferred here.
        ret.lastSignal = actState.getLastSignal();

        // Returning the argument lets callers build and return the subtype in one expression.
        return ret;
    }

    /**
     * Turns an ADEPT<sub>Flex</sub> pair containing an
     * {@link EBPInstanceReference} and a {@link ProcessConstants.NodeState} to an ILM {@link ActivityWithNodeState} object.
     * @param pair An ADEPT<sub>Flex</sub> {@link EBPInstanceReference} + {@link ProcessConstants.NodeState} pair.
     * @return {@link ActivityWithNodeState} object.
     */
    public static ActivityWithNodeState
    toIlmNs(Pair<EBPInstanceReference, ProcessConstants.NodeState> pair)
    {
        // Unlike the ActivityState overloads this takes the node state directly from the pair; the
        // name differs because the erased Pair parameter would clash with the other toIlm
        // overload.
        ActivityWithNodeState ret = new ActivityWithNodeState();
        ret.activity = de.bellero.ilm.model.processmodel.Transformation.toIlm(pair.getFirst());
        ret.state = pair.getSecond();
        return ret;
    }

    /**
     * Turns an ADEPT<sub>Flex</sub> {@link SimpleSessionContext} to an ILM
     * {@link IncompleteSessionContext}. If a session ID is set, the result is a
     * {@link SimpleSessionContext}.
     * @param ssc An ADEPT <sub>Flex</sub> {@link SimpleSessionContext}.
     * @param repLog An object that is used to signal occurring errors.
     * @return {@link SimpleSessionContext} object or {@link IncompleteSessionContext}
     *         object.
     * @see de.bellero.ilm.model.execution.Transformation#fillInputDataContext(SerialisableDataContext,
     *      java.util.Map, DataContext, Logger) How the transformation handles input
     *      values.
     */
    public static IncompleteSessionContext
    toIlmInc(de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext ssc, Logger repLog)
    {
        // A present session ID decides the result type: the full SimpleSessionContext with
        // session-bound fields, otherwise only the session-independent part.
        if (null != ssc.getSessionID())
            return toIlm(ssc, repLog);
        else
            return fillSsc(ssc, new IncompleteSessionContext(), repLog);
    }

	/**
	 * Turns an ADEPT<sub>Flex</sub> {@link de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext} to an ILM
	 * {@link SimpleSessionContext}.
	 *
	 * @param ssc
	 *            An ADEPT<sub>Flex</sub> {@link de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext}.
	 * @param repLog
     *            An object that is used to signal any occurring errors.
     * @return {@link SimpleSessionContext} object.
     * @see de.bellero.ilm.model.execution.Transformation#fillInputDataContext(SerialisableDataContext,
     *      java.util.Map, DataContext, Logger)
     *      How the transformation handles input values.
	 */
	public static SimpleSessionContext toIlm(de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext ssc, Logger repLog)
	{
        // Common fields are filled first; the session-dependent ones are set on top, matching what
        // fillSsc leaves out.
        SimpleSessionContext ret = fillSsc(ssc, new SimpleSessionContext(), repLog);
        ret.sessionId = ssc.getSessionID();
        ret.resumed = ssc.isResumed();
        ret.savepoint = ssc.getSavepoint();
        ret.testMode = ssc.isTestMode();
        ret.viewOnly = ssc.isViewOnly();
        return ret;
    }

    /**
     * Fills a given {@link IncompleteSessionContext} with the values of the given
     * session context that do not depend on a session ID. Session ID, resumed,
     * savepoint, test mode and view only are not set.
     * @param ssc An ADEPT <sub>Flex</sub> {@link SimpleSessionContext}.
     * @param ret The ILM object to fill.
     * @param repLog An object that is used to signal occurring errors.
     * @return The given {@code ret} object.
     */
    protected static <T extends de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext, R extends IncompleteSessionContext> R
    fillSsc(T ssc, R ret, Logger repLog)
    {
        // EBP reference and activity instance are converted unconditionally, while only the
        // enquiries are null-guarded here.
        ret.ebpInstRef = de.bellero.ilm.model.processmodel.Transformation.toIlm(ssc.getEBPInstanceReference());
        // Reuses the data context conversion above, so unreadable output parameters are logged to
        // the same repLog and skipped.
        ret.dataContext = toIlm(ssc.getDataContext(), repLog);
        ret.actInstance = de.bellero.ilm.model.execution.Transformation.toIlm(ssc.getActivityInstance(), repLog);
        // Either enquiry may be absent; transformNullSafe keeps a missing one as null instead of
        // calling the converter on it.
        ret.currentEnq = ObjectTools.transformNullSafe(ssc.getCurrentEnquiry(), de.bellero.ilm.model.execution.Transformation::toIlm);
        ret.repliedEnq = ObjectTools.transformNullSafe(ssc.getRepliedEnquiry(), de.bellero.ilm.model.execution.Transformation::toIlm);
        // User attributes are handed over through a setter callback, so the common transformation
        // decides whether the field is assigned at all.
        de.bellero.ilm.model.common.Transformation.toIlm(ssc, attrs -> ret.userAttributes = attrs);

        // Returning the given object lets the generic bound R keep the caller's concrete type.
        return ret;
    }
}
