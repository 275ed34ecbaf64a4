/*
 * Serves a server-held iterator over ResourceInstance items as JSON REST endpoints for next and
 * previous pages, keep-alive and drop. The methods delegate their arguments unchanged to
 * RemoteIteratorRest. The class adds only HTTP verbs, relative paths, operation ids and API
 * levels. Every call names its iterator by the UUID path segment.
 */
package de.bellero.ilm.ws.rest.model.resourcemodel;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.resourcemodel.ResInstRemoteIteratorData;
import de.bellero.ilm.model.resourcemodel.ResourceInstance;
import de.bellero.ilm.ws.model.resourcemodel.ResInstRemoteIteratorWebService;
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
 * REST resource for iterating resource instances held on the server; only the previous,
 * keep-alive and drop operations carry an API level.
 */
@Resource("ResInstRemoteIteratorRest")
@Produces( MediaType.APPLICATION_JSON )
@Consumes( MediaType.APPLICATION_JSON )
public class ResInstRemoteIteratorRest extends RemoteIteratorRest<ResourceInstance, ResInstRemoteIteratorData>{

	/**
	 * ResInstRemoteIteratorWebService as the parameter type binds this resource to resource
	 * instance iteration.
	 */
	public ResInstRemoteIteratorRest( ResInstRemoteIteratorWebService service, RequestHandler reqHandler,
			ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
			UnaryOperator<Exception> headerDataExcpAdapter )
	{
		// The seven arguments pass to the base in order; this class has no fields.
		super (service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}

	/**
	 * Redeclared so the route and operation id sit on a method returning ResInstRemoteIteratorData
	 * instead of the base's generic type.
	 */
	@Override
	@GET
	@Path( "/{iteratorId}/next" )
	@Operation( operationId = "resInstGetNext" )
	public ResInstRemoteIteratorData getNext( @PathParam( "iteratorId" ) UUID iteratorId,
			@Default( "{iteratorDefaultCount}" ) @QueryParam( "count" ) Integer count, @QueryParam( "start" ) Integer start )
	{
		// count falls back to the {iteratorDefaultCount} marker, while start, having no marker, is
		// null when the query omits it.
		return super.getNext( iteratorId, count, start );
	}

	@Override
	@GET
	@Path( "/{iteratorId}/previous" )
	@Operation( operationId = "resInstGetPrevious" )
	@ApiLevel( ApiLevel.Level.PLUS )
	public ResInstRemoteIteratorData getPrevious( @PathParam( "iteratorId" ) UUID iteratorId,
			@Default( "{iteratorDefaultCount}" ) @QueryParam( "count" ) Integer count )
	{
		// The backward step forwards only the id and count, with no start.
		return super.getPrevious( iteratorId, count );
	}

	/**
	 * Lacking a parameter annotation, aliveTime is bound from the JSON request body.
	 */
	@Override
	@POST
	@Path( "/{iteratorId}/remaining-alive-time" )
	@Operation( operationId = "resInstKeepAlive" )
	@ApiLevel( ApiLevel.Level.ADVANCED )
	public Long keepAlive( @PathParam( "iteratorId" ) UUID iteratorId, @Default( "{iteratorDefaultAliveTime}" ) Long aliveTime )
	{
		// The Long from the base is written out as JSON.
		return super.keepAlive( iteratorId, aliveTime );
	}

	/**
	 * Operation ids like resInstDrop must stay unique in the OpenAPI description.
	 */
	@Override
	@DELETE
	@Path( "/{iteratorId}" )
	@Operation( operationId = "resInstDrop" )
	@ApiLevel( ApiLevel.Level.ADVANCED )
	public void drop( @PathParam( "iteratorId" ) UUID iteratorId )
	{
		// A successful drop is answered with 204 No Content, since the method is void.
		super.drop( iteratorId );
	}

}
