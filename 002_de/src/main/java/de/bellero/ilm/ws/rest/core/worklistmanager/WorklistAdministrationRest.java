/*
 * Exposes worklist administration as JSON REST endpoints. Each endpoint builds a session token
 * from the request handler with the session-management Transformation, passes it to the wrapped
 * WorklistAdministrationWebService, and turns a ParameterException into a 400 response after
 * running it through adaptHeaderData. Incremental worklists are handled in two steps: the first
 * chunk is fetched here and handed to the shared IncAdminWorklistRest, and that same object is
 * returned by the /IncrementalWorklist locator for follow-up requests. WorklistManagerRest creates
 * instances with the handlers and configuration it also uses itself.
 */
package de.bellero.ilm.ws.rest.core.worklistmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.core.worklistmanager.ReconnectionFailedException;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponse.DefaultResponsePlaceholder;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.ilm.model.worklistmodel.IncWorklistData;
import de.bellero.ilm.model.worklistmodel.PredefinedFilter;
import de.bellero.ilm.model.worklistmodel.WorklistItem;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.worklistmanager.WorklistAdministrationWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.model.worklistmodel.ActivityAgent;
import de.bellero.ilm.ws.rest.model.worklistmodel.Assessment;
import de.bellero.ilm.ws.rest.model.worklistmodel.IncAdminWorklistRest;
import de.bellero.ilm.ws.rest.model.worklistmodel.InitialIncAdminWorklistData;
import de.bellero.ilm.ws.rest.model.worklistmodel.Transformation;
import de.bellero.ilm.ws.rest.model.worklistmodel.WorklistsContaining;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The REST-dialect of the WorklistAdministrationWebService.
 *
 */
@Resource("WorklistAdministration")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@ApiLevel(Level.ADVANCED)
public class WorklistAdministrationRest extends AbstractSubResource<WorklistAdministrationWebService> {

  /**
   * Built once in the constructor and shared by the initial-fetch endpoints and by the
   * /IncrementalWorklist sub-resource locator, so both paths work on the same object.
   */
  protected final IncAdminWorklistRest        iawr;

