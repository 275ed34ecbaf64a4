/*
 * Exposes instance-control operations of an execution web service as JSON REST endpoints: creating
 * data containers, starting, suspending, resuming and aborting instances, consistency checks, and
 * paged template listings. Each endpoint builds the session argument with
 * fromRest(getRequestHandler()), delegates to the web service, and turns checked exceptions into
 * wrapped HTTP errors. Parameter and state errors go through adaptHeaderData and become 400; data
 * source, consistency and container errors become 500. Start and resume each come in three
 * variants (plain, SSE connection, callback URL), which build an InstanceStateCallback stub or
 * pass null and then funnel into one shared protected helper. Two remote-iterator sub-resources
 * are created once in the constructor and reused by the listing endpoints and the sub-resource
 * locators.
 */
package de.bellero.ilm.ws.rest.core.executionmanager;

import static de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation.fromRest;
import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;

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
import de.bellero.ilm.core.executionmanager.InstanceStateCallback;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.datamanagement.DataContainer;
import de.bellero.ilm.model.datamanagement.InvalidDataContainerException;
import de.bellero.ilm.model.execution.ConsistencyCheckResponse;
import de.bellero.ilm.model.execution.InputDataContext;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.model.processmodel.InvalidTemplateStateException;
import de.bellero.ilm.model.processmodel.TemplIdInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplRefInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.executionmanager.InstanceControlWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.service.openapi.Callback;
import de.bellero.ilm.ws.rest.model.execution.InstanceCreationData;
import de.bellero.ilm.ws.rest.model.execution.InstanceCreationRestData;
import de.bellero.ilm.ws.rest.model.execution.InstanceCreationSseData;
import de.bellero.ilm.ws.rest.model.execution.InstanceStateData;
import de.bellero.ilm.ws.rest.model.processmodel.TemplIdRemoteIteratorRest;
import de.bellero.ilm.ws.rest.model.processmodel.TemplRefRemoteIteratorRest;

import io.swagger.v3.oas.annotations.Operation;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Produces({ MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_JSON })
@Resource("InstanceControl")
public class InstanceControlRest extends AbstractSubResource<InstanceControlWebService> {

	// Event names matching the ones announced in the SSE operation descriptions below, kept public
	// so other classes can refer to the same strings.
	public static final String	SSE_NAME_INSTANCE_FINISHED		= "instance-finished";
	public static final String	SSE_NAME_INSTANCE_SUSPENDED		= "instance-suspended";
	public static final String	SSE_NAME_INSTANCE_RESUMED		= "instance-resumed";
	public static final String	SSE_NAME_INSTANCE_FAILED		= "instance-failed";
	public static final String	SSE_NAME_AUTOSTART_PENDING		= "autostart-pending";

	// Iterator sub-resource for template-ID results, fed by getInstantiableTemplates and exposed
	// under /InstTemplIterator.
	protected final TemplIdRemoteIteratorRest						tirir;
	// Iterator sub-resource for template-reference results, fed by getTemplRefs and
	// getInstantiableTemplRefs and exposed under /TemplateRefIterator.
	protected final TemplRefRemoteIteratorRest						trrir;

	// One map shared by every SSE stub this resource creates, across all requests, so it is
	// synchronized.
	protected final Map<UUID, UUID>									allSseStubs;
	// Counterpart of allSseStubs for callback-URL stubs; every REST stub created here receives
	// this same map.
	protected final Map<UUID, URL>									allRestStubs;

	public InstanceControlRest(InstanceControlWebService service, RequestHandler reqHandler,
			ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
			Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
		// The superclass must store the handlers and config first, because the sub-resources below
		// read them back through the getters.
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
		// The sub-resource gets method references, not values, so the object mapper is fetched at
		// each use and header-data adaptation goes through this resource's adaptHeaderData.
		tirir = new TemplIdRemoteIteratorRest(getWebService().getTemplIdRemoteIteratorWebService(),
				getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(),
				this::getObjectMapper, this::adaptHeaderData);
		trrir = new TemplRefRemoteIteratorRest(getWebService().getInstTemplRefRemoteIteratorWebService(),
				getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(),
				this::getObjectMapper, this::adaptHeaderData);

		// synchronizedMap guards single calls only; any code iterating over these maps has to
		// synchronize on the map itself.
		allSseStubs = Collections.synchronizedMap(new HashMap<>());
		allRestStubs = Collections.synchronizedMap(new HashMap<>());
	}

