/*
 * Resolves services by instance name or by URI, in this JVM or on remote nodes, by extending the
 * local registry with exported, published and remote services. Configuration entries become
 * ServiceInformation records in declaredInstances. At startup, autoStartServices obtains the
 * global registry, applies the licence limits, checks the URIs of private remote services, and
 * then prepares and exports the exported local services through communication services, publishing
 * some of them in the global registry. Lookups by name try the local registry, a configured URI,
 * or the global registry cache and then the global registry itself; lookups by URI pick the URI
 * with the best protocol priority and return either an object exported in this JVM or a pinged
 * remote stub. The global registry reference is shared state guarded by a read/write thread lock,
 * and a future lets concurrent threads share one provider query.
 */
package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.ADEPT2StubFactory;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.GlobalInvocationResolver;
import de.bellero.adept2.base.communication.GlobalRegistryServiceProvider;
import de.bellero.adept2.base.communication.GlobalServiceExportConsumer;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.communication.invocation.InvocationStubFactory;
import de.bellero.adept2.base.communication.invocation.ServiceInvocationStubFactory;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationConstants.CommunicationProtocol;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.globalregistry.GlobalRegistry;
import de.bellero.adept2.base.globalregistry.GlobalRegistryCache;
import de.bellero.adept2.base.globalregistry.GlobalRegistryProvider;
import de.bellero.adept2.base.globalregistry.WrongClusterException;
import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.util.Cache;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.locking.ReentrantLock;
import de.bellero.adept2.util.locking.ThreadLock;
import de.bellero.adept2.util.net.NetworkTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.commons.configuration2.Configuration;

/**
 * Declares the configuration keys this registry understands. The two cache keys reuse the
 * constants below. The <InstanceName> entries document per-instance keys, which
 * readMetaConfiguration, getServiceURI and getPublishService read under the simple instance name.
 * The nested ConfigurationValidator checks how the keys combine.
 */
@ConfigurationDescription(
        properties = {
                @Property(
                        name = "Components.GlobalRegistry",
                        isRequired = true,
                        description = "a required sub-registry"
                        ),
                @Property(
                        name = "GlobalRegistry.PublishService",
                        type = Property.Type.BOOLEAN,
                        defaultValue = "false",
                        description = "The global registry must not be published! This is validated when checking the configuration"
                        ),
                @Property(
                        name = "Components.CommunicationService",
                        isRequired = true,
                        description = "a communication service that must be configured in this registry"
                        ),
                @Property(
                        name = ServiceRegistry.GLOB_STUB_PROXY_ANNOT_CACHE_SIZE,
                        type = Property.Type.INT,
                        defaultValue = "${arflow:confVar.ProxyAnnotationCacheSize}",
                        description = "The size of the cache for stubs with late binding containing whether a specific class has a proy annotation (ProxyAllow, ProxyCallback, ServerSideProxyAllow). Use 0 or a negative value to disable caching."
                        ),
                @Property(
                        name = ServiceRegistry.GLOB_STUB_PROXY_LAZY_METHOD_VALID_TIME,
                        type = Property.Type.LONG,
                        defaultValue = "${arflow:confVar.ProxyLazyMethodValidTime}",
                        description = "The time in milliseconds the return value of a lazy method will be reused. Use 0 or a negative value to disable caching for a lazy method."
                        ),
                @Property(
                        name = "<InstanceName>.ServiceURI",
                        documentationOnly = true,
                        description = "The URI with which a service instance is available on a remote server. This URI depends on the used communication service. The same communication service instance needs to be available locally so that the remote service can be reached."
                        ),
                @Property(
                        name = "<InstanceName>.PublishService",
                        type = Property.Type.BOOLEAN,
                        defaultValue = "false",
                        documentationOnly = true,
                        description = "Whether the designated service instance is to be published at the global registry. The global registry resembles a DNS service that provides the URIs of remote services of which the concrete URI is unknown. The global registry allows to retrive these services. Obviously the global registry itself cannot be published; users need to know the URI of the global registry."
                        )
                },
        validator = ServiceRegistry.ConfigurationValidator.class
        )
public abstract class ServiceRegistry extends LocalServiceRegistry implements GlobalInvocationResolver, GlobalRegistryServiceProvider
{
  // Key for the number of classes whose proxy annotation lookup is cached by the global stub
  // factory; the constructor treats a value of 0 or less as no cache.
  protected static final String GLOB_STUB_PROXY_ANNOT_CACHE_SIZE = "GlobalStubProxyAnnotationCacheSize";
  // Key for the reuse time in milliseconds of lazy method results; the value is passed unchanged
  // to the global stub factory.
  protected static final String GLOB_STUB_PROXY_LAZY_METHOD_VALID_TIME = "GlobalStubProxyLazyMethodValidTime";

  // Maps a URI scheme, which is a communication protocol or communication service name, to its
  // priority; lower values win in chooseAppropriateURI. It is filled in init, so URI selection
  // relies on init having run.
  protected Map<String, Integer> protocolPriority;
  // Caches global and local URI lists per service type and instance. It is cleared whenever the
  // global registry is replaced or reset, because its entries came from the previous registry.
  protected final GlobalRegistryCache globalRegCache = new GlobalRegistryCache();

  // Stub factory used for URIs with the global scheme; getServiceStub picks it instead of a
  // communication service's own factory.
  private final InvocationStubFactory<ADEPT2Service> globalStubFactory;
  // Communication services obtained before the licence limits were known, mapped to their simple
  // instance name. initLicenceManager checks them and then sets this map to null, which switches
  // getCommunicationService to checking at once.
  private Map<CommunicationService<?, ?, ?, ?>, String> uncheckedCommServices;
  // Simple names of communication services whose listening address has passed the licence check.
  // The set is also the monitor that guards both this set and the map of unchecked services.
  private final Set<String> checkedCommServices;
  // Licensed address from the licence information; null means no address restriction, so
  // checkIpAddress accepts every address.
  private volatile byte[] licIpAddress;
  // Prefix length used with licIpAddress for the subnet test; it is 0 until the licence is read.
  private volatile byte licAddressMask;

  // Cluster name from resolveInstanceName. It qualifies every global registry query, the MBean
  // name and the registry wrapper.
  protected final String clusterName;
  // Hierarchical name of this registry instance; it is used to look up the GlobalRegistryProvider
  // configured for this registry.
  protected final String hierInstName;

  // The current global registry, or null when it must be resolved again. It is read and written
  // under globRegLock, apart from the interrupted path in invalidateGlobalRegistry.
  private GlobalRegistry globalRegistry;
  // Set when the provider query during the first resolution returned a provider object. If set,
  // every later adaptation asks the provider again for the current URI.
  private boolean grpAvailable;
  // Read/write lock that guards globalRegistry; callers pass the current thread as the owner on
  // every lock and unlock.
  private final ReentrantLock<Thread> globRegLock;
  // Future of the provider query that is running now, or null. The first thread creates it and the
  // others wait on it, so concurrent threads share one query.
  private Future<Pair<URI, GlobalRegistryProvider>> globRegFuture;


  // Constructs the registry without release information by delegating with a null release.
  protected ServiceRegistry(UrlConfigurationManager confMgr, Configuration configuration, Registry registry) throws AbortServiceException
  {
    this(confMgr, configuration, registry, null);
  }

  // Builds the registry's identity, the global stub factory and the licence tracking state. The
  // superclass constructor runs first, so the configuration is read through it before the fields
  // here are set.
  protected ServiceRegistry(UrlConfigurationManager confMgr, Configuration configuration, Registry registry, SerialisablePair<String, String> release) throws AbortServiceException
  {
    super(confMgr, configuration, registry, release);

    // Calls the subclass's abstract name resolution during construction, so that implementation
    // can rely only on its argument and not on subclass fields.
    Pair<String, String> pair = this.resolveInstanceName(configuration);
    this.clusterName = pair.getFirst();
    String instName = pair.getSecond();
    // The instance name serves here as both the type part and the simple part of the hierarchical
    // name.
    this.hierInstName = this.getHierarchicalInstanceName(instName, instName);

    // Registry wrapper given to the global stub factory as its service access; it is created as an
    // early service with no instance registry and no model viewer provider.
    ServiceAccess servAccess = this.createRegistryWrapper(instName, true, null, null);

    // For example, a size of 100 creates a cache of 100 entries, while 0 or -5 leaves
    // proxyAnnotCache null and disables caching.
    int cacheSize = configuration.getInt(GLOB_STUB_PROXY_ANNOT_CACHE_SIZE);
    Map<Class<?>, Boolean> proxyAnnotCache;
    if (0 < cacheSize)
      proxyAnnotCache = new Cache<Class<?>, Boolean>(cacheSize);
    else
      proxyAnnotCache = null;

    long lazyTime = configuration.getLong(GLOB_STUB_PROXY_LAZY_METHOD_VALID_TIME);

    // The invocation target wraps this registry, which also serves as the resolver argument; calls
    // through global-scheme stubs therefore come back to getInvocationTarget for resolution to a
    // local URI.
    this.globalStubFactory = new ServiceInvocationStubFactory(servAccess, new GlobalInvocationTarget(this), this.getGlobalSequence("InvocationSequence"), lazyTime, null, proxyAnnotCache, this);

    try
    {
      // Creating the ThreadLock may fail reflectively; this failure is turned into an
      // AbortServiceException so that the registry does not start without its global registry
      // lock.
      this.globRegLock = new ThreadLock(this.logger);
    }
    catch (ReflectiveOperationException roe)
    {
      String msg = "Cannot instantiate ThreadLock for the global registry lock.";
      throw new AbortServiceException(msg, roe);
    }

    // Licence checking starts in deferred mode: services are collected in the map until
    // initLicenceManager replaces it with null.
    this.uncheckedCommServices = new HashMap<CommunicationService<?, ?, ?, ?>, String>(5);
    this.checkedCommServices = new HashSet<String>(5);
    this.licIpAddress = null;
    this.licAddressMask = 0;
  }


