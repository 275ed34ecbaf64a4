/*
 * Manages component plugins on top of AbstractRegistry: a using component instance may load
 * instances of the component types it declares as plugin types. renewConfiguration rebuilds all
 * plugin maps from the configuration. readMetaConfiguration adds plugin instances described by
 * classpath properties files, and builds a class loader over a type's PluginClassPath for runtime
 * plugins. The getConfiguredPlugin variants then resolve a plugin by type and instance name,
 * loading runtime plugins lazily through prepareRuntimePlugin, and create it by reflection.
 * Singletons are cached per using instance, and creation is serialised by a per-using-instance
 * lock. The nested ConfigurationValidator checks the plugin-related keys of a configuration.
 */
package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * This abstract {@link AbstractRegistry} contains common functionalities to all plugin based
 * registries.
 */
@ConfigurationDescription(
        properties =
        {
                @Property(
                        name = "Instances.<ComponentTypeName>",
                        description = "The PluginRegistry extends the semantic of the comma-separated"
                                + " list as follows:\n" + "The first declared instance is the"
                                + " default instacne of the corresponding component type.\n"
                                + "If the list is empty, an implicit (default) instance will exist having"
                                + " the same name as the component type, e. g. \"C.C\". This is called the"
                                + " anonymous instance.\n" + "One element of the list but not the first one can"
                                + " be \"*\". This enables" + "dynamic and runtime instances for this component"
                                + " type. Dynamic plugins are declared by separate configuration files being"
                                + " somewhere in the classpath of" + "this PluginRegistry. The name of the"
                                + " configuration files are the name of the corresponding component/plugin type."
                                + " The configurations contain the same information as a plugin configuration read"
                                + " by this PluginRegistry. ",
                        documentationOnly = true),

                @Property(
                        name = "<InstanceOrComponentTypeName>.PluginTypes",
                        description =
                        "A list of "
                                + "comma-separated component type names that declares these component types as plugin"
                                + " types for the specified component instance or component type. This means, the"
                                + " component instance or all instances of this"
                                + "component type are able to load load and use plugins of the listed component types."
                                + " For instance \"I1.PluginTypes = PT1, PT2, PT3\" declares"
                                + " \"I1\" as able to load and use instances of the component types \"PT1\", \"PT2\""
                                + " and \"PT3\". This can also be \"C.PluginTypes = PT1, PT2, PT3\"",
                        documentationOnly = true),

                @Property(
                        name = "<ComponentTypeName>.PluginClassPath",
                        description =
                        "A classpath "
                                + "(separated by \";\") which is the classpath of the specified plugin type. This"
                                + " classpaths is used to search for runtime plugin instances"
                                + " (or rather their configurations).",
                        documentationOnly = true),

                @Property(
                        name = "<InstanceName>.ClassPath",
                        description = "A classpath (separated by \";\") which is the classpath of the"
                                + " specified runtime plugin instance.",
                        documentationOnly = true) },
        validator = PluginRegistry.ConfigurationValidator.class)
public abstract class PluginRegistry extends AbstractRegistry
{
    // Maps each component type name to the hierarchical name of its default instance: the first
    // entry of its Instances list, or the anonymous instance named after the type.
    protected Map<String, String> defaultInstances;

    // Maps a using component instance name to the union of plugin type names declared for that
    // instance and for its component type; a using instance with no such declaration has no entry.
    protected Map<String, Set<String>> declaredPluginTypes;
    // Maps a plugin type name to the simple names of its known instances, gathered from Instances
    // lists and from classpath properties files; entries from different using instances are merged
    // into one set.
    protected Map<String, Set<String>> pluginInstances;
    // Maps the hierarchical name of a plugin found in a classpath properties file to the whole
    // configuration of that file, which is shared by every instance the file declares.
    protected Map<String, Configuration> dynamicPlugins;
    // Maps a plugin type name to a loader over its PluginClassPath; a type is present here exactly
    // when it can serve runtime plugin instances, and the loader is used only to locate instance
    // files.
    protected Map<String, URLClassLoader> runtimePluginTypeCLs;
    // Maps the hierarchical name of a prepared runtime plugin to the class loader and
    // configuration used to instantiate it; filled lazily by prepareRuntimePlugin.
    protected Map<String, Pair<ClassLoader, Configuration>> runtimePlugins;
    // Maps a using instance name to its created singleton plugins, keyed by hierarchical plugin
    // name, so a singleton is shared per using instance rather than across the registry.
    protected Map<String, Map<String, Object>> singletonPlugins;

    // Maps a using instance name to the lock that serialises plugin creation for it; an entry
    // exists only while some thread holds or is acquiring that lock.
    private Map<String, Lock> creationLock;

    // Builds the loader inside AccessController.doPrivileged, so that loader creation runs with
    // this registry's own permissions rather than those of its callers.
    protected final class URLClassloaderPrivilegedAction
            implements
            PrivilegedAction<URLClassLoader>
    {
        private final URL[] urlClassPaths;
        private final boolean hasParent;
        private final boolean preferOwn;

        /**
         * Creates a {@link PrivilegedAction} for creating an appropriate {@link URLClassLoader}.
         * 
         * @param urlClassPaths
         *            the classpaths
         * @param hasParent
         *            set to <code>true</code> if the loaders parent should be the loader which has
         *            loaded the class of this registry. Set to <code>false</code> if
         *            the parent should be the bootstrap class loader, i.e. <code>null</code>.
         * @param preferOwn
         *            set to <code>true</code> if the own resource should be preferred over the
         *            parents. Set to <code>false</code> if the parent loader is preferred. This
         *            must always be <code>false</code> if hasParent is <code>false</code>.
         */
        protected URLClassloaderPrivilegedAction(
                URL[] urlClassPaths, boolean hasParent, boolean preferOwn)
        {
            this.urlClassPaths = urlClassPaths;
            this.hasParent = hasParent;
            this.preferOwn = preferOwn;

        }

        /**
         * With a parent, the loader delegates to the loader of the concrete registry class, and
         * OwnResFirstClassLoader is chosen when the plugin's own classes and resources must win;
         * without a parent, only the bootstrap classes are visible beyond the given URLs.
         */
        @Override
        public URLClassLoader run()
        {
            URLClassLoader ret;

            if (hasParent)
            {
                ClassLoader parent = PluginRegistry.this.getClass().getClassLoader();

                if (preferOwn)
                {
                    ret = new OwnResFirstClassLoader(urlClassPaths, parent);
                }
                else
                {
                    ret = new URLClassLoader(urlClassPaths, parent);
                }
            }
            else
            {
                // The null parent is used for the per-type loaders, which only serve to look up
                // configuration files and report their URLs.
                ret = new URLClassLoader(urlClassPaths, null);
            }

            return ret;
        }
    }

