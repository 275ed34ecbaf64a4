/*
 * Builds the runtime objects an activity needs in two settings. For a component run at the runtime
 * manager, it wraps the data container in a ContainerDataContext and combines it with the
 * executors, GUI context and execution context in a DefaultSessionContext. For a client, it first
 * copies the readable input values and the unsaved output values out of the container into a
 * DefaultSerialisableDataContext. It then wraps that in a DefaultSimpleSessionContext for a new or
 * a resumed run. The factory has no fields, so one instance can serve any number of activities.
 */
package de.bellero.adept2.model.runtimeenvironment.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.defaultimplementation.ComponentExecutor;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.ProgressMonitor;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration2.Configuration;

/**
 * Creates the objects of the runtime environment of activities: for components run by a runtime
 * manager a data context over the data container of the activity and the session context; for
 * applications run by clients of a runtime service a serialisable data context (holding the input
 * values and the output values written so far) and the simple session context.
 */
public class DefaultRuntimeEnvironmentFactory implements RuntimeEnvironmentFactory
{
	/** The error code of input data that cannot be read. */
	protected static final long ERROR_INPUT_UNREADABLE = 200010L;

	/**
	 * @param configuration
	 *            the configuration of the factory (it needs none)
	 */
	public DefaultRuntimeEnvironmentFactory(Configuration configuration)
	{
		// the factory has no settings
	}

	@Override
	public DataContext getDataContext(ClientSessionFactory clientSessionFactory, DataContainer dataContainer,
			ComponentExecutor componentExecutor) throws ApplicationEnvironmentException
	{
		// Creates a new context on each call; it reads and writes the container live through the
		// agent's sessions rather than holding copies of the values.
		return new ContainerDataContext(clientSessionFactory, dataContainer);
	}

	@Override
	public SessionContext getInitialSessionContext(ClientSessionFactory clientSessionFactory, String sessionID,
			EBPInstanceReference ebpInstanceReference, DataContext dataContext, ExecutionContext executionContext,
			GUIContext guiContext, ComponentExecutor progressMonitor, ComponentExecutor componentExecutor)
	{
		// Only forwards its arguments; the two executor parameters are passed on separately, in
		// the order they are declared.
		return new DefaultSessionContext(clientSessionFactory, sessionID, ebpInstanceReference, dataContext,
				executionContext, guiContext, progressMonitor, componentExecutor);
	}

	/**
	 * Reads the values of the input parameters of the activity from the data container; the output
	 * values written so far (e.g. before a suspension) are taken over.
	 */
	@Override
	public SerialisableDataContext createSerialisableDataContext(SessionToken session, DataContainer dataContainer,
			ActivityInstance activity) throws ApplicationEnvironmentException
	{
		// Input types and values are collected together. Every READ parameter gets a type entry
		// and a value entry, and the value is null when the container holds none. So, unless
		// reading fails, the value map has exactly the keys of the type map.
		Map<String, AdeptDataType> inputTypes = new HashMap<String, AdeptDataType>();
		Map<String, Serializable> inputValues = new HashMap<String, Serializable>();
		for (ProcessModelParameter parameter : activity.getParameters(AccessType.READ))
		{
			String name = parameter.getName();
			inputTypes.put(name, parameter.getDataType());
			try
			{
				// The first unreadable parameter aborts the whole context. The exception is
				// wrapped with ERROR_INPUT_UNREADABLE and the names of the parameter and the
				// activity, so a client never gets a partial set of inputs.
				inputValues.put(name, readValue(session, dataContainer, name, parameter.getDataType()));
			}
			catch (NoSuchParameterException | InvalidDataTypeException e)
			{
				String msg = "The value of the input parameter '%s' of activity '%s' cannot be read.";
				throw new ApplicationEnvironmentException(String.format(msg, name, activity.getName()),
						ERROR_INPUT_UNREADABLE, e);
			}
		}

		// Output types come from the WRITE parameters, and their keys also serve as the filter for
		// the unsaved values below.
		Map<String, AdeptDataType> outputTypes = new HashMap<String, AdeptDataType>();
		for (ProcessModelParameter parameter : activity.getParameters(AccessType.WRITE))
		{
			outputTypes.put(parameter.getName(), parameter.getDataType());
		}
		Map<String, Serializable> outputValues = new HashMap<String, Serializable>();
		// Of the container's unsaved values, requested with a null argument, only entries that
		// name an output parameter and hold a non-null value are kept. For example, unsaved {a=5,
		// b=null, x=7} with outputs a and b gives {a=5}.
		for (Map.Entry<String, Serializable> entry : dataContainer.getUnsavedValues(null).entrySet())
		{
			if (outputTypes.containsKey(entry.getKey()) && null != entry.getValue())
			{
				outputValues.put(entry.getKey(), entry.getValue());
			}
		}

		// The read-only flag, supported plugins and plugin data come from the container, but the
		// user attributes come from the activity. Since this calls the overridable overload, a
		// subclass overriding that overload changes both paths.
		return createSerialisableDataContext(dataContainer.isReadOnly(), inputTypes, inputValues, outputTypes,
				outputValues, dataContainer.getSupportedPlugins(), dataContainer.getPluginDatas(),
				activity.getUserAttributes());
	}

