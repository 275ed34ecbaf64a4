/*
 * Exports ADEPT2 services as REST web apps. For each service, prepareExport instantiates the named
 * ServiceResource class and builds a Jersey ResourceConfig with filters, exception mappers,
 * optional logging, compression and validation, and JSON providers. It wraps the config in a
 * ServletContainer and deploys it under the web app prefix plus the service's hierarchical
 * instance name. export then connects the resource to the service implementation, and
 * unregisterService undeploys the web app and disconnects the resource. OpenAPI settings reach the
 * swagger integration as servlet init parameters and as ResourceConfig properties, which
 * BaseOpenApiResource reads back per request.
 */
package de.bellero.adept2.base.communication.rest;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.rest.handling.ExceptionLogger;
import de.bellero.adept2.base.communication.rest.handling.RequestHandlerFilter;
import de.bellero.adept2.base.communication.rest.handling.ResponseHandlerFilter;
import de.bellero.adept2.base.communication.rest.validation.ValidationConfigurationContextResolver;
import de.bellero.adept2.base.communication.webservice.AbstractWsServiceExport;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.servletcontainer.DynamicServlet;
import de.bellero.adept2.base.servletcontainer.DynamicServletWrapper;
import de.bellero.adept2.base.servletcontainer.ServletDeploymentException;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.util.types.Pair;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.servlet.http.HttpServlet;

import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.message.DeflateEncoder;
import org.glassfish.jersey.message.GZipEncoder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.server.filter.EncodingFilter;
import org.glassfish.jersey.server.monitoring.ApplicationEventListener;
import org.glassfish.jersey.server.monitoring.RequestEventListener;
import org.glassfish.jersey.server.validation.ValidationFeature;
import org.glassfish.jersey.servlet.ServletContainer;

public class RestServiceExport extends AbstractWsServiceExport<Pair<ServiceResource, String>> {

  protected final URL webAppBaseUrl;
  /**
   * Controls request logging in createServlet. Negative disables it, zero logs headers only, and a
   * positive value logs payload text up to that entity size.
   */
  protected final int logEntitySize;
  protected final boolean enableGzip;
  /**
   * When null, bean validation is not registered at all.
   */
  protected final Locale validationLocale;
  /**
   * Passed to ServiceResource.init. Its iterator defaults also become OpenAPI default value
   * replacements.
   */
  protected final ServiceResourceConfig srConf;

  /**
   * Null until getObjectMapper first runs. Access is guarded by that synchronized method.
   */
  protected ObjectMapper objectMapper;

  public RestServiceExport(Supplier<SessionFactory> sfSupplier,
                           URI[] serviceUris,
                           ServiceAccess serviceAccess,
                           String webAppPrefix,
                           ServletService servletService,
                           URL javadocServUrl,
                           String wsClassPrefix,
                           int logEntitySize,
                           boolean enableGzip,
                           Locale validationLocale,
                           ServiceResourceConfig srConf,
                           ADEPT2RemoteObjectIdentifierFactory roiFactory,
                           LogService logService) throws AbortServiceException {
    // Passes "Rest" as the fixed communication type to the shared web service export base.
    super(sfSupplier, serviceUris, serviceAccess, webAppPrefix, servletService, javadocServUrl, wsClassPrefix, "Rest", roiFactory, logService);
    try {
      // A malformed combination aborts construction, so a constructed instance always has a
      // non-null base URL.
      this.webAppBaseUrl = new URL(servletService.getBaseURL(), webAppPrefix);
    } catch (MalformedURLException mue) {
      String msg = "Cannot create web app base URL consisting of base URL of servlet '%s' and the prefix for web app '%s'. Please check whether the web app name prefix is not valid.";
      msg = String.format(msg, servletService.getBaseURL(), webAppPrefix);
      throw new AbortServiceException(msg, mue);
    }
    // Only Integer.MAX_VALUE itself is lowered, to MAX_VALUE - 1. Negative values pass through
    // unchanged and later disable logging.
    this.logEntitySize = Math.min(logEntitySize, Integer.MAX_VALUE -1 );
    this.enableGzip = enableGzip;
    this.validationLocale = validationLocale;
    this.srConf = srConf;
  }

