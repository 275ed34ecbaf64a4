/*
 * Exposes iteration over execution context responses as JSON REST endpoints that fetch the next or
 * previous items, extend the iterator's alive time and drop it. Each JAX-RS method adds only the
 * path, HTTP verb, operation id and API level, then delegates to the inherited method. That
 * inherited method fills in defaults, calls the web service and maps the exceptions it expects to
 * HTTP statuses. The constructor narrows the service to the execution-context iterator service, so
 * every delegated call reaches that service.
 */
package de.bellero.ilm.ws.rest.model.execution;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.execution.EcRemoteIteratorData;
import de.bellero.ilm.model.execution.ExecutionContextResponse;
import de.bellero.ilm.ws.model.execution.EcRemoteIteratorWebService;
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

@Resource( "EcRemoteIterator" )
@Produces( MediaType.APPLICATION_JSON )
@Consumes( MediaType.APPLICATION_JSON )
public class EcRemoteIteratorRest
		extends RemoteIteratorRest<ExecutionContextResponse, EcRemoteIteratorData> {

	/**
	 * Creates a pass through tier for the given service implementation and call processing support.
	 * 
	 * @param service the service implementation
	 * @param reqHandler the request handler tier
	 * @param respHandler the response handler tier
	 * @param excpHandler the exception handler tier
	 * @param srConf the service resource configuration
	 * @param objectMapper the object mapper
	 * @param headerDataExcpAdapter the exception adapter function for header data access exceptions
	 */
	public EcRemoteIteratorRest( EcRemoteIteratorWebService service, RequestHandler reqHandler,
			ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
			Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter )
	{
		// Passes everything through unchanged; the typed service parameter is what binds the
		// generic base to ExecutionContextResponse items.
		super( service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter );
	}

	@Override
	@GET
	@Path( "/{iteratorId}/next" )
	@Operation( operationId = "execCtxtGetNext" )
	@ApiLevel( Level.PLUS )
	public EcRemoteIteratorData getNext( @PathParam( "iteratorId" ) UUID iteratorId,
			@Default( "{iteratorDefaultCount}" ) @QueryParam( "count" ) Integer count,
			@QueryParam( "start" ) Integer start )
	{
		// A missing count becomes the configured default iterator count in the super method;
		// illegal arguments give 400, data source problems 500, and a failed connection or ended
		// iteration 410.
		return super.getNext( iteratorId, count, start );
	}

	/**
	 * Same defaulting and status mapping as getNext, but without a start offset.
	 */
	@Override
	@GET
	@Path( "/{iteratorId}/previous" )
	@Operation( operationId = "execCtxtGetPrevious" )
	@ApiLevel( Level.ADVANCED )
	public EcRemoteIteratorData getPrevious( @PathParam( "iteratorId" ) UUID iteratorId,
			@Default( "{iteratorDefaultCount}" ) @QueryParam( "count" ) Integer count )
	{
		// Returns the previous items rather than the next ones; the iterator ID alone determines
		// the position.
		return super.getPrevious( iteratorId, count );
	}

	/**
	 * The unannotated aliveTime parameter is the request body, read as a JSON number; when it is
	 * absent, the service meta data's alive time extension is used instead.
	 */
	@Override
	@POST
	@Path( "/{iteratorId}/remaining-alive-time" )
	@Operation( operationId = "execCtxtKeepAlive" )
	@ApiLevel( Level.EXPERT )
	public Long keepAlive( @PathParam( "iteratorId" ) UUID iteratorId,
			@Default( "{iteratorDefaultAliveTime}" ) Long aliveTime )
	{
		// Returns the remaining alive time in milliseconds; an unknown iterator ID is reported as
		// 404.
		return super.keepAlive( iteratorId, aliveTime );
	}

	/**
	 * A void JAX-RS method answers 204 No Content on success, while an unknown ID still maps to
	 * 404.
	 */
	@Override
	@DELETE
	@Path( "/{iteratorId}" )
	@Operation( operationId = "execCtxtDrop" )
	@ApiLevel( Level.EXPERT )
	public void drop( @PathParam( "iteratorId" ) UUID iteratorId )
	{
		super.drop( iteratorId );
	}
}
