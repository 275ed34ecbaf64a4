/*
 * Exposes a server-side iterator over ActivityWithNodeState entries as JSON REST endpoints,
 * returning each page as an NsRemoteIteratorData. Each endpoint method overrides the generic
 * RemoteIteratorRest operation only to add its HTTP verb, path, OpenAPI operation id and API
 * level, then passes the call straight to the superclass. The endpoints share one iterator, named
 * by the iteratorId path segment: a client reads pages forward or backward, can extend how long
 * the iterator stays alive, and deletes it when finished.
 */
package de.bellero.ilm.ws.rest.model.runtimeenvironment;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.runtimeenvironment.ActivityWithNodeState;
import de.bellero.ilm.model.runtimeenvironment.NsRemoteIteratorData;
import de.bellero.ilm.ws.model.runtimeenvironment.NsRemoteIteratorWebService;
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

/**
 * 
 * A remote iterator for {@link ActivityWithNodeState} objects.
 *
 */
@Resource("NsRemoteIterator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class NsRemoteIteratorRest extends RemoteIteratorRest<ActivityWithNodeState, NsRemoteIteratorData>
{

	/**
	 * Taking NsRemoteIteratorWebService here ties the inherited iterator operations to the
	 * node-state service; every other argument goes to the superclass as given.
	 */
	public NsRemoteIteratorRest(NsRemoteIteratorWebService service, RequestHandler reqHandler, ResponseHandler respHandler,
		ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
		UnaryOperator<Exception> headerDataExcpAdapter)
	{
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}

	/**
	 * The nodeState prefix separates this operation id from the matching ones of the other
	 * iterator resources, since OpenAPI requires operation ids to be unique.
	 */
	@Override
	@GET
	@Path("/{iteratorId}/next")
	@Operation(operationId = "nodeStateGetNext")
	@ApiLevel(Level.PLUS)
	public NsRemoteIteratorData getNext(@PathParam("iteratorId") UUID iteratorId,
		@Default("{iteratorDefaultCount}") @QueryParam("count") Integer count, @QueryParam("start") Integer start)
	{
		// start carries no default and can be null; count declares the iteratorDefaultCount
		// placeholder as its default.
		return super.getNext(iteratorId, count, start);
	}

	@Override
	@GET
	@Path("/{iteratorId}/previous")
	@Operation(operationId = "nodeStateGetPrevious")
	@ApiLevel(Level.ADVANCED)
	public NsRemoteIteratorData getPrevious(@PathParam("iteratorId") UUID iteratorId,
		@Default("{iteratorDefaultCount}") @QueryParam("count") Integer count)
	{
		// No start parameter exists here, and this endpoint is offered only from the ADVANCED
		// level, one step above getNext.
		return super.getPrevious(iteratorId, count);
	}

	/**
	 * Without a parameter annotation, aliveTime is the request entity, so JAX-RS reads it from the
	 * JSON body of the POST.
	 */
	@Override
	@POST
	@Path("/{iteratorId}/remaining-alive-time")
	@Operation(operationId = "nodeStateKeepAlive")
	@ApiLevel(Level.EXPERT)
	public Long keepAlive(@PathParam("iteratorId") UUID iteratorId,
		@Default("{iteratorDefaultAliveTime}") Long aliveTime)
	{
		// Whatever Long the superclass returns is sent back as the response body.
		return super.keepAlive(iteratorId, aliveTime);
	}

	@Override
	@DELETE
	@Path("/{iteratorId}")
	@Operation(operationId = "nodeStateDrop")
	@ApiLevel(Level.EXPERT)
	public void drop(@PathParam("iteratorId") UUID iteratorId)
	{
		// DELETE on the bare iterator path; restricted to the EXPERT level like keepAlive.
		super.drop(iteratorId);
	}
}