  // Builds the ServiceInformation for one declared instance. An instance with an Implementation
  // but no ExportVia is left entirely to the superclass. One with ExportVia becomes an exported
  // local service. One without Implementation becomes remote: private if a ServiceURI is given,
  // public otherwise, in which case it is resolved through the global registry later.
  protected void readMetaConfiguration(Configuration registryConfiguration, String componentType, String simpleInstanceName) throws ConfigurationException
  {
    ServiceInformation serviceInformation;
    String msg = null;
    String instanceName = this.getHierarchicalInstanceName(componentType, simpleInstanceName);
    InstantiationMode instantiationMode = this.getInstantiationMode(componentType, simpleInstanceName, registryConfiguration);
    // The Implementation value is either a class name as a String or an already built service
    // object injected into the configuration.
    String key = String.format("%s.%s", simpleInstanceName, "Implementation");
    if (ConfigurationTools.propertyPresent(registryConfiguration, key))
    {
      Object value = registryConfiguration.getProperty(key);

      List<String> exportServiceInstances = getExportServiceInstances(simpleInstanceName, registryConfiguration);
      // Replaces the simple name in the auto start set with the hierarchical one, so the later
      // start uses the same key that declaredInstances uses.
      if (autoStartServices.contains(simpleInstanceName))
      {
        autoStartServices.remove(simpleInstanceName);
        autoStartServices.add(instanceName);
      }
      // Without export targets the superclass records the instance itself, so nothing is stored or
      // logged here.
      if (exportServiceInstances.size() <= 0)
      {
        super.readMetaConfiguration(registryConfiguration, componentType, simpleInstanceName);
        return;
      }

      boolean publish = getPublishService(simpleInstanceName, registryConfiguration);

      String[] expServInst = exportServiceInstances.toArray(new String[exportServiceInstances.size()]);
      // A class name gives an exported service whose instantiation follows the instantiation mode;
      // an injected object is exported as it is and has no instantiation mode.
      if (value instanceof String)
        serviceInformation = ServiceInformation.createExportedLocalService(componentType, instantiationMode, (String) value, expServInst, publish);
      else if (value instanceof ADEPT2Service)
      {
        serviceInformation = ServiceInformation.createExportedLocalServiceForObject(componentType, (ADEPT2Service) value, expServInst, publish);

        // The injected object is passed on under its hierarchical instance name together with the
        // new information; msg adds the object's class to the debug log line.
        this.checkAndStoreProvidedObject(instanceName, serviceInformation);
        msg = String.format(" provided as object of class '%s'", value.getClass());
      }
      else
      {
        // Any other value type is a configuration error, reported with the simple name and the
        // actual class of the value.
        msg = "The injected implementation for service '%s' of type '%s' needs to be an %s";
        msg = String.format(msg, simpleInstanceName, value.getClass().getName(), ADEPT2Service.class.getName());

        throw new ConfigurationException(msg);
      }

    }
    else
    {
      // Syntax errors in ServiceURI surface here as a ConfigurationException, so a bad URI stops
      // reading the configuration.
      URI serviceURI = this.getServiceURI(simpleInstanceName, registryConfiguration);
      if (serviceURI != null)
        serviceInformation = ServiceInformation.createPrivateRemoteService(componentType, serviceURI);
      else
        serviceInformation = ServiceInformation.createPublicRemoteService(componentType);
    }

    // Stores the entry under the hierarchical name, replacing any earlier entry with the same
    // name.
    this.declaredInstances.put(instanceName, serviceInformation);

    // The message reads, for example, "Service 'X' to be exported and not published in global
    // registry." for an exported service with publish set to false.
    StringBuilder logMessage = new StringBuilder("Service '");
    logMessage.append(instanceName);
    logMessage.append("' ");
    if (msg != null)
      logMessage.append(msg);
    if (serviceInformation.isExportedLocal())
    {
      logMessage.append("to be exported and ");
      if (!serviceInformation.publish)
        logMessage.append("not ");
      logMessage.append("published in global registry.");
    }
    else
      logMessage.append("not to be exported.");

    if (this.logger.isLoggable(Level.FINE))
      this.logger.fine(String.format(logMessage.toString(), instanceName));
  }


  // Reads the ExportVia list of communication service instance names and drops entries that are
  // empty or only whitespace. For example, ["tcp", " "] becomes ["tcp"]; null entries are kept.
  private List<String> getExportServiceInstances(String simpleServiceName, Configuration registryConfiguration)
  {
    String key = String.format("%s.%s", simpleServiceName, "ExportVia");
    List<String> ret = ConfigurationTools.getList(registryConfiguration, key);
    for (Iterator<String> it = ret.iterator(); it.hasNext();)
    {
      String value = it.next();
      if (value != null && value.trim().length() <= 0)
        it.remove();
    }
    return ret;
  }


  // Returns false unless a PublishService value is present for the instance, in which case it is
  // read as a boolean.
  private boolean getPublishService(String simpleServiceName, Configuration registryConfiguration)
  {
    boolean ret = false;
    String key = String.format("%s.%s", simpleServiceName, "PublishService");
    if (ConfigurationTools.propertyValuePresent(this.configuration, key))
      ret = registryConfiguration.getBoolean(key);
    return ret;
  }


  // Returns null when the instance has no ServiceURI value. An illegal URI is logged at SEVERE and
  // raised as a ConfigurationException that carries the raw value and the instance name.
  private URI getServiceURI(String simpleServiceName, Configuration registryConfiguration) throws ConfigurationException
  {
    String key = new StringBuilder().append(simpleServiceName).append('.').append("ServiceURI").toString();
    URI ret = null;
    if (ConfigurationTools.propertyValuePresent(registryConfiguration, key))
    {
      try
      {
        ret = new URI(registryConfiguration.getString(key));
      }
      catch (URISyntaxException use)
      {
        String message = String.format("The specified URI ('%1$s') for service '%2$s' has an illegal syntax in the configuration file.", registryConfiguration.getProperty(key), simpleServiceName);
        this.logger.log(Level.SEVERE, message, use);
        throw new ConfigurationException(message, use);
      }
    }
    return ret;
  }


  // Starts all exported local services. It collects their service objects, builds their dependency
  // graph, refuses to start if the graph has a cycle, and then starts every top-level service in
  // parallel and waits for all of them to finish.
  protected void initExportServices(SessionToken session) throws AbortServiceException
  {
    Map<String, ADEPT2Service> exportedLocalServices = new HashMap<>();
    for (String serviceName : this.declaredInstances.keySet())
    {
      ServiceInformation serviceInformation = this.getServiceInformation(serviceName);
      // Remote and unknown instances have no local object, so only exported local entries are
      // collected.
      if (serviceInformation != null && serviceInformation.isExportedLocal())
        exportedLocalServices.put(serviceName, this.getLocalServiceObject(session, serviceName, ADEPT2Service.class));
    }

    // The graph resolves dependency names with its own child session, separate from the one the
    // starters use.
    ServiceLoadGraph loadGraph = new ServiceLoadGraph(new LocalServiceRegistry.ServiceNameResolution(this.createChildSession(session)));
    loadGraph.addServices(exportedLocalServices);
    if (loadGraph.containsCycle())
    {
      StringBuilder cycle = new StringBuilder();
      // Builds "'A' -> 'B' -> " for a cycle [A, B]; the delete below removes the trailing " -> "
      // (four characters), which leaves "'A' -> 'B'".
      for (String cyclicService : loadGraph.getAnyCycle())
        cycle.append('\'').append(cyclicService).append('\'').append(" -> ");
      cycle.delete(cycle.length() - 4, cycle.length());

      String message = String.format("The services to export can not be started since they have at least one cycle in their required-dependency: %1$s", cycle);
      this.logger.severe(message);
      throw new ConfigurationException(message);
    }

    // Only top-level services get a starter; each starter requests its service by name through
    // getService.
    List<String> topLevelServices = loadGraph.getTopLevelServices();
    ServiceStarter[] serviceStarters = new ServiceStarter[topLevelServices.size()];

    // One child session is shared by all starters.
    SessionToken subSession = this.createChildSession(session);
    for (int i = 0; i < topLevelServices.size(); i++)
    {
      final String topLevelService = topLevelServices.get(i);
      serviceStarters[i] = new ServiceStarter()
      {
        @Override
        public String getServiceName()
        {
          return topLevelService;
        }


        @Override
        public Boolean call() throws ServiceNotKnownException
        {
          // Each starter privileges the thread it runs in before requesting the service. It
          // returns TRUE, and failures surface only as exceptions.
          ServiceRegistry.this.privilegeThread();
          ServiceRegistry.this.getService(subSession, topLevelService, ADEPT2Service.class);
          return Boolean.TRUE;
        }

      };
    }

    // A failure in any starter arrives as an ExecutionException; its cause is logged and wrapped
    // so that startup aborts.
    try
    {
      // wait for synchronous startups to finish
      this.syncExecute(serviceStarters);
    }
    catch (ExecutionException ee)
    {
      String message = String.format("An exception occurred while starting one exported or required service. Aborting start.");
      this.logger.log(Level.SEVERE, message, ee.getCause());
      throw new AbortServiceException(message, ee.getCause());
    }

    this.logger.info("Initialised, started and exported all exported services.");
  }