  /**
   * Deploys the REST service implementation as servlet at the servlet container.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected Pair<URI, Pair<ServiceResource, String>> prepareExport(String servType, String simpleName, Class<? extends ADEPT2Service> servIface, String wsImplName) throws ClassNotFoundException, AbortServiceException {
    // A ClassNotFoundException for an unknown name propagates to the caller unwrapped.
    Class<? extends ServiceResource> wsImplClass = (Class<? extends ServiceResource>) Class.forName(wsImplName);
    ServiceResource serviceResource;
    try {
      // Requires an accessible no-argument constructor. Instantiation or access failures are
      // turned into AbortServiceException with the service's hierarchical name.
      serviceResource = wsImplClass.newInstance();
    } catch (InstantiationException | IllegalAccessException ie) {
      String msg = "Cannot find the class '%s' as REST service resource for the service '%s' ('%s').";
      msg = String.format(msg, wsImplName, serviceAccess.getHierarchicalInstanceName(servType, simpleName), servIface.getCanonicalName());
      throw new AbortServiceException(msg, ie);
    }

    // Deploys the servlet before the service is connected. The returned web app name is what
    // unregisterService later needs to undeploy it.
    Pair<URI, String> webApp = deployWebApp(servType, simpleName, serviceResource);
    if (logger.isLoggable(Level.INFO)) {
      String msg = "Successfully deployed REST web service servlet for service '/%s/%s', interface '%s' using web service class '%s'. The service URI is '%s'.";
      msg = String.format(msg, servType, simpleName, servIface.getName(), wsImplName, webApp.getFirst());
      logger.info(msg);
    }

    // The outer first element is the service URI. The inner pair, resource plus web app name, has
    // the shape that export and unregisterService receive.
    return new Pair<>(webApp.getFirst(), new Pair<>(serviceResource, webApp.getSecond()));
  }


  /**
   *
   * @see de.bellero.adept2.base.communication.webservice.AbstractWsServiceExport#export(java.net.URI, java.lang.Class, de.bellero.adept2.base.service.ADEPT2Service, de.bellero.adept2.util.types.Pair)
   */
  @Override
  protected void export(URI serviceUri, Class<? extends ADEPT2Service> serviceInterface, ADEPT2Service service, Pair<ServiceResource, String> resPair) throws AbortServiceException {
    // Passes a method reference rather than a mapper, so the shared ObjectMapper is only built
    // when a resource first asks for it.
    resPair.getFirst().exportService(service, sfSupplier, serviceUris, webAppBaseUrl, serviceAccess, this::getObjectMapper);
  }

  @Override
  protected void unregisterService(Pair<ServiceResource, String> resPair) {
    try {
      // The same web app name is passed for both arguments. A deployment failure is only logged,
      // so the resource below is still disconnected.
      servletService.undeployWebApp(resPair.getSecond(), resPair.getSecond());
    } catch (ServletDeploymentException sde) {
      String msg = "Problems undeploying REST web service servlet '%s'. Continuing to unregister service resource. Redeployment of the servlet when reexporting the REST web service could fail too.";
      msg = String.format(msg, resPair.getSecond());
      logger.warning(msg);
    }
    resPair.getFirst().unregisterService();
  }

  protected Pair<URI, String> deployWebApp(String serviceType, String simpleServiceName, ServiceResource serviceResource) throws AbortServiceException {
    // The web app name is a plain concatenation with no separator. For example, prefix p and name
    // svc give psvc.
    String serviceName = serviceAccess.getHierarchicalInstanceName(serviceType, simpleServiceName);
    String webAppName = String.format("%s%s", webAppPrefix, serviceName);
    if (logger.isLoggable(Level.FINER)) {
      String msg = "About to deploy servlet for REST web service for service '/%s/%s' with the the ServiceResource '%s' ('%s').";
      msg = String.format(msg, serviceType, simpleServiceName, serviceResource, serviceResource.getClass().getName());
      logger.finer(msg);
    }
    Pair<HttpServlet, ResourceConfig> pair = createServlet(serviceResource);
    HttpServlet restServlet = pair.getFirst();
    // Wraps the Jersey servlet under the web app name so the servlet service can deploy it.
    DynamicServlet servlet = new DynamicServletWrapper(webAppName, restServlet);

    // Also sets the OpenAPI properties on the ResourceConfig, which happens before the servlet is
    // deployed.
    Map<String, String> params = getInitParams(serviceResource.getClass().getName(), pair.getSecond());
    URL servUrl;
    try {
      servUrl = servletService.deployWebApp(webAppName, null, servlet, params, null, "/*", true);
    } catch (ServletDeploymentException sde) {
      String msg = "Could not deploy the servlet for the rest communication service.";
      throw new AbortServiceException(msg, sde);
    }

    URI serviceUri;
    try {
      // A URL that is not a valid URI, for example one built from an unusual instance name, aborts
      // the export.
      serviceUri = servUrl.toURI();
    } catch (URISyntaxException use) {
      String msg = "Transformation of the URL '%s' of the deployed web service servlet to a URI failed. This can be a problem of the servlet configuration or the service instance name.";
      msg = String.format(msg, servUrl);
      throw new AbortServiceException(msg, use);
    }
    return new Pair<>(serviceUri, webAppName);
  }

