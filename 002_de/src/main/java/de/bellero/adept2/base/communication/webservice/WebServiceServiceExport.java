/*
 * Exports ADEPT2 services as web services: each service gets its own deployed servlet, and its
 * instance is handed to a provider class found by naming convention, whose static methods are
 * called by reflection. Export has two phases. prepareServiceExport reserves the hierarchical
 * name, initialises the provider class on its first use, fetches an endpoint declaration, deploys
 * the servlet and records the export information under the returned URI. exportService then looks
 * that information up and registers the instance with the provider, and unregisterService undoes
 * these steps. A per-class counter shared by these paths makes provider init and shutdown run once
 * per provider class rather than once per service.
 */
package de.bellero.adept2.base.communication.webservice;

import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultADEPT2ServiceExport;
import de.bellero.adept2.base.communication.webservice.servlet.WsServlet;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.NameResolution;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.servletcontainer.ServletDeploymentException;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.util.ObjectCounting;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;
import de.bellero.adept2.xml1.WsdlPath;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.xml.ws.Provider;

/**
 * Web-service flavour of DefaultADEPT2ServiceExport; it overrides the prepare, export and
 * unregister steps and reuses the inherited exportedServices and preparedServices maps.
 */
public class WebServiceServiceExport extends DefaultADEPT2ServiceExport {

	/** The prefix for the names of the deployed web applications. */
	protected final String webAppPrefix;

	/** The configured base URL, referred to in error messages. */
	protected final URL baseURL;

	/** The prefix for the class names of the web service providers. */
	protected final String wsClassPrefix;

	/**
	 * Handed to each provider class in its init data, together with registry, serviceURIs and
	 * wsCSScheme.
	 */
	protected final Supplier<SessionFactory> sfProvider;

	protected final Registry registry;

	/**
	 * Private copy of the constructor argument, so later changes to the caller's array do not
	 * reach providers initialised from it.
	 */
	protected final URI[] serviceURIs;

	protected final String wsCSScheme;

	/**
	 * Copied into each export information at preparation and passed on to the provider's
	 * exportService call.
	 */
	protected final boolean validateRequests;

	protected final boolean validateResponses;

	/**
	 * Number of live or in-preparation exports per provider class; a count of 1 after incrementing
	 * triggers the provider's init, and a count of 0 after decrementing triggers its shutdown.
	 */
	protected final ObjectCounting<Class<?>> initialisedProvider;

	/**
	 * Deploys one web application per prepared service and undeploys it again on unregistering.
	 */
	protected final ServletService servletService;

	/**
	 * Passed to every WsServlet created in deployWebApp.
	 */
	protected final URL javadocServUrl;

	/**
	 * Export details keyed by hierarchical service name; filled at preparation, read by
	 * exportService and removed by unregisterService. Being a ConcurrentHashMap, it rejects null
	 * keys.
	 */
	private final Map<String, WSExportInformation> wsExpInf;

	/**
	 * Builds the hierarchical name that keys exportedServices and wsExpInf and appears in every
	 * error message.
	 */
	protected final NameResolution nameRes;

	public WebServiceServiceExport(Supplier<SessionFactory> sfProvider, Registry registry, URI[] serviceURIs, String wsCSScheme, URL baseURL, String webAppPrefix,
			ServletService servletService, URL javadocServUrl, String wsClassPrefix, boolean validateRequests, boolean validateResponses,
			ADEPT2RemoteObjectIdentifierFactory roiFactory, NameResolution nameRes, LogService logService) {
		// The first superclass argument is left null here, and the other two are handed up
		// unchanged.
		super(null, roiFactory, logService);

		this.webAppPrefix = webAppPrefix;
		this.baseURL = baseURL;
		this.wsClassPrefix = wsClassPrefix;
		this.sfProvider = sfProvider;
		this.registry = registry;
		// Array clone is a shallow copy; a null array throws a NullPointerException here.
		this.serviceURIs = serviceURIs.clone();
		this.wsCSScheme = wsCSScheme;
		this.validateRequests = validateRequests;
		this.validateResponses = validateResponses;
		this.servletService = servletService;
		this.javadocServUrl = javadocServUrl;

		// Starts empty, so the first export of any provider class counts as its first use.
		this.initialisedProvider = new ObjectCounting<>();
		this.wsExpInf = new ConcurrentHashMap<>();
		this.nameRes = nameRes;
	}