  /*
   * (non-Javadoc)
   * 
   * @see
   * de.bellero.adept2.base.registry.LocalServiceRegistry#prepareExport(de.bellero.adept2.base.sessionmanagement.SessionToken,
   * java.lang.String, de.bellero.adept2.base.service.ADEPT2Service)
   */
  @Override
  protected ServiceExportInformation prepareExport(SessionToken session, String serviceName, ADEPT2Service service) throws AbortServiceException
  {
    // Prepares, but does not yet activate, the exports of one service. For an exported local
    // service it obtains each ExportVia communication service, asks its service export for a local
    // URI, and, if the service is published, asks the global registry for the matching global
    // URIs. The arrays of exports and URIs share their indexes with exportServiceInstances.
    super.sessionActive(session);
    try
    {
      ServiceInformation serviceInformation = this.getServiceInformation(serviceName);
      ServiceExportInformation ret;
      if (serviceInformation.isExportedLocal())
      {
        // Splits the hierarchical name into the type name and the simple instance name, which the
        // exports and the global registry take as separate arguments.
        Pair<String, String> namePair = this.getNames(serviceName);

        String serviceTypeName = namePair.getFirst();
        String simpleServiceName = namePair.getSecond();

        // The interface registered for the component type is the type under which each export
        // prepares the service.
        Class<? extends ADEPT2Service> serviceType = (Class<?
            extends ADEPT2Service>) this.getInterfaceForComponentType(serviceTypeName);

        ADEPT2ServiceExport[] serviceExports = new ADEPT2ServiceExport[serviceInformation.exportServiceInstances.length];
        URI[] localUris = new URI[serviceInformation.exportServiceInstances.length];
        // i lives outside the loop so the finally block knows which export failed and how many
        // succeeded before it.
        int i = 0;
        boolean preparedAll = false;
        try
        {
          for (i = 0; i < serviceInformation.exportServiceInstances.length; i++)
          {
            CommunicationService<?, ?, ?, ?> communication;
            try
            {
              // A ConfigurationException that caused the lookup failure is raised as it is; any
              // other unknown service is reported as a configuration error that names the
              // communication service.
              communication = this.getCommunicationService(session, serviceInformation.exportServiceInstances[i]);
            }
            catch (ServiceNotKnownException snke)
            {
              Throwable cause = snke.getCause();
              if (cause instanceof ConfigurationException)
                throw (ConfigurationException) cause;

              String msg = "Could not retrieve communication service '%s' since it is unknown.";
              msg = String.format(msg, serviceInformation.exportServiceInstances[i]);
              throw new ConfigurationException(msg, snke);
            }
            serviceExports[i] = communication.getADEPT2ServiceExport();
            localUris[i] = serviceExports[i].prepareServiceExport(serviceTypeName, simpleServiceName, serviceType);
          }
          // Reached only when every export has been prepared; otherwise the finally block rolls
          // back.
          preparedAll = true;
        }
        finally
        {
          // if something goes wrong, we need to unregister all already
          // registered services!
          if (!preparedAll)
          {
            // Undoes the successful preparations in reverse order. For example, with three exports
            // and a failure at index 2, it unregisters the exports at j = 1 and then j = 0, while
            // the original exception keeps propagating.
            for (int j = i - 1; -1 < j; j--)
            {
              try
              {
                serviceExports[j].unregisterService(serviceName);
              }
              catch (Throwable t)
              {
                // Errors from the rollback are only logged, so they never hide the exception that
                // caused the rollback.
                if (this.logger.isLoggable(Level.INFO))
                {
                  String msg = "An exception occurred while unregistering service '%s' from communication service '%s' after a successful service export preparation. However, we need to unregister due to a problem while preparing the export with communication service '%s'. This may lead to further exceptions when preparing the service export again. Probably this can be ignored.";
                  msg = String.format(msg, serviceName, serviceInformation.exportServiceInstances[j], serviceInformation.exportServiceInstances[i]);
                  this.logger.log(Level.INFO, msg, t);
                }
              }
            }
          }
        }

        // For a published service the global registry turns the local URIs into global ones. The
        // cache records both lists, so later lookups in this JVM can skip the registry.
        if (serviceInformation.publish)
        {
          // A list view of localUris for the registry and the cache.
          List<URI> locList = Arrays.asList(localUris);
          GlobalRegistry gr = this.getGlobalRegistry(session);
          List<URI> globList = gr.prepareServicePublishing(session, this.clusterName, serviceTypeName, simpleServiceName, locList);
          URI[] globalUris = globList.toArray(new URI[globList.size()]);
          ret = new ServiceExportInformation(serviceExports, localUris, globalUris);
          this.globalRegCache.publishService(serviceTypeName, simpleServiceName, globList, locList);
        }
        else
          ret = new ServiceExportInformation(serviceExports, localUris);
      }
      else
        ret = super.prepareExport(session, serviceName, service);

      // Services that are not exported local take the superclass path.
      return ret;
    }
    finally
    {
      super.sessionFinished(session);
    }
  }


  /*
   * (non-Javadoc)
   * 
   * @see
   * de.bellero.adept2.base.registry.LocalServiceRegistry#exportService(de.bellero.adept2.base.sessionmanagement.SessionToken,
   * java.lang.String, de.bellero.adept2.base.service.ADEPT2Service,
   * de.bellero.adept2.base.registry.LocalServiceRegistry.ServiceExportInformation)
   */
  @Override
  protected void exportService(SessionToken session, String serviceName, ADEPT2Service service, ServiceExportInformation serviceExportInformation) throws AbortServiceException
  {
    // Activates the exports prepared by prepareExport. It exports the service at each local URI,
    // announces all service URIs, and publishes the service in the global registry only after
    // every local export has succeeded.
    super.sessionActive(session);
    try
    {
      if (serviceExportInformation.isExported())
      {
        // The first part of the name pair is the component type, whose interface is the type under
        // which the service is exported.
        Pair<String, String> namePair = this.getNames(serviceName);
        Class<? extends ADEPT2Service> serviceType = (Class<?
            extends ADEPT2Service>) this.getInterfaceForComponentType(namePair.getFirst());

        // getServiceExports and getLocalServiceUris come from the same prepareExport call, so
        // index i pairs each export with its URI.
        ADEPT2ServiceExport[] serviceExports = serviceExportInformation.getServiceExports();
        URI[] serviceUris = serviceExportInformation.getLocalServiceUris();
        for (int i = 0; i < serviceExports.length; i++)
        {
          ADEPT2ServiceExport export = serviceExports[i];
          // The export's return value decides whether the line is also written to standard output;
          // it is always logged.
          boolean print = export.exportService(serviceUris[i], serviceType, service);
          String msg = "Service '%s' is locally exported as '%s'.";
          msg = String.format(msg, serviceName, serviceUris[i]);
          this.logger.info(msg);
          if (print)
            System.out.println(msg);
        }
        // Every URI under which the service can be reached is both logged and printed.
        serviceUris = serviceExportInformation.getServiceUris();
        String msg = "Service '%s' is available via '%s'.";
        for (URI uri : serviceUris)
        {
          this.logger.info(String.format(msg, serviceName, uri));
          System.out.println(String.format(msg, serviceName, uri));
        }
        // Publishes the same URIs that were announced, under the cluster-qualified type and simple
        // name.
        if (serviceExportInformation.published())
        {
          List<URI> uriList = Arrays.asList(serviceUris);

          this.getGlobalRegistry(session).publishService(session, namePair.getFirst(), namePair.getSecond(), uriList);
          msg = String.format("Service '%s' has been published.", serviceName);
          this.logger.info(msg);
          System.out.println(msg);
        }
      }
    }
    finally
    {
      super.sessionFinished(session);
    }
  }


  @Override
  protected void unpublishService(SessionToken session, String serviceName, ADEPT2Service service)
  {
    // Reverses export and publishing for a service on shutdown. It first unpublishes the service
    // in the global registry and then unregisters it from each communication service. Failures are
    // logged as warnings so that the rest of the teardown still runs; instances without
    // ServiceInformation are skipped.
    InstanceInformation instanceInformation = this.declaredInstances.get(serviceName);
    if (instanceInformation instanceof ServiceInformation)
    {
      ServiceInformation information = (ServiceInformation) instanceInformation;

      if (information.publish)
      {
        Pair<String, String> namePair = this.getNames(serviceName);
        String serviceTypeName = namePair.getFirst();
        String simpleServiceName = namePair.getSecond();
        // The URIs reported by the service object are what is unpublished.
        List<URI> uriList = Arrays.asList(service.getURIs());
        try
        {
          // we need to invalidate first locally to prevent these entries in further queries
          this.globalRegCache.invalidateService(serviceTypeName, simpleServiceName);
          this.getGlobalRegistry(session).unpublishService(session, this.clusterName, serviceTypeName, simpleServiceName, uriList);
        }
        catch (ServiceNotKnownException snke)
        {
          // An unknown service or a rejected argument at the global registry is logged and
          // ignored; other runtime failures propagate.
          String msg = "Could not unpublish service '%s' at the global registry. The service may be still be contacted by other services. Please check the service name and whether the service has been published correctly. Continuing.";
          this.logger.warning(String.format(msg, serviceName));
        }
        catch (IllegalArgumentException iae)
        {
          String msg = "Could not unpublish service '%s' at the global registry. The service may be still be contacted by other services. Please check the service name and whether the service has been published correctly. Continuing.";
          this.logger.warning(String.format(msg, serviceName));
        }
      }

      if (information.isExportedLocal())
      {
        // Local URIs of the service; the warning below reads them by the same index as the
        // communication services.
        URI[] uris = service.getLocalUris();
        for (int i = 0; i < information.exportServiceInstances.length; i++)
        {
          try
          {
            // Each communication service unregisters the service by its hierarchical name.
            CommunicationService<?, ?, ?, ?> communication = this.getCommunicationService(session, information.exportServiceInstances[i]);
            communication.getADEPT2ServiceExport().unregisterService(serviceName);
          }
          catch (ServiceNotKnownException snke)
          {
            String msg = "Could not retrieve communication service '%s' for unregistering service '%s'. Ignoring unregistering.";
            msg = String.format(msg, information.exportServiceInstances[i], uris[i]);
            Throwable loggedException = snke;
            // A ConfigurationException cause means the communication service itself is invalid, so
            // that cause is logged instead of the wrapper.
            if (snke.getCause() instanceof ConfigurationException)
            {
              // communication service that could not be retrieved is invalid
              loggedException = snke.getCause();
            }
            this.logger.log(Level.WARNING, msg, loggedException);
            // nothing to unregister
          }
          catch (RuntimeException re)
          {
            // Runtime failures while unregistering are logged, and the loop moves on to the next
            // communication service.
            String msg = "Could not unregister service '%s' from the service export. The service may still be found in the global service export. Please check the service name and whether the service has been registered correctly. Continuing.";
            msg = String.format(msg, serviceName);
            this.logger.log(Level.WARNING, msg, re);
          }
        }
      }
    }
  }


  // Creates a remote stub and proves that it is reachable. The URI scheme selects the stub
  // factory: the global scheme uses globalStubFactory, and any other scheme names the
  // communication service instance whose stub factory is used.
  private <T extends ADEPT2Service> T getServiceStub(SessionToken session, URI serviceURI, Class<T> serviceType)
      throws ServiceNotKnownException
  {
    super.sessionActive(session);
    T service;
    try
    {
      ADEPT2StubFactory<ADEPT2Service> stubFactory = null;
      // The scheme of a remote URI is the simple instance name of a communication service.
      String instName = serviceURI.getScheme();
      if (CommunicationProtocol.COMM_GLOBAL.getScheme().equals(instName))
        stubFactory = this.globalStubFactory;
      else
      {
        CommunicationService<?, ?, ?, ?> cs = this.getCommunicationService(session, instName);
        stubFactory = cs.getADEPT2ServiceStubFactory();
      }

      if (this.logger.isLoggable(Level.FINE))
      {
        String msg = "Creating a stub for service '%s', with the expected type '%s', using the stub factory implementation '%s'.";
        this.logger.fine(String.format(msg, serviceURI, serviceType, stubFactory));
      }

      // The factory returns the base service type; the cast relies on the factory honouring
      // serviceType.
      service = (T) stubFactory.getServiceStub(serviceURI, serviceType);
      try
      {
        // service stubs do not loudly fail on creation - we need to ping to see if service is available
        service.ping();
      }
      catch (ServiceConnectionException sce)
      {
        // the ServiceConnectionException from the ping() call is exchanged with a ServiceNotKnownException
        throw new ServiceNotKnownException(new URI[] { serviceURI }, sce);
      }
    }
    finally
    {
      super.sessionFinished(session);
    }

    return service;
  }