    protected PluginRegistry(
            UrlConfigurationManager confMgr, Configuration configuration, Registry registry)
            throws ConfigurationException
    {
        super(confMgr, configuration, registry);
    }

    // Every plugin map is replaced here, so a renewed configuration discards all previously
    // discovered plugins, prepared runtime plugins, cached singletons and creation locks. The maps
    // are created before delegating to the base class so they already exist if overridden hooks
    // such as readMetaConfiguration run during that call.
    @Override
    protected void renewConfiguration(Configuration conf) throws ConfigurationException
    {
        this.dynamicPlugins = new HashMap<>();
        this.runtimePluginTypeCLs = new HashMap<>();
        this.runtimePlugins = new HashMap<>();
        this.defaultInstances = new HashMap<>();
        this.declaredPluginTypes = new HashMap<>();
        this.pluginInstances = new HashMap<>();
        this.singletonPlugins = Collections.synchronizedMap(new HashMap<>());
        this.creationLock = new HashMap<>();
        this.creationLock = Collections.synchronizedMap(this.creationLock);

        super.renewConfiguration(conf);
        // Both readers run only after the base class has processed the configuration, because they
        // iterate componentInterfaces and declaredInstances; readDeclaredPlugins may then remove
        // entries from declaredInstances.
        readDefaultInstances(conf);
        readDeclaredPlugins(conf);
    }

    // For each component type, records one default instance. With no Instances value the anonymous
    // instance is used, e.g. type "PT1" gets getHierarchicalInstanceName("PT1", "PT1"); with
    // "Instances.PT1 = A, B" the default is the hierarchical name of "A".
    private void readDefaultInstances(Configuration conf) throws ConfigurationException
    {
        for (String componentType : this.componentInterfaces.keySet())
        {
            String key = String.format("%s.%s", "Instances",
                    componentType);
            String hierarchicalInstanceName;

            if (!ConfigurationTools.propertyValuePresent(conf, key))
            {
                hierarchicalInstanceName = getHierarchicalInstanceName(componentType,
                        componentType);
            }
            else
            {
                List<String> instances = ConfigurationTools.getList(conf, key);

                String defInstance = instances.get(0);

                // The first entry must be a real named instance: "Instances.PT1 = *, A" is
                // rejected, because "*" only enables runtime instances and cannot name a default.
                if (!ConfigurationTools.stringValid(defInstance) || "*".equals(defInstance))
                {
                    String msg = "'%s' is not a valid default instance for the component type '%s'."
                            + " Please provide a valid named instance as first instance in the list '%s'.";
                    msg = String.format(msg, defInstance, componentType, key);
                    throw new ConfigurationException(msg);
                }

                hierarchicalInstanceName =
                        getHierarchicalInstanceName(componentType, defInstance);
            }

            this.defaultInstances.put(componentType, hierarchicalInstanceName);
            if (this.logger.isLoggable(Level.FINER))
            {
                this.logger.finer(String.format("'%1$s' is a default instance.",
                        hierarchicalInstanceName));
            }
        }
    }

    // Fills declaredPluginTypes and pluginInstances from the Instances lists of every plugin type
    // some declared instance uses. An anonymous plugin instance that has no implementation class,
    // is not yet instantiated and has no Instances list is dropped from declaredInstances, so it
    // cannot be requested as a declared plugin.
    private void readDeclaredPlugins(Configuration conf) throws ConfigurationException
    {
        Set<String> undeclaredPlugins = new HashSet<>();

        for (String usingInstance : this.declaredInstances.keySet())
        {
            InstanceInformation instanceInformation = super.getInstanceInformation(usingInstance);

            // check declared plugin types of this component instance
            Set<String> pluginTypes =
                    getDeclaredPluginTypes(usingInstance, instanceInformation.componentType, conf);

            if (pluginTypes != null)
            {
                // this component instance declares plugin types
                this.declaredPluginTypes.put(usingInstance, pluginTypes);
                if (this.logger.isLoggable(Level.FINER))
                {
                    this.logger.finer(String.format("'%1$s' has plugin types declared: %2$s.",
                            usingInstance, pluginTypes));
                }

                // check the declared instances of those plugin types
                for (String pluginTypeName : pluginTypes)
                {
                    // A null result means the plugin type has no Instances value at all, which
                    // differs from an empty set produced by a list holding only "*".
                    Set<String> instances = getDeclaredPluginInstances(pluginTypeName, this.configuration);

                    if (instances != null)
                    {
                        // computeIfAbsent merges the instance names when several using instances
                        // share the same plugin type, instead of one user's set replacing
                        // another's.
                        this.pluginInstances.computeIfAbsent(pluginTypeName, k -> new HashSet<>()).addAll(instances);
                    }
                    else
                    {
                        String anonymousInst =
                                getHierarchicalInstanceName(pluginTypeName, pluginTypeName);
                        InstanceInformation instInf = this.declaredInstances.get(anonymousInst);
                        if (instInf != null && !instInf.isInstantiated()
                                && !StringTools.hasValue(instInf.getImplementationClass()))
                        {
                            // Collected in a set, so a type used by many instances is queued once;
                            // removal waits until the loop over declaredInstances.keySet() ends,
                            // because removing from a map while iterating its key set breaks the
                            // iteration for the standard map types.
                            undeclaredPlugins.add(anonymousInst);
                        }
                    }
                }
            }
        }

        // remove anonymous plugin instances that have no implementation declared
        for (String undeclaredPlugin : undeclaredPlugins)
        {
            this.declaredInstances.remove(undeclaredPlugin);
        }

    }

