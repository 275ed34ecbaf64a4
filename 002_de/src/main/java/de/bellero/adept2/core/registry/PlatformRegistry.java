package de.bellero.adept2.core.registry;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationConstants;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.registry.InstanceToInstanceRegistry;
import de.bellero.adept2.base.registry.RegistryWrapper;
import de.bellero.adept2.base.registry.ServiceRegistry;
import de.bellero.adept2.base.registry.UrlConfigurationManager;
import de.bellero.adept2.base.security.GlobalSecurityManager;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.util.types.SerialisableTriple;

import java.net.URI;

import org.apache.commons.configuration2.Configuration;

/**
 * The root registry of a platform. It is configured by the root configuration, names itself by the
 * configured cluster and instance name and gets the global security manager from the org model
 * manager it uses, which is a local service on a server and a remote one on a client.
 */
@ConfigurationDescription(properties = {
		@Property(name = PlatformRegistry.CONF_CLUSTER_NAME, defaultNull = true,
				description = "The name of the cluster the platform belongs to. It has to match the cluster name of the global registry, if that has one."),
		@Property(name = PlatformRegistry.CONF_INSTANCE_NAME, defaultValue = "ServiceRegistry",
				description = "The (simple) instance name of the root registry of the platform.") })
public class PlatformRegistry extends ServiceRegistry
{
	// Names of the configuration properties; the class annotation refers to them as well.
	protected static final String	CONF_CLUSTER_NAME	= "ClusterName";
	protected static final String	CONF_INSTANCE_NAME	= "InstanceName";

	/**
	 * @param confMgr
	 *            the configuration manager of the root configuration
	 * @param configuration
	 *            the root configuration
	 * @param registry
	 *            the parent registry, <code>null</code> for the root registry
	 * @param release
	 *            the name and version of the release
	 * @throws AbortServiceException
	 *             if the registry cannot be created
	 */
	public PlatformRegistry(UrlConfigurationManager confMgr, Configuration configuration, Registry registry, SerialisablePair<String, String> release)
			throws AbortServiceException
	{
		super(confMgr, configuration, registry, release);
	}

	@Override
	protected Pair<String, String> resolveInstanceName(Configuration configuration) throws ConfigurationException
	{
		// Both are read with null as fallback. A missing instance name is rejected below, while a
		// cluster name without a value becomes null, meaning no cluster.
		String cluster = configuration.getString(CONF_CLUSTER_NAME, null);
		String instance = configuration.getString(CONF_INSTANCE_NAME, null);
		if (!StringTools.hasValue(instance))
			throw new ConfigurationException(String.format("The root registry needs an instance name ('%s').", CONF_INSTANCE_NAME));
		return new Pair<String, String>(StringTools.hasValue(cluster) ? cluster : null, instance);
	}

	/**
	 * Retrieves the global security manager from the default instance of the org model manager.
	 */
	@Override
	protected GlobalSecurityManager prepareGlobalSecurityManager() throws ServiceNotKnownException
	{
		// Maps a component type to the hierarchical name of its default instance; null means the
		// type is not declared.
		String omm = this.defaultInstances.get("OrgModelManager");
		if (null == omm)
		{
			String msg = "The global security manager is provided by the org model manager, which is not declared.";
			throw new ServiceNotKnownException(clusterName, "OrgModelManager", "OrgModelManager", msg);
		}
		// The lookup uses a fresh session of this registry. On a client the org model manager is a
		// remote service, on a server a local one.
		GlobalSecurityManager ret = getService(createSession(), omm, OrgModelManager.class).getGlobalSecurityManager();
		// An org model manager without a global security manager is reported like a missing
		// service, so start-up cannot go on without one.
		if (null == ret)
		{
			String msg = "The org model manager does not provide a global security manager.";
			throw new ServiceNotKnownException(clusterName, "OrgModelManager", getSimpleInstanceName(omm), msg);
		}
		return ret;
	}

	@Override
	public SerialisableTriple<String, String, String> getServiceInstanceName()
	{
		// The order is cluster, node, hierarchical instance name; the cluster is null when none is
		// configured.
		return new SerialisableTriple<String, String, String>(clusterName, nodeName, hierInstName);
	}

	@Override
	public SerialisablePair<String, String> getRelease()
	{
		return release;
	}

	/**
	 * @return the local URI of the registry
	 */
	URI getRegistryURI()
	{
		// Scheme of the local protocol, a colon, then the hierarchical name: scheme s and name N
		// give "s:N". URI.create throws IllegalArgumentException if the name contains characters
		// not allowed in a URI.
		return URI.create(String.format("%s:%s", ConfigurationConstants.CommunicationProtocol.COMM_LOCAL.getScheme(), hierInstName));
	}

	/**
	 * @param componentType
	 *            a component type
	 * @return the hierarchical name of the default instance of the type or <code>null</code> if the type is not
	 *         declared
	 */
	String getDefaultInstanceName(String componentType)
	{
		return this.defaultInstances.get(componentType);
	}

	/**
	 * @param session
	 *            the session of the caller
	 * @param serviceName
	 *            the hierarchical instance name of a service
	 * @param serviceType
	 *            the expected interface of the service
	 * @return the service
	 * @throws ServiceNotKnownException
	 *             if the service is not known or cannot be provided
	 */
	<T extends ADEPT2Service> T getPlatformService(SessionToken session, String serviceName, Class<T> serviceType) throws ServiceNotKnownException
	{
		// Gives classes of this package access to getService.
		return getService(session, serviceName, serviceType);
	}

	/**
	 * @return the registry as seen by a service declared in it
	 */
	Registry createPlatformView()
	{
		InstanceToInstanceRegistry mfRegistry;
		try
		{
			// The model factory registry is optional. If it is not known, the view is built
			// without it and without a viewer provider.
			mfRegistry = getRegistry(createSession(), "ModelFactoryRegistry", InstanceToInstanceRegistry.class);
		}
		catch (ServiceNotKnownException snke)
		{
			mfRegistry = null;
		}
		// A viewer provider exists only when the model factory registry also implements
		// ModelViewerProvider; instanceof is false for null, so a missing registry also yields
		// null here.
		ModelViewerProvider mvProvider = (mfRegistry instanceof ModelViewerProvider) ? (ModelViewerProvider) mfRegistry : null;
		return new RegistryWrapper(clusterName, nodeName, release, hierInstName, false, this, mfRegistry, mvProvider);
	}
}