	/**
	 * @see de.bellero.adept2.base.communication.defaultimplementation.DefaultADEPT2ServiceExport#prepareServiceExport(java.lang.String, java.lang.String, java.lang.Class)
	 */
	@Override
	public URI prepareServiceExport(String serviceType, String simpleServiceName, Class<? extends ADEPT2Service> serviceInterface) throws AbortServiceException {
		// This name is the key for the reservation in exportedServices and for the export
		// information in wsExpInf.
		String hierName = this.nameRes.getHierarchicalInstanceName(serviceType, simpleServiceName);

		// Get the web service provider class.
		String wspClName = getWebServiceProviderClass(serviceInterface);
		Class<? extends Provider<? extends ADEPT2Service>> wsProvClass;
		try {
			// Resolving the class comes before any shared state is touched, so a missing class
			// aborts with nothing to undo.
			wsProvClass = (Class<? extends Provider<? extends ADEPT2Service>>) Class.forName(wspClName);
		} catch (ClassNotFoundException cnfe) {
			String msg = "Cannot find the class '%s' as web service provider for the service '%s' ('%s').";
			msg = String.format(msg, wspClName, hierName, serviceInterface.getCanonicalName());
			throw new AbortServiceException(msg, cnfe);
		}

		// Placeholder value stored under the name while preparation runs, so concurrent prepares
		// of the same service see the name as taken.
		@SuppressWarnings("unchecked")
		Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service> syncObject = getPreparing(serviceType, simpleServiceName, true)
				.getSecond();
		boolean successful = false;
		boolean counted = false;

		// putIfAbsent reserves the name atomically; a non-null result means another preparation or
		// export already holds it and this call must not touch that entry.
		Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service> existing = this.exportedServices.putIfAbsent(hierName, syncObject);

		URI ret;
		try {
			// Throwing here leaves the other holder's entry in place, because the cleanup in
			// finally only runs when this call made the reservation.
			if (null != existing) {
				String msg = "Service '%s/%s' has already been exported with '%s' or has already been prepared for export. Aborting preparation.";
				msg = String.format(msg, serviceType, simpleServiceName, hierName);
				throw new AbortServiceException(msg);
			}

			// If the service provider class isn't initialised yet, do it.
			boolean firstUse = this.initialisedProvider.increaseAndGetCount(wsProvClass) <= 1;
			// Set right after the increment so the finally block decrements only a count this call
			// actually raised.
			counted = true;
			if (firstUse) {
				initWebServiceProvider(wsProvClass, serviceType);
			}

			// Get the endpoint declaration from the web service provider.
			String endDecl = getEndpointDeclaration(wsProvClass, serviceType, simpleServiceName, serviceInterface);

			// Create the web application.
			Pair<URI, String> pair = deployWebApp(serviceType, simpleServiceName, serviceInterface, endDecl);

			// Replace the preliminary sync object and store the export information.
			ret = pair.getFirst();
			// A second placeholder built from the deployed URI replaces the first; replace with
			// three arguments swaps only if the first is still stored.
			Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service> newSyncObject = getPreparing(ret);
			this.exportedServices.replace(hierName, syncObject, newSyncObject);
			// Keeps syncObject equal to the current map value so the conditional remove in finally
			// would still match it.
			syncObject = newSyncObject;

			WSExportInformation expInf = new WSExportInformation(serviceType, simpleServiceName, serviceInterface, wsProvClass, this.validateRequests, this.validateResponses, pair.getSecond());
			this.wsExpInf.put(hierName, expInf);
			// Maps the returned URI back to the hierarchical name; exportService depends on this
			// entry to find the export information.
			this.preparedServices.put(ret, hierName);

			successful = true;

			// successful is already true, so the finally block leaves the reservation and the
			// provider count untouched on this return.
			return ret;
		} finally {
			// If anything went wrong during preparation, remove the syncObject again.
			if (null == existing && !successful) {
				// The two-argument remove deletes the entry only while it still maps to this
				// call's placeholder. The count is then released, and the provider is shut down if
				// this failed call was its only user, for example a first use whose deployment
				// failed, taking the count from 1 to 0.
				this.exportedServices.remove(hierName, syncObject);
				// Release this call's count on the provider class so init can run again later.
				if (counted && 0 >= this.initialisedProvider.decreaseAndGetCount(wsProvClass)) {
					shutdownWebServiceProvider(wsProvClass, serviceType, simpleServiceName);
				}
			}
		}
	}

