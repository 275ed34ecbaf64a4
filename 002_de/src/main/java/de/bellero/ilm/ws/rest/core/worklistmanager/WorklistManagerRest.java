/*
 * Root JAX-RS resource for the worklist manager, mounted at "/". createWebService builds the
 * WorklistManagerWebService and, from its parts, the update, delegation and administration
 * sub-resources, which the three locators return. The sub-resources receive this class's handlers
 * and its adaptSessionTokenParam adapter. Every endpoint here builds a session token from the
 * request handler and maps a ParameterException to 400.
 */
package de.bellero.ilm.ws.rest.core.worklistmanager;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.model.common.SimpleParameter;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.worklistmanager.WorklistManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractRootResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The OpenAPI version is taken from VERSION so the published definition and getVersion stay in
 * step.
 */
@OpenAPIDefinition(info = @Info(version = WorklistManagerRest.VERSION, title = "{servletName}/WorklistManager"))
@Resource("WorklistManager")
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class WorklistManagerRest extends AbstractRootResource<WorklistManager, WorklistManagerWebService> {

  public static final String  VERSION = "4.1.0";

  /**
   * These three fields are assigned only in createWebService, so until that method has run the
   * locators return null.
   */
  private WorklistUpdateManagerRest wum;
  private DelegationManagerRest dm;
  private WorklistAdministrationRest wa;

  @Override
  protected String getVersion() {
    return WorklistManagerRest.VERSION;
  }

  /**
   * Each sub-resource wraps the matching part of the newly built web service and receives
   * adaptSessionTokenParam. WorklistAdministrationRest later calls that adapter as
   * adaptHeaderData.
   */
  @Override
  protected WorklistManagerWebService createWebService(WorklistManager serv, ServiceMetaData smd)
      throws ServiceNotKnownException {
    WorklistManagerWebService ret =new WorklistManagerWebService(serv, smd);
    this.wum = new WorklistUpdateManagerRest(ret.getWorklistUpdateManager(), getRequestHandler(), getResponseHandler(),
        getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
    this.dm = new DelegationManagerRest(ret.getDelegationManager(), getRequestHandler(), getResponseHandler(),
        getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
    this.wa = new WorklistAdministrationRest(ret.getAdministration(), getRequestHandler(), getResponseHandler(),
        getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
    // The sub-resources are created before this return, so the returned service and its
    // sub-resources are set up together.
    return ret;
  }

  /**
   * PUT with no body; the session comes only from the header, and the returned UUID is the result
   * of the logon.
   */
  @PUT
  @Path("/logon")
  @NotNull
  @SessionHeader
  @ApiLevel(Level.PLUS)
  @OperationResponse(
      statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
      value = ParameterException.class,
      description = "Caused by invalid header data for deserialising session token."
      )
  public UUID logon() {
    try {
      return getWebService().logon(Transformation.fromRest(getRequestHandler()));
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(pe), Response.Status.BAD_REQUEST);
    }

  }

  /**
   * Mirrors logon: header-only input with no return value.
   */
  @PUT
  @Path("/logoff")
  @SessionHeader
  @ApiLevel(Level.PLUS)
  @OperationResponse(
      statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
      value = ParameterException.class,
      description = "Caused by invalid header data for deserialising session token."
      )
  public void logoff() {
    try {
      getWebService().logoff(Transformation.fromRest(getRequestHandler()));
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * Reads the configuration of the worklist given by the path id as a map of string keys to string
   * values.
   */
  @GET
  @Path("/{worklistId}/configuration")
  @SessionHeader
  @ApiLevel(Level.EXPERT)
  @OperationResponse(
      statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
      value = ParameterException.class,
      description = "Caused by invalid header data for deserialising session token."
      )
  public Map<String, String> getWorklistConfiguration(@NotNull @PathParam("worklistId") UUID worklistId) {
    try {
      return getWebService().getWorklistConfiguration(Transformation.fromRest(getRequestHandler()), worklistId);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * The replacement configuration map is the JSON body, and worklistId comes from the path.
   */
  @PUT
  @Path("/{worklistId}/configuration")
  @SessionHeader
  @ApiLevel(Level.EXPERT)
  @OperationResponse(
      statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
      value = ParameterException.class,
      description = "Caused by invalid header data for deserialising session token."
      )
  public void setWorklistConfiguration(@NotNull @PathParam("worklistId") UUID worklistId,
      @NotNull Map<String, String> conf) {
    try {
      getWebService().setWorklistConfiguration(Transformation.fromRest(getRequestHandler()), worklistId, conf);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * Sub-resource locator with no HTTP method annotation, so JAX-RS hands the rest of the path to
   * the returned object.
   */
  @Path("/WorklistUpdateManager")
  @NotNull
  public WorklistUpdateManagerRest getWorklistUpdateManager() {
    return wum;
  }

  @Path("/DelegationManager")
  @NotNull
  public DelegationManagerRest getDelegationManager() {
    return dm;
  }

  @Path("/Administration")
  @NotNull
  public WorklistAdministrationRest getAdministration() {
    return wa;
  }

  @GET
  @Path("/org-model-manager")
  @SessionHeader
  @ApiLevel(Level.EXPERT)
  @OperationResponse(
      statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
      value = ParameterException.class,
      description = "Caused by invalid header data for deserialising session token."
      )
  @NotEmpty
  public List<URI> getOrgModelManager(@Context Application unused) {
    try {
      return getWebService().getOrgModelManager(Transformation.fromRest(getRequestHandler()));
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * Empty endpoint that only exposes the parameter type in the API model.
   */
  @POST
  @Path("/sp/model-types")
  public void addSimpleParameterToModel(SimpleParameter sp) {
  }

  /**
   * Empty endpoint that only exposes the parameter and return type in the API model.
   */
  @POST
  @Path("/res/model-types")
  public de.bellero.ilm.model.resourcemodel.Resource addResourceToModel(
      de.bellero.ilm.model.resourcemodel.Resource res) {
    // The method exists only so the Resource type appears in the API model, so nothing is
    // returned.
    return null;
  }

}
