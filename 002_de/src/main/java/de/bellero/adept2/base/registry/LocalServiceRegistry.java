package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationConstants;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.GlobalSecurityManager;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AuthenticatingService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceThreadHandling;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.model.jmx.MBeanProvider;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.commons.configuration2.Configuration;

/**
 * Registry with additional methods to access and manage services.
 * 
 */
@ConfigurationDescription(
	properties = {
		@Property(name = "MultiThreadedServiceStartPoolSize", type = Property.Type.INT,
			defaultValue = "0",
			description = "The amount of threads that will be used for the"
				+ "concurrent service start. The value '0' means, that "
				+ "the services are started sequentially. For a server at least"
				+ " 20 threads are needed, for a client at least 10 threads "
				+ "are needed."),
		@Property(name = "AutoStartServices", defaultNull = true,
			description = "The (simple) names of the services to start when "
				+ "starting the registry."),
		@Property(name = "Components.ModelFactoryRegistry", isRequired = true,
			description = "a required sub-registry for the server registry"),
		@Property(name = "<InstanceName>.ExportVia", documentationOnly = true,
			description = "The LocalServiceRegistry considers "
				+ "declared component instances to extend ADEPT2Service. These "
				+ "can be exported so that their API can be used from other "
				+ "JVMs. ExportVia declares a list of comma-separated instances" 
				+ " of communication services which are used to export the "
				+ "specified"
				+ "service. That is, all communication services in the list "+
				"will be asked to export the service.") },
	validator = LocalServiceRegistry.ConfigurationValidator.class)
public abstract class LocalServiceRegistry extends InstanceToInstanceRegistry
{

	private static final long MAX_WAIT_FOR_STARTING_SERVICE_DURING_SHUTDOWN_MILLIS = 10000l;

	/** The unique name of this node (host, process, time and a random part). */
	protected final String	nodeName;

	protected final Set<String>										autoStartServices;
	protected final Stack<Pair<String, ADEPT2Service>>	startedServices;
	protected final ConcurrentMap<String, Throwable>		failedServices;

	/** True if registry is shutting down. */
	protected volatile boolean											shuttingDown	= false;

	protected static class ServiceExportInformation
	{
		private final ADEPT2ServiceExport[]	serviceExports;
		private final URI[]									localServiceUris;
		private final URI[]									globalServiceUris;
		private final boolean								publish;

		public ServiceExportInformation(ADEPT2ServiceExport[] serviceExports,
		    URI[] localServiceUris)
		{
			ArgChecks.notNull(serviceExports, "serviceExports");
			ArgChecks.notEmpty(localServiceUris, "localServiceUris");
			// The arrays are copied on construction, but the getters hand out the internal arrays.
			this.serviceExports = serviceExports.clone();
			this.localServiceUris = localServiceUris.clone();
			this.globalServiceUris = null;
			this.publish = false;
		}

		public ServiceExportInformation(ADEPT2ServiceExport[] serviceExports,
		    URI[] localServiceUris, URI[] globalServiceUris)
		{
			// The publishing form requires at least one export, whereas the local form accepts an
			// empty export list, which makes isExported false.
			ArgChecks.notEmpty(serviceExports, "serviceExports");
			ArgChecks.notEmpty(localServiceUris, "localServiceUris");
			ArgChecks.notEmpty(globalServiceUris, "globalServiceUris");
			this.serviceExports = serviceExports.clone();
			this.localServiceUris = localServiceUris.clone();
			this.globalServiceUris = globalServiceUris.clone();
			this.publish = true;
		}

		public boolean isExported()
		{
			return 0 < serviceExports.length;
		}

		public boolean published()
		{
			return publish;
		}

		public URI[] getLocalServiceUris()
		{
			return localServiceUris;
		}

		public URI[] getGlobalServiceUris()
		{
			return globalServiceUris;
		}

		/**
		 * Global URIs take precedence whenever the information was created with them.
		 */
		public URI[] getServiceUris()
		{
			URI[] ret;
			if (null != globalServiceUris)
			{
				ret = globalServiceUris;
			}
			else
			{
				ret = localServiceUris;
			}
			return ret;
		}

		public ADEPT2ServiceExport[] getServiceExports()
		{
			return serviceExports;
		}
	}

