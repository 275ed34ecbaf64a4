/*
 * Serves as the base JAX-RS root resource of a service. The framework first calls init to hand
 * over the request, response and exception handlers and the configuration. It then calls
 * exportService, which builds the concrete web service through the subclass's createWebService,
 * and finally unregisterService to shut that web service down. The GET and DELETE operations here
 * delegate either to that web service or to the SSE handler from the configuration, so they only
 * work after both setup calls have run. Subclasses supply the API version and the web service, and
 * reach the shared state through the protected getters.
 */
package de.bellero.ilm.ws.rest.base.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResource;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.util.StringTools;
import de.bellero.ilm.base.service.ServiceInstanceName;
import de.bellero.ilm.base.service.ServiceRelease;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.sse.Sse;
import javax.ws.rs.sse.SseEventSink;

import org.glassfish.jersey.server.ChunkedOutput;

@Resource("BelleRoService")
@Produces("application/json")
@Consumes("application/json")
public abstract class AbstractRootResource<S extends ADEPT2Service, W extends AbstractRootResourceWebService<S>> implements ServiceResource
{
	// configured at init()
	private Logger						logger;
	private RequestHandler				reqHandler;
	private ResponseHandler				respHandler;
	private ExceptionHandler			excpHandler;
	private ServiceResourceConfig		srConf;

	// configured at exportService()
	private ServiceMetaData				serviceMetaData;
	/**
	 * Null until exportService runs; unregisterService checks for that case.
	 */
	private W							webService;
	/**
	 * Stored as a supplier and asked anew on each getObjectMapper call rather than resolved once.
	 */
	private Supplier<ObjectMapper>		objectMapper;



	@Override
	public final ExceptionHandler init(RequestHandler requestHandler, ResponseHandler responseHandler, ServiceResourceConfig srConfig)
	{
		LogService logServ = srConfig.getLogService();
		// The logger is keyed by the runtime subclass, because getClass() is used rather than this
		// class literal.
		this.logger = logServ.getClassSpecificJulLogger(getClass());

		this.reqHandler = requestHandler;
		// Keeps the handler returned by setDefaultVersion, not the argument itself, with the
		// subclass's getVersion as the default.
		this.respHandler = responseHandler.setDefaultVersion(getVersion());
		// Stack suppression from the configuration is fixed here, while ExceptionHandling still
		// asks the request handler on each call whether the caller wants stacks kept.
		this.excpHandler = new ExceptionHandling(srConfig.getSuppressStack(), requestHandler, logServ);
		this.srConf = srConfig;

		// Returns the same instance that getExceptionHandler later hands to operations, so the
		// framework and this resource share one handler.
		return this.excpHandler;
	}

	@Override
	public final void exportService(ADEPT2Service serv, Supplier<SessionFactory> sfSupp, URI[] serviceUris, URL webAppBaseUrl,
			ServiceAccess serviceAccess, Supplier<ObjectMapper> omSupp) throws AbortServiceException
	{
		// Relies on init having run, since srConf supplies the log service and the iterator
		// alive-time extension.
		this.serviceMetaData = new ServiceMetaData(this.srConf.getLogService(), sfSupp, serviceUris, webAppBaseUrl, serviceAccess,
				this.srConf.getIteratorAliveTimeExtension());

		// The cast to S is unchecked because of erasure, so a service of another type only fails
		// once the subclass uses it as S.
		this.webService = createWebService((S) serv, this.serviceMetaData);

		this.objectMapper = omSupp;
	}

	@Override
	public void unregisterService()
	{
		// The null check lets unregistering work even when exportService never ran or
		// createWebService threw.
		if (null != this.webService)
			this.webService.shutdown();
	}

	protected abstract String getVersion();

	protected abstract W createWebService(S serv, ServiceMetaData metaData) throws AbortServiceException;

	protected RequestHandler getRequestHandler()
	{
		return this.reqHandler;
	}

	protected ResponseHandler getResponseHandler()
	{
		return this.respHandler;
	}

	protected ExceptionHandler getExceptionHandler()
	{
		return this.excpHandler;
	}

	protected ServiceResourceConfig getServiceResourceConfig()
	{
		return this.srConf;
	}

	protected W getWebService()
	{
		return this.webService;
	}

	protected Logger getLogger()
	{
		return this.logger;
	}

	protected com.fasterxml.jackson.databind.ObjectMapper getObjectMapper()
	{
		// Throws NullPointerException if called before exportService set the supplier.
		return this.objectMapper.get();
	}

	/**
	 * Rewrites a ParameterException whose location is "operation" in place so it points at the
	 * security token: the name becomes x-AF-Security-Token, the expected type byte[], the message
	 * a hint, and the location "header" and "cookie" joined with a comma. Any other exception, or
	 * a ParameterException with another location, comes back unchanged, and the same instance is
	 * always returned.
	 */
	protected Exception adaptSessionTokenParam(Exception e)
	{
		if (e instanceof ParameterException)
		{
			ParameterException pe = ((ParameterException) e);

			if ("operation".equals(pe.location))
			{
				pe.name = "x-AF-Security-Token";

				pe.expectedClassName = byte[].class.getCanonicalName();

				pe.message = "Use the Base64-encoded string provided when authenticating.";

				pe.location = StringTools.join(",", new String[] {"header", "cookie"});
			}
		}
		return e;
	}