	/**
	 * @see de.bellero.adept2.base.communication.defaultimplementation.DefaultADEPT2ServiceExport#exportService
	 *      (java.net.URI, java.lang.Class, de.bellero.adept2.base.service.ADEPT2Service)
	 */
	@Override
	public boolean exportService(URI serviceURI, Class<? extends ADEPT2Service> serviceInterface, ADEPT2Service service) throws AbortServiceException {

		// Two lookups: URI to hierarchical name from preparation, then name to export information;
		// a missing entry at either step yields an empty Optional.
		Optional<String> servName = Optional.ofNullable(this.preparedServices.get(serviceURI));
		Optional<WSExportInformation> opt = servName.map(p -> this.wsExpInf.get(p));
		// Exporting a URI that was never prepared, or whose service was unregistered since, aborts
		// here before anything is registered.
		if (!opt.isPresent()) {
			String msg = "Cannot export the service '%s' as web service, the service export has not been prepared.";
			throw new AbortServiceException(String.format(msg, serviceURI));
		}

		WSExportInformation expInf = opt.get();

		// Register service in the web service provider.
		registerDelegate(expInf.providerClass, expInf.serviceType, expInf.simpleServiceName, serviceInterface, service, expInf.validateRequests, expInf.validateResponses);

		super.exportService(serviceURI, serviceInterface, service);

		// Failures are reported only by exception; a normal return is always true.
		return true;
	}

	/**
	 * @see de.bellero.adept2.base.communication.defaultimplementation.DefaultADEPT2ServiceExport#unregisterService(java.lang.String)
	 */
	@Override
	public void unregisterService(String serviceName) {
		// Removing the export information first means a second unregister of the same name skips
		// the servlet, delegate and counter steps below.
		WSExportInformation expInf = this.wsExpInf.remove(serviceName);

		// The superclass unregister runs even when this class holds no export information for the
		// name.
		super.unregisterService(serviceName);

		if (null != expInf) {
			// Undeploy servlet for current servicename
			if (null != expInf.servletName) {
				try {
					// The web-app name serves as both arguments to undeployWebApp.
					this.servletService.undeployWebApp(expInf.servletName, expInf.servletName);
				} catch (ServletDeploymentException sde) {
					String msg = "Problems undeploying web service servlet '%s'. " + "Continuing to unregister delegate and shutting down web service provider. "
							+ "Redeployment of the servlet when reexporting the web service could fail too.";
					this.logger.log(Level.WARNING, String.format(msg, expInf.servletName), sde);
				}
			}

			// Unregister delegate if it is still there.
			unregisterDelegate(expInf.providerClass, expInf.serviceType, expInf.simpleServiceName);

			// Shutdown the web service provider class if there are no more services initialised.
			if (0 >= this.initialisedProvider.decreaseAndGetCount(expInf.providerClass)) {
				shutdownWebServiceProvider(expInf.providerClass, expInf.serviceType, expInf.simpleServiceName);
			}
		}

	}

	/**
	 * Builds the provider class name from the configured prefix, the interface name minus its
	 * first 21 characters ("de.bellero.adept2." has 21), and the suffix "WebService". For an
	 * interface "de.bellero.adept2.foo.Bar" and prefix "p." this gives "p.foo.BarWebService".
	 * Interfaces whose name is shorter than 21 characters cause a StringIndexOutOfBoundsException
	 * from substring.
	 */
	protected String getWebServiceProviderClass(Class<? extends ADEPT2Service> serviceInterface) {
		// The result is loaded with Class.forName in prepareServiceExport, so prefix plus
		// shortened interface name must form a fully qualified class name.
		StringBuilder ret = new StringBuilder(this.wsClassPrefix);

		// Cut leading package "de.bellero.adept2."
		String suffix = serviceInterface.getName().substring("de.bellero.adept2.".length());
		ret.append(suffix);
		ret.append("WebService");

		return ret.toString();
	}

