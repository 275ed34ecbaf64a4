/*
 * Exposes REST endpoints that start or resume a process activity synchronously and return its GUI
 * context, delegating the work to a SynchronousActivityStartingWebService. Start and resume each
 * come in three variants: no notifications, notifications as server-sent events, or notifications
 * posted to a callback URL. Each public endpoint builds the matching notification stub, or passes
 * null, and hands off to a protected helper. The helper converts the current request into the
 * service's session argument, calls the service, and turns checked exceptions into 400 or 500
 * responses. Two synchronized maps are shared by every stub this resource instance creates, and a
 * separate endpoint asks the service to stop notifications for an activity.
 */
package de.bellero.ilm.ws.rest.core.runtimemanager;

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
import de.bellero.ilm.core.runtimemanager.ActivityStateCallback;
import de.bellero.ilm.model.common.SimpleParameter;
import de.bellero.ilm.model.datamanagement.DataContainer;
import de.bellero.ilm.model.datamanagement.InvalidDataContainerException;
import de.bellero.ilm.model.execution.AgentUnknownException;
import de.bellero.ilm.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.ilm.model.execution.InvalidActivityStateException;
import de.bellero.ilm.model.execution.WrongAgentException;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.model.runtimeenvironment.WrongRuntimeManagerException;
import de.bellero.ilm.model.runtimeenvironment.guicontext.GuiContext;
import de.bellero.ilm.model.runtimeenvironment.guicontext.IncompatibleGuiContextException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.runtimemanager.SynchronousActivityStartingWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.service.openapi.Callback;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivityCallbackData;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivityRestCallbackData;
import de.bellero.ilm.ws.rest.model.runtimeenvironment.ActivitySseCallbackData;

import io.swagger.v3.oas.annotations.Operation;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Every route below is relative to this resource and exchanges JSON in both directions; the
 * generic parameter fixes the type that getWebService returns, so each helper calls
 * SynchronousActivityStartingWebService directly.
 */
@Resource("SynchronousActivityStarting")
@Produces("application/json")
@Consumes("application/json")
public class SynchronousActivityStartingRest extends AbstractSubResource<SynchronousActivityStartingWebService>
{
    public static final String SSE_NAME_ACTIVITY_CLOSED = "activity-closed";

    public static final String SSE_NAME_ACTIVITY_SUSPENDED = "activity-suspended";

    public static final String SSE_NAME_ACTIVITY_TIMED_SUSPENDED = "activity-timed-suspended";

    public static final String SSE_NAME_ACTIVITY_RESUMED = "activity-resumed";

    public static final String SSE_NAME_ACTIVITY_RESET = "activity-reset";

    public static final String SSE_NAME_ACTIVITY_SIGNALLED = "activity-signalled";

    public static final String SSE_NAME_ACTIVITY_FAILED = "activity-failed";

    /**
     * A single map per resource instance, handed by reference to every SSE stub built in
     * startActivitySse and resumeActivitySse, so all those stubs share one table.
     * Collections.synchronizedMap serializes single calls such as get, put and remove on the map's
     * own lock, but iterating over it or doing check-then-act sequences still needs an explicit
     * synchronized block on the map.
     */
    protected final Map<UUID, UUID> allSseStubs = Collections.synchronizedMap(new HashMap<>());

    /**
     * The same arrangement for the URL-based stubs: one synchronized map per resource, passed to
     * every ActivityStateNotificationRestStub built by the two callback endpoints, keyed by UUID
     * with the callback URL as value.
     */
    protected final Map<UUID, URL> allRestStubs = Collections.synchronizedMap(new HashMap<>());


    /**
     * Passes all collaborators straight to AbstractSubResource; the only state this class adds is
     * the two stub maps, which the field initializers create before the constructor body runs.
     */
    public SynchronousActivityStartingRest(SynchronousActivityStartingWebService service, RequestHandler reqHandler, ResponseHandler respHandler,
        ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
        UnaryOperator<Exception> headerDataExcpAdapter)
    {
        super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
    }

