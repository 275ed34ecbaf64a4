package de.bellero.adept2.core.client;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.NameResolution;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.InstanceChanging;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.inittab.InitTabManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.processimagerenderer.ProcessImageRenderer;
import de.bellero.adept2.core.processimagerenderer.SimpleProcessImageRenderer;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.core.resmodelmanager.ResModelExplorer;
import de.bellero.adept2.core.resmodelmanager.ResModelManager;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.core.runtimemanager.SynchronousActivityStarting;
import de.bellero.adept2.core.runtimemanager.gui.GUIManager;
import de.bellero.adept2.core.runtimemanager.gui.RemoteGUIManager;
import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.graphical.GraphicalModelFactory;
import de.bellero.adept2.model.inittab.InitTabFactory;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The client service of an application: besides the agents it gives access to the services, the
 * model factories and the plugins of the platform and passes selection changes of the user
 * interface.
 */
public interface ADEPT2ClientService extends ClientService, ServiceAccess, NameResolution
{
	// ============================== model factories

	public FilterFactory getFilterFactory();

	public LocalisationFactory getLocalisationFactory();

	public SystemDataFormatterFactory getFormatterFactory();

	public GraphicalModelFactory getGraphicalModelFactory();

	public InitTabFactory getInitTabFactory();

	public ActivityModelFactory getActivityModelFactory();

	public ProcessModelFactory getProcessModelFactory();

	public ExecutionFactory getExecutionFactory();

	public WorklistModelFactory getWorklistModelFactory();

	public ResourceModelFactory getResourceModelFactory();

	public RuntimeEnvironmentFactory getRuntimeEnvironmentFactory();

	/**
	 * @param pluginID
	 *            the identifier of a model viewer plugin
	 * @return the viewer class or <code>null</code>
	 */
	public Class<?> getModelViewerClass(String pluginID);

	// ============================== services

	public UpdateManager getUpdateManager();

	/**
	 * The service whose checks templates have to pass before they are stored and executed.
	 */
	public ProcessCheckService getProcessChecks();

	public ActivityRepository getActivityRepository();

	public ProcessManager getProcessManager();

	/**
	 * @param instanceID
	 *            the ID of an instance
	 * @return the process manager of the instance
	 */
	public ProcessManager getProcessManager(UUID instanceID);

	public ProcessManager getProcessManagerForInstanceId(UUID instId);

	/**
	 * Looks only at the execution managers given by emUris.
	 */
	public ProcessManager getProcessManagerForInstanceId(URI[] emUris, UUID instId);

	/**
	 * Takes the same parameter types as the overload above, so it needs its own name. instLogId
	 * and instId are separate kinds of ID.
	 */
	public ProcessManager getProcessManagerForInstanceLogId(URI[] emUris, UUID instLogId);

	public SimpleProcessImageRenderer getSimpleProcessImageRenderer();

	public ProcessImageRenderer getProcessImageRenderer();

	public ProcessRepository getProcessRepository();

	public OrgModelManager getOrgModelManager();

	public ResModelManager getResModelManager();

	public ResModelExplorer getResModelExplorer();

	public ExecutionManager getExecutionManager();

	/**
	 * Picks the execution manager by the activity reference, unlike getExecutionManager().
	 */
	public ExecutionManager getExecutionManagerForActivity(EBPInstanceReference ebpInstanceReference);

	public InstanceControl getInstanceControl();

	public InstanceChanging getInstanceChanging();

	/**
	 * Like the next two methods, it is resolved per activity, so different activities may get
	 * different objects.
	 */
	public ActivityExecutionControl getActivityExecutionControl(EBPInstanceReference activity);

	public ActivityStarting getActivityStarting(EBPInstanceReference activity);

	public SynchronousActivityStarting getSynchronousActivityStarting(EBPInstanceReference activity);

