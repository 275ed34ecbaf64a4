package de.bellero.adept2.core.registry;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.registry.InstanceToInstanceRegistry;
import de.bellero.adept2.base.registry.UrlConfigurationManager;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.util.StringTools;

import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * The registry of the model factories of a platform. The model factories are instances of
 * component types named like the factories (e.g. <code>ProcessModelFactory</code>); an instance
 * of the platform uses the factory instance named in its configuration or the default one. The
 * model viewers are the instances of the component type {@value #MODEL_VIEWER_TYPE}, named by
 * the ID of the plugin they show. While the registry runs, the model factories are also available
 * through {@link ModelFactoryRegistry}.
 */
public class DefaultModelFactoryRegistry extends InstanceToInstanceRegistry implements ModelViewerProvider
{
	/** The component type of the model viewers. */
	public static final String MODEL_VIEWER_TYPE = "ModelViewer";

	/**
	 * @param confMgr
	 *            the configuration manager of the parent registry
	 * @param configuration
	 *            the configuration of this registry
	 * @param registry
	 *            the parent registry
	 * @throws ConfigurationException
	 *             if the configuration is invalid
	 */
	public DefaultModelFactoryRegistry(UrlConfigurationManager confMgr, Configuration configuration, Registry registry) throws ConfigurationException
	{
		super(confMgr, configuration, registry);
	}

	@Override
	public void start() throws AbortServiceException
	{
		super.start();
		// The lookup is published only after super.start() returned, so ModelFactoryRegistry never
		// hands out a registry whose start failed.
		ModelFactoryRegistry.setModelFactoryLookup(this::getModelFactory);
	}

	@Override
	public void shutdown(boolean emergency)
	{
		// The lookup is cleared before the parent shuts down, so no caller reaches the factories
		// while they are being shut down.
		ModelFactoryRegistry.setModelFactoryLookup(null);
		super.shutdown(emergency);
	}

	/**
	 * @param usingInstanceName
	 *            the name of the instance (or class) using the factory
	 * @param modelFactoryName
	 *            the component type of the factory
	 * @param modelFactoryType
	 *            the expected type of the factory
	 * @return the factory the instance uses
	 * @throws ServiceNotKnownException
	 *             if no such factory is configured
	 */
	public <T> T getModelFactory(String usingInstanceName, String modelFactoryName, Class<T> modelFactoryType) throws ServiceNotKnownException
	{
		try
		{
			return getInstanceForInstance(usingInstanceName, modelFactoryName, modelFactoryType);
		}
		catch (ConfigurationException ce)
		{
			// Callers see a missing or misconfigured factory as an unknown service; the
			// configuration problem is kept as the cause.
			throw new ServiceNotKnownException(modelFactoryName, ce);
		}
	}

	@Override
	public Class<?> getModelViewerClass(String pluginID)
	{
		// A viewer is declared under the hierarchical name built from MODEL_VIEWER_TYPE and the
		// plugin ID. An undeclared viewer or one without an implementation class yields null.
		InstanceInformation info = declaredInstances.get(getHierarchicalInstanceName(MODEL_VIEWER_TYPE, pluginID));
		if (null == info || !StringTools.hasValue(info.getImplementationClass()))
			return null;
		try
		{
			// The class is only loaded, not instantiated, through the class loader of this
			// object's runtime class.
			return getClass().getClassLoader().loadClass(info.getImplementationClass());
		}
		catch (ClassNotFoundException cnfe)
		{
			String msg = "The model viewer '%s' of plugin '%s' cannot be loaded.";
			// A viewer class that cannot be loaded is logged and then treated like an undeclared
			// viewer.
			logger.log(Level.WARNING, String.format(msg, info.getImplementationClass(), pluginID), cnfe);
			return null;
		}
	}
}
