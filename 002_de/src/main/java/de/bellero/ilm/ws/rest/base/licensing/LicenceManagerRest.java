/*
 * Exposes the licence manager as a root REST resource. The base class calls getVersion and
 * createWebService; VERSION also feeds the OpenAPI info. createWebService wraps the LicenceManager
 * and its service metadata in a LicenceManagerWebService. The single GET /licence operation reads
 * the session token from the current request, converts it through the session management
 * Transformation, and returns the licence information reported by the web service.
 */
package de.bellero.ilm.ws.rest.base.licensing;

import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.model.common.LicenceInformation;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.licensing.LicenceManagerWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.rest.base.service.AbstractRootResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The ILM's LicenceManager REST Web service.
 */
@OpenAPIDefinition(
    info = @Info(
        version = LicenceManagerRest.VERSION,
        title = "{servletName}/LicenceManager"))
@Resource("LicenceManager")
@Path("/")
public class LicenceManagerRest
    extends
      AbstractRootResource<LicenceManager, LicenceManagerWebService> {


  /** Current version. */
  public static final String VERSION = "2.0.0";


  @Override
  protected String getVersion() {
    // Returns the same constant that the OpenAPI annotation uses, so the runtime version and the
    // documented version cannot drift apart.
    return VERSION;
  }


  @Override
  protected LicenceManagerWebService createWebService(LicenceManager serv, ServiceMetaData smd) {
    // Called by the base class, not by this resource directly; getWebService later returns the
    // service built here.
    return new LicenceManagerWebService(serv, smd);
  }


  /*** LicenceManager method *******************************************************************************************/


  /**
   * Returns the licence information.
   *
   * @param ctxt injected application, unused
   * @return licence information
   */
  @GET
  @Path("/licence")
  @SessionHeader
  @OperationResponse(
      statusCode = 400,
      value = ParameterException.class,
      description = "Caused by invalid header data for deserialising session token.")
  @NotNull
  @Valid
  public LicenceInformation getLicenceInformation(@Context Application ctxt) {
    // The session token comes from the request headers through getRequestHandler, not from the
    // injected Application, which is left unused.
    try {
      return getWebService().getLicenceInformation(
          Transformation.fromRest(getRequestHandler()));
    } catch (ParameterException pe) {
      // A ParameterException means the header data for the session token could not be
      // deserialised. It is first adapted by adaptSessionTokenParam and then sent back as 400 Bad
      // Request instead of surfacing as a server error.
      throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(pe),
          Response.Status.BAD_REQUEST);
    }
  }
}
