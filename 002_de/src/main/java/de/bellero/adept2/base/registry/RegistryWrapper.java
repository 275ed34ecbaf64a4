/*
 * Hands one service a registry view that knows the service's name, and forwards every call to the
 * wrapped LocalServiceRegistry, the model factory registry or the model viewer provider. All state
 * is set once in the constructor and never changed. Lookups of services by type, of plugins and of
 * model factories pass the stored service name as the requesting instance. Lookups by name or URI,
 * and the name helpers, are plain delegation that ignores that name. ConfigurationException from
 * plugin and model factory lookups is rethrown as ServiceNotKnownException, so callers only need
 * to handle one checked exception.
 */
package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.security.SecurityManager;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The view of a {@link LocalServiceRegistry} handed to one service (or plugin): it knows the name
 * of the service, so services of a type, plugins and model factories are resolved for that
 * service.
 */
public class RegistryWrapper implements Registry
{
	private final String								clusterName;
	private final String								nodeName;
	private final SerialisablePair<String, String>		release;
	/**
	 * Identifies the caller, not the target: it is passed as the requesting instance to
	 * getServiceForInstance, getInstanceForInstance and getConfiguredPlugin(s).
	 */
	private final String								serviceName;
	private final boolean								earlyService;
	private final LocalServiceRegistry					registry;
	/**
	 * When this is null, getModelFactory throws instead of looking anything up.
	 */
	private final InstanceToInstanceRegistry			mfRegistry;
	private final ModelViewerProvider					mvProvider;

	/**
	 * @param clusterName
	 *            the name of the cluster, may be <code>null</code>
	 * @param nodeName
	 *            the unique name of the node
	 * @param release
	 *            the name and version of the release
	 * @param serviceName
	 *            the hierarchical instance name of the service the wrapper is handed to
	 * @param earlyService
	 *            whether the service is created before the global security manager is available
	 * @param registry
	 *            the wrapped registry
	 * @param mfRegistry
	 *            the registry of the model factories, <code>null</code> for the model factory registry itself
	 * @param mvProvider
	 *            provides the model viewers, may be <code>null</code>
	 */
	public RegistryWrapper(String clusterName, String nodeName, SerialisablePair<String, String> release, String serviceName, boolean earlyService,
			LocalServiceRegistry registry, InstanceToInstanceRegistry mfRegistry, ModelViewerProvider mvProvider)
	{
		this.clusterName = clusterName;
		this.nodeName = nodeName;
		this.release = release;
		this.serviceName = serviceName;
		this.earlyService = earlyService;
		this.registry = registry;
		this.mfRegistry = mfRegistry;
		this.mvProvider = mvProvider;
	}

	@Override
	public String getClusterName()
	{
		return clusterName;
	}

	@Override
	public String getInstanceName()
	{
		return serviceName;
	}

	@Override
	public String getUniqueNodeName()
	{
		return nodeName;
	}

	@Override
	public SerialisablePair<String, String> getRelease()
	{
		return release;
	}

	@Override
	public boolean isEarlyService()
	{
		return earlyService;
	}

	@Override
	public boolean registryActive()
	{
		return registry.registryActive();
	}

	@Override
	public AtomicLong getGlobalSequence(String seqName)
	{
		return registry.getGlobalSequence(seqName);
	}

	@Override
	public SecurityManager getSecurityManager()
	{
		return registry.getSecurityManager();
	}

	@Override
	public Class<?> getModelViewerClass(String pluginID)
	{
		// Without a provider the result is null rather than an exception, so callers must check
		// for null.
		return (null != mvProvider) ? mvProvider.getModelViewerClass(pluginID) : null;
	}

	@Override
	public Class<?> getInterfaceForComponentType(String componentType) throws ConfigurationException
	{
		return registry.getInterfaceForComponentType(componentType);
	}

	@Override
	public <T extends ADEPT2Service> T getService(SessionToken session, String serviceName, Class<T> serviceType) throws ServiceNotKnownException
	{
		// The parameter serviceName shadows the field here and names the wanted service; the
		// wrapper's own name plays no part in this lookup.
		return registry.getService(session, serviceName, serviceType);
	}