	@Override
	/*
	 * Wraps the registry in a RegistryWrapper to allow context information to
	 * be passed.
	 */
	protected <T>
	    T
	    getConfiguredPlugin(SessionToken session, String usingInstanceName,
	        Object usingInstance, String pluginTypeName, Class<T> componentType,
	        String pluginInstanceName, Class<?>[] additionalParameterTypes,
	        Object[] additionalParameterValues)
	        throws ConfigurationException
	{
		super.sessionActive(session);
		try
		{
			String hierachicalPluginName = getHierarchicalInstanceName(
			    pluginTypeName, pluginInstanceName);

			// Registry.class is put first, so that the plugin's constructor receives the wrapper
			// as its first argument, followed by the caller's additional parameters.
			Class<?>[] parameterTypes = new Class[additionalParameterTypes.length
			    + 1];
			parameterTypes[0] = Registry.class;
			System.arraycopy(additionalParameterTypes, 0, parameterTypes, 1,
			    additionalParameterTypes.length);
			InstanceToInstanceRegistry mfRegistry;
			// The ModelFactoryRegistry itself gets no model factory registry, which avoids
			// fetching it recursively.
			if (!pluginTypeName.equals("ModelFactoryRegistry"))
			{
				try
				{
					mfRegistry = getRegistry(session, "ModelFactoryRegistry",
					    InstanceToInstanceRegistry.class);
				}
				catch (ServiceNotKnownException snke)
				{
					// A ConfigurationException that caused the lookup failure is rethrown
					// unwrapped, so callers see the original configuration problem.
					Throwable cause = snke.getCause();
					if (cause instanceof ConfigurationException)
					{
						throw (ConfigurationException) cause;
					}
					throw new ConfigurationException(snke);
				}
			}
			else
			{
				mfRegistry = null;
			}
			Object[] parameterValues = new Object[additionalParameterTypes.length
			    + 1];
			parameterValues[0] = createRegistryWrapper(hierachicalPluginName,
			    !gsmAvailable, mfRegistry, (ModelViewerProvider) mfRegistry);
			System.arraycopy(additionalParameterValues, 0, parameterValues,
			    1, additionalParameterValues.length);
			return super.getConfiguredPlugin(session, usingInstanceName,
			    usingInstance, pluginTypeName, componentType,
			    pluginInstanceName, parameterTypes, parameterValues);
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	/** The locks of the services currently being started, by service name. */
	protected final transient Map<String, Lock> startingLock;

	/**
	 * The executor used for starting startup-required services.
	 */
	protected ExecutorService											serviceStarterPool;

	/**
	 * Indicates, who the actual starter is in a queue (requestee of the current
	 * services).
	 */
	protected final ThreadLocal<Stack<String>>		startingService;

	/**
	 * Collects which required services the current queue elements declared so
	 * far
	 */
	protected final ThreadLocal<Stack<String[]>>	startingRequiredServices;

	private LocalSecurityManager									securityManager;

	private final ConcurrentMap<String, AtomicLong>
	    globSeqs =
	        new ConcurrentHashMap<>();

	/** The name and version of the BelleRo BPM Suite release. */
	protected final SerialisablePair<String, String>	release;

	/**
	 * Set to TRUE after the GlobalSecurityManager became installed and all
	 * security manager have been started. Then, also newly instantiated
	 * early-started services cease to be early.
	 */
	protected transient boolean												gsmAvailable;

	/**
	 * Creates a new LocalServiceRegistry.
	 * 
	 * @param confMgr
	 *          to be used for creating configuration objects.
	 * @param configuration
	 *          of this registry.
	 * @param registry
	 *          the parent registry providing the release, may be
	 *          <code>null</code>.
	 * @throws ConfigurationException
	 *           if the configuration is invalid.
	 */
	protected LocalServiceRegistry(UrlConfigurationManager confMgr,
	    Configuration configuration, Registry registry)
	    throws ConfigurationException
	{
		// Without a release, the parent's release is used, or "<unknown>" for both parts if there
		// is no parent.
		this(confMgr, configuration, registry, null);
	}

	/**
	 * Creates a new LocalServiceRegistry.
	 * 
	 * @param confMgr
	 *          to be used for creating configuration objects.
	 * @param configuration
	 *          of this registry.
	 * @param registry
	 *          the parent registry providing the release, may be
	 *          <code>null</code>.
	 * @param release
	 *          The BelleRo BPM Suite release. Ignored if <code>registry</code>
	 *          is not <code>null</code>. Otherwise, if neither is not defined,
	 *          both are replaced with "&lt;unknown&gt;".
	 * @throws ConfigurationException
	 *           if the configuration is invalid.
	 */
	protected LocalServiceRegistry(UrlConfigurationManager confMgr,
	    Configuration configuration, Registry registry,
	    SerialisablePair<String, String> release) throws ConfigurationException
	{
		super(confMgr, configuration, registry);

		// the release of a given registry takes precedence over the given release
		if (null != registry)
			this.release = registry.getRelease();
		else if (null == release)
			this.release=new SerialisablePair<>("<unknown>","<unknown>");
		else
			this.release=release;
		
		this.nodeName = determineNodeName(logger);
		this.autoStartServices = new HashSet<String>();
		this.startedServices = new Stack<Pair<String, ADEPT2Service>>();
		this.failedServices = new ConcurrentHashMap<String, Throwable>();
		this.startingLock = Collections
		    .synchronizedMap(new HashMap<String, Lock>());
		this.startingService = new ThreadLocal<Stack<String>>();
		this.startingRequiredServices = new ThreadLocal<Stack<String[]>>();
		this.gsmAvailable=false;
	}

	/*
	 * Reads the services to start automatically before renewing the
	 * configuration.
	 */
	@Override
	protected void renewConfiguration(Configuration conf)
	    throws ConfigurationException
	{
		// Auto-start names are read before the superclass processes the declarations, so
		// readMetaConfiguration can replace them with hierarchical names.
		readStartServices(conf);
		super.renewConfiguration(conf);
	}

	private void readStartServices(Configuration conf)
	{
		for (String service : ConfigurationTools.getList(conf,
		    "AutoStartServices"))
			if (StringTools.hasValue(service))
				this.autoStartServices.add(service);
	}

	@Override
	protected void readMetaConfiguration(Configuration registryConfiguration,
	    String serviceType, String simpleInstanceName)
	    throws ConfigurationException
	{

		String instanceName = this.getHierarchicalInstanceName(serviceType,
		    simpleInstanceName);
		InstantiationMode instantiationMode = this
		    .getInstantiationMode(serviceType, simpleInstanceName,
		        registryConfiguration);

		String key = String.format("%s.%s", simpleInstanceName,
		    "Implementation");
		if (ConfigurationTools.propertyPresent(registryConfiguration, key))
		{
			String msg;

			Class<?> compType = getInterfaceForComponentType(serviceType);
			// Component types that do not extend ADEPT2Service are handled as plain instances by
			// the superclass.
			if (!ADEPT2Service.class.isAssignableFrom(compType))
			{
				super.readMetaConfiguration(registryConfiguration, serviceType,
				    simpleInstanceName);
				return;
			}

			Object value = registryConfiguration.getProperty(key);
			ServiceInformation serviceInformation;

			if (value instanceof String)
			{
				checkImplementingClass(instanceName, (String) value);

				// normal plugin specification
				serviceInformation = ServiceInformation
				    .createNonExportedLocalService(serviceType,
				        instantiationMode, (String) value);

				msg = String.format("Local non-exported service '%1$s' declared.",
				    instanceName);
			}
			else if (value instanceof ADEPT2Service)
			{
				// object specification
				if (instantiationMode != InstantiationMode.SINGLETON)
				{
					String msg1 = "There is an object for service '%1$s' in the configuration but it is not declared SINGLETON, but it has to!";
					throw new ConfigurationException(String.format(msg1,
					    simpleInstanceName));
				}

				serviceInformation = ServiceInformation
				    .createNonExportedLocalServiceForObject(serviceType,
				        (ADEPT2Service) value);

				checkAndStoreProvidedObject(instanceName, serviceInformation);

				msg = String
				    .format(
				        "Local non-exported service '%1$s' declared with object of class '%2$s'.",
				        instanceName, value.getClass());
			}
			else
			{
				// value is no ADEPT2Service and not a String, so this is illegal.
				msg = "The injected implementation for service '%s' of type '%s' needs to be an %s";
				msg = String.format(msg, simpleInstanceName, value.getClass()
				    .getName(), ADEPT2Service.class.getName());
				throw new ConfigurationException(msg);
			}

			declaredInstances.put(instanceName, serviceInformation);

			/*
			 * Replace the simple name by the hierarchical one
			 */
			if (autoStartServices.contains(simpleInstanceName))
			{
				autoStartServices.remove(simpleInstanceName);
				autoStartServices.add(instanceName);
			}
			if (logger.isLoggable(Level.FINE))
			{
				logger.fine(msg);
			}
		}
		else
		{
			String msg = "No implementation for service '%1$s' in configuration!";
			throw new ConfigurationException(String.format(msg,
			    simpleInstanceName));
		}
	}

	@Override
	protected InstantiationMode getInstantiationMode(
	    String serviceType, String simpleName, Configuration registryConfiguration)
	{
		InstantiationMode ret = super.getInstantiationMode(serviceType, simpleName,
		    registryConfiguration);
		if (ret != InstantiationMode.SINGLETON)
		{
			String msg = "Instantiation mode of '%1$s' ('%2$s') was '%3$s' and not 'SINGLETON'. Be sure that this is correct. Services are usually 'SINGLETON'!";
			msg = String.format(msg, simpleName, serviceType, ret);
			logger.info(msg);
		}
		return ret;
	}

	/**
	 * Prepares a service to export. This method is executed when a service is
	 * started. It can and should be overwritten if service is supposed to be
	 * exported.
	 * 
	 * @param session
	 * @param serviceName
	 *          the name of the service to export.
	 * @return the export information containing the local service URI.
	 * @see ADEPT2ServiceExport
	 * @throws AbortServiceException
	 *           if something goes wrong while exporting
	 */
	protected ServiceExportInformation prepareExport(SessionToken session,
	    String serviceName, @SuppressWarnings("unused")
	    ADEPT2Service service) throws AbortServiceException
	{
		super.sessionActive(session);
		try
		{
			// By default nothing is exported. The service gets only its local URI, and publish
			// stays false.
			ADEPT2ServiceExport[] serviceExports = new ADEPT2ServiceExport[0];
			URI[] serviceUris = new URI[1];
			serviceUris[0] = createLocalServiceURI(serviceName);
			return new ServiceExportInformation(serviceExports,
			    serviceUris);
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	/**
	 * Exports a service.
	 * 
	 * @param session
	 * @param serviceName
	 * @param service
	 * @param serviceExportInformation
	 * @throws AbortServiceException
	 *           if an error occured while exporting
	 */
	protected void exportService(@SuppressWarnings("unused")
	    SessionToken session, @SuppressWarnings("unused")
	    String serviceName, @SuppressWarnings("unused")
	    ADEPT2Service service,
	    @SuppressWarnings("unused")
	    ServiceExportInformation serviceExportInformation)
	    throws AbortServiceException
	{
		// do nothing if service is not defined to be exported.
	}

	/**
	 * Takes every action needed to undo the last published service
	 * 
	 * @param session
	 * 
	 * @param serviceName
	 * @param service
	 */
	protected void unpublishService(@SuppressWarnings("unused")
	    SessionToken session, @SuppressWarnings("unused")
	    String serviceName, @SuppressWarnings("unused")
	    ADEPT2Service service)
	{
		// do nothing if service is not defined to be exported.
	}

	/**
	 * Executes the given service starters and waits until all of them have
	 * finished.
	 * 
	 * @param startServices
	 *          to be executed
	 * @throws ExecutionException
	 *           if one of the services coult not be started correctly
	 * @throws AbortServiceException
	 *           if a service aborted its start or we got interrupted while
	 *           waiting
	 */
	protected void syncExecute(ServiceStarter[] startServices)
	    throws ExecutionException, AbortServiceException
	{

		// One future per starter. An entry is nulled once its result has been consumed, so the
		// second loop only waits on or cancels the ones that are still open.
		@SuppressWarnings("unchecked")
		Future<Boolean>[] results = new Future[startServices.length];
		ExecutionException execExcept = null;
		InterruptedException interExcept = null;
		String serviceName = null;

		// start all services
		for (int i = 0; i < startServices.length; i++)
		{
			results[i] = serviceStarterPool.submit(startServices[i]);
			// With the current-thread executor the task has already run when submit returns. Its
			// failure is picked up here, and the remaining starters are not submitted.
			if (results[i].isDone())
			{
				try
				{
					results[i].get();
				}
				catch (ExecutionException ee)
				{
					execExcept = ee;
					serviceName = startServices[i].getServiceName();
				}
				catch (InterruptedException ie)
				{
					interExcept = ie;
					serviceName = startServices[i].getServiceName();
				}
				results[i] = null;
			}
			// After the first failure no further starters are submitted. The ones already
			// submitted get cancelled in the loop below.
			if ((execExcept != null) || (interExcept != null))
				break;
		}
		// sync all services
		for (int i = 0; i < startServices.length; i++)
		{
			if (results[i] != null)
			{
				if ((execExcept == null) && (interExcept == null))
				{
					try
					{
						results[i].get();
					}
					catch (ExecutionException ee)
					{
						execExcept = ee;
						serviceName = startServices[i].getServiceName();
					}
					catch (InterruptedException ie)
					{
						interExcept = ie;
						serviceName = startServices[i].getServiceName();
					}
				}
				else
				{
					// cancel all unfinished services
					results[i].cancel(true);
				}
				results[i] = null;
			}
		}
		if (execExcept != null)
		{
			Throwable cause = execExcept.getCause();
			// An AbortServiceException from a starter is rethrown unwrapped. Any other cause stays
			// wrapped in the ExecutionException, which the caller turns into an abort.
			if (cause instanceof AbortServiceException)
				throw (AbortServiceException) cause;
			else
				throw execExcept;
		}
		if (interExcept != null)
		{
			String message = String
			    .format(
			        "Interrupted while waiting for startup-required services for starting service '%s'. Aborting start.",
			        serviceName);
			logger.log(Level.SEVERE, message, interExcept);
			throw new AbortServiceException(message, interExcept);
		}
	}

	/**
	 * Starts a local service together with its startup-required services.
	 * 
	 * @param session
	 *          to access the service
	 * @param serviceName
	 *          the service to be started
	 * @param loadGraph
	 *          the graph of the services that are concurrently started
	 * @throws AbortServiceException
	 *           if a service refuses to start, aborting the current start event
	 */
	protected void startLocalService(SessionToken session, String serviceName,
	    ADEPT2Service service, ServiceLoadGraph loadGraph)
	    throws AbortServiceException
	{
		// do not start services while shutting down
		if (shuttingDown)
			return;

		super.sessionActive(session);		
		logger.fine(String.format("Local service '%s' starting.", serviceName));
		try
		{
			Lock serviceLock;
			synchronized (startingLock)
			{
				// Checked again inside the monitor, because shutdown may have begun after the
				// unsynchronised check above.
				if (shuttingDown)
					return;
				serviceLock = startingLock.get(serviceName);
				if (serviceLock == null)
				{
					serviceLock = new ReentrantLock();
					startingLock.put(serviceName, serviceLock);
				}
			}

			// One lock per service name serialises concurrent starts of the same service. The
			// first thread starts it, and later threads find it in startedServices or
			// failedServices.
			serviceLock.lock();

			boolean alreadyStarted = true;
			try
			{
				// shutdown may have begun while waiting for the lock
				if (shuttingDown)
					return;

				if (startedServices.contains(new Pair<String, ADEPT2Service>(
				    serviceName, service)))
				{
					logger.fine(String.format(
					    "Local service '%s' already started.", serviceName));
					return;
				}

				if (failedServices.containsKey(serviceName))
				{
					if (logger.isLoggable(Level.FINE))
					{
						String msg = "Local service '%s' already failed to start. Not starting it again.";
						logger.fine(String.format(msg, serviceName));
					}

					// A recorded failure is rethrown rather than retried, so every later request
					// for the service fails the same way. A checked Throwable that is not an
					// AbortServiceException falls through to the plain return.
					Throwable t = failedServices.get(serviceName);
					if (t instanceof AbortServiceException)
						throw (AbortServiceException) t;
					else if (t instanceof RuntimeException)
						throw (RuntimeException) t;
					else if (t instanceof Error)
						throw (Error) t;
					return;
				}
				alreadyStarted = false;
			}
			finally
			{
				// alreadyStarted stays true on every early return or throw in the block above. In
				// those cases nothing was started, so the lock is released at once. Otherwise the
				// lock stays held until serviceStartCleanup runs.
				if (alreadyStarted)
				{
					startingLock.remove(serviceName);
					serviceLock.unlock();
				}
			}

			boolean isRegistry = false;
			try
			{
				// abort if interrupted
				if (Thread.interrupted())
				{
					String msg = String.format(
					    "Interrupted while trying to start service '%s'.",
					    serviceName);
					throw new AbortServiceException(msg);
				}

				// child session for starting the required services
				SessionToken subSession = createChildSession(session);

				List<String> requiredServices = loadGraph
				    .getUsedServicesFor(serviceName);
				ServiceStarter[] serviceStarters = new ServiceStarter[requiredServices.size()];

				// The thread-local stacks exist only during one start chain on this thread. The
				// outermost start creates them, and serviceStartCleanup clears them when the last
				// entry is popped.
				if (startingService.get() == null)
				{
					// means, this is a new start event, so we remember this service
					startingService.set(new Stack<String>());
					startingRequiredServices.set(new Stack<String[]>());
				}
				// anyway, it started as a required service of this Queue element
				startingService.get().push(serviceName);

				// remember the startup-required services declared by this service
				// (plus the model factory registry)
				String[] explStReqServ = service.getStartupRequiredServices();
				// ModelFactoryRegistry is always put first, so that checkStartupRequiredService
				// accepts it without the service having to declare it. For example, declared
				// {"A","B"} becomes {"ModelFactoryRegistry","A","B"}.
				String[] stReqServ = new String[explStReqServ.length + 1];
				stReqServ[0] = "ModelFactoryRegistry";
				System.arraycopy(explStReqServ, 0, stReqServ, 1,
				    explStReqServ.length);
				startingRequiredServices.get().push(stReqServ);

				for (int i = 0; i < requiredServices.size(); ++i)
				{
					final String requiredServiceName = requiredServices.get(i);
					final ADEPT2Service requiredService = getLocalServiceObject(
					    session, requiredServiceName, ADEPT2Service.class);

					// extract service to async. thread
					serviceStarters[i] = new ServiceStarter()
					{
						@Override
						public String getServiceName()
						{
							return requiredServiceName;
						}

						/**
						 * Starts the required service.
						 * 
						 * @return {@link Boolean#TRUE}
						 */
						@Override
						public Boolean call() throws AbortServiceException
						{
							// Each required service is started on a pool thread under a privileged
							// child session of subSession. The starter recursively calls
							// startLocalService with the same load graph.
							privilegeThread();
							
							SessionToken privToken = getSessionFactory()
							    .getPrivilegedChildSession(subSession,
							        getURIs());
							startLocalService(privToken, requiredServiceName,
							    requiredService, loadGraph);
							return Boolean.TRUE;
						}
					};
				}

				// abort if interrupted
				if (Thread.interrupted())
				{
					String msg = String.format(
					    "Interrupted while trying to start service '%s'.",
					    serviceName);
					throw new AbortServiceException(msg);
				}
				try
				{
					// With pool size 0 the starters run on the current thread, which means
					// sequential starts.
					syncExecute(serviceStarters);
				}
				catch (ExecutionException ee)
				{
					String msg = "An exception occurred while starting a startup-required services for starting service '%1$s'. Aborting start.";
					msg = String.format(msg, serviceName);
					logger.log(Level.SEVERE, msg, ee.getCause());
					throw new AbortServiceException(msg, ee.getCause());
				}

				// abort if interrupted
				if (Thread.interrupted())
				{
					String msg = String.format(
					    "Interrupted while trying to start service '%s'.",
					    serviceName);
					throw new AbortServiceException(msg);
				}

				// export and start local service, even if it is a registry
				changeLogContext("1_prepare_" + serviceName);
				logger.finer(String.format("Start export preparation of %s",
				    serviceName));
				SessionToken nonFinalSubSession = createChildSession(session);
				ServiceExportInformation sei = prepareExport(nonFinalSubSession,
				    serviceName, service);

				boolean successful = false;
				try
				{
				  // The starting thread is privileged for the service from init until export is
				  // done, then unprivileged again. The unprivilege call is skipped if the start
				  // fails.
				  if (service instanceof ServiceThreadHandling)
				    ((ServiceThreadHandling) service).privilegeThread();

					logger.finer(String.format(
					    "Finished export preparation of %s", serviceName));

					changeLogContext("2_init_" + serviceName);
					logger.finer(String.format("Start initialisation of %s",
					    serviceName));
					service.init(sei.getLocalServiceUris(),
					    sei.getGlobalServiceUris());
					logger.finer(String.format(
					    "Finished initialisation of %s", serviceName));

					// abort if interrupted
					if (Thread.interrupted())
					{
						String msg = String
						    .format("Interrupted while trying to start service '%s'.",
						        serviceName);
						throw new AbortServiceException(msg);
					}

					// A registry is pushed onto startedServices and unlocked before its own
					// start(). Its start may auto-start services that ask this registry for it,
					// and those requests must neither block on the lock nor start it again.
					isRegistry = service instanceof AbstractRegistry;
					if (isRegistry)
					{
						startedServices.push(new Pair<String, ADEPT2Service>(
						    serviceName, service));
						serviceStartCleanup(serviceName, serviceLock);
					}

					checkServiceInterface(serviceName, service);

					changeLogContext("3_start_" + serviceName);
					logger.finer(String.format("Start starting of %s",
					    serviceName));
					service.start();
					logger.finer(String.format(
					    "Finished starting of %s", serviceName));

					// Non-registries are recorded only after start() succeeds. As a result, a
					// failed start never appears in startedServices and is never shut down.
					if (!isRegistry) // a successfully started registry is
					                 // already on the appr. stack
						startedServices.push(new Pair<String, ADEPT2Service>(
						    serviceName, service));
					if (service instanceof ServiceThreadHandling)
						 ((ServiceThreadHandling) service).signalStart();

					nonFinalSubSession = createChildSession(session);
					changeLogContext("4_export_" + serviceName);
					logger.finer(String.format("Start export of %s", serviceName));
					exportService(nonFinalSubSession, serviceName, service, sei);
					logger.finer(String.format("Finished export of %s", serviceName));

          if (service instanceof ServiceThreadHandling)
            ((ServiceThreadHandling) service).unprivilegeThread();

          successful = true;
          // The MBean is registered only after the service has fully started. A failed
          // registration is logged and does not fail the start.
          if ((service instanceof MBeanProvider))
          {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            Object mBean = ((MBeanProvider) service).getMBean();
            if (null != mBean)
            {
              // it is allowed to do nothing if no MBean is provided
              Throwable t = null;
              String msg = null;
              try
              {
                mbs.registerMBean(mBean, createMBeanName(serviceName));
              }
              catch (MalformedObjectNameException mone)
              {
                msg = "Failed to create a legal object name for the MBean of service '%s'. MBean will not be registered.";
                t = mone;
              }
              catch (InstanceAlreadyExistsException iaee)
              {
                msg = "Failed to register MBean of service '%s'. Another instance is already registered. MBean will not be registered again.";
                t = iaee;
              }
              catch (MBeanRegistrationException mbre)
              {
                msg = "Failed to register MBean of service '%s'. MBean will not be registered.";
                t = mbre;
              }
              catch (NotCompliantMBeanException ncmbe)
              {
                msg = "Failed to register MBean of service '%s'. MBean is not compliant, it will not be registered.";
                t = ncmbe;
              }

              if (null != t && logger.isLoggable(Level.WARNING))
              {
                msg = String.format(msg, serviceName);
                logger.log(Level.WARNING, msg, t);
              }
            }
          }
        }
				catch (AbortServiceException ase)
				{
					// putIfAbsent keeps the first failure, so later requests report the original
					// cause.
					failedServices.putIfAbsent(serviceName, ase);
					throw ase;
				}
				catch (RuntimeException re)
				{
					failedServices.putIfAbsent(serviceName, re);
					throw re;
				}
				catch (Error err)
				{
					failedServices.putIfAbsent(serviceName, err);
					throw err;
				}
				finally
				{
					// When the start fails at any point after prepareExport, the service is
					// unpublished again. On success the publication stays in place.
					if (!successful)
						unpublishService(nonFinalSubSession, serviceName, service);
				}
			}
			finally
			{
				// unlock...
				if (!isRegistry)
					// ... but no registry. Registries do that before
					// successfully returning
					serviceStartCleanup(serviceName, serviceLock);
			}
			changeLogContext("");
			logger.fine(String.format(
			    "Local service '%1$s' successfully started.", serviceName));
			return; // everything done!
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	/**
	 * Starts all services that are specified to be automatically started when
	 * starting the registry.
	 * 
	 * @throws AbortServiceException
	 *           if one of the services is not known or anything with
	 *           handshaking/authentication went wrong.
	 */
	protected void autoStartServices() throws AbortServiceException
	{
		/*
		 * Install the global security manager first and notify all started
		 * authenticating services about it.
		 */
		try
		{
			// The global security manager is installed before any auto-start service. It is pushed
			// as the newest started service, so it is shut down before the services started
			// earlier. Services that were already started are then told that it is available.
			SessionToken oldSession = createSession();
			GlobalSecurityManager gsm = prepareGlobalSecurityManager();
			securityManager.setGlobalSecurityManager(oldSession,gsm);
			this.startedServices.push(new Pair<String, ADEPT2Service>("",
			    this.securityManager));
			// Services created after this point get a wrapper that is not early, because
			// createRegistryWrapper receives !gsmAvailable.
			this.gsmAvailable=true;
			for (Iterator<Pair<String, ADEPT2Service>> iterator = this.startedServices
			    .iterator(); iterator.hasNext();)
			{
				Pair<String, ADEPT2Service> next = iterator.next();
				ADEPT2Service service = next.getSecond();
				if (service instanceof AuthenticatingService)
					((AuthenticatingService) service).globalSecurityManagerAvailable();
			}
		}
		catch (ServiceNotKnownException snke)
		{
			Throwable cause = snke.getCause();
			if (cause instanceof ConfigurationException)
				throw (ConfigurationException) cause;
			else if (cause instanceof AbortServiceException)
				throw (AbortServiceException) cause;
			throw snke;
		}
		// The superclass is notified only after the global security manager is installed and all
		// started authenticating services have been told.
		super.globalSecurityManagerAvailable();

		// Passing true always hands the registry to the configuration manager. The scan for a
		// started JDBCDataSource runs only when false is passed.
		notifyDataSourceToConfMgr(true);

		SessionToken session = createSession();
		try
		{
			// Each auto-start service is started through getService with its own child session.
			// The first failure aborts the rest.
			for (String service : this.autoStartServices)
				this.getService(this.createChildSession(session), service,
				    ADEPT2Service.class);
		}
		catch (ServiceNotKnownException snke)
		{
			Throwable cause = snke.getCause();
			if (cause instanceof ConfigurationException)
				throw (ConfigurationException) cause;
			else if (cause instanceof AbortServiceException)
				throw (AbortServiceException) cause;
			throw snke;
		}
	}

	/**
	 * Gets the service with the given name from local registries. It is not
	 * predefined which services are known to this registry at this moment!
	 * 
	 * @param session
	 *          to access the service
	 * @param serviceName
	 *          the (hierarchical) name of the service that should be retrieved
	 * @param serviceType
	 *          a super type of the returned object (will be verified!)
	 * @return instance of the requested service
	 * @throws ServiceNotKnownException
	 *           if the given service URI points to an unknown service or the
	 *           service could not be started.
	 */
	public <T extends ADEPT2Service> T getService(SessionToken session,
	    String serviceName, Class<T> serviceType) throws ServiceNotKnownException
	{
		super.sessionActive(session);
		try
		{
			// Only logs a warning when a service that is currently starting requests an undeclared
			// type. The request itself is never refused.
			checkStartupRequiredService(serviceName);
			
			Lock serviceLock;
			synchronized (startingLock)
			{
				serviceLock = startingLock.get(serviceName);

				// create the lock for this service if not present yet
				if (serviceLock == null)
				{
					serviceLock = new ReentrantLock();
					startingLock.put(serviceName, serviceLock);
				}
			}
			serviceLock.lock();

			try
			{
				T service = getLocalServiceObject(session, serviceName,
				    serviceType);

				// An already started service is returned without building a load graph. The Pair
				// match needs both the name and the object to match.
				if (startedServices.contains(new Pair<String, ADEPT2Service>(
				    serviceName, service)))
				{
					// service is already started, return it directly without
					// execution graph
					return service;
				}

				ServiceLoadGraph loadGraph = new ServiceLoadGraph(
				    new ServiceNameResolution(createChildSession(session)));
				loadGraph.addService(serviceName, service);

				// we need to start the instance and its dependencies
				// check for cycles
				if (loadGraph.containsCycle())
				{
					StringBuilder cycle = new StringBuilder();
					for (String cyclicService : loadGraph.getAnyCycle())
					{
						cycle.append('\'');
						cycle.append(cyclicService);
						cycle.append('\'');
						cycle.append(" -> ");
					}
					// Removes the trailing " -> " (4 characters). For example, 'A' -> 'B' ->
					// becomes 'A' -> 'B'. Because the loop appended at least one element, the
					// builder is never shorter than 4 characters here.
					cycle.delete(cycle.length() - 4, cycle.length()); // remove
					                                                  // last
					                                                  // arrow
					String message = String
					    .format(
					        "Service '%s' can not be started since it contains at least one cycle in its startup-required instances: %2$s",
					        serviceName, cycle);
					logger.severe(message);
					throw new ServiceNotKnownException(serviceName, message);
				}

				logger.fine(String.format(
				    "Service '%1$s' requested, expected type: '%2$s'.",
				    serviceName, serviceType));

				try
				{
					SessionToken privToken = getSessionFactory()
					    .getPrivilegedChildSession(session, getURIs());
					startLocalService(privToken, serviceName, service, loadGraph);
				}
				catch (AbortServiceException ase)
				{
					if (ase instanceof ServiceNotKnownException)
						throw (ServiceNotKnownException) ase;
					throw new ServiceNotKnownException(serviceName, ase);
				}
				return service;
			}
			catch (ConfigurationException ce)
			{
				throw new ServiceNotKnownException(serviceName, ce);
			}
			finally
			{
				// The lock entry is removed whether the start succeeds or fails. A later request
				// creates a new lock and finds the service in startedServices or failedServices.
				startingLock.remove(serviceName);
				serviceLock.unlock();
			}
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	/**
	 * @param session
	 *          to access the service
	 * @param serviceURIs
	 *          one or several service URIs pointing to the same service
	 * @param serviceType
	 *          a super type of the returned object (will be verified!)
	 * @return matching service, if exists
	 * @throws ServiceNotKnownException
	 *           if the given service URI points to an unknown service.
	 * @throws NullArgumentException
	 *           if one of the parameters is (or contains) null.
	 */
	public <T extends ADEPT2Service> T getService(SessionToken session,
	    URI[] serviceURIs, Class<T> serviceType)
	    throws ServiceNotKnownException
	{
		// An empty array is rejected as well, although the message only mentions null.
		if (serviceURIs == null || serviceURIs.length == 0 || serviceType == null)
		{
			String msg = "Neither of the arguments may be null. serviceURIs='%1$s', serviceType='%2$s'";
			logger.warning(String.format(msg, Arrays.toString(serviceURIs),
			    serviceType));
			throw new NullArgumentException(msg);
		}
		super.sessionActive(session);
		try
		{
			SessionToken subSession = createChildSession(session);

			URI serviceURI = chooseAppropriateURI(serviceURIs);

			checkServiceURI(subSession, serviceURI);

			logger.fine(String.format(
			    "Service with URI '%s' requested, expected type: '%s'", serviceURI,
			    serviceType));
			String serviceName = getInstanceNameFromServiceURI(serviceURI);

			checkStartupRequiredService(serviceName);

			ServiceInformation serviceInformation;
			try
			{
				serviceInformation = getServiceInformation(serviceName);
			}
			catch (ConfigurationException ce)
			{
				throw new ServiceNotKnownException(serviceURIs, ce);
			}
			// Only services declared locally may be fetched by URI. Remote declarations are
			// rejected.
			if (null == serviceInformation || serviceInformation.isRemote())
			{
				String message = String.format(
				    "The service '%1$s' should be declared locally but it is not.",
				    serviceURI);
				logger.warning(message);
				throw new ServiceNotKnownException(serviceURIs, message);
			}

			subSession = createChildSession(session);
			return getService(subSession, serviceName, serviceType);
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	/**
	 * Gets a service the given service requests from its configuration. While
	 * retrieving it, the startup-required checks of the currently starting
	 * services are suspended.
	 * 
	 * @param session
	 *          to access the service.
	 * @param usingService
	 *          must be an instance of {@link ADEPT2Service}. The instance must
	 *          be a local instance and the implemented {@link ADEPT2Service}
	 *          must be declared in the instance's
	 *          {@link ADEPT2Service#getStartupRequiredServices()}.
	 * @param usedServiceTypeName
	 *          the context name of service instances of this type have to be
	 *          known (usually in root context) at beginning of this calls and
	 *          must be part of the configuration of the instance specified in
	 *          <code>usingService</code>.
	 * @param usedServiceType
	 *          {@link ADEPT2Service} super type of service instance.
	 * @return an instance of the service declared in the configuration of the
	 *         <code>usingService</code>. Which instance it is depends on the
	 *         instantiation mode of the declared service.
	 * @throws ServiceNotKnownException
	 *           in case one of the parameters (or the instances of the services
	 *           they are pointing to) does not fulfill the prerequisites
	 *           previously indicated. In this case, the cause of the exception
	 *           will be a configuration exception, otherwise, the cause of is
	 *           the originating exception.
	 */
	protected <T extends ADEPT2Service>
	    T
	    getServiceForInstance(SessionToken session, String usingService,
	        String usedServiceTypeName, Class<T> usedServiceType)
	        throws ServiceNotKnownException
	{
		super.sessionActive(session);
		try
		{
			SessionToken subSession = createChildSession(session);

			/*
			 * Allow the requestee to retrieve any service
			 */
			Stack<String> tmpStartingService = null;
			Stack<String[]> tmpStartingRequiredService = null;

			// The thread-local starting context is hidden while the used service is fetched, so
			// its own getService is not checked against the requester's declarations. It is
			// restored in finally even on failure.
			if (startingService != null && startingService.get() != null)
			{
				tmpStartingService = startingService.get();
				startingService.set(null);

				tmpStartingRequiredService = startingRequiredServices.get();
				startingRequiredServices.set(null);
			}

			T ret;
			try
			{
				String otherServiceName;
				try
				{
					otherServiceName = getAndCheckRequiredService(subSession,
					    usingService, usedServiceTypeName);
				}
				catch (ConfigurationException ce)
				{
					String msg = String.format(
					    "Could not retrieve used service instance of type '%s' for using service '%s'.",
					    usedServiceTypeName, usingService);
					throw new ServiceNotKnownException(msg, ce);
				}
				ret = getService(subSession, otherServiceName, usedServiceType);
			}
			finally
			{
				if (tmpStartingService != null)
				{
					startingService.set(tmpStartingService);
					startingRequiredServices.set(tmpStartingRequiredService);
				}
			}
			return ret;
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	protected <T extends AbstractRegistry>
	    T
	    getRegistry(SessionToken session, String registryTypeName,
	        Class<T> registryType) throws ServiceNotKnownException
	{
		super.sessionActive(session);
		try
		{
			// registries use their type name as instance name
			return getService(session,
			    getHierarchicalInstanceName(registryTypeName, registryTypeName),
			    registryType);
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	/**
	 * Terminates the service by signaling shutdown, unpublishing, performing the
	 * emergency shut down. Attention: thrown runtime exceptions will be logged
	 * but not rethrown!
	 * 
	 * @param emergency
	 *          flag if the shutdown was requested orderly or emergency
	 * @param serviceName
	 *          of the service
	 * @param service
	 *          object
	 */
	protected void terminateService(boolean emergency, String serviceName,
	    ADEPT2Service service)
	{
		if (logger.isLoggable(Level.INFO))
		{
			String msg = "Pre shutting down%2$s '%1$s'.";
			logger.info(String.format(msg, service.getClass().getSimpleName(),
			    (emergency ? " (emergency)" : "")));
		}
		try
		{
			service.preShutdown(emergency);
		}
		catch (RuntimeException re)
		{
			String msg;
			if (!emergency)
				msg = "Caught an exception while pre-shutting down '%1$s'. Continuing with unpublishing and shutting down.";
			else
				msg = "Caught an exception while performing an emergency shutdown '%1$s'. Continuing with unpublishing and shutting down.";

			msg = String.format(msg, service.getClass().getSimpleName());
			logger.log(Level.SEVERE, msg, re);
		}
		if (logger.isLoggable(Level.INFO))
		{
			String msg;
			if (emergency)
				msg = "Emergency shutting down of '%1$s'";
			else
				msg = "Shutting down '%1$s'";

			logger.info(String.format(msg, service.getClass().getSimpleName()));
		}

		// Registries are excluded here, because their shutdown is handled through terminate.
		if (service instanceof ServiceThreadHandling && !(service instanceof AbstractRegistry))
      ((ServiceThreadHandling) service).signalShutdown(false);

		try
		{
			// Each unpublish, MBean removal and shutdown step catches its own runtime exceptions,
			// so a failing step never keeps the later steps or the remaining services from being
			// stopped.
			unpublishService(createSession(), serviceName, service);
		}
		catch (RuntimeException re)
		{
			String msg = "Caught an exception while unpublishing service with implementation class '%1$s'. Continuing with shutting down the service.";
			msg = String.format(msg, service.getClass().getSimpleName());
			logger.log(Level.SEVERE, msg, re);
		}

		if (service instanceof MBeanProvider)
		{
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			Throwable t = null;
			String msg = null;
			try
			{
				ObjectName mBeanName = createMBeanName(serviceName);

				// Unregistering only when registered avoids InstanceNotFoundException for services
				// whose MBean registration failed or was never made.
				if (mbs.isRegistered(mBeanName))
					mbs.unregisterMBean(mBeanName);
			}
			catch (MalformedObjectNameException mone)
			{
				msg = "Failed to create a legal object name for the MBean of service '%s'. MBean will not be unregistered.";
				t = mone;
			}
			catch (InstanceNotFoundException infe)
			{
				msg = "Failed to unregister MBean of service '%s'. No MBean for this service is registered.";
				t = infe;
			}
			catch (MBeanRegistrationException mbre)
			{
				msg = "Failed to unregister MBean of service '%s'. MBean will not be unregistered.";
				t = mbre;
			}
			if (null != t && logger.isLoggable(Level.WARNING))
			{
				msg = String.format(msg, serviceName);
				logger.log(Level.WARNING, msg, t);
			}
		}

		try
		{
			service.shutdown(emergency);
			if (logger.isLoggable(Level.INFO))
			{
				String msg = String.format("'%s' shut down.",
				    service.getClass().getSimpleName());
				logger.info(msg);
			}
		}
		catch (RuntimeException re)
		{
			String msg;
			if (!emergency)
				msg = "Caught an exception while shutting down '%1$s'.";
			else
				msg = "Caught an exception while performing an emergency shutdown '%1$s'.";

			msg = String.format(msg, service.getClass().getSimpleName());
			logger.log(Level.SEVERE, msg, re);
		}
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris)
	    throws AbortServiceException
	{
		super.init(localExportedUris, globalExportedUris);

		Set<String> pluginTypes = new HashSet<String>();
		for (Set<String> plugins : declaredPluginTypes.values())
		{
			pluginTypes.addAll(plugins);
		}
		for (Map.Entry<String, Class<?>> componentType : componentInterfaces
		    .entrySet())
		{
			if (!pluginTypes.contains(componentType.getKey()))
			{
				checkSupertype(componentType.getKey(), ADEPT2Service.class,
				    componentType.getValue());
			}
		}

		int multiThreadedPoolSize = configuration
		    .getInt("MultiThreadedServiceStartPoolSize");
		String poolName = "LocalServiceRegistry_ServiceStarterPool";
		if (multiThreadedPoolSize > 0)
		{
			// Fewer than 10 threads only triggers a warning, but nested required-service starts
			// each occupy a pool thread while they wait.
			if (multiThreadedPoolSize < 10)
			{
				logger
				    .warning("For a multi threaded service start at least 10 threads are needed for a client and at least 20 threads are needed for a server. Please check your configuration!");
			}
			serviceStarterPool = ExecutorTools.createBoundedExecutor(
			    multiThreadedPoolSize, poolName, logger);
		}
		else
		{
			serviceStarterPool = ExecutorTools.createCurrentExecutor();
		}

		prepareLocalSecurityManager();
	}

	@Override
	public void start() throws AbortServiceException
	{
		super.start();

		try
		{
			autoStartServices();
		}
		catch (Exception | Error e)
		{
			// If auto-start fails, the registry is shut down as an emergency before the failure is
			// rethrown as an AbortServiceException.
			shutdown(true);
			if (e instanceof AbortServiceException)
				throw (AbortServiceException) e;

			throw new AbortServiceException(e);
		}
	}

	@Override
	public void shutdown(boolean emergency)
	{
		terminate(emergency, null);
	}

	/**
	 * Shuts down the registry and its started services until the service
	 * <code>hierServName</code> is reached.
	 * 
	 * @param emergency
	 * @param hierServName
	 */
	protected void terminate(final boolean emergency, final String hierServName)
	{
		// Set first, so that startLocalService refuses new starts while this method waits for
		// running starts and unwinds the stack.
		shuttingDown = true;
		if (!this.isActive() && hierServName == null)
			super.signalShutdown(emergency);

		boolean suspend = false;
		long toWait = MAX_WAIT_FOR_STARTING_SERVICE_DURING_SHUTDOWN_MILLIS;
		long finalTime = System.currentTimeMillis() + toWait;
		// Waits up to MAX_WAIT_FOR_STARTING_SERVICE_DURING_SHUTDOWN_MILLIS in total for services
		// still starting. Each pass takes any entry and waits on its lock with the time left. A
		// start releases its lock in serviceStartCleanup, which also removes the entry, so the map
		// shrinks as starts finish.
		while ((0 < startingLock.size())
		    && (finalTime > System.currentTimeMillis()))
		{
			if (logger.isLoggable(Level.INFO))
			{
				String msg = "Waiting for services being started to complete their start procedure...";
				logger.info(msg);
			}
			Lock starting;
			synchronized (startingLock)
			{
				Iterator<Lock> lockIterator = startingLock.values().iterator();
				starting = lockIterator.hasNext() ? lockIterator.next() : null;
			}
			if (null != starting)
			{
				try
				{
					// Acquiring the lock only proves that the current holder has finished. It is
					// released again at once so that shutdown does not keep other starts waiting.
					if (starting.tryLock(toWait, TimeUnit.MILLISECONDS))
					{
						// continue immediately
						starting.unlock();
					}
					// recalculate time to restrict the waiting time together
					// with the finalTime
					toWait = finalTime - System.currentTimeMillis();
				}
				catch (InterruptedException e)
				{
					if (logger.isLoggable(Level.WARNING))
					{
						String msg = "Interrupted while waiting for services being started to complete their start"
						    + "procedure, shutdown might be unclean.";
						logger.warning(msg);
					}
					// Setting finalTime to 0 ends the wait loop. The check after the loop uses it
					// to tell an interrupt apart from a timeout.
					finalTime = 0;
				}
			}
		}
		if (logger.isLoggable(Level.WARNING))
		{
			if (0 >= toWait)
			{
				String msg = "The start procedure of some services did not complete in time while "
				    + "terminating, shutdown might be unclean.";
				logger.warning(msg);
			}
			else if (0 >= finalTime)
			{
				String msg = "Interrupted while waiting for all services to complete starting while "
				    + "terminating,  shutdown might be unclean.";
				logger.warning(msg);
			}
		}

		// Services are stopped in the reverse order of their start, because startedServices is a
		// stack. With a non-null hierServName, stopping halts just above that service and leaves
		// it and everything below it running. The registry itself is then not shut down.
		while (!startedServices.empty() && !suspend)
		{
			Pair<String, ADEPT2Service> pair = startedServices.peek();
			String serviceName = pair.getFirst();
			if (hierServName != null && hierServName.equals(serviceName))
			{
				if (logger.isLoggable(Level.INFO))
				{
					String msg = "Intermediately suspending shutting down registry before service '%s'.";
					logger.info(String.format(msg, hierServName));
				}
				suspend = true;
				break;
			}
			startedServices.pop();
			this.terminateService(emergency, serviceName, pair.getSecond());
		}

		if (!suspend)
		{
			try
			{
				securityManager.localShutdown(emergency);
			}
			catch (RuntimeException re)
			{
				String msg = "Caught an exception while locally shutting down local security manager. Continuing with shutting down the registry.";
				logger.log(Level.SEVERE, msg, re);
			}

			super.shutdown(emergency);

			// The starter pool is shut down only after every started service has been terminated,
			// so nothing new can be submitted while services are stopping.
			if (!serviceStarterPool.isShutdown())
				serviceStarterPool.shutdown();
			ExecutorTools.awaitTermination(serviceStarterPool);
		}
	}

	/**
	 * Retrieves the information about a service in the configuration.
	 * 
	 * @param serviceName
	 *          the name of the service within the configuration
	 * @return information about the service
	 * @throws ConfigurationException
	 *           if the instance is not declared as a service.
	 */
	protected ServiceInformation getServiceInformation(String serviceName)
	    throws ConfigurationException
	{
		InstanceInformation ret = super.getInstanceInformation(serviceName);
		if (!(ret instanceof ServiceInformation))
		{
			String msg = "Instance '%s' is not declared as a service but used as one. Check configuration file.";
			throw new ConfigurationException(String.format(msg, serviceName));
		}
		return (ServiceInformation) ret;
	}

	/**
	 * Creates and initialises a {@link LocalSecurityManager} and authenticates
	 * this registry.
	 */
	private void prepareLocalSecurityManager() throws AbortServiceException
	{
		String type="LocalSecurityManager";
		Configuration lsmConf=super.configurationManager.getConfiguration(
				type, type);
		super.checkConfiguration(lsmConf, type, LocalSecurityManager.class);
		
		// The local security manager is created and initialised directly rather than through the
		// registry, because authenticateService needs it before any service can start.
		securityManager = new LocalSecurityManager(lsmConf,null);
		securityManager.init(getURIs(),null);
		
		try
    {

	    authenticateService();
    }
    catch (AuthenticationException ae)
    {
    	String msg="Could not authenticate at the local security manager."
    			+" Either the user credentials configured for the registry are"
    			+" wrong or the local security manager does not know the "
    			+"required system user. Aborting.";
    	throw new AbortServiceException(msg,ae);
    }
	}

	/**
	 * Creates the instance of the global security manager.
	 * 
	 * @throws ServiceNotKnownException
	 *           if the global security manager cannot be retrieved.
	 */
	protected abstract GlobalSecurityManager prepareGlobalSecurityManager()
			throws ServiceNotKnownException;

	@Override
  protected de.bellero.adept2.base.security.SecurityManager getSecurityManager()
  {
	  return this.securityManager;
  }
	
	protected AtomicLong getGlobalSequence(String seqName)
	{
		AtomicLong ret=null;
		// The loop repeats only while no counter exists. putIfAbsent makes concurrent callers all
		// end up with the single counter stored for the name, and a new counter starts at 1.
		while (null==ret)
		{
			ret=globSeqs.get(seqName);
			if (null==ret)
				ret=new AtomicLong(1);
			AtomicLong conc=globSeqs.putIfAbsent(seqName, ret);
			if (null!=conc)
				ret=conc;
		}
		return ret; 
	}

	/**
	 * Creates the registry wrapper passed to the designated service.
	 * 
	 * @param serviceName
	 * @param earlyService
	 * @param mfRegistry
	 * @param mvProvider
	 * @return the registry wrapper
	 */
  protected Registry createRegistryWrapper(String serviceName,
          boolean earlyService, InstanceToInstanceRegistry mfRegistry,
          ModelViewerProvider mvProvider)
  {
	  return new RegistryWrapper(null, nodeName, release, serviceName, earlyService,
	      this, mfRegistry, mvProvider);
  }

	/**
	 * Returns the URI to reach a service. This method builds the URI for the
	 * generic case. If there is something different for certain service types,
	 * this has to be overwritten.
	 * 
	 * @param instanceName
	 *          of the service
	 * @return the URI for the service
	 */
	protected URI createLocalServiceURI(String instanceName)
	{
		return URI.create(ConfigurationConstants.CommunicationProtocol.COMM_LOCAL.getScheme() + ":"
		    + instanceName);
	}

	/**
	 * Creates the JMX object name for the MBean of the designated service.
	 * 
	 * @param serviceName
	 *          of the MBean to generate the name of.
	 * @return generated name
	 */
	protected ObjectName createMBeanName(String serviceName)
	    throws MalformedObjectNameException
	{
		Pair<String, String> namePair = getNames(serviceName);
		return new ObjectName(String.format(
		    "com.bellero.bpm.jmx:type=%s,instance=%s",
		    namePair.getFirst(), namePair.getSecond()));
	}

	/**
	 * Retrieves a service object from this service registry without starting
	 * it. This method is needed in order to allow to get other services and
	 * start up required services.
	 * 
	 * @param session
	 *          to access the service object.
	 * @param serviceName
	 *          of the service to be started.
	 * @param requestedType
	 *          of the returned object.
	 * @return object of the service.
	 * @throws ConfigurationException
	 */
	protected <T extends ADEPT2Service>
	    T
	    getLocalServiceObject(SessionToken session, String serviceName,
	        Class<T> requestedType) throws ConfigurationException
	{
		super.sessionActive(session);
		try
		{
			try
			{
				String serviceType = getComponentType(serviceName);

				InstanceToInstanceRegistry mfRegistry;
				if (!serviceType.equals("ModelFactoryRegistry"))
					mfRegistry = getRegistry(session, "ModelFactoryRegistry",
					    InstanceToInstanceRegistry.class);
				else
					mfRegistry = null;

				Class<?>[] parameterTypes = new Class<?>[] { Registry.class };
				Registry wrapper = createRegistryWrapper(serviceName, !gsmAvailable,
				    mfRegistry, (ModelViewerProvider) mfRegistry);

				Object[] parameterValues = new Object[] { wrapper };
				T ret = getObjectForInstanceName(serviceName, requestedType,
				    parameterTypes, parameterValues);
				// The thread fetching the object is not privileged for it. Only the start path
				// privileges the thread.
				if (ret instanceof ServiceThreadHandling)
				{
					// the retrieving thread is not privileged for this service
					((ServiceThreadHandling) ret).unprivilegeThread();
				}

				return ret;
			}
			catch (ServiceNotKnownException snke)
			{
				String msg = String.format(
				    "Could not retrieve service '%s' since the model factory registry could not be retrieved.",
				    serviceName);
				throw new ConfigurationException(msg, snke);
			}
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	/**
	 * The method checks if that the given service is a startup-required service
	 * to the one that is being started
	 * 
	 * @param serviceName
	 *          the service name which is being fetched
	 */
	protected void checkStartupRequiredService(String serviceName)
	{
		if (startingService.get() != null)
		{
			Pair<String, String> namePair = getNames(serviceName);
			String serviceTypeName = namePair.getFirst();

			boolean found = false;

			for (String requiredType : startingRequiredServices.get()
			    .peek())
			{
				if (requiredType.equals(serviceTypeName))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				String requestingService = getSimpleInstanceName(startingService
				    .get().peek());
				String rtConfDsName = configurationManager
				    .getRuntimeConfigDataSourceName(requestingService);
				// A service may always use the JDBCDataSource that holds its runtime
				// configuration, even without declaring it.
				found = "JDBCDataSource".equals(serviceTypeName)
				    && namePair.getSecond().equals(rtConfDsName);
			}

			if (!found && logger.isLoggable(Level.WARNING))
			{
				String msg = "QA Notice: Service '%1$s' has requested the service type '%2$s' but has not declared it as startup required!";
				logger.warning(String.format(msg, startingService.get()
				    .peek(), serviceTypeName));
			}
		}
	}

	/**
	 * Cleanup variables for starting a service, and it's dependencies.
	 * 
	 * @param serviceName
	 * @param serviceLock
	 */
	private void serviceStartCleanup(String serviceName, Lock serviceLock)
	{
		startingLock.remove(serviceName);
		serviceLock.unlock();

		if (startingService.get() != null)
		{
			startingService.get().pop();
			startingRequiredServices.get().pop();

			// The thread-local context is cleared when the outermost start of the chain finishes,
			// so the next request on this thread starts a fresh chain.
			if (startingService.get().size() <= 0)
			{
				startingService.set(null);
				startingRequiredServices.set(null);
			}
		}
	}

	/**
	 * Retrieves the name of the service instance of the given type used by the
	 * given service.
	 * 
	 * @param session
	 *          to access the service.
	 * @param usingService
	 *          must be an instance of {@link ADEPT2Service}. The instance must
	 *          be a local instance and the implemented {@link ADEPT2Service}
	 *          must be declared in the instance's
	 *          {@link ADEPT2Service#getStartupRequiredServices()}.
	 * @param usedServiceTypeName
	 *          the context name of service instances of this type have to be
	 *          known (usually in root context) at beginning of this calls and
	 *          must be part of the configuration of the instance specified in
	 *          <code>usingService</code>.
	 * @return the used component instance name.
	 * @throws ConfigurationException
	 *           if the state conditions are not fulfilled.
	 */
	protected String getAndCheckRequiredService(SessionToken session,
	    String usingService, String usedServiceTypeName)
	    throws ConfigurationException
	{
		super.sessionActive(session);
		try
		{
			return getUsedComponentInstanceNameForInstance(
			    usingService, usedServiceTypeName);
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	/**
	 * Checks if the service's implementation meets the additional requirements
	 * made in the LocalServiceRegistry.
	 * 
	 * @param serviceName
	 * @param service
	 * @throws ConfigurationException
	 *           if the service fails to fulfill the requirements
	 */
	@SuppressWarnings("unused")
	protected void checkServiceInterface(String serviceName,
	    ADEPT2Service service) throws ConfigurationException
	{
		String msg = "Service '%s' does not fulfill the ADEPT2Service-interface appropriately!";
		msg = String.format(msg, serviceName);
		if (service.getStartupRequiredServices() == null)
		{
			msg = String.format(
			    "%s The startup required services must not be null!", msg);
			throw new ConfigurationException(msg);
		}
		if (service.getRuntimeRequiredServices() == null)
		{
			msg = String.format(
			    "%s The runtime required services must not be null!", msg);
			throw new ConfigurationException(msg);
		}
		if (service.getURIs() == null)
		{
			msg = String.format("%s The service URI must not be null!", msg);
			throw new ConfigurationException(msg);
		}
	}

	/**
	 * Performs preliminary checks of a service URI given to getService. If
	 * something about the service URI is not okay according to these
	 * preliminary checks an exception is thrown. By default, only the scheme of
	 * the given URI is checked including a call to
	 * {@link #checkServiceUriSyntax(URI)}. Overriding methods should call
	 * super#checkServiceURI(URI) in order to perform these checks.
	 * 
	 * @param session
	 *          which may be used to perform the check
	 * @param serviceURI
	 *          to attend to
	 * @throws ServiceNotKnownException
	 *           if the preliminary checks fail
	 */
	protected void checkServiceURI(SessionToken session, URI serviceURI)
	    throws ServiceNotKnownException
	{
		// Only the local scheme is accepted. Any other scheme, or none, throws an
		// IllegalArgumentException rather than a ServiceNotKnownException.
		String msg = null;
		if ((null == serviceURI.getScheme())
		    || !ConfigurationConstants.CommunicationProtocol.COMM_LOCAL.getScheme()
		        .equals(serviceURI.getScheme()))
		{
			msg = String.format(
			    "The schema of the service URI '%s' is not valid.",
			    serviceURI);
			throw new IllegalArgumentException(msg);
		}
		checkServiceUriSyntax(serviceURI);
	}

	/**
	 * Makes its best to ensure that the given service URI sticks to a common
	 * syntax: A LocalServiceRegistry expects service URIs to point to services
	 * in one of its subordinated registries. This expects in principle only the
	 * root component to be given in the path component, such that the URI
	 * points to a registry instance like '/MyServiceName-of-Registry'. More
	 * subordinated instances of this registry may be described in a longer
	 * path, e.g. if a CommunicationServiceRegistry registry wants to access
	 * services of its parent LocalServiceRegistry (in which it is declared), it
	 * may give a service URI like
	 * local:/MyServiceName-of-CommunicationServiceRegistry/MyServiceName-of-
	 * Registry. Note the subordination in the path of the given URI! However,
	 * this does not mean that it is possible to access services in locally
	 * declared registries by giving a URI like.
	 * local:/MyServiceName-of-Registry/SimpleNameOfService. The latter
	 * occurrence indicates a parallel local declaration. The tests are first
	 * performed, independent of the current registry.
	 * 
	 * @param serviceUri
	 *          to be checked
	 * @throws IllegalArgumentException
	 *           if the given serviceUri does not match the expectations
	 */
	protected void checkServiceUriSyntax(URI serviceUri)
	{
		String msg = null;
		String path = serviceUri.getPath();
		/*
		 * A valid path contains at least two slashes, one to start with it, one
		 * to combine the ('parent') registry with the ('local') declared instance.
		 */
		if ((null == path) || (0 >= path.length()))
		{
			msg = String
			    .format(
			        "The path '%s' of serviceURI '%s' is not a valid format of a hierarchical instance name.",
			        path, serviceUri);
		}
		else if (!(path.startsWith("/")) || (1 >= path.lastIndexOf("/")))
		{
			msg = String
			    .format(
			        "The path '%s' of serviceURI '%s' is not a valid format of a hierarchical instance name.",
			        path, serviceUri);
		}
		if (null != msg)
		{
			logger.warning(msg);
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * This method chooses the most appropriate service URI and returns it. The
	 * default implementation chooses the first URI with the local scheme.
	 * 
	 * @param serviceURIs
	 *          the possible URIs for the service, usually in order of priority
	 *          or quality.
	 * @return the chosen URI or <code>null</code> if there is no local URI.
	 */
	protected URI chooseAppropriateURI(URI[] serviceURIs)
	{
		URI ret = null;
		for (URI uri : serviceURIs)
		{
			// An URI without a scheme throws a NullPointerException here. If no URI is local the
			// result is null, and checkServiceURI then fails on it.
			if (uri.getScheme().equals(
			    ConfigurationConstants.CommunicationProtocol.COMM_LOCAL.getScheme()))
			{
				ret = uri;
				break;
			}
		}
		return ret;
	}

	/**
	 * Analyzes the given service URI to obtain the instance name of the
	 * registry.
	 * 
	 * @param serviceURI
	 *          with the registry's instance name
	 * @return instance name of the service
	 * @throws ServiceNotKnownException
	 *           if the name cannot be determined
	 */
	@SuppressWarnings("unused")
	protected String getInstanceNameFromServiceURI(URI serviceURI)
	    throws ServiceNotKnownException
	{
		// The whole URI path is used as the hierarchical instance name. For example,
		// "local:/Reg/Svc" gives "/Reg/Svc".
		return serviceURI.getPath();
	}

	protected void notifyDataSourceToConfMgr(boolean gsmAvailable)
	{

		boolean notify = gsmAvailable;
		if (!notify)
			for (Pair<String, ADEPT2Service> pair : this.startedServices)
				if (pair.getSecond() instanceof JDBCDataSource)
				{
					notify = true;
					break;
				}
		if (notify)
			this.configurationManager.setRegistry(this, getSessionFactory(),
			    getURIs());
	}

	/**
	 * Determines a node name from the canonical host name, the process ID, the
	 * current time and a random number.
	 * 
	 * @param logger
	 *          is used in case of exceptions.
	 * @return node name.
	 */
	public static String determineNodeName(Logger logger)
	{
		String hostName;
		try
		{
			hostName = InetAddress.getLocalHost().getCanonicalHostName();
		}
		catch (UnknownHostException uhe)
		{
			String msg = "Cannot determine unique node name using the canonical host name. Using a random UUID instead.";
			logger.log(Level.INFO, msg, uhe);
			hostName = UUIDTools.createRandomUUID().toString();
		}

		String myPID;

		try
		{
			// The runtime MXBean name commonly has the form "pid@host", so the part before '@' is
			// used. If it cannot be read, the PID part is left empty.
			myPID = "-"
			    + ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
		}
		catch (RuntimeException | NoClassDefFoundError o)
		{
			myPID = "";
		}

		long now = System.currentTimeMillis();
		// keep only the lower 37 bits of the current time
		now &= 0x1fffffffffl;

		int rand = new Random().nextInt();
		// Math.abs(Integer.MIN_VALUE) stays negative, so that value is replaced. After masking
		// with 0xfff the result is in 0..4095 anyway.
		if(rand==Integer.MIN_VALUE)
			rand=Integer.MAX_VALUE;
		rand &= 0xfff;
		// %,d inserts locale grouping separators. For example, 123456789 becomes "123,456,789" in
		// an English locale.
		return String.format("%s%s-%,d-%,d", hostName, myPID, now,
		    Math.abs(rand));
	}

	/**
	 * Callable service starter to provide multi threaded services starts.
	 * 
	 * 
	 */
	protected interface ServiceStarter extends Callable<Boolean>
	{
		/**
		 * @return the service name of the service that is prepared to start
		 */
		public String getServiceName();
	}

	/**
	 * Resolves used service names and not yet started service objects for a
	 * {@link ServiceLoadGraph} using the given session.
	 */
	protected class ServiceNameResolution implements
	    ServiceLoadGraph.ServiceNameResolution
	{
		private final SessionToken session;

		protected ServiceNameResolution(SessionToken session)
		{
			this.session = session;
		}

		@Override
		public String getUsedServiceNameFor(String usingServiceName,
		    String usedServiceType) throws ConfigurationException
		{
			return LocalServiceRegistry.this
			    .getUsedComponentInstanceNameForInstance(usingServiceName,
			        usedServiceType);
		}

		@Override
		public ADEPT2Service getUnstartedLocalServiceObject(String serviceName)
		    throws ConfigurationException
		{
			ADEPT2Service ret = LocalServiceRegistry.this.getLocalServiceObject(
			    session, serviceName, ADEPT2Service.class);
			Pair<String, ADEPT2Service> pair = new Pair<String, ADEPT2Service>(
			    serviceName, ret);
			// already started services are not returned
			if (ret != null && LocalServiceRegistry.this.startedServices.contains(pair))
				ret = null;
			return ret;
		}
	}

	/**
	 * The communication plugin may only export a service if this is declared
	 * explicitly. With this validator, we assume that the JDBCDataSources are
	 * neither exported nor published.
	 */
	public static class ConfigurationValidator extends
			PluginRegistry.ConfigurationValidator
	{

		/**
		 * Checks if an instance of the given service type is exported or
		 * published and rebukes this as illegal.
		 * 
		 * @param configuration
		 * @param serviceType
		 * @throws ConfigurationException
		 */
		protected void checkForNonExportedLocal(Configuration configuration,
		    String serviceType) throws ConfigurationException
		{
			String key = String.format("%s.%s", "Components",
			    serviceType);
			// Only checked when the type is declared under Components. Without an Instances list,
			// the type name itself is taken as the single instance name.
			if (ConfigurationTools.propertyValuePresent(configuration, key))
			{
				key = String.format("%s.%s", "Instances", serviceType);
				List<String> serviceInstances;
				if (ConfigurationTools.propertyValuePresent(configuration, key))
				{
					serviceInstances = ConfigurationTools.getList(configuration, key);
				}
				else
				{
					serviceInstances = new ArrayList<String>(1);
					serviceInstances.add(serviceType);
				}
				for (Object serviceInstance : serviceInstances)
				{
					key = new StringBuilder().append(serviceInstance).append('.')
					    .append("ExportVia").toString();
					if (ConfigurationTools.propertyValuePresent(configuration, key))
					{
						rebukeIllegalValue(configuration, "ExportVia", String
						    .format("The service type '%1$s' must not be exported.",
						        serviceType));
					}
					key = new StringBuilder().append(serviceInstance).append('.')
					    .append("PublishService").toString();
					if (ConfigurationTools.propertyValuePresent(configuration, key))
					{
						rebukeIllegalValue(configuration, "PublishService", String
						    .format("The service type '%1$s' must not be published.",
						        serviceType));
					}
				}
			}
		}

		@Override
		protected void validate(Configuration configuration)
		    throws ConfigurationException
		{
			checkForNonExportedLocal(configuration, "JDBCDataSource");
		}
	}

	/**
	 * @return <code>true</code> iff this registry is neither shutting down nor
	 *         shut down.
	 */
	public boolean registryActive()
	{
		// The thread is unprivileged afterwards only if this call did the privileging.
		boolean unprivilege = privilegeThread();
		try
		{
			return this.isActive();
		}
		finally
		{
			if (unprivilege)
				unprivilegeThread();
		}
	}

}
