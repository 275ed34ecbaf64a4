/*
 * Exposes a worklist update manager web service as a JSON REST resource. Nearly every endpoint
 * follows the same path: it rebuilds the session from the current request's headers with the
 * session-management Transformation.fromRest, calls the matching web-service method, and turns a
 * ParameterException into a 400 response after passing it through adaptHeaderData. Endpoints that
 * open incremental results call the web service first and then hand the result to one of three
 * sub-resource objects built in the constructor. Those same objects are returned by the
 * sub-resource locators and serve the follow-up requests. The two subscription endpoints build an
 * SSE or REST callback stub and then share one registration method.
 */
package de.bellero.ilm.ws.rest.core.worklistmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.base.sessionmanagement.QaInitialRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.core.worklistmanager.ClientWorklistCallback;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.execution.InputDataContext;
import de.bellero.ilm.model.resourcemodel.ResInstInitialRemoteIteratorData;
import de.bellero.ilm.model.worklistmodel.AbsenceInformation;
import de.bellero.ilm.model.worklistmodel.ClientWorklistItem;
import de.bellero.ilm.model.worklistmodel.InitialIncWorklistUpdateData;
import de.bellero.ilm.model.worklistmodel.PredefinedFilter;
import de.bellero.ilm.model.worklistmodel.WorklistRevision;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.worklistmanager.WorklistUpdateManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.service.openapi.Callback;
import de.bellero.ilm.ws.rest.model.worklistmodel.AbsenceData;
import de.bellero.ilm.ws.rest.model.worklistmodel.ClientWorklistCallbackData;
import de.bellero.ilm.ws.rest.model.worklistmodel.ClientWorklistRestCallbackData;
import de.bellero.ilm.ws.rest.model.worklistmodel.ClientWorklistSseCallbackData;
import de.bellero.ilm.ws.rest.model.worklistmodel.IncClientWorklistRest;
import de.bellero.ilm.ws.rest.model.worklistmodel.IncWorklistUpdateRest;
import de.bellero.ilm.ws.rest.model.worklistmodel.InitialIncClientWorklistData;
import de.bellero.ilm.ws.rest.model.worklistmodel.MailNotificationData;
import de.bellero.ilm.ws.rest.model.worklistmodel.Transformation;
import de.bellero.ilm.ws.rest.model.worklistmodel.WorklistUpdateConfiguration;

import io.swagger.v3.oas.annotations.Operation;

import java.net.HttpURLConnection;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Sub-resource bound to WorklistUpdateManagerWebService; the base class holds the web service and
 * the request, response and exception handlers, config, object mapper supplier and header adapter
 * that every endpoint uses through its getters.
 */