    /**
     * Starts the given activity in the given execution mode without being notified about state changes of the
     * activity.
     *
     * @param executionMode The execution mode in which the activity is started.
     * @param activity      The activity to start.
     * @return The GUI context of the started activity.
     */
    @POST
    @Path("/activity-start/simple")
    @SessionHeader
    @OperationResponses(value = {
        @OperationResponse(statusCode = 201, replacesDefault = true, value = OperationResponse.DefaultResponsePlaceholder.class,
            description = "default response"),
        @OperationResponse(statusCode = 400,
            value = { ParameterException.class, InvalidActivityStateException.class, InvalidInstanceStateException.class,
                IllegalArgumentException.class, AgentUnknownException.class, WrongRuntimeManagerException.class },
            description = "ParameterException is caused by invalid header data for deserialising session token."),
        @OperationResponse(statusCode = 500,
            value = { IncompatibleGuiContextException.class, InvalidDataContainerException.class },
            description = "IncompatibleGuiContextException is caused by a GUI context that cannot be transferred. "
                          + "InvalidDataContainerException is caused by the server providing an invalid implementation of the data container. "
                          + "Check the server and runtime manager configuration. Note that the corresponding activity is running now!") }
    )
    public @NotNull @Valid GuiContext startActivity(
        @QueryParam(value = "executionMode")
        @Default("PRODUCTION") ProcessConstants.ExecutionMode executionMode,
        @NotNull @Valid EbpInstanceReference activity) // NOSONAR
    {
        // A null callback means the service gets no listener for this activity, so the caller
        // learns about later state changes only by querying. This route uses the default execution
        // mode PRODUCTION when the query parameter is absent.
        return startActivity(executionMode, activity, null);
    }

    /**
     * Starts the given activity in the given execution mode. State changes of the activity are sent as server-sent
     * events via the given SSE connection.
     *
     * @param executionMode The execution mode in which the activity is started.
     * @param sseConn       The activity to start and the SSE connection receiving the activity state notifications.
     * @return The GUI context of the started activity.
     */
    @POST
    @Path("/activity-start/sse")
    @SessionHeader
    @ApiLevel(ApiLevel.Level.ADVANCED)
    @OperationResponses(value = {
        @OperationResponse(statusCode = 400,
            value = { ParameterException.class, InvalidActivityStateException.class, InvalidInstanceStateException.class,
                IllegalArgumentException.class },
            description = "ParameterException is caused by invalid header data for deserialising session token."),
        @OperationResponse(statusCode = 500,
            value = { IncompatibleGuiContextException.class, InvalidDataContainerException.class },
            description = "IncompatibleGuiContextException is caused by a GUI context that cannot be transferred. "
                          + "InvalidDataContainerException is caused by the server providing an invalid implementation of the data container. "
                          + "Check the server and runtime manager configuration. Note that the corresponding activity is running now!") }
    )
    @Operation(description = "You have to be registered to receive events via operation /sse. The events sent via SSE are JSON encoded "
                             + "ActivityStateNotification (or subclasses). "
                             + "Event names will be '" + SSE_NAME_ACTIVITY_CLOSED + "', " + "'" + SSE_NAME_ACTIVITY_SUSPENDED + "', "
                             + "'" + SSE_NAME_ACTIVITY_TIMED_SUSPENDED + "', " + "'" + SSE_NAME_ACTIVITY_RESUMED + "', "
                             + "'" + SSE_NAME_ACTIVITY_RESET + "', " + "'" + SSE_NAME_ACTIVITY_SIGNALLED + "', or "
                             + "'" + SSE_NAME_ACTIVITY_FAILED + "'.")
    public @NotNull @Valid GuiContext startActivitySse(
        @QueryParam(value = "executionMode")
        @Default("PRODUCTION") ProcessConstants.ExecutionMode executionMode,
        @NotNull @Valid ActivitySseCallbackData sseConn) // NOSONAR
    {
        // The stub receives the SSE connection named in the request body, the SSE handler from the
        // resource configuration, and this::getObjectMapper as a Supplier. Because it gets a
        // method reference rather than a mapper instance, the stub asks the resource for the
        // mapper each time it calls get. The shared allSseStubs map and the service's log service
        // complete the arguments.
        ActivityStateNotificationSseStub callback = new ActivityStateNotificationSseStub(sseConn.sseConn,
            getServiceResourceConfig().getSseHandler(), this::getObjectMapper, allSseStubs, getWebService().getLogService());

        // Only the activity part of the body goes on to the shared helper; the connection part has
        // already been consumed by the stub above.
        return startActivity(executionMode, sseConn.activity, callback);
    }