	protected void initWebServiceProvider(Class<? extends Provider<?>> provClass, String servType) throws AbortServiceException {
		try {
			// init takes a single WSProviderInitData parameter and is called with a null target,
			// so the provider must declare it static.
			Method init = provClass.getMethod("init", WSProviderInitData.class);
			WSProviderInitData data = new SimpleWSProviderInitData(this.sfProvider, this.registry, this.serviceURIs, this.wsCSScheme);
			// The init data carries the session factory supplier, registry, service URIs and
			// scheme handed to the constructor.
			init.invoke(null, data);

		} catch (SecurityException se) {
			String msg = "Could not initialise the web service provider '%1$s' for the service type '%2$s' provider service . "
					+ "The method %1$s.init(WSProviderInitData) cannot be accessed.";
			msg = String.format(msg, provClass.getCanonicalName(), servType);
			throw new AbortServiceException(msg, se);
		} catch (NoSuchMethodException nsme) {
			String msg = "Could not initialise the web service provider '%1$s' for the service type '%2$s'. "
					+ "The method %1$s.init(WSProviderInitData) does not exist. Ignoring since this method is optional for web service providers. "
					+ "However, the web service provider '%1$s' will not have a session factory nor a registry.";
			msg = String.format(msg, provClass.getCanonicalName(), servType);
			this.logger.log(Level.INFO, msg);
		} catch (IllegalAccessException iae) {
			String msg = "Could not register the session factory and the registry in the web service provider '%1$s' of service type '%2$s'. "
					+ "The method %1$s.init(WSProviderInitData) cannot be accessed.";
			msg = String.format(msg, provClass.getCanonicalName(), servType);
			throw new AbortServiceException(msg, iae);
		} catch (IllegalArgumentException iae) {
			String msg = "Could not register the session factory and the registry in the webservice provider '%1$s' of service type '%2$s'. "
					+ "The parameters (web service provider initialisation data) do not match the declared parameter types %1$s.init(WSProviderInitData).";
			msg = String.format(msg, provClass.getCanonicalName(), servType);
			throw new AbortServiceException(msg, iae);
		} catch (InvocationTargetException ite) {
			Throwable cause = ite.getCause();

			// An AbortServiceException thrown by init is passed on unwrapped so its own message
			// reaches the caller.
			if (cause instanceof AbortServiceException) {
				throw (AbortServiceException) cause;
			}

			String msg = "Initialising the the web service provider service '%1$s' of service type '%2$s' failed. "
					+ "The corresponding method %1$s.init(WSProviderInitData) has thrown an exception.";
			msg = String.format(msg, provClass.getCanonicalName(), servType);
			throw new AbortServiceException(msg, ite);
		}
	}