    // Unions the plugin types declared under the instance's simple name and under its component
    // type. For "I1.PluginTypes = PT1" and "C.PluginTypes = PT2" on an instance I1 of type C, the
    // result is {PT1, PT2}; it stays null only when neither key has a value, and a name not
    // registered in componentInterfaces aborts with an exception.
    private Set<String> getDeclaredPluginTypes(
            String usingInstanceName, String usingComponentType, Configuration conf)
            throws ConfigurationException
    {
        Set<String> ret = null;

        String key = String.format("%s.%s", getSimpleInstanceName(usingInstanceName),
                "PluginTypes");

        if (ConfigurationTools.propertyValuePresent(conf, key))
        {
            List<String> pluginTypeNames = ConfigurationTools.getList(conf, key);
            ret = new HashSet<>();

            for (String pluginTypeName : pluginTypeNames)
            {
                // check if the plugin type is declared as component type
                if (this.componentInterfaces.containsKey(pluginTypeName))
                {
                    ret.add(pluginTypeName);
                }
                else
                {
                    String msg = "The component instance %s defines a plugin type '%s',"
                            + " but the plugin type has not been declared as component.";
                    msg = String.format(msg, usingInstanceName, pluginTypeName);
                    throw new ConfigurationException(msg);
                }
            }
        }

        // The component type key is read even when the instance key matched, so type-wide plugin
        // types always add to the instance-specific ones.
        key = String.format("%s.%s", usingComponentType, "PluginTypes");

        if (ConfigurationTools.propertyValuePresent(conf, key))
        {
            List<String> pluginTypeNames = ConfigurationTools.getList(conf, key);

            if (ret == null)
                ret = new HashSet<>();

            for (String pluginTypeName : pluginTypeNames)
            {
                // check if the plugin type is declared as component type
                if (this.componentInterfaces.containsKey(pluginTypeName))
                {
                    ret.add(pluginTypeName);
                }
                else
                {
                    String msg = "The component type %s defines a plugin type '%s',"
                            + " but the plugin type has not been declared as component.";
                    msg = String.format(msg, usingComponentType, pluginTypeName);
                    throw new ConfigurationException(msg);
                }
            }
        }

        return ret;
    }

    // Returns the named instances of a plugin type, or null if its Instances key has no value.
    // Null entries and "*" are skipped, so "Instances.PT1 = A, *" yields {A} and "Instances.PT1 =
    // *" yields an empty set.
    private Set<String> getDeclaredPluginInstances(String pluginTypeName, Configuration conf)
            {
        Set<String> ret = null;
        String key = String.format("%s.%s", "Instances",
                pluginTypeName);

        if (ConfigurationTools.propertyValuePresent(conf, key))
        {
            List<String> pluginInstNames = ConfigurationTools.getList(conf, key);
            ret = new HashSet<>();

            for (String pluginInstName : pluginInstNames)
            {
                if (pluginInstName != null && !"*".equals(pluginInstName))
                {
                    ret.add(pluginInstName);
                }
            }
        }
        return ret;
    }

    // Looks up every resource called "<type>.properties" visible to the registry's class loader,
    // possibly one per jar, and registers each instance declared in them. Then builds the per-type
    // runtime loader from "<type>.PluginClassPath". The type is rejected only if it has neither
    // classpath URLs nor any instance found in such files.
    @Override
    protected void readMetaConfiguration(Configuration registryConfiguration, String componentType)
            throws ConfigurationException
    {
        ClassLoader ourCl = getClass().getClassLoader();
        String typeFile = String.format("%s%s", componentType, ".properties");
        boolean foundInst = false;

        try
        {
            Enumeration<URL> urls = ourCl.getResources(typeFile);

            // collect all dynamic plugin instances for this plugin type
            while (urls.hasMoreElements())
            {
                URL url = urls.nextElement();
                PropertiesConfiguration props;

                try
                {
                    // A file that cannot be opened or parsed is replaced by an empty
                    // configuration, so it declares no instances but does not stop the scan of the
                    // remaining URLs.
                    props = ConfigurationTools.newPropertiesConfiguration(url, url.openStream());
                }
                catch (IOException ioe)
                {
                    String msg = "Could not open stream to load meta configuration for a plugin instance of type"
                            + " '%1$s' from '%2$s'. Ignoring this configuration.";
                    msg = String.format(msg, componentType, url);
                    this.logger.log(Level.WARNING, msg, ioe);

                    props = ConfigurationTools.newPropertiesConfiguration();

                }
                catch (org.apache.commons.configuration2.ex.ConfigurationException ce)
                {
                    String msg = "Could not load meta configuration for a plugin instance of type"
                            + " '%1$s' from '%2$s. Ignoring this configuration.";
                    msg = String.format(msg, componentType, url);
                    this.logger.log(Level.WARNING, msg, ce);

                    props = ConfigurationTools.newPropertiesConfiguration();
                }

                Configuration instConf = this.configurationManager.initConfiguration(props);

                final String impl = ".Implementation";
                Iterator<String> confKeys = instConf.getKeys();
                while (confKeys.hasNext())
                {
                    String key = confKeys.next();
                    // Each key of the form "<name>.Implementation" declares one instance; for
                    // "P1.Implementation" the suffix of 15 characters is cut off, leaving "P1".
                    if (key.endsWith(impl))
                    {
                        String instName = key.substring(0, key.length() - impl.length());
                        super.readMetaConfiguration(instConf, componentType, instName);

                        Set<String> plugInsts;
                        if (this.pluginInstances.containsKey(componentType))
                        {
                            plugInsts = this.pluginInstances.get(componentType);
                        }
                        else
                        {
                            plugInsts = new HashSet<>();
                            this.pluginInstances.put(componentType, plugInsts);
                        }
                        plugInsts.add(instName);

                        // get the declared instance name that is used to register in
                        // declared instances (hierarchical name for simple instance names)
                        instName = getHierarchicalInstanceName(componentType, instName);

                        // save this configuration
                        this.dynamicPlugins.put(instName, instConf);
                        // foundInst only records whether at least one classpath instance exists;
                        // the check after the loop depends on it.
                        foundInst = true;
                    }
                }
            }
        }
        catch (IOException ioe)
        {
            // A failure of getResources is logged only when INFO is enabled and leaves foundInst
            // as it was, so the classpath check below still runs.
            if (this.logger.isLoggable(Level.INFO))
            {
                String msg = "There have been problems finding plugin instance configurations"
                        + " ('%1$s') for plugin type '%2$s'. Ignoring dynamic plugin instances"
                        + " for this plugin type.";
                msg = String.format(msg, typeFile, componentType);
                this.logger.log(Level.INFO, msg, ioe);
            }
        }

        // if there are runtime plugin instances, there need to be a class path for them
        // at this plugin type
        String key = String.format("%s.%s", componentType,
                "PluginClassPath");

        List<String> classPathString = ConfigurationTools.getList(registryConfiguration, key);
        StringTools.splitClasspath(classPathString);
        URL[] pathPropertyToURLs = FileTools.pathPropertyToURLs(classPathString, this.logger);

        // No URLs combined with no classpath instances aborts the configuration; with classpath
        // instances only, no runtime loader is registered and runtime requests for this type fail
        // as undeclared.
        if (pathPropertyToURLs.length < 1)
        {
            if (!foundInst)
            {
                // fail since a plugin type seems to have declared runtime plugin instances,
                // but neither a plugin type classpath (this configuration) or any plugin instance
                String msg = "The plugin type '%1$s' has declared runtime plugin instances, but it does not"
                        + " have declared a classpath for it ('%1$s.%2$s')."
                        + " Also there are no appropriate plugin instances found in the current classpath.";
                msg = String.format(msg, componentType, "PluginClassPath");
                throw new ConfigurationException(msg);
            }
        }
        else
        {
            // The type loader has no parent (false, false), so its lookups of instance files see
            // only the plugin type classpath and bootstrap resources.
            URLClassLoader classLoader = AccessController
                    .doPrivileged(new URLClassloaderPrivilegedAction(pathPropertyToURLs, false, false));

            this.runtimePluginTypeCLs.put(componentType, classLoader);
        }
    }