    /**
     * Starts the given activity in the given execution mode. State changes of the activity are sent to the given
     * notification callback URL.
     *
     * @param executionMode      The execution mode in which the activity is started.
     * @param activityCallbackId The activity to start and the URL receiving the activity state notifications.
     * @return The GUI context of the started activity.
     */
    @POST
    @Path("/activity-start/callback")
    @SessionHeader
    @ApiLevel(ApiLevel.Level.FULL)
    @OperationResponses(value = {
        @OperationResponse(statusCode = 201, replacesDefault = true, value = OperationResponse.DefaultResponsePlaceholder.class,
            description = "default response"),
        @OperationResponse(statusCode = 400,
            value = { ParameterException.class, InvalidActivityStateException.class, InvalidInstanceStateException.class,
                IllegalArgumentException.class },
            description = "ParameterException is caused by invalid header data for deserialising session token."),
        @OperationResponse(statusCode = 500,
            value = { IncompatibleGuiContextException.class, InvalidDataContainerException.class },
            description = "IncompatibleGuiContextException is caused by a GUI context that cannot be transferred. "
                          + "InvalidDataContainerException is caused by the server providing an invalid implementation of the data container. "
                          + "Check the server and runtime manager configuration. Note that the corresponding activity is running now!") }
    )
    public @NotNull @Valid GuiContext startActivityCallback(
        @QueryParam(value = "executionMode")
        @Default("PRODUCTION") ProcessConstants.ExecutionMode executionMode,
        @NotNull @Valid @Callback(callbackUrlExpression = "{$request.body#/notificationCallback}",
                                  iFace = ActivityStateNotificationRest.class) ActivityRestCallbackData activityCallbackId) // NOSONAR
    {
        // The URL comes from the body field notificationCallback, the same field the @Callback
        // expression on the parameter points at for the API description. Renaming the field means
        // updating both that expression and this line. The stub also gets the shared allRestStubs
        // map.
        ActivityStateNotificationRestStub callback
            = new ActivityStateNotificationRestStub(activityCallbackId.notificationCallback, this::getObjectMapper, allRestStubs,
                getWebService().getLogService());

        // From here on, the start follows the same path as the simple and SSE variants; only the
        // callback object differs.
        return startActivity(executionMode, activityCallbackId.activity, callback);
    }

