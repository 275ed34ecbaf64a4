/*
 * Exposes a server-side iterator over rich agents as a JSON REST resource, using the same routes
 * as the qualified-agent iterator and passing every call to RemoteIteratorRest with the iterator
 * UUID from the path. Explicit OpenAPI operation ids with an ra prefix keep the generated API
 * description from reusing the method names of the other iterator resource.
 */
package de.bellero.ilm.ws.rest.base.sessionmanagement;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.base.sessionmanagement.RaRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.RichAgent;
import de.bellero.ilm.ws.base.sessionmanagement.RaRemoteIteratorWebService;
import de.bellero.ilm.ws.rest.model.common.collection.RemoteIteratorRest;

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

@Resource("RaRemoteIterator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class RaRemoteIteratorRest extends RemoteIteratorRest<RichAgent, RaRemoteIteratorData>
{

	/**
	 * Hands every collaborator to the base class unchanged, typed to the rich-agent iterator
	 * service.
	 */
	public RaRemoteIteratorRest(RaRemoteIteratorWebService service, RequestHandler reqHandler,
	        ResponseHandler respHandler, ExceptionHandler excHandler,
	        ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
	        UnaryOperator<Exception> headerDataExcpAdapter)
	{
		super(service, reqHandler, respHandler, excHandler, srConf, objectMapper,
		    headerDataExcpAdapter);
	}

	@Operation(operationId = "raGetNext")
	@GET
	@Path("/{iteratorId}/next")
	@ApiLevel(Level.PLUS)
	@Override
	public RaRemoteIteratorData getNext(
	        @PathParam("iteratorId") UUID iteratorId,
	        @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count,
	        @QueryParam("start") Integer start)
	{
		return super.getNext(iteratorId, count, start);
	}

	@Operation(operationId = "raGetPrevious")
	@GET
	@Path("/{iteratorId}/previous")
	@ApiLevel(Level.ADVANCED)
	@Override
	public RaRemoteIteratorData getPrevious(
	        @PathParam("iteratorId") UUID iteratorId,
	        @QueryParam("count") @Default("{iteratorDefaultCount}") Integer count)
	{
		return super.getPrevious(iteratorId, count);
	}

	@Operation(operationId = "raKeepAlive")
	@POST
	@Path("/{iteratorId}/remaining-alive-time")
	@ApiLevel(Level.EXPERT)
	@Override
	public Long keepAlive(
	        @PathParam("iteratorId") UUID iteratorId,
	        @Default("{iteratorDefaultAliveTime}") Long aliveTime)
	{
		return super.keepAlive(iteratorId, aliveTime);
	}

	@Operation(operationId = "raDrop")
	@DELETE
	@Path("/{iteratorId}")
	@ApiLevel(Level.EXPERT)
	@Override
	public void drop(@PathParam("iteratorId") UUID iteratorId)
	{
		// Removal of the iterator is left entirely to the base class and requires the EXPERT API
		// level.
		super.drop(iteratorId);
	}
}