	@Override
	public <T extends ADEPT2Service> T getService(SessionToken session, URI[] serviceURIs, Class<T> serviceType) throws ServiceNotKnownException
	{
		return registry.getService(session, serviceURIs, serviceType);
	}

	@Override
	public <T extends ADEPT2Service> T getServiceOfType(SessionToken session, String serviceTypeName, Class<T> serviceType) throws ServiceNotKnownException
	{
		// Unlike getService, the wrapper's own name is passed, so the same type name can resolve
		// to different instances for different services.
		return registry.getServiceForInstance(session, this.serviceName, serviceTypeName, serviceType);
	}

	@Override
	public <T> T getModelFactory(String modelFactoryName, Class<T> modelFactoryType) throws ServiceNotKnownException
	{
		// The check comes before the lookup, so the model factory registry's own wrapper gets a
		// ServiceNotKnownException whose cause is an IllegalStateException, not a
		// NullPointerException.
		if (null == mfRegistry)
		{
			String msg = "The model factory registry itself has no access to model factories.";
			throw new ServiceNotKnownException(modelFactoryName, new IllegalStateException(msg));
		}
		try
		{
			return mfRegistry.getInstanceForInstance(this.serviceName, modelFactoryName, modelFactoryType);
		}
		catch (ConfigurationException ce)
		{
			// The factory name is kept in the new exception, so the caller learns which lookup
			// failed; the original exception stays as the cause.
			throw new ServiceNotKnownException(modelFactoryName, ce);
		}
	}

	@Override
	public <T> T getConfiguredPlugin(SessionToken session, Object usingInstance, String pluginTypeName, Class<T> pluginType) throws ServiceNotKnownException
	{
		try
		{
			// usingInstance is passed through unchanged, next to the wrapper's service name.
			return registry.getConfiguredPlugin(session, this.serviceName, usingInstance, pluginTypeName, pluginType);
		}
		catch (ConfigurationException ce)
		{
			throw new ServiceNotKnownException(pluginTypeName, ce);
		}
	}

	@Override
	public <T> T getConfiguredPlugin(SessionToken session, Object usingInstance, String pluginTypeName, Class<T> pluginType, String pluginInstanceName)
			throws ServiceNotKnownException
	{
		try
		{
			return registry.getConfiguredPlugin(session, this.serviceName, usingInstance, pluginTypeName, pluginType, pluginInstanceName);
		}
		catch (ConfigurationException ce)
		{
			// Unlike the other plugin lookups, the instance name is also handed to the exception,
			// so the message can name both the type and the instance.
			throw new ServiceNotKnownException(pluginTypeName, pluginInstanceName, ce);
		}
	}

	@Override
	public <T> Map<String, T> getConfiguredPlugins(SessionToken session, Object usingInstance, String pluginTypeName, Class<T> pluginType)
			throws ServiceNotKnownException
	{
		try
		{
			// The map comes straight from the registry; the wrapper neither copies nor filters it.
			return registry.getConfiguredPlugins(session, this.serviceName, usingInstance, pluginTypeName, pluginType);
		}
		catch (ConfigurationException ce)
		{
			throw new ServiceNotKnownException(pluginTypeName, ce);
		}
	}

	@Override
	public String getHierarchicalInstanceName(String componentType, String simpleName)
	{
		// The name helpers from here on only delegate to the registry; they do not depend on the
		// service the wrapper belongs to.
		return registry.getHierarchicalInstanceName(componentType, simpleName);
	}

	@Override
	public String getSimpleInstanceName(String instanceName)
	{
		return registry.getSimpleInstanceName(instanceName);
	}

	@Override
	public String getComponentType(String instanceName)
	{
		return registry.getComponentType(instanceName);
	}

	@Override
	public Pair<String, String> getNames(String instanceName)
	{
		return registry.getNames(instanceName);
	}

	@Override
	public String getFormattedSignature(Class<?>[] parameterTypes)
	{
		return registry.getFormattedSignature(parameterTypes);
	}
}