	// Delegates the container creation for the given template; a ParameterException is adapted and
	// mapped to 400, an unexpected container implementation to 500.
	@GET
	@Path("/instance-data-container/{templId}")
	@SessionHeader
	@OperationResponses({ @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = { ParameterException.class,
			IllegalArgumentException.class }, description = "ParameterException is caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HTTP_INTERNAL_ERROR, value = { InvalidDataContainerException.class }, description = "Caused by unexpected implementation class for data container.") })
	@NotNull
	@Valid
	public DataContainer createInstanceDataContainer(@NotNull @PathParam("templId") UUID templId) {
		try {
			// fromRest runs inside the try, so a ParameterException raised while building the
			// session from the request is handled by the same catch as one from the service.
			return getWebService().createInstanceDataContainer(fromRest(getRequestHandler()), templId);
		} catch (ParameterException pe) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);

		} catch (InvalidDataContainerException idce) {
			throw getExceptionHandler().wrapExpectedException(idce, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	// Only ParameterException is caught here; any other exception from the service leaves this
	// method unwrapped.
	@GET
	@Path("/public-data-context/{instId}")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.PLUS)
	@OperationResponse(statusCode = HTTP_BAD_REQUEST, value = { ParameterException.class,
			IllegalArgumentException.class }, description = "ParameterException caused by invalid header data for deserialising session token.")
	@NotNull
	@Valid
	public InputDataContext getPublicDataContext(@NotNull @PathParam("instId") UUID instId) {
		try {
			return getWebService().getPublicDataContext(fromRest(getRequestHandler()), instId);
		} catch (ParameterException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	// Plain start without notifications. When the request has no body, cir is null and the helper
	// passes nulls for the container, execution mode and runtime manager.
	@POST
	@Path("/instance-start/simple/{templId}")
	@SessionHeader
	@OperationResponses({ @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = { ParameterException.class,
			InvalidTemplateStateException.class,
			IllegalArgumentException.class }, description = "ParameterException caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HTTP_INTERNAL_ERROR, value = { InvalidDataContainerException.class }, description = "Caused by unexpected implementation class for data container.") })
	@NotNull
	public UUID createAndStartInstance(@NotNull @PathParam("templId") UUID templId, @Valid InstanceCreationData cir) {
		// A null callback means the service gets no InstanceStateCallback for this instance.
		return createAndStartInstance(templId, cir, null);
	}

	// The SSE stub is built before the start call from the connection id in the body, the config's
	// SSE handler, the mapper supplier, the shared SSE map and the service's log service, and then
	// passed to the shared helper as the callback.
	@POST
	@Path("/instance-start/sse/{templId}")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponse(statusCode = HTTP_BAD_REQUEST, value = { ParameterException.class,
			IllegalArgumentException.class,
			InvalidInstanceStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	@Operation(description = "You have to be registered to receive events via operation /sse. The events sent via SSE are JSON encoded ActivityStateNotification (or subclasses). Event names will be 'instance-finished', 'instance-suspended', 'instance-resumed', 'instance-failed', 'autostart-pending'.")
	@NotNull
	public UUID createAndStartInstanceSse(@NotNull @PathParam("templId") UUID templId,
			@NotNull @Valid InstanceCreationSseData cir) {
		InstanceStateNotificationSseStub stub = new InstanceStateNotificationSseStub(cir.sseConn,
				getServiceResourceConfig().getSseHandler(), this::getObjectMapper, allSseStubs,
				getWebService().getLogService());
		return createAndStartInstance(templId, cir, stub);
	}

	// The notification URL comes from the body field notificationCallback, which is the field the
	// @Callback expression points at.
	@POST
	@Path("/instance-start/callback/{templId}")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.FULL)
	@OperationResponse(statusCode = HTTP_BAD_REQUEST, value = { ParameterException.class,
			IllegalArgumentException.class,
			InvalidInstanceStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	@NotNull
	public UUID createAndStartInstanceCallback(@NotNull @PathParam("templId") UUID templId, @NotNull @Valid
	@Callback(callbackUrlExpression = "{$request.body#/notificationCallback}", iFace = InstanceStateNotificationRest.class)
	InstanceCreationRestData cir) {
		// The REST stub gets the shared allRestStubs map, so every callback stub created by this
		// resource uses one map.
		InstanceStateNotificationRestStub stub = new InstanceStateNotificationRestStub(cir.notificationCallback,
				this::getObjectMapper, allRestStubs, getWebService().getLogService());
		return createAndStartInstance(templId, cir, stub);
	}

	// Shared by all three start endpoints. For example, a null cir with a null callback becomes
	// createAndStartInstance(session, templId, null, null, null, null).
	protected UUID createAndStartInstance(UUID templId, InstanceCreationData cir, InstanceStateCallback callback) {
		try {
			UUID ret;

			/* First check if no parameters have been set. */
			if (null == cir) {
				// With no creation data, the data container, execution mode and runtime manager
				// are left null so the service decides on them.
				ret = getWebService().createAndStartInstance(fromRest(getRequestHandler()), templId, null, null, null,
						callback);

				/* Otherwise, use data of initial data object. */
			} else {
				ret = getWebService().createAndStartInstance(fromRest(getRequestHandler()), templId, cir.dc,
						cir.execMode, cir.rtMgr, callback);
			}

			return ret;

		} catch (ParameterException | InvalidTemplateStateException | IllegalArgumentException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);

		} catch (InvalidDataContainerException idce) {
			throw getExceptionHandler().wrapExpectedException(idce, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	// Lists instantiable template IDs, with outdated ones only if inclOutdated is true. Per the
	// declared responses, the iterator stays on the server and 201 is returned while more data
	// remains; otherwise it is dropped and 200 is returned.
	@GET
	@Path("/InstTemplIterator/instantiable-template")
	@SessionHeader
	@OperationResponses({ @OperationResponse(statusCode = HTTP_CREATED, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
			@OperationResponse(statusCode = HTTP_BAD_REQUEST, value = { ParameterException.class,
					IllegalArgumentException.class }, description = "ParameterException caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HTTP_INTERNAL_ERROR, value = { DataSourceException.class,
					DataConsistencyException.class }) })
	@Valid
	public TemplIdInitialRemoteIteratorData getInstantiableTemplates(
			@Default("false") @QueryParam("inclOutdated") Boolean inclOutdated,
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime) {

		// Fallback in case the declared default placeholder is not applied: with no count
		// parameter, the configured getIteratorDefaultCount() is used. aliveTime has no such
		// fallback and is passed on as received.
		if (null == count) {
			count = getServiceResourceConfig().getIteratorDefaultCount();
		}

		try {
			TemplIdInitialRemoteIteratorData ret = getWebService().getInstantiableTemplates(
					fromRest(getRequestHandler()), inclOutdated, count);
			// tirir registers the initial data, using aliveTime, and sets the response status. The
			// same instance serves the follow-up calls under /InstTemplIterator.
			return tirir.initIteratorAndRespStatus(ret, aliveTime);

		} catch (ParameterException | IllegalArgumentException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);

		} catch (DataSourceException | DataConsistencyException e) {
			throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	// Sub-resource locator: with no HTTP-method annotation, JAX-RS dispatches the rest of the path
	// to the returned object, and every request gets the same instance.
	@Path("/InstTemplIterator")
	@NotNull
	public TemplIdRemoteIteratorRest getTemplIdIterator() {
		return tirir;
	}

	// POST rather than GET because the template IDs to resolve are sent as a JSON list in the
	// body, which must not be empty. The count fallback and the iterator handling are the same as
	// in getInstantiableTemplates.
	@POST
	@Path("/TemplateRefIterator/template-reference")
	@SessionHeader
	@OperationResponses({ @OperationResponse(statusCode = HTTP_CREATED, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
			@OperationResponse(statusCode = HTTP_BAD_REQUEST, value = { ParameterException.class,
					IllegalArgumentException.class }, description = "ParameterException caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HTTP_INTERNAL_ERROR, value = { DataSourceException.class,
					DataConsistencyException.class }) })
	@Valid
	public TemplRefInitialRemoteIteratorData getTemplRefs(
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime,
			@NotEmpty List<UUID> templIds) {

		if (null == count) {
			count = getServiceResourceConfig().getIteratorDefaultCount();
		}

		try {
			TemplRefInitialRemoteIteratorData ret = getWebService().getTemplRefs(fromRest(getRequestHandler()),
					templIds, count);
			// The result goes to trrir, so later paging for this call happens under
			// /TemplateRefIterator.
			return trrir.initIteratorAndRespStatus(ret, aliveTime);

		} catch (ParameterException | IllegalArgumentException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);

		} catch (DataSourceException | DataConsistencyException e) {
			throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	// Same flow as getInstantiableTemplates, but the service returns template references, and they
	// are registered with trrir instead of tirir.
	@GET
	@Path("/TemplateRefIterator/instantiable-template")
	@SessionHeader
	@OperationResponses({ @OperationResponse(statusCode = HTTP_CREATED, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
			@OperationResponse(statusCode = HTTP_BAD_REQUEST, value = { ParameterException.class,
					IllegalArgumentException.class }, description = "ParameterException caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HTTP_INTERNAL_ERROR, value = { DataSourceException.class,
					DataConsistencyException.class }) })
	@Valid
	public TemplRefInitialRemoteIteratorData getInstantiableTemplRefs(
			@Default("false") @QueryParam("inclOutdated") Boolean inclOutdated,
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime) {

		// Same count fallback as the other listing endpoints.
		if (null == count) {
			count = getServiceResourceConfig().getIteratorDefaultCount();
		}

		try {
			TemplRefInitialRemoteIteratorData ret = getWebService().getInstantiableTemplRefs(
					fromRest(getRequestHandler()), inclOutdated, count);
			return trrir.initIteratorAndRespStatus(ret, aliveTime);

		} catch (ParameterException | IllegalArgumentException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);

		} catch (DataSourceException | DataConsistencyException e) {
			throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	// Sub-resource locator for the template-reference iterator; it shares trrir with both
	// reference-listing endpoints.
	@Path("/TemplateRefIterator")
	@NotNull
	public TemplRefRemoteIteratorRest getTemplRefIterator() {
		return trrir;
	}

	// Checks the instance for inconsistencies and fixes them. considerRunning defaults to true and
	// is passed on unchanged. Only ParameterException (400) and DataConsistencyException (500) are
	// caught here.
	@POST
	@Path("/consistency-check/{instId}")
	@SessionHeader
	@OperationResponses({ @OperationResponse(statusCode = HTTP_BAD_REQUEST, value = { ParameterException.class,
			IllegalArgumentException.class,
			InvalidTemplateStateException.class }, description = "ParameterException caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HTTP_INTERNAL_ERROR, value = { DataConsistencyException.class }) })
	@NotNull
	@Valid
	public ConsistencyCheckResponse checkForAndFixInconsistencies(@NotNull @PathParam("instId") UUID instId,
			@Default("true") @QueryParam("considerRunning") Boolean considerRunning) {

		try {
			return getWebService()
					.checkForAndFixInconsistencies(fromRest(getRequestHandler()), instId, considerRunning);

		} catch (ParameterException pe) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);

		} catch (DataConsistencyException dce) {
			throw getExceptionHandler().wrapExpectedException(dce, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	// Suspends the instance and returns the service's Boolean. propagateToRunningActs defaults to
	// false; InvalidInstanceStateException is adapted and mapped to 400 like parameter errors.
	@POST
	@Path("/suspension/{instId}")
	@SessionHeader
	@OperationResponse(statusCode = HTTP_BAD_REQUEST, value = { ParameterException.class,
			IllegalArgumentException.class,
			InvalidInstanceStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	@NotNull
	public Boolean suspendInstance(@NotNull @PathParam("instId") UUID instId,
			@Default("false") @QueryParam("propagateToRunningActs") Boolean propagate) {

		try {
			return getWebService().suspendInstance(fromRest(getRequestHandler()), instId, propagate);

		} catch (ParameterException | InvalidInstanceStateException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	// Plain resume with no state notifications.
	@POST
	@Path("/continuation/simple/{instId}")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.PLUS)
	@OperationResponse(statusCode = HTTP_BAD_REQUEST, value = { ParameterException.class,
			IllegalArgumentException.class,
			InvalidInstanceStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void resumeInstance(@NotNull @PathParam("instId") UUID instId) {
		// The cast makes the null's parameter type explicit in the call to the shared two-argument
		// helper.
		resumeInstance(instId, (InstanceStateCallback) null);
	}

	// The SSE connection id is the raw request body (a UUID), unlike the start variant, which
	// reads it from a creation-data field.
	@POST
	@Path("/continuation/sse/{instId}")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponse(statusCode = HTTP_BAD_REQUEST, value = { ParameterException.class,
			IllegalArgumentException.class,
			InvalidInstanceStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	@Operation(description = "You have to be registered to receive events via operation /sse. The events sent via SSE are JSON encoded ActivityStateNotification (or subclasses). Event names will be 'instance-finished', 'instance-suspended', 'instance-resumed', 'instance-failed', 'autostart-pending'.")
	public void resumeInstanceSse(@NotNull @PathParam("instId") UUID instId, @NotNull UUID sseConn) {
		// Built the same way as in createAndStartInstanceSse, with the shared allSseStubs map.
		InstanceStateNotificationSseStub stub = new InstanceStateNotificationSseStub(sseConn,
				getServiceResourceConfig().getSseHandler(), this::getObjectMapper, allSseStubs,
				getWebService().getLogService());
		resumeInstance(instId, stub);
	}

	// The request body is the callback URL itself, which matches the @Callback expression
	// {$request.body}.
	@POST
	@Path("/continuation/callback/{instId}")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.FULL)
	@OperationResponse(statusCode = HTTP_BAD_REQUEST, value = { ParameterException.class,
			IllegalArgumentException.class,
			InvalidInstanceStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void resumeInstanceCallback(@NotNull @PathParam("instId") UUID instId,
			@NotNull @Callback(callbackUrlExpression = "{$request.body}", iFace = InstanceStateNotificationRest.class) URL notificationCallback) {
		InstanceStateNotificationRestStub stub = new InstanceStateNotificationRestStub(notificationCallback,
				this::getObjectMapper, allRestStubs, getWebService().getLogService());
		resumeInstance(instId, stub);
	}

	// Shared by the three resume variants; callback is null for the plain one. Parameter and
	// instance-state errors become 400.
	protected void resumeInstance(UUID instId, InstanceStateCallback callback) {
		try {
			getWebService().resumeInstance(fromRest(getRequestHandler()), instId, callback);

		} catch (ParameterException | InvalidInstanceStateException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	// Aborts the instance. errorCode is required, errorMsg and state are optional and passed on as
	// received, and propagation to running activities defaults to false.
	@POST
	@Path("/abortion/{instId}")
	@SessionHeader
	@OperationResponse(statusCode = HTTP_BAD_REQUEST, value = { ParameterException.class,
			IllegalArgumentException.class,
			InvalidInstanceStateException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void stopAndAbortInstance(@NotNull @PathParam("instId") UUID instId,
			@NotNull @QueryParam("errorCode") Long errorCode, @QueryParam("errorMsg") String errorMsg,
			@QueryParam("state") String state,
			@Default("false") @QueryParam("propagateToRunningActs") Boolean propagate) {

		try {
			// The service is called with the arguments in the same order as the query parameters;
			// exceptions are mapped as in the other state-changing operations.
			getWebService().stopAndAbortInstance(fromRest(getRequestHandler()), instId, errorCode, errorMsg, state,
					propagate);

		} catch (ParameterException | InvalidInstanceStateException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Dummy operation which only makes the InstanceStateData class part of the API model. The
	 * parameter is ignored and nothing is done.
	 *
	 * @param isd Ignored.
	 */
	@POST
	@Path("/isd/model-types")
	public void addInstanceStateDataToModel(InstanceStateData isd) {
		// Nothing to do
	}
}