    // Requests a named plugin instance with no extra constructor arguments; the session is marked
    // active around the delegate call, which marks it again itself.
    protected <T> T getConfiguredPlugin(
            SessionToken session, String usingInstanceName, Object usingInstance,
            String pluginTypeName, Class<T> componentType, String pluginInstanceName)
            throws ConfigurationException
    {
        super.sessionActive(session);
        try
        {
            return getConfiguredPlugin(session, usingInstanceName, usingInstance, pluginTypeName, componentType, pluginInstanceName,
                    new Class<?>[0], new Object[0]);
        }
        finally
        {
            super.sessionFinished(session);
        }
    }

    // Requests the default instance of the plugin type. The stored hierarchical default is reduced
    // to its simple name because the delegate rebuilds the hierarchical name from type and simple
    // name; e.g. the default "A" of "PT1" is looked up as getHierarchicalInstanceName("PT1", "A").
    protected <T> T getConfiguredPlugin(
            SessionToken session, String usingInstanceName, Object usingInstance,
            String pluginTypeName, Class<T> componentType) throws ConfigurationException
    {
        super.sessionActive(session);
        try
        {
            // A plugin type that is not a registered component type has no default and produces a
            // ConfigurationException.
            String instanceName = this.defaultInstances.get(pluginTypeName);

            if (instanceName == null)
            {
                String msg = "No default instance declared for plugin type '%1$s'.";
                throw new ConfigurationException(String.format(msg, pluginTypeName));
            }
            else
            {
                String pluginInstance = getSimpleInstanceName(instanceName);
                return getConfiguredPlugin(session, usingInstanceName, usingInstance, pluginTypeName, componentType, pluginInstance,
                        new Class<?>[0], new Object[0]);
            }
        }
        finally
        {
            super.sessionFinished(session);
        }
    }

    // Creates or fetches every known instance of the plugin type for the using instance, keyed by
    // simple instance name. An undeclared plugin type or a type without known instances returns an
    // immutable empty map rather than failing; a single failing instance aborts the whole call.
    protected <T> Map<String, T> getConfiguredPlugins(
            SessionToken session, String usingInstanceName, Object usingInstance,
            String pluginTypeName, Class<T> componentType) throws ConfigurationException
    {
        ArgChecks.notEmpty(usingInstanceName, "usingInstanceName");
        ArgChecks.notNull(usingInstance, "usingInstance");
        ArgChecks.notEmpty(pluginTypeName, "pluginTypeName");

        super.sessionActive(session);
        try
        {
            Map<String, T> ret;
            Set<String> pluginTypes = this.declaredPluginTypes.get(usingInstanceName);
            if ((pluginTypes != null) && pluginTypes.contains(pluginTypeName))
            {
                Set<String> plugInsts = this.pluginInstances.get(pluginTypeName);
                if (plugInsts != null && plugInsts.size() > 0)
                {
                    ret = new HashMap<>(plugInsts.size());
                    for (String plugin : plugInsts)
                    {
                        // Each entry goes through the single-instance variant, so singleton
                        // caching and locking apply per instance exactly as for direct requests.
                        ret.put(plugin, getConfiguredPlugin(session, usingInstanceName, usingInstance, pluginTypeName, componentType, plugin));
                    }
                }
                else
                {
                    ret = Collections.emptyMap();
                }
            }
            else
            {
                // no plugin types declared for this component
                ret = Collections.emptyMap();
            }
            return ret;
        }
        finally
        {
            super.sessionFinished(session);
        }
    }

