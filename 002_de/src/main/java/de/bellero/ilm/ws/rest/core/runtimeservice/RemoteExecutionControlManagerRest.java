/*
 * Exposes the execution-control operations of RemoteExecutionControlManagerWebService as JSON
 * endpoints over HTTP. Each endpoint turns the current request into session data with
 * Transformation.fromRest, passes it on with the posted EbpInstanceReference, and returns what the
 * web service returns. Expected failures become HTTP errors through the shared ExceptionHandler:
 * parameter and argument errors give 400 after adaptHeaderData, interrupted waits give 504, and
 * data-source failures give 500. A nested AsRemoteIteratorRest shares this resource's handlers and
 * config. It sets up the iterator created by getActivitiesIterator and serves the follow-up calls
 * under /ActivityStateIterator.
 */
package de.bellero.ilm.ws.rest.core.runtimeservice;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.common.ExecutionControlProperties;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.model.runtimeenvironment.ActivityState;
import de.bellero.ilm.model.runtimeenvironment.AsInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.InterruptException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.runtimeservice.RemoteExecutionControlManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.AsRemoteIteratorRest;

import java.util.List;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

/**
 * REST interface for {@link RemoteExecutionControlManagerWebService}.
 */
@Resource("RemoteExecutionControlManager")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@ApiLevel(ApiLevel.Level.EXPERT)
public class RemoteExecutionControlManagerRest extends AbstractSubResource<RemoteExecutionControlManagerWebService>
{
	/** Handler for {@link AsRemoteIteratorRest} */
	protected final AsRemoteIteratorRest asrir;

	/**
	 * Builds the resource and its nested iterator handler from one set of handlers, so both map
	 * requests, responses and errors the same way.
	 */
	public RemoteExecutionControlManagerRest( RemoteExecutionControlManagerWebService service, RequestHandler reqHandler, ResponseHandler respHandler,
			ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
			UnaryOperator<Exception> headerDataExcpAdapter )
	{
		// The superclass stores the service and handlers, which the getters below read.
		super( service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter );

		// This runs after super so the getters return the values just stored. The method
		// references make the iterator handler use this resource's object mapper and header-data
		// adapter whenever it needs them.
		asrir = new AsRemoteIteratorRest( getWebService().getAsRemoteIteratorWebService(), getRequestHandler(), getResponseHandler(), getExceptionHandler(),
				getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData );
	}