    /**
     * Shared by all three start endpoints; callback is null for the simple variant and a stub
     * otherwise. On success the service's GuiContext is returned unchanged. The listed checked
     * exceptions are never propagated as-is: each one leaves as the exception that the exception
     * handler builds, so every caller returns a value or throws.
     */
    protected GuiContext startActivity(ProcessConstants.ExecutionMode executionMode, EbpInstanceReference activity, ActivityStateCallback callback)
    {
        try
        {
            // The service takes its arguments in a different order than the REST method: session
            // data first, then activity, execution mode and callback. Transformation.fromRest
            // derives the session argument from the current request's handler, which is where a
            // ParameterException from bad session header data would arise.
            return getWebService().startActivity(Transformation.fromRest(getRequestHandler()), activity, executionMode, callback);
        }
        catch( ParameterException | InvalidActivityStateException | InvalidInstanceStateException |
            AgentUnknownException | WrongAgentException | WrongRuntimeManagerException e )
        {
            // These are treated as client errors and reported as 400. The exception first goes
            // through adaptHeaderData, while the 500 branch below skips that step. The throw is
            // needed because wrapExpectedException returns the exception rather than throwing it;
            // without it the method would fall through without a return value.
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
        }
        catch( IncompatibleGuiContextException | InvalidDataContainerException e )
        {
            // Server-side failures are reported as 500 with the exception passed as-is. As the
            // operation description warns, the activity may already be running at this point, so
            // the client cannot treat a 500 here as "nothing happened".
            throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Resumes the given activity without being notified about state changes of the activity.
     *
     * @param activity The activity to resume.
     * @return The GUI context of the resumed activity.
     */
    @POST
    @Path("/activity-continuation/simple")
    @SessionHeader
    @ApiLevel(ApiLevel.Level.PLUS)
    @OperationResponses(value = {
        @OperationResponse(statusCode = 201, replacesDefault = true, value = OperationResponse.DefaultResponsePlaceholder.class,
            description = "default response"),
        @OperationResponse(statusCode = 400,
            value = { ParameterException.class, InvalidActivityStateException.class, InvalidInstanceStateException.class,
                WrongAgentException.class, IllegalArgumentException.class },
            description = "ParameterException is caused by invalid header data for deserialising session token."),
        @OperationResponse(statusCode = 500,
            value = { IncompatibleGuiContextException.class, InvalidDataContainerException.class },
            description = "IncompatibleGuiContextException is caused by a GUI context that cannot be transferred. "
                          + "InvalidDataContainerException is caused by the server providing an invalid implementation of the data container. "
                          + "Check the server and runtime manager configuration. Note that the corresponding activity is running now!") }
    )
    public @NotNull @Valid GuiContext resumeActivity(
        @NotNull @Valid EbpInstanceReference activity) // NOSONAR
    {
        // Resumption takes no execution mode, so only the activity and a null callback reach the
        // helper. Like simple start, this route declares 201 as its success status.
        return resumeActivity(activity, null);
    }

    /**
     * Resumes the given activity. State changes of the activity are sent as server-sent events via the given SSE
     * connection.
     *
     * @param sseConn The activity to resume and the SSE connection receiving the activity state notifications.
     * @return The GUI context of the resumed activity.
     */
    @POST
    @Path("/activity-continuation/sse")
    @SessionHeader
    @ApiLevel(ApiLevel.Level.ADVANCED)
    @OperationResponses(value = {
        @OperationResponse(statusCode = 400,
            value = { ParameterException.class, InvalidActivityStateException.class, InvalidInstanceStateException.class,
                WrongAgentException.class, IllegalArgumentException.class },
            description = "ParameterException is caused by invalid header data for deserialising session token."),
        @OperationResponse(statusCode = 500,
            value = { IncompatibleGuiContextException.class, InvalidDataContainerException.class },
            description = "IncompatibleGuiContextException is caused by a GUI context that cannot be transferred. "
                          + "InvalidDataContainerException is caused by the server providing an invalid implementation of the data container. "
                          + "Check the server and runtime manager configuration. Note that the corresponding activity is running now!") }
    )
    @Operation(description = "You have to be registered to receive events via operation /sse. The events sent via SSE are JSON encoded "
                             + "ActivityStateNotification (or subclasses). "
                             + "Event names will be '" + SSE_NAME_ACTIVITY_CLOSED + "', " + "'" + SSE_NAME_ACTIVITY_SUSPENDED + "', "
                             + "'" + SSE_NAME_ACTIVITY_TIMED_SUSPENDED + "', " + "'" + SSE_NAME_ACTIVITY_RESUMED + "', "
                             + "'" + SSE_NAME_ACTIVITY_RESET + "', " + "'" + SSE_NAME_ACTIVITY_SIGNALLED + "', or "
                             + "'" + SSE_NAME_ACTIVITY_FAILED + "'.")
    public @NotNull @Valid GuiContext resumeActivitySse(
        @NotNull @Valid ActivitySseCallbackData sseConn) // NOSONAR
    {
        // Built exactly as in startActivitySse, so stubs from start and resume requests share the
        // same allSseStubs map.
        ActivityStateNotificationSseStub callback = new ActivityStateNotificationSseStub(sseConn.sseConn,
            getServiceResourceConfig().getSseHandler(), this::getObjectMapper, allSseStubs, getWebService().getLogService());

        // Delegates to the resume helper, which applies the same exception mapping as the start
        // helper.
        return resumeActivity(sseConn.activity, callback);
    }

    /**
     * Resumes the given activity. State changes of the activity are sent to the given notification callback URL.
     *
     * @param activityCallbackId The activity to resume and the URL receiving the activity state notifications.
     * @return The GUI context of the resumed activity.
     */
    @POST
    @Path("/activity-continuation/callback")
    @SessionHeader
    @ApiLevel(ApiLevel.Level.FULL)
    @OperationResponses(value = {
        @OperationResponse(statusCode = 201, replacesDefault = true, value = OperationResponse.DefaultResponsePlaceholder.class,
            description = "default response"),
        @OperationResponse(statusCode = 400,
            value = { ParameterException.class, InvalidActivityStateException.class, InvalidInstanceStateException.class,
                WrongAgentException.class, IllegalArgumentException.class },
            description = "ParameterException is caused by invalid header data for deserialising session token."),
        @OperationResponse(statusCode = 500,
            value = { IncompatibleGuiContextException.class, InvalidDataContainerException.class },
            description = "IncompatibleGuiContextException is caused by a GUI context that cannot be transferred. "
                          + "InvalidDataContainerException is caused by the server providing an invalid implementation of the data container. "
                          + "Check the server and runtime manager configuration. Note that the corresponding activity is running now!") }
    )
    public @NotNull @Valid GuiContext resumeActivityCallback(
        @NotNull @Valid @Callback(callbackUrlExpression = "{$request.body#/notificationCallback}",
                                  iFace = ActivityStateNotificationRest.class) ActivityRestCallbackData activityCallbackId) // NOSONAR
    {
        // Mirrors startActivityCallback: the URL is taken from notificationCallback and the stub
        // joins the shared allRestStubs map.
        ActivityStateNotificationRestStub callback
            = new ActivityStateNotificationRestStub(activityCallbackId.notificationCallback, this::getObjectMapper, allRestStubs,
                getWebService().getLogService());

        // Only the activity is passed on; the URL now lives in the stub.
        return resumeActivity(activityCallbackId.activity, callback);
    }

    /**
     * Resume counterpart of the start helper: same callback convention, where null means no
     * notifications, and the same split between 400 with header adaptation and 500 without it.
     */
    protected GuiContext resumeActivity(EbpInstanceReference activity, ActivityStateCallback callback)
    {
        try
        {
            // The service signature has no execution mode; the resumed activity keeps whatever the
            // service associates with it.
            return getWebService().resumeActivity(Transformation.fromRest(getRequestHandler()), activity, callback);
        }
        catch( ParameterException | InvalidActivityStateException | InvalidInstanceStateException |
            WrongAgentException | AgentUnknownException | WrongRuntimeManagerException e )
        {
            // The caught set is the same as in the start helper, only listed in a different order.
            // A multi-catch requires that no alternative is a subclass of another, so adding a
            // parent type here would not compile.
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Response.Status.BAD_REQUEST);
        }
        catch( IncompatibleGuiContextException | InvalidDataContainerException e )
        {
            // As for start, a 500 can arrive after the service has already resumed the activity.
            throw getExceptionHandler().wrapExpectedException(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Stops the notification about state changes of the given activity.
     *
     * @param activity The activity for which no more state changes are to be notified.
     **/
    @POST
    @Path("/activity-states-unsubscription")
    @SessionHeader
    @ApiLevel(ApiLevel.Level.ADVANCED)
    @OperationResponse(statusCode = 400, value = ParameterException.class,
        description = "Caused by invalid header data for deserialising session token.")
    public void unregisterActivityStateListener(
        @NotNull @Valid EbpInstanceReference activity) // NOSONAR
    {
        // Only the activity reference is sent; the request says nothing about whether the listener
        // was registered through SSE or a URL. This method does not touch allSseStubs or
        // allRestStubs itself.
        try
        {
            // Only ParameterException is declared and mapped here. Any other exception from this
            // call leaves unwrapped, so it is handled by whatever the framework does with it
            // instead of the exception handler.
            getWebService().unregisterActivityStateListener(Transformation.fromRest(getRequestHandler()), activity);
        }
        catch( ParameterException pe )
        {
            // This uses the same header adaptation and 400 status as the other client-error
            // branches, so clients see one error format for bad session data.
            throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
        }
    }


    //// Model classes ////


    @POST
    @Path("/sp/model-types")
    public void addSimpleParameterToModel(SimpleParameter sp)
    {
        // This method is intentionally empty.
    }


    @POST
    @Path("/dc/model-types")
    public void addDataContainerToModel(DataContainer dc)
    {
        // This method is intentionally empty.
    }


    /**
     * Accepts an ExecutableBusinessProcessInstance body and does nothing with it; neither the web
     * service nor the stub maps are involved, so calling it changes no state.
     */
    @POST
    @Path("/ebpi/model-types")
    public void addExecutableBusinessProcessInstanceToModel(ExecutableBusinessProcessInstance ebpi)
    {
        // This method is intentionally empty.
    }


    /**
     * Accepts an ActivityCallbackData body and ignores it; no other method here uses this type,
     * since the callback endpoints take ActivitySseCallbackData or ActivityRestCallbackData.
     */
    @POST
    @Path("/acd/model-types")
    public void addActivityCallbackDataToModel(ActivityCallbackData acd)
    {
        // This method is intentionally empty.
    }

}