    // Resolves and creates one plugin for a using instance, appending the given extra constructor
    // parameter types and values after the fixed leading ones. The plugin type must be declared
    // for the using instance. The instance must be declared, come from a classpath file, or be
    // preparable as a runtime plugin. additionalParameterTypes and additionalParameterValues must
    // have the same length, because the value array is sized from the type array.
    protected <T> T getConfiguredPlugin(
            SessionToken session, String usingInstanceName, Object usingInstance,
            String pluginTypeName, Class<T> componentType, String pluginInstanceName,
            Class<?>[] additionalParameterTypes, Object[] additionalParameterValues)
                    throws ConfigurationException
    {
        super.sessionActive(session);
        try
        {
            T ret;
            Set<String> pluginTypes = this.declaredPluginTypes.get(usingInstanceName);
            String hierachicalPluginName = getHierarchicalInstanceName(pluginTypeName, pluginInstanceName);

            if (pluginTypes == null)
            {
                String msg = "No plugin types declared for the component instance '%1$s' or its type.";
                throw new ConfigurationException(String.format(msg, usingInstanceName));
            }
            else if (!pluginTypes.contains(pluginTypeName))
            {
                String msg = "The plugin type '%1$s' is not declared for the component instance '%2$s' or its type.";
                throw new ConfigurationException(String.format(msg, pluginTypeName, usingInstanceName));
            }
            else if (!this.declaredInstances.containsKey(hierachicalPluginName)
                    && !this.dynamicPlugins.containsKey(hierachicalPluginName))
            {
                if (!this.runtimePluginTypeCLs.containsKey(pluginTypeName))
                {
                    String msg = "The requested plugin instance '%1$s' of type '%2$s' is not declared.";
                    throw new ConfigurationException(String.format(msg, pluginInstanceName, pluginTypeName));
                }
                else
                {
                    prepareRuntimePlugin(pluginTypeName, pluginInstanceName);
                }
            }

            // get instantiation mode
            InstantiationMode instMode = this.declaredInstances.get(hierachicalPluginName).instantiationMode;

            boolean isSingleton = (instMode == InstantiationMode.SINGLETON);
            Lock singletonLock = null;

            // we need to lock the following for synchronization

            // for singletons: only the requesting object is allowed to generate a new
            // plugin, thus we sync on usingInstanceName
            // for non singletons: there are no restrictions, thus concurrent queries
            // for non singletons, however, we need to synchronize the access to
            // creationLock itself (see below)
            synchronized (this.creationLock)
            {
                // Finding or creating the lock is done while holding the map's monitor, so two
                // threads arriving together for the same using instance obtain the same lock
                // object.
                singletonLock = this.creationLock.get(usingInstanceName);

                if (singletonLock == null)
                {
                    singletonLock = new ReentrantLock();
                    this.creationLock.put(usingInstanceName, singletonLock);
                }
            }

            // we get the lock from the HashMap and lock it, multiple toplevel threads
            // will need to wait here
            singletonLock.lock();
            // After acquiring, the thread checks that its lock is still the one mapped; a previous
            // holder may have removed it on leaving, and continuing with a retired lock would let
            // this thread run alongside a thread using the fresh one.
            while (this.creationLock.get(usingInstanceName) != singletonLock)
            {
                // the lock was retired while waiting, so continue with the current one
                singletonLock.unlock();
                singletonLock = this.creationLock.computeIfAbsent(usingInstanceName, k -> new ReentrantLock());
                singletonLock.lock();
            }
            try
            {
                Map<String, Object> loadedSingletons;

                if (isSingleton)
                {
                    loadedSingletons = this.singletonPlugins.get(usingInstanceName);
                    if (loadedSingletons == null)
                    {
                        loadedSingletons = new HashMap<>();
                        this.singletonPlugins.put(usingInstanceName, loadedSingletons);
                    }
                }
                else
                {
                    // Non-singletons use an empty map, so the cache lookup below never matches and
                    // nothing is stored for them.
                    loadedSingletons = Collections.emptyMap();
                }

                // Three sources in order: a cached singleton for this using instance, then a
                // classpath or runtime plugin created with its own loader and configuration, then
                // a declared instance created through the base class.
                if (loadedSingletons.containsKey(hierachicalPluginName))
                {
                    // Singleton Plugin already here
                    ret = componentType.cast(loadedSingletons.get(hierachicalPluginName));
                }
                else if (this.dynamicPlugins.containsKey(hierachicalPluginName)
                        || this.runtimePlugins.containsKey(hierachicalPluginName))
                {
                    // this is a Plugin from classpath or a runtime plugin
                    // (the PluginType has declared a classpath for runtime plugins)
                    ClassLoader cl;
                    Configuration conf;

                    // Classpath plugins are loaded by the registry's own loader; runtime plugins
                    // use the loader that prepareRuntimePlugin stored with their configuration.
                    if (this.dynamicPlugins.containsKey(hierachicalPluginName))
                    {
                        cl = getClass().getClassLoader();
                        conf = this.dynamicPlugins.get(hierachicalPluginName);
                    }
                    else
                    {
                        Pair<ClassLoader, Configuration> pair = this.runtimePlugins
                                .get(hierachicalPluginName);
                        cl = pair.getFirst();
                        conf = pair.getSecond();
                    }

                    // The constructor signature is (Configuration, using instance class,
                    // extras...); with one extra String the types become {Configuration.class,
                    // usingInstance.getClass(), String.class}.
                    Class<?>[] parameterTypes = new Class<?>[additionalParameterTypes.length + 2];
                    parameterTypes[0] = Configuration.class;
                    parameterTypes[1] = usingInstance.getClass();
                    System.arraycopy(additionalParameterTypes, 0, parameterTypes, 2,
                            additionalParameterTypes.length);

                    Object[] parameterValues = new Object[additionalParameterTypes.length + 2];
                    parameterValues[0] = conf;
                    parameterValues[1] = usingInstance;
                    System.arraycopy(additionalParameterValues, 0, parameterValues, 2,
                            additionalParameterValues.length);

                    // singletons are created as multiple instances since the creation is
                    // already mutually exclusive due to the lock
                    instMode = isSingleton ? InstantiationMode.MULTIPLE : instMode;

                    ret = getArbitrarilyNamedObject(hierachicalPluginName, conf, componentType, cl,
                            parameterTypes, parameterValues, instMode);

                    if (isSingleton)
                    {
                        // for singletons: sync is done because of lock and unlock
                        loadedSingletons.put(hierachicalPluginName, ret);
                    }
                }
                else
                {
                    // declared plugin instance, created with the using instance as first
                    // constructor parameter
                    Class<?>[] parameterTypes = new Class<?>[additionalParameterTypes.length + 1];
                    // Declared plugins are constructed with (using instance class, extras...),
                    // without a Configuration parameter; with one extra String the types become
                    // {usingInstance.getClass(), String.class}.
                    parameterTypes[0] = usingInstance.getClass();
                    System.arraycopy(additionalParameterTypes, 0, parameterTypes, 1,
                            additionalParameterTypes.length);

                    Object[] parameterValues = new Object[additionalParameterTypes.length + 1];
                    parameterValues[0] = usingInstance;
                    System.arraycopy(additionalParameterValues, 0, parameterValues, 1,
                            additionalParameterValues.length);

                    // singletons are created as multiple instances since the creation is
                    // already mutually exclusive due to the lock
                    instMode = isSingleton ? InstantiationMode.MULTIPLE : instMode;

                    ret = getObjectForInstanceName(hierachicalPluginName, componentType, parameterTypes,
                            parameterValues, instMode);

                    if (isSingleton)
                    {
                        // for singletons: sync is done because of lock and unlock
                        loadedSingletons.put(hierachicalPluginName, ret);
                    }
                }
            }
            finally
            {
                // singletonLock cannot be null here !

                // The lock entry for the using instance is removed when the outermost holder
                // leaves, so a later request creates a fresh lock. Threads still waiting on the
                // old lock notice it is no longer current and switch to the current one.
                if (((ReentrantLock) singletonLock).getHoldCount() == 1)
                {
                    // A hold count of 1 marks the outermost acquisition by this thread; nested
                    // requests on the same thread, e.g. from within a plugin constructor, keep the
                    // entry. The two-argument remove only drops the entry while it still maps to
                    // this lock.
                    this.creationLock.remove(usingInstanceName, singletonLock);
                }
                singletonLock.unlock();
            }

            return ret;
        }
        finally
        {
            super.sessionFinished(session);
        }
    }