  /**
   * Retrieves the global registry, initialises the licence manager, starts the
   * auto start services, checks the URIs of the private remote services and
   * starts the exported services.
   * 
   * @throws AbortServiceException
   *           may be thrown to abort the startup of the registry.
   */
  @Override
  protected void autoStartServices() throws AbortServiceException
  {
    // fail fast if global registry can not be instantiated.
    SessionToken session = this.createSession();
    try
    {
      // Called only for its side effect of resolving the global registry now; a failure aborts
      // startup instead of surfacing at the first remote lookup.
      this.getGlobalRegistry(session);
    }
    catch (InternalServiceException ise)
    {
      throw new AbortServiceException("The Global Registry is not available.", ise);
    }

    // we have a global registry -> so we can notify for data sources
    this.notifyDataSourceToConfMgr(false);

    // initialise Licence manager
    try
    {
      // Reading the licence here also checks the addresses of communication services obtained so
      // far; an invalid licence aborts the start.
      this.initLicenceManager(session);
    }
    catch (InvalidLicenceException ile)
    {
      throw new AbortServiceException(ile);
    }

    // to start Required Services we can already notify data sources for an
    // update
    this.notifyDataSourceToConfMgr(false);

    // start auto start services
    super.autoStartServices();

    // A fresh session is used for the URI checks and the exports that follow the auto start.
    session = this.createSession();
    for (String serviceName : this.declaredInstances.keySet())
    {
      ServiceInformation serviceInformation = this.getServiceInformation(serviceName);
      // check the URIs of all remote services; fail fast if URI is badly formed to prevent exceptions at runtime
      if (serviceInformation != null && serviceInformation.isRemote() && !serviceInformation.isPublic())
      {
        try
        {
          // checkServiceURI may obtain the communication service named by the scheme, which also
          // triggers its licence address check.
          this.checkServiceURI(session, serviceInformation.serviceURI);
        }
        catch (IllegalArgumentException iae)
        {
          String message = String.format("The specified URI ('%s') for service '%s' has an illegal syntax in the configuration file. Shutting down registry since the service will not be available.", serviceInformation.serviceURI, serviceName);
          this.logger.log(Level.SEVERE, message, iae);
          throw new AbortServiceException(message, iae);
        }
      }
    }

    // start and export the locally exported services
    this.initExportServices(session);
  }


  @Override
  public <T extends ADEPT2Service> T getService(SessionToken session, String serviceName, Class<T> serviceType) throws ServiceNotKnownException
  {
    // Resolves a service by hierarchical name. A local instance comes from the superclass. A
    // private remote instance uses its configured URI. A public or undeclared instance runs two
    // passes over cached and then registry URIs: global URIs first, local URIs second. Only the
    // failure of the second pass is thrown.
    T service = null;
    URI[] serviceURIs = null;
    super.sessionActive(session);
    try
    {
      ServiceInformation serviceInformation = this.getServiceInformation(serviceName);
      // local service
      if (serviceInformation != null && !serviceInformation.isRemote())
      {
        try
        {
          // checkSupertype failures become IllegalArgumentException, since the requested interface
          // cannot be served as the base service type.
          this.checkSupertype(serviceName, ADEPT2Service.class, serviceType);
        }
        catch (ConfigurationException ce)
        {
          String msg = String.format("The requested service type interface '%1$s' is not compatible with ADEPT2Service.", serviceType);
          this.logger.warning(msg);
          throw new IllegalArgumentException(msg, ce);
        }
        // Local services are fetched with a child session of the caller's session.
        ADEPT2Service localService = super.getService(this.createChildSession(session), serviceName, serviceType);
        return serviceType.cast(localService);
      }

      // A private remote service keeps serviceURIs as its single configured URI and is resolved by
      // URI at the end.
      if (serviceInformation != null && !serviceInformation.isPublic())
        serviceURIs = new URI[] { serviceInformation.serviceURI };
      else
      {
        Pair<String, String> namePair = this.getNames(serviceName);
        String servType = namePair.getFirst();
        String servInst = namePair.getSecond();

        // try 2 times, first time from published services, second time from
        // exported ones
        for (int i = 0; i < 2; i++)
        {
          List<URI> uriList;
          if (i % 2 == 0)
            uriList = this.globalRegCache.getGlobalServiceUris(servType, servInst);
          else
            uriList = this.globalRegCache.getLocalServiceUris(servType, servInst);

          // On a cache hit the service is tried directly. Any failure clears that cache entry and
          // sets uriList to null, so the registry is queried below in the same pass.
          if (uriList != null)
          {
            serviceURIs = uriList.toArray(new URI[uriList.size()]);
            try
            {
              service = this.getService(session, serviceURIs, serviceType);
            }
            catch (RuntimeException re)
            {
              // lazy return of service not known exception
              this.globalRegCache.invalidateService(servType, servInst);
              uriList = null;
            }
            catch (ServiceNotKnownException snke)
            {
              // lazy return of service not known exception
              this.globalRegCache.invalidateService(servType, servInst);
              uriList = null;
            }
          }
          try
          {
            if (uriList == null)
            {
              // retries = 1 gives at most two registry queries. The first
              // ServiceConnectionException resets the global registry so the next
              // getGlobalRegistry resolves it again; with 1 the loop condition passes once (1 > 0,
              // then 0), and a second failure sees retries 0 and is thrown.
              int retries = 1;
              do
              {
                try
                {
                  GlobalRegistry gr = this.getGlobalRegistry(session);
                  if (i == 0)
                    uriList = gr.getGlobalServiceUris(this.clusterName, servType, servInst);
                  else
                    uriList = gr.getLocalServiceUris(this.clusterName, servType, servInst);
                  // -1 ends the do-while after this attempt, because -1 > 0 is false, whether or
                  // not the rest of the body succeeds.
                  retries = -1;
                  // An empty list is treated like an unknown service, which in pass 0 moves the
                  // search on to pass 1.
                  if (uriList == null || uriList.size() <= 0)
                    throw new ServiceNotKnownException(servType, servInst);

                  serviceURIs = uriList.toArray(new URI[uriList.size()]);
                  try
                  {
                    service = this.getService(session, serviceURIs, serviceType);
                  }
                  catch (ServiceNotKnownException snke)
                  {
                    // remove this invalid service
                    try
                    {
                      // Invalidating the entry in the global registry stops other nodes in the
                      // cluster from receiving the unreachable URIs.
                      gr.invalidate(this.createChildSession(session), this.clusterName, servType, servInst);
                    }
                    catch (WrongClusterException wce)
                    {
                      if (this.logger.isLoggable(Level.INFO))
                      {
                        String msg = "Got a wrong cluster exception when invalidating service /%s/%s in the global registry in cluster '%s. Apparently the used global registry has a different cluster name.";
                        msg = String.format(msg, servType, servInst, this.clusterName);
                        this.logger.log(Level.INFO, msg, wce);
                      }
                    }
                    catch (RuntimeException re)
                    {
                      if (this.logger.isLoggable(Level.INFO))
                      {
                        String msg = "An unexpected runtime exception occurred when invalidating service /%s/%s in the global registry in cluster '%s. Ignoring invalidation.";
                        msg = String.format(msg, servType, servInst, this.clusterName);
                        this.logger.log(Level.INFO, msg, re);
                      }
                    }

                    throw snke;
                  }

                  // Pass 0 caches both the global list and the matching local list; pass 1 only
                  // renews the local list.
                  if (i == 0)
                  {
                    List<URI> locUris = gr.getLocalServiceUris(this.clusterName, servType, servInst);
                    this.globalRegCache.publishService(servType, servInst, uriList, locUris);
                  }
                  else
                    this.globalRegCache.renew(servType, servInst, uriList);

                }
                catch (ServiceConnectionException sce)
                {
                  this.invalidateGlobalRegistry();
                  if (retries <= 0)
                    throw sce;
                }
              }
              while (retries-- > 0);
            }
          }
          catch (ServiceNotKnownException snke)
          {
            // not found among the published services: retry with the exported
            // ones; only the second failure is thrown
            if (i != 0)
              throw snke;
          }

          // Setting i to 2 ends the for loop after this pass.
          if (service != null)
            i = 2;
        }
      }

      // Reached with a null service for private remote services, with serviceURIs holding the
      // configured URI.
      if (service == null)
      {
        service = this.getService(session, serviceURIs, serviceType);
      }

      return service;
    }
    finally
    {
      super.sessionFinished(session);
    }
  }


  @Override
  public <T extends ADEPT2Service> T getService(SessionToken session, URI[] serviceURIs, Class<T> serviceType) throws ServiceNotKnownException
  {
    // An empty array counts as a missing argument, so it is also rejected with a
    // NullArgumentException.
    if (serviceURIs == null || serviceURIs.length == 0 || serviceType == null)
    {
      String msg = "Neither of the arguments may be null. serviceURIs='%1$s', serviceType='%2$s'";
      msg = String.format(msg, Arrays.toString(serviceURIs), serviceType);
      this.logger.warning(msg);
      throw new NullArgumentException(msg);
    }
    super.sessionActive(session);
    try
    {
      // Delegated lookups run in a child session of the caller's session.
      SessionToken subSession = this.createChildSession(session);

      // Picks the URI whose scheme has the lowest priority value; null means that no scheme is
      // known to this registry.
      URI serviceURI = this.chooseAppropriateURI(serviceURIs);
      if (serviceURI == null)
      {
        String msg = "Can not retrieve service with URIs '%s' since there is no appropriate communication service configured for this registry.";
        msg = String.format(msg, Arrays.toString(serviceURIs));
        throw new ServiceNotKnownException(serviceURIs, msg);
      }
      // Validates the chosen URI according to its scheme before any lookup is made.
      this.checkServiceURI(session, serviceURI);
      if (this.logger.isLoggable(Level.FINE))
      {
        this.logger.fine(String.format("Service with URI '%1$s' requested, expected type: '%2$s'", serviceURI, serviceType));
      }

      T ret;
      // The local scheme is resolved entirely by the local registry.
      if (CommunicationProtocol.COMM_LOCAL.getScheme().equals(serviceURI.getScheme()))
        ret = super.getService(subSession, serviceURIs, serviceType);

      else
      {
        ret = null;
        List<URI> globList = Arrays.asList(serviceURIs);
        GlobalRegistry gr = null;
        String instName = serviceURI.getScheme();
        List<URI> locList = null;
        URI locUri = serviceURI;
        boolean renew = false;

        // For global URIs the cache maps the whole list to local URIs. If one of those is exported
        // in this JVM, its object is returned without a remote stub; a failure clears the entry
        // and marks the cache for renewal.
        if (CommunicationProtocol.COMM_GLOBAL.getScheme().equals(instName))
        {
          locList = this.globalRegCache.getLocalServiceUris(globList);
          if (locList != null)
          {
            locUri = this.chooseAppropriateURI(locList.toArray(new URI[locList.size()]));
            try
            {
              ret = this.getLocallyExportedService(subSession, locUri, serviceURIs, serviceType);
            }
            catch (RuntimeException re)
            {
              // lazy exception handling
              this.globalRegCache.invalidateService(globList);
              renew = true;
            }
            catch (ServiceNotKnownException snke)
            {
              // lazy exception handling
              this.globalRegCache.invalidateService(globList);
              renew = true;
            }
          }
          else
            renew = true;
        }
        try
        {
          if (ret == null)
          {
            if (CommunicationProtocol.COMM_GLOBAL.getScheme().equals(instName))
            {
              // if any list is present and no error has occurred, we do not retry
              int retries = (null != locList && !renew) ? -1 : 2;
              while (retries-- > 0)
              {
                try
                {
                  gr = this.getGlobalRegistry(session);
                  // Asks the global registry for the local URIs that belong to the global ones;
                  // locUri stays serviceURI when it returns null.
                  locList = gr.getLocalServiceUris(this.clusterName, serviceURIs);
                  if (null != locList)
                    locUri = this.chooseAppropriateURI(locList.toArray(new URI[locList.size()]));

                  retries = -1;
                }
                catch (ServiceConnectionException sce)
                {
                  this.invalidateGlobalRegistry();
                  if (retries <= 0)
                    throw sce;
                }
              }
            }
            // For non-global schemes locUri is serviceURI itself, so this checks whether the
            // service is exported in this JVM at that URI.
            ret = this.getLocallyExportedService(subSession, locUri, serviceURIs, serviceType);
            // The renewal stores the fresh mapping from global URIs to local URIs in the cache.
            if (renew)
              this.globalRegCache.renew(globList, locList);

          }

          // Not exported in this JVM: a remote stub is created and pinged, and a failed ping
          // raises ServiceNotKnownException.
          if (ret == null)
            ret = this.getServiceStub(subSession, serviceURI, serviceType);
        }
        catch (ServiceNotKnownException snke)
        {
          // remote service of which we contact the registry is not known (anymore)
          if (null != gr)
          {
            // remove invalid service URI, so it is not returned by
            // other processes
            subSession = this.createChildSession(session);
            try
            {
              gr.invalidate(subSession, this.clusterName, serviceURIs);
            }
            catch (WrongClusterException wce)
            {
              if (this.logger.isLoggable(Level.INFO))
              {
                String msg = "Got a wrong cluster exception when invalidating service '%s' in the global registry in cluster '%s. Apparently the used global registry has a different cluster name.";
                msg = String.format(msg, Arrays.toString(serviceURIs), this.clusterName);
                this.logger.log(Level.INFO, msg, wce);
              }
            }
            catch (RuntimeException re)
            {
              if (this.logger.isLoggable(Level.INFO))
              {
                String msg = "An unexpected runtime exception occurred when invalidating service '%s' in the global registry in cluster '%s. Ignoring invalidation.";
                msg = String.format(msg, Arrays.toString(serviceURIs), this.clusterName);
                this.logger.log(Level.INFO, msg, re);
              }
            }
          }
          throw snke;
        }
      }

      return ret;
    }
    finally
    {
      super.sessionFinished(session);
    }
  }


