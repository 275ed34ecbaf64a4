package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.ConfigurationManager;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.AbstractConfiguration;
import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.configuration2.interpol.Lookup;

/**
 * Provides the configurations of a registry and the instances declared in it from URLs (files or
 * class path resources).
 * <p>
 * The root configuration consists of an override configuration (e.g. from command line arguments)
 * lying over the file {@value #ROOT_CONFIGURATION_FILE}, found at the location the property provider
 * names as <code>arflow.conf</code> (a file or directory, a URL or a class path resource) or else on
 * the class path. The configuration of an instance
 * consists of
 * <ol>
 * <li>its runtime configuration, which keeps the values changed at runtime, stored in the file
 * <code>&lt;InstanceName&gt;..RuntimeConfiguration.File</code> (default: below
 * <code>${arflow:arflow.datadir}/rtConf</code>),</li>
 * <li>the entries with the prefix <code>&lt;InstanceName&gt;.</code> in the configuration of its
 * registry and</li>
 * <li>the file <code>&lt;InstanceName&gt;.ConfigFile</code> (default:
 * <code>&lt;InstanceName&gt;.properties</code> next to the root configuration file or on the class
 * path), if there is one.</li>
 * </ol>
 * A registry declared in a registry gets a child manager whose registry configuration is the
 * instance configuration of that registry.
 * </p>
 * <p>
 * All configurations resolve the variables <code>${arflow:confVar.&lt;Name&gt;}</code> to the root
 * entries <code>ConfigurationManager.confVar.&lt;Name&gt;</code> and
 * <code>${arflow:&lt;property&gt;}</code> to the properties of the property provider, e.g.
 * <code>arflow.datadir</code>.
 * </p>
 */
public class UrlConfigurationManager implements ConfigurationManager
{
	/** The name of the root configuration file. */
	public static final String			ROOT_CONFIGURATION_FILE	= "ADEPT2.properties";
	/** The property of the provider naming the location of the root configuration file. */
	public static final String			ROOT_CONFIGURATION_PROPERTY	= "arflow.conf";
	/** The prefix of the lookup of the platform variables. */
	public static final String			LOOKUP_PREFIX			= "arflow";
	/** The prefix of the configuration variables in the root configuration. */
	public static final String			CONF_VAR_PREFIX			= "ConfigurationManager.confVar";

	private static final String			RUNTIME_CONF_FILE		= "..RuntimeConfiguration.File";
	private static final String			RUNTIME_CONF_DATASOURCE	= "..RuntimeConfiguration.JDBCDataSource";
	private static final String			CONFIG_FILE				= ".ConfigFile";

	private static final Logger			logger					= LoggerTools.getLogger(UrlConfigurationManager.class);

	private final ConfigurationPropertyProvider	provider;
	private final Configuration					rootConfiguration;
	private final URL							rootConfigurationUrl;
	private final Lookup						lookup;

	/** The configuration of the registry this manager belongs to. */
	private final Configuration					registryConfiguration;
	/** The path of the registry in the hierarchy of registries, empty for the root registry. */
	private final String						registryPath;
	/** The configurations of the instances by hierarchical instance name; guarded by itself. */
	private final Map<String, Configuration>		instanceConfigurations;

	private volatile LocalServiceRegistry		registry;
	private volatile SessionFactory				sessionFactory;
	private volatile URI[]						registryUris;

	/**
	 * Creates the manager of the root registry and loads the root configuration.
	 * 
	 * @param provider
	 *            provides the properties of the platform
	 * @param overrideConfiguration
	 *            entries lying over the root configuration file, may be <code>null</code>
	 * @throws ConfigurationException
	 *             if the root configuration file cannot be found or read
	 */
	public UrlConfigurationManager(ConfigurationPropertyProvider provider, Configuration overrideConfiguration) throws ConfigurationException
	{
		this.provider = provider;
		this.lookup = new ArflowLookup();
		this.rootConfigurationUrl = findRootConfiguration(provider);

		Configuration fileConfiguration;
		try
		{
			fileConfiguration = ConfigurationTools.newPropertiesConfiguration(rootConfigurationUrl);
		}
		catch (org.apache.commons.configuration2.ex.ConfigurationException ce)
		{
			String msg = "The root configuration '%s' cannot be read.";
			throw new ConfigurationException(String.format(msg, rootConfigurationUrl), ce);
		}

		Configuration override = (null != overrideConfiguration) ? overrideConfiguration : ConfigurationTools.newMapConfiguration(null);
		CompositeConfiguration root = new CompositeConfiguration();
		root.setListDelimiterHandler(new DefaultListDelimiterHandler(','));
		// the override configuration takes precedence over the file for every key it has, also for lists (as the
		// first ordinary part; an in-memory part would only add its values to the file's); it takes the defaults
		// written by the validation
		root.addConfiguration(override);
		root.addConfiguration(fileConfiguration);
		this.rootConfiguration = initConfiguration(root);

		this.registryConfiguration = this.rootConfiguration;
		this.registryPath = "";
		this.instanceConfigurations = new HashMap<String, Configuration>();

		if (logger.isLoggable(Level.INFO))
			logger.info(String.format("Root configuration loaded from '%s'.", rootConfigurationUrl));
	}