  protected Pair<HttpServlet, ResourceConfig> createServlet(ServiceResource serviceResource) {
    // The two OpenAPI resources are registered as classes, next to the service resource instance
    // registered below.
    ResourceConfig resourceConfig = new ResourceConfig(OpenApiResource.class, AcceptHeaderOpenApiResource.class);
    resourceConfig.register(serviceResource);

    ResponseHandler respHandler = new ResponseHandlerFilter();
    // The response and request handlers are registered with explicit priorities 3000 and 3100,
    // which fix their place among other prioritised providers.
    resourceConfig.register(respHandler, 3000);

    RequestHandler reqHandler = new RequestHandlerFilter();
    resourceConfig.register(reqHandler, 3100);

    // init service/create exception handler
    ExceptionHandler excpHandler = serviceResource.init(reqHandler, respHandler, srConf);

    // Both mappers share the handler returned by init and answer with status 500 and the wrapped
    // exception as entity. They are bound to explicit contracts because ResponseErrorMapper
    // implements both interfaces.
    resourceConfig.register(new ExceptionMapper(excpHandler), javax.ws.rs.ext.ExceptionMapper.class);
    resourceConfig.register(new ResponseErrorMapper(excpHandler), org.glassfish.jersey.server.spi.ResponseErrorMapper.class);

    // Registered as both an application and a request event listener so it sees exceptions during
    // request processing.
    resourceConfig.register(new ExceptionLogger(excpHandler, logService), ApplicationEventListener.class, RequestEventListener.class);

    // Maps logEntitySize to a verbosity. For example, -1 gives no LoggingFeature, 0 gives
    // HEADERS_ONLY and 512 gives PAYLOAD_TEXT with a 512 entity limit, all logged at FINE through
    // this class's logger.
    LoggingFeature.Verbosity verb = null;
    if (0 <= logEntitySize) {
      verb = LoggingFeature.Verbosity.HEADERS_ONLY;
      if (0 < logEntitySize) {
        verb = LoggingFeature.Verbosity.PAYLOAD_TEXT;
      }
      resourceConfig.register(new LoggingFeature(logger, Level.FINE, verb, logEntitySize));
    }

    if (enableGzip) {
      EncodingFilter.enableFor(resourceConfig, GZipEncoder.class, DeflateEncoder.class);
    }

    // The locale is passed as a config property, where the registered context resolver can pick it
    // up.
    if (null != validationLocale) {
      resourceConfig.register(new ValidationFeature());
      resourceConfig.register(ValidationConfigurationContextResolver.class);
      resourceConfig.property("ValidationLocale", validationLocale);
    }

    JacksonJaxbJsonProvider jsonProvider = new JacksonJaxbJsonProvider();
    jsonProvider.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    jsonProvider.disable(SerializationFeature.WRITE_DURATIONS_AS_TIMESTAMPS);
    resourceConfig.register(jsonProvider);
    // Fetches the provider's own mapper to add java.time support. The same instance then backs the
    // String and byte array providers. It is separate from the mapper built in getObjectMapper,
    // which also ignores unknown properties.
    ObjectMapper mapper = jsonProvider.locateMapper(null, null);
    mapper.registerModule(new JavaTimeModule());
    resourceConfig.register(new StringProvider(mapper));
    resourceConfig.register(new ByteArrayProvider(mapper));

    // Turns off WADL generation. It also makes Jersey set the error status instead of calling
    // sendError, so the mapped entity is kept, and makes response processing errors go through the
    // ResponseErrorMapper.
    resourceConfig.property(ServerProperties.WADL_FEATURE_DISABLE, Boolean.TRUE);
    resourceConfig.property(ServerProperties.RESPONSE_SET_STATUS_OVER_SEND_ERROR, Boolean.TRUE);
    resourceConfig.property(ServerProperties.PROCESSING_RESPONSE_ERRORS_ENABLED, Boolean.TRUE);
    resourceConfig.property("jersey.config.beanValidation.enableOutputValidationErrorEntity.server", Boolean.TRUE);

    if (logger.isLoggable(Level.FINER)) {
      String msg = "Created resource config for REST web service with ServiceResource '%s' ('%s'). Validation locale is '%s', logging is %s.";
      msg = String.format(msg, serviceResource, serviceResource.getClass().getName(), validationLocale, (null == verb)? "disabled" : verb.name());
      logger.finer(msg);
    }

    // The config is returned too, so getInitParams can add properties to it before deployment.
    return new Pair<>(new ServletContainer(resourceConfig), resourceConfig);
  }

