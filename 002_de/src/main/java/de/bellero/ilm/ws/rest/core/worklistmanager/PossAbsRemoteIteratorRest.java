/*
 * Exposes a QA remote iterator over REST as the PossAbsRemoteIterator resource, re-declaring every
 * QaRemoteIteratorRest operation with its own JAX-RS mapping and a possAbs-prefixed operation id.
 * Each override forwards its arguments unchanged to the inherited implementation, so paging,
 * keep-alive and drop behave as in the base class; only the routing and API description differ.
 * The paths start at the iterator id and are relative to wherever the resource is mounted.
 */
package de.bellero.ilm.ws.rest.core.worklistmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.base.sessionmanagement.QaRemoteIteratorData;
import de.bellero.ilm.ws.base.sessionmanagement.QaRemoteIteratorWebService;
import de.bellero.ilm.ws.rest.base.sessionmanagement.QaRemoteIteratorRest;

import io.swagger.v3.oas.annotations.Operation;

import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Resource("PossAbsRemoteIterator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class PossAbsRemoteIteratorRest extends QaRemoteIteratorRest
{
  public PossAbsRemoteIteratorRest(QaRemoteIteratorWebService ws,
      RequestHandler reqHandler, ResponseHandler respHandler,
      ExceptionHandler excpHandler, ServiceResourceConfig srConf,
      Supplier<ObjectMapper> objectMapper,
      UnaryOperator<Exception> headerDataExcpAdapter)
  {
    super(ws, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
  }

  /**
   * The possAbs prefix keeps these operation ids apart from DelRecRemoteIteratorRest, which maps
   * the same paths on the same base class, since operation ids have to be unique within one
   * generated API description.
   */
  @Override
  @GET
  @Path("/{iteratorId}/next")
  @Operation(operationId = "possAbsGetNext")
  public QaRemoteIteratorData getNext(@PathParam("iteratorId") UUID rirId,
      @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count,
      @QueryParam("start") Integer start)
  {
    return super.getNext(rirId, count, start);
  }

  @Override
  @GET
  @Path("/{iteratorId}/previous")
  @Operation(operationId = "possAbsGetPrevious")
  public QaRemoteIteratorData getPrevious(@PathParam("iteratorId") UUID rirId,
      @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count)
  {
    return super.getPrevious(rirId, count);
  }

  @Override
  @POST
  @Path("/{iteratorId}/remaining-alive-time")
  @Operation(operationId = "possAbsKeepAlive")
  public Long keepAlive(@PathParam("iteratorId") UUID rirId,
      @Default("{iteratorDefaultAliveTime}") Long seconds)
  {
    return super.keepAlive(rirId, seconds);
  }

  @Override
  @DELETE
  @Path("/{iteratorId}")
  @Operation(operationId = "possAbsDrop")
  public void drop(@PathParam("iteratorId") UUID rirId)
  {
    super.drop(rirId);
  }
}
