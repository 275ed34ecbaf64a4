/*
 * Exposes the policy-resolution operations of a PolicyResolutionWebService as a JAX-RS
 * sub-resource: syntax and resolvability checks, iterator-based resolution, membership tests, and
 * registration of remote org policy script handlers. Session-bound methods obtain the session from
 * the current request via Transformation.fromRest and call the web service. They map its checked
 * exceptions to HTTP statuses: parameter and policy problems to 400, data-source and consistency
 * problems to 500. Every exception mapped to 400 first passes through adaptHeaderData. Resolution
 * results go to one shared QaRemoteIteratorRest, which is also the ResolutionIterator sub-resource
 * used for paging.
 */
package de.bellero.ilm.ws.rest.core.orgmodelmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.base.sessionmanagement.QaInitialRemoteIteratorData;
import de.bellero.ilm.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.orgmodel.OrgPolicyReport;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.orgmodelmanager.PolicyResolutionWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.service.openapi.Callback;
import de.bellero.ilm.ws.rest.base.sessionmanagement.QaRemoteIteratorRest;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;

import java.net.HttpURLConnection;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

@SuppressWarnings("javadoc")
@Resource("PolicyResolution")
@ApiLevel(Level.ADVANCED)
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class PolicyResolutionRest extends AbstractSubResource<PolicyResolutionWebService> {

	/** iterator */
	protected final QaRemoteIteratorRest qarir;

	/**
	 * Creates a new instance of <code>PolicyResolutionRest</code>.
	 *
	 * @param webService the {@link PolicyResolutionWebService} to wrap
	 * @param reqHandler the {@link RequestHandler} to use
	 * @param respHandler the {@link ResponseHandler} to use
	 * @param excpHandler the {@link ExceptionHandler} to use
	 * @param srConf the {@link ServiceResourceConfig} to use
	 * @param objectMapper a supplier for {@link ObjectMapper} to get the JSON unmarshaller
	 *            from.
	 * @param headerDataExcpAdapter Adapts a non-{@link IlmException}, originating from header
	 *            parameter processing (e.g., session token deserialization) such that the
	 *            conversion to a HTTP response or to another {@link IlmException} actually
	 *            determines the exception type to be a {@link ParameterException}.
	 *            <code>null</code> makes no modifications to the exception.
	 */
	public PolicyResolutionRest(PolicyResolutionWebService webService, RequestHandler reqHandler, ResponseHandler respHandler,
			ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
			UnaryOperator<Exception> headerDataExcpAdapter) {
		// The base class stores the web service and handlers, which the getters used below return,
		// so the super call must come first.
		super(
				webService,
				reqHandler,
				respHandler,
				excpHandler,
				srConf,
				objectMapper,
				headerDataExcpAdapter);

		// Built once per resource from the web service's own iterator service and this resource's
		// handlers, config, object-mapper supplier and adaptHeaderData. Iterator requests
		// therefore share this resource's request, response and exception handling. The method
		// references defer the mapper lookup and exception adaptation to this instance at call
		// time.
		qarir = new QaRemoteIteratorRest(getWebService().getQaRemoteIteratorWebService(),
				getRequestHandler(),
				getResponseHandler(),
				getExceptionHandler(),
				getServiceResourceConfig(),
				this::getObjectMapper,
				this::adaptHeaderData);
	}

	/**
	 * Has no session header, unlike the other operations, so no session is derived and no
	 * exception is mapped here. Both flags default to false when omitted and go unchanged to the
	 * web service, which builds the report.
	 */
	@PUT
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Path("/syntax-check")
	@Valid
	@NotNull
	public OrgPolicyReport checkSyntax(
			@NotNull @FormParam("orgPolicy") String orgPolicy,
			@Default("false") @FormParam("createFullReport") Boolean createFullReport,
			@Default("false") @FormParam("rejectParameterReferences") Boolean rejectParameterReferences) {
		return getWebService().checkSyntax(orgPolicy, createFullReport, rejectParameterReferences);
	}

	@PUT
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Path("/resolution-check")
	@Valid
	@SessionHeader
	@OperationResponses({
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, value = DataSourceException.class) })
	@NotNull
	public OrgPolicyReport checkResolvability(
			@NotNull @FormParam("orgPolicy") String orgPolicy,
			@Default("false") @FormParam("createFullReport") Boolean createFullReport,
			@Default("false") @FormParam("rejectParameterReferences") Boolean rejectParameterReferences) {
		// Transformation.fromRest builds the session from the current request's header data. A
		// ParameterException from that step is passed through adaptHeaderData before it is wrapped
		// as 400.
		try {
			return getWebService().checkResolvability(Transformation.fromRest(getRequestHandler()), orgPolicy, createFullReport,
					rejectParameterReferences);
		} catch (ParameterException pe) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
		} catch (DataSourceException e) {
			// Data-source failures become 500 without header adaptation, since they do not come
			// from the request.
			throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Starts a resolution whose results are read through a remote iterator. Per the declared
	 * responses, the answer is 201 when the iterator keeps more data on the server side and 200
	 * when it is already exhausted and dropped.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Path("/ResolutionIterator/resolution")
	@Valid
	@SessionHeader
	@OperationResponses({
			@OperationResponse(statusCode = HttpURLConnection.HTTP_CREATED, value = OperationResponse.DefaultResponsePlaceholder.class, description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = { ParameterException.class, PolicyResolutionException.class }, description = "ParameterException is caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, value = { DataSourceException.class, DataConsistencyException.class }) })
	public QaInitialRemoteIteratorData resolvePolicy(
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
			@Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime,
			@NotNull @FormParam("orgPolicy") String orgPolicy) {
		try {
			// A null count is replaced by the configured iterator default, so the web service
			// always receives a count. For example, no count parameter and a configured default of
			// 100 yield a request for 100 entries.
			if (null == count) {
				count = getServiceResourceConfig().getIteratorDefaultCount();
			}
			QaInitialRemoteIteratorData ret = getWebService().resolvePolicyIterator(Transformation.fromRest(getRequestHandler()),
					orgPolicy,
					count);
			// Hands the first batch and aliveTime to the shared iterator resource, which sets up
			// the server-side iterator and the response status.
			return qarir.initIteratorAndRespStatus(ret, aliveTime);
		} catch (ParameterException | PolicyResolutionException e) {
			// Invalid session header data and a policy that cannot be resolved both yield 400, and
			// both go through adaptHeaderData.
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
		} catch (DataSourceException | DataConsistencyException e) {
			throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Acts as a sub-resource locator, having a path but no HTTP method. Requests below
	 * /ResolutionIterator reach the same QaRemoteIteratorRest that resolvePolicy set up, so paging
	 * reaches the iterators created there.
	 */
	@Path("/ResolutionIterator")
	@NotNull
	public QaRemoteIteratorRest getResolutionIterator() {
		return qarir;
	}

	/**
	 * Tests an org position id against the policy in the caller's session. The three member
	 * endpoints differ only in the identifiers they pass to the overloaded isMember.
	 */
	@PUT
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Path("/member-org-pos-id")
	@SessionHeader
	@OperationResponses({
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = { ParameterException.class, PolicyResolutionException.class }, description = "ParameterException is caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, value = DataSourceException.class) })
	@NotNull
	public Boolean isMemberOrgPosId(@NotNull @FormParam("orgPosId") Long orgPosId, @NotNull @FormParam("orgPolicy") String orgPolicy) {
		try {
			// Any of the three exceptions ends the request with a wrapped error instead of a
			// Boolean.
			return getWebService().isMember(Transformation.fromRest(getRequestHandler()), orgPosId, orgPolicy);
		} catch (ParameterException | PolicyResolutionException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
		} catch (DataSourceException e) {
			throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * agentName must be non-blank here, not merely non-null as orgPosId must be.
	 */
	@PUT
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Path("/member-agent-name")
	@SessionHeader
	@OperationResponses({
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = { ParameterException.class, PolicyResolutionException.class }, description = "ParameterException is caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, value = DataSourceException.class) })
	@NotNull
	public Boolean isMemberAgentName(@NotBlank @FormParam("agentName") String agentName, @NotNull @FormParam("orgPolicy") String orgPolicy) {
		try {
			return getWebService().isMember(Transformation.fromRest(getRequestHandler()), agentName, orgPolicy);
		} catch (ParameterException | PolicyResolutionException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
		} catch (DataSourceException e) {
			throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Needs both the agent name and the org position id and passes both to the isMember overload
	 * that takes them together.
	 */
	@PUT
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Path("/member")
	@SessionHeader
	@OperationResponses({
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = { ParameterException.class, PolicyResolutionException.class }, description = "ParameterException is caused by invalid header data for deserialising session token."),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR, value = DataSourceException.class) })
	@NotNull
	public Boolean isMember(@NotBlank @FormParam("agentName") String agentName,
			@NotNull @FormParam("orgPosId") Long orgPosId,
			@NotNull @FormParam("orgPolicy") String orgPolicy) {
		try {
			return getWebService().isMember(Transformation.fromRest(getRequestHandler()), orgPosId, agentName, orgPolicy);
		} catch (ParameterException | PolicyResolutionException e) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(e), Status.BAD_REQUEST);
		} catch (DataSourceException e) {
			throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
		}
	}

	@POST
	@Path("/org-policy-script-handler-subscription-callback")
	@ApiLevel(Level.FULL)
	@SessionHeader
	@OperationResponses({
			@OperationResponse(statusCode = HttpURLConnection.HTTP_CREATED, replacesDefault = true, value = OperationResponse.DefaultResponsePlaceholder.class, description = "default response"),
			@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = { ParameterException.class, PolicyResolutionException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.") })
	@NotNull
	public Boolean registerOrgPolicyHandlerCallback(@Default("false") @QueryParam("replace") Boolean replace,
			@Valid @NotNull @Callback(iFace = OrgPolicyScriptHandlerRest.class, callbackUrlExpression = "{$request.body#/scriptHandlerCallback}") OrgPolScriptHandlerCallbackData callback) {
		// Sets the status to 201 before the web service is called, so a successful registration
		// answers 201 and not the default status.
		getResponseHandler().setCurrentStatus(Status.CREATED, Boolean.class);

		// Each request builds a new stub pointing at the caller's URL. The web service receives it
		// as the handler for the given script type, with replace passed on unchanged.
		OrgPolicyScriptHandlerRestStub stub = new OrgPolicyScriptHandlerRestStub(callback.scriptHandlerCallback,
				this::getObjectMapper,
				getWebService().getLogService());
		try {
			return getWebService().registerOrgPolicyHandler(Transformation.fromRest(getRequestHandler()),
					callback.scriptType,
					stub,
					replace);
		} catch (ParameterException pe) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
		}
	}

	/**
	 * Takes no replace flag and keeps the default response status.
	 */
	@POST
	@Path("/org-policy-script-handler-unsubscription-callback")
	@ApiLevel(Level.FULL)
	@SessionHeader
	@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = { ParameterException.class, PolicyResolutionException.class }, description = "ParameterException is caused by invalid header data for deserialising session token.")
	@NotNull
	public Boolean unregisterOrgPolicyHandlerCallback(@NotNull @Valid OrgPolScriptHandlerCallbackData callback) {
		// Builds a fresh stub from the callback data, a different object from the one registered
		// earlier. Unregistering therefore depends on how the web service matches this stub,
		// together with the script type, against its registrations.
		OrgPolicyScriptHandlerRestStub stub = new OrgPolicyScriptHandlerRestStub(callback.scriptHandlerCallback,
				this::getObjectMapper,
				getWebService().getLogService());
		try {
			return getWebService().unregisterOrgPolicyHandler(Transformation.fromRest(getRequestHandler()),
					callback.scriptType,
					stub);
		} catch (ParameterException pe) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
		}
	}

}