  /**
   * The handlers, config and adapters come from the parent root resource; the exception adapter is
   * reached later through adaptHeaderData.
   */
  public WorklistAdministrationRest(WorklistAdministrationWebService wsp, RequestHandler reqHandler,
      ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
      Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
    super(wsp, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
    // Runs after super so the getters already return the stored handlers, and the incremental
    // resource reuses them. The mapper and exception adapter are passed as method references back
    // into this resource instead of as fixed values. The incremental-worklist web service is
    // obtained from the administration web service, and Transformation::toRest converts model data
    // to REST types.
    this.iawr = new IncAdminWorklistRest(getWebService().getIncWorklistWebService(), getRequestHandler(), getResponseHandler(),
        getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData,
        Transformation::toRest);
  }

  /**
   * Looks up the worklist id of a qualified agent sent as a JSON body, which is why PUT is used
   * rather than GET.
   */
  @PUT
  @Path("/worklist-id")
  @SessionHeader
  @OperationResponse(
      statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
      value = ParameterException.class,
      description = "Caused by invalid header data for deserialising session token."
      )
  public UUID getWorklistId(@NotNull @Valid QualifiedAgent agent) {
    try {
      return getWebService().getWorklistId(
          de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), agent);
    } catch (ParameterException pe) {
      // Only header-related ParameterExceptions are expected here, so the adapted exception is
      // always mapped to 400.
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * Fetches the first chunk of one worklist, selected by path id, with an optional page size and
   * predefined filter.
   */
  @GET
  @Path("/IncrementalWorklist/worklist/{worklistId}")
  @SessionHeader
  @OperationResponses({
      // The 201 code is only documentation for the API model; the status is actually set when iawr
      // processes the result.
      @OperationResponse(
          statusCode = 201,
          value = DefaultResponsePlaceholder.class,
          description = "If the returned incremental worklist data has more data, it will remain on server-side until dropped. If there is no more"
              + "data, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."
          ),
      @OperationResponse(
          statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
          value = ParameterException.class,
          description = "Caused by invalid header data for deserialising session token."
          )
      })
  @Valid
  public InitialIncAdminWorklistData getInternalWorklist(@NotNull @PathParam("worklistId") UUID worklistId,
      @Positive @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count,
      @QueryParam("filter") PredefinedFilter filter) {

    // A missing count query parameter falls back to the configured iterator default, which is what
    // the @Default placeholder documents. An explicit value must pass @Positive, so a count of 0
    // or -1 is rejected by validation.
    if (null == count) count = getServiceResourceConfig().getIteratorDefaultCount();

    try {
      // The fully qualified name is needed because the model InitialIncAdminWorklistData differs
      // from the REST type of the same name that this method returns.
      de.bellero.ilm.model.worklistmodel.@Valid InitialIncAdminWorklistData iiwd = getWebService().getInternalWorklistIncrementally(
          de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), worklistId, count, filter);

      // iawr turns the model result into the REST type and prepares the response, so later chunks
      // are served through the same IncAdminWorklistRest instance.
      return iawr.initIteratorAndRespStatus(iiwd);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * Has no HTTP method annotation, so JAX-RS treats it as a sub-resource locator and dispatches
   * the rest of the path to iawr. The more specific /IncrementalWorklist paths declared on this
   * class are matched ahead of it.
   */
  @Path("/IncrementalWorklist")
  @NotNull
  public IncAdminWorklistRest getIncrementalWorklists() {
    return iawr;
  }

  /**
   * Same flow as getInternalWorklist, but with no worklist id, so the web service call uses only
   * the session, count and filter.
   */
  @GET
  @Path("/IncrementalWorklist/global-worklist")
  @SessionHeader
  @OperationResponses({
      @OperationResponse(
          statusCode = 201,
          value = DefaultResponsePlaceholder.class,
          description = "If the returned incremental worklist data has more data, it will remain on server-side until dropped. If there is no more"
              + "data, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."
          ),
      @OperationResponse(
          statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
          value = ParameterException.class,
          description = "Caused by invalid header data for deserialising session token."
          )
      })
  @Valid
  public InitialIncAdminWorklistData getGlobalWorklist(
      @Positive @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count,
      @QueryParam("filter") PredefinedFilter filter) {

    // Same fallback to the configured iterator default as in getInternalWorklist.
    if (null == count) count = getServiceResourceConfig().getIteratorDefaultCount();

    try {
      de.bellero.ilm.model.worklistmodel.@Valid InitialIncAdminWorklistData iiwd = getWebService().getGlobalWorklistIncrementally(
          de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), count, filter);

      // Shares the iawr instance with the per-worklist endpoint, so both kinds of first chunk
      // continue through /IncrementalWorklist.
      return iawr.initIteratorAndRespStatus(iiwd);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * POST carries the activity reference as a JSON body.
   */
  @POST
  @Path("/containing-worklists")
  @NotNull
  @SessionHeader
  @OperationResponse(
      statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
      value = ParameterException.class,
      description = "Caused by invalid header data for deserialising session token."
      )
  public List<@Valid WorklistsContaining> getWorklistsContaining(@NotNull @Valid EbpInstanceReference activity) {
    try {
      // The web service returns a map, and CollectionTools.transformMapToList converts it into a
      // list of REST WorklistsContaining objects with Transformation::toRest.
      return CollectionTools.transformMapToList(getWebService().getWorklistsContaining(
          de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), activity),
          Transformation::toRest);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * Activity and agent are wrapped in one ActivityAgent body because a request can carry only one
   * entity.
   */
  @POST
  @Path("/on-worklist")
  @NotNull
  @SessionHeader
  @OperationResponse(
      statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
      value = ParameterException.class,
      description = "Caused by invalid header data for deserialising session token."
      )
  public Boolean isOnWorklist(@NotNull @Valid ActivityAgent actAgent) {
    try {
      return getWebService().isOnWorklist(
          de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), actAgent.activity, actAgent.agent);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  @PUT
  @Path("/worklist-item")
  @SessionHeader
  @OperationResponse(
      statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
      value = ParameterException.class,
      description = "Caused by invalid header data for deserialising session token."
      )
  @Valid
  public AdministrativeWorklistItem getWorklistItem(@NotNull @Valid EbpInstanceReference activity) {
    try {
      return getWebService().getWorklistItem(
          de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), activity);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  @PUT
  @Path("/redistribution/sar")
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @SessionHeader
  @OperationResponse(
      statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
      value = ParameterException.class,
      description = "Caused by invalid header data for deserialising session token."
      )
  public void redistributeItemsSar(@NotNull @FormParam("staffAssignmentRule") String staffAssignmentRule) {
    try {
      getWebService().redistributeItems(
          de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), staffAssignmentRule);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * Also form-encoded, and restricted to the EXPERT API level, unlike the other redistribution
   * endpoints.
   */
  @PUT
  @Path("/redistribution/regexp")
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @SessionHeader
  @ApiLevel(Level.EXPERT)
  @OperationResponse(
      statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
      value = ParameterException.class,
      description = "Caused by invalid header data for deserialising session token."
      )
  public void redistributeItemsRegExp(@NotNull @FormParam("regularExpression") String regExp) {
    try {
      getWebService().redistributeItemsRegExp(
          de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), regExp);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * Takes the item ids as a JSON set, so duplicates in the request body collapse before the web
   * service sees them.
   */
  @PUT
  @Path("/redistribution/items")
  @SessionHeader
  @OperationResponse(
      statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
      value = ParameterException.class,
      description = "Caused by invalid header data for deserialising session token."
      )
  public void redistributeItems(@NotNull Set<UUID> itemIds) {
    try {
      getWebService().redistributeItems(
          de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), itemIds);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * The only endpoint that maps IllegalArgumentException to 400 as well; both exception types go
   * through adaptHeaderData.
   */
  @DELETE
  @Path("/{worklistId}")
  @SessionHeader
  @ApiLevel(Level.EXPERT)
  @OperationResponse(
      statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
      value = { ParameterException.class, IllegalArgumentException.class },
      description = "ParameterException is caused by invalid header data for deserialising session token."
      )
  @NotNull
  public Boolean removeInternalWorklist(@NotNull @PathParam("worklistId") UUID worklistId) {
    try {
      return getWebService().removeInternalWorklist(
          de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), worklistId);
    } catch (ParameterException | IllegalArgumentException pe) {
      // Same handling of both exceptions
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * Has two separate failure mappings: session problems become 400 and a failed reconnection
   * becomes 500.
   */
  @PUT
  @Path("/executionmanager-reconnect")
  @SessionHeader
  @ApiLevel(Level.FULL)
  @OperationResponses({
      @OperationResponse(
          statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
          value = ParameterException.class,
          description = "Caused by invalid header data for deserialising session token."
          ),
      @OperationResponse(
          statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR,
          value = ReconnectionFailedException.class
          )
      })
  public void reconnectToExecutionManager() {
    try {
      getWebService().reconnectToExecutionManager(
          de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()));
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    } catch (ReconnectionFailedException rfe) {
      // Not passed through adaptHeaderData, since this failure has nothing to do with session
      // header data.
      throw getExceptionHandler().wrapExpectedException(rfe, Response.Status.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * The REST Assessment list is converted to model form with the worklist Transformation, not the
   * session-management one used for the token.
   */
  @Deprecated
  @PUT
  @Path("/reassessment")
  @SessionHeader
  @ApiLevel(Level.EXPERT)
  @OperationResponse(
      statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
      value = ParameterException.class,
      description = "Caused by invalid header data for deserialising session token."
      )
  public void reassess(@NotNull @Valid List<Assessment> reassessment) {
    try {
      getWebService().reassess(
          de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()),
          Transformation.fromRest(reassessment));
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * Empty endpoint that only exposes the parameter type in the API model.
   */
  @POST
  @Path("/wi/model-types")
  public void addWorklistItemToModel(WorklistItem wi) {
  }

  /**
   * Empty endpoint that only exposes the parameter type in the API model.
   */
  @POST
  @Path("/iwd/model-types")
  public void addIncWorklistDataToModel(IncWorklistData iwd) {
  }

}
