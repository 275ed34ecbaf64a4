package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.security.SecurityManager;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.util.types.SerialisablePair;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The registry as seen by a service: it names the service and gives access to the other services,
 * the model factories, the model viewers and the plugins configured for the service.
 */
public interface Registry extends ServiceAccess, NameResolution, ModelViewerProvider
{
	/**
	 * @return the name of the cluster the registry belongs to, may be <code>null</code>
	 */
	public String getClusterName();

	/**
	 * @return the hierarchical instance name of the service this registry is handed to
	 */
	public String getInstanceName();

	/**
	 * @return the unique name of the node (process) the registry runs in
	 */
	public String getUniqueNodeName();

	/**
	 * @return the name and version of the release
	 */
	public SerialisablePair<String, String> getRelease();

	/**
	 * @return <code>true</code> if the service is created before the global security manager is available
	 */
	public boolean isEarlyService();

	/**
	 * @return <code>true</code> iff the registry is neither shutting down nor shut down
	 */
	public boolean registryActive();

	/**
	 * @param seqName
	 *            the name of the sequence
	 * @return the sequence of the given name shared within the registry
	 */
	public AtomicLong getGlobalSequence(String seqName);

	/**
	 * @return the local security manager of the registry
	 */
	public SecurityManager getSecurityManager();

	/**
	 * @param componentType
	 *            a component type name
	 * @return the interface of the component type
	 * @throws ConfigurationException
	 *             if the component type is not declared
	 */
	public Class<?> getInterfaceForComponentType(String componentType) throws ConfigurationException;

	/**
	 * Returns the default instance of a plugin type configured for the using instance.
	 * 
	 * @param session
	 *            the session of the caller
	 * @param usingInstance
	 *            the instance using the plugin
	 * @param pluginTypeName
	 *            the plugin type
	 * @param pluginType
	 *            the expected type of the plugin
	 * @return the plugin
	 * @throws ServiceNotKnownException
	 *             if the plugin cannot be provided
	 */
	public <T> T getConfiguredPlugin(SessionToken session, Object usingInstance, String pluginTypeName, Class<T> pluginType) throws ServiceNotKnownException;

	/**
	 * Returns the named instance of a plugin type configured for the using instance.
	 * 
	 * @param session
	 *            the session of the caller
	 * @param usingInstance
	 *            the instance using the plugin
	 * @param pluginTypeName
	 *            the plugin type
	 * @param pluginType
	 *            the expected type of the plugin
	 * @param pluginInstanceName
	 *            the simple name of the plugin instance
	 * @return the plugin
	 * @throws ServiceNotKnownException
	 *             if the plugin cannot be provided
	 */
	public <T> T getConfiguredPlugin(SessionToken session, Object usingInstance, String pluginTypeName, Class<T> pluginType, String pluginInstanceName)
			throws ServiceNotKnownException;

	/**
	 * Returns all instances of a plugin type configured for the using instance.
	 * 
	 * @param session
	 *            the session of the caller
	 * @param usingInstance
	 *            the instance using the plugins
	 * @param pluginTypeName
	 *            the plugin type
	 * @param pluginType
	 *            the expected type of the plugins
	 * @return the plugins by their simple instance names
	 * @throws ServiceNotKnownException
	 *             if the plugins cannot be provided
	 */
	public <T> Map<String, T> getConfiguredPlugins(SessionToken session, Object usingInstance, String pluginTypeName, Class<T> pluginType)
			throws ServiceNotKnownException;
}
