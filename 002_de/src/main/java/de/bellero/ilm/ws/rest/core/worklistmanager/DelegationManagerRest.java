/*
 * Serves the delegation part of a worklist item over REST: listing possible delegation recipients
 * through a paged remote iterator, delegating an item to recipients and delegating it back. Every
 * operation reads the session from the request headers via Transformation.fromRest and calls
 * DelegationManagerWebService. Checked exceptions from the web service become HTTP errors through
 * the exception handler; parameter and item-state problems are first passed through
 * adaptHeaderData. The recipient listing creates a server-side iterator that later calls reach
 * through the DelRecRemoteIteratorRest sub-resource held here.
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
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.ilm.base.sessionmanagement.QaInitialRemoteIteratorData;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.worklistmanager.DelegationManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.worklistmodel.DelgRecWithComment;

import java.net.HttpURLConnection;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Resource("DelegationManager")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@ApiLevel(ApiLevel.Level.PLUS)
public class DelegationManagerRest extends AbstractSubResource<DelegationManagerWebService>
{
  /**
   * A single iterator resource is shared by all requests; it finishes the initial listing and
   * serves the follow-up paging calls.
   */
  protected final DelRecRemoteIteratorRest qarir;

  public DelegationManagerRest(DelegationManagerWebService service, RequestHandler requestHandler,
      ResponseHandler responseHandler, ExceptionHandler exceptionHandler,
      ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
      UnaryOperator<Exception> headerDataExcpAdapter)
  {
    super(service, requestHandler, responseHandler, exceptionHandler, srConf, objectMapper, headerDataExcpAdapter);
    // The iterator resource reuses this resource's handlers and config; the object mapper and
    // header adapter are passed as method references, so they are looked up through this instance
    // on each use.
    qarir = new DelRecRemoteIteratorRest(getWebService().getQaRemoteIteratorWebService(), getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
  }

  @POST
  @Path("/DelegationRecipientIterator/delegation-recipient/{itemId}")
  @SessionHeader
  @OperationResponses({
    @OperationResponse(statusCode = HttpURLConnection.HTTP_CREATED, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
    @OperationResponse(statusCode = 400, value = {ParameterException.class}, description = "Caused by invalid header data for deserialising session token."),
    @OperationResponse(statusCode = 500, value = {DataSourceException.class, DataConsistencyException.class})
  })
  @Valid
  public QaInitialRemoteIteratorData getDelegationRecipients(
      @NotNull @PathParam("itemId") UUID itemId,
      @Positive @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count,
      @QueryParam("aliveTime") @Default("{iteratorDefaultAliveTime}") Long seconds)
  {
    // count may still be null when the request omits it, so the configured iterator default is
    // used. seconds has no such fallback here and is passed on as received, possibly null.
    if(null == count)
    {
      count = getServiceResourceConfig().getIteratorDefaultCount();
    }
    try
    {
      // The web service produces the initial remote iterator data for this item from the session
      // and the requested count; the iterator resource then sets it up with the alive time.
      QaInitialRemoteIteratorData ret =
          getWebService().getDelegationRecipientsIterator(Transformation.fromRest(getRequestHandler()), itemId, count);

      // Initialize remote iterator
      return qarir.initIteratorAndRespStatus(ret, seconds);
    }
    catch (ParameterException pe)
    {
      // Only ParameterException goes through adaptHeaderData before becoming 400, matching the
      // documented cause of invalid session header data; data source and consistency failures
      // become 500 unchanged.
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
    }
    catch (DataSourceException | DataConsistencyException e)
    {
      throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Sub-resource locator: having a path but no HTTP method, it hands matching requests under
   * DelegationRecipientIterator, e.g. GET DelegationRecipientIterator/{id}/next, to the shared
   * iterator resource.
   */
  @Path("/DelegationRecipientIterator")
  public @NotNull DelRecRemoteIteratorRest getDelegationRecipientsIterator()
  {
    return qarir;
  }

  @POST
  @Path("/{itemId}/delegation")
  @SessionHeader
  @OperationResponse(statusCode = 400, description = "ParameterException is caused by invalid header data for deserialising session token.", value = {ParameterException.class, InvalidWorklistItemStateException.class})
  public void delegateWorkItem(@NotNull @PathParam("itemId") UUID itemId,
      @NotNull @Valid DelgRecWithComment recWithComment)
  {
    try
    {
      // Recipients and comment both come from the JSON body, which the annotations require to be
      // present and valid.
      getWebService().delegateWorkItem(Transformation.fromRest(getRequestHandler()), itemId, recWithComment.recipients, recWithComment.comment);
    }
    catch (ParameterException | InvalidWorklistItemStateException e)
    {
      // Both exception types map to 400 after header adaptation; other exceptions are not caught
      // here.
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
    }
  }

  @POST
  @Path("/{itemId}/back-delegation")
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @SessionHeader
  @OperationResponse(statusCode = 400, description = "ParameterException is caused by invalid header data for deserialising session token.", value = {ParameterException.class, InvalidWorklistItemStateException.class})
  public void delegateBack(@NotNull @PathParam("itemId") UUID itemId,
      @FormParam("comment") String comment)
  {
    try
    {
      // comment carries no NotNull constraint, so a missing form field reaches the web service as
      // null.
      getWebService().delegateBack(Transformation.fromRest(getRequestHandler()), itemId, comment);
    }
    catch (ParameterException | InvalidWorklistItemStateException e)
    {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
    }
  }
}