	/**
	 * @param activity
	 *            an activity
	 * @return the synchronous activity starting and whether it belongs to a remote runtime manager
	 * @throws ServiceNotKnownException
	 *             if the runtime manager is not available
	 */
	public Pair<SynchronousActivityStarting, Boolean> getRemoteSynchronousActivityStarting(EBPInstanceReference activity) throws ServiceNotKnownException;

	public ExecutionHistory getExecutionHistory();

	public InitTabManager getInitTabManager();

	public WorklistManager getWorklistManager();

	public RuntimeService getRuntimeService();

	public RuntimeManager getRuntimeManager();

	/**
	 * @return the URIs of the runtime manager the client starts activities with
	 */
	public URI[] getAutoStartRuntimeManager();

	/**
	 * @return per authenticated agent the URIs of its runtime manager
	 */
	public Map<RichAgent, URI[]> getRuntimeManagerURIs();

	/**
	 * Resolved per activity like the activity starting methods above.
	 */
	public ExecutionControlManager getExecutionControlManager(EBPInstanceReference activity);

	public GUIManager getGUIManager();

	/**
	 * @return the GUI manager if it is a remote one
	 * @throws ServiceNotKnownException
	 *             if there is no remote GUI manager
	 */
	public RemoteGUIManager getRemoteGUIManager() throws ServiceNotKnownException;

	// ============================== registry

	/**
	 * @return the name of the cluster of the registry
	 */
	public String getClusterName();

	/**
	 * @param componentType
	 *            a component type name
	 * @return the interface of the component type
	 * @throws ConfigurationException
	 *             if the component type is not declared
	 */
	public Class<?> getInterfaceForComponentType(String componentType) throws ConfigurationException;

	/**
	 * Returns one plugin of the type for the using instance.
	 */
	public <T> T getConfiguredPlugin(SessionToken session, Object usingInstance, String pluginTypeName, Class<T> pluginType) throws ServiceNotKnownException;

	/**
	 * Like the method above, but selects the plugin by pluginInstanceName.
	 */
	public <T> T getConfiguredPlugin(SessionToken session, Object usingInstance, String pluginTypeName, Class<T> pluginType, String pluginInstanceName)
			throws ServiceNotKnownException;

	/**
	 * Returns every configured plugin of the type, keyed by String.
	 */
	public <T> Map<String, T> getConfiguredPlugins(SessionToken session, Object usingInstance, String pluginTypeName, Class<T> pluginType)
			throws ServiceNotKnownException;

	// ============================== security

	public boolean hasOneCapability(SessionToken sessionToken, String... capabilities) throws SecurityTokenIntegrityException;

	/**
	 * The top level variants of these capability checks are separate methods; callers must choose
	 * which one applies.
	 */
	public boolean hasOneTopLevelCapability(SessionToken sessionToken, String... capabilities) throws SecurityTokenIntegrityException;

	public boolean hasAllCapabilities(SessionToken sessionToken, String... capabilities) throws SecurityTokenIntegrityException;

	public boolean hasAllTopLevelCapabilities(SessionToken sessionToken, String... capabilities) throws SecurityTokenIntegrityException;

	// ============================== user interface

	public void guiSelectionChanged(SelectedGUIElementChangedEvent selectionChangeEvent);

	/**
	 * Listeners receive the events passed to guiSelectionChanged.
	 */
	public void addGUIListener(SelectedGUIElementChangedListener selectedElementChangedListener);

	public void removeGUIListener(SelectedGUIElementChangedListener selectedElementChangedListener);

	// ============================== environment

	public Locale[] getAvailableLocales();

	/**
	 * The locale may differ per agent; getDefaultLocale() gives the one used otherwise.
	 */
	public Locale getUsedLocale(RichAgent agent);

	public Locale getDefaultLocale();

	public String getDefaultCharset();

	public String getOperatingSystemName();

	public String getOperatingSystemVersion();

	public String getOperatingSystemArchitecture();

	public String getJavaVersion();
}