	private UrlConfigurationManager(UrlConfigurationManager parent, Configuration registryConfiguration, String registryPath)
	{
		this.provider = parent.provider;
		this.lookup = parent.lookup;
		this.rootConfigurationUrl = parent.rootConfigurationUrl;
		this.rootConfiguration = parent.rootConfiguration;
		this.registryConfiguration = registryConfiguration;
		this.registryPath = registryPath;
		this.instanceConfigurations = new HashMap<String, Configuration>();
		this.registry = parent.registry;
		this.sessionFactory = parent.sessionFactory;
		this.registryUris = parent.registryUris;
	}

	/**
	 * @return the root configuration
	 */
	public Configuration getRootConfiguration()
	{
		return rootConfiguration;
	}

	/**
	 * Creates the manager of a registry declared in the registry of this manager. Without names (the registry of this
	 * manager itself asks), this manager is returned.
	 */
	@Override
	public UrlConfigurationManager createChild(String simpleInstanceName, String componentType)
	{
		if (null == simpleInstanceName && null == componentType)
			return this;
		Configuration childConfiguration = getConfiguration(simpleInstanceName, componentType);
		String path = String.format("%s%s/%s/", registryPath, componentType, simpleInstanceName);
		return new UrlConfigurationManager(this, childConfiguration, path);
	}

	@Override
	public Configuration getConfiguration(String simpleInstanceName, String componentType)
	{
		String key = String.format("/%s/%s", componentType, simpleInstanceName);
		synchronized (instanceConfigurations)
		{
			Configuration ret = instanceConfigurations.get(key);
			if (null == ret)
			{
				ret = createInstanceConfiguration(simpleInstanceName, componentType);
				instanceConfigurations.put(key, ret);
			}
			return ret;
		}
	}

	/**
	 * Prepares a configuration for the use within the platform, i.e. it resolves the platform variables.
	 * 
	 * @param conf
	 *            the configuration
	 * @return the given configuration
	 */
	public Configuration initConfiguration(Configuration conf)
	{
		if (conf instanceof AbstractConfiguration)
			((AbstractConfiguration) conf).getInterpolator().registerLookup(LOOKUP_PREFIX, lookup);
		return conf;
	}

	@Override
	public void replaceVariables(List<String> values)
	{
		if (null == values)
			return;
		for (int i = 0; i < values.size(); i++)
		{
			String value = values.get(i);
			if (null != value)
			{
				Object replaced = ((AbstractConfiguration) rootConfiguration).getInterpolator().interpolate(value);
				values.set(i, (null != replaced) ? replaced.toString() : null);
			}
		}
	}

	/**
	 * @param simpleInstanceName
	 *            the simple name of an instance of the registry of this manager
	 * @return the simple name of the JDBC data source keeping the runtime configuration of the instance or
	 *         <code>null</code> if it is kept in a file
	 */
	public String getRuntimeConfigDataSourceName(String simpleInstanceName)
	{
		return registryConfiguration.getString(simpleInstanceName + RUNTIME_CONF_DATASOURCE, null);
	}

	/**
	 * Hands the registry to the manager once the data sources of the registry are available.
	 * 
	 * @param registry
	 *            the registry
	 * @param sessionFactory
	 *            the session factory of the registry
	 * @param registryUris
	 *            the URIs of the registry
	 */
	public void setRegistry(LocalServiceRegistry registry, SessionFactory sessionFactory, URI[] registryUris)
	{
		this.registry = registry;
		this.sessionFactory = sessionFactory;
		this.registryUris = (null != registryUris) ? registryUris.clone() : null;
	}

	// ============================== creating the configurations

	private Configuration createInstanceConfiguration(String simpleInstanceName, String componentType)
	{
		CompositeConfiguration ret = new CompositeConfiguration();
		ret.setListDelimiterHandler(new DefaultListDelimiterHandler(','));

		// runtime configuration: takes the changes and precedes the static configuration
		ret.addConfiguration(createRuntimeConfiguration(simpleInstanceName, componentType), true);
		// entries in the configuration of the registry
		ret.addConfiguration(registryConfiguration.subset(simpleInstanceName));
		// separate configuration file of the instance
		Configuration instanceFile = loadInstanceFile(simpleInstanceName);
		if (null != instanceFile)
			ret.addConfiguration(initConfiguration(instanceFile));

		return initConfiguration(ret);
	}