	/**
	 * @param session
	 *            the session
	 * @param dataContainer
	 *            the data container
	 * @param name
	 *            the name of an input parameter
	 * @param type
	 *            its type
	 * @return its value, <code>null</code> if it has none
	 */
	protected Serializable readValue(SessionToken session, DataContainer dataContainer, String name, AdeptDataType type)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		// Checking isNull first keeps the typed retrieve methods from being asked for a missing
		// value. For INTEGER, FLOAT and BOOLEAN there would be no null to return.
		if (dataContainer.isNull(session, name))
		{
			return null;
		}
		Serializable ret;
		switch (type)
		{
			case INTEGER:
				// Primitive results are boxed (long to Long, double to Double, boolean to
				// Boolean), so every branch yields a Serializable that fits the value map.
				ret = Long.valueOf(dataContainer.retrieveInteger(session, name));
				break;
			case FLOAT:
				ret = Double.valueOf(dataContainer.retrieveFloat(session, name));
				break;
			case STRING:
				ret = dataContainer.retrieveString(session, name);
				break;
			case BOOLEAN:
				ret = Boolean.valueOf(dataContainer.retrieveBoolean(session, name));
				break;
			case DATE:
				ret = dataContainer.retrieveDate(session, name);
				break;
			case URI:
				ret = dataContainer.retrieveURI(session, name);
				break;
			// Any type not named above, as well as USERDEFINED, is read as a user-defined type
			// value.
			case USERDEFINED:
			default:
				ret = dataContainer.retrieveUDT(session, name);
				break;
		}
		return ret;
	}

	@Override
	public SerialisableDataContext createSerialisableDataContext(boolean readOnly,
			Map<String, AdeptDataType> inputParameters, Map<String, Serializable> inputValues,
			Map<String, AdeptDataType> outputParameters, Map<String, Serializable> outputValues,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			Map<String, String> userAttributes)
	{
		// Builds the context straight from the given maps and flag.
		return new DefaultSerialisableDataContext(readOnly, inputParameters, inputValues, outputParameters,
				outputValues, supportedPlugins, pluginDatas, userAttributes);
	}

	@Override
	public SimpleSessionContext createSimpleSessionContext(String sessionID, EBPInstanceReference ebpInstanceReference,
			SerialisableDataContext dataContext, ActivityInstance activity, ExecutionMode executionMode,
			Enquiry currentEnquiry, Enquiry repliedEnquiry, Map<String, String> userAttributes)
	{
		// A fresh start: passes false and a null savepoint where the resuming overload passes true
		// and its savepoint.
		return new DefaultSimpleSessionContext(sessionID, false, null, ebpInstanceReference, dataContext, activity,
				executionMode, currentEnquiry, repliedEnquiry, userAttributes);
	}

	@Override
	public SimpleSessionContext createSimpleSessionContext(String sessionID, String savepoint,
			EBPInstanceReference ebpInstanceReference, SerialisableDataContext dataContext, ActivityInstance activity,
			ExecutionMode executionMode, Enquiry currentEnquiry, Enquiry repliedEnquiry,
			Map<String, String> userAttributes)
	{
		// For a resumed run the flag is true even when the savepoint given is null.
		return new DefaultSimpleSessionContext(sessionID, true, savepoint, ebpInstanceReference, dataContext, activity,
				executionMode, currentEnquiry, repliedEnquiry, userAttributes);
	}

	@Override
	public ProgressMonitor createSimpleProgressMonitor()
	{
		// Creates a new monitor on each call, so callers never share one.
		return new SimpleProgressMonitor();
	}
}