@Resource("WorklistUpdateManager")
@Produces("application/json")
@Consumes("application/json")
public class WorklistUpdateManagerRest
extends AbstractSubResource<WorklistUpdateManagerWebService>
{
  /**
   * Event name for full worklist updates, as given in the OpenAPI description of the SSE
   * registration endpoint.
   */
  public static final String SSE_NAME_WORKLIST_UPDATE = "client-worklist-update";

  /**
   * Event name for update notifications, which the SSE endpoint's description gives for
   * configurations that are notifyOnly.
   */
  public static final String SSE_NAME_WORKLIST_UPDATE_NOTIFICATION = "client-worklist-update-notification";

  /**
   * Created once per instance and shared by both client-worklist creation endpoints and by the
   * /IncrementalWorklist locator.
   */
  protected final IncClientWorklistRest icwr;
  /**
   * Used by getWorklistUpdates and returned by the /IncrementalWorklistUpdate locator.
   */
  protected final IncWorklistUpdateRest iwur;
  /**
   * Used by getPossibleAbsentees and returned by the /PossibleAbsenteeIterator locator.
   */
  protected final PossAbsRemoteIteratorRest qarir;

  public WorklistUpdateManagerRest(WorklistUpdateManagerWebService webService, RequestHandler rh, ResponseHandler resp,
                                   ExceptionHandler eh, ServiceResourceConfig srConf,
                                   Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> hdda)
  {
    // The base constructor must run first because the sub-resources below are built from the
    // getters it fills.
    super(webService, rh, resp, eh, srConf, objectMapper, hdda);
    // Passes method references, not values, for the object mapper and header adapter, so each
    // sub-resource reads them through this instance at call time; this one also gets a converter
    // to REST model types, which the other two do not.
    icwr = new IncClientWorklistRest(getWebService().getIncWorklistWebService(), getRequestHandler(), getResponseHandler(), getExceptionHandler(),
                                     getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData, Transformation::toRest);
    iwur = new IncWorklistUpdateRest(getWebService().getIncWorklistUpdateWebService(), getRequestHandler(), getResponseHandler(), getExceptionHandler(),
                                     getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
    qarir = new PossAbsRemoteIteratorRest(getWebService().getQaRemoteIteratorWebService(), getRequestHandler(), getResponseHandler(), getExceptionHandler(),
                                          getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
  }

  // Client worklists ----- --- --
  @POST @Path("/IncrementalWorklist/client-worklist/{worklistId}")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.PLUS)
  @OperationResponses({
    @OperationResponse(statusCode = 201, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned incremental worklist data has more data, it will remain on server-side until dropped. If there is no more"
      + "data, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
    @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
    })
  @Valid
  public InitialIncClientWorklistData createClientWorklist(@NotNull @PathParam("worklistId") UUID worklistId,
                                                           @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
                                                           @Valid WorklistUpdateConfiguration conf)
  {
    // When the query omits count, the service config's iterator default count is used; for
    // example, a missing count with a configured default of 50 passes 50 to the web service.
    if (null == count)
      count = getServiceResourceConfig().getIteratorDefaultCount();
    try {
      // Fully qualified because the REST class with the same simple name is imported; this is the
      // model object returned by the web service, and the REST shape comes from icwr.
      de.bellero.ilm.model.worklistmodel.InitialIncClientWorklistData iiwd =
        getWebService().createClientWorklistIncrementally(de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), worklistId,
                                                          count, Transformation.fromRest(conf));
      // Registers the result with the incremental worklist sub-resource, which produces the REST
      // response data; the documented responses say 201 when more data stays on the server and 200
      // when none is left.
      return icwr.initIteratorAndRespStatus(iiwd);
    } catch (ParameterException pe) {
      // wrapExpectedException returns the exception rather than throwing it, so the throw is
      // needed; the header adapter runs first because the documented 400 comes from invalid header
      // data in the session token.
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * Same flow as createClientWorklist, but with no worklist id; the web service's logon variant is
   * called with the session, count and converted configuration.
   */
  @POST @Path("/IncrementalWorklist/client-worklist-logon")
  @SessionHeader
  @OperationResponses({
    @OperationResponse(statusCode = 201, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned incremental worklist data has more data, it will remain on server-side until dropped. If there is no more"
      + "data, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
    @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
    })
  @NotNull
  @Valid
  public InitialIncClientWorklistData logonAndCreateClientWorklist(@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
                                                                   @Valid WorklistUpdateConfiguration conf)
  {
    // Null count falls back to the configured iterator default count, as in the other iterator
    // endpoints.
    if (null == count)
      count = getServiceResourceConfig().getIteratorDefaultCount();
    try {
      de.bellero.ilm.model.worklistmodel.InitialIncClientWorklistData iiwd =
        getWebService().logonAndCreateClientWorklistIncrementally(de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), count, Transformation.fromRest(conf));
      // Shares icwr with createClientWorklist, so iterators opened by either endpoint are served
      // under /IncrementalWorklist.
      return icwr.initIteratorAndRespStatus(iiwd);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * Sub-resource locator: it has no HTTP method annotation, so JAX-RS sends the rest of any
   * /IncrementalWorklist request to the shared icwr.
   */
  @Path("/IncrementalWorklist")
  @NotNull
  public IncClientWorklistRest getIncrementalWorklists()
  {
    return icwr;
  }

  /**
   * Retrieve worklist updates iteratively.
   *
   * @param worklistId
   * @param count
   * @param filter
   * @param sinceRevision the revision since which worklist updates are gathered.
   * @return the created incremental iterator
   * @see WorklistRevision
   */
  @POST @Path("/IncrementalWorklistUpdate/update/{worklistId}")
  @SessionHeader
  @OperationResponses({
    @OperationResponse(statusCode = 201, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned incremental worklist update data has "
      + "more data, it will remain on server-side until dropped. If there is no more"
      + "data, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
    @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
    })
  @Valid
  public InitialIncWorklistUpdateData getWorklistUpdates(@NotNull @PathParam("worklistId") UUID worklistId,
                                                         @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
                                                         @QueryParam("filter") PredefinedFilter filter,
                                                         @Valid WorklistRevision sinceRevision)
  {
    // A missing count takes the configured default; a missing filter query stays null and is
    // passed on unchanged.
    if (null == count)
      count = getServiceResourceConfig().getIteratorDefaultCount();
    try {
      // Note the argument order: the revision comes before count here. The filter and revision are
      // model types, so no REST conversion takes place.
      InitialIncWorklistUpdateData iiwud =
        getWebService().getWorklistUpdatesIncrementally(de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), worklistId, sinceRevision, count, filter);
      // The result goes to the update sub-resource, not icwr, so follow-up pages are read under
      // /IncrementalWorklistUpdate.
      return iwur.initIteratorAndRespStatus(iiwud);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * Locator for follow-up requests on update iterators opened by getWorklistUpdates.
   */
  @Path("/IncrementalWorklistUpdate")
  @NotNull
  public IncWorklistUpdateRest getIncrementalWorklistUpdates()
  {
    return iwur;
  }

  /**
   * Registration through server-sent events; the client must already be connected through /sse,
   * per the operation description. Unlike the REST-callback variant, it does not set the response
   * status.
   */
  @POST @Path("/client-worklist-subscription/sse")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.ADVANCED)
  @OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = ParameterException.class,
                     description = "Caused by invalid header data for deserialising session token.")
  @Operation(description = "You have to be registered to receive events via operation /sse. "
    + "The events sent via SSE are JSON encoded WorklistUpdateNotification or WorklistUpdate "
    + "depending on whether the designated WorklistUpdateConfiguration is notifyOnly. "
    + "Event names will be '" + SSE_NAME_WORKLIST_UPDATE_NOTIFICATION + "' resp. '" + SSE_NAME_WORKLIST_UPDATE + "'.")
  public void registerClientWorklistSse(@NotNull @Valid ClientWorklistSseCallbackData callback)
  {
    // The stub joins the client worklist id and the SSE connector from the body with the config's
    // SSE handler, so updates are pushed to that client's connection; it logs through the web
    // service's log service.
    ClientWorklistSseStub stub = new ClientWorklistSseStub(callback.clientWorklistId, // The own ClientWorklist's id
                                                           callback.sseConn,        // The sse connector
                                                           getServiceResourceConfig().getSseHandler(), // The sse handler
                                                           this::getObjectMapper,
                                                           getWebService().getLogService()); // The log
    // Shares the registration step with the REST-callback variant, so both map parameter errors
    // the same way.
    registerClientWorklist(callback.id, callback.clientWorklistId, callback.agent, callback.wuConf, callback.revision, stub);
  }

  @POST @Path("/client-worklist-subscription/callback")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.FULL)
  @OperationResponses({
    @OperationResponse(statusCode = 201, replacesDefault = true, value = OperationResponse.DefaultResponsePlaceholder.class, description = "default response"),
    @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
    })
  public void registerClientWorklistCallback(@NotNull @Valid @Callback(callbackUrlExpression = "{$request.body#/worklistCallback}",
                                                                       iFace = ClientWorklistRest.class) ClientWorklistRestCallbackData callback)
  {
    // The status is set to CREATED before registration; this matches the documented 201, which
    // replaces the default response. A parameter failure is thrown instead.
    getResponseHandler().setCurrentStatus(Response.Status.CREATED, null);
    // The REST stub targets the worklistCallback URL from the body; the @Callback annotation reads
    // that same body field to describe the callback interface in OpenAPI.
    ClientWorklistRestStub callbackStub = new ClientWorklistRestStub(callback.clientWorklistId, callback.worklistCallback, this::getObjectMapper,
                                                                     getWebService().getLogService());
    registerClientWorklist(callback.id, callback.clientWorklistId, callback.agent, callback.wuConf, callback.revision, callbackStub);
  }

  /**
   * Shared by both registration endpoints. Only the update configuration is converted to the model
   * form; the id, agent, revision and stub go to the web service as given. The stub is passed as a
   * ClientWorklistCallback, the interface both stub kinds are handed in as.
   */
  protected void registerClientWorklist(UUID id, Long clientWorklistId, QualifiedAgent agent, WorklistUpdateConfiguration wuConf, WorklistRevision revision, ClientWorklistCallback callbackStub)
  {
    try {
      // The session is rebuilt from the current request's headers here, so this method must run
      // within a request.
      getWebService().addUpdateableClientWorklist(de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), id, clientWorklistId, agent, Transformation.fromRest(wuConf), revision, callbackStub);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * Removes a registration by worklist id and client worklist id; it is a POST on a separate
   * unsubscription path rather than a DELETE.
   */
  @POST @Path("/client-worklist-unsubscription/{worklistId}/{clientWorklistId}")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.ADVANCED)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  public void unregisterClientWorklistCallback(@NotNull @PathParam("worklistId") UUID worklistId,
                                               @NotNull @PathParam("clientWorklistId") Long clientWorklistId)
  {
    try {
      // A ParameterException from the session rebuild or from the service call gets the same 400
      // mapping.
      getWebService().removeUpdateableClientWorklist(de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), worklistId, clientWorklistId);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * A read-only check exposed as POST; it returns the web service's Boolean unchanged.
   */
  @POST @Path("/client-worklist-subscription/{worklistId}/{clientWorklistId}")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.EXPERT)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  @NotNull
  public Boolean isRegisteredForUpdates(@NotNull @PathParam("worklistId") UUID worklistId,
                                        @NotNull @PathParam("clientWorklistId") Long clientWorklistId)
  {
    try {
      return getWebService().isRegisteredForUpdates(de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), worklistId, clientWorklistId);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  // WorklistItem ----- --- --
  /**
   * Rejects the designated WorklistItem.
   *
   * @param worklistId The worklist's id from which the current agent wants to reject the designated worklistItem.
   * @param itemId The reference to the item that is supposed to be rejected.
   */
  @POST @Path("/{worklistId}/{itemId}/rejection")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.EXPERT)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  public void rejectWorklistItem(@NotNull @PathParam("worklistId") UUID worklistId,
                                 @NotNull @PathParam("itemId") UUID itemId)
  {
    try {
      // The worklist id and item id come straight from the path; the web service decides what
      // rejection does.
      getWebService().rejectWorklistItem(de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), worklistId, itemId);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * The whole ClientWorklistItem body is validated and passed to the web service, and its Boolean
   * result is returned as is.
   */
  @PUT @Path("/individual-settings")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.PLUS)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  @NotNull
  public Boolean updateIndividualSettings(@NotNull @Valid ClientWorklistItem cwi)
  {
    try {
      return getWebService().updateIndividualSettings(de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), cwi);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  @GET @Path("/{itemId}/attached-data-context")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.ADVANCED)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  @NotNull
  @Valid
  public InputDataContext getAttachedDataContext(@NotNull @PathParam("itemId") UUID itemId)
  {
    try {
      return getWebService().getAttachedDataContext(de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), itemId);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * Adds a 500 mapping for data source and data consistency failures to the usual 400.
   */
  @GET @Path("/{itemId}/attached-resources")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.ADVANCED)
  @OperationResponses({
    @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token."),
    @OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, value = {DataSourceException.class, DataConsistencyException.class})
    })
  @Valid
  public ResInstInitialRemoteIteratorData getAttachedResources(@NotNull @PathParam("itemId") UUID itemId,
                                                               @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
                                                               @Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime)
  {
    // Null count takes the configured default before the web service call.
    if (null == count)
      count = getServiceResourceConfig().getIteratorDefaultCount();
    try {
      // The web service returns the iterator data directly; unlike the other iterator endpoints,
      // no sub-resource is involved.
      return getWebService().getAttachedResources(de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), itemId, count);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    } catch (DataSourceException | DataConsistencyException e) {
      // Data failures are wrapped without the header adapter, because they do not come from
      // session header data.
      throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
    }
  }

  // MailNotification ----- --- --
  @PUT @Path("/mail-notification")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.PLUS)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  public void setMailNotification(@NotNull @Valid MailNotificationData data)
  {
    try {
      // Unpacks the MailNotificationData body into receiver, notify flag and configuration; only
      // the configuration is converted to the model form.
      getWebService().setMailNotification(de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), data.mailReceiver, data.mailNotify, Transformation.fromRest(data.conf));
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * A lookup exposed as POST so the agent can travel in the JSON body; the model configuration
   * returned by the web service is converted back to the REST form.
   */
  @POST @Path("/mail-notification")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.PLUS)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  @Valid
  public WorklistUpdateConfiguration getMailNotificationInformation(@NotNull @Valid QualifiedAgent mailReceiver)
  {
    try {
      // Transformation.toRest is the REST model converter, not the session one used to build the
      // first argument.
      return Transformation.toRest(getWebService().getMailNotificationInformation(de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), mailReceiver));
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  // absence rules ----- --- --
  @POST @Path("/PossibleAbsenteeIterator/possible-absentee")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.PLUS)
  @OperationResponses({
    // Documents the same 201/200 rule as the other iterator endpoints, plus a 500 for data
    // failures.
    @OperationResponse(statusCode = 201, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
    @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token."),
    @OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, value = {DataSourceException.class, DataConsistencyException.class})
    })
  @Valid
  public QaInitialRemoteIteratorData getPossibleAbsentees(@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
                                                          @Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime)
  {
    // Null count falls back to the configured default; aliveTime keeps its query value, null if
    // absent.
    if (null == count)
      count = getServiceResourceConfig().getIteratorDefaultCount();
    try {
      QaInitialRemoteIteratorData ret = getWebService().getPossibleAbsenteesIterator(de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), count);
      // Unlike count, aliveTime goes to the sub-resource rather than the web service, along with
      // the iterator data.
      return qarir.initIteratorAndRespStatus(ret, aliveTime);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    } catch (DataSourceException | DataConsistencyException e) {
      // Data failures become 500 without header adaptation, as in getAttachedResources.
      throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Locator for follow-up requests on possible-absentee iterators; it carries the PLUS API level
   * like the endpoint that opens them.
   */
  @Path("/PossibleAbsenteeIterator")
  @ApiLevel(ApiLevel.Level.PLUS)
  @NotNull
  public PossAbsRemoteIteratorRest getPossibleAbsenteeIterator()
  {
    return qarir;
  }

  /**
   * POST on /absence records an absence; PUT on the same path drops one.
   */
  @POST @Path("/absence")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.PLUS)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  public void setAbsent(@NotNull @Valid AbsenceData req)
  {
    try {
      // Passes the absentee, start, end and substitution rule from the body unchanged.
      getWebService().setAbsent(de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), req.absentee, req.from,
                                req.to, req.substitutionRule);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * PUT on /absence drops the given agent's absence, opposite to the POST on the same path.
   */
  @PUT @Path("/absence")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.ADVANCED)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  public void dropAbsence(@NotNull @Valid QualifiedAgent absentee)
  {
    try {
      getWebService().dropAbsence(de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), absentee);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * POST on /presence is a read: it returns the agent's absence information. PUT on the same path
   * sets the agent present.
   */
  @POST @Path("/presence")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.PLUS)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  @Valid
  public AbsenceInformation getAbsenceInformation(@NotNull @Valid QualifiedAgent absentee)
  {
    try {
      return getWebService().getAbsenceInformation(de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), absentee);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * PUT on /presence marks the agent present through the web service; nothing is returned.
   */
  @PUT @Path("/presence")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.PLUS)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  public void setPresent(@NotNull @Valid QualifiedAgent absentee)
  {
    try {
      // Same session rebuild and 400 mapping as every other endpoint in this resource.
      getWebService().setPresent(de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest(getRequestHandler()), absentee);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
  }

  /**
   * Does nothing. Only added to the OpenAPI.json to have the callback definitions in the model.
   */
  @POST @Path("/cwcdmodel-types")
  public void addClientWorklistCallbackDataToModel(ClientWorklistCallbackData cwcd)
  {
  }
}
