/*
 * Exports services in two phases under hierarchical instance names. prepareServiceExport reserves
 * the name in exportedServices with a placeholder triple, a URI with null interface and service,
 * and records URI to name in preparedServices. exportService then swaps the placeholder for the
 * real triple and forgets the prepared URI. The lookups resolve a URI to its instance name through
 * the factory and skip placeholders, so a prepared but unexported service counts as not
 * registered. Both maps are concurrent, and the reservation uses putIfAbsent so only one caller
 * inserts a placeholder for a name.
 */
package de.bellero.adept2.base.communication.defaultimplementation;

import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

public class DefaultADEPT2ServiceExport implements ADEPT2ServiceExport {

  protected final Logger logger;

  protected final CommunicationService<?, ?, ?, ?> communicationService;

  protected final ADEPT2RemoteObjectIdentifierFactory roiFactory;

  protected final Random random;

  /**
   * Prepared URI mapped to its hierarchical name, filled only between preparation and export.
   */
  protected final Map<URI, String> preparedServices;

  /**
   * Hierarchical name mapped to the URI, interface and service, where a null interface and null
   * service mark a placeholder.
   */
  protected final ConcurrentMap<String, Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service>> exportedServices;

  public DefaultADEPT2ServiceExport(CommunicationService<?, ?, ?, ?> commService,
      ADEPT2RemoteObjectIdentifierFactory roiFactory, LogService logService) {
    
    if (null != logService) {
      logger = logService.getClassSpecificJulLogger(getClass());
    } else {
      logger = LoggerTools.getLogger(this);
    }

    this.communicationService = commService;
    this.roiFactory = ArgChecks.notNull(roiFactory, "roiFactory");
    this.random = new Random();
    this.preparedServices = new ConcurrentHashMap<>();
    this.exportedServices = new ConcurrentHashMap<>();
  }

  @Override
  public URI prepareServiceExport(String serviceType, String simpleServiceName,
    Class<? extends ADEPT2Service> serviceInterface)
    throws AbortServiceException {

    boolean successful = false;
    Pair<String, Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service>> preparing;
    // unique is false, so the URI carries no random fragment and equals the factory's URI.
    preparing = getPreparing(serviceType, simpleServiceName, false);
    String hierName = preparing.getFirst();
    URI ret = preparing.getSecond().getFirst();
    Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service> t;
    // Returns null only when this call reserved the name, otherwise the existing placeholder or
    // exported triple.
    t = this.exportedServices.putIfAbsent(hierName, preparing.getSecond());
    
    try {
      if (null != t && isPreparing(t)) {
        String msg
          = "Export of service '%s/%s' has already been prepared with '%s'. This preparation will be ignored. However, "
          + "exporting the service twice will fail.";
        msg = String.format(msg, serviceType, simpleServiceName, hierName);
        this.logger.warning(msg);
      }
      else if (null != t) {
        String msg = "Service '%s/%s' has already been exported with '%s'. Aborting preparation.";
        msg = String.format(msg, serviceType, simpleServiceName, hierName);
        throw new AbortServiceException(msg);
      }
      else {
        this.preparedServices.put(ret, hierName);
        successful = true;
      }
    } finally {
      // If an exception escapes after this call inserted the placeholder, the two-argument remove
      // takes back only that placeholder and leaves any other value alone.
      if (null == t && ! successful) {
        this.exportedServices.remove(hierName, preparing.getSecond());
      }
    }

    return ret;
  }

  @Override
  public boolean exportService(URI serviceURI, Class<? extends ADEPT2Service> serviceInterface, ADEPT2Service service)
    throws AbortServiceException {

    // exportService fails unless prepareServiceExport has recorded this URI and it has not been
    // exported or unregistered since.
    String serviceName = this.preparedServices.get(serviceURI);

    if (null == serviceName) {
      String msg = String.format("The service export of service '%s' of type '%s' has not been prepared!",
        serviceURI, serviceInterface);
      throw new AbortServiceException(msg);
    }

    Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service> newT;
    newT = new Triple<>(serviceURI, serviceInterface, service);
    // replace succeeds only if the stored value equals a freshly built placeholder for the same
    // URI. A name that is already exported therefore fails here.
    boolean replaced = this.exportedServices.replace(serviceName, getPreparing(serviceURI), newT);
    if (!replaced) {
      String msg = String.format("There is already a service of type '%s' associated with the serviceURI '%s'!",
        serviceInterface, serviceURI);
      throw new AbortServiceException(msg);
    }
    this.preparedServices.remove(serviceURI);

    return false;
  }

  @Override
  public void unregisterService(URI serviceURI) {
    
    // URIs the factory marks as another host give an empty name, so nothing is removed.
    getServiceInstName(serviceURI).ifPresent(n -> unregisterService(n));
  }
  
  @Override
  public void unregisterService(String serviceName) {

    Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service> t;
    t = this.exportedServices.get(serviceName);
    // Clears the prepared entry as well, so this also cancels a pending preparation.
    if (null != t){
      this.preparedServices.remove(t.getFirst());
      this.exportedServices.remove(serviceName);
    }
  }

  @Override
  public Pair<Class<?>, ADEPT2Service> getService(URI roi) {

    Optional<Pair<Class<?>, ADEPT2Service>> ret;
    
    // URI to local instance name, then to the stored triple; placeholders are filtered out, so a
    // merely prepared service gives null.
    ret = getServiceInstName(roi)
      .map(this.exportedServices::get)
      .filter(t -> ! isPreparing(t))
      .map(t -> new Pair<>(t.getSecond(), t.getThird()) );
    
    return ret.orElse(null);
  }

  @Override
  public boolean isExportPrepared(URI remoteIdentifier) {
    // True only while the URI is prepared and its name still holds a placeholder.
    return Optional.ofNullable(this.preparedServices.get(remoteIdentifier))
      .map(exportedServices::get).filter(this::isPreparing).isPresent();
  }
  
  @Override
  public boolean isRegisteredService(URI serviceUri) {
 
    Boolean ret = getServiceInstName(serviceUri).map(this.exportedServices::get).map(t -> ! isPreparing(t ))
      .orElse(Boolean.FALSE);
    return ret.booleanValue();
  }

  protected Optional<String> getServiceInstName(URI serviceUri){
    // A null pair from the factory or a false host flag gives empty, while a null flag is treated
    // as local.
    return Optional.ofNullable(this.roiFactory.getServiceInstName(serviceUri))
      .filter(p -> null == p.getSecond() || p.getSecond()).map(p -> p.getFirst());
  }
  
  protected Pair<String, Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service>> getPreparing(String servType, 
      String servName, boolean unique) {
    
    Pair<URI, String> ret1 = this.roiFactory.createRemoteObjectIds(servType, servName);
    URI u = ret1.getFirst();
    if(unique){
      // Appends a random long as the URI fragment, for example "#42", so repeated preparations get
      // distinct URIs.
      u = u.resolve(new StringBuilder("#").append(this.random.nextLong()).toString());
    }
        
    Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service> ret2 = getPreparing(u);

    return new Pair<>(ret1.getSecond(), ret2);
  }
  
  protected Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service> getPreparing(URI serviceUri) {
    return new Triple<>(serviceUri, null, null);
  }

  protected boolean isPreparing(Triple<URI, ?, ?> triple) {
    // Both interface and service must be null; an exported triple has at least one of them set.
    return null == triple.getSecond() && null == triple.getThird();
  }
}