    // Loads a runtime plugin in three steps and stores its loader and configuration in
    // runtimePlugins. For type "PT1" and instance "P1" it first looks for "P1.properties" on the
    // type classpath. Failing that, it builds a plugin loader from the type classpath extended by
    // "P1" and looks there for "PT1.properties". Step 3 then picks the instance classpath and
    // final configuration. Precondition: the type has an entry in runtimePluginTypeCLs.
    protected void prepareRuntimePlugin(String typeName, String instanceName)
            throws ConfigurationException
    {
        Configuration pluginConf;
        String hierachicalPluginName = getHierarchicalInstanceName(typeName, instanceName);

        URLClassLoader typeLoader = this.runtimePluginTypeCLs.get(typeName);

        URLClassLoader pluginLoader = null;

        // check if a file with the instance name can be found in the type classpath
        URL[] typeClasspath = typeLoader.getURLs();
        String instFile = String.format("%s%s",
                instanceName, ".properties");
        String typeFile = String.format("%s%s",
                typeName, ".properties");

        InputStream confStream = null;

        // step 1, try to find a configuration described by the instance name
        try
        {
            // ok, try the configurations for the type itself, maybe
            // the plugin is defined there using the plugin instance name
            confStream = typeLoader.getResourceAsStream(instFile);

            // When this branch runs, the loader created here is also the final plugin loader, so
            // step 3 is skipped.
            if (null == confStream)
            {
                // second place: the type classpath extended by the plugin instance name
                pluginLoader = createPluginLoader(instanceName, typeClasspath);

                confStream = pluginLoader.getResourceAsStream(typeFile);
            }

            // Reaching here means the plugin loader was created above, so the message can list its
            // URLs.
            if (null == confStream)
            {
                // no configuration found at all
                String msg = "The runtime plugin instance '%1$s' has neither a configuration file ('%2$s')"
                        + " in the plugin type classpath ('%4$s') nor a corresponding one ('%3$s')"
                        + " in the plugin classpath ('%5$s'). This configuration file is mandatory.";

                msg = String.format(msg, hierachicalPluginName, instFile, typeFile,
                        Arrays.toString(typeClasspath), Arrays.toString(pluginLoader.getURLs()));
                throw new ConfigurationException(msg);
            }

            try
            {
                // The stream is parsed into the meta configuration, which the base class reads in
                // step 2; a parse failure aborts preparation with the file name in the message.
                pluginConf = this.configurationManager
                        .initConfiguration(ConfigurationTools.newPropertiesConfiguration(confStream));
            }
            catch (org.apache.commons.configuration2.ex.ConfigurationException ce)
            {
                String msg = "The meta configuration for the plugin instance '%1$s' of type '%2$s'"
                        + " could not be loaded (%3$s).";
                msg = String.format(msg, instanceName, typeName, instFile);
                throw new ConfigurationException(msg, ce);
            }
        }
        finally
        {
            try
            {
                if (confStream != null)
                    confStream.close();
            }
            catch (IOException e)
            {
                // ignored
            }
        }

        // Step 2, read the meta configuration
        super.readMetaConfiguration(pluginConf, typeName, instanceName);

        // step 3, read the configuration file from the instance class path, if any
        if (pluginLoader == null)
        {
            // Step 3 only runs when the meta configuration came from the type classpath.
            // "P1.ClassPath" then names the instance classpath, loaded with the registry loader as
            // parent and own resources first.
            String key = String.format("%s.%s", instanceName,
                    "ClassPath");
            List<String> classPathString = ConfigurationTools.getList(pluginConf, key);
            StringTools.splitClasspath(classPathString);

            URL[] pathPropertyToURLs = FileTools.pathPropertyToURLs(classPathString, this.logger);
            if (pathPropertyToURLs.length > 0)
            {
                pluginLoader = AccessController
                        .doPrivileged(new URLClassloaderPrivilegedAction(pathPropertyToURLs, true, true));
            }
            else
            {
                if (this.logger.isLoggable(Level.INFO))
                {
                    String msg = "The meta configuration of the plugin instance '%1$s' of type"
                            + " '%2$s' does not provide a special class path. The class path of"
                            + " the plugin type appended by the plugin instance name will be used:"
                            + " %3$s";
                    msg = String.format(msg, instanceName, typeName, Arrays.toString(typeClasspath));
                    this.logger.info(msg);
                }

                // Without an instance classpath, the same derived loader as in step 1 is built
                // from the type classpath and the instance name.
                pluginLoader = createPluginLoader(instanceName, typeLoader.getURLs());
            }

            try
            {
                // If the plugin loader holds "<type>.properties", its content replaces the meta
                // configuration as the configuration used for instantiation; otherwise the meta
                // configuration from step 1 is what gets stored.
                confStream = pluginLoader.getResourceAsStream(typeFile);

                if (confStream != null)
                {
                    try
                    {
                        pluginConf = this.configurationManager.initConfiguration(
                                ConfigurationTools.newPropertiesConfiguration(confStream));
                    }
                    catch (org.apache.commons.configuration2.ex.ConfigurationException ce)
                    {
                        String msg = "The configuration for the instance '%1$s' of type '%2$s' could"
                                + " not be loaded.";
                        throw new ConfigurationException(String.format(msg, instanceName, typeName),
                                ce);
                    }
                }
                else if (this.logger.isLoggable(Level.INFO))
                {
                    String msg = "The runtime plugin instance '%1$s' has no configuration file ('%2$s')"
                            + " in the plugin classpath ('%3$s'). Providing an empty configuration.";
                    msg = String.format(msg, hierachicalPluginName, typeFile,
                            Arrays.toString(pluginLoader.getURLs()));
                    this.logger.info(msg);
                }
            }
            finally
            {
                try
                {
                    if (confStream != null)
                        confStream.close();
                }
                catch (IOException e)
                {
                    // ignored
                }
            }
        }

        // Storing the pair makes later requests for this name take the runtime branch of
        // getConfiguredPlugin without preparing again.
        Pair<ClassLoader, Configuration> pair = new Pair<>(pluginLoader, pluginConf);
        this.runtimePlugins.put(hierachicalPluginName, pair);
    }

