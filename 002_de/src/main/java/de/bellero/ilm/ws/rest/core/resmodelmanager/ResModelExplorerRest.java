/*
 * Answers read queries on the resource model over JSON REST: lookups by id, XPath queries, and
 * listings that are delivered through remote iterators. Listing methods fetch the initial data
 * from the ResModelExplorerWebService with a batch count. They then hand that data to one of two
 * iterator sub-resources, whose initIteratorAndRespStatus takes the requested alive time and sets
 * the response status. The same two sub-resource objects are created once in the constructor and
 * share this instance's handlers, and the locators return them for follow-up requests. Header-data
 * errors become 400, and data source or consistency errors become 500.
 */
package de.bellero.ilm.ws.rest.core.resmodelmanager;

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
import de.bellero.ilm.core.resmodelmanager.XPathEvaluationException;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.resourcemodel.IdUdtInitialRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.ilm.model.resourcemodel.ResInitialRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.ResourceInstance;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.resmodelmanager.ResModelExplorerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.resourcemodel.IdUdtRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.resourcemodel.ResRemoteIteratorRest;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

/**
 * Unlike the change operations, no API level is set on the class; some methods set their own.
 */
@Resource("ResModelExplorer")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ResModelExplorerRest extends AbstractSubResource<ResModelExplorerWebService>
{

  /**
   * Iterator sub-resource for resource data. It is built once in the constructor, receives the
   * results of getAllResources and getResources, and is returned by getResourceIterator for later
   * requests.
   */
  protected final ResRemoteIteratorRest rrir;

  /**
   * Counterpart for identified UDT data. It receives the results of getAllUdts and is returned by
   * getUdtIterator.
   */
  protected final IdUdtRemoteIteratorRest urir;


  public ResModelExplorerRest(ResModelExplorerWebService service, RequestHandler reqHandler,
      ResponseHandler respHandler,
      ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
      UnaryOperator<Exception> headerDataExcpAdapter)
  {
    // The superclass must be initialised first, because the iterator sub-resources below are built
    // from its getters.
    super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);

    // The object mapper and header-data adapter are passed as method references rather than
    // values. The sub-resource therefore calls this instance's supplier and adapter whenever it
    // uses them.
    rrir = new ResRemoteIteratorRest(getWebService().getResRemoteIteratorWebService(), getRequestHandler(), getResponseHandler(),
        getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
    // Built the same way, but on the web service's UDT iterator service.
    urir = new IdUdtRemoteIteratorRest(getWebService().getUdtRemoteIteratorWebService(), getRequestHandler(),
        getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
        this::adaptHeaderData);
  }


  @GET
  @Path("/ResourceIterator/resource")
  @SessionHeader
  @OperationResponses({
      // Documents the two success codes: 201 while the iterator still holds data server-side, and
      // 200 once it has no more and is dropped.
      @OperationResponse(statusCode = 201, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
      @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token."),
      @OperationResponse(statusCode = 500, value = { DataSourceException.class, DataConsistencyException.class }) })
  @Valid
  public ResInitialRemoteIteratorData getAllResources(
      @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
      @Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime)
  {
    try {
      // @Default only documents the fallback, so a missing count is replaced here from the service
      // configuration. For example, with a configured default of 50 the web service is asked with
      // count 50. aliveTime gets no such substitution and is passed on as received, possibly null.
      if (null == count) {
        count = getServiceResourceConfig().getIteratorDefaultCount();
      }

      // Fetches the initial data for the session taken from the request headers.
      ResInitialRemoteIteratorData ret = getWebService().getAllResources(Transformation.fromRest(getRequestHandler()),
          count);

      // initIteratorAndRespStatus sets up the resource iterator from the returned data with the
      // alive time and sets the response status. Its return value is what the client receives.
      return rrir.initIteratorAndRespStatus(ret, aliveTime);

    } catch (ParameterException pe) {
      // Header errors pass through the adapter and become 400.
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
    } catch (DataSourceException | DataConsistencyException e) {
      // Data source and consistency failures are wrapped as 500 without going through the
      // header-data adapter.
      throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
    }

  }


  /**
   * This method has no HTTP method annotation, so JAX-RS treats it as a sub-resource locator.
   * Requests under /ResourceIterator are dispatched to the shared iterator object, while the
   * explicit GET /ResourceIterator/resource above is declared on this class itself.
   */
  @Path("/ResourceIterator")
  @NotNull
  public ResRemoteIteratorRest getResourceIterator()
  {
    return rrir;
  }


  /**
   * Same flow as getAllResources, but for identified UDT values and restricted to the ADVANCED API
   * level.
   */
  @GET
  @Path("/UdtIterator/udt")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.ADVANCED)
  @OperationResponses({
      @OperationResponse(statusCode = 201, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
      @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token."),
      @OperationResponse(statusCode = 500, value = { DataSourceException.class,
          DataConsistencyException.class }) })
  @Valid
  public IdUdtInitialRemoteIteratorData getAllUdts(
      @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
      @Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime)
  {
    try {
      // Same fallback to the configured default count as in getAllResources.
      if (null == count) {
        count = getServiceResourceConfig().getIteratorDefaultCount();
      }

      IdUdtInitialRemoteIteratorData ret = getWebService()
          .getAllUdts(Transformation.fromRest(getRequestHandler()),
              count);

      // Uses the UDT iterator sub-resource, which is the object getUdtIterator returns.
      return urir.initIteratorAndRespStatus(ret, aliveTime);

    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
    } catch (DataSourceException | DataConsistencyException e) {
      throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
    }

  }


  /**
   * Locator for the UDT iterator. Like the UDT listing, it is offered only at the ADVANCED API
   * level.
   */
  @Path("/IdUdtIterator")
  @ApiLevel(ApiLevel.Level.ADVANCED)
  @NotNull
  public IdUdtRemoteIteratorRest getUdtIterator()
  {
    return urir;
  }


  /**
   * POST is used because the XPath expression arrives as the request body, which must not be
   * blank.
   */
  @POST
  @Path("/ResourceIterator/resource/xpath")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.PLUS)
  @OperationResponses({
      @OperationResponse(statusCode = 201, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
      @OperationResponse(statusCode = 400, value = { ParameterException.class,
          XPathEvaluationException.class }, description = "ParameterException is caused by invalid header data for deserialising session token."),
      @OperationResponse(statusCode = 500, value = { DataSourceException.class, DataConsistencyException.class }) })
  @Valid
  public ResInitialRemoteIteratorData getResources(@Default("false") @QueryParam("includeParents") Boolean includeParents,
      @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
      @Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime,
      @NotBlank String xPath)
  {
    try {
      if (null == count) {
        count = getServiceResourceConfig().getIteratorDefaultCount();
      }

      // The service takes xPath first, then includeParents and count.
      ResInitialRemoteIteratorData ret = getWebService()
          .getResources(Transformation.fromRest(getRequestHandler()), xPath, includeParents, count);

      // Results share the resource iterator with getAllResources, so the same /ResourceIterator
      // locator serves both.
      return rrir.initIteratorAndRespStatus(ret, aliveTime);

    } catch (ParameterException | XPathEvaluationException e) {
      // A failing XPath evaluation is treated as a client error like bad header data: both pass
      // through the adapter and become 400.
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
    } catch (DataSourceException | DataConsistencyException e) {
      throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
    }

  }


  /**
   * Single lookup without an iterator. includeParents is forwarded to the service as received.
   */
  @GET
  @Path("/resource/{resId}")
  @SessionHeader
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  @Valid
  public de.bellero.ilm.model.resourcemodel.Resource getResourceForId(@NotNull @PathParam("resId") String resId,
      @Default("false") @QueryParam("includeParents") Boolean includeParents)
  {
    try {
      return getWebService().getResourceForId(Transformation.fromRest(getRequestHandler()), resId, includeParents);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
    }
  }


  /**
   * Looks up one identified UDT value by id at the ADVANCED API level. Only header errors are
   * mapped to 400.
   */
  @GET
  @Path("/udt/{udtId}")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.ADVANCED)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  @Valid
  public IdentifiedUdtValue getUdtForId(@NotNull @PathParam("udtId") String udtId)
  {
    try {
      return getWebService().getUdtForId(Transformation.fromRest(getRequestHandler()), udtId);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
    }
  }


  /**
   * Returns a single resource instance selected by the XPath in the body rather than an iterator.
   * includeChildren is forwarded to the service.
   */
  @POST
  @Path("/resource-instance/xpath")
  @SessionHeader
  @ApiLevel(ApiLevel.Level.PLUS)
  @OperationResponse(statusCode = 400, value = { ParameterException.class, XPathEvaluationException.class,
      IllegalArgumentException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
  @Valid
  public ResourceInstance getResourceInst(@Default("false") @QueryParam("includeChildren") Boolean includeChildren,
      @NotBlank String xPath)
  {
    try {
      // IllegalArgumentException from the service is also reported as 400 here, alongside header
      // and XPath errors.
      return getWebService().getResourceInst(Transformation.fromRest(getRequestHandler()), xPath, includeChildren);
    } catch (ParameterException | XPathEvaluationException | IllegalArgumentException e) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
    }
  }


  /**
   * Id-based counterpart of getResourceInst. Only ParameterException is mapped to 400; any other
   * exception propagates unmapped.
   */
  @GET
  @Path("/resource-instance/{resId}")
  @SessionHeader
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  @Valid
  public ResourceInstance getResourceInstForId(@NotNull @PathParam("resId") String resId,
      @Default("false") @QueryParam("includeChildren") Boolean includeChildren)
  {
    try {
      return getWebService().getResourceInstForId(Transformation.fromRest(getRequestHandler()), resId,
          includeChildren);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
    }
  }

}
