package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationDescriptionTools;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.IllegalConfigurationDescriptionException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.NameResolution;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.reflection.MethodWrapper;
import de.bellero.adept2.util.reflection.ReflectionTools;
import de.bellero.adept2.util.types.Pair;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * A registry keeps track of services and their corresponding component type names and implementation class names and
 * therefore similar to a naming service. It is also able to store arbitrary object as values for entries and also
 * instantiate these objects. In any case a registry will manage objects belonging to one component type of interest.
 * The implementation manages how the mapping is done and where / how the declared services and their implementations
 * are stored. There are three types of names used:
 * <dl>
 * <dt>simple instance name</dt>
 * <dd>Each service has a simple name (instance name) that can be any string unequal to <code>null</code>, containing
 * only letters ([a-z][A-Z]), numbers ([0-9]), dots ([.]), and dashes ([-]). Spaces and other characters (especially
 * exclamation mark ([!]) and question mark ([?]) are not allowed.</dd>  
 * <dt>component type name</dt>
 * <dd>Each service implements one component type. A component's simple name needs to be unique between all instances
 * within the same component type. It can be any string unequal to {@code null}, only containing letters ([a-z][A-Z]),
 * numbers ([0-9]), dots ([.]), and dashes ([-], [_]). Spaces and other characters (especially exclamation mark ([!])
 * and question mark ([?]) are not allowed.</dd>  
 * <dt>hierarchical instance name</dt>
 * <dd>The hierarchical instance name is an absolute path like name including the component type name and the simple
 * instance name. It has the following format:
 * <code>/&lt;component type name&gt;/&lt;simple instance name&gt;</code>.</dd>
 * </dl>
 * 
 * @see de.bellero.adept2.base.service.Registry
 */
@ConfigurationDescription(properties =
{
	@Property(name = "Components.<ComponentTypeName>", documentationOnly = true,
		description = "The value is the name of an interface or class that represents a component type. Such a configuration entry declares a component type having this interface and the designated component type name, e.g. \"Components.C = InterfaceClass1\" declares a component type \"C\" having the interface \"InterfaceClass1\"."),
	@Property(name = "Instances.<ComponentTypeName>", documentationOnly = true,
		description = "A comma-separated list of arbitrary names, declaring each name as name of an instance of the corresponding component type, e.g. \"Instances.C = I1, I2, I3\" declares the instances\"I1\", \"I2\" and \"I3\" of the component type \"C\"."),
	@Property(name = "<InstanceName>.Implementation", documentationOnly = true,
		description = "The value is the name of a class that implements or extends the interface of the component type and will be available under the designated instance name,  e.g. \"I1.Implementation = ImplementationClass1\" declares the instance \"I1\" as being an instance of \"ImplementationClass1\" which implements \"InterfaceClass1\". The implementation class needs to have an appropriate constructor.\nThis can also be an object instance which allows for injecting instances into the configuration. "
				+ "In this case the InstantiationMode has to be \"SINGLETON\". Instead of calling the constructor, the registry tries to find and call the optional method \"" + AbstractRegistry.INIT_INSTANTIATED_OBJECT_METHOD + "\" with the same parameters as the constructor would have."),
	@Property(name = "<InstanceOrComponentTypeName>.InstantiationMode", defaultValue = "SINGLETON", documentationOnly = true, restrictions = "oneof: SINGLETON, MULTIPLE, OFF", description =
		"Specifies how to instantiate the implementation of a componentinstance. This can be either a singleton, several instances or no instance at all, i. e. the component instance is disabled. For instance \"I1.InstantiationMode = MULTIPLE\" will create several object instances of \"ImplementationClass1\"."),
	@Property(name = "<InstanceName>.ConfigFile", documentationOnly = true,
		description = "The value specifies a file that contains the configuration for the designated instance. This does only contain the configuration provided to the instance but not the meta configuration that is used by the registry to create and manage the instance. The instance configuration can also be part of the configuration file of the registry. In this case all configuration values for the instance need the corresponding name as prefix."),
	@Property(name = "<InstanceName>..RuntimeConfiguration.File", documentationOnly = true,
		description = "The file (path) of a configuration file that stores and provides the runtime configuration of the designated instance."),
	@Property(name = "<InstanceName>..RuntimeConfiguration.JDBCDataSource", documentationOnly = true,
		description = "The simple name of an instance of a JDBC data source. This instance will be used to store and provide the runtime configuration of the designated instance. This is used instead of a runtime configuration file(File)."),
})
public abstract class AbstractRegistry extends AbstractAuthenticatedService implements ConfMgrRegistry, NameResolution
{
	// Name of the optional method called on an object injected as "<InstanceName>.Implementation"
	// instead of a constructor. It gets the same parameters a constructor would get.
	public static final String INIT_INSTANTIATED_OBJECT_METHOD = "initPlatform";

	/**
	 * Defines the instantiation modes, the registry knows.
	 */
	public static enum InstantiationMode
	{
		/**
		 * The instance will be instantiated exactly once. Each request will get the same object instance.
		 */
		SINGLETON,
		/**
		 * The instance will be instantiated each time there is a request for it.
		 */
		MULTIPLE,
		/**
		 * The instance does not exist, i.e. all requests for this instance will fail.
		 */
		OFF;
	};

	// Meta information of one declared instance. Either implementationClass is set (the instance
	// is created by reflection) or implementation holds an object from the configuration, never
	// both. implInitialised tracks whether the init method has already been called on that object.
	public static class InstanceInformation
	{
		protected final String							componentType;
		protected final InstantiationMode				instantiationMode;
		protected final String							implementationClass;
		protected final Object							implementation;
		protected boolean								implInitialised;

		protected InstanceInformation(String componentType, InstantiationMode instantiationMode, String implementationClass)
		{
			this.componentType = componentType;
			this.instantiationMode = instantiationMode;
			this.implementationClass = implementationClass;
			this.implementation = null;
			this.implInitialised = false;
		}

		/**
		 * Constructor for an object injected by the configuration. The mode is forced to SINGLETON
		 * because a single provided object cannot back several instances.
		 */
		protected InstanceInformation(String componentType, Object implementation)
		{
			this.componentType = componentType;
			this.instantiationMode = InstantiationMode.SINGLETON;
			this.implementationClass = null;
			this.implementation = implementation;
			this.implInitialised = false;
		}

		public boolean isInstantiated()
		{
			return implementation != null;
		}

		public String getImplementationClass()
		{
			return implementationClass;
		}

		/**
		 * True only for a provided object whose init method has not run yet. Such an object is not
		 * handed out from the singleton table until it has been initialised.
		 */
		public boolean instantiatedInitRequired()
		{
			return (implementation != null && !implInitialised);
		}

		/**
		 * Not synchronised itself. getArbitrarilyNamedObject calls it for SINGLETON requests while
		 * holding the per-instance creation lock.
		 */
		public void instantiatedInitialised()
		{
			implInitialised = true;
		}
	}

	// Resolution of hierarchical names. All NameResolution methods of this registry delegate to
	// it.
	protected final NameResolution					nameResolution;
	
	protected UrlConfigurationManager			configurationManager;
	protected Map<String, Class<?>>				componentInterfaces;
	/**
	 * Key = hierarchical name, value = {@link InstanceInformation} of declared instances.
	 */
	protected Map<String, InstanceInformation>	declaredInstances;
	/**
	 * First key = {@link ClassLoader}, second key = hierarchical name, value = instantiated object for singleton instances.
	 */
	protected Map<ClassLoader, Map<String, Object>>	singletonInstances;
	
	// Per hierarchical instance name, the lock that serialises lookup and creation of that
	// singleton. Locks are created on demand and removed once released, so the map only holds
	// names whose creation is in progress.
	private Map<String, Lock> creationLock;

	protected AbstractRegistry(UrlConfigurationManager confMgr, Configuration configuration, Registry registry) throws ConfigurationException
	{
		super(configuration, registry, AbstractRegistry.class);
		this.configurationManager = confMgr;
		// Name resolution is set before renewConfiguration runs in init, because
		// readMetaConfiguration builds hierarchical names through it.
		this.nameResolution = new DefaultNameResolution();
		
		// The guard checks FINEST but the dump is logged at FINER. The dump is only built when
		// FINEST is enabled, so a FINER-only setting never logs it.
		if (logger.isLoggable(Level.FINEST))
		{
			StringBuilder dump = new StringBuilder("Complete root configuration of registry '");
			// A null registry means this is the bootstrap registry, which has no instance name of
			// its own.
			if (registry != null) dump.append(registry.getInstanceName());
			else dump.append("BootstrapRegistry");
			dump.append("':\n");
			dump.append(ConfigurationTools.getConfigurationDump(configuration));
			logger.finer(dump.toString());
		}
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException
	{
		super.init(localExportedUris, globalExportedUris);
		// Reads the registry's own meta configuration only after the base service is initialised,
		// since registry and logger come from it.
		renewConfiguration(configuration);
	}
	
	@Override
	public void shutdown(boolean emergency)
	{
		// Signals the shutdown first so others see it before the base shutdown runs.
		super.signalShutdown(emergency);
		super.shutdown(emergency);
	}

	/**
	 * Reads the configuration and stores the properties. Looks for the component types (<code>Components</code>),
	 * the instances (<code>Instances</code>) and their meta configuration.
	 * 
	 * @param conf configuration to read entries from
	 * @throws ConfigurationException thrown if there is a configuration problem
	 * @see #componentInterfaces
	 * @see #declaredInstances
	 */
	protected void renewConfiguration(Configuration conf) throws ConfigurationException
	{
		// All tables are replaced, not cleared. Re-reading the configuration therefore drops every
		// declared instance and every cached singleton.
		componentInterfaces = new HashMap<String, Class<?>>();
		declaredInstances = Collections.synchronizedMap(new HashMap<String, InstanceInformation>());
		singletonInstances = new HashMap<ClassLoader, Map<String,Object>>();
		// Wrapped in a synchronized map, but check-then-create sequences on it still synchronise
		// on the map explicitly.
		creationLock = new HashMap<String, Lock>();
		creationLock = Collections.synchronizedMap(creationLock);

		// extract component type and simple instance name from own instance name
		String compTypeName = null;
		String simpleInstName = null;
		// The bootstrap registry has no parent registry, so both names stay null for the child
		// configuration manager.
		if (null != registry)
		{
			Pair<String, String> namePair = getNames(registry.getInstanceName());
			compTypeName = namePair.getFirst();
			simpleInstName = namePair.getSecond();
		}
		// initialise configuration manager with path for this registry
		configurationManager = configurationManager.createChild(simpleInstName, compTypeName);

		// read all declared component types and instances
		this.readComponentTypes(conf);
		// Component types must be read first, because both instance readers only consider types
		// present in componentInterfaces. Anonymous instances are read before named ones. When a
		// name occurs both ways, the named declaration overwrites the anonymous entry in
		// declaredInstances.
		this.readAnonymousInstances(conf);
		this.readNamedInstanceInformation(conf);
	}

	/**
	 * Reads the component types, i. e. the property tree with the root <code>Components</code>.
	 * 
	 * @param conf the {@link Configuration} to read
	 */
	private void readComponentTypes(Configuration conf) throws ConfigurationException
	{
		// The keys are collected into a set first so that no duplicates are processed. Iterating
		// the configuration directly could also yield the same key twice.
		Set<String> propertyNames = new HashSet<String>();
		Iterator<String> i = conf.getKeys("Components");
		while (i.hasNext())
			propertyNames.add(i.next());
		
		for (String propertyName : propertyNames)
		{
			// Strips the "Components." prefix, e.g. "Components.C" gives "C". This relies on every
			// returned key having a dot after the prefix.
			String componentName = propertyName.substring("Components".length() + 1);
			// A second declaration of the same type is only logged. The first one stays in effect.
			if (componentInterfaces.containsKey(componentName))
			{
				if (logger.isLoggable(Level.WARNING))
				{
					String msg = String.format("QA Notice: Component type '%1$s' registered twice.", componentName);
					logger.warning(msg);
				}
				// step over component type, has already been declared
				continue;
			}

			String componentClassName = conf.getString(propertyName);
			// An empty or missing class name is a configuration error, not a skipped entry.
			if (ConfigurationTools.stringValid(componentClassName))
			{
				Class<?> componentClass;
				try
				{
					// Loaded with the registry's own class loader. An unknown type aborts reading
					// the whole configuration.
					componentClass = Class.forName(componentClassName);
				}
				catch (ClassNotFoundException cnfe)
				{
					String msg = String.format("(Super) class or interface '%1$s' of component '%2$s' not in classpath!", componentClassName, componentName);
					throw new ConfigurationException(msg, cnfe);
				}

				componentInterfaces.put(componentName, componentClass);
				if (logger.isLoggable(Level.FINE))
				{
					logger.fine(String.format("Added component '%1$s' with (super) class or interface '%2$s'.", componentName, componentClassName));
				}
			}
			else
			{
				// the registered component type has no class / interface
				String msg = String.format("(Super) class or interface '%1$s' of component '%2$s' not set in configuration!", componentClassName, componentName);
				throw new ConfigurationException(msg);
			}
		}
	}

	/**
	 * Reads all anonymous component instances declares in the configuration.
	 * 
	 * @param conf
	 * 		{@link Configuration} to read
	 */
	private void readAnonymousInstances(Configuration conf) throws ConfigurationException
	{
		for (String componentTypeName : componentInterfaces.keySet())
		{
			// Builds the key "Instances.<type>", e.g. "Instances.C".
			StringBuilder sb = new StringBuilder(1 + componentTypeName.length() + "Instances".length());
			sb.append("Instances");
			sb.append('.');
			sb.append(componentTypeName);
			// A component type without an instance list gets one instance named like the type
			// itself, e.g. type "C" becomes "/C/C".
			if (!ConfigurationTools.propertyValuePresent(conf, sb.toString()))
			{
				// no instances for this component type declared in the configuration
				this.readMetaConfiguration(conf, componentTypeName, componentTypeName);
			}
		}
	}

	/**
	 * Reads all component instances declared for all components.
	 * 
	 * @param conf
	 * 		configuration
	 */
	private void readNamedInstanceInformation(Configuration conf) throws ConfigurationException
	{
		Set<String> componentTypeNames = componentInterfaces.keySet();
		Set<String> propertyNames = new HashSet<String>();
		Iterator<String> i = conf.getKeys("Instances");
		while (i.hasNext())
			propertyNames.add(i.next());
		
		for (String propertyName : propertyNames)
		{
			// Strips the "Instances." prefix, e.g. "Instances.C" gives "C".
			String componentTypeName = propertyName.substring("Instances".length() + 1);
			// Instance lists for undeclared types are ignored with a warning instead of failing.
			if (!componentTypeNames.contains(componentTypeName))
			{
				if (logger.isLoggable(Level.WARNING))
				{
					String msg = String.format("QA Notice: Instances declared for '%1$s' but the type itself is not registered.", componentTypeName);
					logger.warning(msg);
				}
				// step over component type, has not been declared
				continue;
			}

			// read all instances from the configuration
			List<String> simpleNames = ConfigurationTools.getList(conf, propertyName);
			Class<?> componentType = componentInterfaces.get(componentTypeName);
			// Registry types are always treated as a single instance named after the type. The
			// declared instance list is ignored.
			if (AbstractRegistry.class.isAssignableFrom(componentType))
			{
				if (logger.isLoggable(Level.WARNING))
				{
					String msg = String.format("QA Notice: There are instances declared for the registry type '%1$s'. "
								+ "Registries must not have instances and they have to be SINGLETON. The instance declaration is ignored.", componentTypeName);
					logger.warning(msg);
				}
				// read the meta configuration of the registry itself
				this.readMetaConfiguration(conf, componentTypeName, componentTypeName);
				continue;
			}

			// get instances for this component type
			for (String simpleName : simpleNames)
			{
				// "*" declares no fixed name. The subclass's two-argument readMetaConfiguration
				// handles it.
				if ("*".equals(simpleName))
				{
					// wildcard instance name
					this.readMetaConfiguration(conf, componentTypeName);
				}
				else if (simpleName != null)
				{
					this.readMetaConfiguration(conf, componentTypeName, simpleName);
				}
			}
		}
	}
	
	/**
	 * Reads all meta configurations for all registered names and component types.
	 * 
	 * @param compTypeName component type
	 * @param conf configuration to read from
	 * @throws ConfigurationException thrown if there's a configuration problem
	 */
	protected abstract void readMetaConfiguration(Configuration conf, String compTypeName) throws ConfigurationException;
	
	/**
	 * Reads all (meta) configuration entries for a named instance.
	 * 
	 * @param registryConfiguration
	 * 		configuration which may contain information about this instance
	 * @param componentType
	 * 		the component type name belonging to the instance configuration
	 * @param simpleInstanceName
	 * 		the simple name of the instance
	 */
	protected void readMetaConfiguration(Configuration registryConfiguration, String componentType, String simpleInstanceName) throws ConfigurationException
	{
		// get hierarchical instance name
		String instanceName = getHierarchicalInstanceName(componentType, simpleInstanceName);
		
		// get instantiation mode of instance
		InstantiationMode instantiationMode = this.getInstantiationMode(componentType, simpleInstanceName, registryConfiguration);

		// get class name of implementation
		StringBuilder sb = new StringBuilder(1 + simpleInstanceName.length() + "Implementation".length()); 
		// Builds the key "<simple name>.Implementation", e.g. "I1.Implementation".
		sb.append(simpleInstanceName);
		sb.append('.');
		sb.append("Implementation");
		// A declared instance without an implementation entry is a configuration error.
		if (!ConfigurationTools.propertyPresent(registryConfiguration, sb.toString()))
		{
			// no implementation for this instance found
			String msg = "No implementation for instance '%1$s' in configuration!";
			throw new ConfigurationException(String.format(msg, simpleInstanceName));
		}
		InstanceInformation instanceInformation;
		String msg;
		Object value = registryConfiguration.getProperty(sb.toString());
		// A string value is a class name to instantiate later. Any other value is taken as an
		// already created object.
		if (value instanceof String)
		{
			// implementation class property is a string containing the class name
			checkImplementingClass(instanceName, (String) value);
			instanceInformation = new InstanceInformation(componentType, instantiationMode, (String) value);
			msg = String.format("Instance '%1$s' declared with mode '%2$s'.", instanceName, instantiationMode.name());
		}
		else
		{
			// A provided object can only be a singleton. Other modes are rejected here instead of
			// being silently coerced.
			if (instantiationMode != InstantiationMode.SINGLETON)
			{
				String msg1 = "There is an object for instance '%1$s' in the configuration but it is not declared SINGLETON, but it has to!";
				throw new ConfigurationException(String.format(msg1, simpleInstanceName));
			}
			// implementation property is an object
			instanceInformation = new InstanceInformation(componentType, value);
			// The object is stored as a singleton under the registry's class loader, so lookups
			// through that loader find it directly.
			checkAndStoreProvidedObject(instanceName, instanceInformation);
			msg = String.format("Instance '%1$s' declared with object of class '%2$s'.", instanceName, value.getClass());
		}
		// Replaces any earlier declaration under the same hierarchical name.
		declaredInstances.put(instanceName, instanceInformation);
		
		if (logger.isLoggable(Level.FINE))
			logger.fine(msg);
	}

	/**
	 * Checks whether the sub type is assignable to the super type.
	 * 
	 * @param instanceName
	 * 		hierarchical name of the instance which is checked for compatibility
	 * @param superType
	 * 		the required interface or class
	 * @param subType
	 * 		the type to check
	 * @throws ConfigurationException
	 * 		The supertype does not fit to the subtype
	 */
	protected void checkSupertype(String instanceName, Class<?> superType, Class<?> subType) throws ConfigurationException
	{
		// Fails when subType is neither superType nor a subclass or implementation of it.
		if (!superType.isAssignableFrom(subType))
		{
			String msg = String.format("The sub type ('%1$s') of instance '%3$s' does not have the required interface / does not extend the required class '%2$s'!",
							subType.getName(), superType.getSimpleName(), instanceName);
			throw new ConfigurationException(msg);
		}
	}

	/**
	 * Checks the configuration description of the implementation class and the configuration. If this fails, then
	 * {@link ConfigurationException} is thrown.
	 * 
	 * @param configuration
	 * 		the configuration of the instance
	 * @param instanceName
	 * 		the name of the instance
	 * @param implementationClass
	 * 		class declaring the properties it needs and supports. Can be <code>null</code>, then nothing is checked
	 * @return the provided configuration
	 * @throws ConfigurationException there is a configuration problem
	 */
	protected static Configuration checkConfiguration(Configuration configuration, String instanceName, Class<?> implementationClass) throws ConfigurationException
	{
		// With a null class, nothing is validated and the configuration is returned unchanged.
		if (implementationClass != null)
		{
			// check properties and configuration
			ConfigurationDescriptionTools.validateConfigurationDescription(implementationClass);
			ConfigurationDescriptionTools.validateConfiguration(configuration, implementationClass, instanceName);
		}
		return configuration;
	}

	/**
	 * Checks whether the implementation class has the interface of the component type of the instance. This requires
	 * that the component type has already been registered. The check is performed using the class loader originally
	 * loading this class (may be different from the classloader used later for instantiation). If the class or some of
	 * its dependencies cannot be loaded, this is only logged since they may be found later using the right classloader.
	 * 
	 * @param instanceName
	 * 		hierarchical name of the instance which is checked for compatibility
	 * @param implementingClassName
	 * 		{@link String} containing the fully qualified name of the implementation class
	 * @throws ConfigurationException
	 * 		Implementation class is not a sub type of the declared interface type.
	 */
	protected void checkImplementingClass(String instanceName, String implementingClassName) throws ConfigurationException
	{
		// The component type is taken from the hierarchical name, e.g. "C" from "/C/I1". An
		// undeclared type raises a ConfigurationException from getInterfaceForComponentType.
		String componentType = getComponentType(instanceName);
		Class<?> cls;
		try
		{
			// The registry's loader may not see the class or its dependencies. Both cases are only
			// logged, while a supertype mismatch still fails.
			cls = Class.forName(implementingClassName);
			checkSupertype(instanceName, getInterfaceForComponentType(componentType), cls);
		}
		catch (ClassNotFoundException cnfe)
		{
			String msg = "Could not find the specified implementation '%s' (for interface '%s') with the registry classloader. "
						+ "This is just for information purpose. It may be found later using the right classloader.";
			msg = String.format(msg, implementingClassName, instanceName);
			logger.log(Level.FINE, msg, cnfe);
		}
		catch (NoClassDefFoundError ncdfe)
		{
			String msg = "Could not load all classes for the specified implementation '%s' (for interface '%s') with the registry classloader. "
						+ "This is just for information purpose. The classes may be found later using the right classloader.";
			msg = String.format(msg, implementingClassName, instanceName);
			logger.log(Level.FINE, msg, ncdfe);
		}
	}

	/**
	 * Checks whether the class of the provided object implements the required interface and stores the object as
	 * singleton.
	 * 
	 * @param instanceName
	 * 		hierarchical name of the instance which is checked for compatibility
	 * @param instInf
	 * 		{@link InstanceInformation} providing the object and the information how to instantiate it
	 * @throws ConfigurationException
	 * 		the component type is not declared or the object does not have the required type
	 */
	protected void checkAndStoreProvidedObject(String instanceName, InstanceInformation instInf) throws ConfigurationException
	{
		// Nothing to store when there is no object.
		if (!instInf.isInstantiated())
			// we have no object, so no point to check an object different from null.
			return;
		
		// get interface
		Class<?> registeredCompType = getInterfaceForComponentType(instInf.componentType);
		// getInterfaceForComponentType already throws for unknown types, so this null check only
		// covers a type mapped to null.
		if (registeredCompType == null)
		{
			String msg = String.format("Component type '%1$s' is not defined. Check configuration file.", instInf.componentType);
			throw new ConfigurationException(msg);
		}

		// check for super type with instance name and interface
		checkSupertype(instanceName, registeredCompType, instInf.implementation.getClass());

		// store object
		Lock singletonLock = null; 
		// The same get-or-create lock pattern as in getArbitrarilyNamedObject. It keeps concurrent
		// creation of the same name from interleaving with this store.
		synchronized (creationLock) 
		{
			singletonLock = creationLock.get(instanceName);
			if (singletonLock == null)
			{
				singletonLock = new ReentrantLock();
				creationLock.put(instanceName, singletonLock);
			}
		}
		singletonLock.lock();
		try
		{
			// Provided objects are always filed under the registry's own class loader.
			// getArbitrarilyNamedObject switches to this loader for them.
			ClassLoader classLoader = this.getClass().getClassLoader();
			Map<String, Object> loadedSingletons;	
			if (singletonInstances.containsKey(classLoader))
			{
				loadedSingletons = singletonInstances.get(classLoader);
			}
			else
			{
				loadedSingletons = new HashMap<String, Object>();
				singletonInstances.put(classLoader, loadedSingletons);
			}
			loadedSingletons.put(instanceName, instInf.implementation);
		}
		finally
		{
			// Removing the lock after unlocking lets a waiting thread keep an orphaned lock while
			// a new caller creates a fresh one. Mutual exclusion therefore only holds between
			// callers that fetched the same lock object.
			singletonLock.unlock();
			creationLock.remove(instanceName);
		}
	}

	/**
	 * Reads the instantiation mode of an instance in the configuration. If there is no such value set, it tries to read
	 * the value of the instantiation mode for the component type.
	 * 
	 * @param componentType
	 * 		the component type to which the instance belongs to
	 * @param simpleInstanceName
	 * 		simple name of the instance
	 * @param registryConfiguration
	 * 		configuration which may contain information about this instance
	 * @return the instantiation mode, by default it is {@link InstantiationMode#SINGLETON}
	 */
	protected InstantiationMode getInstantiationMode(String componentType, String simpleInstanceName, Configuration registryConfiguration)
	{
		// SINGLETON is the default when neither the instance nor the type sets a mode, and also
		// when the value is invalid.
		InstantiationMode ret = InstantiationMode.SINGLETON;
		try
		{
			// try to read instantiation mode for the instance
			StringBuilder sb = new StringBuilder(1 + simpleInstanceName.length() + "InstantiationMode".length()); 
			sb.append(simpleInstanceName);
			sb.append('.');
			sb.append("InstantiationMode");
			// Instance-level "<name>.InstantiationMode" takes precedence over type-level
			// "<type>.InstantiationMode".
			String propertyValue = registryConfiguration.getString(sb.toString());
			if (!ConfigurationTools.stringValid(propertyValue))
			{
				// ok, instance specific value did not exist, now we try for the component type
				sb = new StringBuilder(1 + componentType.length() +  "InstantiationMode".length()); 
				sb.append(componentType);
				sb.append('.');
				sb.append("InstantiationMode");
				propertyValue = registryConfiguration.getString(sb.toString());
			}

			// check, whether a new instantiation mode was read
			if (propertyValue != null)
			{
				// Matching ignores case, e.g. "multiple" gives MULTIPLE. An empty string found at
				// type level fails here and falls back to SINGLETON through the catch.
				ret = InstantiationMode.valueOf(propertyValue.toUpperCase(Locale.ENGLISH));
			}
			else if (logger.isLoggable(Level.FINER))
			{
				String msg = String.format("Instantiation mode of '%1$s' ('%2$s') not set, using SINGLETON mode instead.", simpleInstanceName, componentType);
				logger.finer(msg);
			}
		}
		catch (IllegalArgumentException iae)
		{
			String msg = String.format("Instantiation mode of '%1$s' ('%2$s') set to an illegal value, using SINGLETON mode instead.", simpleInstanceName, componentType);
			logger.log(Level.INFO, msg, iae);
		}

		return ret;
	}

	/**
	 * @return a concatenated {@link String} consisting of the supplied parameters <code>&#47;&lt;
	 * 		   componentType&gt;&#47;&lt;simple name&gt;</code>
	 */
	@Override
	public String getHierarchicalInstanceName(String componentType, String simpleName)
	{
		// Example: ("C", "I1") gives "/C/I1".
		return nameResolution.getHierarchicalInstanceName(componentType, simpleName);
	}

	/**
	 * @return the second part of {@link #getNames(String)}
	 */
	@Override
	public String getSimpleInstanceName(String instanceName)
	{
		return nameResolution.getSimpleInstanceName(instanceName);
	}

	/**
	 * @return the first part of {@link #getNames(String)}
	 */
	@Override
	public String getComponentType(String instanceName)
	{
		return nameResolution.getComponentType(instanceName);
	}

	/**
	 * @return first String is the component type name, the second String is the simple instance name
	 */
	@Override
	public Pair<String, String> getNames(String instanceName)
	{
		return nameResolution.getNames(instanceName);
	}

	/**
	 * Returns the simple names of the parameter types in the format &quot;(Type1,Type2,Type3)&quot;.
	 */
	@Override
	public String getFormattedSignature(Class<?>[] parameterTypes)
	{
		return nameResolution.getFormattedSignature(parameterTypes);
	}

	/**
	 * Gets the instance information for an declared instance.
	 * 
	 * @param instanceName
	 * 		hierarchical instance name to retrieve the information for
	 * @return the instance information, never <code>null</code>
	 * @throws ConfigurationException
	 * 		there is no such declared instance
	 */
	protected InstanceInformation getInstanceInformation(String instanceName) throws ConfigurationException
	{
		// sanity checks
		InstanceInformation instanceInformation = declaredInstances.get(instanceName);
		// Also thrown for instances declared with mode OFF? No: OFF instances are declared. This
		// is thrown only for names never declared.
		if (instanceInformation == null)
		{
			String msg = String.format(String.format("Instance '%s' not declared properly. Check configuration file.", instanceName));
			throw new ConfigurationException(msg);
		}
		return instanceInformation;
	}

	/**
	 * Gets the object for the designated instance without additional constructor parameters besides the
	 * configuration.
	 * 
	 * @param instanceName
	 * 		the name of the instance, never <code>null</code>
	 * @param componentType
	 * 		the super type {@code interface} (or the supertype class) class type for the instance
	 * @return the object for the requested instance, never <code>null</code>
	 * @throws ConfigurationException
	 * 		the object could not be provided
	 */
	protected <T> T getObjectForInstanceName(String instanceName, Class<T> componentType) throws ConfigurationException
	{
		// The instance's configuration is the only constructor argument.
		return getObjectForInstanceName(instanceName, componentType, new Class<?>[0], new Object[0]);
	}

	/**
	 * This method facilitates the usage of the reflection methods, providing the framework for the provided methods
	 * {@link #getObjectForInstanceName(String, Class)}. The configuration of the designated instance will be used for
	 * instance creation. Therefore the parameter type {@link Configuration} must not be added to the
	 * <code>addParameterTypes</code> and the config itself to the <code>addParameterValues</code>.
	 * 
	 * @param instanceName
	 * 		the name of the instance, never <code>null</code>
	 * @param componentType
	 * 		the super type {@code interface} (or the supertype class) class type for the instance -- for extracting an
	 * 		eventual object from the tables
	 * @param addParameterTypes
	 * 		all parameters used for creating the object to be retrieved besides the configuration; may be empty, no null
	 * @param addParameterValues
	 * 		all parameters used for creating the object, i.e. the values for the <code>addParameterTypes</code> parameterTypes
	 * @return the object creates for the requested instance of type <code>classType</code>, never <code>null</code>
	 * @throws ConfigurationException
	 * 		Could not access the constructor, instantiate, illegal argument exception. Implementation does not fit the
	 * 		interface or does not have the correct supertype. See the parent exception {@link ConfigurationException}.
	 */
	protected <T> T getObjectForInstanceName(String instanceName, Class<T> componentType, Class<?>[] addParameterTypes, Object[] addParameterValues) throws ConfigurationException
	{
		InstanceInformation instInformation = getInstanceInformation(instanceName);
		// Uses the declared instantiation mode.
		return this.getObjectForInstanceName(instanceName, componentType, addParameterTypes, addParameterValues, instInformation.instantiationMode);
	}
	
	/**
	 * This method facilitates the usage of the reflection methods, providing the framework for the provided methods
	 * {@link #getObjectForInstanceName(String, Class)}. The configuration of the designated instance will be used for
	 * instance creation. Therefore the parameter type {@link Configuration} must not be added to the
	 * <code>addParameterTypes</code> and the config itself to the <code>addParameterValues</code>.
	 * 
	 * @param instanceName
	 * 		the name of the instance, never <code>null</code>
	 * @param componentType
	 * 		the super type {@code interface} (or the supertype class) class type for the instance -- for extracting an
	 * 		eventual object from the tables
	 * @param addParameterTypes
	 * 		all parameters used for creating the object to be retrieved besides the configuration; may be empty, no null
	 * @param addParameterValues
	 * 		all parameters used for creating the object, i.e. the values for the <code>addParameterTypes</code> parameterTypes
	 * @param instantiationMode
	 * 		the instantiation mode to use, overrides the declared one
	 * @return the object creates for the requested instance of type <code>classType</code>, never <code>null</code>
	 * @throws ConfigurationException
	 * 		Could not access the constructor, instantiate, illegal argument exception. Implementation does not fit the
	 * 		interface or does not have the correct supertype. See the parent exception {@link ConfigurationException}.
	 */
	protected <T> T getObjectForInstanceName(String instanceName, Class<T> componentType, Class<?>[] addParameterTypes, Object[] addParameterValues, InstantiationMode instantiationMode) throws ConfigurationException
	{
		// get instance information
		// parameter specific config
		InstanceInformation instInformation = getInstanceInformation(instanceName);
		// The configuration is looked up by simple name and component type through the
		// registry-scoped manager.
		Configuration instConf = configurationManager.getConfiguration(getSimpleInstanceName(instanceName), instInformation.componentType);

		// create parameter lists
		Class<?>[] parameterTypes = new Class<?>[addParameterTypes.length + 1];
		parameterTypes[0] = Configuration.class;
		System.arraycopy(addParameterTypes, 0, parameterTypes, 1, addParameterTypes.length);
		Object[] parameterValues = new Object[addParameterTypes.length + 1];
		parameterValues[0] = instConf;
		System.arraycopy(addParameterValues, 0, parameterValues, 1, addParameterValues.length);
		// Instances are created with the registry's own class loader.
		return getArbitrarilyNamedObject(instanceName, instConf, componentType, getClass().getClassLoader(), parameterTypes, parameterValues, instantiationMode);
	}

	/**
	 * Extracts from the table storing the instantiated instances of arbitrarily named instances or if non-existent,
	 * instantiates a new instance.
	 * 
	 * @param instName
	 * 		the name of the instance, never <code>null</code>
	 * @param instConf
	 * 		Specific configuration for the instance.
	 * @param componentType
	 * 		the super type {@code interface} (or the supertype class) class type for the instance -- for extracting an
	 * 		eventual object from the tables
	 * @param classLoader
	 * 		the class loader to use for retrieval
	 * @param parameterTypes
	 * 		all parameters used for creating the object to be retrieved, including the configuration
	 * @param parameterValues
	 * 		all parameters used for creating the object, i.e. the values for the <code>parameterTypes</code>, including the configuration
	 * @param instantiationMode
	 * 		the instantiation mode to use, overrides the declared one
	 * @return the object creates for the requested instance of type <code>classType</code>, never <code>null</code>
	 * @throws ConfigurationException
	 * 		Some problem occurred during loading the instance. This might be an unavailable, unregistered service or a
	 * 		wrong configuration. Check log files.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T getArbitrarilyNamedObject(String instName, Configuration instConf, Class<T> componentType, ClassLoader classLoader, Class<?>[] parameterTypes, Object[] parameterValues, InstantiationMode instantiationMode) throws ConfigurationException
	{
		// Throws if the instance is not declared. The returned information is shared, and its
		// implInitialised flag is changed under the creation lock.
		InstanceInformation instInformation = getInstanceInformation(instName);
		Lock singletonLock = null;
		// check for super type with instance name and interface
		Class<?> registeredCompType = componentInterfaces.get(instInformation.componentType);
		if (registeredCompType == null)
		{
			String msg = String.format("Component type '%1$s' is not defined. Check configuration file.", instInformation.componentType);
			throw new ConfigurationException(msg);
		}
		// The requested type must be a supertype of the registered component interface. Otherwise
		// the later cast could fail.
		this.checkSupertype(instName, componentType, registeredCompType);
		
		// handle the instantiation mode
		switch (instantiationMode)
		{
			case OFF:
				String msg = "The instance '%1$s' has been requested but the instantiation but the instantiation mode is set to OFF!"; 
				throw new ConfigurationException(String.format(msg, instName));
				
			case SINGLETON:
				// Provided objects live only under the registry's class loader, so the caller's
				// loader is ignored for them.
				if (instInformation.isInstantiated())
					// singleton instances are bound to the classloader the registry has.
					classLoader = this.getClass().getClassLoader();
				// Get-or-create of the per-name lock must be atomic. Otherwise two threads could
				// each install their own lock and both create the singleton.
				synchronized (creationLock) 
				{
					singletonLock = creationLock.get(instName);
					if (singletonLock == null)
					{
						singletonLock = new ReentrantLock();
						creationLock.put(instName, singletonLock);
					}
				}
				// From here the lock is held. It is released either on a cache hit in the finally
				// below, or after creation in the outer finally.
				singletonLock.lock();

				// lookup instance
				boolean singletonFound = true;
				try
				{
					// A cached singleton is returned only if it exists for this class loader and,
					// for provided objects, has already been initialised.
					synchronized (singletonInstances)
					{
						if (this.singletonInstances.containsKey(classLoader))
						{
							// class loader known
							Map<String, Object> loadedSingletons = this.singletonInstances.get(classLoader);
							if (loadedSingletons.containsKey(instName) && !instInformation.instantiatedInitRequired())
							{
								// singleton instance exists and needs no initialisation
								return componentType.cast(loadedSingletons.get(instName));
							}
						}
					}
					// Reached only when no cached singleton was returned. The lock is then kept so
					// that creation runs under it.
					singletonFound = false;
				}
				finally
				{
					// On a cache hit the lock is released here, and singletonLock is set to null
					// so the outer finally does not unlock it a second time.
					if (singletonFound) 
					{
						creationLock.remove(instName);
						singletonLock.unlock();
						singletonLock = null;
					}
				}
				break;

			case MULTIPLE:
				// nothing to do here
				break;
		}

		// for singletons the creation lock is still held here
		T instance;
		try
		{
			// create instance
			Class<? extends T> implClass;
			// For a provided object, the implementation class is the object's runtime class. No
			// loading is needed.
			if (instInformation.isInstantiated())
			{
				@SuppressWarnings("unchecked")
				Class<T> tmpClass = (Class<T>) instInformation.implementation.getClass();
				implClass = tmpClass;
			}
			else
			{
				// try to load the corresponding class and instantiate the implementation
				try
				{
					@SuppressWarnings("unchecked")
					Class<? extends T> tmpClass = (Class<? extends T>) classLoader.loadClass(instInformation.getImplementationClass());
					implClass = tmpClass;
				}
				catch (ClassNotFoundException cnfe)
				{
					String msg = "Could not find the specified implementation '%1$s' (for registered interface '%2$s').";
					msg = String.format(msg, instInformation.implementationClass, componentType.getSimpleName());
					throw new ConfigurationException(msg, cnfe);
				}
			}
			
			// check configuration
			checkConfiguration(instConf, instName, implClass);

			// registries additionally get the configuration manager as first parameter
			Class<?>[] addParamTypes;
			Object[] addParamValues;
			// Registries get the configuration manager before the configuration. Example:
			// (Configuration, A) becomes (UrlConfigurationManager, Configuration, A).
			if (ConfMgrRegistry.class.isAssignableFrom(implClass))
			{
				addParamTypes = new Class<?>[parameterTypes.length + 1];
				addParamValues = new Object[parameterTypes.length + 1];
				addParamTypes[0] = UrlConfigurationManager.class;
				addParamValues[0] = configurationManager;
				System.arraycopy(parameterTypes, 0, addParamTypes, 1, parameterTypes.length);
				System.arraycopy(parameterValues, 0, addParamValues, 1, parameterValues.length);
			}
			else
			{
				addParamTypes = parameterTypes;
				addParamValues = parameterValues;
			}
			
			// A provided object is initialised once instead of constructed. Later requests return
			// it from the singleton table.
			if (instInformation.instantiatedInitRequired())
			{
				instance = componentType.cast(instInformation.implementation);
				initialiseInstantiatedObject(instance, componentType.getSimpleName(), addParamTypes, addParamValues); 
				instInformation.instantiatedInitialised();
			}
			else
			{
				instance = createInstanceForInterface(implClass, componentType, addParamTypes, addParamValues);
				// Under MULTIPLE nothing is cached, so every request constructs a new object.
				if (instantiationMode.equals(InstantiationMode.SINGLETON))
				{
					 // remember object
					synchronized (singletonInstances)
					{
						Map<String, Object> loadedSingletons;
						if (singletonInstances.containsKey(classLoader))
						{
							// class exists
							loadedSingletons = singletonInstances.get(classLoader);
						}
						else
						{
							loadedSingletons = new HashMap<String, Object>();
							singletonInstances.put(classLoader, loadedSingletons);
						}
						
						// store instance
						loadedSingletons.put(instName, instance);
					}
				}
			}
		}
		finally
		{
			// Runs whether creation succeeded or threw, so a failed creation does not leave the
			// name locked.
			if (singletonLock != null)
			{
				creationLock.remove(instName);
				singletonLock.unlock();
			}
		}
		return instance;
	}

	/**
	 * Tries to create an instance of the given implementation class that implements the given designated interface. It
	 * tries to call the constructor, which consists of the given types and values parameter.
	 * 
	 * @param implClass
	 * 		the implementation class for which an instance shall be created
	 * @param compIface
	 * 		the interface, same as given by type parameter
	 * @param paramTypes
	 * 		the parameters used to create the object to retrieve
	 * @param paramValues
	 * 		all parameters used for creating the object, i.e. the values for the <code>addParameterTypes</code>
	 * @return the created instance
	 * @throws ConfigurationException
	 * 		Could not access the constructor, instantiate, illegal argument exception. Implementation does not fit the
	 * 		interface or does not have the correct supertype. See the parent exception {@link ConfigurationException}.
	 */
	protected final <T> T createInstanceForInterface(Class<? extends T> implClass, Class<T> compIface, Class<?>[] paramTypes, Object[] paramValues) throws ConfigurationException
	{
		// Types and values must correspond one to one. Only checked when assertions are enabled.
		assert(paramTypes.length == paramValues.length);
		// create instance
		String msg; // to store and reuse the exception message
		final String msgTmpl = " while trying to get the required constructor '%1$s' for class '%2$s'.";
		msg = String.format(msgTmpl, getFormattedSignature(paramTypes), implClass.getName());		
		Constructor<?> constructor;
		
		// try the exact constructor first, otherwise choose the best fitting one
		constructorblock:
		{
			try
			{
				// An exact public constructor match is preferred. The distance search below runs
				// only if it is missing.
				constructor = implClass.getConstructor(paramTypes);
				break constructorblock;
			}
			catch (SecurityException se)
			{
				throw new ConfigurationException("SecurityException" + msg, se);
			}
			catch (NoSuchMethodException nsme)
			{
				msg = "NoSuchMethodException" + msg + " Looking for an appropriate constructor.";
				logger.log(Level.FINE, msg, nsme);
			}
			
			// Only public constructors are considered.
			Constructor<?>[] consts = implClass.getConstructors();
			MethodWrapper[] methods = new MethodWrapper[consts.length];
			for (int i = 0; i < consts.length; i++)
			{
				methods[i] = new MethodWrapper(consts[i]);
			}
			MethodWrapper chosen = this.getAppropriateMethod(methods, paramTypes);
			// Null when no public constructor has the right arity and assignable types.
			constructor = null != chosen ? chosen.getConstructor() : null;
		}
		
		if (null != constructor)
		{
			assert(paramTypes.length == paramValues.length);
			Object instance;
			try
			{
				instance = constructor.newInstance(paramValues);
			}
			catch (IllegalAccessException iae)
			{
				msg = "An IllegalAccessException occurred while trying to instantiate implementation '%1$s' for interface '%2$s'!\n" + "The constructor '%1$s%3$s' needs public access.";
				msg = String.format(msg, implClass.getName(), compIface.getSimpleName(), getFormattedSignature(paramTypes));
				throw new ConfigurationException(msg, iae);
			}
			catch (IllegalArgumentException iae)
			{
				msg = "An IllegalArgumentException occurred while calling the constructor '%1$s%3$s' for interface '%2$s'!" + "\nPlease refer to http://java.sun.com/j2se/1.5.0/docs/api/java/lang/reflect/Constructor.html#newInstance(java.lang.Object...) for further information.";
				msg = String.format(msg, implClass.getName(), compIface.getSimpleName(), getFormattedSignature(paramTypes));
				throw new ConfigurationException(msg, iae);
			}
			catch (InstantiationException ie)
			{
				msg = "InstantiationException while trying to instantiate implementation '%1$s' for interface '%2$s'!" + "\nConfigured interface or abstract class? Compile errors? No usable constructor?";
				msg = String.format(msg, implClass.getName(), compIface.getSimpleName());
				throw new ConfigurationException(msg, ie);
			}
			catch (InvocationTargetException ite)
			{
				// extract cause
				Throwable wrappedException = ite.getCause();
				
				// check whether cause is a checked one
				if (wrappedException instanceof ConfigurationException)
				{
					// convenience: if a configuration exception occurred, re-use it
					throw (ConfigurationException) wrappedException;
				}
				else if (wrappedException instanceof IllegalConfigurationDescriptionException)
				{
					throw (IllegalConfigurationDescriptionException) wrappedException;
				}
				// otherwise wrap and throw it as checked exception
				msg = "An exception occurred while calling the constructor '%1$s%3$s' for interface '%2$s'.";
				msg = String.format(msg, implClass.getName(), compIface.getSimpleName(), getFormattedSignature(paramTypes));
				throw new ConfigurationException(msg, wrappedException);
			}
			return compIface.cast(instance);
		}
		else
		{
			// either the constructor could not be retrieved because of wrong params or the constructor is not public
			msg = "Public constructor '%1$s%2$s' not found.";
			msg = String.format(msg, implClass.getName(), getFormattedSignature(paramTypes));
			throw new ConfigurationException(msg);
		}
	}
	
	/**
	 * Calls the optional initialisation method {@value #INIT_INSTANTIATED_OBJECT_METHOD} of an object provided by the
	 * configuration with the parameters a constructor would get. If there is no such method, this is only logged.
	 */
	protected final void initialiseInstantiatedObject(Object instance, String compIface, Class<?>[] paramTypes, Object[] paramValues) throws ConfigurationException
	{
		// The same contract as createInstanceForInterface: types and values must correspond one to
		// one.
		assert(paramTypes.length == paramValues.length);
		
		// get class of instantiated object
		Class<?> implClass = instance.getClass();
		
		String msg; // to store and reuse the exception message
		final String msgTmpl = " while trying to get the initialisation method '%1$s%2$s' for instantiated object of class '%3$s'. Skipping initialisation of object.";
		msg = String.format(msgTmpl, INIT_INSTANTIATED_OBJECT_METHOD, getFormattedSignature(paramTypes), implClass.getName());		
		Method init = null;
		
		// try the exact initialisation method first, otherwise choose the best fitting one
		initblock:
		{
			try
			{
				// An exact public match of the init method is tried first.
				init = implClass.getMethod(INIT_INSTANTIATED_OBJECT_METHOD, paramTypes);
				break initblock;
			}
			catch (SecurityException se)
			{
				// A SecurityException skips initialisation and is only logged. The object is still
				// handed out and marked initialised.
				msg = String.format("SecurityException%s", msg);
				logger.log(Level.WARNING, msg, se);
				break initblock;
			}
			catch (NoSuchMethodException nsme)
			{
				if (logger.isLoggable(Level.FINE))
				{
					msg = "NoSuchMethodException" + msg + " Looking for an appropriate initialisation method.";
					logger.log(Level.FINE, msg, nsme);
				}
			}
			
			// Only public methods with the init name are candidates for the distance search.
			Method[] allMethods = implClass.getMethods();
			List<MethodWrapper> methodList = new ArrayList<MethodWrapper>(allMethods.length);
			for (int i = 0; i < allMethods.length; i++)
			{
				// check, whether the method is the initialisation method
				if (INIT_INSTANTIATED_OBJECT_METHOD.equals(allMethods[i].getName()))
					methodList.add(new MethodWrapper(allMethods[i]));
			}
			MethodWrapper[] methodArray = new MethodWrapper[methodList.size()]; 
			methodArray = methodList.toArray(methodArray);
			MethodWrapper chosen = this.getAppropriateMethod(methodArray, paramTypes);
			init = null != chosen ? chosen.getMethod() : null;
		}
		
		// check, whether a method has been found
		if (null != init)
		{
			assert(paramTypes.length == paramValues.length);
			try
			{
				// try to call the initialisation method of the instantiated object
				init.invoke(instance, paramValues);
			}
			catch (IllegalAccessException iae)
			{
				msg = "An IllegalAccessException occurred while trying to initialise instantiated object of class '%1$s' for interface '%2$s'!\n" + "The method '%1$s.%3$s%4$s' needs public access.";
				msg = String.format(msg, implClass.getName(), compIface, INIT_INSTANTIATED_OBJECT_METHOD, getFormattedSignature(paramTypes));
				throw new ConfigurationException(msg, iae);
			}
			catch (IllegalArgumentException iae)
			{
				msg = "An IllegalArgumentException occurred while calling the method '%1$s.%3$s%4$s' for interface '%2$s'!" + "\nPlease refer to http://java.sun.com/j2se/1.5.0/docs/api/java/lang/reflect/Method.html#invoke(java.lang.Object, java.lang.Object...) for further information.";
				msg = String.format(msg, implClass.getName(), compIface, INIT_INSTANTIATED_OBJECT_METHOD, getFormattedSignature(paramTypes));
				throw new ConfigurationException(msg, iae);
			}
			catch (InvocationTargetException ite)
			{
				// wrap the exception and throw it as checked exception
				msg = "An exception occurred while calling the initialisation method '%1$s.%3$s%4$s' for interface '%2$s'.";
				msg = String.format(msg, implClass.getName(), compIface, INIT_INSTANTIATED_OBJECT_METHOD, getFormattedSignature(paramTypes));
				throw new ConfigurationException(msg, ite);
			}
		}
		else
		{
			// either the method could not be retrieved because of wrong params or there is no initialisation method to call
			msg = "Public initialisation method '%1$s.%2$s%3$s' not found.";
			msg = String.format(msg, implClass.getName(), INIT_INSTANTIATED_OBJECT_METHOD, getFormattedSignature(paramTypes));
			logger.info(msg);
		}
	}

	/**
	 * Gets the interface for the specified component type.
	 * 
	 * @param componentType
	 * 		the component type to obtain the interface for
	 * @return the interface {@link Class} for the specified component type
	 * @throws ConfigurationException
	 * 		component type not declared.
	 */
	public Class<?> getInterfaceForComponentType(String componentType) throws ConfigurationException
	{
		// check for errors: unknown component type
		if (!this.componentInterfaces.containsKey(componentType))
		{
			String msg = String.format("Component type '%s' not declared! Check configuration!", componentType);
			throw new ConfigurationException(msg);
		}
		
		return componentInterfaces.get(componentType);
	}

	/**
	 * Finds the best fitting method for the requested signature <code>paramTypes</code> or returns <code>null</code> if
	 * no suitable method was found.
	 * 
	 * @param methods
	 * 		the methods to choose from
	 * @param parameterTypes
	 * 		the types of the parameters to compare the methods to
	 * @return the best fitting method or <code>null</code>
	 */
	protected MethodWrapper getAppropriateMethod(MethodWrapper[] methods, Class<?>[] parameterTypes)
	{
		// Distance per candidate: the sum of per-parameter distances, or Integer.MAX_VALUE when
		// the arity differs or any parameter does not fit. The sum itself is not guarded against
		// overflow.
		int[] distance = new int[methods.length];
		for (int i = 0; i < methods.length; i++)
		{
			if (methods[i].getParameterTypes().length == parameterTypes.length)
			{
				distance[i] = 0;
				// compute distance from parameter types
				for (int j = 0; j < parameterTypes.length; j++)
				{
					int currrentDistance = ReflectionTools.distance(methods[i].getParameterTypes()[j], parameterTypes[j]); 
					if (currrentDistance == Integer.MAX_VALUE)
					{
						// this method won't do it, cancel computation
						distance[i] = Integer.MAX_VALUE;
						break;
					}
					// add summand
					distance[i] += currrentDistance;
				}
			}
			else
			{
				// this method won't do it, cancel computation
				distance[i] = Integer.MAX_VALUE;
			}
		}
		
		// get smallest distance & Method
		int smallest = Integer.MAX_VALUE, index = -1, twice = -1;
		// Picks the first candidate with the smallest distance. Candidates that all stay at
		// MAX_VALUE leave index at -1.
		for (int i = 0; i < methods.length; i++)
		{
			if (distance[i] < smallest)
			{
				smallest = distance[i];
				index  = i;
			}
			else if (distance[i] == smallest)
			{
				// Records that a later candidate tied with the current minimum. A tie recorded
				// before a smaller value is found can still report as ambiguous if the values
				// happen to match.
				twice = smallest;
			}
		}
		// index > 0 is required, so a tie with the first candidate as the winner is never
		// reported.
		if (twice==smallest && index > 0)
		{
			// found at least two methods having the same distance
			logger.warning(String.format("Found ambiguous methods, that is two methods having the same distance from the parameter types '%s'! Choosing arbitrarily the method '%s'.", Arrays.toString(parameterTypes), methods[index]));
		}

		// choose the smallest method or return null, if nothing found
		return (index > -1) ? methods[index] : null;
	}
	
	public static class DefaultNameResolution implements NameResolution
	{
		@Override
		public String getHierarchicalInstanceName(String componentType, String simpleName)
		{
			// Example: ("C", "I1") gives "/C/I1". The result is interned through StringTools.
			StringBuilder ret = new StringBuilder(2 + componentType.length() + simpleName.length());
			ret.append('/');
			ret.append(componentType);
			ret.append('/');
			ret.append(simpleName);
			return StringTools.intern(ret.toString());
		}

		@Override
		public String getSimpleInstanceName(String instanceName)
		{
			return getNames(instanceName).getSecond();
		}

		@Override
		public String getComponentType(String instanceName)
		{
			return getNames(instanceName).getFirst();
		}

		@Override
		public Pair<String, String> getNames(String instanceName)
		{
			// "/C/I1" splits into ["", "C", "I1"]. Names without a leading slash or with fewer
			// than two parts are rejected. Extra parts after the simple name are ignored.
			String[] names = instanceName.split("/");
			if (names.length < 3)
			{
				String msg = String.format("The string '%s' is not a valid hierarchical instance name, check your configuration.", instanceName);
				throw new IllegalArgumentException(msg);
			}
			return new Pair<String, String>(names[1], names[2]);
		}

		@Override
		public String getFormattedSignature(Class<?>[] parameterTypes)
		{
			// Example: (String, Integer) gives "(String,Integer)". An empty array gives "()".
			StringBuilder signature = new StringBuilder("(");
			for (Class<?> parameterType : parameterTypes)
			{
				signature.append(parameterType.getSimpleName());
				signature.append(",");
			}
			// remove the trailing separator
			if (parameterTypes.length > 0)
				signature.delete(signature.length() - 1, signature.length());
			signature.append(")");
			return signature.toString();
		}
	}
}
