package de.bellero.adept2.base.communication.defaultimplementation;

import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.NameResolution;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Builds URIs for services and callbacks and parses them back. When a logical host is set, the
 * network URI keeps the real host and port, and the logical host:port is put in front of the path.
 */
public class DefaultADEPT2RemoteObjectIdentifierFactory implements ADEPT2RemoteObjectIdentifierFactory {

  private final String schemaIdentifier;

  private long nextCallbackID;

  private final String hostname;

  private final int port;
  
  private final String logHost;
  
  private final int logPort;

  /**
   * The 'local' host name combined with the port; this is the logical host and port
   * in case a logical host is set.
   */
  private final String hostCombined;
  
  protected final Logger logger;
  protected final NameResolution nameRes;
  
  @Deprecated
  public DefaultADEPT2RemoteObjectIdentifierFactory(String simpleInstanceName, String hostname, int port,
      LogService logService) {
      
    this(simpleInstanceName, hostname, port, null, -1, null, logService);
  }
  
  public DefaultADEPT2RemoteObjectIdentifierFactory(String simpleInstName, String hostname, int port,
    String logHost, int logPort, NameResolution nameRes, LogService logService) {

    this.nextCallbackID = 0;
    this.schemaIdentifier = simpleInstName;
    this.hostname = hostname;
    this.port = port;
    this.logHost = logHost;
    if (null != logHost) {
      // A negative logical port falls back to the real port, and then to 0. For example, logHost
      // "h" with logPort -1 and port 8080 gives logPort 8080.
      if (-1 < logPort) {
        this.logPort = logPort;
      }
      else if (-1 < port){
        this.logPort = port;
      }
      else {
        this.logPort = 0;
      }
      this.hostCombined = ADEPT2RemoteObjectIdentifierFactory.getHostnameCombined(this.logHost, this.logPort);
    }
    else {
      // Without a logical host, logPort is stored but not used for building URIs.
      this.logPort = logPort;
      this.hostCombined = ADEPT2RemoteObjectIdentifierFactory.getHostnameCombined(this.hostname, this.port);
    }
    this.nameRes = nameRes;
    this.logger = logService.getClassSpecificJulLogger(getClass());
  }

  /**
   * Create a triple of URI, hostname and an ID for a (remote) object,
   * depending on the given parameter. The ID for the object may be a 
   * simple name of the object or an general ID string for that object.
   * 
   * @param path    The path part of the resulting URI
   * @param query   The query part of the URI, if any (may be <code>null</code>)
   * @param id      A suffix that will be 'side-wise' added to the resulting triple
   * @param identifierType  A descriptive text of the role of the ID, which is 
   *                  used in the exception text only
   * @return A triple of an URI, an hostname and a general ID string
   */
  protected Triple<URI, String, String> createIdTriple(String path, String query, String id, String identifierType){
    
    // Prefixes the path with the logical host and port. For example, path "/t/i" with logHost "h"
    // and logPort 80 becomes "/h:80/t/i".
    if(null != logHost){
      StringBuilder pathBuilder = new StringBuilder("/");
      pathBuilder.append(this.logHost);
      pathBuilder.append(':').append(this.logPort);
      pathBuilder.append(path);
      path = pathBuilder.toString();
    }
    URI uri;
    try {
      uri = new URI(this.schemaIdentifier, null, this.hostname, this.port, path, query, null);
    }
    catch (URISyntaxException urise) {
      String msg = "Cannot create URI as %s for the host '%s' and port %d, an URISyntaxException occurred.";
      msg = String.format(msg, identifierType, this.hostname, this.port);
      throw new InternalServiceException(msg, urise);
    }
    
    return new Triple<>(uri, this.hostCombined, id);
  }
  
  @Override
  public Pair<URI, String> createRemoteObjectIds(String serviceType, String serviceInstance) {

    String path;
    if(null != nameRes){
      // INFO The domains und IDs are used, with this, an hierarchical name is possible
      path = nameRes.getHierarchicalInstanceName(serviceType, serviceInstance);
    } else {
      // INFO Without a name resolution impl, the name resolution takes place in the pure String format
      path = String.format("/%s/%s", serviceType, serviceInstance);
    }
    
    Triple<URI, String, String> t = createIdTriple(path, null, path, "remote object");
    
    return new Pair<>(t.getFirst(), t.getThird());
  }