    /**
     * Creates an {@link URLClassLoader} for loading a runtime plugin.
     * 
     * @param pluginInstanceName
     *            the name of the plugin instance to create the class loader for
     * @param classpaths
     *            the classpaths that are given for the plugin type
     * @return the class loader for the plugin instance
     */
    protected URLClassLoader createPluginLoader(String pluginInstanceName, URL[] classpaths)
    {
        List<URL> ret;

        // Builds the instance classpath from each type classpath entry. A jar URL gets the
        // instance name appended as a subpath. A file directory contributes the entries for
        // "<name>.jar" and for the "<name>" subdirectory. A plain file is kept as is, a path that
        // does not exist is skipped, and other protocols are passed on unchanged. The capacity of
        // twice the input length matches two groups per directory.
        if (null != classpaths && 0 < classpaths.length)
        {
            ret = new ArrayList<>(2 * classpaths.length);
            for (URL typePath : classpaths)
            {
                String pathString = typePath.toString();

                try
                {
                    String protocol = typePath.getProtocol();
                    if ("jar".equalsIgnoreCase(protocol))
                    {
                        // this classpath protocol is as follows:
                        // jar:file:/<path_to_file_with_excalamation_mark>!<resource_path>
                        // so we can simply add it with the plugin instance name as resource
                        // a bit hacky, but should work
                        pathString =
                                String.format("%s%s%c", typePath, pluginInstanceName, File.separatorChar);

                        // Resolved relative to the jar URL, so with '/' as File.separatorChar
                        // "jar:file:/p/t.jar!/plugins/" and instance "P1" give
                        // "jar:file:/p/t.jar!/plugins/P1/"; pathString is only used in log
                        // messages.
                        ret.add(new URL(typePath,
                                String.format("%s%c", pluginInstanceName, File.separatorChar)));
                    }
                    else if ("file".equalsIgnoreCase(protocol))
                    {
                        File pathFile = new File(typePath.toURI());
                        try
                        {
                            // A file URL whose path does not exist adds nothing and logs nothing.
                            if (pathFile.exists())
                            {
                                if (pathFile.isDirectory())
                                {
                                    // 1. try to find a jar
                                    File newPath = new File(pathFile,
                                            String.format("%s.jar", pluginInstanceName));
                                    URL[] newUrls =
                                            FileTools.getAllEntriesForClassPath(
                                                    newPath.toPath(), this.logger);
                                    ret.addAll(Arrays.asList(newUrls));

                                    // 2. add it in any case since this could be the classpath
                                    // of the plugin type for all plugins
                                    newPath = new File(pathFile, String.format("%s%c",
                                            pluginInstanceName, File.separatorChar));
                                    newUrls = FileTools.getAllEntriesForClassPath(
                                            newPath.toPath(), this.logger);
                                    ret.addAll(Arrays.asList(newUrls));
                                }
                                else
                                {
                                    ret.add(typePath);
                                }
                            }
                        }
                        catch (SecurityException se)
                        {
                            // might happen while trying to access a path
                            if (this.logger.isLoggable(Level.INFO))
                            {
                                String msg = "Could not access classpath '%s'"
                                        + " for plugin instance instance '%s'."
                                        + " Ignoring this classpath.";
                                this.logger.log(Level.INFO,
                                        String.format(msg, pathString, pluginInstanceName), se);
                            }
                        }
                    }
                    else
                    {
                        // <= assume it is valid to hand it over (anyway)
                        ret.add(typePath);
                    }
                }
                catch (IOException ioe)
                {
                    // Malformed or unreadable entries are logged and skipped, so one bad type path
                    // does not prevent a loader from being built from the others.
                    if (this.logger.isLoggable(Level.WARNING))
                    {
                        String msg = "Can not transform '%s'"
                                + " to a valid URL/file. Ignoring it and continuing"
                                + " adding further classpaths.";
                        this.logger.log(Level.WARNING, String.format(msg, pathString), ioe);
                    }
                }
                catch (URISyntaxException urise)
                {
                    if (this.logger.isLoggable(Level.WARNING))
                    {
                        String msg = "Can not transform the plugin type path '%s'"
                                + " to a valid URI. Ignoring it and continuing"
                                + " adding further classpaths.";
                        this.logger.log(Level.WARNING, String.format(msg, pathString), urise);
                    }
                }
            }
        }
        else
        {
            // Null or empty type classpaths still yield a loader, just one with no URLs of its
            // own, which delegates to the registry's loader.
            ret = Collections.emptyList();
        }

        // Own resources are preferred, so an instance's "<type>.properties" and classes win over
        // same-named resources visible to the registry's loader.
        URL[] urlClassPaths = ret.toArray(new URL[ret.size()]);
        return AccessController
                .doPrivileged(new URLClassloaderPrivilegedAction(urlClassPaths, true, true));
    }

