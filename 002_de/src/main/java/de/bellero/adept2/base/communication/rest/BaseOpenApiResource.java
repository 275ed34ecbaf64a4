package de.bellero.adept2.base.communication.rest;

import de.bellero.adept2.model.communication.webservice.ApiLevel;

import io.swagger.v3.jaxrs2.integration.JaxrsOpenApiContext;
import io.swagger.v3.jaxrs2.integration.ServletConfigContextUtils;
import io.swagger.v3.oas.integration.OpenApiContextLocator;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletConfig;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Adds per-request API level and sorting on top of the Swagger resource, and keeps the Application
 * bound to each OpenAPI context in step with the request being served.
 */
public abstract class BaseOpenApiResource extends io.swagger.v3.jaxrs2.integration.resources.BaseOpenApiResource {

  /**
   * The API level of the generated OpenAPI document.
   */
  public static final String API_LEVEL_PARAM = "apiLevel";
  /**
   * The behaviour to yield a sorted OpenAPI file.
   */
  public static final String SORTED = "sorted";

  /**
   * Last Application pushed into each OpenAPI context, keyed by context id; guarded by the class
   * lock of resetAppInContext, so touch it only from there.
   */
  protected static final Map<String, Application> lastApp = new HashMap<>();

  /**
   * Sets the requested API level and sorting for the current thread and creates the OpenAPI document.
   */
  @Override
  protected Response getOpenApi(HttpHeaders headers, ServletConfig config, Application app, UriInfo uriInfo, String type) throws Exception {
    Map<String, Object> props = app.getProperties();
    // Both ThreadLocals are put into the resource config by RestServiceExport.getInitParams; an
    // application without them fails here with a NullPointerException.
    ThreadLocal<Integer> reqApiLevel = (ThreadLocal<Integer>) props.get(OpenApiVariables.RC_REQUESTED_API_LEVEL);
    ThreadLocal<Boolean> sorted = (ThreadLocal<Boolean>) props.get(OpenApiVariables.RC_REQUESTED_SORTED);
    MultivaluedMap<String, String> qParams = uriInfo.getQueryParameters();
    Integer apiLevel = null;
    // if a client wants a special API level, use it; otherwise use the service's interface default (i.e. don't set anything)
    apiLevel = Optional.ofNullable(qParams.getFirst(API_LEVEL_PARAM)).map( s -> ApiLevel.Level.fromString(s)).map(l -> l.intValue()).orElse(null);
    if (null != apiLevel) {
      // Left unset when no level is requested, so the reader falls back to the interface default
      // level.
      reqApiLevel.set(apiLevel);
    }
    // Presence alone turns sorting on: "?sorted" and "?sorted=false" both yield true.
    sorted.set(Optional.ofNullable(qParams.getFirst(SORTED)).map(s -> Boolean.TRUE).orElse(Boolean.FALSE));
    // The ThreadLocals must be cleared in finally because servlet threads are pooled; a leftover
    // value would leak into the next request served on that thread.
    try {
      resetAppInContext(config, app);
      return super.getOpenApi(headers, config, app, uriInfo, type);
    } finally {
      if (null != apiLevel) {
        reqApiLevel.remove();
      }
      sorted.remove();
    }
  }

  /**
   * In case of resetting the <code>javax.ws.rs.core.Application</code> of the <code>io.swagger.v3.oas.integration.api.OpenAPIConfiguration</code>,
   * the whole generated OpenAPI document is deleted, i.e. it will be re-created afterwards.<br>
   * For that, we have to synchronise this method over <b>all</b> instances because the documents (of the different API endpoints of our services) have
   * an own document, but they all are stored in the same configuration. So it can influence other document computations.
   *
   * @param config
   *     The servlet configuration.
   * @param app
   *     The application to reset.
   */
  protected static synchronized void resetAppInContext(ServletConfig config, Application app) {
    // The context id may be null; then only the map entry is updated and no context is touched.
    final String contextId = ServletConfigContextUtils.getContextIdFromServletConfig(config);
    // use reference comparison for equality check to avoid bad usage by other instances
    if (lastApp.get(contextId) != app) {
      lastApp.put(contextId, app);

      Optional.ofNullable(contextId)
        .map(OpenApiContextLocator.getInstance()::getOpenApiContext)
        .filter(c -> c instanceof JaxrsOpenApiContext)
        .map(c -> (JaxrsOpenApiContext) c)
        .ifPresent(c -> c.app(app));
    }
  }

}