  @Override
  public Pair<URI, String> createCallbackIds(Class<?> callbackInterface) {

    String idString = Long.toString(generateCallbackID());
    String path = new StringBuilder("/").append(callbackInterface.getCanonicalName()).toString();
    // The callback ID is the path plus the query, for example "/a.B?7". getCallbackObjectName
    // rebuilds the same form so that lookups in the callback map match.
    String callbackId = new StringBuilder(path).append('?').append(idString).toString();
    
    Triple<URI, String, String> t = createIdTriple(path, idString, callbackId, "callback");
    
    return new Pair<>(t.getFirst(), t.getThird());
  }

  protected String checkUriSchema(URI uri) {
    String ret = null;
    if (null == uri.getScheme() || !this.schemaIdentifier.equals(uri.getScheme())) {
      ret = String.format("The schema of the service URI '%s' is not valid for this communication service.", uri);
    }
    return ret;
  }

  @Override
  public void checkServiceURI(URI serviceURI) {
    String msg = checkUriSchema(serviceURI);
    if (null == msg) {
      String path = serviceURI.getPath();
      // lastIndexOf must be above 1, so "/a" and "//x" are rejected while "/a/b" passes.
      if (!StringTools.hasValue(path) || !path.startsWith("/") || 1 >= path.lastIndexOf("/")) {
        // the path needs to start with a '/', *AND* there must be a second '/'
        msg = String.format("The path '%s' is not a valid format of a hierarchical instance name.", path);
      }
    }
    if (null != msg) {
      this.logger.warning(msg);
      throw new IllegalArgumentException(msg);
    }
  }

  protected void checkCallbackUri(URI callbackUri){
    String msg = checkUriSchema(callbackUri);
    if (null == msg) {
      String path = callbackUri.getPath();
      if (!StringTools.hasValue(path) || !path.startsWith("/")) {
        // the path needs to start with a '/'
        msg = String.format("The path '%s' is not a valid format of a callback object name.", callbackUri);
      }
    }
    if (null == msg) {
      String count = callbackUri.getQuery();
      if (!StringTools.hasValue(count)) {
        // The query part needs to be present
        msg = String.format("The path '%s' is not a valid format of a callback object name.", callbackUri);
      }
      else {
        try {
          // Parsed only to check that the query is numeric; the value itself is not used.
          Long.parseLong(count);
        }
        catch (NumberFormatException nfe) {
          // The query part needs to be a long value
          msg = String.format("The path '%s' is not a valid format of a callback object name.", callbackUri);
        }
      }
    }
    if (null != msg) {
      this.logger.warning(msg);
      throw new IllegalArgumentException(msg);
    }
  }
  
  @Override
  public Pair<String, Boolean> getServiceInstName(URI serviceUri) {
    
    Triple<String, String, Boolean> ret = getRemObjName(serviceUri, this::checkServiceURI);
    return new Pair<>(ret.getFirst(), ret.getThird());
  }

  @Override
  public Pair<String, String> getServiceInstNames(URI serviceUri) {
    
    String name = getRemObjName(serviceUri, this::checkServiceURI).getFirst();
    if (null == this.nameRes) {
      // INFO Without a name resolution impl, the name is split in the pure String format "/type/instance"
      int sep = name.lastIndexOf('/');
      return new Pair<>(name.substring(1, sep), name.substring(sep + 1));
    }
    return this.nameRes.getNames(name);
  }

  @Override
  public Pair<String, Boolean> getCallbackObjectName(URI callbackUri) {
    
    Triple<String, String, Boolean> t = getRemObjName(callbackUri, this::checkCallbackUri);
    String ret = t.getFirst();
    if(null != t.getSecond()){
      ret = new StringBuilder(ret).append('?').append(t.getSecond()).toString();
    }
    
    return new Pair<>(ret, t.getThird());
  }
  