  /**
   * Returns the service that is exported remote at the given URI if available
   * in this jvm.
   * 
   * @param session
   *          the session for the operation.
   * @param chosenUri
   *          the URI at which the registered service is available.
   * @param requestedUris
   *          the actual requested URIs.
   * @param serviceType
   *          the expected interface types for the service.
   * @return the service or <code>null</code> if the service is not registered
   *         in this jvm.
   * @throws ServiceNotKnownException
   *           if there is a service registered at the given URI, but its
   *           interface is not a sub-class of the specified interface.
   */
  protected <T extends ADEPT2Service> T getLocallyExportedService(SessionToken session, URI chosenUri, URI[] requestedUris, Class<T> serviceType) throws ServiceNotKnownException
  {
    T ret = null;
    // The scheme names the communication service; obtaining it can itself throw
    // ServiceNotKnownException, for example when the licence rejects its address.
    String commServName = chosenUri.getScheme();
    ADEPT2ServiceExport serviceExport = this.getCommunicationService(session, commServName).getADEPT2ServiceExport();
    if (serviceExport.isRegisteredService(chosenUri))
    {
      Pair<Class<?>, ADEPT2Service> pair = serviceExport.getService(chosenUri);
      try
      {
        // Compares the class under which the object was registered with the requested type; the
        // instance name for the check is derived from the chosen URI.
        this.checkSupertype(this.getInstanceNameFromServiceURI(chosenUri), serviceType, pair.getFirst());
      }
      catch (ConfigurationException ce)
      {
        throw new ServiceNotKnownException(requestedUris, ce);
      }
      // The cast uses the requested type, so the caller gets a typed reference to the same
      // exported object.
      ret = serviceType.cast(pair.getSecond());
    }
    return ret;
  }


  @Override
  public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException
  {
    // After the superclass init, builds the protocol priorities from the
    // Instances.CommunicationService list, so URI selection works only from here on.
    super.init(localExportedUris, globalExportedUris);
    String propertyName = String.format("%s.%s", "Instances", "CommunicationService");
    List<String> protocols = ConfigurationTools.getList(this.configuration, propertyName);
    this.protocolPriority = this.prioritiseProtocols(protocols);
  }


  @Override
  public void start() throws AbortServiceException
  {
    // Adds nothing to the superclass start.
    super.start();
  }


  @Override
  protected ServiceInformation getServiceInformation(String instanceName)
  {
    ServiceInformation ret;
    try
    {
      // Maps a ConfigurationException to null, which is why every caller in this class checks the
      // result for null.
      ret = super.getServiceInformation(instanceName);
    }
    catch (ConfigurationException ce)
    {
      ret = null;
    }
    return ret;
  }


  @Override
  protected Registry createRegistryWrapper(String serviceName, boolean earlyService, InstanceToInstanceRegistry mfRegistry, ModelViewerProvider mvProvider)
  {
    // Wrappers handed to services carry this registry's cluster, node and release.
    return new RegistryWrapper(this.clusterName, this.nodeName, this.release, serviceName, earlyService, this, mfRegistry, mvProvider);
  }


  /*
   * (non-Javadoc)
   * 
   * @see
   * de.bellero.adept2.base.registry.LocalServiceRegistry#createMBeanName(
   * java.lang.String)
   */
  @Override
  protected ObjectName createMBeanName(String serviceName) throws MalformedObjectNameException
  {
    ObjectName ret;
    // Without a cluster name the superclass naming applies; otherwise the name holds the cluster,
    // the type and the instance as separate keys, which keeps registries of different clusters
    // apart.
    if (!StringTools.hasValue(this.clusterName))
      ret = super.createMBeanName(serviceName);
    else
    {
      Pair<String, String> namePair = this.getNames(serviceName);
      ret = new ObjectName(String.format("com.bellero.bpm.jmx:cluster=%s,type=%s,instance=%s", this.clusterName, namePair.getFirst(), namePair.getSecond()));
    }
    return ret;
  }


  /*
   * (non-Javadoc)
   * 
   * @see
   * de.bellero.adept2.base.registry.LocalServiceRegistry#getLocalServiceObject
   * (de.bellero.adept2.base.sessionmanagement.SessionToken,
   * java.lang.String, java.lang.Class)
   */
  @Override
  protected <T extends ADEPT2Service> T getLocalServiceObject(SessionToken session, String serviceName, Class<T> requestedType) throws ConfigurationException
  {
    super.sessionActive(session);
    try
    {
      ServiceInformation serviceInformation = this.getServiceInformation(serviceName);
      T ret;
      if (serviceInformation != null && !serviceInformation.isRemote())
        ret = super.getLocalServiceObject(session, serviceName, requestedType);
      else
        ret = null;
      return ret;
    }
    finally
    {
      super.sessionFinished(session);
    }
  }


  private void initLicenceManager(SessionToken session) throws InvalidLicenceException, ServiceNotKnownException
  {
    try
    {
      // The licence manager is looked up through its default hierarchical instance name.
      String hierachicalInstanceName = this.defaultInstances.get("LicenceManager");
      LicenceManager lMgr = this.getService(session, hierachicalInstanceName, LicenceManager.class);
      ServiceInformation information = this.getServiceInformation(hierachicalInstanceName);
      // Licence limits are applied only when the instance information names an implementation
      // class. Otherwise the service is fetched and nothing more is done, so the unchecked map
      // stays in use.
      if (information != null && information.getImplementationClass() != null)
      {
        // Registers this registry with the licence manager for shutdown on violation.
        lMgr.setViolationShutdown(session, this);

        LicenceInformation licInformation;

        try
        {
          // An UndeclaredThrowableException from the call without arguments leads to the
          // session-based call instead.
          licInformation = lMgr.getLicenceInformation();
        }
        catch (UndeclaredThrowableException ute)
        {
          // licence manager with the old licence model
          if (this.logger.isLoggable(Level.INFO))
          {
            String msg = "Your licence manager uses the old licence model. Please update the server and the licence.";
            this.logger.log(Level.INFO, msg);
          }
          licInformation = lMgr.getLicenceInformation(session);
        }

        // The licensed address array is cloned, so later changes to the licence information do not
        // alter the registry's limit.
        this.licIpAddress = null != licInformation.getIpAddressLimit() ? licInformation.getIpAddressLimit().clone() : null;
        this.licAddressMask = licInformation.getIPAddressMask();

        // check those communication services that have been retrieved before the licence manager
        synchronized (this.checkedCommServices)
        {
          // Checks every communication service collected before the limits were known; an
          // InvalidLicenceException stops the loop and propagates.
          for (Entry<CommunicationService<?, ?, ?, ?>, String> comm : this.uncheckedCommServices.entrySet())
          {
            this.checkIpAddress(comm.getKey().getListeningAddress(), comm.getValue());
            this.checkedCommServices.add(comm.getValue());
          }
        }
        // signalise to other threads that communication services are to be checked immediately
        this.uncheckedCommServices = null;
      }
    }
    catch (ServiceNotKnownException snke)
    {
      // if something is wrong with the licence, we need to abort
      Throwable cause = snke.getCause();
      // Unwraps ServiceNotKnownException, then AbortServiceException, down to an
      // InvalidLicenceException so that licence failures keep their type; anything else is
      // rethrown unchanged.
      if (cause instanceof AbortServiceException)
      {
        AbortServiceException innerASE = (AbortServiceException) cause;
        Throwable innerCause = innerASE.getCause();
        if (innerCause instanceof InvalidLicenceException)
          throw (InvalidLicenceException) innerCause;
      }
      throw snke;
    }
  }


  private void checkIpAddress(InetAddress address, String commInstance) throws InvalidLicenceException
  {
    // addresses in 127.0.0.0/8 are always allowed
    if (null != this.licIpAddress && !NetworkTools.inSubnet(address.getAddress(), this.licIpAddress, this.licAddressMask)
        && !NetworkTools.inSubnet(address.getAddress(), new byte[] { 127, 0, 0, 1 }, (byte) 8))
    {
      String msg = "Your licence is not valid for the IP address '%s' of the communication service '%s'. Aborting.";
      // The message names both the address and the communication service instance.
      throw new InvalidLicenceException(String.format(msg, address, commInstance), 10000);
    }

  }