	private Configuration createRuntimeConfiguration(String simpleInstanceName, String componentType)
	{
		String dataSource = getRuntimeConfigDataSourceName(simpleInstanceName);
		if (StringTools.hasValue(dataSource) && logger.isLoggable(Level.WARNING))
		{
			String msg = "The runtime configuration of '%s' is to be kept by the JDBC data source '%s'. Keeping it in its runtime configuration file instead.";
			logger.warning(String.format(msg, simpleInstanceName, dataSource));
		}

		String file = registryConfiguration.getString(simpleInstanceName + RUNTIME_CONF_FILE, null);
		if (!StringTools.hasValue(file))
		{
			Object dataDir = lookup.lookup(GlobalProperties.DATA_DIR);
			if (null != dataDir)
				file = new File(new File(dataDir.toString(), "rtConf"), String.format("%s%s/%s.properties", registryPath, componentType, simpleInstanceName))
						.getPath();
		}

		Configuration ret = null;
		if (StringTools.hasValue(file))
		{
			File rtFile = new File(file);
			try
			{
				File dir = rtFile.getAbsoluteFile().getParentFile();
				if (null != dir && !dir.isDirectory() && !dir.mkdirs())
					throw new IOException(String.format("The directory '%s' cannot be created.", dir));
				ret = ConfigurationTools.newPropertiesConfiguration(rtFile, logger);
			}
			catch (org.apache.commons.configuration2.ex.ConfigurationException | IOException e)
			{
				String msg = "The runtime configuration file '%s' of '%s' cannot be used. Changes of the configuration at runtime are not kept.";
				logger.log(Level.WARNING, String.format(msg, rtFile, simpleInstanceName), e);
			}
		}
		if (null == ret)
		{
			BaseConfiguration base = new BaseConfiguration();
			base.setListDelimiterHandler(new DefaultListDelimiterHandler(','));
			ret = base;
		}
		return initConfiguration(ret);
	}

	private Configuration loadInstanceFile(String simpleInstanceName)
	{
		URL url = null;
		String configFile = registryConfiguration.getString(simpleInstanceName + CONFIG_FILE, null);
		String fileName = StringTools.hasValue(configFile) ? configFile : simpleInstanceName + ".properties";

		File file = new File(fileName);
		try
		{
			if (file.isAbsolute() && file.isFile())
				url = file.toURI().toURL();
			else
			{
				URL candidate = new URL(rootConfigurationUrl, fileName);
				if (exists(candidate))
					url = candidate;
				else
					url = getClass().getClassLoader().getResource(fileName);
			}
		}
		catch (MalformedURLException mue)
		{
			logger.log(Level.WARNING, String.format("The configuration file '%s' of '%s' cannot be located.", fileName, simpleInstanceName), mue);
		}

		if (null == url)
		{
			if (StringTools.hasValue(configFile) && logger.isLoggable(Level.WARNING))
				logger.warning(String.format("The configuration file '%s' of '%s' does not exist.", configFile, simpleInstanceName));
			return null;
		}
		try
		{
			return ConfigurationTools.newPropertiesConfiguration(url);
		}
		catch (org.apache.commons.configuration2.ex.ConfigurationException ce)
		{
			logger.log(Level.WARNING, String.format("The configuration file '%s' of '%s' cannot be read.", url, simpleInstanceName), ce);
			return null;
		}
	}

	private static URL findRootConfiguration(ConfigurationPropertyProvider provider) throws ConfigurationException
	{
		String location = (null != provider) ? provider.getProperty(ROOT_CONFIGURATION_PROPERTY) : null;
		URL ret;
		if (StringTools.hasValue(location))
		{
			try
			{
				File file = new File(location);
				if (file.isDirectory())
					file = new File(file, ROOT_CONFIGURATION_FILE);
				ret = file.exists() ? file.toURI().toURL() : new URL(location);
			}
			catch (MalformedURLException mue)
			{
				// neither a file nor a URL: a resource on the class path
				ret = UrlConfigurationManager.class.getClassLoader().getResource(location);
				if (null == ret)
				{
					String msg = "The location '%s' of the root configuration ('%s') is neither a file, a URL nor a class path resource.";
					throw new ConfigurationException(String.format(msg, location, ROOT_CONFIGURATION_PROPERTY), mue);
				}
			}
		}
		else
		{
			ret = UrlConfigurationManager.class.getClassLoader().getResource(ROOT_CONFIGURATION_FILE);
			if (null == ret)
			{
				String msg = "The root configuration '%s' is neither named by the property '%s' nor on the class path.";
				throw new ConfigurationException(String.format(msg, ROOT_CONFIGURATION_FILE, ROOT_CONFIGURATION_PROPERTY));
			}
		}
		return ret;
	}

	private static boolean exists(URL url)
	{
		if ("file".equals(url.getProtocol()))
		{
			try
			{
				return new File(url.toURI()).isFile();
			}
			catch (Exception e)
			{
				return false;
			}
		}
		try (InputStream is = url.openStream())
		{
			return null != is;
		}
		catch (IOException ioe)
		{
			return false;
		}
	}

	/**
	 * Resolves the platform variables: <code>confVar.&lt;Name&gt;</code> to the root entry
	 * <code>ConfigurationManager.confVar.&lt;Name&gt;</code>, any other name to the property of the provider.
	 */
	private final class ArflowLookup implements Lookup
	{
		@Override
		public Object lookup(String variable)
		{
			if (null == variable)
				return null;
			if (variable.startsWith("confVar."))
				return rootConfiguration.getString(String.format("%s.%s", CONF_VAR_PREFIX, variable.substring("confVar.".length())), null);
			String ret = (null != provider) ? provider.getProperty(variable) : null;
			return (null != ret) ? ret : GlobalProperties.getDefaultDir(variable);
		}
	}
}