  @Override
  public String getCallbackObjectIface(URI callbackUri) {
    String ret = getRemObjName(callbackUri, this::checkCallbackUri).getFirst();
    return ret.substring(1);
  }
  
  /**
   * Returns a triple of a 'remote object name' (the path without secondary host information),
   * the query and a {@link Boolean} saying whether the host of the URI matches the local
   * (combined) host. The latter is <code>null</code> if a logical host name is configured
   * but the URI has no host information in its path.
   * 
   * @param remObjUri   The URI to examine
   * @param uriCheck  A consumer performing a check on either a localised or the actual URI 
   * @return  The triple of
   *          <ul><li>the remote object name (a path without secondary host (and port) information</li>
   *          <li>the query part (may be <code>null</code> and</li>
   *          <li>the result of the check host comparison (may be <code>null</code>, e.g. no
   *          host information in the path although a logical host name is present</li>
   *          </ul> 
   */
  protected Triple<String, String, Boolean> getRemObjName(URI remObjUri, Consumer<URI> uriCheck){
    
    Boolean hostMatch = null;
    boolean compareHosts = true;
    String path, complPath, remPath, lHost = null;
    int lPort = -1;
    
    // Check if the URI contains host information in the path
    complPath = remObjUri.getPath();
    // Assumes the path is non-null and non-empty. An opaque URI or an empty path throws here,
    // before uriCheck is run.
    path = complPath.substring(1);
    int sep = path.indexOf('/');
    if(0 < sep){ // there is another '/'
      remPath = path.substring(sep);
      path = path.substring(0, sep);
      sep = path.lastIndexOf(':');
      if(0 < sep){
        // The segment is taken as host:port only if it contains a colon after its first character.
        // A segment like "x" or ":80" keeps the full path as the remote name.
        lPort = Integer.parseInt(path.substring(sep + 1)); // may throw an NumberFormatException
        lHost = path.substring(0, sep);
      } else {
        remPath = complPath;
      }
    } else {
      remPath = complPath;
    }
    
    // Build a 'local' URI and try to check this
    URI lUri;
    if(null != lHost){
      try{
        // With a logical host configured, the host and port taken from the path replace the
        // network host and port. Otherwise the network host is kept and only the prefix is
        // stripped.
        if(null != this.logHost){
          lUri = new URI(remObjUri.getScheme(), remObjUri.getUserInfo(), lHost, 
            lPort, remPath, remObjUri.getQuery(), remObjUri.getFragment());
        }
        else {
          lUri = new URI(remObjUri.getScheme(), remObjUri.getUserInfo(), remObjUri.getHost(), 
            remObjUri.getPort(), remPath, remObjUri.getQuery(), remObjUri.getFragment());
        }
      }
      catch(URISyntaxException urise){
        String msg = "Problems creating the logical URI for the (network) URI '%s'. "
          + "Some parts of the new URI are invalid.";
        msg = String.format(msg, remObjUri);
        throw new InternalServiceException(msg, urise);
      }
    }
    else {
      lUri = remObjUri;
      
      if(null != this.logHost){
        // Without a host prefix, the network host cannot be compared with the logical combined
        // host, so hostMatch stays null.
        compareHosts = false;
      }
    }
    
    // Check the URI (as this may be done on server Side, the URI must be named for
    // the local server
    // Perform this check at first to perform a clean failure
    uriCheck.accept(lUri);
  
    // Check the host(s) if set
    if(compareHosts){
      hostMatch = this.hostCombined.equals(
        ADEPT2RemoteObjectIdentifierFactory.getHostnameCombined(lUri.getHost(), lUri.getPort()));
    }
    
    return new Triple<>(remPath, remObjUri.getQuery(), hostMatch);
  }
  
  private synchronized long generateCallbackID() {
    // Starts at 0 and increases for each callback in this factory; synchronized so concurrent
    // exports never get the same ID.
    return this.nextCallbackID++;
  }
}