	protected String getEndpointDeclaration(Class<? extends Provider<?>> provClass, String servType, String simpleServName, Class<? extends ADEPT2Service> servInterface)
			throws AbortServiceException {
		try {
			// The declaration returned by prepareExport becomes the endpoint declaration of the
			// servlet created in deployWebApp; unlike init, this method is mandatory.
			Method prep = provClass.getMethod("prepareExport", String.class);
			// The result is cast to String, so a non-String return fails with a
			// ClassCastException.
			return (String) prep.invoke(null, simpleServName);

		} catch (SecurityException se) {
			String msg = "Could not prepare export of service '%2$s' ('%1$s') in the web service provider '%3$s'. "
					+ "The method %3$s.prepareExport(String) cannot be accessed.";
			msg = String.format(msg, servInterface.getCanonicalName(), this.nameRes.getHierarchicalInstanceName(servType, simpleServName), provClass.getCanonicalName());
			throw new AbortServiceException(msg, se);
		} catch (NoSuchMethodException nsme) {
			String msg = "Could not prepare export of service '%2$s' ('%1$s') in the web service provider '%3$s'. "
					+ "The method %3$s.prepareExport(String) does not exist.";
			msg = String.format(msg, servInterface.getCanonicalName(), this.nameRes.getHierarchicalInstanceName(servType, simpleServName), provClass.getCanonicalName());
			throw new AbortServiceException(msg, nsme);
		} catch (IllegalAccessException iae) {
			String msg = "Could not prepare export of service '%2$s' ('%1$s') in the web service provider '%3$s'. "
					+ "The method %3$s.prepareExport(String) cannot be accessed.";
			msg = String.format(msg, servInterface.getCanonicalName(), this.nameRes.getHierarchicalInstanceName(servType, simpleServName), provClass.getCanonicalName());
			throw new AbortServiceException(msg, iae);
		} catch (IllegalArgumentException iae) {
			String msg = "Could not prepare export of service '%2$s' ('%1$s') in the web service provider '%3$s'. "
					+ "The parameter (simple service name) does not match the declared parameter type of %3$s.prepareExport(String).";
			msg = String.format(msg, servInterface.getCanonicalName(), this.nameRes.getHierarchicalInstanceName(servType, simpleServName), provClass.getCanonicalName());
			throw new AbortServiceException(msg, iae);
		} catch (InvocationTargetException ite) {
			Throwable cause = ite.getCause();
			// As in init, an AbortServiceException from the provider is passed on unwrapped; other
			// causes are wrapped with the service and provider names.
			if (cause instanceof AbortServiceException) {
				throw (AbortServiceException) cause;
			}

			String msg = "Preparing the service export of '%2$s' ('%1$s') in the web service provider '%3$s' failed. "
					+ "The corresponding method %3$s.prepareExport(String) has thrown an exception.";
			msg = String.format(msg, servInterface.getCanonicalName(), this.nameRes.getHierarchicalInstanceName(servType, simpleServName), provClass.getCanonicalName());
			throw new AbortServiceException(msg, cause);
		}
	}

	protected void registerDelegate(Class<? extends Provider<?>> provClass, String servType, String simpleServName, Class<? extends ADEPT2Service> servInterface, ADEPT2Service servInst,
			boolean validateReqs, boolean validateResps) throws AbortServiceException {

		try {
			// The lookup uses the service interface itself as the second parameter type, so for an
			// interface Foo the provider must declare exportService(String, Foo, boolean,
			// boolean); a method taking a supertype is not found.
			Method reg = provClass.getMethod("exportService", String.class, servInterface, boolean.class, boolean.class);
			// The two Boolean flags are unboxed by reflection to match the primitive boolean
			// parameters.
			reg.invoke(null, simpleServName, servInst, validateReqs, validateResps);

		} catch (SecurityException se) {
			String msg = "Could not register the service '%2$s' ('%1$s') in the web service provider '%3$s'. "
					+ "The method %3$s.exportService(String, %1$s, boolean) cannot be accessed.";
			msg = String.format(msg, servInterface.getCanonicalName(), this.nameRes.getHierarchicalInstanceName(servType, simpleServName), provClass.getCanonicalName());
			throw new AbortServiceException(msg, se);
		} catch (NoSuchMethodException nsme) {
			String msg = "Could not register the service '%2$s' ('%1$s') in the web service provider '%3$s'. "
					+ "The method %3$s.exportService(String, %1$s, boolean) does not exist.";
			msg = String.format(msg, servInterface.getCanonicalName(), this.nameRes.getHierarchicalInstanceName(servType, simpleServName), provClass.getCanonicalName());
			throw new AbortServiceException(msg, nsme);
		} catch (IllegalAccessException iae) {
			String msg = "Could not register the service '%2$s' ('%1$s') in the web service provider '%3$s'. "
					+ "The method %3$s.exportService(String, %1$s, boolean) cannot be accessed.";
			msg = String.format(msg, servInterface.getCanonicalName(), this.nameRes.getHierarchicalInstanceName(servType, simpleServName), provClass.getCanonicalName());
			throw new AbortServiceException(msg, iae);
		} catch (IllegalArgumentException iae) {
			String msg = "Could not register the service '%2$s' ('%1$s') in the web service provider '%3$s'. "
					+ "The parameters (simple service name, service instance and whether to validate) do not match the declared parameter types of %3$s.exportService(String, %1$s, boolean). "
					+ "The service instance is of type '%4$s'.";
			msg = String.format(msg, servInterface.getCanonicalName(), this.nameRes.getHierarchicalInstanceName(servType, simpleServName), provClass.getCanonicalName(),
					servInst.getClass().getCanonicalName());
			throw new AbortServiceException(msg, iae);
		} catch (InvocationTargetException ite) {
			Throwable cause = ite.getCause();
			if (cause instanceof AbortServiceException) {
				throw (AbortServiceException) cause;
			}

			String msg = "Registering the service '%2$s' ('%1$s') in the web service provider '%3$s' failed. "
					+ "The corresponding method %3$s.exportService(String, %1$s) has thrown an exception.";
			msg = String.format(msg, servInterface.getCanonicalName(), this.nameRes.getHierarchicalInstanceName(servType, simpleServName), provClass.getCanonicalName());
			throw new AbortServiceException(msg, cause);
		}
	}

