package de.bellero.adept2.base.communication.webservice;

import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultADEPT2ServiceExport;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * This class provides an abstract layer for all web service based service exports.
 */
public abstract class AbstractWsServiceExport<T> extends DefaultADEPT2ServiceExport {
  /** Default ADEPT2 service access. */
  protected final ServiceAccess serviceAccess;
  /** URI prefix for all ADEPT2 web services in the same web application. */
  protected final String webAppPrefix;
  /** Package and prefix of the class name for generated web service classes. */
  protected final String wsClassPrefix;
  /** Optional suffix of the class name for generated web service classes. */
  protected final String wsImplSuffix;
  /** Service URIs for all ADEPT2 services. */
  protected final URI[] serviceUris;
  /** Shared session factory for all services. */
  protected final Supplier<SessionFactory> sfSupplier;
  /** Used for registering and scheduling a web application. */
  protected final ServletService servletService;
  /** Used for deploying the javadoc on the server. */
  protected final URL javadocServUrl;
  /** Data created and used for exporting a prepared service. */
  private final Map<String, T> exportData;
  /** Logger service. */
  protected final LogService logService;

  /**
   * Creates a new abstract WSServiceExport.
   * 
   * @param sfSupplier supplies the session factory
   * @param serviceUris all service URIs this server supports
   * @param serviceAccess provides access to all services
   * @param webAppPrefix URI prefix for a hosted ADEPT2 web application
   * @param servletService used for registering and scheduling a web application
   * @param javadocServUrl used for deploying the javadoc on the server
   * @param wsClassPrefix package and prefix of the class name for generated web service classes
   * @param wsImplSuffix optional suffix of the class name for generated web service classes
   * @param roiFactory for creating ROIs
   * @param logService for logging purposes
   */
  protected AbstractWsServiceExport(Supplier<SessionFactory> sfSupplier, URI[] serviceUris, ServiceAccess serviceAccess, String webAppPrefix,
      ServletService servletService, URL javadocServUrl, String wsClassPrefix, String wsImplSuffix,
      ADEPT2RemoteObjectIdentifierFactory roiFactory, LogService logService) {
    // No service is handed to the superclass; services are registered later through
    // prepareServiceExport and exportService.
    super(null, roiFactory, logService);
    this.logService = logService;
    this.sfSupplier = sfSupplier;
    // Copied so that later changes to the caller's array do not affect this export.
    this.serviceUris = serviceUris.clone();
    this.serviceAccess = serviceAccess;
    this.webAppPrefix = webAppPrefix;
    this.servletService = servletService;
    this.javadocServUrl = javadocServUrl;
    this.wsClassPrefix = wsClassPrefix;
    this.wsImplSuffix = wsImplSuffix;
    // Concurrent because preparing, exporting and unregistering may run on different threads.
    exportData = new ConcurrentHashMap<>();
  }

  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public URI prepareServiceExport(String servType, String simpleName, Class<? extends ADEPT2Service> servIface) throws AbortServiceException {
    String hierName = serviceAccess.getHierarchicalInstanceName(servType, simpleName);
    String wsImplName = getWebServiceImplClass(servIface);

    if (logger.isLoggable(Level.FINE)) {
      String msg = "About to prepare web service export for service '/%s/%s', interface '%s' using web service implemenation class '%s'.";
      msg = String.format(msg, servType, simpleName, servIface.getName(), wsImplName);
      logger.fine(msg);
    }

    Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service> syncObject;
    boolean successful = false;
    // The placeholder from getPreparing is put into exportedServices first, so a concurrent
    // preparation under the same hierarchical name sees an entry and aborts.
    syncObject = (Triple) getPreparing(servType, simpleName, true).getSecond();
    // putIfAbsent is the atomic claim: a non-null t means another export or preparation owns this
    // name, and this call must not remove that entry in the finally block.
    Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service> t = exportedServices.putIfAbsent(hierName, syncObject);
    URI ret;
    try {
      if (null != t) {
        String msg = "Service '%s/%s' has already been exported with '%s' or has already been prepared for export. Aborting preparation.";
        msg = String.format(msg, servType, simpleName, hierName);
        throw new AbortServiceException(msg);
      }
      // prepare the service
      Pair<URI, T> pair;
      try {
        pair = prepareExport(servType, simpleName, servIface, wsImplName);
      } catch (ClassNotFoundException cnfe) {
        String msg = "Cannot find the class '%s' as web service class for the service '%s' ('%s').";
        msg = String.format(msg, wsImplName, serviceAccess.getHierarchicalInstanceName(servType, simpleName), servIface.getCanonicalName());
        throw new AbortServiceException(msg, cnfe);
      }
      ret = pair.getFirst();
      // The placeholder is swapped for one carrying the real URI; replace only succeeds while the
      // original placeholder is still mapped.
      Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service> newSyncObject = getPreparing(ret);
      exportedServices.replace(hierName, syncObject, newSyncObject);
      // finish registering the prepared service
      syncObject = newSyncObject;
      // The export data is stored before preparedServices, so once a URI can be looked up, its
      // data is there for exportService.
      exportData.put(hierName, pair.getSecond());
      preparedServices.put(ret, hierName);
      successful = true;
      if (logger.isLoggable(Level.INFO)) {
        String msg = "Successfully prepared web service export for service '%s', interface '%s' using web service class '%s'."
            + " The service URI is '%s'.";
        msg = String.format(msg, hierName, servIface.getName(), wsImplName, ret);
        logger.info(msg);
      }
    } finally {
      // Cleanup happens only when this call inserted the entry and did not finish, so an aborted
      // preparation does not block a retry.
      if (null == t && !successful) {
        // we have set syncObject into the map, but we did not finish preparation
        // apparently by an exception, thus we remove it, to not block any further attempts
        exportedServices.remove(hierName, syncObject);
      }
    }
    return ret;
  }

