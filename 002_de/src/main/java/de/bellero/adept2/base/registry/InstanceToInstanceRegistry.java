package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.types.Pair;

import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * A registry that resolves which instance of a component type an instance uses. An instance names
 * the instance it uses in its configuration under the name of the used component type, e.g.
 * <code>ExecutionManager.LogManager = ExecLog</code>; otherwise it uses the default instance of
 * the type, i.e. the first instance declared in <code>Instances.&lt;ComponentTypeName&gt;</code> or
 * the anonymous instance.
 */
public abstract class InstanceToInstanceRegistry extends PluginRegistry
{
	/**
	 * @param confMgr
	 *            the configuration manager of the parent registry
	 * @param configuration
	 *            the configuration of this registry
	 * @param registry
	 *            the parent registry, <code>null</code> for the root registry
	 * @throws ConfigurationException
	 *             if the configuration is invalid
	 */
	protected InstanceToInstanceRegistry(UrlConfigurationManager confMgr, Configuration configuration, Registry registry) throws ConfigurationException
	{
		super(confMgr, configuration, registry);
	}

	/**
	 * Returns the instance of a component type the given instance uses.
	 * 
	 * @param usingInstanceName
	 *            the hierarchical name of the using instance; a simple name stands for an instance of a component type
	 *            of the same name
	 * @param usedComponentType
	 *            the component type of the used instance
	 * @return the hierarchical name of the used instance
	 * @throws ConfigurationException
	 *             if the component type is not declared in this registry or has no such instance
	 */
	public String getUsedComponentInstanceNameForInstance(String usingInstanceName, String usedComponentType) throws ConfigurationException
	{
		// Checked first, so an undeclared type fails even when the using instance names an
		// instance of it.
		if (!componentInterfaces.containsKey(usedComponentType))
		{
			String msg = "The component type '%s' used by '%s' is not declared. Check the configuration.";
			throw new ConfigurationException(String.format(msg, usedComponentType, usingInstanceName));
		}

		String ret = null;
		// A simple name is taken as the instance of that name of the component type of the same
		// name.
		if (!usingInstanceName.startsWith("/"))
			usingInstanceName = getHierarchicalInstanceName(usingInstanceName, usingInstanceName);
		Pair<String, String> names = getNames(usingInstanceName);
		String usedInstance = null;
		// Instances declared here are configured in their own configuration. Any other instance is
		// configured in this registry's configuration.
		if (declaredInstances.containsKey(usingInstanceName))
		{
			// the configuration of an instance of this registry
			Configuration usingConf = configurationManager.getConfiguration(names.getSecond(), names.getFirst());
			if (ConfigurationTools.propertyValuePresent(usingConf, usedComponentType))
				usedInstance = usingConf.getString(usedComponentType);
		}
		else
		{
			// an instance of another registry using an instance of this registry
			String key = String.format("%s.%s", names.getSecond(), usedComponentType);
			if (ConfigurationTools.propertyValuePresent(configuration, key))
				usedInstance = configuration.getString(key);
		}

		if (null != usedInstance)
		{
			// The configured name is taken as an instance of the used type, and it must be
			// declared in this registry.
			ret = getHierarchicalInstanceName(usedComponentType, usedInstance);
			if (!declaredInstances.containsKey(ret))
			{
				String msg = "The instance '%s' used by '%s' is not declared. Check the configuration.";
				throw new ConfigurationException(String.format(msg, ret, usingInstanceName));
			}
		}
		else
		{
			// The default is used only when no instance is named, never when a named one is
			// undeclared.
			ret = defaultInstances.get(usedComponentType);
			if (null == ret)
			{
				String msg = "There is no default instance of the component type '%s' used by '%s'. Check the configuration.";
				throw new ConfigurationException(String.format(msg, usedComponentType, usingInstanceName));
			}
		}

		if (logger.isLoggable(Level.FINEST))
			logger.finest(String.format("'%s' uses '%s' as '%s'.", usingInstanceName, ret, usedComponentType));
		return ret;
	}

	/**
	 * Returns the object of the instance of a component type the given instance uses.
	 * 
	 * @param usingInstanceName
	 *            the hierarchical name of the using instance
	 * @param usedComponentType
	 *            the component type of the used instance
	 * @param type
	 *            the expected type of the object
	 * @return the object of the used instance
	 * @throws ConfigurationException
	 *             if the instance is not declared or cannot be created
	 */
	public <T> T getInstanceForInstance(String usingInstanceName, String usedComponentType, Class<T> type) throws ConfigurationException
	{
		String usedInstanceName = getUsedComponentInstanceNameForInstance(usingInstanceName, usedComponentType);
		return getObjectForInstanceName(usedInstanceName, type);
	}
}