  /**
   * Create a global service export for the passed GlobalServiceExportConsumer.
   * 
   * @param cons
   *          the consumer to create and set the global service export for.
   * @throws ServiceNotKnownException
   *           if the global service export is to be instantiated but this
   *           fails.
   */
  private void setGlobalServiceExport(GlobalServiceExportConsumer cons) throws ServiceNotKnownException
  {
    // Consumers that do not require a global service export are left untouched; the supplier
    // defers the session factory lookup until the consumer calls it.
    if (cons.requiresGlobalServiceExport())
      cons.setExportService(() -> this.getSessionFactory(), this.clusterName, this);
  }


  @Override
  public GlobalRegistry getGlobalRegistry(SessionToken session) throws ServiceNotKnownException
  {
    // The fast path takes only the read lock. The write lock and session bookkeeping are used only
    // while the global registry is null.
    try
    {
      // we need a double-checked locking for the global registry:
      // read lock to check whether the global registry is already set
      this.globRegLock.readLock().lock(Thread.currentThread());
      GlobalRegistry ret;
      try
      {
        ret = this.globalRegistry;
      }
      finally
      {
        this.globRegLock.readLock().unlock(Thread.currentThread());
      }
      // if not, write lock to initialize global registry when still uninitialized
      if (null == ret)
      {
        // The session is marked active only on the slow path, which may query other services.
        super.sessionActive(session);
        try
        {
          this.globRegLock.writeLock().lock(Thread.currentThread());
          try
          {
            // check the global registry again in case it has been initialized
            // since we acquired the write lock in another thread
            if (null != this.globalRegistry)
              ret = this.globalRegistry;
            else
              ret = this.adaptAndGetGlobalRegistry(session, null);
          }
          finally
          {
            this.globRegLock.writeLock().unlock(Thread.currentThread());
          }
        }
        finally
        {
          super.sessionFinished(session);
        }
      }

      return ret;
    }
    catch (InterruptedException ie)
    {
      // Interruption while waiting for either lock is reported as an unknown global registry.
      throw new ServiceNotKnownException("GlobalRegistry", "GlobalRegistry", ie);
    }
  }


  /**
   * Retrieve the globalRegistry for the current session. If the global
   * registry has been specified already, it is reused. Otherwise a new global
   * registry is instantiated. If necessary it is non-explicit configuration
   * required by the GlobalRegistryProvider.
   * 
   * Precondition: The {@link #globRegLock global registry lock} must be hold
   * for writing when calling this method.
   * 
   * @param session
   *          the session for registry retrieval.
   * @param globRegUri
   *          the new known global registry URI in case of
   *          {@link #globalRegistryChanged(SessionToken, URI)} is called. This
   *          value is {@code null} when the URI is then tried to be retrieved
   *          from a GlobalRegistryProvider if configured accordingly.
   * @return the global registry if configured or retrievable from a
   *         GlobalRegistryProvider.
   * @throws ServiceNotKnownException
   *           if the global registry is neither configured nor retrievable
   *           from a global registry provider.
   */
  private GlobalRegistry adaptAndGetGlobalRegistry(SessionToken session, URI globRegUri) throws ServiceNotKnownException
  {
    // Decides whether the current global registry can be kept. It keeps the registry when no new
    // URI is known or when the registry already answers at the new URI. Otherwise it either
    // installs a registry at the new URI or, on first use, creates the configured one.
    Pair<URI, GlobalRegistryProvider> pair = null;
    ServiceNotKnownException provSnke = null;

    // early checks for reuse or not
    if (this.globalRegistry != null)
    {
      // if global registry is tried to be requested from a provider, get URI from provider
      if (this.grpAvailable)
      {
        // Once a provider was found, every call asks it again, and its URI overrides the caller's
        // argument.
        pair = this.getGlobRegUriFromProvider(session);
        globRegUri = pair.getFirst();
      }

      // are we just asked to reuse the global registry
      if (globRegUri == null)
        return this.globalRegistry;

      // may we still reuse the global registry
      try
      {
        // A registry that cannot report its URIs is treated as not reusable, and a new one is
        // created below.
        URI[] uris = this.globalRegistry.getURIs();
        for (URI uri : uris)
        {
          if (uri.equals(globRegUri))
            return this.globalRegistry;
        }
      }
      catch (ServiceConnectionException sce)
      {
        // not reusable
      }
    }
    else
    {
      // when global registry is yet not defined, try the global registry provider if declared
      if (this.defaultInstances.containsKey("GlobalRegistryProvider"))
      {
        try
        {
          // A failed provider query is kept in provSnke so the error below can name it as the
          // cause.
          pair = this.getGlobRegUriFromProvider(session);
          globRegUri = pair.getFirst();
        }
        catch (ServiceNotKnownException snke)
        {
          // remember exception for creating explicit exception if missing!
          provSnke = snke;
        }
      }

      // Decided only on first resolution, and then reused by every later adaptation.
      this.grpAvailable = null != pair && null != pair.getSecond();
    }

    // The hierarchical default instance name is split into type and simple name for the lookup.
    String defInst = this.defaultInstances.get("GlobalRegistry");
    Pair<String, String> namePair = this.getNames(defInst);
    String type = namePair.getFirst();
    String simpleName = namePair.getSecond();
    if (globRegUri != null)
    {
      // Temporarily replaces the declared information with a private remote entry at the new URI,
      // under the declaredInstances monitor. If creating the registry fails, the old entry is
      // restored and the exception propagates.
      synchronized (this.declaredInstances)
      {
        boolean successful = false;
        // inject new global registry information
        ServiceInformation oldServInf = this.getServiceInformation(defInst);
        ServiceInformation newServInf = ServiceInformation.createPrivateRemoteService(defInst, globRegUri);
        this.declaredInstances.put(defInst, newServInf);
        try
        {
          // instantiate new global registry
          this.globalRegistry = this.getStartupIgnoredService(session, type, simpleName, GlobalRegistry.class);
          successful = true;
          // Cached URIs came from the previous registry, so they are dropped once the new one is
          // in place.
          this.globalRegCache.invalidateAll();
        }
        // restore old global registry on failure
        finally
        {
          if (!successful)
            this.declaredInstances.put(defInst, oldServInf);
        }
      }
    }
    else
    {
      String hierName = this.getHierarchicalInstanceName(type, simpleName);
      ServiceInformation serviceInformation = this.getServiceInformation(hierName);
      // Without a URI, the registry must be declared as a local or private remote service.
      // Otherwise the error distinguishes a missing or unhelpful provider from a provider that
      // failed.
      if (null == serviceInformation || serviceInformation.isPublic())
      {
        ServiceNotKnownException current;
        if (null == provSnke)
        {
          // the provider is not declared or did not provide an appropriate URI
          String msg = "Cannot retrieve global registry. It is neither declared explicitly nor a global registry provider has an appropriate URI.";
          current = new ServiceNotKnownException(null, type, simpleName, msg);
        }
        else
        {
          // the provider failed
          String msg = "Cannot retrieve global registry. It is neither declared explicitly and the global registry provider has problems providing one. You may configure an INFO log for "
              + "de.bellero.adept2.base.globalregistry.GlobalRegistryProvider to get more details.";
          current = new ServiceNotKnownException(null, type, simpleName, msg, provSnke);
        }

        throw current;
      }

      // Creates the configured global registry and records it as a dependency of any service
      // starting in this thread.
      this.globalRegistry = this.getStartupIgnoredService(session, type, simpleName, GlobalRegistry.class);
    }
    return this.globalRegistry;
  }


  /**
   * Asks the global registry provider for the global registry's uri.
   * Precondition: The {@link #globRegLock global registry lock} must be hold
   * for writing when calling this method. The lock is released while the
   * provider is asked or while waiting for another thread asking the provider.
   * 
   * @param session
   *          the session for the operation.
   * @return the global registry's uri if an appropriate one is retrievable.
   * @throws ServiceNotKnownException
   *           if the {@link GlobalRegistryProvider} could either not be
   *           created at all or there was a runtime exception when retrieving
   *           global registry URIs or there is no appropriate URI.
   */
  private Pair<URI, GlobalRegistryProvider> getGlobRegUriFromProvider(SessionToken session) throws ServiceNotKnownException
  {
    // The first caller creates the shared future and queries the provider; later callers wait on
    // that future. The write lock is released during the wait or query and taken again before the
    // future's state is changed.
    Pair<URI, GlobalRegistryProvider> ret = null;
    Throwable excp = null;
    Future<Pair<URI, GlobalRegistryProvider>> result = null;
    CompletableFuture<Pair<URI, GlobalRegistryProvider>> myResult = null;

    // first thread needs to set the future and should complete it at end
    if (null == this.globRegFuture)
    {
      // Publishing the future before the lock is released lets threads that arrive during the
      // query find it and wait.
      myResult = new CompletableFuture<Pair<URI, GlobalRegistryProvider>>();
      this.globRegFuture = myResult;
    }
    // threads 2..n need to await completion of first thread
    else
      result = this.globRegFuture;

    try
    {
      // release lock such that other threads may also access this operation
      this.globRegLock.writeLock().unlock(Thread.currentThread());
      try
      {
        if (null != myResult)
        {
          // The provider is looked up as the GlobalRegistryProvider instance of this registry's
          // hierarchical instance.
          GlobalRegistryProvider provider = this.getServiceForInstance(session, this.hierInstName, "GlobalRegistryProvider", GlobalRegistryProvider.class);
          // unprivilegeThread runs only when privilegeThread returned true.
          boolean unprivilege = this.privilegeThread();
          URI[] uris;
          try
          {
            uris = provider.getGlobalRegistry(session);
          }
          finally
          {
            if (unprivilege)
              this.unprivilegeThread();
          }
          // The chosen URI is null when no returned scheme has a priority; the caller then treats
          // the provider as having given no URI.
          URI globRegUri = this.chooseAppropriateURI(uris);
          ret = new Pair<URI, GlobalRegistryProvider>(globRegUri, provider);
        }
        // access result of first thread
        else
        {
          try
          {
            // Waiting threads block on the first thread's result, with the write lock released.
            ret = result.get();
          }
          catch (ExecutionException ee)
          {
            // has the thread running the global registry provider ended badly?
            if (null == ee.getCause())
              throw new ServiceNotKnownException("GlobalRegistryProvider", ee);

            // rethrown as a declared type below, as for the first thread
            excp = ee.getCause();
          }
          // has the thread that waits on the global registry provider's value been interrupted?
          catch (InterruptedException ie)
          {
            // An interrupted waiter fails only its own call; the first thread still completes the
            // future.
            throw new ServiceNotKnownException("GlobalRegistryProvider", ie);
          }
        }
      }
      finally
      {
        // reaquire the lock to adapt the global registry
        this.globRegLock.writeLock().lock(Thread.currentThread());
      }
    }
    catch (Throwable t)
    {
      // Any throwable, including one raised while taking the lock again, is kept so the future can
      // still be completed before it is raised.
      excp = t;
    }

    // when first thread, complete future, when threads 2..n simply
    // return the result or throw the exception of the first thread
    if (null != myResult)
    {
      // The future is cleared before it is completed, so the next query starts fresh instead of
      // reusing this result.
      this.globRegFuture = null;
      // Waiting threads receive the same failure through the future; each thread then
      // rethrows its failure as a declared type.
      if (null != excp)
        myResult.completeExceptionally(excp);
      else
        myResult.complete(ret);
    }
    // Maps the stored throwable onto the declared types: ServiceNotKnownException, Error and
    // RuntimeException are raised as they are, and anything else is wrapped.
    if (null != excp)
    {
      // we need to declare what we catch explicitly
      if (excp instanceof ServiceNotKnownException)
        throw ((ServiceNotKnownException) excp);
      else if (excp instanceof Error)
        throw ((Error) excp);
      else if (excp instanceof RuntimeException)
        throw ((RuntimeException) excp);
      else
        throw new ServiceNotKnownException("GlobalRegistryProvider", excp);
    }

    return ret;
  }