	/**
	 * Failures here are logged as warnings, never thrown, so unregisterService continues to the
	 * provider count and shutdown steps.
	 */
	protected void unregisterDelegate(Class<? extends Provider<?>> provClass, String servType, String simpleServName) {
		try {
			// Looks up a static unregisterService(String) on the provider class and calls it with
			// the simple service name.
			Method unreg = provClass.getMethod("unregisterService", String.class);
			unreg.invoke(null, simpleServName);

		} catch (SecurityException se) {
			String msg = "Could not unregister the service '%2$s' from the web service provider '%1$s'. "
					+ "The method %1$s.unregisterService(String) cannot be accessed. Unregistering failed, the service '%2$s' remains available as web service!";
			msg = String.format(msg, provClass.getCanonicalName(), this.nameRes.getHierarchicalInstanceName(servType, simpleServName));
			this.logger.log(Level.WARNING, msg, se);
		} catch (NoSuchMethodException nsme) {
			String msg = "Could not unregister the service '%2$s' in the web service provider '%1$s'. "
					+ "The method %1$s.unregisterService(String) does not exist. Unregistering failed, the service '%2$s' remains available as web service!";
			msg = String.format(msg, provClass.getCanonicalName(), this.nameRes.getHierarchicalInstanceName(servType, simpleServName));
			this.logger.log(Level.WARNING, msg, nsme);
		} catch (IllegalAccessException iae) {
			String msg = "Could not unregister the service '%2$s' in the web service provider '%1$s'. "
					+ "The method %1$s.unregisterService(String) cannot be accessed. Unregistering failed, the service '%2$s' remains available as web service!";
			msg = String.format(msg, provClass.getCanonicalName(), this.nameRes.getHierarchicalInstanceName(servType, simpleServName));
			this.logger.log(Level.WARNING, msg, iae);
		} catch (IllegalArgumentException iae) {
			String msg = "Could not unregister the service '%2$s' in the web service provider '%1$s'. "
					+ "The parameter (simple service name) does not match the declared parameter type %1$s.unregisterService(String). "
					+ "Unregistering failed, the service '%2$s' remains available as web service!";
			msg = String.format(msg, provClass.getCanonicalName(), this.nameRes.getHierarchicalInstanceName(servType, simpleServName));
			this.logger.log(Level.WARNING, msg, iae);
		} catch (InvocationTargetException ite) {
			String msg = "Unregistering the service '%2$s' in the web service provider '%1$s' failed. "
					+ "The corresponding method %1$s.unregisterService(String) has thrown an exception. Unregistering failed, the service '%2$s' remains available as web service!";
			msg = String.format(msg, provClass.getCanonicalName(), this.nameRes.getHierarchicalInstanceName(servType, simpleServName));
			// The wrapped cause, not the reflection wrapper, is logged so the provider's own
			// exception is visible.
			this.logger.log(Level.WARNING, msg, ite.getCause());
		}
	}

