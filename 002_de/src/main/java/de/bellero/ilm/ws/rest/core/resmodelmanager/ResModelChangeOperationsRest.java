/*
 * Exposes transactional change operations on the resource model as JSON REST endpoints. Each
 * operation builds the session token from the request headers with Transformation.fromRest,
 * forwards it with its own arguments to the ResModelChangeOperationsWebService given at
 * construction, and returns the service's result unchanged. startChangeTransaction yields a UUID,
 * and every other operation here takes such a UUID as its tId path parameter. The exceptions
 * listed in each catch are passed through the header-data adapter and wrapped by the exception
 * handler into a 400 Bad Request. Anything else propagates as it is.
 */
package de.bellero.ilm.ws.rest.core.resmodelmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.base.service.AbortTransactionException;
import de.bellero.ilm.model.datamanagement.UdtValue;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.resmodelmanager.ResModelChangeOperationsWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.resourcemodel.ResWithParent;

import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

/**
 * All operations in this class are marked at the EXPERT API level, and both request and response
 * bodies are JSON.
 */
@Resource("ResModelChangeOperations")
@ApiLevel(ApiLevel.Level.EXPERT)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ResModelChangeOperationsRest extends AbstractSubResource<ResModelChangeOperationsWebService>
{

  /**
   * Hands every collaborator to AbstractSubResource, whose getters (getWebService,
   * getRequestHandler, getExceptionHandler) and adaptHeaderData the methods below rely on.
   */
  public ResModelChangeOperationsRest(ResModelChangeOperationsWebService service, RequestHandler reqHandler,
      ResponseHandler respHandler,
      ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
      UnaryOperator<Exception> headerDataExcpAdapter)
  {
    super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
  }


  /**
   * PUT with no body: the session header is the only input, and the returned UUID is the value the
   * other endpoints take as tId.
   */
  @PUT
  @Path("/transaction/start")
  @SessionHeader
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  @NotNull
  public UUID startChangeTransaction()
  {
    try {
      // Transformation.fromRest reads the session token from the current request's headers. Per
      // the declared response, a ParameterException here means that header data could not be
      // deserialised.
      return getWebService().startChangeTransaction(Transformation.fromRest(getRequestHandler()));
    } catch (ParameterException pe) {
      // The caught exception first goes through the adapter given to the constructor and is then
      // wrapped with status 400. The wrapped result is thrown, so this path returns no value.
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
    }
  }


  /**
   * Commit is mapped to DELETE on the transaction path, and the transaction id comes only from the
   * URL.
   */
  @DELETE
  @Path("/transaction/{tId}/commit")
  @SessionHeader
  @OperationResponse(statusCode = 400, value = { ParameterException.class, IllegalArgumentException.class,
      AbortTransactionException.class }, description = "ParameterException caused by invalid header data for deserialising session token.")
  public void commitChangeTransaction(@NotNull @PathParam("tId") UUID transaction)
  {
    try {
      getWebService().commitChangeTransaction(Transformation.fromRest(getRequestHandler()), transaction);
    } catch (ParameterException | IllegalArgumentException | AbortTransactionException e) {
      // IllegalArgumentException and AbortTransactionException from the service are reported as
      // 400 just like header errors, and all three pass through the same adapter.
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
    }
  }


  /**
   * Unlike commit, only ParameterException is caught here. Any other exception from the rollback
   * leaves this method without being mapped to 400.
   */
  @DELETE
  @Path("/transaction/{tId}/rollback")
  @SessionHeader
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  public void rollbackChangeTransaction(@NotNull @PathParam("tId") UUID transaction)
  {
    try {
      getWebService().rollbackChangeTransaction(Transformation.fromRest(getRequestHandler()), transaction);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
    }
  }


  @POST
  @Path("/resource/{tId}")
  @SessionHeader
  @OperationResponse(statusCode = 400, value = { ParameterException.class,
      IllegalArgumentException.class }, description = "ParameterException caused by invalid header data for deserialising session token.")
  @Valid
  public de.bellero.ilm.model.resourcemodel.Resource addResourceTo(@NotNull @PathParam("tId") UUID transaction, @NotNull @Valid ResWithParent resWithParent)
  {
    try {
      // ResWithParent is unpacked into its resource and parent fields, which are passed as
      // separate arguments in that order.
      return getWebService().addResourceTo(Transformation.fromRest(getRequestHandler()), transaction,
          resWithParent.resource, resWithParent.parent);
    } catch (ParameterException | IllegalArgumentException e) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
    }
  }


  /**
   * Same path as addResourceTo but PUT, with no resource id in the URL. The service receives only
   * the transaction and the body resource.
   */
  @PUT
  @Path("/resource/{tId}")
  @SessionHeader
  @OperationResponse(statusCode = 400, value = { ParameterException.class,
      IllegalArgumentException.class }, description = "ParameterException caused by invalid header data for deserialising session token.")
  @Valid
  public de.bellero.ilm.model.resourcemodel.Resource updateResourceAttributes(@NotNull @PathParam("tId") UUID transaction,
      @NotNull @Valid de.bellero.ilm.model.resourcemodel.Resource res)
  {
    try {
      return getWebService().updateResourceAttributes(Transformation.fromRest(getRequestHandler()), transaction,
          res);
    } catch (ParameterException | IllegalArgumentException e) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
    }
  }


  @PUT
  @Path("/resource/{tId}/{resId}")
  @SessionHeader
  @OperationResponse(statusCode = 400, value = { ParameterException.class,
      IllegalArgumentException.class }, description = "ParameterException caused by invalid header data for deserialising session token.")
  @Valid
  public de.bellero.ilm.model.resourcemodel.Resource moveResource(@NotNull @PathParam("tId") UUID transaction, @NotNull @PathParam("resId") String resId,
      String parent)
  {
    try {
      return getWebService().moveResource(Transformation.fromRest(getRequestHandler()), transaction,
          resId, parent);
    } catch (ParameterException | IllegalArgumentException e) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
    }
  }


  /**
   * Body-less DELETE: both the transaction and the resource id come from the path, and the
   * service's returned Resource is passed back.
   */
  @DELETE
  @Path("/resource/{tId}/{resId}")
  @SessionHeader
  @OperationResponse(statusCode = 400, value = { ParameterException.class,
      IllegalArgumentException.class }, description = "ParameterException caused by invalid header data for deserialising session token.")
  @Valid
  public de.bellero.ilm.model.resourcemodel.Resource removeResource(@NotNull @PathParam("tId") UUID transaction, @NotNull @PathParam("resId") String resId)
  {
    try {
      return getWebService().removeResource(Transformation.fromRest(getRequestHandler()), transaction, resId);
    } catch (ParameterException | IllegalArgumentException e) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
    }
  }


  /**
   * A single PUT serves both adding and updating a UDT value. The boolean result comes straight
   * from the service and is declared non-null.
   */
  @PUT
  @Path("/udt/{tId}")
  @SessionHeader
  @OperationResponse(statusCode = 400, value = { ParameterException.class,
      IllegalArgumentException.class }, description = "ParameterException caused by invalid header data for deserialising session token.")
  @NotNull
  public Boolean addOrUpdateUdt(@NotNull @PathParam("tId") UUID transaction, @NotNull @Valid UdtValue udt)
  {
    try {
      return getWebService().addOrUpdateUdt(Transformation.fromRest(getRequestHandler()), transaction,
          udt);
    } catch (ParameterException | IllegalArgumentException e) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
    }
  }


  /**
   * Removal addresses the UDT by the id in the path rather than by a body, and reports the
   * service's boolean result.
   */
  @DELETE
  @Path("/udt/{tId}/{udtId}")
  @SessionHeader
  @OperationResponse(statusCode = 400, value = { ParameterException.class,
      IllegalArgumentException.class }, description = "ParameterException caused by invalid header data for deserialising session token.")
  @NotNull
  public Boolean removeUdt(@NotNull @PathParam("tId") UUID transaction, @NotNull @PathParam("udtId") String udtId)
  {
    try {
      return getWebService().removeUdt(Transformation.fromRest(getRequestHandler()), transaction, udtId);
    } catch (ParameterException | IllegalArgumentException e) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
    }
  }

}