	// implementations

	@GET
	@Path("/start-time")
	@ApiLevel(ApiLevel.Level.PLUS)
	@NotNull
	@Min(-1)
	public Long ping(@Context Application unused)
	{
		// Delegates to the web service; the annotations require a non-null result no lower than
		// -1.
		return getWebService().ping();
	}

	@GET
	@Path("/release")
	@ApiLevel(ApiLevel.Level.PLUS)
	@NotNull
	@Valid
	public ServiceRelease getRelease(@Context Application unused)
	{
		return getWebService().getRelease();
	}

	@GET
	@Path("/service-instance-name")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@NotNull
	@Valid
	public ServiceInstanceName getServiceInstanceName(@Context Application unused)
	{
		return getWebService().getServiceInstanceName();
	}

	@GET
	@Path("/uris")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@NotEmpty
	public List<URI> getUris(@Context Application unused)
	{
		// @NotEmpty on the method requires the returned URI list to hold at least one entry.
		return getWebService().getUris();
	}

	@GET
	@Path("/sse")
	@Produces("text/event-stream")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@Operation(description = "This operation registers an SSE connection which can be used for server events by all services."
			+ " There will be a start event named SseConnectionEstablished sending the ID of the connection as plain text."
			+ " This ID needs to be provided when starting" + " service-specific notifications."
			+ " Please unregister the SSE connection instead of simply closing it.")
	@OperationResponse(statusCode = 500, value = ServiceConnectionException.class,
			description = "de.bellero.adept2.base.communication.ServiceConnectionException is caused the start event failing to send."
					+ " This will also be sent via SSE. The return type will be application/json.")
	public void registerSse(@Context SseEventSink eventSink, @Context Sse sse)
	{
		try
		{
			// Hands the injected sink and Sse factory to the SSE handler from the configuration,
			// which the operation description says sends the start event carrying the connection
			// ID.
			getServiceResourceConfig().getSseHandler().initSse(sse, eventSink);
		}
		catch (ServiceConnectionException sce)
		{
			// A failed start event becomes an expected exception mapped to HTTP 500 with a fresh
			// server log ID.
			throw getExceptionHandler().wrapExpectedException(sce, Response.Status.INTERNAL_SERVER_ERROR);
		}

		// Reached only when initSse succeeded; marks the response as 201 Created with
		// ChunkedOutput as the entity type.
		getResponseHandler().setCurrentStatus(Response.Status.CREATED, ChunkedOutput.class);
	}

	@DELETE
	@Path("/sse/{sseId}")
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@Operation(description = "This operation unregisters the SSE connection and releases all server-side resources.")
	@NotNull
	public Boolean unregisterSse(@PathParam("sseId") UUID sseId)
	{
		// Returns the handler's Boolean as is; @NotNull requires it to be non-null.
		return getServiceResourceConfig().getSseHandler().unregisterAndCloseSse(sseId);
	}

	@GET
	@Path("/header-data")
	@Operation(description = "This operation is just for documenting the various header parameters accepted/required at most operations additionally"
			+ " besides the explicit parameters. See the operation descriptions for details.")
	public void headerData( //
			@HeaderParam("x-AF-Accept-Version") String apiVersion, //
			@HeaderParam("x-AF-Security-Token")
			@Parameter(description = "May also stem from the corresponding cookie. It is set by OrgmodelManager/GlobalSecurityManager."
					+ " This is Base64-URL-encoded (RFC 4648, table 2)!", schema = @Schema(format = "byte"))
			String token, //
			@HeaderParam("x-AF-Caller-URI")
			@Parameter(description = "May also stem from the corresponding cookie. It is set by OrgmodelManager/GlobalSecurityManager.")
			URI callerUri, //
			@HeaderParam("x-AF-Session-ID")
			@Parameter(description = "An optional session ID (UUID). This allows to combine several requests"
					+ " in one session, similar to transactions. If this is not provided, a random UUID will be"
					+ " used thus leading to an individual for the request.")
			UUID sessionId, //
			@HeaderParam("x-AF-Add-UrlEnc-Attr")
			@Parameter(description = "Key-value pairs, separated by '='." + " Keys and values should be URL-encoded."
					+ " There may be several fields in the header.", schema = @Schema(pattern = ".*=.*"))
			String addAttributes, //
			@HeaderParam("x-AF-Exception-Stack")
			@Parameter(description = "Whether to keep the stacks in exceptional responses."
					+ " This will override the server configuration to suppress them."
					+ " The value is irrelevant only the existence of the header will be checked.")
			Boolean keepExceptionStack)
	{
		// noop, just for doc
	}
}