  public GlobalRegistry globalRegistryChanged(SessionToken session, URI globRegUri) throws ServiceNotKnownException
  {
    // Switches to a global registry at a newly announced URI. It holds the write lock so that
    // concurrent switches and lazy first resolutions do not overlap.
    super.sessionActive(session);
    try
    {
      // lock for adapting global registry entry, otherwise we may get
      // inconsistencies when multiple threads change the global registry
      this.globRegLock.writeLock().lock(Thread.currentThread());
      try
      {
        return this.adaptAndGetGlobalRegistry(session, globRegUri);
      }
      finally
      {
        this.globRegLock.writeLock().unlock(Thread.currentThread());
      }
    }
    catch (InterruptedException ie)
    {
      throw new ServiceNotKnownException("GlobalRegistry", "GlobalRegistry", ie);
    }
    finally
    {
      super.sessionFinished(session);
    }
  }


  @Override
  public Pair<InvocationTarget, URI> getInvocationTarget(URI uri)
  {
    // Resolves a URI to the invocation target of a communication service and the URI it should
    // use. Non-global URIs are used as they are. Global URIs are mapped to local URIs through the
    // cache or the global registry, with one retry after a connection failure.
    String msg = null;
    CommunicationService<?, ?, ?, ?> ret = null;
    ServiceNotKnownException snke = null;

    SessionToken session = this.createSession();

    String instName = uri.getScheme();

    URI[] locUris;
    URI locUri;
    if (!CommunicationProtocol.COMM_GLOBAL.getScheme().equals(instName))
    {
      locUris = new URI[] { uri };
      locUri = uri;
    }
    else
    {
      List<URI> locUriList = this.globalRegCache.getLocalServiceUris(uri);
      if (locUriList == null)
      {
        GlobalRegistry gr;
        // retries = 1 allows two attempts. A failing getGlobalRegistry on the first attempt leaves
        // gr null and loops again, and on the second attempt it is raised as a
        // ServiceConnectionException.
        int retries = 1;
        do
        {
          gr = null;
          try
          {
            gr = this.getGlobalRegistry(session);
          }
          catch (ServiceNotKnownException e)
          {
            if (retries <= 0)
            {
              msg = "Cannot resolve '%s' to local URIs since the global registry is not available. Cannot establish a connection.";
              msg = String.format(msg, uri);
              throw new ServiceConnectionException(msg, e);
            }
          }
          if (gr != null)
          {
            try
            {
              locUriList = gr.getLocalServiceUris(this.clusterName, uri);
              retries = -1;
            }
            catch (ServiceNotKnownException e)
            {
              // A service not published at the registry cannot be reached, so the failure is
              // raised at once as a connection error.
              msg = "Global registry cannot resolve '%s' to local URIs since the corresponding service has not been published. Cannot establish a connection.";
              msg = String.format(msg, uri);
              throw new ServiceConnectionException(msg, e);
            }
            catch (RuntimeException re)
            {
              // Other runtime exceptions propagate at once. Only connection failures reset the
              // global registry and are retried once.
              if (!(re instanceof ServiceConnectionException))
                throw re;
              this.invalidateGlobalRegistry();
              if (retries <= 0)
                throw re;
            }
          }
        }
        while (retries-- > 0);

        // Records the resolved mapping so later calls for the same URI skip the registry.
        this.globalRegCache.addAndRenew(uri, locUriList);
      }

      locUris = locUriList.toArray(new URI[locUriList.size()]);
      locUri = this.chooseAppropriateURI(locUris);
      instName = locUri.getScheme();
    }

    // Tries the scheme of the chosen URI first and then the scheme of each local URI in order. For
    // two URIs the attempts are the chosen scheme, locUris[0] and locUris[1]; the first
    // communication service obtained wins.
    int i = 0;
    while (i <= locUris.length)
    {
      try
      {
        ret = this.getCommunicationService(session, instName);
        break;
      }
      catch (ServiceNotKnownException e)
      {
        snke = e;
        msg = "Could not retrieve one communication service from '%s' for '%s'. The last tried communication service '%s' could not be retrieved.";
        if (i < locUris.length)
        {
          locUri = locUris[i];
          instName = locUri.getScheme();
        }
      }
      i++;
    }
    if (ret == null)
    {
      // The message names all candidate URIs, the requested URI and the last one tried.
      msg = String.format(msg, Arrays.toString(locUris), uri, locUri);
      if (snke != null)
        throw new ServiceConnectionException(msg, snke);

      throw new ServiceConnectionException(msg);
    }

    // The returned URI is the local URI whose communication service was obtained.
    return new Pair<>(ret.getInvocationTarget(), locUri);
  }


  @Override
  public void invalidateGlobalRegistry()
  {
    try
    {
      // Clears the registry and the cache together under the write lock, so the next
      // getGlobalRegistry resolves the registry from the start.
      this.globRegLock.writeLock().lock(Thread.currentThread());
      try
      {
        this.globalRegistry = null;
        this.globalRegCache.invalidateAll();
        // if we are shutting down the lock is invalidated as well
        if (this.shuttingDown)
          this.globRegLock.invalidate();
      }
      finally
      {
        this.globRegLock.writeLock().unlock(Thread.currentThread());
      }
    }
    catch (InterruptedException ie)
    {
      // invalidate global registry without the lock; may
      // lead to concurrency issues!
      String msg = "Interrupted while waiting for the global registry lock to invalidate the global registry. We have to invalidate, so invalidation takes place without a lock! This may lead to unexpected behaviour in concurrent threads.";
      // Even when interrupted, the state is cleared without the lock, so the registry that failed
      // is not used again.
      this.logger.warning(msg);
      this.globalRegistry = null;
      this.globalRegCache.invalidateAll();
      // if we are shutting down the lock is invalidated
      if (this.shuttingDown)
        this.globRegLock.invalidate();
    }

  }


  protected CommunicationService<?, ?, ?, ?> getCommunicationService(SessionToken session, String simpleInstanceName) throws ServiceNotKnownException
  {
    // Obtaining the service records CommunicationService as a requirement of any service starting
    // in this thread; consumers that require it then get the global service export.
    CommunicationService<?, ?, ?, ?> ret = this.getStartupIgnoredService(session, "CommunicationService", simpleInstanceName, CommunicationService.class);
    if (ret instanceof GlobalServiceExportConsumer)
      this.setGlobalServiceExport((GlobalServiceExportConsumer) ret);

    // communication services retrieved before the licence manager has been initialised
    // are kept in a map and checked in initLicenceManager
    boolean checkNow = false;
    // Synchronises with initLicenceManager, which sets the limits and switches from collecting
    // services to immediate checks.
    synchronized (this.checkedCommServices)
    {
      if (this.uncheckedCommServices != null)
        this.uncheckedCommServices.put(ret, simpleInstanceName);
      else
        checkNow = !this.checkedCommServices.contains(simpleInstanceName);
    }

    if (checkNow)
    {
      try
      {
        // Checked once per simple instance name; an address the licence rejects makes the
        // communication service count as unknown.
        this.checkIpAddress(ret.getListeningAddress(), simpleInstanceName);
        this.checkedCommServices.add(simpleInstanceName); // prevent checking again
      }
      catch (InvalidLicenceException ile)
      {
        String msg = String.format("Could not start communication service '%s' since the licence does not allow the service to listen on the configured IP-addresses '%s'. You need to adapt the configuration of the communication service.", simpleInstanceName, ret.getListeningAddress());
        throw new ServiceNotKnownException(msg, ile);
      }
    }
    return ret;
  }


  /**
   * Get the requested service instance and add its type to the required
   * services of the service currently starting in this thread, if any.
   * 
   * @param session
   *          the session for retrieving the service.
   * @param serviceTypeName
   *          the type name of the requested service.
   * @param simpleInstanceName
   *          the simple instance name of the requested service.
   * @param serviceType
   *          the requested service interface.
   * @return the requested service.
   * @throws ServiceNotKnownException
   *           if the service cannot be retrieved.
   */
  private <T extends ADEPT2Service> T getStartupIgnoredService(SessionToken session, String serviceTypeName, String simpleInstanceName, Class<T> serviceType) throws ServiceNotKnownException
  {
    // Adds the requested type to the top entry of this thread's stack of starting services. For
    // example, a top entry ["A"] with type "CommunicationService" becomes ["A",
    // "CommunicationService"], while a repeated type leaves it unchanged; the service is then
    // fetched by its hierarchical name.
    Stack<String[]> startupStack = this.startingRequiredServices.get();
    if (startupStack != null && startupStack.peek() != null)
    {
      List<String> requiredServices = new ArrayList<String>(Arrays.asList(startupStack.pop()));
      if (!requiredServices.contains(serviceTypeName))
        requiredServices.add(serviceTypeName);
      startupStack.push(requiredServices.toArray(new String[requiredServices.size()]));
    }
    return this.getService(session, this.getHierarchicalInstanceName(serviceTypeName, simpleInstanceName), serviceType);
  }


  @Override
  protected void checkServiceURI(SessionToken session, URI serviceURI) throws ServiceNotKnownException
  {
    // local services are checked by the local service registry
    if (CommunicationProtocol.COMM_LOCAL.getScheme().equals(serviceURI.getScheme()))
      super.checkServiceURI(session, serviceURI);
    // global URIs are only checked syntactically
    else if (CommunicationProtocol.COMM_GLOBAL.getScheme().equals(serviceURI.getScheme()))
      this.checkServiceUriSyntax(serviceURI);
    else
    {
      // Any other scheme names a communication service whose identifier factory validates the URI.
      // Obtaining that service also applies the licence address check.
      String communicationServiceName = serviceURI.getScheme();
      CommunicationService<?, ?, ?, ?> communicationService = this.getCommunicationService(session, communicationServiceName);
      ADEPT2RemoteObjectIdentifierFactory roiFactory = communicationService.getADEPT2RemoteObjectIdentifierFactory();
      roiFactory.checkServiceURI(serviceURI);
    }
  }


