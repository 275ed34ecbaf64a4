/*
 * Serves a server-held iterator over TemplateReference values through JSON REST endpoints for next
 * page, previous page, keep-alive and drop. The methods only delegate to RemoteIteratorRest with
 * their arguments unchanged. The class contributes the HTTP bindings, operation ids and API
 * levels. The UUID path segment is the only link between calls on one iterator.
 */
package de.bellero.ilm.ws.rest.model.processmodel;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.processmodel.TemplRefRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplateReference;
import de.bellero.ilm.ws.model.processmodel.TemplRefRemoteIteratorWebService;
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
 * REST resource for iterating template references held on the server; only the previous,
 * keep-alive and drop operations carry an API level.
 */
@Resource("TemplRefRemoteIteratorRest")
@Produces( MediaType.APPLICATION_JSON )
@Consumes( MediaType.APPLICATION_JSON )
public class TemplRefRemoteIteratorRest extends RemoteIteratorRest<TemplateReference, TemplRefRemoteIteratorData>{

	/**
	 * The TemplRefRemoteIteratorWebService parameter fixes which iterator service the base works
	 * on.
	 */
	public TemplRefRemoteIteratorRest( TemplRefRemoteIteratorWebService service, RequestHandler reqHandler,
			ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
			UnaryOperator<Exception> headerDataExcpAdapter )
	{
		// Everything goes straight to the base constructor, so no state lives in this class.
		super (service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}

	/**
	 * Redeclaring with TemplRefRemoteIteratorData as the return type puts the GET route and
	 * operation id on a signature naming the concrete page type.
	 */
	@Override
	@GET
	@Path( "/{iteratorId}/next" )
	@Operation( operationId = "templRefGetNext" )
	public TemplRefRemoteIteratorData getNext( @PathParam( "iteratorId" ) UUID iteratorId,
			@Default( "{iteratorDefaultCount}" ) @QueryParam( "count" ) Integer count, @QueryParam( "start" ) Integer start )
	{
		// start has no default marker and is null when absent from the query; count defaults
		// through {iteratorDefaultCount}.
		return super.getNext( iteratorId, count, start );
	}

	@Override
	@GET
	@Path( "/{iteratorId}/previous" )
	@Operation( operationId = "templRefGetPrevious" )
	@ApiLevel( ApiLevel.Level.PLUS )
	public TemplRefRemoteIteratorData getPrevious( @PathParam( "iteratorId" ) UUID iteratorId,
			@Default( "{iteratorDefaultCount}" ) @QueryParam( "count" ) Integer count )
	{
		// Only the id and count are forwarded, since the backward step takes no start.
		return super.getPrevious( iteratorId, count );
	}

	/**
	 * Without a parameter annotation, aliveTime is bound from the JSON body.
	 */
	@Override
	@POST
	@Path( "/{iteratorId}/remaining-alive-time" )
	@Operation( operationId = "templRefKeepAlive" )
	@ApiLevel( ApiLevel.Level.ADVANCED )
	public Long keepAlive( @PathParam( "iteratorId" ) UUID iteratorId, @Default( "{iteratorDefaultAliveTime}" ) Long aliveTime )
	{
		// The base's Long result is returned to the client as JSON.
		return super.keepAlive( iteratorId, aliveTime );
	}

	/**
	 * templRefDrop, like the other ids here, has to stay unique in the generated OpenAPI document.
	 */
	@Override
	@DELETE
	@Path( "/{iteratorId}" )
	@Operation( operationId = "templRefDrop" )
	@ApiLevel( ApiLevel.Level.ADVANCED )
	public void drop( @PathParam( "iteratorId" ) UUID iteratorId )
	{
		// Being void, a successful drop is answered with 204 No Content.
		super.drop( iteratorId );
	}

}