	/** HTTP-PUT <tt>/execution-control-properties</tt> */
	@PUT
	@Path( "/execution-control-properties" )
	@SessionHeader
	@OperationResponse( statusCode = HTTP_BAD_REQUEST, value =
	{ ParameterException.class, IllegalArgumentException.class },
			description = "ParameterException is caused by invalid header data for deserialising session token." )
	@Valid
	public ExecutionControlProperties getExecutionControlProperties( @NotNull @Valid EbpInstanceReference activity )
	{
		try
		{
			// Transformation.fromRest reads the session from the request handler; the endpoint's
			// annotation says a ParameterException here comes from invalid header data for the
			// session token.
			return getWebService().getExecutionControlProperties( Transformation.fromRest( getRequestHandler() ), activity );
		}
		catch (ParameterException | IllegalArgumentException e)
		{
			// adaptHeaderData runs on the exception before wrapping, so header-data problems reach
			// the client as 400 Bad Request in the adapted form.
			throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Status.BAD_REQUEST );
		}
	}

	/** HTTP-POST <tt>/suspension</tt> */
	@POST
	@Path( "/suspension" )
	@SessionHeader
	@OperationResponses(
	{ @OperationResponse( statusCode = HTTP_BAD_REQUEST, value =
	{ ParameterException.class, IllegalArgumentException.class },
			description = "ParameterException is caused by invalid header data for deserialising session token." ),
			@OperationResponse( statusCode = HTTP_GATEWAY_TIMEOUT, value = InterruptException.class ) } )
	public Boolean suspendActivity( @QueryParam( "timeToRespond" ) Long timeToRespond, @NotNull @Valid EbpInstanceReference activity )
	{
		// Stays null when no timeToRespond is given, because that path calls the variant without a
		// time limit and keeps no result. The endpoint then returns null instead of a Boolean.
		Boolean ret = null;
		try
		{
			// A missing query parameter selects the variant without a time limit. Any value,
			// including zero, selects the timed variant.
			if (null == timeToRespond)
			{
				getWebService().suspendActivity( Transformation.fromRest( getRequestHandler() ), activity );
			}
			else
			{
				try
				{
					// Only the timed variant yields a Boolean result and can be interrupted.
					ret = getWebService().suspendActivity( Transformation.fromRest( getRequestHandler() ), activity, timeToRespond );
				}
				catch (InterruptException ie)
				{
					// InterruptException is caught only around the timed call, so only requests
					// that send timeToRespond can get 504 Gateway Timeout.
					throw getExceptionHandler().wrapExpectedException( ie, Status.GATEWAY_TIMEOUT );
				}
			}
			return ret;
		}
		catch (ParameterException | IllegalArgumentException e)
		{
			throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Status.BAD_REQUEST );
		}
	}

	/** HTTP-POST <tt>/closing</tt> */
	@POST
	@Path( "/closing" )
	@SessionHeader
	@OperationResponses(
	{ @OperationResponse( statusCode = HTTP_BAD_REQUEST, value =
	{ ParameterException.class, IllegalArgumentException.class },
			description = "ParameterException is caused by invalid header data for deserialising session token." ),
			@OperationResponse( statusCode = HTTP_GATEWAY_TIMEOUT, value = InterruptException.class ) } )
	public Boolean finishActivity( @QueryParam( "timeToRespond" ) Long timeToRespond, @NotNull @Valid EbpInstanceReference activity )
	{
		// Same scheme as suspendActivity: null when timeToRespond is absent, otherwise the timed
		// call's Boolean.
		Boolean ret = null;
		try
		{
			// A missing timeToRespond picks the finishActivity variant without a time limit.
			if (null == timeToRespond)
			{
				getWebService().finishActivity( Transformation.fromRest( getRequestHandler() ), activity );
			}
			else
			{
				try
				{
					ret = getWebService().finishActivity( Transformation.fromRest( getRequestHandler() ), activity, timeToRespond );
				}
				catch (InterruptException ie)
				{
					// An interrupted timed finish becomes 504 Gateway Timeout.
					throw getExceptionHandler().wrapExpectedException( ie, Status.GATEWAY_TIMEOUT );
				}
			}
			return ret;
		}
		catch (ParameterException | IllegalArgumentException e)
		{
			throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Status.BAD_REQUEST );
		}
	}

	/** HTTP-POST <tt>/reset</tt> */
	@POST
	@Path( "/reset" )
	@SessionHeader
	@OperationResponses(
	{ @OperationResponse( statusCode = HTTP_BAD_REQUEST, value =
	{ ParameterException.class, IllegalArgumentException.class },
			description = "ParameterException is caused by invalid header data for deserialising session token." ),
			@OperationResponse( statusCode = HTTP_GATEWAY_TIMEOUT, value = InterruptException.class ) } )
	public Boolean resetActivity( @QueryParam( "timeToRespond" ) Long timeToRespond, @NotNull @Valid EbpInstanceReference activity )
	{
		// Same scheme as suspendActivity: the result stays null unless the timed reset runs.
		Boolean ret = null;
		try
		{
			// A missing timeToRespond picks the resetActivity variant without a time limit.
			if (null == timeToRespond)
			{
				getWebService().resetActivity( Transformation.fromRest( getRequestHandler() ), activity );
			}
			else
			{
				try
				{
					ret = getWebService().resetActivity( Transformation.fromRest( getRequestHandler() ), activity, timeToRespond );
				}
				catch (InterruptException ie)
				{
					// An interrupted timed reset becomes 504 Gateway Timeout.
					throw getExceptionHandler().wrapExpectedException( ie, Status.GATEWAY_TIMEOUT );
				}
			}
			return ret;
		}
		catch (ParameterException | IllegalArgumentException e)
		{
			throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Status.BAD_REQUEST );
		}
	}

	/** HTTP-POST <tt>/abortion</tt> */
	@POST
	@Path( "/abortion" )
	@SessionHeader
	@OperationResponse( statusCode = HTTP_BAD_REQUEST, value =
	{ ParameterException.class, IllegalArgumentException.class },
			description = "ParameterException is caused by invalid header data for deserialising session token." )
	@NotNull
	public Boolean abortActivity( @Default( "9223372036854775807" ) @QueryParam( "timeToRespond" ) Long timeToRespond,
			@NotNull @Valid EbpInstanceReference activity )
	{
		// The @Default of Long.MAX_VALUE means timeToRespond has a value when the request omits
		// it. Unlike the other commands, abort always uses the timed call, and no
		// InterruptException handling or 504 applies.
		try
		{
			return getWebService().abortActivity( Transformation.fromRest( getRequestHandler() ), activity, timeToRespond );
		}
		catch (ParameterException | IllegalArgumentException e)
		{
			throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Status.BAD_REQUEST );
		}
	}

	/** HTTP-POST <tt>/signal</tt> */
	@POST
	@Path( "/signal" )
	@SessionHeader
	@OperationResponses(
	{ @OperationResponse( statusCode = HTTP_BAD_REQUEST, value =
	{ ParameterException.class, IllegalArgumentException.class },
			description = "ParameterException is caused by invalid header data for deserialising session token." ),
			@OperationResponse( statusCode = HTTP_GATEWAY_TIMEOUT, value = InterruptException.class ) } )
	public Boolean sendSignalToActivity( @NotNull @QueryParam( "signal" ) Integer signal, @QueryParam( "timeToRespond" ) Long timeToRespond,
			@NotNull @Valid EbpInstanceReference activity )
	{
		// Same scheme as suspendActivity: null unless timeToRespond is given. The signal parameter
		// is required and goes to both variants.
		Boolean ret = null;
		try
		{
			if (null == timeToRespond)
			{
				// Signal delivery without a time limit; no result is kept.
				getWebService().sendSignalToActivity( Transformation.fromRest( getRequestHandler() ), activity, signal );
			}
			else
			{
				try
				{
					ret = getWebService().sendSignalToActivity( Transformation.fromRest( getRequestHandler() ), activity, signal, timeToRespond );
				}
				catch (InterruptException ie)
				{
					// An interrupted timed signal becomes 504 Gateway Timeout.
					throw getExceptionHandler().wrapExpectedException( ie, Status.GATEWAY_TIMEOUT );
				}
			}
			return ret;
		}
		catch (ParameterException | IllegalArgumentException e)
		{
			throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Status.BAD_REQUEST );
		}
	}

	/** HTTP-PUT <tt>/activity-state</tt> */
	@PUT
	@Path( "/activity-state" )
	@SessionHeader
	@OperationResponse( statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
			description = "ParameterException is caused by invalid header data for deserialising session token." )
	@Valid
	public ActivityState getActivityState( @NotNull @Valid EbpInstanceReference activity )
	{
		try
		{
			// Only ParameterException is mapped here; this endpoint does not catch
			// IllegalArgumentException.
			return (getWebService().getActivityState( Transformation.fromRest( getRequestHandler() ), activity ));
		}
		catch (ParameterException pe)
		{
			throw getExceptionHandler().wrapExpectedException( adaptHeaderData( pe ), Status.BAD_REQUEST );
		}
	}

	/** HTTP-POST <tt>/ActivityStateIterator/activity-state</tt> */
	@POST
	@Path( "/ActivityStateIterator/activity-state" )
	@SessionHeader
	@OperationResponses(
	{ @OperationResponse( statusCode = HTTP_CREATED, value = OperationResponse.DefaultResponsePlaceholder.class,
			description = "If the returned remote iterator has more data, it will remain on server-side until dropped. "
					+ "If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned." ),
			@OperationResponse( statusCode = HTTP_BAD_REQUEST, value =
			{ ParameterException.class, ServiceAccessControlException.class },
					description = "ParameterException is caused by invalid header data for deserialising session token." ),
			@OperationResponse( statusCode = HTTP_INTERNAL_ERROR, value =
			{ DataSourceException.class, DataConsistencyException.class } ) } )
	@Valid
	public AsInitialRemoteIteratorData getActivitiesIterator( @Default( "false" ) @QueryParam( "allActivities" ) Boolean allActivities,
			@Positive @Default( "{iteratorDefaultCount}" ) @QueryParam( "count" ) Integer count,
			@Default( "{iteratorDefaultAliveTime}" ) @QueryParam( "aliveTime" ) Long aliveTime,
			@NotNull List<de.bellero.adept2.model.runtimeenvironment.ActivityState.State> states )
	{
		try
		{
			// The configured default is applied here as well, so a null count never reaches the
			// web service even if the @Default placeholder was not resolved.
			if (null == count)
			{
				count = getServiceResourceConfig().getIteratorDefaultCount();
			}
			// Only the first batch and its metadata come from the web service. The states list
			// filters activities, and allActivities is passed through unchanged.
			final AsInitialRemoteIteratorData ret = getWebService().getActivitiesIterator( Transformation.fromRest( getRequestHandler() ), states,
					count, allActivities );
			// The nested handler decides, from the returned data and aliveTime, whether the
			// iterator stays on the server (201 Created) or is dropped (200), as the HTTP_CREATED
			// description says.
			return asrir.initIteratorAndRespStatus( ret, aliveTime );
		}
		catch (ParameterException | ServiceAccessControlException e)
		{
			// An access-control refusal is reported with the same 400 status as invalid header
			// data.
			throw getExceptionHandler().wrapExpectedException( adaptHeaderData( e ), Status.BAD_REQUEST );
		}
		catch (DataSourceException | DataConsistencyException e)
		{
			// Data-source and consistency failures skip adaptHeaderData and become 500 Internal
			// Server Error.
			throw getExceptionHandler().wrapExpectedException( e, Status.INTERNAL_SERVER_ERROR );
		}
	}

	/** For handling associated resources of {@link AsRemoteIteratorRest}: <tt>/ActivityStateIterator/*</tt> */
	@Path( "/ActivityStateIterator" )
	@NotNull
	public AsRemoteIteratorRest getActivityStateIterator()
	{
		// Sub-resource locator: every request below /ActivityStateIterator goes to the single
		// handler built in the constructor, which works on the iterators that
		// getActivitiesIterator created.
		return asrir;
	}

	/** HTTP-POST <tt>/awaiting-termination</tt> */
	@POST
	@Path( "/awaiting-termination" )
	@SessionHeader
	@OperationResponses(
	{ @OperationResponse( statusCode = HTTP_BAD_REQUEST, value = ParameterException.class,
			description = "ParameterException is caused by invalid header data for deserialising session token." ),
			@OperationResponse( statusCode = HTTP_GATEWAY_TIMEOUT, value = InterruptException.class ) } )
	@Valid
	public ActivityState waitForTermination( @Default( "9223372036854775807" ) @QueryParam( "timeToRespond" ) Long timeToRespond,
			@NotNull @Valid EbpInstanceReference activity )
	{
		try
		{
			// With the Long.MAX_VALUE default, an omitted timeToRespond still goes to the timed
			// wait with the largest possible limit.
			return (getWebService().waitForTermination( Transformation.fromRest( getRequestHandler() ), activity, timeToRespond ));
		}
		catch (ParameterException pe)
		{
			throw getExceptionHandler().wrapExpectedException( adaptHeaderData( pe ), Status.BAD_REQUEST );
		}
		catch (InterruptException ie)
		{
			// An interrupted wait becomes 504 Gateway Timeout, not an error in the returned
			// ActivityState.
			throw getExceptionHandler().wrapExpectedException( ie, Status.GATEWAY_TIMEOUT );
		}
	}
}
