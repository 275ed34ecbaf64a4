/*
 * Exposes the remote runtime environment operations of a web service as JSON REST endpoints
 * addressed per session, as a sub-resource that RuntimeServiceRest creates and hands out. Each
 * operation endpoint follows the same path: it builds the caller's session token from the current
 * request with Transformation.fromRest, passes that token and the path, query and body values to
 * the matching method of the wrapped RemoteRuntimeEnvironmentWebService, and returns that method's
 * result unchanged. The checked exceptions each call declares go through adaptHeaderData and are
 * rethrown in the exception handler's wrapped form with status 400. The two model-types endpoints
 * do nothing and only bring extra types into the generated API model.
 */
package de.bellero.ilm.ws.rest.core.runtimeservice;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.ilm.model.common.SimpleParameter;
import de.bellero.ilm.model.execution.ActivityInstance;
import de.bellero.ilm.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.ilm.model.runtimeenvironment.DataContext;
import de.bellero.ilm.model.runtimeenvironment.UnknownSessionException;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.runtimeservice.RemoteRuntimeEnvironmentWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Resource("RemoteRuntimeEnvironment")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class RemoteRuntimeEnvironmentRest extends AbstractSubResource<RemoteRuntimeEnvironmentWebService> {
	//Construction
	/**
	 * Constructor.
	 *
	 * @param service                 The RemoteRuntimeEnvironmentWebService instance.
	 * @param reqHandler              The current REST Request Handler.
	 * @param respHandler             The current REST Response Handler.
	 * @param excpHandler             The current REST Exception Handler.
	 * @param srConf                  The current Resource Configuration.
	 * @param objectMapper            Functional interface to get access to a JSON transformer (implemented in {@link
	 *                                AbstractService#getObjectMapper()}).
	 * @param headerDataExcpAdapter
	 */
	public RemoteRuntimeEnvironmentRest(RemoteRuntimeEnvironmentWebService service, RequestHandler reqHandler, ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
		// The service, all three handlers, the configuration, the object mapper supplier and the
		// exception adapter go unchanged to AbstractSubResource; this class declares no fields of
		// its own.
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}

	//Methods
	/**
	 * See {@link RemoteRuntimeEnvironment#getLocalisedActivityInstance(SessionToken, String)}
	 *
	 * @param sessionId
	 * @return
	 * @throws ParameterException
	 * @throws UnknownSessionException
	 * @throws ServiceAccessControlException
	 */
	@Valid
	@GET
	@Path("/{sessionId}/activity-instance")
	@SessionHeader
	@ApiLevel(Level.PLUS)
	@OperationResponse(statusCode = 400, value = {ParameterException.class, UnknownSessionException.class, ServiceAccessControlException.class}, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public ActivityInstance getLocalisedActivityInstance(@NotNull @PathParam(value = "sessionId") String sessionId) {
		// The method-level @Valid makes Bean Validation check the returned ActivityInstance, in
		// addition to the non-null sessionId path value.
		try {
			// The session token is built from the request headers, while the sessionId from the
			// path travels as a separate argument; per the declared 400 response, bad header data
			// for the token shows up as ParameterException.
			return this.getWebService().getLocalisedActivityInstance(Transformation.fromRest(this.getRequestHandler()), sessionId);
		} catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
			// The caught exception is first passed through adaptHeaderData and then wrapped;
			// throwing the wrapper gives status 400, while any exception not named in the catch
			// propagates without this wrapping.
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * See
	 * {@link RemoteRuntimeEnvironment#getUnrepliedRequests(SessionToken, String)}
	 *
	 * @param sessionId
	 * @return
	 * @throws ParameterException
	 * @throws UnknownSessionException
	 * @throws ServiceAccessControlException
	 */
	@GET
	@Path("/{sessionId}/unreplied-requests")
	@SessionHeader
	@OperationResponse(statusCode = 400, value = {ParameterException.class, UnknownSessionException.class, ServiceAccessControlException.class}, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public List<@Valid ExecutionMessage> getUnrepliedRequests(@NotNull @PathParam(value = "sessionId") String sessionId) {
		// Unlike most endpoints here it carries no @ApiLevel, and the @Valid on the element type
		// makes each returned ExecutionMessage subject to validation.
		try {
			// The returned list goes to the client exactly as the web service built it.
			return this.getWebService().getUnrepliedRequests(Transformation.fromRest(this.getRequestHandler()), sessionId);
		} catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
			// Same mapping as the other endpoints: adapt, wrap, status 400.
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * See {@link RemoteRuntimeEnvironment#replyMessage(SessionToken, ReplyMessage)}
	 *
	 * @param reply
	 * @return
	 * @throws ParameterException
	 * @throws UnknownSessionException
	 * @throws ServiceAccessControlException
	 */
	@POST
	@Path("/reply")
	@SessionHeader
	@OperationResponse(statusCode = 400, value = {ParameterException.class, UnknownSessionException.class, ServiceAccessControlException.class}, description = "ParameterException is caused by invalid header data for deserialising session token.")
	@NotNull
	public Boolean replyMessage(@Valid @NotNull ReplyMessage reply) {
		// There is no sessionId in the path; the only input besides the session header is the
		// reply body, which must be present and valid.
		try {
			// The @NotNull on the method means a null Boolean from the web service counts as a
			// validation failure of the response.
			return this.getWebService().replyMessage(Transformation.fromRest(this.getRequestHandler()), reply);
		} catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
			// All three declared exceptions end as status 400 after adaptHeaderData.
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * See {@link RemoteRuntimeEnvironment#getApplicationState(SessionToken, String)}
	 *
	 * @param sessionId
	 * @return
	 * @throws ParameterException
	 * @throws UnknownSessionException
	 * @throws ServiceAccessControlException
	 */
	@GET
	@Path("/{sessionId}/application-state")
	@SessionHeader
	@ApiLevel(value = Level.PLUS)
	@ApiResponse(description = "default response", content = @Content(schema = @Schema(type = "string", format = "byte")))
	@OperationResponse(statusCode = 400, value = {ParameterException.class, UnknownSessionException.class, ServiceAccessControlException.class}, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public byte[] getApplicationState(@NotNull @PathParam(value = "sessionId") String sessionId, @QueryParam(value = "savepointId") String savepointId) {
		// savepointId is an optional query value; when the request leaves it out it arrives as
		// null and is passed on as null.
		try {
			// The byte array is declared in the API model as a string of format byte, that is
			// base64 text in the JSON response.
			return this.getWebService().getApplicationState(Transformation.fromRest(this.getRequestHandler()), sessionId, savepointId);
		} catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
			// Exceptions are mapped the same way as for every other endpoint.
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * See {@link RemoteRuntimeEnvironment#getLastSavepoint(SessionToken, String)}
	 *
	 * @param sessionId
	 * @return
	 * @throws ParameterException
	 * @throws UnknownSessionException
	 * @throws ServiceAccessControlException
	 */
	@GET
	@Path("/{sessionId}/savepoint")
	@SessionHeader
	@ApiLevel(value = Level.PLUS)
	@OperationResponse(statusCode = 400, value = {ParameterException.class, UnknownSessionException.class, ServiceAccessControlException.class}, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public String getLastSavepoint(@NotNull @PathParam(value = "sessionId") String sessionId) {
		// Only the savepoint identifier is returned, as a plain string.
		try {
			// The token comes from the request headers and the session from the path.
			return this.getWebService().getLastSavepoint(Transformation.fromRest(this.getRequestHandler()), sessionId);
		} catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
			// Status 400 after adaptHeaderData, as elsewhere.
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * See {@link RemoteRuntimeEnvironment#setApplicationState(SessionToken, String, byte[])}
	 *
	 * @param sessionId
	 * @param applicationState
	 * @throws ParameterException
	 * @throws UnknownSessionException
	 * @throws ServiceAccessControlException
	 */
	@PUT
	@Path("/{sessionId}/application-state")
	@SessionHeader
	@ApiLevel(value = Level.PLUS)
	@OperationResponse(statusCode = 400, value = {ParameterException.class, UnknownSessionException.class, ServiceAccessControlException.class}, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void setApplicationState(@NotNull @PathParam(value = "sessionId") String sessionId,
					@Parameter(schema = @Schema(type = "string", format = "byte"))
					byte[] applicationState) {
		// The request body carries the raw state bytes, declared in the model as a base64 string;
		// as the method is void, success answers with an empty response (204).
		try {
			// The bytes are passed through without any check or copy in this class.
			this.getWebService().setApplicationState(Transformation.fromRest(this.getRequestHandler()), sessionId, applicationState);
		} catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
			// Failures map to 400 like the other endpoints.
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * See {@link RemoteRuntimeEnvironment#setSavepoint(SessionToken, String, boolean, DataContext)}
	 *
	 * @param sessionId
	 * @param savepoint
	 * @param flush
	 * @param dataContext
	 * @throws ParameterException
	 * @throws UnknownSessionException
	 * @throws ServiceAccessControlException
	 */
	@PUT
	@Path("/{sessionId}/savepoint")
	@SessionHeader
	@ApiLevel(value = Level.PLUS)
	@OperationResponse(statusCode = 400, value = {ParameterException.class, UnknownSessionException.class, ServiceAccessControlException.class}, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void setSavepoint(@NotNull @PathParam(value = "sessionId") String sessionId, @NotEmpty @QueryParam(value = "savepointId") String savepoint, @Default("true") @QueryParam(value = "flush") Boolean flush, @Valid DataContext dataContext) {
		// Unlike reset-to, savepointId here must be present and non-empty, so savepointId= or a
		// missing value fails validation; flush is declared with default true.
		try {
			// The flush value and the optional DataContext body go through unchanged, after the
			// token and sessionId.
			this.getWebService().setSavepoint(Transformation.fromRest(this.getRequestHandler()), sessionId, savepoint, flush, dataContext);
		} catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
			// Status 400 after adaptHeaderData.
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * See {@link RemoteRuntimeEnvironment#applicationSuspended(SessionToken, String, DataContext)}
	 *
	 * @param sessionId
	 * @param dataContext
	 * @throws ParameterException
	 * @throws UnknownSessionException
	 * @throws ServiceAccessControlException
	 */
	@POST
	@Path("/{sessionId}/suspension")
	@SessionHeader
	@ApiLevel(value = Level.PLUS)
	@OperationResponse(statusCode = 400, value = {ParameterException.class, UnknownSessionException.class, ServiceAccessControlException.class}, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void applicationSuspended(@NotNull @PathParam(value = "sessionId") String sessionId, @Valid DataContext dataContext) {
		// The DataContext body is optional here but validated when present.
		try {
			// The caller reports the suspension; this class only forwards the report.
			this.getWebService().applicationSuspended(Transformation.fromRest(this.getRequestHandler()), sessionId, dataContext);
		} catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
			// Same 400 mapping as the other endpoints.
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * See {@link RemoteRuntimeEnvironment#applicationReset(SessionToken, String)}
	 *
	 * @param sessionId
	 * @param dataContext
	 * @throws ParameterException
	 * @throws ServiceAccessControlException
	 * @throws UnknownSessionException
	 */
	@POST
	@Path("/{sessionId}/reset")
	@SessionHeader
	@ApiLevel(value = Level.PLUS)
	@OperationResponse(statusCode = 400, value = {ParameterException.class, UnknownSessionException.class, ServiceAccessControlException.class}, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void applicationReset(@NotNull @PathParam(value = "sessionId") String sessionId, @Valid DataContext dataContext) {
		// The DataContext body is forwarded together with the sessionId.
		try {
			// No savepoint is chosen here, in contrast to reset-to.
			this.getWebService().applicationReset(Transformation.fromRest(this.getRequestHandler()), sessionId, dataContext);
		} catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
			// Status 400 after adaptHeaderData.
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * See {@link RemoteRuntimeEnvironment#applicationResetTo(SessionToken, String, DataContext)}
	 *
	 * @param sessionId
	 * @param savepoint
	 * @param dataContext
	 * @throws ParameterException
	 * @throws ServiceAccessControlException
	 * @throws UnknownSessionException
	 */
	@POST
	@Path("/{sessionId}/reset-to")
	@SessionHeader
	@ApiLevel(value = Level.EXPERT)
	@OperationResponse(statusCode = 400, value = {ParameterException.class, UnknownSessionException.class, ServiceAccessControlException.class}, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void applicationResetTo(@NotNull @PathParam(value = "sessionId") String sessionId, @QueryParam(value = "savepointId") String savepoint, @Valid DataContext dataContext) {
		// Marked EXPERT; savepointId has no constraint, so a request without it passes null on,
		// unlike setSavepoint, which requires it.
		try {
			// The savepoint, which may be null, and the DataContext are passed on in that order
			// after the token and sessionId.
			this.getWebService().applicationResetTo(Transformation.fromRest(this.getRequestHandler()), sessionId, savepoint, dataContext);
		} catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
			// Same 400 mapping as the other endpoints.
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * See {@link RemoteRuntimeEnvironment#applicationResetToPreviousSavepoint(SessionToken, String, DataContext)}
	 *
	 * @param sessionId
	 * @param dataContext
	 * @throws ParameterException
	 * @throws ServiceAccessControlException
	 * @throws UnknownSessionException
	 */
	@POST
	@Path("/{sessionId}/reset-to-prev-sp")
	@SessionHeader
	@ApiLevel(value = Level.EXPERT)
	@OperationResponse(statusCode = 400, value = {ParameterException.class, UnknownSessionException.class, ServiceAccessControlException.class}, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void applicationResetToPreviousSavepoint(@NotNull @PathParam(value = "sessionId") String sessionId, @Valid DataContext dataContext) {
		// Marked EXPERT; the caller names no savepoint here.
		try {
			// Only the token, sessionId and DataContext go to the web service.
			this.getWebService().applicationResetToPreviousSavepoint(Transformation.fromRest(this.getRequestHandler()), sessionId, dataContext);
		} catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
			// Status 400 after adaptHeaderData.
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * See {@link RemoteRuntimeEnvironment#applicationClosed(SessionToken, String)}
	 *
	 * @param sessionId
	 * @param dataContext
	 * @throws ParameterException
	 * @throws UnknownSessionException
	 * @throws ServiceAccessControlException
	 * @throws ApplicationFailedException
	 */
	@POST
	@Path("/{sessionId}/closing")
	@SessionHeader
	@OperationResponse(statusCode = 400, value = {ParameterException.class, UnknownSessionException.class, ServiceAccessControlException.class, ApplicationFailedException.class}, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void applicationClosed(@NotNull @PathParam(value = "sessionId") String sessionId, @Valid DataContext dataContext) {
		// Unlike the other operations it also declares ApplicationFailedException among its 400
		// responses.
		try {
			// The DataContext body is forwarded with the closing report.
			this.getWebService().applicationClosed(Transformation.fromRest(this.getRequestHandler()), sessionId, dataContext);
		} catch (ParameterException | UnknownSessionException | ServiceAccessControlException | ApplicationFailedException e) {
			// ApplicationFailedException shares the catch with the other three, so it too goes
			// through adaptHeaderData and gives 400.
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * See {@link RemoteRuntimeEnvironment#applicationFailed(SessionToken, String, Long, String, String)}
	 *
	 * @param sessionId
	 * @param errorCode
	 * @param errorMsg
	 * @param state
	 * @param dataContext
	 * @throws ParameterException
	 * @throws UnknownSessionException
	 * @throws ServiceAccessControlException
	 */
	@POST
	@Path("/{sessionId}/failure")
	@SessionHeader
	@OperationResponse(statusCode = 400, value = {ParameterException.class, UnknownSessionException.class, ServiceAccessControlException.class}, description = "ParameterException is caused by invalid header data for deserialising session token.")
	public void applicationFailed(@NotNull @PathParam(value = "sessionId") String sessionId, @NotNull @QueryParam(value = "errorCode") Long errorCode, @QueryParam(value = "errorMsg") String errorMsg, @QueryParam(value = "state") String state, @Valid DataContext dataContext) {
		// errorCode is the only required query value; a request with errorCode=7 and nothing else
		// passes null for errorMsg and state.
		try {
			// Error code, message, state and DataContext are forwarded in that order after token
			// and sessionId.
			this.getWebService().applicationFailed(Transformation.fromRest(this.getRequestHandler()), sessionId, errorCode, errorMsg, state, dataContext);
		} catch (ParameterException | UnknownSessionException | ServiceAccessControlException e) {
			// Status 400 after adaptHeaderData.
			throw this.getExceptionHandler().wrapExpectedException(this.adaptHeaderData(e), Response.Status.BAD_REQUEST);
		}
	}

	//Exposes the parameter type in the generated API model; does nothing
	@POST
	@Path("/ebpi/model-types")
	public void addExecutableBusinessProcessInstanceToModel(ExecutableBusinessProcessInstance ebpi) {
		//NOP
	}

	//Exposes the parameter type in the generated API model; does nothing
	@POST
	@Path("/sp/model-types")
	public void addSimpleParameterToModel(SimpleParameter sp) {
		//NOP
	}

}
