/*
 * Publishes a remote iterator over Entity elements as JSON REST endpoints, each addressed by the
 * iterator's UUID in the path. Every override adds only JAX-RS, OpenAPI and API-level annotations
 * and passes its arguments unchanged to RemoteIteratorRest, which receives the service and
 * handlers from the constructor. The "ent" prefix on each operationId keeps these operations
 * distinct from the other iterator resources, which declare the same method names and paths.
 */
package de.bellero.ilm.ws.rest.model.orgmodel;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.orgmodel.Entity;
import de.bellero.ilm.model.orgmodel.EntityRemoteIteratorData;
import de.bellero.ilm.ws.model.orgmodel.EntityRemoteIteratorWebService;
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

@Resource("EnityRemoteIterator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class EntityRemoteIteratorRest extends RemoteIteratorRest<Entity, EntityRemoteIteratorData>
{
	/**
	 * Takes the Entity-specific web service type, so this resource can only be wired to the
	 * matching iterator service.
	 */
	public EntityRemoteIteratorRest(EntityRemoteIteratorWebService service, RequestHandler reqHandler, ResponseHandler respHandler,
			ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
			UnaryOperator<Exception> headerDataExcpAdapter)
	{
		// Argument order must match the superclass constructor exactly, since the handlers,
		// config, mapper supplier and exception adapter are all passed through positionally.
		super( service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter );
	}

	@Override
	@GET
	@Path( "/{iteratorId}/next" )
	@Operation( operationId = "entGetNext" )
	@ApiLevel( ApiLevel.Level.PLUS )
	public EntityRemoteIteratorData getNext( @PathParam( "iteratorId" ) UUID iteratorId,
			@Default( "{iteratorDefaultCount}" ) @QueryParam( "count" ) Integer count, @QueryParam( "start" ) Integer start )
	{
		return super.getNext( iteratorId, count, start );
	}

	/**
	 * Only count and the iterator id are taken here; unlike next there is no start parameter.
	 */
	@Override
	@GET
	@Path( "/{iteratorId}/previous" )
	@Operation( operationId = "entGetPrevious" )
	@ApiLevel( ApiLevel.Level.ADVANCED )
	public EntityRemoteIteratorData getPrevious( @PathParam( "iteratorId" ) UUID iteratorId,
			@Default( "{iteratorDefaultCount}" ) @QueryParam( "count" ) Integer count )
	{
		return super.getPrevious( iteratorId, count );
	}

	/**
	 * aliveTime has no parameter annotation, so JAX-RS reads it from the JSON request body; the
	 * Long returned by the superclass is sent back as the response.
	 */
	@Override
	@POST
	@Path( "/{iteratorId}/remaining-alive-time" )
	@Operation( operationId = "entKeepAlive" )
	@ApiLevel( ApiLevel.Level.EXPERT )
	public Long keepAlive( @PathParam( "iteratorId" ) UUID iteratorId, @Default( "{iteratorDefaultAliveTime}" ) Long aliveTime )
	{
		return super.keepAlive( iteratorId, aliveTime );
	}

	/**
	 * Marked EXPERT like keepAlive, while next is marked PLUS and previous ADVANCED.
	 */
	@Override
	@DELETE
	@Path( "/{iteratorId}" )
	@Operation( operationId = "entDrop" )
	@ApiLevel( ApiLevel.Level.EXPERT )
	public void drop( @PathParam( "iteratorId" ) UUID iteratorId )
	{
		super.drop( iteratorId );
	}
}