    // Validation starts at validate, which scans every key ending in "PluginTypes"; each listed
    // type must be a declared component, and its Instances list must name implemented instances or
    // a permitted "*".
    public static class ConfigurationValidator
            extends
            de.bellero.adept2.base.configuration.ConfigurationValidator
    {

        /**
         * Requires a "<instance>.Implementation" key; only its presence is checked, not its value,
         * e.g. "A.Implementation" for instance "A".
         */
        protected void checkPluginDeclaration(
                Configuration configuration, String pluginType, String pluginInstance)
                throws ConfigurationException
        {
            String key = String.format("%s.%s", pluginInstance,
                    "Implementation");
            if (!ConfigurationTools.propertyPresent(configuration, key))
            {
                String msg = "No implementation for the plugin instance '%1$s'"
                        + " of type '%2$s' is in the configuration (%1$s.%3$s).";
                msg = String.format(msg, pluginInstance, pluginType,
                        "Implementation");
                throw new ConfigurationException(msg);
            }
        }

        /**
         * A "*" in a type's Instances list is only accepted together with a non-empty
         * "<type>.PluginClassPath".
         */
        protected void checkRuntimePluginDeclaration(Configuration configuration, String pluginType)
                throws ConfigurationException
        {
            String key = String.format("%s.%s", pluginType,
                    "PluginClassPath");
            if (!ConfigurationTools.propertyValuePresent(configuration, key))
            {
                String msg = "The plugin type '%1$s' has declared runtime plugin instances,"
                        + " but it does not have declared a classpath for it ('%1$s.%2$s').";
                msg = String.format(msg, pluginType, "PluginClassPath");
                throw new ConfigurationException(msg);
            }
        }

        /**
         * For "Instances.PT1 = A, *" the validator requires "A.Implementation" and a
         * PT1.PluginClassPath value. For "Instances.PT1 = *, A" it throws, because the first entry
         * names the default instance. A type without an Instances value passes.
         */
        protected void checkPluginInstances(Configuration configuration, String pluginType)
                throws ConfigurationException
        {
            String key = String.format("%s.%s", "Instances",
                    pluginType);

            if (ConfigurationTools.propertyValuePresent(configuration, key))
            {
                List<String> instances = ConfigurationTools.getList(configuration, key);
                for (String inst : instances)
                {
                    if ("*".equals(inst))
                    {
                        // runtime plugin instances allowed for this plugin type
                        checkRuntimePluginDeclaration(configuration, pluginType);

                        // checking the first instance of the declaration here, since we have
                        // all information to do it here
                        if (instances.indexOf(inst) == 0)
                        {
                            // indexOf returns the first occurrence, so this fires only when "*" is
                            // the first list entry.
                            String msg = "'%s' is not a valid default instance for the component type '%s'."
                                    + " Please provide a valid named instance as first instance in the list '%s'.";
                            msg = String.format(msg, inst, pluginType, key);
                            throw new ConfigurationException(msg);
                        }
                    }
                    else
                    {
                        checkPluginDeclaration(configuration, pluginType, inst);
                    }
                }
            }
        }

        protected void checkAllPluginTypes(Configuration configuration)
                throws ConfigurationException
        {
            Iterator<?> keys = configuration.getKeys();

            // check for matching plugin types, since there might be an error
            // by incident
            while (keys.hasNext())
            {
                // Every key ending in "PluginTypes" is inspected, both instance keys such as
                // "I1.PluginTypes" and component type keys such as "C.PluginTypes".
                String key = keys.next().toString();

                if (key.endsWith("PluginTypes"))
                {
                    List<String> pluginTypes = ConfigurationTools.getList(configuration, key);
                    // Strips the dot and suffix for the message: "I1.PluginTypes" has 14
                    // characters, minus 1 and 11 leaves "I1".
                    String component = key.substring(0, key.length() - 1
                            - "PluginTypes".length());

                    for (String pluginType : pluginTypes)
                    {
                        // A listed plugin type counts as a component only if "Components.<type>"
                        // has a value, e.g. "Components.PT1" for plugin type PT1.
                        key = String.format("%s.%s", "Components", pluginType);
                        if (!ConfigurationTools.propertyValuePresent(configuration, key))
                        {
                            String msg = "The component instance %s defines a plugin type '%s',"
                                    + " but the plugin type has not been declared as component.";
                            msg = String.format(msg, component, pluginType);
                            throw new ConfigurationException(msg);
                        }
                        // Instance checks run once per reference, so a plugin type listed by
                        // several components is validated repeatedly with the same result.
                        checkPluginInstances(configuration, pluginType);
                    }
                }
            }
        }

        /**
         * Only the plugin-specific checks run in this override; it does not call the superclass
         * validate.
         */
        @Override
        protected void validate(Configuration configuration) throws ConfigurationException
        {
            checkAllPluginTypes(configuration);
        }
    } // ConfigurationValidator
}