  protected abstract Pair<URI, T> prepareExport(String servType, String simpleName, Class<? extends ADEPT2Service> servIface, String wsImplName)
      throws ClassNotFoundException, AbortServiceException;

  @Override
  public boolean exportService(URI serviceUri, Class<? extends ADEPT2Service> servIface, ADEPT2Service service) throws AbortServiceException {
    if (logger.isLoggable(Level.FINE)) {
      String msg = "About to export service '%s', interface '%s' as web service with the URI '%s'.";
      msg = String.format(msg, service.getServiceInstanceName().getThird(), servIface.getName(), serviceUri);
      logger.fine(msg);
    }
    // A URI that was never prepared, or whose data has been removed, yields an empty Optional and
    // an AbortServiceException.
    Optional<String> servName = Optional.ofNullable(preparedServices.get(serviceUri));
    Optional<T> data = servName.map(p -> exportData.get(p));
    if (!data.isPresent()) {
      String msg = "Cannot export the service '%s' as web service, the service export has not been prepared.";
      msg = String.format(msg, serviceUri);
      throw new AbortServiceException(msg);
    }
    // The subclass export runs before the superclass registration, so a failing export leaves the
    // service unregistered.
    export(serviceUri, servIface, service, data.get());
    super.exportService(serviceUri, servIface, service);
    if (logger.isLoggable(Level.INFO)) {
      String msg = "Successfully exported service '%s', interface '%s' as web service with the URI '%s'.";
      msg = String.format(msg, service.getServiceInstanceName().getThird(), servIface.getName(), serviceUri);
      logger.info(msg);
    }
    return true;
  }

  protected abstract void export(URI serviceUri, Class<? extends ADEPT2Service> servIface, ADEPT2Service service, T data)
      throws AbortServiceException;

  @Override
  public void unregisterService(String serviceName) {
    if (logger.isLoggable(Level.FINE)) {
      String msg = "About to unregister web service '%s'.";
      msg = String.format(msg, serviceName);
      logger.fine(msg);
    }
    // The data is removed first so that it is handed to the subclass at most once, even when
    // unregistering is repeated.
    T data = exportData.remove(serviceName);
    super.unregisterService(serviceName);
    // Names without prepared data are still passed to the superclass but skip the subclass
    // cleanup.
    if (null != data) unregisterService(data);
    if (logger.isLoggable(Level.INFO)) {
      String msg = "Successfully unregistered web service '%s'.";
      msg = String.format(msg, serviceName);
      logger.info(msg);
    }
  }

  protected abstract void unregisterService(T data);

  /**
   * Determines the name of the generated web service class for the specified service interface. The name consists of the web service class
   * prefix, the name of the service interface without the leading "de.bellero.adept2." and the web service implementation suffix.
   * 
   * @param serviceInterface for which to get the generated web service class
   * @return full-qualified class name for the generated web service class
   */
  protected String getWebServiceImplClass(Class<? extends ADEPT2Service> serviceInterface) {
    StringBuilder ret = new StringBuilder(wsClassPrefix);
    // Expects an interface under de.bellero.adept2.; e.g. de.bellero.adept2.model.Foo with
    // prefix p. and suffix Impl gives p.model.FooImpl. A shorter name throws
    // StringIndexOutOfBoundsException.
    String suffix = serviceInterface.getName().substring("de.bellero.adept2.".length());
    ret.append(suffix).append(wsImplSuffix);
    return ret.toString();
  }
}