  /**
   * Returns the servlet init parameters for OpenAPI and sets the OpenAPI related properties of the resource config.
   *
   * @return The servlet init parameters for OpenAPI.
   */
  protected Map<String, String> getInitParams(String wsImplName, ResourceConfig rc) {
    // Tells the swagger integration to read only the service resource class and to use the reader
    // and filter classes named below.
    Map<String, String> params = new HashMap<>(4);
    params.put("openApi.configuration.prettyPrint", Boolean.TRUE.toString());
    // resource classes to read
    params.put("openApi.configuration.resourceClasses", wsImplName);

    params.put("openApi.configuration.readerClass", "de.bellero.ilm.ws.rest.base.service.openapi.OpenApiReader");
    params.put("openApi.configuration.cacheTTL", Long.toString(0L));
    String javadocServletUrl = javadocServUrl.toString();
    if (!javadocServletUrl.endsWith("/")) {
      javadocServletUrl = javadocServletUrl + "/";
    }
    // Each config gets its own ThreadLocals. BaseOpenApiResource.getOpenApi sets them per request
    // and removes them in its finally block.
    rc.property(OpenApiVariables.RC_REQUESTED_API_LEVEL, new ThreadLocal<Integer>());
    rc.property(OpenApiVariables.RC_REQUESTED_SORTED, new ThreadLocal<Boolean>());
    rc.property(OpenApiVariables.RC_JAVADOC_SERVLET_BASE_URL, javadocServletUrl);
    params.put("openApi.configuration.filterClass", "de.bellero.ilm.ws.rest.base.service.openapi.OpenApiFilter");
    // remove trailing slash to create full URL correctly
    javadocServletUrl = javadocServletUrl.substring(0, javadocServletUrl.length() - 1);
    // These static maps are replaced on every call, so all exports see the values of the latest
    // call.
    OpenApiVariables.variousRepl = new HashMap<>(2);
    OpenApiVariables.variousRepl.put(OpenApiVariables.WEB_SERVICE_HOST_NAME, servletService.getBaseURL().getHost());
    OpenApiVariables.variousRepl.put(OpenApiVariables.WEB_SERVICE_SERVLET_NAME, webAppPrefix);
    OpenApiVariables.extDocRepl = new HashMap<>(1);
    OpenApiVariables.extDocRepl.put(OpenApiVariables.JAVADOC_SERVLET_BASE_URL, javadocServletUrl);

    // Per-config replacements for the iterator count and alive time placeholders, stored as
    // decimal strings.
    Map<String, String> map = new HashMap<>(2);
    map.put(OpenApiVariables.ITERATOR_DEFAULT_COUNT, Integer.toString(srConf.getIteratorDefaultCount()));
    map.put(OpenApiVariables.ITERATOR_DEFAULT_ALIVE_TIME, Long.toString(srConf.getIteratorAliveTimeExtension()));
    rc.property(OpenApiVariables.RC_DEF_VALUE_REPL, map);

    if (logger.isLoggable(Level.FINER)) {
      String msg = "Created servlet init parameter for OpenAPI for REST web service '%s'. Base URL of the Javadoc Servlet is '%s'.";
      msg = String.format(msg, wsImplName, javadocServletUrl);
      logger.finer(msg);
    }

    return params;
  }

  /**
   * @return The lazily created {@link ObjectMapper} which is used for the de-/serialisation within the REST services.
   */
  protected synchronized ObjectMapper getObjectMapper() {
    // The mapper is created once per export instance and then reused. Dates and durations are
    // written as text rather than timestamps, unknown properties are ignored, and parsers do not
    // close the underlying source.
    if (null == objectMapper) {
      objectMapper = new ObjectMapper();
      objectMapper.registerModule(new JavaTimeModule());
      objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS).disable(SerializationFeature.WRITE_DURATIONS_AS_TIMESTAMPS)
                  .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
    }
    return objectMapper;
  }
}
