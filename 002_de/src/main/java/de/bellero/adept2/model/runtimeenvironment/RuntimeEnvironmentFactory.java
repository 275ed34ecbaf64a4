package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.defaultimplementation.ComponentExecutor;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * Creates the objects of the runtime environment of activities.
 */
public interface RuntimeEnvironmentFactory
{
	/** @return the data context over the data container, for the component run by the executor */
	public DataContext getDataContext(ClientSessionFactory clientSessionFactory, DataContainer dataContainer,
			ComponentExecutor componentExecutor) throws ApplicationEnvironmentException;

	/**
	 * @return the session context of an activity about to be executed
	 * @param progressMonitor the executor the component reports its progress to
	 * @param componentExecutor the executor the savepoints and application state go to
	 */
	public SessionContext getInitialSessionContext(ClientSessionFactory clientSessionFactory, String sessionID,
			EBPInstanceReference ebpInstanceReference, DataContext dataContext, ExecutionContext executionContext,
			GUIContext guiContext, ComponentExecutor progressMonitor, ComponentExecutor componentExecutor);

	/** @return a serialisable data context with the input values of the data container */
	public SerialisableDataContext createSerialisableDataContext(SessionToken session, DataContainer dataContainer,
			ActivityInstance activity) throws ApplicationEnvironmentException;

	/**
	 * Builds a serialisable data context from values already gathered instead of reading a data
	 * container. The parameter maps go from parameter names to data types, the value maps from the
	 * same names to values. The output values are those written so far, so a client resuming the
	 * activity sees them. When readOnly is true, no values can be stored in the context. The
	 * default factory's container-based overload ends by calling this method.
	 */
	public SerialisableDataContext createSerialisableDataContext(boolean readOnly,
			Map<String, AdeptDataType> inputParameters, Map<String, Serializable> inputValues,
			Map<String, AdeptDataType> outputParameters, Map<String, Serializable> outputValues,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			Map<String, String> userAttributes);

	/** @return the session context of an activity that is started */
	public SimpleSessionContext createSimpleSessionContext(String sessionID, EBPInstanceReference ebpInstanceReference,
			SerialisableDataContext dataContext, ActivityInstance activity, ExecutionMode executionMode,
			Enquiry currentEnquiry, Enquiry repliedEnquiry, Map<String, String> userAttributes);

	/** @return the session context of an activity that is resumed at the savepoint */
	public SimpleSessionContext createSimpleSessionContext(String sessionID, String savepoint,
			EBPInstanceReference ebpInstanceReference, SerialisableDataContext dataContext, ActivityInstance activity,
			ExecutionMode executionMode, Enquiry currentEnquiry, Enquiry repliedEnquiry,
			Map<String, String> userAttributes);

	/** @return a progress monitor that logs the reported progress */
	public ProgressMonitor createSimpleProgressMonitor();
}
