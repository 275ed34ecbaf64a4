/*
 * Converts execution-model objects between the ILM transfer types in this package and the adept2
 * execution model, in both directions. The fromIlm methods take factories and build adept2 objects
 * through them. The toIlm methods create ILM objects and copy values in field by field. Nested
 * parts such as agents, instances, parameters, configurations and localized texts go to the
 * Transformation classes of other packages. Activity instances reuse the shared EBP filling step
 * and then add their own fields. Parameter values that fail to convert are logged through the
 * given Logger and skipped rather than thrown.
 */
package de.bellero.ilm.model.execution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.model.common.ActivityConfiguration;
import de.bellero.ilm.model.datamanagement.InvalidDataContainerException;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Transformation {

	/**
	 * Builds an adept2 enquiry through the factory, mapping the originator and each recipient to
	 * adept2 agents.
	 */
	public static de.bellero.adept2.model.execution.Enquiry fromIlm(ExecutionFactory ef, Enquiry enq)
	{
		QualifiedAgent originator = de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(enq.originator);
		Set<QualifiedAgent> recipients = CollectionTools.transformColl(enq.recipients,
		                                                               de.bellero.ilm.base.sessionmanagement.Transformation::fromIlm);

		de.bellero.adept2.model.execution.Enquiry ret;
		// The replier decides which overload is used: with a replier the reply and replier are
		// passed along, and without one only the question is kept, so a reply set with no replier
		// is dropped.
		if ( null != enq.replier )
		{
			QualifiedAgent replier = de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(enq.replier);
			ret = ef.createEnquiry(originator, recipients, enq.question, enq.reply, replier);
		}
		else
		{
			ret = ef.createEnquiry(originator, recipients, enq.question);

		}

		return ret;
	}

	public static ParameterDataContext fromIlm(ExecutionFactory ef, InputDataContext idc)
	{
		// The first map holds each parameter's declared type and the second its value, both keyed
		// by parameter name.
		Pair<Map<String, AdeptDataType>, Map<String, Serializable>> params = de.bellero.ilm.model.common.Transformation.createParamMaps(idc.values);

		return ef.createParameterDataContext(  params.getFirst()
											 , params.getSecond()
											 , null
											 , null
			                                 , idc.userAttributes);
	}

	public static de.bellero.adept2.model.execution.ProcessNodeContext fromIlm(  ExecutionFactory ef
																				  , ProcessModelFactory pmf
																				  , ProcessNodeContext pnc)
	{
		// A null ILM instance stays null, and that selects the instance-id branch below.
		Instance inst = ObjectTools.transformNullSafe(  pnc.instance
				                                      , i -> de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, i));

		ParameterDataContext pdc = ObjectTools.transformNullSafe(pnc.paramDataContext, p -> fromIlm(ef, p));


		de.bellero.adept2.model.execution.ProcessNodeContext ret;

		// With no instance object the context is built from pnc.instanceId alone; otherwise the
		// converted Instance is passed and pnc.instanceId is not used.
		if ( null == inst )
		{
			ret = ef.createProcessNodeContext(  pnc.instanceId
					                          , pnc.nodeId
					                          , pnc.nodeIteration
					                          , pdc
					                          , null
					                          , null
					                          , pnc.userAttributes);
		}
		else
		{
			ret = ef.createProcessNodeContext(  inst
					                          , pnc.nodeId
					                          , pnc.nodeIteration
					                          , pdc
					                          , null
					                          , null
					                          , pnc.userAttributes);
		}

		return ret;
	}

	/**
	 * Picks the conversion from the runtime type, so activity instances come back as the ILM
	 * ActivityInstance subtype.
	 */
	public static ExecutableBusinessProcessInstance toIlm(  de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance ebpi
                                                          , Logger logger)
	{
		ExecutableBusinessProcessInstance ret;
		// The cast is needed because overloads are chosen at compile time; without it this call
		// would select this same method again instead of the ActivityInstance overload.
		if ( ebpi instanceof de.bellero.adept2.model.execution.ActivityInstance )
			ret = toIlm((de.bellero.adept2.model.execution.ActivityInstance) ebpi, logger);
		else
			ret = fillEbpInstance(ebpi, new ExecutableBusinessProcessInstance(), logger);

		return ret;
	}

	/**
	 * Fills the shared EBP fields first, then the activity-specific ones, and records for each
	 * locally overrideable attribute which model entity type it came from.
	 */
	public static ActivityInstance toIlm(  de.bellero.adept2.model.execution.ActivityInstance ai
			                             , Logger logger)
	{
		ActivityInstance ret = fillEbpInstance(ai, new ActivityInstance(), logger);
		// Attributes absent from this map give null origins in the assignments below.
		Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins = ai.getAttributeOrigins();

		ret.id                          = ai.getID();
		ret.execCompName                = ai.getExecutableComponentName();
		ret.opName                      = ai.getOperationName();
		ret.confName                    = ai.getConfigurationName();
		// The localized activity name is set through a callback, so the helper decides whether
		// locActName is written at all.
		ret.actName                     = ai.getActivityName(); 	de.bellero.ilm.model.common.i18n.Transformation.toIlm(ai, "Name", n -> ret.locActName = n);
		ret.descOrigin                  = origins.get(LocallyOverrideableActivityAttribute.DESCRIPTION);
		ret.implClass                   = ai.getImplementationClass();
		ret.implClassOrigin             = origins.get(LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS);
		ret.classPath                   = ai.getClassPath();

		// Stays null when the instance has no separated class paths or an empty map, and that null
		// is what the util transformation receives.
		Map<ActivityModelEntityType, ArrayList<String>> sepClassPaths = null;
		Map<ActivityModelEntityType, List<String>> sepClassPathLists = ai.getSeparatedClassPaths();
		if ( null != sepClassPathLists && !sepClassPathLists.isEmpty() )
		{
			sepClassPaths = new HashMap<>(sepClassPathLists.size());
			for (  Map.Entry<ActivityModelEntityType, List<String>> entry
				 : sepClassPathLists.entrySet() )
			{
				ArrayList<String> arrayList;
				// ArrayList values are reused as the same list object; other List types are copied
				// into a new ArrayList so every map value has the declared ArrayList type.
				if ( entry.getValue() instanceof ArrayList )
				{
					arrayList = (ArrayList<String>) entry.getValue();
				}
				else
				{
					arrayList = new ArrayList<String>(entry.getValue());
				}
				sepClassPaths.put(  entry.getKey()
						          , arrayList);
			}
		}

		de.bellero.ilm.util.Transformation.toIlm(sepClassPaths, c -> ret.sepClassPaths = c);

		ret.clUsage                     = ai.getClassLoaderUsage();
		ret.clUsageOrigin               = origins.get(LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE);
		ret.systemComp                  = ai.getSystemComponent();
		ret.systemCompOrigin            = origins.get(LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT);
		ret.guiContextId                = ai.getGUIContextID();
		ret.guiContextIdOrigin          = origins.get(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID);
		ret.execControlPropertiesOrigin = origins.get(LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES);
		ret.supportsViewOnly            = ai.supportsViewOnly();
		ret.supportsViewOnlyOrigin      = origins.get(LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY);
		ret.iconIdOrigin                = origins.get(LocallyOverrideableActivityAttribute.ICON_ID);

		// ilm type of conf is "Configuration" but the instance knows "ActivityConfiguration"
		ret.actConf                     = (ActivityConfiguration) ret.conf;

		return ret;
	}

	/**
	 * Copies the fields shared by every EBP instance into the given target and returns that same
	 * object, so callers can pass in a subtype and keep its type.
	 */
	protected static <T extends de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance, I extends ExecutableBusinessProcessInstance>
	I fillEbpInstance(  T ebpInst
			          , I ret
			          , Logger logger)
	{
		ret.processType                  = ebpInst.getProcessType();
		ret.processTemplateVersion       = ebpInst.getProcessTemplateVersion();
		ret.processTemplateName          = ebpInst.getProcessTemplateName();
		// Each localized variant is handed over through a setter lambda, so the matching loc field
		// is written only when the helper calls back.
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(ebpInst, "ProcessTemplateName", t -> ret.locProcessTemplateName = t);
		ret.processInstanceName          = ebpInst.getProcessInstanceName();
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(ebpInst, "ProcessInstanceName", t -> ret.locProcessInstanceName = t);
		ret.name                         = ebpInst.getName();
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(ebpInst, "Name", t -> ret.locName = t);
		ret.desc                         = ebpInst.getDescription();
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(ebpInst, "Description", t -> ret.locDesc = t);
		ret.iconId                       = ebpInst.getIconID();
		ret.execControlProperties        = de.bellero.ilm.model.common.Transformation.toIlm(ebpInst.getExecutionControlProperties());
		ret.conf                         = de.bellero.ilm.model.common.Transformation.toIlm(ebpInst.getConfiguration());
		// Parameters are read through a callback that passes each requested type on to
		// ebpInst.getParameters.
		ret.parameters                   = de.bellero.ilm.model.processmodel.Transformation.toIlm(  true
		                                                                                             , false
		                                                                                             , at -> ebpInst.getParameters(at));
		// The attached data context goes through this class's own toIlm with the same logger.
		ret.attachedDataContext          = toIlm(ebpInst.getAttachedDataContext(), logger);
		ret.groupName                    = ebpInst.getGroupName();
		ret.groupExecutionContext        = ebpInst.getGroupExecutionContext();

		// User attributes are copied last, through a setter callback.
		de.bellero.ilm.model.common.Transformation.toIlm(ebpInst, u -> ret.userAttributes = u);

		return ret;
	}

	/**
	 * Converts an adept2 enquiry to its ILM form; the replier may be null and is then left null.
	 */
	public static Enquiry toIlm(de.bellero.adept2.model.execution.Enquiry enq)
	{
		Enquiry ret = new Enquiry();

		ret.originator = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(enq.getOriginator());
		ret.recipients = CollectionTools.transformList(  enq.getRecipients()
				                                       , de.bellero.ilm.base.sessionmanagement.Transformation::toIlm);
		ret.question   = enq.getQuestion();
		ret.reply      = enq.getReply();
		ret.replier    = ObjectTools.transformNullSafe(  enq.getReplier()
				                                       , de.bellero.ilm.base.sessionmanagement.Transformation::toIlm);

		return ret;
	}

	/**
	 * Builds the ILM execution context; only the data container conversion declares
	 * InvalidDataContainerException, and it propagates to the caller.
	 */
	public static ExecutionContext toIlm(  SessionToken session
				                         , de.bellero.adept2.model.execution.ExecutionContext ec
				                         , Logger logger)
	throws InvalidDataContainerException
	{
		ExecutionContext ret = new ExecutionContext();

		ret.agent       = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(ec.getAgent());

		de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance ebpi = ec.getEBPInstance();

		ret.ebpInstance = toIlm(ebpi, logger);
		ret.dataContainer = de.bellero.ilm.model.datamanagement.Transformation.toIlm(session, ec.getDataContainer());
		// The identity function keeps the execution mode value unchanged and leaves it null when
		// there is none.
		ret.execMode    = ObjectTools.transformNullSafe(ec.getExecutionMode(), Function.identity());
		ret.resumed     = ec.resume();
		// Both enquiries are optional and stay null when the context has none.
		ret.currentEnq  = ObjectTools.transformNullSafe(ec.getCurrentEnquiry(), Transformation::toIlm);
		ret.repliedEnq  = ObjectTools.transformNullSafe(ec.getRepliedEnquiry(), Transformation::toIlm);

		de.bellero.ilm.model.common.Transformation.toIlm(ec, u -> ret.userAttributes = u);

		return ret;
	}

	public static InputDataContext toIlm(  ParameterDataContext pdc
			                             , Logger logger)
	{
		// The parameter set comes from the context itself, so every declared parameter is looked
		// up in the same context.
		return fillInputDataContext(pdc, pdc.getParameters(), new InputDataContext(), logger);
	}

	/**
	 * Turns each declared parameter into an ILM value entry and then copies user attributes. The
	 * params map sets which names are read and the type each one is read as.
	 */
	public static <T extends de.bellero.adept2.model.execution.InputDataContext, I extends InputDataContext>
	I fillInputDataContext(T idc, Map<String, AdeptDataType> params, I ret, Logger logger)
	{
		// With no parameters ret.values is not assigned here at all, rather than being set to an
		// empty list.
		if ( !params.isEmpty() )
		{
			ret.values = new ArrayList<>(params.size());

			for ( Entry<String, AdeptDataType> param : params.entrySet() )
			{
				try
				{
					// A null parameter keeps every value slot below at its default, and isNull
					// marks the entry as null.
					boolean isNull = idc.isNull(param.getKey());

					long intValue = 0l;
					double floatValue = 0.0d;
					String stringValue = null;
					boolean booleanValue = false;
					Date dateValue = null;
					URI uriValue = null;
					UDTValue udtValue = null;
					String udtName = null;

					if( ! isNull )
					{
						// Only the slot for the declared type is filled; the others keep their
						// defaults. For example, an INTEGER parameter holding 5 gives intValue 5,
						// floatValue 0.0 and null for the strings, date, URI and UDT fields. Types
						// with no case here produce an entry with all defaults.
						switch ( param.getValue() )
						{
							case INTEGER:
								intValue = idc.retrieveIntegerParameterValue(param.getKey());
								break;
							case FLOAT:
								floatValue = idc.retrieveFloatParameterValue(param.getKey());
								break;
							case STRING:
								stringValue = idc.retrieveStringParameterValue(param.getKey());
								break;
							case BOOLEAN:
								booleanValue = idc.retrieveBooleanParameterValue(param.getKey());
								break;
							case DATE:
								dateValue = idc.retrieveDateParameterValue(param.getKey());
								break;
							case URI:
								uriValue = idc.retrieveURIParameterValue(param.getKey());
								break;
							case USERDEFINED:
								udtValue = idc.retrieveUDTParameterValue(param.getKey());
								// The user-defined type name is read from the retrieved value, not
								// from the parameter map.
								udtName = udtValue.getUserDefinedType();
								break;
							default:
								break;
						}
					}
					// A user-defined value is passed on as an array; for every other type that
					// argument is null.
					ret.values.add(  de.bellero.ilm.model.common.Transformation.toIlm(  param.getKey()
							                                                             , param.getValue()
							                                                             , udtName
							                                                             , isNull
							                                                             , intValue
							                                                             , floatValue
							                                                             , stringValue
							                                                             , booleanValue
							                                                             , dateValue
							                                                             , uriValue
							                                                             , (null != udtValue) ? udtValue.getValueAsArray() : null));
				}
				catch ( InvalidDataTypeException idte )
				{
					// A failed parameter is logged and left out, so ret.values can hold fewer
					// entries than params, and the loop goes on with the next parameter.
					String msg = "Failed to convert parameter '%s' to ILM data structure. Parameters say it is of type '%s' but retrieving its value fails with an invalid data type exception.";
					msg = String.format(msg, param.getKey(), param.getValue());
					logger.log(Level.WARNING, msg, idte);
				}
				catch ( NoSuchParameterException nspe )
				{
					String msg = "Failed to convert parameter '%s' of type '%s' to ILM data structure. Parameters say it exists but cannot retrieve its value.";
					msg = String.format(msg, param.getKey(), param.getValue());
					logger.log(Level.WARNING, msg, nspe);
				}
			}
		}

		// User attributes are copied even when there are no parameters.
		de.bellero.ilm.model.common.Transformation.toIlm(idc, u -> ret.userAttributes = u);

		return ret;
	}

}
