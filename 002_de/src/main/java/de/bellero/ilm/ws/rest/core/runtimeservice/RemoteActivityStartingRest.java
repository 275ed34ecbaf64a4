/*
 * Serves the REST operations that start or resume an activity and that fetch session contexts for
 * activities. Start and resume each come in three forms: no callback, where the client polls for
 * messages; an SSE form, which builds an SSE stub on the client's connection; and a callback form,
 * which builds a REST stub on the client's URL. All three forms hand that stub, or null, to one
 * protected helper. Each helper turns the request headers into a session and calls the web
 * service. It maps the expected checked exceptions, after adaptHeaderData, to 400. The
 * session-context iterator shares one sub-resource built in the constructor.
 */
package de.bellero.ilm.ws.rest.core.runtimeservice;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.core.runtimeservice.ExecutionMessageCallback;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.execution.InvalidActivityStateException;
import de.bellero.ilm.model.execution.WrongAgentException;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.model.runtimeenvironment.IncompleteSessionContext;
import de.bellero.ilm.model.runtimeenvironment.ScInitialRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.runtimeservice.RemoteActivityStartingWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.service.openapi.Callback;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivityCallbackData;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivityRestCallbackData;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivitySseCallbackData;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ScRemoteIteratorRest;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Collection;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Resource("RemoteActivityStarting")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class RemoteActivityStartingRest extends AbstractSubResource<RemoteActivityStartingWebService> {

	/**
	 * Its value equals ExecutionMessageNotificationRest.PATH_DISPATCH, which the SSE stub uses as
	 * the real event name. The two constants must stay equal, or the documented name will no
	 * longer match the events sent.
	 */
	public static final String SSE_NAME_EXECUTION_MESSAGE = "execution-message";

	/**
	 * There is one iterator sub-resource per instance. getSimpleSessionContexts hands new results
	 * to it, and getSessionContextIterator exposes it, so both reach the same object.
	 */
	protected final ScRemoteIteratorRest scrir;

	public RemoteActivityStartingRest(RemoteActivityStartingWebService service, RequestHandler reqHandler,
			ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
			Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
		// The sub-resource reuses this resource's handlers and config. The method references mean
		// that object mapping and header-data adaptation go through this resource each time they
		// are used.
		this.scrir = new ScRemoteIteratorRest(getWebService().getScRemoteIteratorWebService(), getRequestHandler(),
				getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
				this::adaptHeaderData);
	}

	@POST
	@Path("/activity-start/simple")
	@SessionHeader

	@OperationResponses({ @OperationResponse(statusCode = 201, replacesDefault = true,
			value = OperationResponse.DefaultResponsePlaceholder.class, description = "default response"),
			@OperationResponse(statusCode = 400, value = { ParameterException.class,
					InvalidActivityStateException.class, InvalidInstanceStateException.class,
					IllegalArgumentException.class },
					description = "ParameterException is caused by invalid header data for deserialising session token.") })
	@Operation(description = "There is no callback for execution message notification. You have to check for messages while executing using /RuntimeEnvironment/{sessionId}/unreplied-requests and reply to this messages using /RuntimeEnvironment/reply .")
	@NotNull
	@Valid
	public SimpleSessionContext startActivity(
			@Default("PRODUCTION") @QueryParam("executionMode") ProcessConstants.ExecutionMode executionMode,
			@NotNull @Valid EbpInstanceReference activity) {

		// A null callback means no messages are pushed. As the operation description says, the
		// client must poll for unreplied requests itself.
		return startActivity(executionMode, activity, null);
	}

	@POST
	@Path("/activity-start/sse")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponse(statusCode = 400, value = { ParameterException.class, InvalidActivityStateException.class,
			InvalidInstanceStateException.class, IllegalArgumentException.class },
			description = "ParameterException is caused by invalid header data for deserialising session token.")
	@Operation(description = "You have to be registered to receive events via operation /sse. The events sent via SSE are JSON encoded ExecutionMessage. Event name will be '"
			+ SSE_NAME_EXECUTION_MESSAGE + "'. Reply to these messages using /RuntimeEnvironment/reply .")
	@NotNull
	@Valid
	public SimpleSessionContext startActivitySse(
			@Default("PRODUCTION") @QueryParam("executionMode") ProcessConstants.ExecutionMode executionMode,
			@NotNull @Valid ActivitySseCallbackData callback) {

		// A new stub is built for each request and bound to the SSE connection ID from the body.
		// Each started activity therefore sends its messages over the connection that this request
		// names.
		ExecutionMessageNotificationSseStub stub = new ExecutionMessageNotificationSseStub(callback.sseConn,
				getServiceResourceConfig().getSseHandler(), this::getObjectMapper, getWebService().getLogService());

		// The activity inside the callback body is the one started. The wrapper object only adds
		// the connection.
		return startActivity(executionMode, callback.activity, stub);
	}

	@POST
	@Path("/activity-start/callback")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.FULL)

	@OperationResponses({ @OperationResponse(statusCode = 201, replacesDefault = true,
			value = OperationResponse.DefaultResponsePlaceholder.class, description = "default response"),
			@OperationResponse(statusCode = 400, value = { ParameterException.class,
					InvalidActivityStateException.class, InvalidInstanceStateException.class,
					IllegalArgumentException.class },
					description = "ParameterException is caused by invalid header data for deserialising session token.") })
	@NotNull
	@Valid
	public SimpleSessionContext startActivityCallback(
			@Default("PRODUCTION") @QueryParam("executionMode") ProcessConstants.ExecutionMode executionMode,
			@NotNull @Valid @Callback(
					callbackUrlExpression = "{$request.body#/notificationCallback}",
					iFace = ExecutionMessageNotificationRest.class) ActivityRestCallbackData callback) {

		// The stub posts each message to the notificationCallback URL from the body and reads the
		// reply. The @Callback annotation documents that URL as implementing
		// ExecutionMessageNotificationRest.
		ExecutionMessageNotificationRestStub stub = new ExecutionMessageNotificationRestStub(
				callback.notificationCallback, this::getObjectMapper, getWebService().getLogService());

		return startActivity(executionMode, callback.activity, stub);
	}

	/**
	 * The execution mode and callback pass straight to the web service. Only ParameterException,
	 * the two state exceptions and WrongAgentException are turned into a 400 response. Any other
	 * exception propagates unchanged to the exception handling of the surrounding framework.
	 */
	protected SimpleSessionContext startActivity(ProcessConstants.ExecutionMode executionMode,
			EbpInstanceReference activity, ExecutionMessageCallback callback) {

		try {
			return getWebService().startActivity(Transformation.fromRest(getRequestHandler()), activity, executionMode,
					callback);
		}
		catch (ParameterException | InvalidActivityStateException | InvalidInstanceStateException
				| WrongAgentException e) {
			// adaptHeaderData runs before wrapping, so an error caused by bad session header data
			// is reported in its adapted form.
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	@POST
	@Path("/activity-continuation/simple")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.PLUS)

	@OperationResponses({ @OperationResponse(statusCode = 201, replacesDefault = true,
			value = OperationResponse.DefaultResponsePlaceholder.class, description = "default response"),
			@OperationResponse(statusCode = 400, value = { ParameterException.class,
					InvalidActivityStateException.class, InvalidInstanceStateException.class, WrongAgentException.class,
					IllegalArgumentException.class },
					description = "ParameterException is caused by invalid header data for deserialising session token.") })
	@Operation(description = "There is no callback for execution message notification. You have to check for messages while executing using /RuntimeEnvironment/{sessionId}/unreplied-requests and reply to this messages using /RuntimeEnvironment/reply .")
	@NotNull
	@Valid
	public SimpleSessionContext resumeActivity(@NotNull @Valid EbpInstanceReference activity) {
		// This resumes without any push channel, like startActivity with no callback. The client
		// must poll for messages.
		return resumeActivity(activity, null);
	}

	@POST
	@Path("/activity-continuation/sse")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponse(statusCode = 400, value = { ParameterException.class, InvalidActivityStateException.class,
			InvalidInstanceStateException.class, WrongAgentException.class, IllegalArgumentException.class },
			description = "ParameterException is caused by invalid header data for deserialising session token.")
	@Operation(description = "You have to be registered to receive events via operation /sse. The events sent via SSE are JSON encoded ExecutionMessage. Event name will be '"
			+ SSE_NAME_EXECUTION_MESSAGE + "'. Reply to these messages using /RuntimeEnvironment/reply .")
	@NotNull
	@Valid
	public SimpleSessionContext resumeActivitySse(@NotNull @Valid ActivitySseCallbackData callback) {
		// Like the SSE start, this builds a stub per request on the connection ID from the body.
		// The difference is that the activity is resumed, not started.
		ExecutionMessageNotificationSseStub stub = new ExecutionMessageNotificationSseStub(callback.sseConn,
				getServiceResourceConfig().getSseHandler(), this::getObjectMapper, getWebService().getLogService());

		return resumeActivity(callback.activity, stub);
	}

	@POST
	@Path("/activity-continuation/callback")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.FULL)

	@OperationResponses({ @OperationResponse(statusCode = 201, replacesDefault = true,
			value = OperationResponse.DefaultResponsePlaceholder.class, description = "default response"),
			@OperationResponse(statusCode = 400, value = { ParameterException.class,
					InvalidActivityStateException.class, InvalidInstanceStateException.class, WrongAgentException.class,
					IllegalArgumentException.class },
					description = "ParameterException is caused by invalid header data for deserialising session token.") })
	@NotNull
	@Valid
	public SimpleSessionContext resumeActivityCallback(@NotNull @Valid @Callback(
			callbackUrlExpression = "{$request.body#/notificationCallback}",
			iFace = ExecutionMessageNotificationRest.class) ActivityRestCallbackData callback) {

		// The REST stub posts to the client's notificationCallback URL, the same as the callback
		// form of start.
		ExecutionMessageNotificationRestStub stub = new ExecutionMessageNotificationRestStub(
				callback.notificationCallback, this::getObjectMapper, getWebService().getLogService());

		return resumeActivity(callback.activity, stub);
	}

	/**
	 * This mirrors the start helper without an execution mode. It maps the same four exception
	 * types to 400 and runs them through adaptHeaderData.
	 */
	protected SimpleSessionContext resumeActivity(EbpInstanceReference activity, ExecutionMessageCallback callback) {
		try {
			return getWebService().resumeActivity(Transformation.fromRest(getRequestHandler()), activity, callback);
		}
		catch (ParameterException | InvalidActivityStateException | InvalidInstanceStateException
				| WrongAgentException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	@PUT
	@Path("/session-context")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponse(statusCode = 400, value = { ParameterException.class, InvalidActivityStateException.class,
			InvalidInstanceStateException.class, WrongAgentException.class },
			description = "ParameterException is caused by invalid header data for deserialising session token.")
	@NotNull
	@Valid
	public IncompleteSessionContext getSimpleSessionContext(
			@Default("PRODUCTION") @QueryParam("executionMode") ProcessConstants.ExecutionMode executionMode,
			@NotNull @Valid EbpInstanceReference activity) {

		try {
			// The web service returns an incomplete session context for the activity. No callback
			// is involved and nothing is registered for notification.
			return getWebService().getSimpleSessionContext(Transformation.fromRest(getRequestHandler()), activity,
					executionMode);
		}
		catch (ParameterException | InvalidActivityStateException | InvalidInstanceStateException
				| WrongAgentException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	@POST
	@Path("/SessionContextIterator/session-context")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.EXPERT)

	@OperationResponses({ @OperationResponse(statusCode = 400, value = ParameterException.class,
			description = "ParameterException is caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = 500, value = { DataSourceException.class, DataConsistencyException.class }) })
	@Valid
	public ScInitialRemoteIteratorData getSimpleSessionContexts(
			@Default("PRODUCTION") @QueryParam("executionMode") ProcessConstants.ExecutionMode executionMode,
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime,
			@NotEmpty Collection<@Valid EbpInstanceReference> activities) {

		try {
			// An explicit null from the query falls back to the configured default count. For
			// example, a request without count uses getIteratorDefaultCount() instead of passing
			// null on to the web service.
			if (null == count) {
				count = getServiceResourceConfig().getIteratorDefaultCount();
			}
			// The web service builds the first batch of session contexts for the given activities,
			// limited by count.
			ScInitialRemoteIteratorData ret = getWebService().getSimpleSessionContexts(
					Transformation.fromRest(getRequestHandler()), activities, executionMode, count);
			// The result and the requested aliveTime go to the shared iterator sub-resource. Its
			// return value is what the client receives, so further batches can be fetched under
			// /SessionContextIterator.
			return this.scrir.initIteratorAndRespStatus(ret, aliveTime);
		}
		catch (ParameterException pe) {
			// Only a ParameterException goes through adaptHeaderData and becomes 400, because it
			// can come from bad session header data.
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
		}
		catch (DataSourceException | DataConsistencyException e) {
			// Data source and consistency failures are server-side problems. They are wrapped as
			// 500 without header adaptation.
			throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	@Path("/SessionContextIterator")
	@ApiLevel(ApiLevel.Level.EXPERT)
	@NotNull
	public ScRemoteIteratorRest getSessionContextIterator() {
		// There is no HTTP method annotation, so this acts as a JAX-RS sub-resource locator.
		// Requests below /SessionContextIterator go to the shared iterator object. The POST for
		// /SessionContextIterator/session-context above is matched on this class, because its
		// literal path is longer.
		return this.scrir;
	}

	/**
	 * As a void resource method it answers with no content under JAX-RS. The parameter does
	 * nothing here beyond making its type part of the API description.
	 */
	@POST
	@Path("/acd/model-types")
	public void addActivityCallbackDataToModel(ActivityCallbackData acd) {
		// intentionally empty, only exposes ActivityCallbackData in the API model types
	}

}