  /**
   * Give a priority to all supported protocols described by the communication
   * services. The lower the int value, the higher the priority for choosing
   * one communication service to get the service from.
   * 
   * @param protocolNames
   *          the names of communication services that can provide the service
   *          at an URI.
   * @return a map containing the names (a.k.a. communication protocols) and
   *         their priority to resolve service names.
   */
  protected Map<String, Integer> prioritiseProtocols(List<String> protocolNames)
  {
    // The two fixed schemes take their enum ordinals, and a name accepted by fromString takes its
    // constant's ordinal. Unknown names are numbered after all constants in list order: with 4
    // constants, unknown names "x" and "y" get 4 and 5.
    Map<String, Integer> ret = new HashMap<String, Integer>(protocolNames.size() + 1);

    // unsupported protocols get a lower priority than supported ones
    int unsupportedProtocolPriority = CommunicationProtocol.values().length;
    // local and global scheme are always available
    ret.put(CommunicationProtocol.COMM_LOCAL.getScheme(), CommunicationProtocol.COMM_LOCAL.ordinal());
    ret.put(CommunicationProtocol.COMM_GLOBAL.getScheme(), CommunicationProtocol.COMM_GLOBAL.ordinal());
    for (String protocol : protocolNames)
    {
      try
      {
        CommunicationProtocol supportedProtocol = CommunicationProtocol.fromString(protocol);
        // A listed name equal to a fixed scheme replaces that scheme's entry with the ordinal of
        // its constant.
        ret.put(protocol, supportedProtocol.ordinal());
      }
      catch (IllegalArgumentException iae)
      {
        ret.put(protocol, unsupportedProtocolPriority++);
      }
    }

    return ret;
  }


  /**
   * Resolves the cluster name and the instance name of this registry.
   * 
   * @param configuration
   *          the configuration.
   * @return the cluster name and the instance name.
   * @throws ConfigurationException
   *           if the names cannot be resolved from the configuration.
   */
  protected abstract Pair<String, String> resolveInstanceName(Configuration configuration) throws ConfigurationException;


  /*
   * (non-Javadoc)
   * 
   * @see
   * de.bellero.adept2.base.registry.LocalServiceRegistry#chooseAppropriateURI
   * (java.net.URI[])
   */
  @Override
  protected URI chooseAppropriateURI(URI[] serviceURIs)
  {
    URI ret = null;
    int lowest = Integer.MAX_VALUE;

    for (URI uri : serviceURIs)
    {
      String scheme = uri.getScheme();
      if (this.protocolPriority.containsKey(scheme))
      {
        int priority = this.protocolPriority.get(scheme);
        if (priority < lowest)
        {
          lowest = priority;
          ret = uri;
        }
      }
    }

    return ret;
  }


  @Override
  public String getInstanceNameFromServiceURI(URI serviceURI) throws ServiceNotKnownException
  {
    String ret;
    // The local scheme is resolved by the superclass. Other schemes let the communication
    // service's identifier factory read the instance name from the URI.
    if (CommunicationProtocol.COMM_LOCAL.getScheme().equals(serviceURI.getScheme()))
      ret = super.getInstanceNameFromServiceURI(serviceURI);
    else
    {
      String communicationServiceName = serviceURI.getScheme();
      SessionToken session = this.createSession();
      CommunicationService<?, ?, ?, ?> communicationService = this.getCommunicationService(session, communicationServiceName);
      ADEPT2RemoteObjectIdentifierFactory roiFactory = communicationService.getADEPT2RemoteObjectIdentifierFactory();
      Pair<String, Boolean> pair = roiFactory.getServiceInstName(serviceURI);
      // FALSE means the URI names another logical host; a null flag is accepted like TRUE.
      if (null != pair.getSecond() && !pair.getSecond().booleanValue())
      {
        String msg = "The URI refers to a logical host that differs from this node. The service is not known.";
        throw new ServiceNotKnownException(serviceURI, msg);
      }
      ret = pair.getFirst();
    }
    return ret;
  }


  // Validates the registry configuration beyond the superclass checks: how the global registry is
  // declared, licence manager rules, and whether communication services used for export are
  // declared.
  public static class ConfigurationValidator extends LocalServiceRegistry.ConfigurationValidator
  {
    /**
     * Applies the licence manager rules. It returns the licence manager's ExportVia list when the
     * manager is implemented locally and published, and null otherwise. A ServiceURI or explicitly
     * declared instances are rebuked.
     */
    protected List<String> checkLicenceManager(Configuration configuration) throws ConfigurationException
    {
      List<String> ret = null;
      String key = String.format("%s.%s", "LicenceManager", "Implementation");
      if (ConfigurationTools.propertyValuePresent(configuration, key))
      {
        key = String.format("%s.%s", "LicenceManager", "PublishService");
        if (ConfigurationTools.propertyValuePresent(configuration, key) && configuration.getBoolean(key))
        {
          key = String.format("%s.%s", "LicenceManager", "ExportVia");
          // A published licence manager needs export targets, because publishing announces the
          // URIs of its exports.
          if (!ConfigurationTools.propertyValuePresent(configuration, key))
            rebukeIllegalValue(configuration, "ExportVia", "The licence manager is published and therefore needs to be exported! Set 'ExportVia' to an appropriate instance of a communication service.");
          ret = ConfigurationTools.getList(configuration, key);
        }
        else
        {
          Logger logger = LoggerTools.getLogger(ServiceRegistry.class);
          // At this point key holds the licence manager's PublishService key, so the warning names
          // the property to set.
          logger.warning("The licence manager is not published. This does not provide licences to other services. The licence manager should be published by setting '" + key + "' to 'true'.");
        }
      }
      key = String.format("%s.%s", "LicenceManager", "ServiceURI");
      if (ConfigurationTools.propertyValuePresent(configuration, key))
      {
        String msg = "A licence manager needs to be a local or a published service. The property 'ServiceURI' is not allowed for it.";
        rebukeIllegalValue(configuration, "ServiceURI", msg);
      }
      key = String.format("%s.%s", "Instances", "LicenceManager");
      if (ConfigurationTools.propertyValuePresent(configuration, key))
      {
        String msg = "A licence manager must only have the anonymous instance. Remove the explicit declared one(s).";
        rebukeIllegalValue(configuration, key, msg);
      }

      return ret;
    }


    @Override
    protected void validate(Configuration configuration) throws ConfigurationException
    {
      // Besides the plugin type checks, a locally implemented global registry must not be
      // published. Without a local implementation, either a ServiceURI or a GlobalRegistryProvider
      // implementation is required.
      this.checkAllPluginTypes(configuration);
      List<Object> expCommServs = null;
      // declared global registry service
      String key = String.format("%s.%s", "GlobalRegistry", "Implementation");
      if (ConfigurationTools.propertyPresent(configuration, key))
      {
        key = String.format("%s.%s", "GlobalRegistry", "ExportVia");
        if (ConfigurationTools.propertyValuePresent(configuration, key))
        {
          // The export targets of the global registry are collected so they can be matched against
          // the declared communication services below.
          expCommServs = configuration.getList(key);
          // do not (!) publish the global registry
          key = String.format("%s.%s", "GlobalRegistry", "PublishService");
          if (ConfigurationTools.propertyValuePresent(configuration, key))
          {
            boolean publishService = configuration.getBoolean(key);
            if (publishService)
              rebukeIllegalValue(configuration, "PublishService", "global registry is an exported local service, but must not be published");
          }

          // The licence manager rules are applied only when the global registry has export
          // targets; its targets join that list for the check below.
          List<String> licMgrExps = this.checkLicenceManager(configuration);
          if (licMgrExps != null)
            expCommServs.addAll(licMgrExps);
        }
        else
        {
          Logger logger = LoggerTools.getLogger(ServiceRegistry.class);
          logger.warning("The global registry is a non-exported local service. At least one service export should be provided.");
        }
      }
      else if (!ConfigurationTools.propertyValuePresent(configuration, String.format("%s.%s", "GlobalRegistry", "ServiceURI")) && !ConfigurationTools.propertyValuePresent(configuration, String.format("%s.%s", "GlobalRegistryProvider", "Implementation")))
      {
        // Placeholders are reused: %1$s is the global registry, %2$s the Implementation key, %3$s
        // the ServiceURI key and %4$s the provider type.
        String msg = "The service registry needs either a global registry ('%1$s') either as local service ('%2$s'), as private remote service ('%3$s') or an appropriate global registry provider service ('%4$s.%2$s').";
        msg = String.format(msg, "GlobalRegistry", "Implementation", "ServiceURI", "GlobalRegistryProvider");
        rebuke(msg);
      }
      // forbid to declare global registry instances
      key = String.format("%s.%s", "Instances", "GlobalRegistry");
      // Only the anonymous global registry instance is allowed, which getGlobalRegistry resolves
      // through its default instance name.
      if (ConfigurationTools.propertyValuePresent(configuration, key))
      {
        String msg = "A global registry must only have the anonymous instance. Remove the explicit declared one(s).";

        rebukeIllegalValue(configuration, key, msg);
      }

      this.checkForNonExportedLocal(configuration, "CommunicationService");

      // each communication service instance needs an 'Implementation' property
      key = String.format("%s.%s", "Instances", "CommunicationService");
      // Each declared communication service instance must have an Implementation property, since
      // communication services are always created locally.
      List<String> communicationServiceInstances = ConfigurationTools.getList(configuration, key);
      for (String communicationServiceInstance : communicationServiceInstances)
      {
        key = String.format("%s.%s", communicationServiceInstance, "Implementation");
        if (!ConfigurationTools.propertyPresent(configuration, key))
          this.rebukeMissingValue(key);
      }

      // make sure that the service exports use only declared communication services
      if (expCommServs != null)
      {
        // Each export target of the global registry or the licence manager must equal a declared
        // communication service instance name.
        for (Object expCommServ : expCommServs)
        {
          boolean found = false;
          for (Object communicationServiceInstance : communicationServiceInstances)
          {
            if (expCommServ.equals(communicationServiceInstance))
            {
              found = true;
              break;
            }
          }
          if (!found)
          {
            String msg = "The communication service '%s' is not declared but the  global registry or licence manager should be exported with it. Either declare the communication service instance or change the service export.";
            this.rebuke(String.format(msg, expCommServ));
          }
        }
      }
    }

  }

}