	/**
	 * Calls a static no-argument shutdown on the provider class; like unregistering, every failure
	 * is only logged.
	 */
	protected void shutdownWebServiceProvider(Class<? extends Provider<?>> provClass, String servType, String simpleServName) {
		try {
			Method shutdown = provClass.getMethod("shutdown");
			shutdown.invoke(null);

		} catch (SecurityException se) {
			String msg = "Could not shutdown the service '%2$s' from the web service provider '%1$s'. " + "The method %1$s.shutdown() cannot be accessed. "
					+ "Shutdown failed, the remote iterator handler remains running!";
			msg = String.format(msg, provClass.getCanonicalName(), this.nameRes.getHierarchicalInstanceName(servType, simpleServName));
			this.logger.log(Level.WARNING, msg, se);
		} catch (NoSuchMethodException nsme) {
			String msg = "Could not shutdown the service '%2$s' in the web service provider '%1$s'. "
					+ "The method %1$s.shutdown() does not exist. Shutdown failed, the remote iterator handler remains running!";
			msg = String.format(msg, provClass.getCanonicalName(), this.nameRes.getHierarchicalInstanceName(servType, simpleServName));
			this.logger.log(Level.WARNING, msg, nsme);
		} catch (IllegalAccessException iae) {
			String msg = "Could not shutdown the service '%2$s' in the web service provider '%1$s'. "
					+ "The method %1$s.shutdown() cannot be accessed. Shutdown failed, the remote iterator handler remains running!";
			msg = String.format(msg, provClass.getCanonicalName(), this.nameRes.getHierarchicalInstanceName(servType, simpleServName));
			this.logger.log(Level.WARNING, msg, iae);
		} catch (IllegalArgumentException iae) {
			String msg = "Could not shutdown the service '%2$s' in the web service provider '%1$s'. "
					+ "The parameter (simple service name) does not match the declared parameter type %1$s.shutdown(). "
					+ "Shutdown failed, the remote iterator handler remains running!";
			msg = String.format(msg, provClass.getCanonicalName(), this.nameRes.getHierarchicalInstanceName(servType, simpleServName));
			this.logger.log(Level.WARNING, msg, iae);
		} catch (InvocationTargetException ite) {
			String msg = "Shutdown the service '%2$s' in the web service provider '%1$s' failed. "
					+ "The corresponding method %1$s.shutdown() has thrown an exception. Shutdown failed, the remote iterator handler remains running!";
			msg = String.format(msg, provClass.getCanonicalName(), this.nameRes.getHierarchicalInstanceName(servType, simpleServName));
			this.logger.log(Level.WARNING, msg, ite.getCause());
		}
	}

	protected Pair<URI, String> deployWebApp(String serviceType, String simpleServiceName, Class<? extends ADEPT2Service> servIface, String endDecl) throws AbortServiceException {
		StringBuilder wdbuilder = new StringBuilder();

		// Example: with webAppPrefix "ws-" and a hierarchical name H, the web application is named
		// "ws-" followed by H, so each service name gets its own application.
		String serviceName = this.nameRes.getHierarchicalInstanceName(serviceType, simpleServiceName);

		wdbuilder.append(this.webAppPrefix);
		wdbuilder.append(serviceName);
		String webAppName = wdbuilder.toString();

		// create servlet
		WsServlet servlet = new WsServlet(webAppName, this.javadocServUrl, endDecl, servIface);
		URL servURL;
		try {
			// The servlet URL returned here becomes the service URI that prepareServiceExport
			// hands back and uses as the key in preparedServices.
			servURL = this.servletService.deployWebApp(webAppName, WsdlPath.class, servlet, null, null, null, false);
		} catch (ServletDeploymentException sde) {
			String msg = "Could not deploy the servlet for the web service communication service.";
			throw new AbortServiceException(msg, sde);
		}

		URI uri;
		try {
			// A URL that is not a valid URI aborts preparation; the servlet deployed just above
			// stays deployed here, since this method does not undeploy it.
			uri = servURL.toURI();
		} catch (URISyntaxException use) {
			String msg = "Transformation of the URL '%s' of the deployed web service servlet to a URI failed. This can be a problem of the configured directory '%s' or the URL of the servlet service.";
			msg = String.format(msg, servURL, this.baseURL);
			throw new AbortServiceException(msg, use);
		}

		// The web-app name goes back with the URI and is stored in the export information created
		// by prepareServiceExport.
		return new Pair<URI, String>(uri, webAppName);
	}

}
