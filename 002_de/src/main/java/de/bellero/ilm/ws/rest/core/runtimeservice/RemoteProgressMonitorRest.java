/*
 * Exposes the progress reporting of RemoteProgressMonitorWebService as POST endpoints keyed by a
 * session id in the path, so a client can begin a task, report progress, end it and set its state.
 * Each call reads the caller's session from the request with Transformation.fromRest and passes it
 * to the web service with the path's sessionId. Nothing is returned, so a successful call has no
 * response body. Invalid header data, an unknown session and refused access all give 400 Bad
 * Request after adaptHeaderData.
 */
package de.bellero.ilm.ws.rest.core.runtimeservice;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.adept2.model.runtimeenvironment.TaskState;
import de.bellero.ilm.model.runtimeenvironment.UnknownSessionException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.runtimeservice.RemoteProgressMonitorWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

/**
 * REST interface for {@link RemoteProgressMonitorWebService}.
 */
@Resource("RemoteProgressMonitor")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@ApiLevel(ApiLevel.Level.EXPERT)
public class RemoteProgressMonitorRest extends AbstractSubResource<RemoteProgressMonitorWebService>
{
	/**
	 * Only hands the service, handlers, config and adapters to the superclass; the monitor
	 * endpoints need no state of their own.
	 */
	public RemoteProgressMonitorRest( RemoteProgressMonitorWebService service, RequestHandler reqHandler, ResponseHandler respHandler,
			ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
			UnaryOperator<Exception> headerDataExcpAdapter )
	{
		super( service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter );
	}

	/** HTTP-POST <tt>/{sessionId}/begin</tt> */
	@POST
	@Path( "/{sessionId}/begin" )
	@SessionHeader
	@OperationResponse( statusCode = HTTP_BAD_REQUEST, value =
	{ ParameterException.class, UnknownSessionException.class,
			ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token." )
	public void beginTask( @NotNull @PathParam( "sessionId" ) String sessionId, @QueryParam( "overallWorkUnits" ) Integer overallWorkUnits )
	{
		try
		{
			// overallWorkUnits has no @NotNull and no @Default, so a request without it passes
			// null to the web service.
			getWebService().beginTask( Transformation.fromRest( getRequestHandler() ), sessionId, overallWorkUnits );
			return;
		}
		catch (ParameterException | UnknownSessionException | ServiceAccessControlException e)
		{
			// All three expected failures share one status. The client tells an unknown session
			// from bad header data only by the wrapped exception, not by the HTTP code.
			throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Status.BAD_REQUEST );
		}
	}

	/** HTTP-POST <tt>/{sessionId}/progress</tt> */
	@POST
	@Path( "/{sessionId}/progress" )
	@SessionHeader
	@OperationResponse( statusCode = HTTP_BAD_REQUEST, value =
	{ ParameterException.class, UnknownSessionException.class,
			ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token." )
	public void progress( @NotNull @PathParam( "sessionId" ) String sessionId )
	{
		try
		{
			// Reports progress for the session without a work-unit count; the request carries only
			// the path id.
			getWebService().progress( Transformation.fromRest( getRequestHandler() ), sessionId );
			return;
		}
		catch (ParameterException | UnknownSessionException | ServiceAccessControlException e)
		{
			// Same mapping as beginTask: all three expected exceptions become 400 after
			// adaptHeaderData.
			throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Status.BAD_REQUEST );
		}
	}

	/** HTTP-POST <tt>/{sessionId}/end</tt> */
	@POST
	@Path( "/{sessionId}/end" )
	@SessionHeader
	@OperationResponse( statusCode = HTTP_BAD_REQUEST, value =
	{ ParameterException.class, UnknownSessionException.class,
			ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token." )
	public void endTask( @NotNull @PathParam( "sessionId" ) String sessionId )
	{
		try
		{
			// Ends the task for the given session; the path id is the only input besides the
			// header session.
			getWebService().endTask( Transformation.fromRest( getRequestHandler() ), sessionId );
			return;
		}
		catch (ParameterException | UnknownSessionException | ServiceAccessControlException e)
		{
			// Same 400 mapping as the other monitor endpoints.
			throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Status.BAD_REQUEST );
		}
	}

	/** HTTP-POST <tt>/{sessionId}/task-state</tt> */
	@POST
	@Path( "/{sessionId}/task-state" )
	@SessionHeader
	@OperationResponse( statusCode = HTTP_BAD_REQUEST, value =
	{ ParameterException.class, UnknownSessionException.class,
			ServiceAccessControlException.class }, description = "ParameterException is caused by invalid header data for deserialising session token." )
	public void setTaskState( @NotNull @PathParam( "sessionId" ) String sessionId,
			@NotNull @QueryParam( "taskState" ) TaskState taskState )
	{
		try
		{
			// taskState comes from a required query parameter, so JAX-RS has already converted and
			// validated it before this call.
			getWebService().setTaskState( Transformation.fromRest( getRequestHandler() ), sessionId, taskState );
			return;
		}
		catch (ParameterException | UnknownSessionException | ServiceAccessControlException e)
		{
			// Same 400 mapping as the other monitor endpoints.
			throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Status.BAD_REQUEST );
		}
	}
}
